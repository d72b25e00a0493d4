/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrenex.threesixty.util;

public class DateUtility {
    }
