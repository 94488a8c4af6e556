/*
 * Static helpers that call the ekey REST server for keys, locks, users and the OAuth token, each
 * opening a fresh RestApiClient on the host from the context and passing the HTTP result code and
 * body to a ServerResultHandler. Most build a URI and a parameter map and attach the stored access
 * token. getKeys and getUser alone react to a 401: they swap the stored refresh token for new
 * tokens through ReAuthenticate, which saves them, then repeat the request once with the new
 * access token. If that refresh fails, the caller gets the first 401 response.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.os.SystemClock;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.api.OAuth2Api;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;


/**
 * Holds no instance state; all request state lives in locals captured by the anonymous callbacks,
 * plus the tokens stored through User.
 */
public class ServerV2Async {
    /**
     * Client identifier sent with the refresh_token grant in ReAuthenticate.
     */
    private static final String CLIENT_ID = "pelratro-android";


    /**
     * Posts to the user's keys resource with the global optional parameters plus time and
     * language; the delegate is called exactly once, either with the first response, the retried
     * response, or -1 if the username cannot be encoded.
     */
    public static void getKeys(final Context context, String username, final ServerResultHandler delegate) {
        try {
        // URLEncoder applies form encoding, so spaces become plus signs, e.g. "ann smith" gives
        // /ekey/v2/users/ann+smith/keys.
        final String uri = String.format("/ekey/v2/users/%s/keys", URLEncoder.encode(username, "UTF8"));

        EkeyUtils.d("url: ", uri);

        // Declared final because the retry inside the 401 branch sends this same map again.
        final HashMap<String, String> parameters = ServerUtils.getGlobalOptionalParameters(context);
        // Seconds since device boot, counting deep sleep, not wall-clock time; e.g. 3,723,500 ms
        // becomes 3723.
        int time = (int)(SystemClock.elapsedRealtime() / 1000);
        parameters.put("time", time + "");
        // Sends language and country joined by a dash, e.g. "de-AT"; a locale with no country
        // yields "de-".
        parameters.put("language", context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry());

        RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

        restApiClient.post(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String result) {

                // The retried request's callback does not check for 401 again, so an expired token
                // causes at most one refresh and one retry.
                if(resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) // Invalid token
                {
                    //Implementation of automatic retry mechanism in case of an expired access token
                    final String refreshToken = User.getAuthenticationRefreshToken(context);
                    // ReAuthenticate has already attached a done callback that stores the new
                    // tokens; this callback only repeats the request.
                    ReAuthenticate(context, refreshToken)
                            .done(new DoneCallback<OAuthAccessToken>() {
                                @Override
                                public void onDone(OAuthAccessToken oAuthAccessToken) {
                                    // The retry uses the token from the response directly instead
                                    // of reading it back through User.
                                    final String accessToken = oAuthAccessToken.getAccessToken();


                                    RestApiClient restApiClient2 = new RestApiClient(RestApiClient.GetHost(context));

                                    // Repeats the same URI and the same parameter map, so the
                                    // original time value is sent again.
                                    restApiClient2.post(uri, TokenProcessor.getAuthenticationToken(accessToken), parameters, new RestApiClient.RestCompletion() {
                                        @Override
                                        public void completion(int resultCode, String result) {

                                            EkeyUtils.d("uri: ", uri, ", result: ", result);

                                            delegate.completion(resultCode,  result);
                                        }
                                    });
                                }
                            })
                            .fail(new FailCallback<ApiException>() {
                                @Override
                                public void onFail(ApiException e) {
                                    // resultCode and result here are the outer 401 response, so a
                                    // failed refresh reports the original unauthorized reply.
                                    delegate.completion(resultCode,  result);
                                }
                            });
                }
                else {
                    EkeyUtils.d("uri: ", uri, ", result: ", result);

                    delegate.completion(resultCode,  result);
                }
            }
        });
        }
        catch (UnsupportedEncodingException e) {
            // -1 with an empty body marks a failure before any request was sent, separate from
            // real HTTP codes.
            delegate.completion(-1,  "");
            e.printStackTrace();
        }
    }


    /**
     * Registers a lock by posting its key, name, alias, address, rf scheme, optional design and
     * admin PIN to the lock resource named by auth; there is no 401 retry.
     */
    public static void includeLock(final Context context, String auth, String slek, String name, String comment, String mac, String scheme, Integer design, String adminpin, final ServerResultHandler delegate) {
        final String uri = String.format("/ekey/v2/locks/%s", auth);

        EkeyUtils.d("url: ", uri);


        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("slek", slek);
        parameters.put("mcu", name);
        parameters.put("alias", comment);
        parameters.put("address", mac);
        parameters.put("rf", scheme);
        // The design id is sent only when positive, so null and 0 both leave the field out.
        if(design != null && design > 0)
            parameters.put("designid", design + "");
        parameters.put("adminpin", adminpin);
        // Same language-country tag as in getKeys.
        parameters.put("language", context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry());

        RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

        restApiClient.post(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String result) {

                EkeyUtils.d("uri: ", uri, ", result: ", result);

                delegate.completion(resultCode,  result);
            }
        });
    }


    /**
     * Sends a DELETE for the lock at the given address and forwards the result unchanged, with no
     * 401 retry.
     */
    public static void deleteLock(final Context context, String address, final ServerResultHandler delegate) {

        final String uri = String.format("/ekey/v2/locks/%s", address);

        EkeyUtils.d("url: ", uri);

        // Stays empty; it exists only because delete takes a parameter map.
        final HashMap<String, String> parameters = new HashMap<String, String>();


        RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

        restApiClient.delete(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String result) {

                delegate.completion(resultCode, result);
            }
        });
    }


    /**
     * Sends a PUT that carries only the new name for the lock at the given address.
     */
    public static void renameLock(final Context context, String address, String name, final ServerResultHandler delegate) {

        final String uri = String.format("/ekey/v2/locks/%s", address);

        EkeyUtils.d("url: ", uri);

        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);

        RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

        restApiClient.put(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String result) {

                delegate.completion(resultCode, result);
            }
        });
    }


    /**
     * Updates a user's profile with a PUT; only arguments that are not null become parameters, so
     * passing just mail sends a one-entry map and leaves the other fields out of the request.
     */
    public static void editUser(final Context context, String username, String password, String firstname, String lastname, String address, String phone, String mail, final ServerResultHandler delegate) {
        try {
            final String uri = String.format("/ekey/v2/users/%s", URLEncoder.encode(username, "UTF8"));

            final HashMap<String, String> parameters = new HashMap<String, String>();
            if (password != null)
                parameters.put("password", password);
            if (firstname != null)
                parameters.put("firstname", firstname);
            if (lastname != null)
                parameters.put("lastname", lastname);
            if (address != null)
                parameters.put("address", address);
            if (phone != null)
                parameters.put("phone", phone);
            if (mail != null)
                parameters.put("mail", mail);


            RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

            restApiClient.put(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
                @Override
                public void completion(int resultCode, String result) {

                    delegate.completion(resultCode, result);
                }
            });
        }
        catch (UnsupportedEncodingException e) {
            // Same -1 and empty-body signal as in getKeys when the username cannot be encoded.
            delegate.completion(-1,  "");
            e.printStackTrace();
        }
    }


    /**
     * Sends a DELETE to the server's token endpoint, authorised with the stored access token; this
     * method leaves the locally stored tokens untouched.
     */
    public static void clearAccessToken(final Context context, final ServerResultHandler delegate) {


        final HashMap<String, String> parameters = new HashMap<>();

        RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

        restApiClient.delete("/oauth/v2/user/token", TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), parameters, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int resultCode, String result) {

                delegate.completion(resultCode, result);
            }
        });
    }


    /**
     * Fetches a user with a GET and follows the same one-time refresh-and-retry path as getKeys,
     * without the result logging.
     */
    public static void getUser(final Context context, String name, final ServerResultHandler delegate) {
        try {
            final String uri = String.format("/ekey/v2/users/%s", URLEncoder.encode(name, "UTF8"));

            RestApiClient restApiClient = new RestApiClient(RestApiClient.GetHost(context));

            restApiClient.get(uri, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), new RestApiClient.RestCompletion() {
                @Override
                public void completion(int resultCode, String result) {

                    // As in getKeys, the inner retry does not look at its own code, so there is
                    // never a second refresh.
                    if(resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) // Invalid token
                    {
                        //This is implementation of automatic retry mechanism in case access token is expired
                        final String refreshToken = User.getAuthenticationRefreshToken(context);
                        ReAuthenticate(context, refreshToken)
                                .done(new DoneCallback<OAuthAccessToken>() {
                                    @Override
                                    public void onDone(OAuthAccessToken oAuthAccessToken) {
                                        final String accessToken = oAuthAccessToken.getAccessToken();


                                        RestApiClient restApiClient2 = new RestApiClient(RestApiClient.GetHost(context));

                                        // Repeats the same URI with the freshly issued access
                                        // token.
                                        restApiClient2.get(uri, TokenProcessor.getAuthenticationToken(accessToken), new RestApiClient.RestCompletion() {
                                            @Override
                                            public void completion(int resultCode, String result) {

                                                delegate.completion(resultCode,  result);
                                            }
                                        });
                                    }
                                })
                                .fail(new FailCallback<ApiException>() {
                                    @Override
                                    public void onFail(ApiException e) {
                                        // Reports the first 401 response because the refresh
                                        // itself failed.
                                        delegate.completion(resultCode,  result);
                                    }
                                });
                    }
                    else {
                        delegate.completion(resultCode, result);
                    }
                }
            });
        }
        catch (UnsupportedEncodingException e) {
            delegate.completion(-1,  "");
            e.printStackTrace();
        }
    }

    /**
     * Builds an OAuth2Api client aimed at the same host as RestApiClient and requests a
     * refresh_token grant; it returns the promise with its own callbacks attached, so callers'
     * done and fail callbacks chain onto the same outcome.
     */
    private static Promise<OAuthAccessToken, ApiException, Void> ReAuthenticate(final Context context, String refreshToken){
        //This Gets an oAuth access_token from the server.
        OAuth2Api apiInstance = new OAuth2Api();


        String basePath = RestApiClient.GetHost(context);

        // Without this the generated client would use its own default base path instead of the
        // host for this context.
        apiInstance.getApiClient().setBasePath(basePath);


        // Only the grant type, client id and refresh token are supplied; all other arguments are
        // null.
        return apiInstance.createAccessTokenAsync("refresh_token", null, CLIENT_ID, null, null,null,null, refreshToken, null)
                .done(new DoneCallback<OAuthAccessToken>() {
                    @Override
                    public void onDone(OAuthAccessToken oAuthAccessToken) {
                        String accessToken = oAuthAccessToken.getAccessToken();
                        EkeyUtils.d("success: ", accessToken);


                        // Storing the token here lets later calls that read User.getAccessToken
                        // use it without going through this refresh again.
                        User.saveAccessToken(context, accessToken);

                        String refreshToken = oAuthAccessToken.getRefreshToken();

                        Integer expiresIn = oAuthAccessToken.getExpiresIn();

                        // The refresh token and expires-in value from the response are stored
                        // together in one call.
                        User.saveRefreshTokenAndExpirationTime(context, refreshToken, expiresIn);

                    }
                })
                .fail(new FailCallback<ApiException>() {
                    @Override
                    public void onFail(ApiException e) {
                        // Logs the error code and response body; the promise still fails, so the
                        // callers' fail callbacks run afterwards.
                        EkeyUtils.e(e.getCode(), ", ", e.getResponseBody());
                        e.printStackTrace();
                    }
                });
    }
}
