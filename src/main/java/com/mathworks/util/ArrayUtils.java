/*
 * Holds shared array constants, and neither the class nor its nested holder can be instantiated.
 */
package com.mathworks.util;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** Shared empty arrays. */
    public static final class EmptyObjects {
        public static final String[] STRING = new String[0];

        private EmptyObjects() {
        }
    }
}
