/*
 * Treats null, empty or whitespace-only strings alike as blank; " ab " is not blank.
 */
package com.evtavan.opencms.modules.subscription.util;

public class TextUtils {

    public static boolean isBlank(String str) {
        return str == null || "".equals(str.trim());
    }
}
