/*
 * A dictionary entry pairing a key with its display value, both strings.
 */
package com.obvifen.model;

/**
 * 睡眠质量字典的一项。
 */
public class SleepQuality {
    public String key;
    public String value;
}
