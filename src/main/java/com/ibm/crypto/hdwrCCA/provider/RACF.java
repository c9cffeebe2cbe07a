/*
 * Bridges Java to a native library for RACF certificate and key records. Integer constants give
 * key types and certificate usages. Native methods check whether a certificate is trusted, fetch
 * records by label, and write records into a RACFResults object. The static initializer tries to
 * load the library and records the outcome in IsAvailable, which callers can check before using
 * the native methods.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Hashtable;

public class RACF {
    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;

    /**
     * These usage values overlap numerically with the key-type constants above (2 is also
     * RACF_ICSF_KEY), so the two sets must not be mixed.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;

    /**
     * Set only by the static initializer; while false, a native call would fail with
     * UnsatisfiedLinkError.
     */
    public static boolean IsAvailable = false;

    private byte[] mycert = null;
    private byte[] mykey = null;
    private int mykeytype = 0;
    private Hashtable certentries = new Hashtable();
    private Hashtable keyentries = new Hashtable();
    private Hashtable RACFentries = new Hashtable();

    public boolean debug = false;

    public native void TestLibrary();

    public native boolean isTrusted(String certLabel, String certAuth, byte[] der);

    public native int getRecords(String certLabel, String certAuth, String privateKey);

    public native int putRecords(RACFResults result_object, byte[] certBlob, byte[] certAuth, int encryptedPassLen, int usage, byte[] encPrivateKey);

    public void setDebug(boolean d) {

        this.debug = d;
    }

    /**
     * Returns the live table itself, not a copy, so changes made by callers show up in this
     * object.
     */
    public Hashtable getRACFHashtable() {

        return RACFentries;

    }

    static {

        // Decodes the obfuscated native library name, then tries to load it.
        {
            char[] char_list = "".toCharArray();
            int i = 0;
            do {
                // Each character is XORed with 126 combined with one of seven constants, chosen by
                // its position modulo 7.
                char_list[i] = (char) (char_list[i] ^ (126 ^ (i % 7 < 1 ? 220 : i % 7 < 2 ? 116 : i % 7 < 3 ? 197 : i % 7 < 4 ? 126 : i % 7 < 5 ? 225 : i % 7 < 6 ? 16 : 246)));
                i++;
            } while (i < char_list.length);

            String libraryName = new String(char_list).intern();

            // Catching Throwable covers UnsatisfiedLinkError and SecurityException, so a missing
            // library leaves the class usable with IsAvailable false instead of failing class
            // initialization.
            try {

                System.loadLibrary(libraryName);

                IsAvailable = true;

            } catch (Throwable t) {

                IsAvailable = false;

            }
        }
    }
}
