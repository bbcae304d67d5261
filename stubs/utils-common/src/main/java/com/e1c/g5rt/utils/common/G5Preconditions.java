// Stand-in for the runtime's argument checks: only the members the MS SQL data layer calls.
package com.e1c.g5rt.utils.common;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class G5Preconditions {
    private G5Preconditions() {
    }

    /**
     * @return the value, when it is neither null nor empty
     */
    public static String checkIsNotNullOrEmpty(@Nullable String value, String message) {
        Preconditions.checkArgument(!G5Strings.isNullOrEmpty(value), message);
        return value;
    }

    /**
     * @return the value, when it is not null
     */
    public static <T> T checkArgumentNotNull(@Nullable T value) {
        Preconditions.checkArgument(value != null);
        return value;
    }
}
