/*
 * The MIME types of the content served to the browser, chosen by the file extension of the path
 * (case-insensitive). A path with no known extension is application/octet-stream.
 */
package de.fenbetia.desktopclient.ui.interceptor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum MimeTypes {
    HTML("text/html", "html", "htm"),
    JAVASCRIPT("text/javascript", "js", "mjs"),
    CSS("text/css", "css"),
    JSON("application/json", "json"),
    SVG("image/svg+xml", "svg"),
    PNG("image/png", "png"),
    JPEG("image/jpeg", "jpg", "jpeg"),
    ICO("image/x-icon", "ico"),
    WOFF("font/woff", "woff"),
    WOFF2("font/woff2", "woff2"),
    TTF("font/ttf", "ttf"),
    PDF("application/pdf", "pdf"),
    OCTET_STREAM("application/octet-stream");

    private final String value;
    private final List<String> extensions;

    MimeTypes(String value, String... extensions) {
        this.value = value;
        this.extensions = List.of(extensions);
    }

    public String value() {
        return value;
    }

    public static MimeTypes mimeType(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(type -> name.contains(".") && type.extensions.contains(extension))
                .findFirst()
                .orElse(OCTET_STREAM);
    }
}
