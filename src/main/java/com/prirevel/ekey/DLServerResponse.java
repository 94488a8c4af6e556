/*
 * Wraps a server reply: the constructor turns the numeric status from RestApiClient into a
 * DLServerResponseCode and keeps the body string, and success counts only the two OK codes as
 * success.
 */
package com.prirevel.ekey;

public class DLServerResponse {
    private DLServerResponseCode responseCode; // Server response code
    private String jsonContent; // json content

    /**
     * Package-private; content is stored as given and may be empty or null.
     */
    DLServerResponse(int responseCode, String content) {
        this.responseCode = getResponseType(responseCode);
        this.jsonContent = content;
    }

    /**
     * True only for 200 and 204; every other status, including other 2xx codes, counts as failure.
     */
    public boolean success() {
        return this.responseCode == DLServerResponseCode.OK ||
                this.responseCode == DLServerResponseCode.OK_NO_CONTENT;
    }

    public DLServerResponseCode getResponseCode() {
        return this.responseCode;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    // Explains what went wrong in case the query did not succeed
    enum DLServerResponseCode {
        UNKNOWN,
        OK,
        OK_NO_CONTENT,
        NOT_AUTHORIZED,
        INSUFFICIENT_PERMISSIONS,
        ENTITY_NOT_FOUND,
        ALREADY_EXISTS,
        MISSING_ARGUMENTS,
        TIME_OUT }

    // private methods

    private DLServerResponseCode getResponseType(int code) {
        // Unlisted codes, including -1 for no response and other 2xx or 5xx statuses, map to
        // UNKNOWN; 1001 is the value RestApiClient reports on a socket timeout.
        switch (code)
        {
            case 200: return DLServerResponseCode.OK;
            case 204: return DLServerResponseCode.OK_NO_CONTENT;
            case 404: return DLServerResponseCode.ENTITY_NOT_FOUND;
            case 403: return DLServerResponseCode.INSUFFICIENT_PERMISSIONS;
            case 401: return DLServerResponseCode.NOT_AUTHORIZED;
            case 409: return DLServerResponseCode.ALREADY_EXISTS;
            case 422: return DLServerResponseCode.MISSING_ARGUMENTS;
            case 1001: return DLServerResponseCode.TIME_OUT;
            default:
                return DLServerResponseCode.UNKNOWN;
        }
    }
}
