/*
 * Returns a new empty HashMap, its key and value types inferred at the call.
 */
package com.peldevo.mobile.util;

import java.util.HashMap;

/**
 * Generic map factory, so callers need not repeat the type arguments.
 */
public class Maps {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
