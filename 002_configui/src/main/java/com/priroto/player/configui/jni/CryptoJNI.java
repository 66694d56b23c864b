/*
 * Exposes native string and file routines whose implementations are loaded from the cryptoJNI
 * library when the class initializes.
 */
package com.priroto.player.configui.jni;

public class CryptoJNI {
    public native String encrypt(String klear);
    public native String decrypt(String klear);
    public native String encryptcustom(String klear);
    public native String decryptcustom(String klear);
    public native void decryptfile(String cryptfile, String klearfile);

    static {
        System.loadLibrary("cryptoJNI");
    }

}
