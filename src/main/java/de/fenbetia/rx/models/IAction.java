/*
 * What every action offers: its type name and the topic that links related actions.
 */
package de.fenbetia.rx.models;

public interface IAction {
    String getType();

    String getTopic();
}
