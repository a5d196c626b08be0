/*
 * Creates a JxBrowser engine from already built options by delegating to Engine.newInstance.
 */
package de.fenbetia.desktopclient.service;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;

public class JxBrowserEngineFactory {

    public static Engine create(EngineOptions build) {
        return Engine.newInstance(build);
    }
}
