package com.torbetix.greenlight.common.utils;

/**
 * String checks shared by the library and the plug-in.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * A string of only spaces is not empty here and returns false.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
