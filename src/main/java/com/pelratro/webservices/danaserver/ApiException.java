package com.pelratro.webservices.danaserver;

import java.util.List;
import java.util.Map;

/**
 * Failure of one API call: a non-2xx answer (code, headers, body) or, with code 0, a call that
 * got no usable answer at all.
 */
public class ApiException extends Exception {
    /**
     * Stays 0 when the exception is built from a message only, which marks a call that got no
     * usable answer.
     */
    private int code = 0;
    private Map<String, List<String>> responseHeaders = null;
    private String responseBody = null;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int code, Map<String, List<String>> responseHeaders, String responseBody) {
        super("HTTP " + code);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for exceptions built from a message only.
     */
    public String getResponseBody() {
        return responseBody;
    }
}
