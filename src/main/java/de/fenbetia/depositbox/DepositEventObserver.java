/*
 * Callbacks for added, updated and removed deposit items together with their data. Notice of a
 * newer stored version is optional and ignored by default.
 */
package de.fenbetia.depositbox;

public interface DepositEventObserver<T> {
    void onRemoveObject(final DepositItem item, final T data);
    void onUpdateObject(final DepositItem item, final T data);
    void onAddObject(final DepositItem item, final T data);
    default void onNewerVersionDetected(NewerVersionDetectedException e) {}

}
