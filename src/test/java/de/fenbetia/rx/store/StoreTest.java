package de.fenbetia.rx.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.desktopclient.configuration.InstallationConfigurationFeature;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.model.configuration.InstallationConfiguration;
import de.fenbetia.rx.effects.EffectExceptionAction;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.SharedAction;

import io.reactivex.rxjava3.core.Observable;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StoreTest {

    private final Store store = new Store(List.of(new InstallationConfigurationFeature()));

    @AfterEach
    void dispose() {
        store.dispose();
    }

    private static InstallationConfigurationLoadedAction loaded(String id) {
        return new InstallationConfigurationLoadedAction(InstallationConfiguration.builder().installationId(id).build());
    }

    @Test
    void reducedActionChangesTheSliceAndTheSelectorEmitsIt() throws Exception {
        assertNull(store.getValue(InstallationConfigurationState.class).getInstallationId());

        StoreAwait.dispatchAndAwaitReduced(store, loaded("abc"), Duration.ofSeconds(5));

        assertEquals("abc", store.getValue(InstallationConfigurationState.class).getInstallationId());
        assertEquals("abc", store.select(InstallationConfigurationSelectors.selectInstallationId).blockingFirst());
    }

    @Test
    void effectAnswersFollowingOnTheTriggerAndAFailingEffectIsReported() throws Exception {
        store.addEffect("echo", () -> store.ofType(InstallationConfigurationLoadedAction.class)
                .map(action -> (Action) new SharedAction().followingOn(action)));
        var answer = StoreAwait.dispatchAndAwaitOutcome(store, loaded("x"), Set.of(SharedAction.class), Duration.ofSeconds(5));
        assertInstanceOf(SharedAction.class, answer);

        var failure = store.ofType(EffectExceptionAction.class).firstElement().toFuture();
        store.addEffect("failing", () -> store.ofType(InstallationConfigurationLoadedAction.class)
                .flatMap(action -> Observable.<Action>error(new IllegalStateException("boom"))));
        store.dispatch(loaded("y"));
        assertEquals("boom", failure.get(5, java.util.concurrent.TimeUnit.SECONDS).t.getMessage());
    }
}
