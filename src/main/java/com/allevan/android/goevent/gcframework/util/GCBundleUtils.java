package com.allevan.android.goevent.gcframework.util;

import android.os.Bundle;

import java.util.Arrays;

public class GCBundleUtils {

    /**
     * True when both bundles hold the same keys with equal values (nested bundles compared the same way, arrays
     * by content). A null bundle counts as an empty one.
     */
    public static boolean areBundlesEqual(Bundle a, Bundle b) {
        a = a == null ? Bundle.EMPTY : a;
        b = b == null ? Bundle.EMPTY : b;
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object valueA = a.get(key);
            Object valueB = b.get(key);
            if (valueA instanceof Bundle && valueB instanceof Bundle) {
                if (!areBundlesEqual((Bundle) valueA, (Bundle) valueB)) {
                    return false;
                }
            } else if (!Arrays.deepEquals(new Object[] {valueA}, new Object[] {valueB})) {
                return false;
            }
        }
        return true;
    }
}
