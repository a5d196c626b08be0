/*
 * The operating systems and architectures an adapter runs on. assertPlatform maps os.name and
 * os.arch of the running JVM to a Platform and accepts it when it was registered. With the system
 * property device.simulator set to true, any recognised platform is accepted, so simulated devices
 * work on machines the real drivers do not support.
 */
package de.fenbetia.dc.commons.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Value;

public class PlatformSupport {

    public static final String SIMULATOR_PROPERTY = "device.simulator";

    public enum OS {
        WINDOWS, MAC, LINUX
    }

    public enum ARCH {
        AMDx86, MACx86, AARCH64
    }

    @Value
    public static class Platform {
        OS os;
        ARCH architecture;

        /**
         * Folder of this platform's native libraries, e.g. windows-x64, mac-aarch64, linux-x64.
         */
        public String getNativeLibrarySubFolder() {
            return os.name().toLowerCase(Locale.ROOT) + (architecture == ARCH.AARCH64 ? "-aarch64" : "-x64");
        }
    }

    public static class UnsupportedPlatformException extends Exception {
        public UnsupportedPlatformException(Throwable cause, String osName, String osArch) {
            super("Platform " + osName + " " + osArch + " is not supported.", cause);
        }
    }

    private final Map<String, Platform> platforms = new LinkedHashMap<>();

    public void addPlatformSupport(OS os, ARCH arch) {
        Platform platform = new Platform(os, arch);
        platforms.put(platform.getNativeLibrarySubFolder(), platform);
    }

    /**
     * @return the registered platforms keyed by native library folder
     */
    public Map<String, Platform> supportedPlatforms() {
        return Collections.unmodifiableMap(platforms);
    }

    public Platform assertPlatform() throws UnsupportedPlatformException {
        String osName = System.getProperty("os.name", "");
        String osArch = System.getProperty("os.arch", "");
        Platform current = detect(osName.toLowerCase(Locale.ROOT), osArch.toLowerCase(Locale.ROOT));
        if (current != null && (platforms.containsValue(current) || Boolean.getBoolean(SIMULATOR_PROPERTY))) {
            return current;
        }
        throw new UnsupportedPlatformException(null, osName, osArch);
    }

    private static Platform detect(String osName, String osArch) {
        OS os = osName.startsWith("windows") ? OS.WINDOWS
                : osName.startsWith("mac") ? OS.MAC
                : osName.startsWith("linux") ? OS.LINUX : null;
        ARCH arch = osArch.equals("aarch64") || osArch.equals("arm64") ? ARCH.AARCH64
                : !osArch.equals("amd64") && !osArch.equals("x86_64") ? null
                : os == OS.MAC ? ARCH.MACx86 : ARCH.AMDx86;
        return os == null || arch == null ? null : new Platform(os, arch);
    }
}
