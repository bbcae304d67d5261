// Stand-in for the runtime's string helpers: only the members the MS SQL data layer calls.
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

/**
 * String helpers.
 */
public final class G5Strings {
    private G5Strings() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return Strings.isNullOrEmpty(value);
    }

    /**
     * @return true for null, empty or whitespace-only text
     */
    public static boolean isNullOrBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }
}
