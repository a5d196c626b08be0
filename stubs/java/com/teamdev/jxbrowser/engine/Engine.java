/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.Engine (JxBrowser is a commercial library that is
 * not on Maven Central). The licence check stays in force: this stand-in cannot verify a JxBrowser
 * licence, so newInstance refuses every key, an absent one included, with InvalidLicenseException,
 * and no engine is ever created. The remaining members only give the calls behind the check
 * something to compile against; a test that needs a browser builds a Browser from EngineOptions.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.EventSource;

public final class Engine extends EventSource {

    private final EngineOptions options;

    private Engine(EngineOptions options) {
        this.options = options;
    }

    public static Engine newInstance(EngineOptions options) {
        throw new InvalidLicenseException("The JxBrowser license key cannot be verified: this stand-in accepts no key");
    }

    public Profiles profiles() {
        return new Profiles();
    }

    public Browser newBrowser() {
        return new Browser(options);
    }

    public void close() {
        // No native process to end; closing twice is harmless.
    }

    /**
     * Stands in for the profile list, the default profile and its preferences in one object.
     */
    public static final class Profiles {
        public Profiles defaultProfile() {
            return this;
        }

        public Profiles preferences() {
            return this;
        }

        public void disableAutofill() {
        }
    }
}
