/*
 * Updates one phone entry of the signed-in user with a PUT, through the ApiClient fetched when
 * this object is built.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.UserV1ClientDevice;

import org.jdeferred.Promise;

import static com.pelratro.webservices.danaserver.ApiClient.escape;

/**
 * The phones of the signed-in user; always on the default client.
 */
public class UserV1Api {
    private final ApiClient apiClient = ApiClient.getDefaultApiClient();

    public ApiClient getApiClient() {
        return apiClient;
    }

    public Promise<Void, ApiException, Void> updateDeviceByIdentificationAsync(String identification, UserV1ClientDevice body) {
        // identification goes through escape before it is joined to the path, and null is passed
        // as the answer type, which fits the Void result.
        return apiClient.call("PUT", "/user/v1/devices/" + escape(identification), body, null);
    }
}
