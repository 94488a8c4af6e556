package com.pelratro.webservices.danaserver;

import android.content.Context;

import com.pelratro.webservices.danaserver.api.EkeyV2Api;
import com.pelratro.webservices.danaserver.api.EkeyV3Api;
import com.prirevel.ekey.RestApiClient;
import com.prirevel.ekey.User;

/**
 * API instances with their own client, aimed at the ekey host of the context and carrying the
 * access token stored there at the time of the call.
 */
public class DanaServerApiFactory {
    public static EkeyV3Api getEkeyV3Api(Context context) {
        return new EkeyV3Api(clientFor(context));
    }

    public static EkeyV2Api getEkeyV2Api(Context context) {
        return new EkeyV2Api(clientFor(context));
    }

    /**
     * A new client for every call, so each API gets the host and access token stored in the
     * context at this moment.
     */
    private static ApiClient clientFor(Context context) {
        ApiClient client = new ApiClient();
        client.setBasePath(RestApiClient.GetHost(context));
        client.setAccessToken(User.getAccessToken(context));
        return client;
    }
}
