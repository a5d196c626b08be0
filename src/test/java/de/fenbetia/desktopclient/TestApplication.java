package de.fenbetia.desktopclient;

import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationChangeAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationFailureAction;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionState;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnector;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;
import de.fenbetia.desktopclient.workflow.WorkflowActionRegistry;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;
import de.fenbetia.rx.store.StoreAwait;

import io.avaje.inject.BeanScope;
import io.avaje.inject.BeanScopeBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Starts the program's own wiring for a test, as StartUpManager does but without the window: the
 * properties are loaded, the bean scope is built and ApplicationStartupAction is dispatched, all
 * under a temporary user home. {@link #runMain} runs the built program in its own JVM instead,
 * for the modes that end with System.exit.
 */
public final class TestApplication implements AutoCloseable {

    public static final Duration TIMEOUT = Duration.ofSeconds(20);

    private static final String ORIGINAL_HOME = System.getProperty("user.home");

    public final BeanScope scope;
    public final Store store;

    private TestApplication(Path home, Consumer<BeanScopeBuilder> beans) throws Exception {
        System.setProperty("user.home", home.toString());
        ApplicationPropertiesProvider.loadApplicationProperties("flow.properties");
        var builder = BeanScope.builder();
        beans.accept(builder);
        this.scope = builder.build();
        this.store = scope.get(Store.class);
    }

    /** Builds the bean scope under the given home without dispatching the start-up action. */
    public static TestApplication create(Path home) throws Exception {
        return new TestApplication(home, beans -> {
        });
    }

    /**
     * Same as {@link #create(Path)}, but {@code beans} may first supply beans of its own (e.g.
     * {@code b.bean(ShutDownManager.class, recorder)}), which take the place of the program's.
     */
    public static TestApplication create(Path home, Consumer<BeanScopeBuilder> beans) throws Exception {
        return new TestApplication(home, beans);
    }

    /** Builds the bean scope under the given home and dispatches the start-up action. */
    public static TestApplication start(Path home) throws Exception {
        var app = create(home);
        app.store.dispatch(new ApplicationStartupAction());
        return app;
    }

    /**
     * Starts under a fresh home and saves a job data path ({@code home/jobs}) as the configuration
     * form does; returns once the job deposit box is initialised.
     */
    public static TestApplication startConfigured(Path home) throws Exception {
        var app = create(home);
        var failure = app.await(ClientConfigurationValidationFailureAction.class,
                () -> app.store.dispatch(new ApplicationStartupAction()));
        var config = failure.getEntity().with(c -> c.jobDataPath(home.resolve("jobs").toString()));
        // the change is refused until the permission set of the shown configuration is in state
        until(() -> app.store.getValue(EntityPermissionState.class).find(config).isPresent());
        app.await(JobDepositBoxInitializeSuccessAction.class,
                () -> app.dispatchFromPage(new ClientConfigurationChangeAction(config, Set.of("jobDataPath"))));
        return app;
    }

    /** Sends the action as the web page does: as JSON under its registered type, through ApplicationConnector. */
    public void dispatchFromPage(SharedAction action) {
        action.type = WorkflowActionRegistry.getType(action.getClass());
        get(ApplicationConnector.class).invoke(ObjectMapperProvider.get().writeValueAsString(action));
    }

    /** Waits until the condition holds, e.g. for a write that an effect makes on an io thread. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TIMEOUT.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + TIMEOUT);
            }
            Thread.sleep(50);
        }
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
        System.setProperty("user.home", ORIGINAL_HOME);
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
