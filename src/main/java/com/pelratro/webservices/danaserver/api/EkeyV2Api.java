/*
 * Creates or deletes one lock under /ekey/v2/locks/ through the client passed in, escaping the
 * serial as a single path segment and returning the client's promise.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.EkeyV2CreateMwmInclude;
import com.pelratro.webservices.danaserver.model.Empty;

import org.jdeferred.Promise;

import static com.pelratro.webservices.danaserver.ApiClient.escape;

/**
 * Locks of the ekey v2 API, keyed by their MAC address.
 */
public class EkeyV2Api {
    private final ApiClient apiClient;

    public EkeyV2Api(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public Promise<Empty, ApiException, Void> createLockBySerialNumberAsync(String serialNumber, EkeyV2CreateMwmInclude body) {
        // Gson writes body as the JSON request body; a null body would go out as "{}" because this
        // is a POST.
        return apiClient.call("POST", "/ekey/v2/locks/" + escape(serialNumber), body, Empty.class);
    }

    public Promise<Empty, ApiException, Void> deleteLockBySerialNumberAsync(String serialNumber) {
        return apiClient.call("DELETE", "/ekey/v2/locks/" + escape(serialNumber), null, Empty.class);
    }
}
