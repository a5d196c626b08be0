/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.Scheme: a URL scheme, equal by name.
 */
package com.teamdev.jxbrowser.net;

public record Scheme(String name) {
    public static final Scheme HTTP = new Scheme("http");
    public static final Scheme HTTPS = new Scheme("https");

    public static Scheme of(String name) {
        return new Scheme(name);
    }
}
