package de.fenbetia.desktopclient;

import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;
import de.fenbetia.rx.store.StoreAwait;

import io.avaje.inject.BeanScope;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the program's own wiring for a test, as StartUpManager does but without the window: the
 * properties are loaded, the bean scope is built and ApplicationStartupAction is dispatched, all
 * under a temporary user home. {@link #runMain} runs the built program in its own JVM instead,
 * for the modes that end with System.exit.
 */
public final class TestApplication implements AutoCloseable {

    public static final Duration TIMEOUT = Duration.ofSeconds(20);

    public final Path home;
    public final BeanScope scope;
    public final Store store;

    private TestApplication(Path home) throws Exception {
        this.home = home;
        System.setProperty("user.home", home.toString());
        ApplicationPropertiesProvider.loadApplicationProperties("flow.properties");
        this.scope = BeanScope.builder().build();
        this.store = scope.get(Store.class);
    }

    /** Builds the bean scope under the given home without dispatching the start-up action. */
    public static TestApplication create(Path home) throws Exception {
        return new TestApplication(home);
    }

    /** Builds the bean scope under the given home and dispatches the start-up action. */
    public static TestApplication start(Path home) throws Exception {
        var app = new TestApplication(home);
        app.store.dispatch(new ApplicationStartupAction());
        return app;
    }

    public <T> T get(Class<T> type) {
        return scope.get(type);
    }

    /** Waits for the first action on the store's stream that matches, subscribing before {@code trigger} runs. */
    public <A extends Action> A await(Class<A> type, Predicate<A> match, Runnable trigger) throws Exception {
        var arrived = store.ofType(type).filter(match::test).firstElement().toFuture();
        trigger.run();
        return arrived.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
    }

    public <A extends Action> A await(Class<A> type, Runnable trigger) throws Exception {
        return await(type, a -> true, trigger);
    }

    public Action dispatchAndAwaitOutcome(Action trigger, Set<Class<? extends Action>> outcomes) throws Exception {
        return StoreAwait.dispatchAndAwaitOutcome(store, trigger, outcomes, TIMEOUT);
    }

    @Override
    public void close() {
        scope.get(ShutDownManager.class).performGracefulShutdownOperations();
        scope.close();
    }

    /** What a run of the program in its own JVM printed and returned. */
    public record Run(int exitCode, String output) {
    }

    /** Runs MainApplication with the given arguments in a new JVM whose user home is {@code home}. */
    public static Run runMain(Path home, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-Dflow.disable.sentry=true",
                "-cp", System.getProperty("java.class.path"),
                "de.fenbetia.desktopclient.ui.MainApplication"));
        command.addAll(List.of(args));
        Path log = Files.createTempFile("main", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("program did not end: " + Files.readString(log, StandardCharsets.UTF_8));
        }
        String output = Files.readString(log, StandardCharsets.UTF_8);
        Files.delete(log);
        return new Run(process.exitValue(), output);
    }

}
