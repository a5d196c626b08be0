/*
 * Holds a notification and a debounce time in seconds for an action. Subclasses add no state of
 * their own, so their class alone tells one action kind from another.
 */
package de.fenbetia.desktopclient.core.notification.actions;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.rx.models.SharedAction;

public abstract class AbstractNotificationAction extends SharedAction {

    /**
     * Starts at zero until a setter or debounceSecs changes it.
     */
    private long debounceSecs = 0;

    private Notification notification;

    public AbstractNotificationAction(final Notification notification) {
        super();
        this.notification = notification;
    }

    /**
     * Leaves the notification null until setNotification is called.
     */
    public AbstractNotificationAction() {
    }

    public long getDebounceSecs() {
        return this.debounceSecs;
    }

    /**
     * Set the debounce time for this action.
     *
     * @param secs Seconds
     */
    public void setDebounceSecs(final long secs) {
        this.debounceSecs = secs;
    }

    public Notification getNotification() {
        return this.notification;
    }

    public void setNotification(final Notification notification) {
        this.notification = notification;
    }

    /**
     * Set the debounce time for this action.
     *
     * @param secs Seconds
     * @param <T>  class type
     * @return current instance
     */
    @SuppressWarnings("unchecked")
    public <T> T debounceSecs(final long secs) {
        this.debounceSecs = secs;
        // The unchecked cast lets a chained call take the caller's target type, e.g.
        // NotificationAction a = new NotificationAction(n).debounceSecs(5). A wrong target type
        // fails with ClassCastException at the caller's assignment, not here.
        return (T) this;
    }

}
