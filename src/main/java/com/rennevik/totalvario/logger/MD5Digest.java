/*
 * Loads the xtv-native library once when the class initializes and exposes one shared instance
 * whose init, append and commit run in native code.
 */
package com.rennevik.totalvario.logger;

public class MD5Digest {

    public static final MD5Digest INSTANCE;
    static {
        System.loadLibrary("xtv-native");
        INSTANCE = new MD5Digest();
    }

    // Native code:
    public native void init();
    public native void append(String chksumEntry);
    public native String commit();
}
