/*
 * Receives a call's outcome, either a typed result or an ApiException, each with a status code and
 * header map, plus upload and download progress.
 */
package com.pelratro.webservices.danaserver;

import java.util.List;
import java.util.Map;

public interface ApiCallback<T> {
    void onFailure(ApiException apiException, int statusCode, Map<String, List<String>> map);

    void onSuccess(T result, int statusCode, Map<String, List<String>> map);

    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
