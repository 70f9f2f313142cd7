package com.obvifen.sdk.http;

/**
 * Error body of a failed request, e.g.
 * {"errorCode":999,"message":"...","fieldErrors":{"phone":"..."}}.
 */
public class HttpException {
    public int errorCode;
    public String message;
    public FieldErrors fieldErrors;

    public static class FieldErrors {
        public String phone;
        public String verificationcode;
    }
}
