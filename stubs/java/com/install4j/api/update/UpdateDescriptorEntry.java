/*
 * Stand-in for the install4j runtime API's com.install4j.api.update.UpdateDescriptorEntry: one entry
 * element of an updates.xml, read from its attributes. Any attribute of the entry, such as a
 * signature, is an additional attribute. Nothing is downloaded outside an installation, so
 * isDownloaded is false.
 */
package com.install4j.api.update;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateDescriptorEntry {

    private final Element element;

    UpdateDescriptorEntry(Element element) {
        this.element = element;
    }

    public String getNewVersion() {
        return getAdditionalAttribute("newVersion", null);
    }

    public boolean isArchive() {
        return Boolean.parseBoolean(element.getAttribute("archive"));
    }

    public boolean isSingleBundle() {
        return Boolean.parseBoolean(element.getAttribute("singleBundle"));
    }

    public String getComment() {
        NodeList comments = element.getElementsByTagName("comment");
        return comments.getLength() > 0 ? comments.item(0).getTextContent() : element.getAttribute("comment");
    }

    public boolean isDownloaded() {
        return false;
    }

    public String getAdditionalAttribute(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    @Override
    public String toString() {
        return "UpdateDescriptorEntry[newVersion=" + getNewVersion() + ", fileName=" + element.getAttribute("fileName") + "]";
    }
}
