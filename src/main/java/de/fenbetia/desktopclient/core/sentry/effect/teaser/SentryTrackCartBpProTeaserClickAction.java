/*
 * Marker action that makes SentryEffects capture a teaser-click event.
 */
package de.fenbetia.desktopclient.core.sentry.effect.teaser;

import de.fenbetia.rx.models.SharedAction;

public class SentryTrackCartBpProTeaserClickAction extends SharedAction {
}
