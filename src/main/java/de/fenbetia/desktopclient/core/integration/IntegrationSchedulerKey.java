/*
 * Builds the key that decides when a poll stream restarts: equal active integrations and an equal
 * settings signature mean the same key.
 */
package de.fenbetia.desktopclient.core.integration;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import java.util.List;

/**
 * The signature that drives the subscription of integration poller streams: the active
 * integrations together with the per-integration poll settings, so that a change of either
 * restarts the stream while a save changing neither keeps it.
 */
public final class IntegrationSchedulerKey {

    private IntegrationSchedulerKey() {
    }

    /**
     * The effective polling identity as {@code distinctUntilChanged} key.
     *
     * @param configuration the applied configuration.
     * @param settingsSignature the per-integration poll settings.
     * @return effective polling identity.
     */
    public static List<Object> of(ClientConfiguration configuration, List<Object> settingsSignature) {
        // List.of rejects null elements, so both the active integrations and the signature must be
        // non-null; list equality then compares the two parts element by element.
        return List.of(configuration.getActiveIntegrations(), settingsSignature);
    }

}
