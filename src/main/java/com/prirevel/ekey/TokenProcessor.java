/*
 * Builds authorization strings: "Bearer " plus a token, or "basic " plus Base64 of the username, a
 * colon and the URL-encoded second argument.
 */
package com.prirevel.ekey;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TokenProcessor
{
    static String getAuthenticationToken(String token_string) {
        return "Bearer " + token_string;
    }

    public static String getAuthenticationToken(String username, String json_string) throws UnsupportedEncodingException {
        // NO_WRAP keeps the Base64 output on one line.
        return "basic " + Base64.encodeToString((username + ":" + URLEncoder.encode(json_string,"UTF8")).getBytes(), Base64.NO_WRAP);
    }
}
