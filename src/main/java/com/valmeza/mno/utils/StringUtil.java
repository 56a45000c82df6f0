/*
 * Null, empty and whitespace-only strings such as "  " all count as blank.
 */
package com.valmeza.mno.utils;

public class StringUtil {
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
