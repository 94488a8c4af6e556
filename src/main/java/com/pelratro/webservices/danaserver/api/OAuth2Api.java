/*
 * Requests OAuth 2 tokens by posting a form built from its arguments to the user token path,
 * through the ApiClient fetched when this object is built. Two parallel arrays pair each form
 * field name with the argument in the same position.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.OAuthAccessToken;

import okhttp3.FormBody;

import org.jdeferred.Promise;

/**
 * OAuth 2 token endpoint; always on the default client.
 */
public class OAuth2Api {
    private final ApiClient apiClient = ApiClient.getDefaultApiClient();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Posts the non-null arguments as a form.
     */
    public Promise<OAuthAccessToken, ApiException, Void> createAccessTokenAsync(String grantType, String code, String clientId, String clientSecret, String redirectUri, String username, String password, String scope, String refreshToken) {
        // Keep names and values the same length and order, because index i of one names index i of
        // the other.
        String[] names = {"grant_type", "code", "client_id", "client_secret", "redirect_uri", "username", "password", "scope", "refresh_token"};
        String[] values = {grantType, code, clientId, clientSecret, redirectUri, username, password, scope, refreshToken};
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < names.length; i++) {
            // Null arguments are left out, so passing only grantType and refreshToken yields a
            // two-field form.
            if (values[i] != null) {
                form.add(names[i], values[i]);
            }
        }
        return apiClient.call("POST", "/oauth/v2/user/token", form.build(), OAuthAccessToken.class);
    }
}
