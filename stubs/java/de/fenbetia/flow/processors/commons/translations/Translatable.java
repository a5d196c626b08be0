/*
 * Stand-in for Translatable of the flow processors library, which is not published: a plain text
 * is its own source, with no encoded arguments.
 */
package de.fenbetia.flow.processors.commons.translations;

public record Translatable(String source) {

    public static Translatable fromString(String text) {
        return new Translatable(text);
    }
}
