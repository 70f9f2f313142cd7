/*
 * Start and end int bounds; with no constructor both begin at zero.
 */
package com.obvifen.data;

public class Range {

    public int start;
    public int end;

}
