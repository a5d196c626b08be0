/*
 * A value serialized as JSON with the shared mapper and written unescaped into a template, so the
 * report scripts can use it as a literal. Dates come out as ISO strings. "</" is written as "<\/"
 * (the same JSON string) so a value cannot close the surrounding script element.
 */
package de.fenbetia.desktopclient.core.report.jte.support;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import gg.jte.Content;
import gg.jte.TemplateOutput;

import java.util.Collection;
import java.util.function.Function;

public final class JsonContent implements Content {
    private final String json;

    private JsonContent(String json) {
        this.json = json;
    }

    public static JsonContent of(Object value) {
        return new JsonContent(ObjectMapperProvider.get().writeValueAsString(value));
    }

    /**
     * One property of every item as a JSON array, in item order; null values stay null.
     */
    public static <T> JsonContent column(Collection<T> items, Function<? super T, ?> property) {
        return of(items.stream().map(property).toList());
    }

    @Override
    public void writeTo(TemplateOutput output) {
        output.writeContent(json.replace("</", "<\\/"));
    }
}
