package com.almevo.utils;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text, the encoding that the REST API uses for mails, passwords, keywords,
 * labels, names and URLs.
 */
public class Base64 {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(final String text) {
        return android.util.Base64.encodeToString(text.getBytes(UTF_8), android.util.Base64.NO_WRAP);
    }

    /**
     * Returns null when there is nothing to decode.
     */
    public static String decode(final String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), UTF_8);
    }
}
