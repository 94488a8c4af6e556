/*
 * Builds one path per /devices/v1 endpoint, escaping each serial with escape(), and hands it to
 * ApiClient.call, returning its promise. Because the client is the process-wide default, its base
 * path and token must be set on ApiClient.getDefaultApiClient() before the first call.
 */
package com.pelratro.webservices.danaserver.api;

import com.google.gson.reflect.TypeToken;
import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.LoginToken;
import com.pelratro.webservices.danaserver.model.PairedDevice;
import com.pelratro.webservices.danaserver.model.TimezoneInformation;

import java.util.Collections;
import java.util.List;

import org.jdeferred.Promise;

import static com.pelratro.webservices.danaserver.ApiClient.escape;

/**
 * Login tokens, bridge pairings and timezone data of devices; always on the default client.
 */
public class DevicesV1Api {
    private final ApiClient apiClient = ApiClient.getDefaultApiClient();

    /**
     * Callers can set the base path and token through the returned client.
     */
    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * A null offset adds no query; offset 20 gives "/devices/v1/login_tokens?offset=20". The
     * TypeToken keeps the list's element type for Gson.
     */
    public Promise<List<LoginToken>, ApiException, Void> getLoginTokensAsync(Integer offset) {
        String query = offset == null ? "" : "?offset=" + offset;
        return apiClient.call("GET", "/devices/v1/login_tokens" + query, null, new TypeToken<List<LoginToken>>() {}.getType());
    }

    /**
     * The serial is escaped as one segment, so a '/' in it cannot add a path level.
     */
    public Promise<List<PairedDevice>, ApiException, Void> getPairedDevicesBySerialNumberAsync(String serialNumber) {
        return apiClient.call("GET", "/devices/v1/" + escape(serialNumber) + "/paired_devices", null, new TypeToken<List<PairedDevice>>() {}.getType());
    }

    public Promise<Void, ApiException, Void> addPairedDeviceBySerialNumberAsync(String serialNumber, String pairedSerialNumber) {
        // The one-entry map goes out as {"serial_number": ...}; with no return type the promise
        // resolves with null.
        return apiClient.call("POST", "/devices/v1/" + escape(serialNumber) + "/paired_devices", Collections.singletonMap("serial_number", pairedSerialNumber), null);
    }

    public Promise<Void, ApiException, Void> deletePairedDeviceBySerialNumberAsync(String serialNumber, String pairedSerialNumber) {
        return apiClient.call("DELETE", "/devices/v1/" + escape(serialNumber) + "/paired_devices/" + escape(pairedSerialNumber), null, null);
    }

    public Promise<TimezoneInformation, ApiException, Void> getDeviceTimezoneInformationBySerialNumberAsync(String serialNumber) {
        // An empty answer body resolves with null, not an object.
        return apiClient.call("GET", "/devices/v1/" + escape(serialNumber) + "/timezone_information", null, TimezoneInformation.class);
    }
}
