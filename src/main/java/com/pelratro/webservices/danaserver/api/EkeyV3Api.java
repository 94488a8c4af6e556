/*
 * Maps each call to one /ekey/v3 path and passes it to the client, returning the promise that
 * resolves with the parsed body or rejects with ApiException. The no-argument constructor uses the
 * shared default client; the other takes a client, such as one from DanaServerApiFactory that
 * already carries host and token.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.ClientAddress;
import com.pelratro.webservices.danaserver.model.EkeyV3EnrollmentConfirmationToken;
import com.pelratro.webservices.danaserver.model.EkeyV3EnrollmentResultToken;
import com.pelratro.webservices.danaserver.model.EkeyV3EnrollmentToken;
import com.pelratro.webservices.danaserver.model.EkeyV3UpdateDevice;
import com.pelratro.webservices.danaserver.model.Empty;

import org.jdeferred.Promise;

import static com.pelratro.webservices.danaserver.ApiClient.escape;

/**
 * Users and devices of the ekey v3 API.
 */
public class EkeyV3Api {
    private final ApiClient apiClient;

    /**
     * Shares base path and token with every other API on the default client.
     */
    public EkeyV3Api() {
        this(ApiClient.getDefaultApiClient());
    }

    public EkeyV3Api(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public Promise<ClientAddress, ApiException, Void> getNetworkAddressAsync() {
        return apiClient.call("GET", "/ekey/v3/network_address", null, ClientAddress.class);
    }

    /**
     * No body is given, so the client sends "{}"; escape keeps '@' in the username and escapes
     * '/'. The promise resolves with null.
     */
    public Promise<Void, ApiException, Void> createPasswordResetAsync(String username) {
        return apiClient.call("POST", "/ekey/v3/users/" + escape(username) + "/password", null, null);
    }

    public Promise<EkeyV3EnrollmentToken, ApiException, Void> createEnrollmentTokenBySerialNumberAsync(String serialNumber) {
        // A POST with no body, sent as "{}"; the answer is parsed as the enrollment token.
        return apiClient.call("POST", "/ekey/v3/devices/" + escape(serialNumber) + "/enrollment_token", null, EkeyV3EnrollmentToken.class);
    }

    public Promise<EkeyV3EnrollmentConfirmationToken, ApiException, Void> createEnrollmentConfirmationTokenBySerialNumberAsync(String serialNumber, EkeyV3EnrollmentResultToken body) {
        // body goes out as JSON, and the answer is parsed as the confirmation token.
        return apiClient.call("POST", "/ekey/v3/devices/" + escape(serialNumber) + "/enrollment_confirmation_token", body, EkeyV3EnrollmentConfirmationToken.class);
    }

    public Promise<Void, ApiException, Void> updateDeviceBySerialNumberAsync(String serialNumber, EkeyV3UpdateDevice body) {
        // A PUT with no return type, so success resolves with null.
        return apiClient.call("PUT", "/ekey/v3/devices/" + escape(serialNumber), body, null);
    }

    public Promise<Empty, ApiException, Void> deleteDeviceBySerialNumberAsync(String serialNumber) {
        // A DELETE sends no body; an empty answer resolves with null rather than an Empty.
        return apiClient.call("DELETE", "/ekey/v3/devices/" + escape(serialNumber), null, Empty.class);
    }
}
