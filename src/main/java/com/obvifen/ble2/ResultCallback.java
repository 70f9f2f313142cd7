/*
 * Reports the outcome of one request: a response or an error.
 */
package com.obvifen.ble2;

public interface ResultCallback<T> {
    void onSuccess(T response);
    void onFailure(Throwable error);
}
