package com.obvifen.sdk.http;

public interface ResultCallback<T> {
    /**
     * Called onSuccess.
     *
     * @param result The object parsed
     */
    void onSuccess(T result);

    /**
     * message may be localized text, an HTTP status or a response body.
     */
    void onFailure(String message, Throwable throwable);
}
