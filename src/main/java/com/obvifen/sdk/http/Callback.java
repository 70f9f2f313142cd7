package com.obvifen.sdk.http;

/**
 * A ResultCallback under the name its callers use beside a BLE ResultCallback.
 */
public interface Callback<T> extends ResultCallback<T> {
}
