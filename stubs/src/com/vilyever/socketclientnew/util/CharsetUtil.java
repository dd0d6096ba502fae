// Stand-in for the vilyever socket client's (newer) CharsetUtil: a string's bytes in the named charset.
package com.vilyever.socketclientnew.util;

import java.io.UnsupportedEncodingException;

public final class CharsetUtil {
    private CharsetUtil() {
    }

    /** Null when the charset is not supported. */
    public static byte[] stringToData(String string, String charsetName) {
        try {
            return string.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
