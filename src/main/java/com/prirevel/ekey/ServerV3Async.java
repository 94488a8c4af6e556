/*
 * Static client calls for the ekey backend: sign-in, token storage, fetching this phone's DMI
 * serial, phone registration, device enrollment and editing, linking users to locks, discovery,
 * error logs and remote lock or unlock. Two styles are used: generated API classes that return
 * jdeferred promises, and RestApiClient requests whose callback passes the status code and raw
 * body to a ServerResultHandler. Both kinds read the host from RestApiClient.GetHost and store
 * tokens through User. Most calls read the stored access token from User and send it as a Bearer
 * string, so they depend on authenticateUser having stored a token first.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.api.EkeyV3Api;
import com.pelratro.webservices.danaserver.api.OAuth2Api;
import com.pelratro.webservices.danaserver.api.UserV1Api;
import com.pelratro.webservices.danaserver.model.ClientAddress;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;
import com.pelratro.webservices.danaserver.model.UserV1ClientDevice;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_SerialNumber;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerV3Async {
    /**
     * Forwards to the callback form of authenticateUser. It stores the access token, refresh token
     * and expiry from the response.
     */
    public static void setUserRefreshToken(final Context context, final String idd, final String password, final String androidId, final ServerResultHandler resultHandler) {
        ServerV3Async.authenticateUser(context, idd, password, androidId, resultHandler);
    }

    /*
     * Authenticates the user and reports the access token to the handler.
     */
    public static void authenticateUser(final Context context, final String idd, final String password, final String androidId, final ServerResultHandler resultHandler) {
        // The returned promise already has authenticateUser's token-saving callback attached. The
        // callbacks added here only translate the outcome for the handler.
        Promise<OAuthAccessToken, ApiException, Void> promise = authenticateUser(context, idd, password, androidId);
        promise.done(new DoneCallback<OAuthAccessToken>() {
            @Override
            public void onDone(OAuthAccessToken result) {
                // The 200 is a fixed value, not the HTTP status. The handler receives only the
                // access token string, not the refresh token or expiry.
                resultHandler.completion(200, result.getAccessToken());
            }
        }).fail(new FailCallback<ApiException>() {
            @Override
            public void onFail(ApiException result) {
                // A failed call passes the exception's code and response body. For a failure
                // without a server response, these may not be an HTTP status or a body.
                resultHandler.completion(result.getCode(), result.getResponseBody());
            }
        });
    }

    @Deprecated
    public static Promise<OAuthAccessToken, ApiException, Void> authenticateUserDeprecated(final Context context, final String idd, final String password, final String androidId) {
        // Uses RestApiClient directly instead of the generated OAuth2Api. The returned promise is
        // settled later from the request callback.
        final Deferred<OAuthAccessToken, ApiException, Void> deferred = new DeferredObject<>();
        final Promise<OAuthAccessToken, ApiException, Void> promise = deferred.promise();
        final String hostname = RestApiClient.GetHost(context);

        try {
            final String urlPath = "/oauth/v2/user/token";
            // Produces "basic " plus Base64 of idd, a colon and the URL-encoded password. It is
            // passed in the same argument slot that other calls use for the Bearer string. If the
            // encoder throws, the catch at the end rejects the promise before any request is sent.
            final String requestJson = TokenProcessor.getAuthenticationToken(idd, password);
            // Logs the URL and the form of the credential with the password masked, so the secret
            // never reaches the log.
            EkeyUtils.d("url: ", urlPath, ", basic_{base64(", idd, ":", "****", ")}");
            final HashMap<String, String> params = new HashMap<String, String>();
            // The grant type depends on a substring match on the host. The one matching host gets
            // "password" and an error log line. Every other host gets "client_credentials".
            if (hostname.contains("backend-prod.pre-prod.vendor.example")) {
                params.put("grant_type", "password");
                Log.e("ServerV3", "\nYou really should not use that host 'backend-prod.pre-prod.vendor.example'\n");
            } else {
                params.put("grant_type", "client_credentials");
            }
            // androidId is sent as the OAuth client_id in both grant modes.
            params.put("client_id", androidId);
            final RestApiClient client = new RestApiClient(hostname);
            client.post(urlPath, requestJson, params, new RestApiClient.RestCompletion() {
                @Override
                public void completion(int responseCode, String result) {
                    // Only statuses 200 through 299 are treated as success. For example, a 401
                    // skips parsing and rejects with the raw body.
                    if (responseCode >= 200 && responseCode < 300) {
                        final OAuthAccessToken authAccessToken = new OAuthAccessToken();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A 2xx body without access_token, or one that fails to parse,
                            // rejects with the code and raw body.
                            if (jsonObject.has("access_token")) {
                                String access_token = jsonObject.getString("access_token");
                                // getString and getInt throw JSONException when a key is missing.
                                // That sends a 2xx response without refresh_token or expires_in to
                                // the catch branch.
                                String refresh_token = jsonObject.getString("refresh_token");
                                int expires_in = jsonObject.getInt("expires_in");
                                // All fields are read before anything is saved, so a body missing
                                // one of them stores no token.
                                User.saveAccessToken(context, access_token);
                                User.saveRefreshTokenAndExpirationTime(context, refresh_token, expires_in);

                                // Fills the returned token object with the same values just
                                // stored, so callers see what User now holds.
                                authAccessToken.accessToken(access_token).expiresIn(expires_in).refreshToken(refresh_token);
                                deferred.resolve(authAccessToken);
                                EkeyUtils.d("responseCode: ", responseCode, ", expires in: ", expires_in);
                            } else {
                                deferred.reject(new ApiException(responseCode, null, result));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            deferred.reject(new ApiException(responseCode, null, result));
                        }
                    } else {
                        deferred.reject(new ApiException(responseCode, null, result));
                        EkeyUtils.e("fail code: ", responseCode, ", ", result);
                    }
                }
            });
        } catch (UnsupportedEncodingException ex) {
            // Only the exception message is kept here, with no HTTP code, because the request was
            // never sent.
            deferred.reject(new ApiException(ex.getMessage()));
        }
        // Returns at once. The promise is resolved or rejected later inside the RestApiClient
        // completion.
        return promise;
    }

    /*
     * Authenticates the user, stores the returned tokens and then refreshes the local DMI address.
     */
    public static Promise<OAuthAccessToken, ApiException, Void> authenticateUser(final Context context, final String username, final String password, final String androidId) {
        final OAuth2Api oa2Api = new OAuth2Api();
        // Requests a password-grant token with androidId as client id and username and password as
        // credentials; all other OAuth fields are null. done and fail return the same promise, so
        // callers can attach their own callbacks to the one returned here.
        return oa2Api.createAccessTokenAsync(
                "password",
                null,       // code
                androidId,  // client id
                null,       // client secret
                null,       // redirect uri
                username,
                password,
                null,       // scope
                null        // refresh token
        ).done(new DoneCallback<OAuthAccessToken>() {
            @Override
            public void onDone(OAuthAccessToken result) {
                String access_token = result.getAccessToken();
                EkeyUtils.d("success");
                // The access token is saved before the DMI lookup below starts, because that
                // lookup reads the token back from User to authorize its request.
                User.saveAccessToken(context, access_token);

                String refresh_token = result.getRefreshToken();
                int expires_in = result.getExpiresIn();
                User.saveRefreshTokenAndExpirationTime(context, refresh_token, expires_in);
                // Starts the DMI serial lookup as soon as sign-in succeeds. Its promise is not
                // kept, so a lookup failure is only logged there and does not affect this promise.
                ServerV3Async.getClientNodeDmiAddress(context);
            }
        }).fail(new FailCallback<ApiException>() {
            @Override
            public void onFail(ApiException e) {
                // Only logs. The rejection still reaches any fail callbacks the caller adds to the
                // returned promise.
                EkeyUtils.e(e.getCode(), ", ", e.getResponseBody());
                e.printStackTrace();
            }
        });
    }

    /**
     * Callback form of the DMI lookup. Success reports a fixed 200 with the serial number; failure
     * reports the exception's code and body.
     */
    public static void getClientNodeDmiAddress(final Context context, final ServerResultHandler resultHandler) {
        Promise<ClientAddress, ApiException, Void> promise = getClientNodeDmiAddress(context);
        promise.done(new DoneCallback<ClientAddress>() {
            @Override
            public void onDone(ClientAddress result) {
                resultHandler.completion(200, result.getSerialNumber());
            }
        }).fail(new FailCallback<ApiException>() {
            @Override
            public void onFail(ApiException result) {
                resultHandler.completion(result.getCode(), result.getResponseBody());
            }
        });
    }

    public static Promise<ClientAddress, ApiException, Void> getClientNodeDmiAddress(final Context context) {

        // A fresh API object is set up on every call, with its base path and Bearer token read at
        // call time. A token saved later does not affect a request already built.
        final EkeyV3Api eka = new EkeyV3Api();
        final String hostname = RestApiClient.GetHost(context);
        eka.getApiClient().setBasePath(hostname);
        // If no sign-in has stored a token, whatever User returns is still set as the access
        // token.
        final String authToken = User.getAccessToken(context);
        eka.getApiClient().setAccessToken(authToken);
        EkeyUtils.d("retrieving clientNode...");

        return eka.getNetworkAddressAsync().done(new DoneCallback<ClientAddress>() {
            @Override
            public void onDone(ClientAddress result) {
                // The serial number is stored in User first and then pushed to the DMI layer as
                // this phone's local address.
                final String dmi_serial_number = result.getSerialNumber();
                User.saveLocalSerialNumber(context, dmi_serial_number);
                EkeyUtils.d("update Local Dmi address");
                // Any exception from building the serial or from updateLocalDmiAddress is caught
                // and printed, so it does not escape the callback.
                try {
                    EkeyUtils.d("dmi status from setting local dmi address, ", Dmi.updateLocalDmiAddress(new Dmi_SerialNumber(dmi_serial_number)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).fail(new FailCallback<ApiException>() {
            @Override
            public void onFail(ApiException result) {
                EkeyUtils.e(result.getCode(), ", ", result.getResponseBody());
                result.printStackTrace();
            }
        });
    }

    /**
     * @param gcmToken push registration token; if null, the stored GCM token is used
     * @param phoneGUID device identification; if null, the stored phone GUID is used
     */
    public static Promise<Void, ApiException, Void> registerPhone(Context context, String gcmToken, String phoneGUID) {
        // A null gcmToken or phoneGUID falls back to the stored value from ServerUtils. A non-null
        // value, even an empty one, is sent as given.
        if (gcmToken == null) {
            gcmToken = ServerUtils.getGCMToken(context);
        }

        if (phoneGUID == null) {
            phoneGUID = ServerUtils.getPhoneGUID(context);
        }

        final UserV1Api api = new UserV1Api();
        final String hostname = RestApiClient.GetHost(context);
        api.getApiClient().setBasePath(hostname);
        final String authToken = User.getAccessToken(context);
        api.getApiClient().setAccessToken(authToken);

        // Stays an empty string if the package lookup fails, so the device record is still sent
        // with an empty application version.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Updates the device record keyed by phoneGUID: Android platform, OS release, device
        // model, app version, push enabled and the push token. The promise is returned with no
        // callbacks attached, so the caller handles success and failure.
        return api.updateDeviceByIdentificationAsync(phoneGUID, new UserV1ClientDevice()
                .platformName(UserV1ClientDevice.PlatformNameEnum.ANDROID)
                .platformVersion(Build.VERSION.RELEASE)
                .platformModel(Build.MODEL)
                .applicationVersion(versionName)
                .receivePushNotifications(true)
                .pushNotificationRegistration(gcmToken)
        );
    }

    public static void createUser(final Context context, final String email, final String password, final ServerResultHandler resultHandler) {
        try {
            final String urlPath = String.format("/ekey/v3/users/%s/register", URLEncoder.encode(email, "UTF8"));
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("password", password);
            final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
            // No authorization string is passed (null), since the account does not exist yet. The
            // password travels only in the parameter map.
            client.post(urlPath, null, params, new RestApiClient.RestCompletion() {
                @Override
                public void completion(int responseCode, String result) {
                    resultHandler.completion(responseCode, result);
                }
            });
        } catch (UnsupportedEncodingException ex) {
            // An encoding failure is reported as code -1 with an empty body, so the handler is
            // still called exactly once.
            resultHandler.completion(-1, "");
            ex.printStackTrace();
        }
    }

    public static void getEnrollmentToken(final Context context, final String dmi_sn, final ServerResultHandler resultHandler) {
        // dmi_sn is inserted into the path as given, without URL encoding.
        final String urlPath = String.format("/ekey/v3/devices/%s/enrollment_token", dmi_sn);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<String, String>();
        // Builds a language tag from the current locale, such as "de" and "AT" giving "de-AT". A
        // locale without a country gives something like "de-".
        String language = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        params.put("language", language);
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                EkeyUtils.d("getEnrollmentToken, responseCode: ", responseCode);
                EkeyUtils.d("uri: ", urlPath, ", result: ", result);
                // Only a 2xx status is parsed. Any other status is logged and falls through to the
                // raw-body report at the end.
                if (responseCode >= 200 && responseCode < 300) {
                    try {
                        JSONObject received = new JSONObject(result);
                        String enrollment_token = received.getString("enrollment_token");
                        // Removes every backslash from the token. For example, a parsed value a\b
                        // becomes ab.
                        enrollment_token = enrollment_token.replace("\\", "");
                        EkeyUtils.d("getEnrollmentToken enrollmentToken: ", enrollment_token);
                        resultHandler.completion(responseCode, enrollment_token);
                        // The return stops the success path from also reaching the fallback call
                        // below, so the handler is called only once.
                        return;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    EkeyUtils.e("uri: ", urlPath, ", result: ", result);
                }
                // Reached for non-2xx responses and for 2xx bodies that fail to parse. In the
                // second case the handler gets a 2xx code with the raw JSON instead of a token, so
                // the code alone does not show which case occurred.
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getEnrollmentConfirmationToken(final Context context, final String dmi_sn, final String enrollmentResultToken, final ServerResultHandler resultHandler) {
        final String urlPath = String.format("/ekey/v3/devices/%s/enrollment_confirmation_token", dmi_sn);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<String, String>();
        // The enrollment result token is sent as a request parameter. dmi_sn is placed into the
        // path unencoded.
        params.put("enrollment_result_token", enrollmentResultToken);
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                if (responseCode >= 200 && responseCode < 300) {
                    try {
                        JSONObject received = new JSONObject(result);
                        String enrollment_confirmation_token = received.getString("enrollment_confirmation_token");
                        // As with the enrollment token, every backslash is removed from the value
                        // before it is handed on.
                        enrollment_confirmation_token = enrollment_confirmation_token.replace("\\", "");
                        EkeyUtils.d("getEnrollementConfirmationToken confirmationToken: ", enrollment_confirmation_token);
                        resultHandler.completion(responseCode, enrollment_confirmation_token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        e.printStackTrace();
                        // On a parse failure the 2xx code is passed with the raw body, so callers
                        // cannot tell from the code that no token was extracted.
                        resultHandler.completion(responseCode, result);
                    }
                } else {
                    resultHandler.completion(responseCode, result);
                }
            }
        });
    }

    @Deprecated
    public static void getKeys(final Context context, final String userId, final ServerResultHandler resultHandler) {
        final String urlPath = String.format("/ekey/v3/users/%s/keys", userId);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        // Starts from the map returned by ServerUtils.getGlobalOptionalParameters and adds the
        // language tag to that same map before posting.
        final HashMap<String, String> params = ServerUtils.getGlobalOptionalParameters(context);
        String language = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        params.put("language", language);
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void editDevice(final Context context, final String dmi_sn, final String name, final ServerResultHandler resultHandler) {
        // Passes null for firmware, RF revision and admin PIN, so only the name can end up in the
        // request.
        editDevice(context, dmi_sn, name, null, null, null, resultHandler);
    }

    public static void editDevice(final Context context, final String dmi_sn, final String name, final String firmwareRevision, final String rfRevision, final String adminPin, final ServerResultHandler resultHandler) {
        final String urlPath = String.format("/ekey/v3/devices/%s", dmi_sn);
        final HashMap<String, String> params = new HashMap<String, String>();
        // Each field is sent only when it is non-null and non-empty. A call with all fields empty
        // still sends a PUT, with no parameters.
        if (name != null && !name.isEmpty()) {
            params.put("name", name);
        }
        if (firmwareRevision != null && !firmwareRevision.isEmpty()) {
            params.put("firmware", firmwareRevision);
        }
        if (rfRevision != null && !rfRevision.isEmpty()) {
            params.put("rf", rfRevision);
        }
        if (adminPin != null && !adminPin.isEmpty()) {
            params.put("admin_pin", adminPin);
        }
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));

        final String authToken = User.getAccessToken(context);
        // Uses PUT, unlike most calls here, and the handler receives the status and body
        // unchanged.
        client.put(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void deleteDevice(final Context context, final String deviceId, final ServerResultHandler resultHandler) {
        // Locale.US is given to String.format. The empty parameter map means the DELETE carries
        // only the path and authorization.
        final String urlPath = String.format(Locale.US, "/ekey/v3/devices/%s", deviceId);
        final HashMap<String, String> params = new HashMap<String, String>();
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);
        client.delete(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void updateFirmwareRevision(final Context context, final String deviceId, final String firmwareRevision, final ServerResultHandler resultHandler) {
        // Both the device id and the firmware revision go into the path unencoded. For example,
        // "D1" and "2.0" give "/ekey/v3/devices/D1/firmware/2.0".
        final String urlPath = String.format(Locale.US, "/ekey/v3/devices/%s/firmware/%s", deviceId, firmwareRevision);
        final HashMap<String, String> params = new HashMap<String, String>();
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getDeviceLog(final Context context, final String deviceId, final int amount, final ServerResultHandler resultHandler) {
        // Locale.US keeps %d in ASCII digits whatever the device locale. For example, amount 50
        // gives "?entries=50".
        final String urlPath = String.format(Locale.US, "/ekey/v3/devices/%s/activities?entries=%d", deviceId, amount);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);
        // A GET without a parameter map; the entry count travels only in the query string.
        client.get(urlPath, TokenProcessor.getAuthenticationToken(authToken), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void addActivity(final Context context, final String deviceId, final HashMap<String, String> activity, final ServerResultHandler resultHandler) {
        final String urlPath = String.format(Locale.US, "/ekey/v3/devices/%s/activities", deviceId);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);
        // The caller's activity map is sent as the parameter map, so its keys and values decide
        // the request content.
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), activity, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void listUsers(final Context context, final String lockId, final ServerResultHandler resultHandler) {
        //GET /ekey/v3/locks/$lock_id/users
        final String urlPath = String.format("/ekey/v3/locks/%s/users", lockId);
        EkeyUtils.d("url: ", urlPath);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);
        client.get(urlPath, TokenProcessor.getAuthenticationToken(authToken), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                // Logs the full response body before handing it to the handler.
                EkeyUtils.d("result json: ", result);
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void unlinkUser(final Context context, final String lockId, final String publicKey, final ServerResultHandler resultHandler) {
        //DELETE /ekey/v3/locks/$lock_id/users/$publickey
        final String urlPath = String.format(Locale.US, "/ekey/v3/locks/%s/users/%s", lockId, publicKey);
        EkeyUtils.d("url: ", urlPath);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<String, String>();
        final String authToken = User.getAccessToken(context);
        client.delete(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void linkUser(final Context context, final String lockId, final String publicKey, final String type, final String preferredLanguage, final String timeZone, final Integer start, final Integer end, final String restrictions, final String weeks, final String weekdays, final String dailystart, final String dailyend, final Long internval, final Integer externaltype, final Integer watch, final Integer remote, final ServerResultHandler resultHandler) {
        // With a public key, the request targets that user's path under the lock. A null key posts
        // to the lock's user collection instead.
        final String urlPath = publicKey != null ? String.format(Locale.US, "/ekey/v3/locks/%s/users/%s", lockId, publicKey) : String.format(Locale.US, "/ekey/v3/locks/%s/users", lockId);

        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<String, String>();
        // type and timezone are always added, even when null, while most later fields are added
        // only when present.
        params.put("type", type);
        params.put("timezone", timeZone);
        if (start != null) {
            params.put("start", "" + start);
        }
        // A null end is sent as "0". A null start is left out entirely.
        if (end != null) {
            params.put("end", "" + end);
        } else {
            params.put("end", "0");
        }
        if (restrictions != null) {
            params.put("restrictions", restrictions);
        }
        if (weeks != null) {
            params.put("weeks", weeks);
        }
        if (weekdays != null) {
            params.put("weekdays", weekdays);
        }
        if (dailystart != null) {
            params.put("dailystart", dailystart);
        }
        if (dailystart != null) {
            params.put("dailyend", dailyend);
        }
        if (internval != null) {
            params.put("interval", "" + internval);
        }
        // When externaltype is given, the same value is written under both "externaltype" and
        // "external_id".
        if (externaltype != null) {
            params.put("externaltype", "" + externaltype);
            params.put("external_id", "" + externaltype);
        }
        // watch and remote are always added through string concatenation, so a null Integer
        // becomes the text "null".
        params.put("watch", "" + watch);
        params.put("remote", "" + remote);
        // These three flags are always sent as "0"; no argument can change them.
        params.put("tokenonly", "0");
        params.put("allow_dfu", "0");
        params.put("only_relay", "0");

        // an explicitly given language wins over the device locale
        String language = (preferredLanguage != null && !preferredLanguage.isEmpty()) ? preferredLanguage : context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        params.put("language", language);
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                EkeyUtils.d("json: ", result);
                resultHandler.completion(responseCode, result);
            }
        });
    }

    // post /ekey/v3/discoveries
    public static void lookupDevices(final Context context, final List<String> serialNumbers, final ServerResultHandler resultHandler) {
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<>();
        // Each serial number is wrapped as an object in a JSON array. For example, ["A1","B2"]
        // becomes [{"serial_number":"A1"},{"serial_number":"B2"}], and an empty list gives "[]".
        JSONArray serialNumbersJson = new JSONArray();
        for (String serialNumber : serialNumbers) {
            try {
                JSONObject serialNumberJson = new JSONObject();
                serialNumberJson.put("serial_number", serialNumber);
                serialNumbersJson.put(serialNumberJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The array is sent as a single string parameter named "devices", not as a JSON request
        // body.
        params.put("devices", serialNumbersJson.toString());
        final String language = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        params.put("language", language);
        final String authToken = User.getAccessToken(context);
        client.post("/ekey/v3/discoveries", TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void errorLog(final Context context, final String body, final ServerResultHandler resultHandler) {
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));

        PackageInfo pInfo = null;
        // Default app version used when the package lookup fails; it names the exception and the
        // package.
        String appVersion = "NameNotFoundException " + context.getPackageName();
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Combines version code and name. For example, code 42 and name "1.3.0" give "42
            // (1.3.0)".
            appVersion = pInfo.versionCode + " (" + pInfo.versionName + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sends the numeric API level as text, such as "28", rather than the release name.
        String osVersion = Build.VERSION.SDK_INT + "";
        // Brand and model are joined by a space. For example, brand "Acme" and model "X1" give
        // "Acme X1".
        String phoneModel = Build.BRAND + " " + Build.MODEL;

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("app-version", appVersion);
        params.put("phone-model", phoneModel);
        params.put("client-os-version", osVersion);
        params.put("body", body);

        final String authToken = User.getAccessToken(context);
        client.post("/ekey/v3/errorlog", TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void respondToAdvertisement(final Context context, final String advertisementId, final String key, final String value, final ServerResultHandler resultHandler) {
        final String urlPath = String.format(Locale.US, "/ekey/v3/advertisments/%s", advertisementId);
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final HashMap<String, String> params = new HashMap<String, String>();
        // key and value are quoted so that they cannot break out of the JSON object
        params.put("response", "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}");
        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void resetPassword(final Context context, final String idd, final ServerResultHandler resultHandler) {

        EkeyV3Api ekeyV3Api = new EkeyV3Api();
        // The API object is created with no base path or access token set here, unlike the lookup
        // and registration calls above.
        ekeyV3Api.createPasswordResetAsync(idd).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // Success is always reported as 204 with an empty body, whatever the server
                // returned.
                resultHandler.completion(204, "");
            }
        })
                .fail(new FailCallback<ApiException>() {
                    @Override
                    public void onFail(ApiException e) {
                        e.printStackTrace();
                        // Failures pass only the exception's code; the response body is dropped
                        // and an empty string is sent instead.
                        resultHandler.completion(e.getCode(), "");
                    }
                });
    }

    public static void remoteLock(final Context context, final String publicKey, final ServerResultHandler resultHandler) {
        // The public key identifies the lock in the path. The request is a POST with an empty
        // parameter map plus the Bearer string.
        final String urlPath = String.format("/ekey/v3/locks/%s/lock", publicKey);
        final HashMap<String, String> params = new HashMap<String, String>();
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        final String authToken = User.getAccessToken(context);

        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                EkeyUtils.d("remoteLock completion");
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void getRemoteLockState(final Context context, final String publicKey, final ServerResultHandler resultHandler) {

        // The lock state is read with a POST, not a GET. The handler receives the status and raw
        // body unchanged.
        final String urlPath = String.format("/ekey/v3/locks/%s/state", publicKey);
        final HashMap<String, String> params = new HashMap<String, String>();
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));

        final String authToken = User.getAccessToken(context);
        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                EkeyUtils.d("getRemoteLockState completion");
                resultHandler.completion(responseCode, result);
            }
        });
    }

    public static void remoteUnlock(final Context context, final String publicKey, final ServerResultHandler resultHandler) {
        // Same request shape as remoteLock, but with the "unlock" path segment. Any reply is
        // handed on unchanged after a debug log.
        final String urlPath = String.format("/ekey/v3/locks/%s/unlock", publicKey);
        final HashMap<String, String> params = new HashMap<String, String>();
        final RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));

        final String authToken = User.getAccessToken(context);

        client.post(urlPath, TokenProcessor.getAuthenticationToken(authToken), params, new RestApiClient.RestCompletion() {
            @Override
            public void completion(int responseCode, String result) {
                EkeyUtils.d("remoteUnlock completion");
                resultHandler.completion(responseCode, result);
            }
        });
    }
}
