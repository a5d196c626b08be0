/*
 * Registers a JVM shutdown hook that runs ShutDownManager's graceful tasks and then closes the
 * bean scope. Because the manager's tasks run only once, a hook triggered by System.exit from
 * shutdownApplication or a restart waits for that earlier run and then closes the scope without
 * repeating the tasks.
 */
package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import io.avaje.inject.BeanScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs a JVM {@linkplain Runtime#addShutdownHook shutdown hook} that gracefully shuts the application down
 * (running all {@link GracefulShutdownTask}s) and then closes the {@link BeanScope}.
 */
public final class ShutdownHookInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownHookInstaller.class);

    static final String HOOK_NAME = "flow-shutdown-hook";

    private ShutdownHookInstaller() {
    }

    /**
     * Registers the shutdown hook and returns it.
     *
     * @param beanScope
     *         the scope in which {@link ShutDownManager} lives and which is closed on shutdown
     * @return the registered hook
     */
    public static Thread install(final BeanScope beanScope) {
        // Resolved when the hook is installed, not when it runs, so the scope must already hold a
        // ShutDownManager.
        final ShutDownManager shutDownManager = beanScope.get(ShutDownManager.class);
        final Thread hook = new Thread(() -> {
            LOGGER.info("JVM Shutdown Hook triggered");
            try {
                shutDownManager.performGracefulShutdownOperations();
            } finally {
                beanScope.close();
            }
        }, HOOK_NAME);
        Runtime.getRuntime().addShutdownHook(hook);
        return hook;
    }

}
