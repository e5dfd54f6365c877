// Stand-in for the host program's com.zentaria.util.methods.FlLocale (the host is not part of this project).
package com.zentaria.util.methods;

import java.util.Locale;

/** Localised texts. The stand-in has no translations: a text is its resource key. */
public class FlLocale {

    /** The text of a resource key: the key itself. */
    public static String getString(String key) {
        return key;
    }

    /** Same as {@link #getString(String)}; the flag (format the text for display) changes nothing without translations. */
    public static String getString(String key, boolean format) {
        return getString(key);
    }

    /** The texts of several resource keys. */
    public static String[] getString(String[] keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            texts[i] = getString(keys[i]);
        return texts;
    }

    /** The locale texts are shown in. */
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
