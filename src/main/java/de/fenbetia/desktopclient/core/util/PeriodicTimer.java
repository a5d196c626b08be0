/*
 * Tracks deadlines on a caller-supplied clock without scheduling anything itself. The caller polls
 * isNextPeriodTimeReached and calls restartPeriod after acting. The first deadline is construction
 * time plus initialDelay, and each later one is restart time plus tickPeriod.
 */
package de.fenbetia.desktopclient.core.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicTimer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PeriodicTimer.class);

    private String name;
    private Supplier<LocalDateTime> localDateTimeSupplier;

    private Duration tickPeriod; //duration of one period
    private LocalDateTime nextPeriodTime;
    private Duration initialDelay; //delay before the first tick

    public PeriodicTimer(String name, Supplier<LocalDateTime> localDateTimeSupplier, Duration initialDelay, Duration tickPeriod)
    {
        this.name = name;
        this.localDateTimeSupplier = localDateTimeSupplier;
        this.tickPeriod = tickPeriod;
        this.initialDelay = initialDelay;
        // The clock is read once here, which fixes the first deadline. A timer built at 10:00 with
        // a 5-minute delay falls due after 10:05.
        this.nextPeriodTime = localDateTimeSupplier.get().plus(initialDelay);
    }

    /**
     * Returns the delay before the first tick.
     *
     * @return the delay
     */
    public Duration initialDelay()
    {
        return initialDelay;
    }

    /**
     * Returns the period between two ticks.
     *
     * @return the period
     */
    public Duration tickPeriod()
    {
        return tickPeriod;
    }

    public LocalDateTime getNextPeriodTime()
    {
        return nextPeriodTime;
    }

    public boolean isNextPeriodTimeReached()
    {
        // isAfter is strict, so at exactly the deadline this still returns false.
        return localDateTimeSupplier.get().isAfter(nextPeriodTime);
    }

    /**
     * Sets the next period time to the current time plus the tick period.
     */
    public void restartPeriod()
    {
        // Counts from the current time rather than from the missed deadline, so late polling
        // shifts later ticks instead of catching up.
        this.nextPeriodTime = localDateTimeSupplier.get().plus(tickPeriod);
        LOGGER.info("Restarting Periodic Timer {}...next tick at {}", name, nextPeriodTime);
    }

    /**
     * Gets a signature that is unique enough to compare two instances. Instances having the same
     * purpose/logic should return the same object of that method.
     *
     * @return a signature that is good enough to compare 2 instances of the same class.
     */
    public List comparisonSignature()
    {
        // Compares only the two durations in milliseconds. The name and the current deadline are
        // left out, so timers with different names but equal timing match.
        return Arrays.asList(tickPeriod.toMillis(), initialDelay.toMillis());
    }
}
