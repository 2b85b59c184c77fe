/*
 * Groups native byte-level checks and conversions that share the LORVOLIN library and a constant
 * built once when the class loads.
 */
package org.lorvolin.dispatch;

import android.content.Context;

public final class Guard {

    static {
        // Static initializers run in source order, so this must come before EXPECTED, whose native
        // hex call would otherwise throw UnsatisfiedLinkError.
        System.loadLibrary("LORVOLIN");
    }

    /** Expected value, decoded from hex when the class loads. */
    private static final byte[] EXPECTED = hex(
            "a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8");

    /**
     * Volatile, so a value written on one thread is visible to others; no Java code here assigns
     * it.
     */
    private static volatile byte[] trusted;

    private static native boolean admit(byte[] hash);

    private static native byte[] hex(String value);

    private static native byte[] logoKey(byte[] digest);

    static native byte[] decode(byte[] data);

    public static native byte[] openLogo(Context context);

    public static native void require(Context context);
}
