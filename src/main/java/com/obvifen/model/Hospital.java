/*
 * A hospital's string id and name. It is Serializable, which a serialized UserModel needs because
 * UserModel holds one.
 */
package com.obvifen.model;

import java.io.Serializable;

/**
 * 医院（机构）。
 */
public class Hospital implements Serializable {
    public String id;
    public String name;
}
