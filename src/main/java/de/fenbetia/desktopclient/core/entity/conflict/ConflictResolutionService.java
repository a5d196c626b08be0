/*
 * Picks a winner among several versions of a file and keeps the rest for later retrieval. The job
 * and configuration resolvers sort the candidate paths newest-first by last-modified time,
 * breaking ties by path order. Each returns the first path and stores the winner plus the
 * remaining paths in a one-shot holder. A later pop call hands that record out once and clears it,
 * so each resolution is reported at most one time. Both holders are static, so every instance
 * shares them.
 */
package de.fenbetia.desktopclient.core.entity.conflict;

import io.avaje.inject.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConflictResolutionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConflictResolutionService.class);

    public record VersionConflict(Path winner, List<Path> looser) {
    }

    /**
     * Static, so a conflict recorded through any instance's resolver is visible to every
     * instance's pop method until it is popped or overwritten by the next job resolution.
     */
    private static final Ephemeral<VersionConflict> jobVersionConflict = Ephemeral.empty();

    private static final Ephemeral<VersionConflict> configurationVersionConflict = Ephemeral.empty();

    private final Comparator<Path> timeAndFileNameComparator = (p1, p2) -> {
        try {
            LOGGER.debug("Conflict resolution: comparing {} and {}", p1, p2);
            var t1 = Files.getLastModifiedTime(p1);
            var t2 = Files.getLastModifiedTime(p2);
            // The arguments are reversed so newer times sort first: a file with time 200 comes
            // before one with time 100.
            var res = t2.compareTo(t1);
            if (res == 0) {
                LOGGER.warn("Conflict resolution: comparing {} and {}: same last modified time. Comparing by name.", p1, p2);
                // A tie falls back to ascending path order, so the outcome stays deterministic
                // when timestamps match.
                res = p1.compareTo(p2);
            }

            return res;
        } catch (IOException e) {
            // An unreadable timestamp aborts the whole sort and propagates out of the resolver
            // function.
            throw new UncheckedIOException(e);
        }
    };

    public synchronized Optional<VersionConflict> popJobVersionConflict() {
        return jobVersionConflict.getOptional();
    }

    public synchronized Optional<VersionConflict> popConfigurationVersionConflict() {
        return configurationVersionConflict.getOptional();
    }

    public Function<List<Path>, Path> jobConflictResolution() {
        return genericConflictResolution(jobVersionConflict);
    }

    public Function<List<Path>, Path> configurationConflictResolution() {
        return genericConflictResolution(configurationVersionConflict);
    }

    private Function<List<Path>, Path> genericConflictResolution(Ephemeral<VersionConflict> conflict) {
        return paths -> {
            var sorted =
                    paths.stream()
                            .sorted(timeAndFileNameComparator)
                            .toList();

            // An empty list makes getFirst throw NoSuchElementException before anything is stored.
            // With one path, the looser list is empty.
            conflict.set(new VersionConflict(sorted.getFirst(), sorted.subList(1, sorted.size())));
            return sorted.getFirst();
        };
    }

    private static class Ephemeral<T> {

        private T value;

        public Ephemeral(T value) {
            this.value = value;
        }

        public static <T> Ephemeral<T> of(T value) {
            return new Ephemeral<>(value);
        }

        public static <T> Ephemeral<T> empty() {
            return new Ephemeral<>(null);
        }

        public Optional<T> getOptional() {
            if(this.value == null) {
                return Optional.empty();
            }

            return Optional.of(this.get());
        }

        /**
         * Reading clears the slot, so getOptional yields a value once and then empty until set is
         * called again.
         */
        public T get() {
            var temp = this.value;
            this.value = null;
            return temp;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
