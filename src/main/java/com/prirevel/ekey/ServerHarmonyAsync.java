/*
 * Fetches a lock's URL from the stored host, authorizing with the user's access token, and passes
 * the status and body unchanged to the caller's handler.
 */
package com.prirevel.ekey;

import android.content.Context;

public class ServerHarmonyAsync {
    public static void getUrl(Context context, String lock_id, final ServerResultHandler completion){
        String url = String.format("/harmony/v2/locks/%s/url", lock_id);
        // The constructor resets the shared BASE_URL to the stored host before the relative path
        // is resolved.
        RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        client.get(url, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int result, String response) {
                completion.completion(result, response);
            }
        });
    }
}
