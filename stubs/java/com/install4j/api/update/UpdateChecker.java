/*
 * Stand-in for the install4j runtime API's com.install4j.api.update.UpdateChecker. It reads a real
 * update descriptor (updates.xml) from the given URL; the URL comes from update.url in
 * flow.properties, and a file: URL or a plain path works as well as http(s). Scheduled updates are
 * made by install4j's background downloader in an installed application; this one is not
 * installed, so no update is ever scheduled and executing one does nothing.
 */
package com.install4j.api.update;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateChecker {

    private UpdateChecker() {
    }

    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode)
            throws UserCanceledException, IOException {
        URI uri = URI.create(url);
        URI location = uri.getScheme() == null ? Path.of(url).toUri() : uri;
        try (InputStream in = location.toURL().openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList entries = factory.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("entry");
            UpdateDescriptorEntry[] result = new UpdateDescriptorEntry[entries.getLength()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new UpdateDescriptorEntry((Element) entries.item(i));
            }
            return new UpdateDescriptor(result);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid update descriptor at " + url, e);
        }
    }

    public static boolean isUpdateScheduled() {
        return false;
    }

    public static void executeScheduledUpdate(List<String> arguments, boolean restart, Runnable shutdownRunnable) {
        // Nothing is scheduled outside an installation, so there is nothing to execute.
    }
}
