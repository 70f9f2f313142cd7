/*
 * Declares an empty class in the util package, with no fields or methods.
 */
package com.obvifen.util;

public class PlaceholderStub {
}
