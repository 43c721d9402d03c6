package org.fenbevo.internal.share;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What is shared: the named values that the share dialog fills in for the upload, such as "Title",
 * "Description" and "Share/LanguageChannel".
 */
public class Info {

    /**
     * The codes of the language channels, in the order the share dialog lists them: English,
     * Chinese, French, German, Japanese, Spanish and, last, worldwide.
     */
    public static final List<String> LANGUAGE_CODES = Collections.unmodifiableList(
            Arrays.asList("en", "zh", "fr", "de", "ja", "es", "ww")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private Map<String, String> properties = new HashMap<String, String>();

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * The value set under the key, or null.
     */
    public String getString(String key) {
        return properties.get(key);
    }

    /**
     * The channel of the platform's language, or the worldwide channel for a language that has
     * none of its own.
     */
    public static String getDefaultLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return LANGUAGE_CODES.contains(language) ? language
                : LANGUAGE_CODES.get(LANGUAGE_CODES.size() - 1);
    }

}
