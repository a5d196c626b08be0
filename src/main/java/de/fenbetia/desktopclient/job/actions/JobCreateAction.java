package de.fenbetia.desktopclient.job.actions;

import de.fenbetia.rx.models.SharedAction;

/**
 * Shell action to dispatch to create a new empty job.
 *
 */
public class JobCreateAction extends SharedAction {

}
