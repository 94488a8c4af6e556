/*
 * Persists login credentials and a local serial number in one private SharedPreferences file,
 * through static helpers that each open the file by the same name, so a value written by one
 * helper is visible to the others. The access token, the refresh token and an absolute expiry time
 * in epoch seconds live under separate keys. clearAccessToken removes all three together, while
 * the single-string save writes only the token. Getters tolerate a null context and fall back to
 * defaults, whereas savers and clearers need a non-null context.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelratro.webservices.danaserver.model.OAuthAccessToken;

public class User {
    private static final String AUTHENTICATION_TOKEN = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_TOKEN";
    private static final String AUTHENTICATION_REFRESH_TOKEN = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_REFRESH_TOKEN";
    private static final String AUTHENTICATION_TIME_EXPIRES = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_TIME_EXPIRES";
    /**
     * Name of the preferences file shared by every helper; the key constants above are entries
     * inside it.
     */
    private static final String SHARED_PREFERENCE_ID = "com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID";
    private static final String LOCAL_SERIAL_NUMBER = "com.welviro.ekey.ApiV3.ServerV3Async.localserialnumber";

    /**
     * Returns the stored value, or the same fixed default string both when the context is null and
     * when nothing was saved yet.
     */
    public static String getLocalSerialNumber(Context context) {
        if (context != null) {
            // restore the local serial number from the preferences
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
            return pref.getString(LOCAL_SERIAL_NUMBER, "00:00:00:00:00:00");
        }
        return "00:00:00:00:00:00";
    }

    public static void saveLocalSerialNumber(Context context, String localSerialNumber) {
        // save the local serial number in the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new value.
        pref.edit().putString(LOCAL_SERIAL_NUMBER, localSerialNumber).apply();
    }

    public static void clearLocalSerialNumber(Context context) {
        // remove the local serial number from the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        pref.edit().remove(LOCAL_SERIAL_NUMBER).apply();
    }

    public static String getAccessToken(Context context) {
        if (context != null) {
            // restore the authentication token from the preferences
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
            return pref.getString(AUTHENTICATION_TOKEN, null);
        }
        return null;
    }

    public static void saveAccessToken(Context context, String authenticationToken) {
        // save the authentication token in the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        // Only the token is replaced; any refresh token and expiry saved earlier stay as they
        // were.
        pref.edit().putString(AUTHENTICATION_TOKEN, authenticationToken).apply();
    }

    public static void saveAccessToken(Context context, OAuthAccessToken accessToken) {
        // save the authentication token in the preferences
        String authenticationToken = accessToken.getAccessToken();
        String refreshToken = accessToken.getRefreshToken();
        int expiresIn = accessToken.getExpiresIn();

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        pref.edit().
                putString(AUTHENTICATION_TOKEN, authenticationToken).
                putString(AUTHENTICATION_REFRESH_TOKEN, refreshToken).
                putInt(AUTHENTICATION_TIME_EXPIRES, (int) (expiresIn + (System.currentTimeMillis()) / 1000)).
                apply();
    }

    @Deprecated
    public static String getAuthenticationToken(Context context) {
        return getAccessToken(context);
    }

    @Deprecated
    public static void saveAuthenticationToken(Context context, String authenticationToken) {
        // save the authentication token in the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        pref.edit().putString(AUTHENTICATION_TOKEN, authenticationToken).apply();
    }

    @Deprecated
    public static void clearAuthenticationToken(Context context) {
        clearAccessToken(context);
    }

    public static void clearAccessToken(Context context) {
        // remove the authentication token in the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        // Removes the refresh token and expiry along with the token, so
        // getAccessTokenExpirationTime reads 0 afterwards.
        pref.edit().remove(AUTHENTICATION_TOKEN).remove(AUTHENTICATION_REFRESH_TOKEN).remove(AUTHENTICATION_TIME_EXPIRES).apply();
    }

    public static void saveRefreshTokenAndExpirationTime(Context context, String refreshToken, int expiresInSeconds) {
        // save the refresh token and expiration time in the preferences
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        pref.edit().putString(AUTHENTICATION_REFRESH_TOKEN, refreshToken).
                putInt(AUTHENTICATION_TIME_EXPIRES, (int) (expiresInSeconds + (System.currentTimeMillis()) / 1000)).apply();
    }

    public static int getAccessTokenExpirationTime(Context context) {
        // get the access token expiration time
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        // Absolute expiry in epoch seconds, or 0 when none is stored or it was cleared.
        return pref.getInt(AUTHENTICATION_TIME_EXPIRES, 0);
    }

    public static String getAuthenticationRefreshToken(Context context) {
        if (context != null) {
            // get the authentication refresh token
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
            return pref.getString(AUTHENTICATION_REFRESH_TOKEN, null);
        }
        return null;
    }
}
