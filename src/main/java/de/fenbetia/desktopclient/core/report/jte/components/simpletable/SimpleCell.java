/*
 * One table cell: its text, an optional CSS class and an optional colspan; null class or colspan
 * leaves the attribute out of the rendered markup.
 */
package de.fenbetia.desktopclient.core.report.jte.components.simpletable;

public record SimpleCell(String content, String cssClass, Integer colspan) {

    public static SimpleCell of(String content) {
        return new SimpleCell(content, null, null);
    }

    public static SimpleCell of(String content, String cssClass) {
        return new SimpleCell(content, cssClass, null);
    }

    public static SimpleCell of(String content, String cssClass, Integer colspan) {
        return new SimpleCell(content, cssClass, colspan);
    }
}
