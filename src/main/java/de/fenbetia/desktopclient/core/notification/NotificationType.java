/*
 * Notification kinds; OK is the builder default when none is set.
 */
package de.fenbetia.desktopclient.core.notification;

public enum NotificationType {
    OK,
    OK_CANCEL
}
