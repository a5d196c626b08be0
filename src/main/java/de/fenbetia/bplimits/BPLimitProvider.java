/*
 * Holds ambulatory blood-pressure reference values and applies them to measurements. init builds a
 * single profile, stored in eshLimitProfile and returned by getProfile. Under the ABPM category it
 * keeps awake, asleep and all-time systolic/diastolic limits plus thresholds for classifying the
 * dipping ratio. Each Entry compares a measurement with its limit through a LimitChecker.
 * DippingClassificationThresholds maps a ratio to a DippingClassification whose translation key is
 * what callers display.
 */
package de.fenbetia.bplimits;

import java.util.HashMap;
import java.util.Map;

public class BPLimitProvider {

    public enum LIMIT_CATEGORY {
        ABPM
    }

    /**
     * toString returns the translation key rather than the constant name, so string concatenation
     * or formatting yields a key to look up in the message resources.
     */
    public enum DippingClassification {
        INVERSE("esh24.dipping.classification.inverse"),
        NORMAL("esh24.dipping.classification.normal"),
        NON("esh24.dipping.classification.non.dipper"),
        EXTREME("esh24.dipping.classification.extreme.dipper");

        private final String translationKey;

        DippingClassification(final String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }


    public static final int ESH_2024_AVR_SYS_AWAKE = 135;     // mmHg
    public static final int ESH_2024_AVR_DIA_AWAKE = 85;     // mmHg

    public static final int ESH_2024_AVR_SYS_ASLEEP = 120;   // mmHg
    public static final int ESH_2024_AVR_DIA_ASLEEP = 70;    // mmHg

    public static final int ESH_2024_AVR_SYS_24H = 130; // mmHg
    public static final int ESH_2024_AVR_DIA_24H = 80; // mmHg

    /**
     * Passed to DippingClassificationThresholds in the order inverse, non, normal;
     * getClassification relies on them descending in that order.
     */
    public static final double ESH_2024_DIPPING_INVERSE_THR = 1.00;
    public static final double ESH_2024_DIPPING_NON_THR = 0.90;
    public static final double ESH_2024_DIPPING_NORMAL_THR = 0.80;

    public static final String ESH_2024 = "esh-2024";

    /**
     * Null until init() runs; getProfile returns it unchanged, so callers must call init first.
     */
    private BPLimitProfile eshLimitProfile;

    public BPLimitProvider() {

    }

    /**
     * Builds a new profile on every call and replaces any earlier one; returns this so it can be
     * chained after the constructor.
     */
    public BPLimitProvider init() {
        eshLimitProfile = new BPLimitProfile(ESH_2024,
                "ESH https://academic.oup.com/eurheartj/article/45/38/3912/7741010?login=false#503300301");

        // Uses >=, so a reading equal to the limit counts as above it: an awake systolic of 135
        // against 135 gives true.
        final LimitChecker limitChecker = (measure, limit) -> measure >= limit;
        eshLimitProfile.add(LIMIT_CATEGORY.ABPM, new BPLimits(
                new Entry(ESH_2024_AVR_SYS_AWAKE, ESH_2024_AVR_DIA_AWAKE, Entry.Type.DAYTIME, limitChecker),
                new Entry(ESH_2024_AVR_SYS_ASLEEP, ESH_2024_AVR_DIA_ASLEEP, Entry.Type.NIGHTTIME, limitChecker),
                new Entry(ESH_2024_AVR_SYS_24H, ESH_2024_AVR_DIA_24H, Entry.Type.ALLTIME, limitChecker),
                new DippingClassificationThresholds(ESH_2024_DIPPING_INVERSE_THR, ESH_2024_DIPPING_NON_THR, ESH_2024_DIPPING_NORMAL_THR)
        ));

        return this;
    }

    public BPLimitProfile getProfile() {
        return eshLimitProfile;
    }

    /**
     * An inner class, so instances belong to a provider and can read its eshLimitProfile field.
     */
    public class BPLimitProfile {

        private final Map<LIMIT_CATEGORY, BPLimits> limits = new HashMap<>();
        private final String key;
        private final String description;

        public BPLimitProfile(final String key, final String description) {
            this.key = key;
            this.description = description;
        }

        /**
         * A HashMap put, so adding a second BPLimits for the same category replaces the first.
         */
        public BPLimitProfile add(final LIMIT_CATEGORY type, final BPLimits limits) {
            this.limits.put(type, limits);
            return this;
        }

        /**
         * Reads the outer provider's eshLimitProfile rather than this instance's own map, so it
         * needs init() to have run and an ABPM entry to exist; otherwise get returns null and the
         * call throws NullPointerException.
         */
        public Entry getAwakeEntry() {
            return eshLimitProfile.getLimits().get(LIMIT_CATEGORY.ABPM).awakeLimit();
        }

        public Entry getAsleepEntry() {
            return eshLimitProfile.getLimits().get(LIMIT_CATEGORY.ABPM).asleepLimit();
        }

        public Entry getAllTimeEntry() {
            return eshLimitProfile.getLimits().get(LIMIT_CATEGORY.ABPM).allTimeLimit();
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }

        public Map<LIMIT_CATEGORY, BPLimits> getLimits() {
            return limits;
        }
    }

    /**
     * The ABPM limits bundle built in init, in the order awake, asleep, all-time, then the dipping
     * thresholds.
     */
    public record BPLimits(Entry awakeLimit, Entry asleepLimit, Entry allTimeLimit, DippingClassificationThresholds dippingClassification) {
    }

    public static final class Entry {
        private final int sys;
        private final int dia;
        private final Type type;
        private final LimitChecker limitChecker;

        public enum Type {
            DAYTIME, NIGHTTIME, ALLTIME
        }

        public Entry(final int sys, final int dia, final Type type, final LimitChecker limitChecker) {
            this.sys = sys;
            this.dia = dia;
            this.type = type;
            this.limitChecker = limitChecker;
        }

        /**
         * Delegates to the stored LimitChecker with this entry's systolic limit as the second
         * argument; diaAboveLimit does the same with the diastolic one.
         */
        public boolean sysAboveLimit(final int measureValue) {
            return limitChecker.isAbove(measureValue, sys);
        }

        public boolean diaAboveLimit(final int measureValue) {
            return limitChecker.isAbove(measureValue, dia);
        }

        public int sys() {
            return sys;
        }

        public int dia() {
            return dia;
        }

        /**
         * Only NIGHTTIME counts as asleep; DAYTIME and ALLTIME both give false.
         */
        public boolean asleep() {
            return type == Type.NIGHTTIME;
        }
    }

    /**
     * inverse: > 1.0
     * non: 0.90 - 1.00
     * normal: [0.80 - 0.89]
     * extreme: < 0.80
     *
     * @param inverse Indicates the threshold above which a dipping pattern is classified as inverse
     * @param non     Indicates the threshold above which a dipping pattern is classified as non-dipping
     * @param normal  Indicates the threshold from which on a dipping pattern is classified as normal dipping
     */
    public record DippingClassificationThresholds(double inverse, double non, double normal) {

        /**
         * Checks from the highest threshold down, and the first match wins. With 1.00, 0.90 and
         * 0.80: 1.05 is INVERSE, 1.00 is NON (not above 1.00 but above 0.90), 0.90 is NORMAL
         * because the NON test is a strict >, and 0.79 is EXTREME.
         */
        public DippingClassification getClassification(final double systoleDayNightRation) {
            DippingClassification systoleClassification;
            if (systoleDayNightRation > inverse) { // > 1.0
                systoleClassification = DippingClassification.INVERSE;
            } else if (systoleDayNightRation > non) { // 0.9 - 1.0
                systoleClassification = DippingClassification.NON;
            } else if (systoleDayNightRation >= normal) { // 0.8 - 0.89
                systoleClassification = DippingClassification.NORMAL;
            } else { // < 0.8
                systoleClassification = DippingClassification.EXTREME;
            }
            return systoleClassification;
        }
    }

    @FunctionalInterface
    public interface LimitChecker {
        boolean isAbove(int measureValue, int limit);
    }
}
