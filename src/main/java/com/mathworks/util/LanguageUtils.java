package com.mathworks.util;

import java.util.Locale;

/**
 * Questions about the language of the default locale.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    public static boolean isJapanese() {
        return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
    }
}
