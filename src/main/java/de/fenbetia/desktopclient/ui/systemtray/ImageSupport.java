/*
 * Loads an image resource from the classpath and returns it as an AWT Image, attaching an
 * accessibility description.
 */
package de.fenbetia.desktopclient.ui.systemtray;

import jakarta.inject.Singleton;

import java.awt.Image;

import javax.swing.ImageIcon;

@Singleton
public class ImageSupport {
    /**
     * Creates an image from given parameters.
     *
     * @param iconPath        to the image file
     * @param iconDescription for the accessibility
     * @return created image
     */
    public Image createImage(final String iconPath, final String iconDescription) {
        // Class.getResource resolves the path through this class, so a leading slash makes it
        // relative to the classpath root.
        ImageIcon imageIcon = new ImageIcon(getClass().getResource(iconPath), iconDescription);
        return imageIcon.getImage();
    }
}
