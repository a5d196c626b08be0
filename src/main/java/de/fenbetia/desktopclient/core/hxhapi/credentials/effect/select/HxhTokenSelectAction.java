/*
 * Action that holds a selected token file's content as a base64 string, kept in a public mutable
 * field that the constructor can optionally fill.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select;

import de.fenbetia.rx.models.SharedAction;

/**
 * Carries the base64 encoded content of a selected token file.
 */
public class HxhTokenSelectAction extends SharedAction {
    public String tokenFileContentBase64;

    public HxhTokenSelectAction() {
    }

    public HxhTokenSelectAction(String tokenFileContentBase64) {
        this.tokenFileContentBase64 = tokenFileContentBase64;
    }
}
