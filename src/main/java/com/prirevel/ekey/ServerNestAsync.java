/*
 * Requests the same relative path as ServerHarmonyAsync, so both return the same server reply for
 * a given lock id.
 */
package com.prirevel.ekey;

import android.content.Context;

public class ServerNestAsync {
    public static void getUrl(Context context, String lock_id, final ServerResultHandler completion) {
        String url = String.format("/harmony/v2/locks/%s/url", lock_id);
        // The status and body reach the handler on the UI thread, unchanged.
        RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        client.get(url, TokenProcessor.getAuthenticationToken(User.getAccessToken(context)), new RestApiClient.RestCompletion() {
            @Override
            public void completion(int result, String response) {
                completion.completion(result, response);
            }
        });
    }
}
