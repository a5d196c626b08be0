/*
 * Flattens a JSON object body into the dotted paths of its leaves, in document order. It rejects a
 * root that is not an object, an empty object at any depth and any key containing a dot; dotted
 * keys are gathered over the whole walk and reported together at the end.
 */
package de.fenbetia.desktopclient.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

public final class JsonPaths {

    public static final String EMPTY_OBJECT = "EMPTY_OBJECT";

    private JsonPaths() {
    }

    /**
     * Example: {"a":{"b":1},"c":[2]} yields a.b then c; arrays and scalars count as leaves.
     */
    public static Set<String> leafPaths(JsonNode node) throws BadRequestException {
        if (node == null || !node.isObject()) {
            throw new BadRequestException("INVALID_REQUEST_BODY");
        }
        Set<String> paths = new LinkedHashSet<>();
        List<String> dotted = new ArrayList<>();
        collect(node, "", paths, dotted);
        if (!dotted.isEmpty()) {
            throw new FieldsNotAcceptedException(dotted);
        }
        return paths;
    }

    private static void collect(JsonNode node, String prefix, Set<String> paths, List<String> dotted) throws BadRequestException {
        if (!node.isObject()) {
            paths.add(prefix);
            return;
        }
        if (node.isEmpty()) {
            throw new BadRequestException(EMPTY_OBJECT);
        }
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            String path = prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey();
            // A key such as "x.y" would give the same path as a nested x then y, so it is
            // recorded, but its value is still walked.
            if (field.getKey().contains(".")) {
                dotted.add(path);
            }
            collect(field.getValue(), path, paths, dotted);
        }
    }
}
