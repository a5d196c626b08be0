/*
 * Accepts an action when its type string equals the simple name of the configured class. For
 * classes annotated with BackendMixinAction, it also accepts any action whose class is that class
 * or a subtype of it.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.annotations.BackendMixinAction;
import de.fenbetia.rx.models.IAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleActionFilter<T extends IAction> implements ActionFilter<T> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final String actionType;
    private Class<?> mixin = null;

    /**
     * @param actionClass The class whose type should be filtered
     */
    public SimpleActionFilter(Class<?> actionClass) {
        if (actionClass.isAnnotationPresent(BackendMixinAction.class)) {
            this.mixin = actionClass;
        }
        // Only the simple name is kept, so an action whose type is "Foo" matches a filter built
        // from any class named Foo.
        this.actionType = actionClass.getSimpleName();
    }

    @Override
    public boolean test(T action) {
        return actionType.equals(action.getType()) || (mixin != null && mixin.isAssignableFrom(action.getClass()));
    }

}
