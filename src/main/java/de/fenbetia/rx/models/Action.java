/*
 * Base action carrying a type name and a topic that links related actions.
 */
package de.fenbetia.rx.models;

import jakarta.persistence.Transient;

import java.util.UUID;

/**
 * Base Action to work with reducers.
 */
public class Action implements IAction {

    @Transient
    public String topic;
    public String type;
    public boolean incoming = false;

    /**
     * Every action starts with its own random topic, and its type is the runtime class's simple
     * name, so subclasses need not set it.
     */
    public Action() {
        this.topic = UUID.randomUUID().toString();
        this.type = this.getClass().getSimpleName();
    }

    @Override
    public String getType() {
        return type;
    }

    public boolean isOfType(Class<? extends Action> cls) {
        return cls.isAssignableFrom(this.getClass());
    }

    /**
     * Copies the other action's topic so isFollowingOn matches the two; returns this for chaining.
     */
    public Action followingOn(IAction action) {
        this.topic = action.getTopic();
        return this;
    }

    public boolean isFollowingOn(Action action) {
        return topic.equals(action.topic);
    }

    @Override
    public String getTopic() {
        return topic;
    }

}
