/*
 * Gives ApiCallback a base where subclasses implement only onSuccess, while failure and progress
 * events are forwarded to optional handlers set through chained setters. With no failure handler,
 * the exception's stack trace is printed. With no progress handler, progress events are dropped.
 * The handlers are plain fields read at each event, so setting one after events have begun affects
 * only later events.
 */
package com.pelratro.webservices.danaserver;

import java.util.List;
import java.util.Map;

public abstract class ApiCallbackAbstract<T> implements ApiCallback<T> {
    
    /**
     * Each handler may be null, and null selects the default behaviour in the matching method
     * below.
     */
    private OnFailureCallable mOnFailureCallable;
    private OnUploadProgressCallable mOnUploadProgressCallable;
    private OnDownloadProgressCallable mOnDownloadProgressCallable;

    public interface OnFailureCallable {
        void onFailure(final ApiException apiException, final int statusCode, final Map headers);
    }

    public interface OnUploadProgressCallable {
        void onUploadProgress(final long bytesWritten, final long contentLength, final boolean done);
    }

    public interface OnDownloadProgressCallable {
        void onDownloadProgress(final long bytesRead, final long contentLength, final boolean done);
    }

    @Override
    public abstract void onSuccess(final T result, final int statusCode, final Map<String, List<String>> responseHeaders);

    @Override
    public void onFailure(final ApiException apiException, final int statusCode, final Map headers) {
        // The return skips the stack trace, so a set failure handler fully replaces the default
        // printing.
        if (mOnFailureCallable != null) {
            mOnFailureCallable.onFailure(apiException, statusCode, headers);
            return;
        }
        apiException.printStackTrace();
    }

    @Override
    public void onUploadProgress(final long bytesWritten, final long contentLength, final boolean done) {
        // Without a handler the progress values are ignored, and there is no default reporting.
        if (mOnUploadProgressCallable != null) {
            mOnUploadProgressCallable.onUploadProgress(bytesWritten, contentLength, done);
        }
    }

    @Override
    public void onDownloadProgress(final long bytesRead, final long contentLength, final boolean done) {
        if (mOnDownloadProgressCallable != null) {
            mOnDownloadProgressCallable.onDownloadProgress(bytesRead, contentLength, done);
        }
    }

    /**
     * Setters return this so that a callback can be built in one expression, such as an anonymous
     * subclass followed by setOnFailureCallback(h) and then setOnUploadProgressCallback(p).
     * Passing null clears a handler and restores the default.
     */
    public ApiCallbackAbstract<T> setOnDownloadProgressCallback(final OnDownloadProgressCallable onDownloadProgressCallable) {
        mOnDownloadProgressCallable = onDownloadProgressCallable;
        return this;
    }

    public ApiCallbackAbstract<T> setOnUploadProgressCallback(final OnUploadProgressCallable onUploadProgressCallable) {
        mOnUploadProgressCallable = onUploadProgressCallable;
        return this;
    }

    public ApiCallbackAbstract<T> setOnFailureCallback(final OnFailureCallable onFailureCallable) {
        mOnFailureCallable = onFailureCallable;
        return this;
    }
}
