package com.bralelio.util;

public class StringUtils {

    /**
     * The string with its first character in upper case, so "name" gives "Name".
     */
    public static String capitalize(String str) {
        // "" throws StringIndexOutOfBoundsException and null throws NullPointerException; only the
        // first character changes.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
