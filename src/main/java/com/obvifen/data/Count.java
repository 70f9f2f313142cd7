/*
 * Mutable holder for one int count, read and written directly.
 */
package com.obvifen.data;

public class Count {

    public int count;

    public Count(int count) {
        this.count = count;
    }

}
