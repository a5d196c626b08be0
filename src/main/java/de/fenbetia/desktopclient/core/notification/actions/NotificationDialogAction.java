/*
 * Second concrete action kind with the same state as its parent, set apart only by its class.
 */
package de.fenbetia.desktopclient.core.notification.actions;

import de.fenbetia.desktopclient.core.notification.Notification;

public class NotificationDialogAction extends AbstractNotificationAction {

    public NotificationDialogAction(final Notification payload) {
        super(payload);
    }

    public NotificationDialogAction() {
    }
}
