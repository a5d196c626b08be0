/*
 * Severity levels of a Notification, INFO being the builder default.
 */
package de.fenbetia.desktopclient.core.notification;

public enum NotificationSeverity {
    INFO, WARN, ERROR, BLOCK
}
