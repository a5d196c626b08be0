/*
 * Stand-in for install4j's runtime class com.install4j.runtime.installer.helper.InstallerUtil.
 * install4j keeps its runtime files, such as i4jparams.conf, in the .install4j folder of the
 * installation directory (system property install4j.appDir, set by install4j launchers). When the
 * application is not installed the property is absent and the name is resolved below the working
 * directory, where no such file exists.
 */
package com.install4j.runtime.installer.helper;

import java.io.File;
import java.nio.file.Path;

public final class InstallerUtil {

    private InstallerUtil() {
    }

    public static File getInstallerFile(String name) {
        return Path.of(System.getProperty("install4j.appDir", "."), ".install4j", name).toFile();
    }
}
