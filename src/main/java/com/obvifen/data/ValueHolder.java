/*
 * Wraps one int behind a getter and setter, unlike the other holders, whose fields are public.
 */
package com.obvifen.data;

public class ValueHolder {

    private int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
