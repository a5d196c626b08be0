/*
 * Holds one process-wide UI language and translates strings against XLIFF files loaded from the
 * classpath. Each locale's file is parsed once into a ConcurrentHashMap cache. setLocale fills the
 * cache entry, and $ fills it on demand, so a missing or unparsable file leaves a cached empty map
 * that is never reloaded. switchLanguage accepts only listed locales, while $ and $js look up the
 * current locale's map and fall back to the source text.
 */
package de.fenbetia.desktopclient.core.util;

import de.fenbetia.flow.processors.commons.translations.Translatable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class I18n
{
    private static final Logger LOGGER = LoggerFactory.getLogger(I18n.class);

    private static final String I18N_PATH = "i18n";
    /**
     * Maps each locale to its source-to-target map. It is declared before the static block below,
     * so it already exists when that block calls setLocale.
     */
    private static final Map<Locale, Map<String, String>> cache = new ConcurrentHashMap<>();

    public static final Locale FALLBACK_LOCALE = Locale.of("en", "US");

    /**
     * The actually set locale used for translating strings.
     */
    private static volatile Locale currentLocale;
    /**
     * Runs before availableLanguages is created, which setLocale does not need. It loads the en-US
     * translations and leaves currentLocale non-null once class initialization is done.
     */
    static
    {
        setLocale(FALLBACK_LOCALE);
    }

    /**
     * The only locales switchLanguage accepts. Their order decides which one getDefaultLanguage
     * picks when it matches by language alone.
     */
    public static final List<Locale> availableLanguages = new ArrayList<>();
    static
    {
        availableLanguages.add(Locale.of("cs", "CZ"));
        availableLanguages.add(Locale.of("da", "DK"));
        availableLanguages.add(Locale.of("de", "DE"));
        availableLanguages.add(Locale.of("el", "GR"));
        availableLanguages.add(Locale.of("en", "US"));
        availableLanguages.add(Locale.of("es", "ES"));
        availableLanguages.add(Locale.of("fi", "FI"));
        availableLanguages.add(Locale.of("fr", "FR"));
        availableLanguages.add(Locale.of("hr", "HR"));
        availableLanguages.add(Locale.of("it", "IT"));
        availableLanguages.add(Locale.of("ko", "KR"));
        availableLanguages.add(Locale.of("lt", "LT"));
        availableLanguages.add(Locale.of("nl", "NL"));
        availableLanguages.add(Locale.of("nb", "NO"));
        availableLanguages.add(Locale.of("pl", "PL"));
        availableLanguages.add(Locale.of("pt", "BR"));
        availableLanguages.add(Locale.of("pt", "PT"));
        availableLanguages.add(Locale.of("ro", "RO"));
        availableLanguages.add(Locale.of("sv", "SE"));
        availableLanguages.add(Locale.of("tr", "TR"));
    }

    private I18n()
    {
    }

    /**
     * Prefers an exact match of the JVM default locale, then the first listed locale with the same
     * language, and otherwise en-US. For example, de_AT gives de_DE, plain pt gives pt_BR because
     * it is listed before pt_PT, and ja gives en-US.
     */
    public static Locale getDefaultLanguage()
    {
        Locale systemLocale = Locale.getDefault();

        if (availableLanguages.contains(systemLocale))
        {
            return systemLocale;
        }

        // attempt to find the first available language (based on language identifier only)
        String systemLanguage = systemLocale.getLanguage();
        return availableLanguages
                .stream()
                .filter((locale) -> systemLanguage.equals(locale.getLanguage())).findFirst()
                .orElse(FALLBACK_LOCALE);
    }

    /**
     * Switches the language to the given one.
     *
     * @param languageTag the IETF BCP 47 tag for the new language. If empty or not available, the current language is kept.
     * @return true if the language has been switched (i.e., the given language is different from the previous one and available as an option)
     */
    public static boolean switchLanguage(String languageTag)
    {
        Locale locale = currentLocale;

        // A tag must match a listed locale exactly after Locale.forLanguageTag. 'de-DE' switches
        // to German, while 'de' alone, or an unlisted or malformed tag, keeps the current locale
        // and returns false.
        if (!StringUtils.isEmpty(languageTag))
        {
            // only accept languages that are available, keep the current locale otherwise
            Locale localeFromTag = Locale.forLanguageTag(languageTag);
            if (availableLanguages.contains(localeFromTag))
            {
                locale = localeFromTag;
            }
        }

        boolean changed = false;
        if (!currentLocale.equals(locale))
        {
            LOGGER.info("switchLanguage old locale: {}, new locale: {}", currentLocale, locale);
            setLocale(locale);
            changed = true;
        }
        return changed;
    }

    /**
     * Ignores null. Otherwise it caches the locale's translations if they are absent, and only
     * then makes the locale current.
     */
    private static void setLocale(Locale locale)
    {
        if (locale == null)
        {
            return;
        }

        // ensure cache is set
        cache.computeIfAbsent(locale, I18n::loadTranslations);

        currentLocale = locale;
    }

    /**
     * Translate the given string according the global language setting. If the given string is a translatable, it can be processed with the given arguments.
     *
     * @param translatableString a string to be translated. If it is a translatable, it will be processed with the given arguments.
     * @param args               the arguments to be inserted into the translatable.
     * @return the translated string.
     */
    public static String $(String translatableString, Object... args)
    {
        final var translations = cache.computeIfAbsent(currentLocale, I18n::loadTranslations);

        final var translatable = Translatable.fromString(translatableString);

        // The lookup key is the parsed Translatable's source. A key with no usable translation
        // returns the source itself, so untranslated text shows in the original language instead
        // of empty.
        var translation = translations.getOrDefault(translatable.source(), translatable.source());
        // MessageFormat runs only when arguments are given. '{0} files' with argument 3 becomes '3
        // files'; without arguments, braces and quotes stay literal.
        if (args != null && args.length > 0)
        {
            translation = MessageFormat.format(translation, args);
        }

        return translation;
    }

    /**
     * Translate the given string according the global language setting and automatically escape it for usage within JavaScript code.
     * <p>
     * If the given string is a translatable, it can be processed with the given arguments.
     *
     * @param translatableString a string to be translated. If it is a translatable, it will be processed with the given arguments.
     * @param args               the arguments to be inserted into the translatable.
     * @return the translated string.
     * @see #$(String, Object...)
     */
    public static String $js(String translatableString, Object... args)
    {
        // Escapes the finished, formatted text, so quotes or line breaks from a translation or an
        // argument cannot end a JavaScript string literal.
        return StringEscapeUtils.escapeEcmaScript(
            $(translatableString, args)
        );
    }

    private static Map<String, String> loadTranslations(Locale locale)
    {
        Map<String, String> translations = new HashMap<>();

        // The resource name comes from the BCP 47 tag; en-US, for example, reads /i18n/en-US.xlf.
        String xliffFile = "/%s/%s.xlf".formatted(I18N_PATH, locale.toLanguageTag());
        URL url = I18n.class.getResource(xliffFile);
        if (url != null)
        {
            try (InputStream in = url.openStream())
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity expansion is turned off and secure processing is enabled before parsing.
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(in);

                NodeList units = doc.getElementsByTagName("trans-unit");
                for (int i = 0; i < units.getLength(); i++)
                {
                    Element unit = (Element) units.item(i);
                    // Only the first source and the first target of each trans-unit are read. A
                    // unit with no target adds no entry, so $ falls back to the source.
                    String source = unit.getElementsByTagName("source").item(0).getTextContent();
                    NodeList targets = unit.getElementsByTagName("target");
                    if (targets.getLength() > 0)
                    {
                        String target = targets.item(0).getTextContent();
                        Node stateNode = targets.item(0).getAttributes().getNamedItem("state");
                        // A target with no state attribute, or with empty text, maps the source to
                        // itself. A target that has a state is used only when the state is
                        // 'translated' or 'final'; any other state adds nothing.
                        if (stateNode == null || target.isEmpty())
                        {
                            // no state or empty target: keep the source text
                            translations.put(source, source);
                        }
                        else
                        {
                            String state = stateNode.getTextContent();
                            if (List.of("translated", "final").contains(state))
                            {
                                translations.put(source, target);
                            }
                        }
                    }
                }
            }
            catch (IOException | ParserConfigurationException | SAXException e)
            {
                // Failures are logged, not thrown, and the map built so far is still returned and
                // cached.
                LOGGER.error("Error loading translations: ", e);
            }
        }
        else
        {
            LOGGER.error("Error loading translations: invalid file: {}", xliffFile);
        }

        return translations;
    }

    public static Locale getCurrentLocale()
    {
        return currentLocale;
    }

    static boolean isLoaded(Locale locale)
    {
        return cache.containsKey(locale);
    }
}
