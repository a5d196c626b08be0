/*
 * Concrete action that gets its notification from the constructor or later from setNotification.
 */
package de.fenbetia.desktopclient.core.notification.actions;

import de.fenbetia.desktopclient.core.notification.Notification;

public class NotificationAction extends AbstractNotificationAction {

    public NotificationAction(final Notification notification) {
        super(notification);
    }

    public NotificationAction() {
    }

}
