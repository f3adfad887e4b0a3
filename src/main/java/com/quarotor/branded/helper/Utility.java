/*
 * Cuts text past the length limit and appends "...", so the result can run three characters past
 * it.
 */
package com.quarotor.branded.helper;

public class Utility {

    public static String truncate(String value, int length) {
        return value.length() > length ? value.substring(0, length) + "..." : value;
    }
}
