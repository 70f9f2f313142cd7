/*
 * Byte payload tagged with an int position and a length.
 */
package com.obvifen.data;

public class Chunk {

    public int position;
    /**
     * Neither constructor sets this, so it stays 0 until assigned.
     */
    public int length;
    public byte[] data;

    public Chunk(int position) {
        this.position = position;
    }

    public Chunk(int position, byte[] data) {
        this.position = position;
        this.data = data;
    }

}
