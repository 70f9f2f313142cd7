package com.obvifen.sdk.http;

/**
 * A ResultCallback under the name its callers use beside a BLE ResultCallback.
 */
public interface HttpResultCallback<T> extends ResultCallback<T> {
}
