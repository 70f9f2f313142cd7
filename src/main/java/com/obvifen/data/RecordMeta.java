/*
 * Record size and compression flag; name is not set by the constructor, so it starts null.
 */
package com.obvifen.data;

public class RecordMeta {

    public String name;
    public int size;
    public boolean compressed;

    public RecordMeta(int size, boolean compressed) {
        this.size = size;
        this.compressed = compressed;
    }

}
