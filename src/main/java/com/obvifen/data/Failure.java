/*
 * Pairs an int error code with the exception behind it.
 */
package com.obvifen.data;

public class Failure {

    public int code;
    public Exception cause;

    public Failure(int code, Exception cause) {
        this.code = code;
        this.cause = cause;
    }

}
