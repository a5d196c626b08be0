/*
 * Stand-in for the install4j runtime API's com.install4j.api.update.UpdateDescriptor: the entries of
 * an updates.xml. install4j compares them with the installed version; this application is not
 * installed, so the stand-in takes the installed version to be app.version from flow.properties
 * (its numeric part before any "-"). The possible update is the highest entry newer than that and
 * meant for this OS (an entry's os attribute, when set, must start os.name), or null.
 */
package com.install4j.api.update;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

public final class UpdateDescriptor {

    private final UpdateDescriptorEntry[] entries;

    UpdateDescriptor(UpdateDescriptorEntry[] entries) {
        this.entries = entries;
    }

    public UpdateDescriptorEntry[] getEntries() {
        return entries.clone();
    }

    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        String installed = installedVersion();
        String osName = System.getProperty("os.name", "").toLowerCase();
        return Arrays.stream(entries)
                .filter(e -> osName.startsWith(e.getAdditionalAttribute("os", "").toLowerCase()))
                .filter(e -> e.getNewVersion() != null && (installed == null || compareVersions(e.getNewVersion(), installed) > 0))
                .max(Comparator.comparing(UpdateDescriptorEntry::getNewVersion, UpdateDescriptor::compareVersions))
                .orElse(null);
    }

    private static String installedVersion() {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("flow.properties")) {
            Properties properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("app.version");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Compares the dot-separated numbers before any "-", so 2.10 is newer than 2.9-RELEASE.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("-")[0].split("\\.");
        String[] y = b.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        try {
            return index < parts.length ? Long.parseLong(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
