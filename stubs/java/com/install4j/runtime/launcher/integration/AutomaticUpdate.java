/*
 * Stand-in for install4j's runtime class com.install4j.runtime.launcher.integration.AutomaticUpdate:
 * the folder install4j downloads updates to, below the installation's .install4j folder.
 */
package com.install4j.runtime.launcher.integration;

import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;

public final class AutomaticUpdate {

    private AutomaticUpdate() {
    }

    public static File getUpdateDir() {
        return InstallerUtil.getInstallerFile("update");
    }
}
