/*
 * Throws NullPointerException for a null argument and otherwise returns it, so it can be called
 * inline.
 */
package com.renlelia.qixin.threadsupport.utils;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
