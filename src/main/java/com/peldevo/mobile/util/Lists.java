/*
 * Returns a new empty ArrayList, its element type inferred at the call.
 */
package com.peldevo.mobile.util;

import java.util.ArrayList;

/**
 * Generic list factory, so callers need not repeat the type arguments.
 */
public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
