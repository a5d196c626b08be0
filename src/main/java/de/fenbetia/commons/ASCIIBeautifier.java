package de.fenbetia.commons;

import com.ibm.icu.text.Transliterator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mapstruct.Named;

/**
 * Turns arbitrary text into plain ASCII through one ICU compound transliterator built when the
 * class loads. The chain first maps any script to Latin, then applies per-language ASCII rules,
 * and finally general Latin-to-ASCII. Rule sets this ICU build does not offer are dropped from the
 * chain.
 */
public class ASCIIBeautifier {

    private static Transliterator transliterator = Transliterator.getInstance(buildTransliteratorChain());

    private static String buildTransliteratorChain() {
        final Set<String> available = Collections.list(Transliterator.getAvailableIDs()).stream()
                .collect(Collectors.toSet());
        // Order matters: script conversion runs first, the language-specific rules get the first
        // chance at their letters, and Latin-ASCII handles whatever remains.
        return Stream.of("Any-Latin", "de-ASCII", "fr-ASCII",
                        "pl-ASCII", "es-ASCII", "da-ASCII",
                        "sv-ASCII", "no-ASCII", "fi-ASCII", "Latin-ASCII")
                .filter(available::contains)
                .collect(Collectors.joining("; "));
    }

    public static Transliterator getTransliterator() {
        return transliterator;
    }

    /**
     * The name lets MapStruct mappings select this method by qualifier; null input passes through
     * as null.
     */
    @Named("ascii")
    public static String ascii(final String x) {
        if (x == null) return null;
        return transliterator.transliterate(x);
    }
}
