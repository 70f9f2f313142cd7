/*
 * Mutable holder for one int offset, read and written directly.
 */
package com.obvifen.data;

public class Offset {

    public int offset;

    public Offset(int offset) {
        this.offset = offset;
    }

}
