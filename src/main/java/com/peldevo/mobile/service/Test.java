/*
 * Empty test case with no assertions, so it always passes.
 */
package com.peldevo.mobile.service;

import android.test.AndroidTestCase;

import com.peldevo.mobile.XGException;

public class Test extends AndroidTestCase {

    public void test() throws XGException {
    }
}
