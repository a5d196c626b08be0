/*
 * Marker action that triggers one Sentry startup ping event.
 */
package de.fenbetia.desktopclient.core.sentry.effect.startup;

import de.fenbetia.rx.models.SharedAction;

public class SentrySendStartupPingAction extends SharedAction {
}
