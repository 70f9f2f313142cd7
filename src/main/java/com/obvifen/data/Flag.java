/*
 * Mutable holder for one boolean switch, read and written directly.
 */
package com.obvifen.data;

public class Flag {

    public boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

}
