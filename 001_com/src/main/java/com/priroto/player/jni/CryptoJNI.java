package com.priroto.player.jni;

/**
 * Each method is implemented in native code; calling one before its library is loaded throws
 * UnsatisfiedLinkError.
 */
public class CryptoJNI {
	/*
	 * Native routines to encrypt and decrypt strings and files:
	 */
	public native String encrypt (String str);
	public native String encryptcustom (String str);
	public native String decrypt (String str);
	public native String decryptcustom (String str);
	public native void decryptfile (String currentDir, String inputFile);

}
