/*
 * Checks ShutDownManager.performGracefulShutdownOperations against four tasks. Each task records
 * its name when it starts and "name done" when it ends. One task sleeps far past its 200 ms
 * timeout and another throws, and the expected log shows the run order, that neither stalls the
 * rest, and that a second call runs nothing.
 */
package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ShutDownManagerTest {

    private final List<String> ran = new CopyOnWriteArrayList<>();

    private GracefulShutdownTask task(String name, int order, long workMillis, boolean fails) {
        return new GracefulShutdownTask() {
            @Override
            public void shutdown() {
                ran.add(name);
                try {
                    Thread.sleep(workMillis);
                } catch (InterruptedException e) {
                    // An interrupted task stops here without recording "done".
                    return;
                }
                if (fails) {
                    throw new IllegalStateException(name);
                }
                ran.add(name + " done");
            }

            @Override
            public int shutdownOrder() {
                return order;
            }

            @Override
            public Duration shutdownTimeout() {
                return Duration.ofMillis(200);
            }
        };
    }

    @Test
    void tasksRunOnceByOrderAndASlowOrFailingTaskDoesNotHoldUpTheRest() {
        var manager = new ShutDownManager(List.of(
                task("save", 800, 0, false), task("hangs", 100, 10_000, false),
                task("fails", 300, 0, true), task("stop", 100, 0, false)));
        long start = System.nanoTime();
        manager.performGracefulShutdownOperations();
        // The whole run stays under 2 s even though "hangs" sleeps for 10 s, because its 200 ms
        // timeout lets the others go ahead.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 2_000);
        // Tasks run by ascending shutdownOrder. "hangs" and "stop" share order 100 and keep their
        // list order, then come "fails" at 300 and "save" at 800. "hangs" never reaches "done"
        // within the test, and "fails" threw before reaching it.
        assertEquals(List.of("hangs", "stop", "stop done", "fails", "save", "save done"), ran);

        manager.performGracefulShutdownOperations();
        // The second call adds nothing, so the tasks run only once per manager.
        assertEquals(6, ran.size());
    }
}
