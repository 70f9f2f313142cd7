/*
 * Mutable holder for one int time value, read and written directly.
 */
package com.obvifen.data;

public class Timestamp {

    public int time;

    public Timestamp(int time) {
        this.time = time;
    }

}
