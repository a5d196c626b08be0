/*
 * Reads the current user's Geo "Nation" value from the Windows registry by running reg query
 * through cmd. It returns the first alphanumeric token that ends a line of the output, or null
 * when no line matches or the process cannot be started. Standard error is merged into the output,
 * so error text is scanned with the same pattern.
 */
package de.fenbetia.desktopclient.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsUtil.class);

    private static final String REGISTRY_COMMAND = "reg query \"HKCU\\Control Panel\\International\\Geo\" /v Nation";
    /**
     * Matches whitespace followed by a trailing alphanumeric run: the trimmed line "Nation REG_SZ
     * 123" captures "123". The key header line does not match because its last segment follows a
     * backslash, not whitespace.
     */
    private static final Pattern NATION_CODE_PATTERN = Pattern.compile("\\s+([A-Za-z0-9]+)\\s*$");

    public static String getNationCodeFromRegistryWindows() {
        Process process = null;
        try {
            // Start the Windows registry query process
            process = new ProcessBuilder("cmd", "/c", REGISTRY_COMMAND).redirectErrorStream(true).start();

            // Read the output from the process
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Use regex to extract the trailing value from the registry response
                    Matcher matcher = NATION_CODE_PATTERN.matcher(line);
                    if (matcher.find()) {
                        // Return the first captured group (the nation code)
                        return matcher.group(1);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error while extracting nation code from Windows-Registry", e);
        } finally {
            // Ensure the process is always destroyed
            if (process != null) {
                // Runs on every exit, including the early return from inside the read loop, so
                // termination of the child process is always requested.
                process.destroy();
            }
        }

        return null; // Return null if no match was found
    }
}
