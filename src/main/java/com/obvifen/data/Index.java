/*
 * Mutable holder for one int index, read and written directly.
 */
package com.obvifen.data;

public class Index {

    public int index;

    public Index(int index) {
        this.index = index;
    }

}
