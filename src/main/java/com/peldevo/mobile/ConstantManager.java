package com.peldevo.mobile;

/**
 * Global constant manager
 */
public class ConstantManager {
    
    /**
     * Loading modes
     */
    public static final int MODE_REFRESH = 1;
    /**
     * Loading modes are compared by value, so each must stay distinct.
     */
    public static final int MODE_MORE = 2;
    public static final int MODE_FIRST = 3;
}
