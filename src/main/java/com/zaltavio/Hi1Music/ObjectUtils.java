/*
 * Equality for values that may be null, without the caller checking first.
 */
package com.zaltavio.Hi1Music;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
