/*
 * Detects which cryptographic hardware and service features are present and publishes the results
 * as static flags that static getters read. Creating an instance fills the flags. On an ASCII
 * platform every boolean flag except the five SHA jit flags is forced to true. On an EBCDIC
 * platform the native HIKM object is handed an 8-byte buffer that is then read as the level
 * string, and three probes send native CSFIQF queries through invokeCardService, each clearing its
 * flags when the query fails. The static initializer builds the string table, the debug handle and
 * all-false defaults, so the getters report false and an empty level until a constructor has run,
 * and each later instance recomputes and overwrites that shared state.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class HardwareFeatures {
    /**
     * Trace sink obtained once in the static initializer; when it is null every trace branch in
     * the class is skipped and no encoder is ever created.
     */
    private static Debug debug;
    private static String className;
    private static boolean IsPCICAPresent;
    private static boolean IsPCIXCCPresent;
    private static boolean IsPCICCPresent;
    private static boolean IsCryptoAssistPresent;
    private static boolean IsDESCryptoAssistPresent;
    private static boolean Is3DESCryptoAssistPresent;
    private static boolean IsICSFPresent;
    private static boolean IsSHACryptoAssistPresent;
    private static boolean Is4096RNGLSupported;
    /**
     * Level text; on EBCDIC platforms it is decoded from the 8-byte buffer, and isLevelAtLeast
     * reads its characters 3 to 6.
     */
    private static String ICSFlevel;
    private static boolean IsSHA256CryptoAssistPresent;
    private static boolean IsSHA512CryptoAssistPresent;
    private static boolean IsSHA1jitOptimzationAvailable;
    private static boolean IsSHA224jitOptimzationAvailable;
    private static boolean IsSHA256jitOptimzationAvailable;
    private static boolean IsSHA384jitOptimzationAvailable;
    private static boolean IsSHA512jitOptimzationAvailable;
    private static boolean IsAES128CryptoAssistPresent;
    private static boolean IsAES192CryptoAssistPresent;
    private static boolean IsAES256CryptoAssistPresent;
    private static boolean IsHCR77A1OrLaterPresent;
    private static boolean IsHCR7790OrLaterPresent;
    private static boolean IsHCR7780OrLaterPresent;
    private static boolean IsHCR7770OrLaterPresent;
    private static boolean IsHCR7751OrLaterPresent;
    private static boolean Is64Bit;
    private static boolean IsEnhancedWrappingPresent;
    private static boolean IsOfbCfbGcmSupported;
    private static boolean IsInternalECCKeysSupported;
    private static boolean IsECCDiffieHellmanSupported;
    /**
     * Native bridge created once in the static initializer and shared by the constructor and
     * invokeCardService.
     */
    private static HIKM hikm;
    /**
     * Renders byte buffers as trace text in invokeCardService; it stays null until a constructor
     * runs with debug enabled.
     */
    private static BufferEncoder encoder;
    /**
     * Table of 147 strings built by the static initializer; trace text, the property name and the
     * comparison values are all looked up here by index, so the indices must stay in step with the
     * table.
     */
    private static final String[] decodedStrings;

    /**
     * The order matters: platform defaults, then the native setup and probes, then the level
     * comparisons that read ICSFlevel, then the SHA jit flags, and reporting last, so that the
     * trace and printed output show final values.
     */
    public HardwareFeatures() {
        // The ASCII branch sets every feature flag to true without asking the hardware, and it
        // leaves ICSFlevel empty, so the level comparisons further down are never made on this
        // path.
        if (ByteUtils.isAsciiPlatform()) {
            IsPCICAPresent = true;
            IsPCIXCCPresent = true;
            IsPCICCPresent = true;
            IsCryptoAssistPresent = true;
            IsDESCryptoAssistPresent = true;
            Is3DESCryptoAssistPresent = true;
            IsICSFPresent = true;
            IsSHACryptoAssistPresent = true;
            Is4096RNGLSupported = true;
            ICSFlevel = "";
            IsSHA256CryptoAssistPresent = true;
            IsSHA512CryptoAssistPresent = true;
            IsAES128CryptoAssistPresent = true;
            IsAES192CryptoAssistPresent = true;
            IsAES256CryptoAssistPresent = true;
            IsHCR77A1OrLaterPresent = true;
            IsHCR7790OrLaterPresent = true;
            IsHCR7780OrLaterPresent = true;
            IsHCR7770OrLaterPresent = true;
            IsHCR7751OrLaterPresent = true;
            Is64Bit = true;
            IsEnhancedWrappingPresent = true;
            IsOfbCfbGcmSupported = true;
            IsInternalECCKeysSupported = true;
            IsECCDiffieHellmanSupported = true;
        }
        // Java zero-fills this buffer; the EBCDIC path passes it to SetupCardInformation and then
        // reads it as the level string.
        byte[] featureBuffer = new byte[8];
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[94]);
            // The encoder must exist before the probes run, because invokeCardService uses it in
            // its trace branch whenever debug is non-null.
            encoder = new BufferEncoder();
        }
        if (ByteUtils.isEbcdicPlatform()) {
            // The instance itself is passed along with the buffer; ICSFlevel is read from the
            // buffer only after the three probes have run.
            hikm.SetupCardInformation(this, featureBuffer);
        }
        if (ByteUtils.isEbcdicPlatform()) {
            detectEnhancedWrapping();
        }
        if (ByteUtils.isEbcdicPlatform()) {
            detectOfbCfbGcmSupport();
        }
        if (ByteUtils.isEbcdicPlatform()) {
            detectEccSupport();
        }
        if (ByteUtils.isEbcdicPlatform()) {
            // Decodes all 8 bytes as EBCDIC; isLevelAtLeast needs at least 7 characters here,
            // because substring(3, 7) throws StringIndexOutOfBoundsException on a shorter string
            // and that exception is not caught.
            ICSFlevel = new String(featureBuffer, ByteUtils.ebcdicCharset);
            // Each HCR flag compares the same level field against a different threshold from the
            // table, so a higher level sets a growing run of these flags.
            IsHCR7751OrLaterPresent = isLevelAtLeast(decodedStrings[113]);
            IsHCR7770OrLaterPresent = isLevelAtLeast(decodedStrings[127]);
            IsHCR7780OrLaterPresent = isLevelAtLeast(decodedStrings[142]);
            IsHCR7790OrLaterPresent = isLevelAtLeast(decodedStrings[84]);
            IsHCR77A1OrLaterPresent = isLevelAtLeast(decodedStrings[61]);
        }
        // These run on every platform; AbstractFullHardwareSHA decides each flag. The SHA-224 and
        // SHA-256 flags query the same table entry, as do the SHA-384 and SHA-512 flags, so each
        // pair receives the same answer.
        IsSHA1jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(decodedStrings[23]);
        IsSHA224jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(decodedStrings[96]);
        IsSHA256jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(decodedStrings[96]);
        IsSHA384jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(decodedStrings[112]);
        IsSHA512jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(decodedStrings[112]);
        if (debug != null) {
            // Each getter called here also writes its own exit record, so the trace shows every
            // flag twice.
            String tmp = decodedStrings[135] + getIsICSFPresent() + decodedStrings[101] + getICSFlevel() + decodedStrings[76] + getIsCryptoAssistPresent() + decodedStrings[131] + getIsDESCryptoAssistPresent() + decodedStrings[137] + getIs3DESCryptoAssistPresent() + decodedStrings[85] + getIsSHACryptoAssistPresent() + decodedStrings[117] + getIs4096RNGLSupported() + decodedStrings[1] + getIsPCICAPresent() + decodedStrings[41] + getIsPCICCPresent() + decodedStrings[128] + getIsPCIXCCPresent() + decodedStrings[88] + getIsSHA256CryptoAssistPresent() + decodedStrings[86] + getIsSHA512CryptoAssistPresent() + decodedStrings[56] + getIsSHA1jitOptimzationAvailable() + decodedStrings[125] + getIsSHA224jitOptimzationAvailable() + decodedStrings[100] + getIsSHA256jitOptimzationAvailable() + decodedStrings[122] + getIsSHA384jitOptimzationAvailable() + decodedStrings[79] + getIsSHA512jitOptimzationAvailable() + decodedStrings[28] + getIsAES128CryptoAssistPresent() + decodedStrings[77] + getIsAES192CryptoAssistPresent() + decodedStrings[34] + getIsAES256CryptoAssistPresent() + decodedStrings[46] + getIsHCR77A1OrLaterPresent() + decodedStrings[121] + getIsHCR7790OrLaterPresent() + decodedStrings[97] + getIsHCR7780OrLaterPresent() + decodedStrings[109] + getIsHCR7770OrLaterPresent() + decodedStrings[87] + getIsHCR7751OrLaterPresent() + decodedStrings[13] + getIs64Bit() + decodedStrings[68] + getIsEnhancedWrappingPresent() + decodedStrings[129] + getIsOfbCfbGcmSupported() + decodedStrings[124] + getIsInternalECCKeysSupported() + decodedStrings[138] + getIsECCDiffieHellmanSupported();
            debug.text(Debug.TYPE_FINE, className, decodedStrings[94], tmp);
        }
        // The second argument is used when the property is unset, so the comparison always has a
        // non-null string.
        String tmpProperty = System.getProperty(decodedStrings[118], decodedStrings[35]);
        // compareToIgnoreCase returning 0 means the two strings are equal apart from case; either
        // of the two accepted values turns on the printout to standard output, independent of
        // debug.
        if (tmpProperty.compareToIgnoreCase(decodedStrings[48]) == 0 || tmpProperty.compareToIgnoreCase(decodedStrings[134]) == 0) {
            System.out.println(decodedStrings[110]);
            System.out.println(decodedStrings[12] + getIsICSFPresent());
            System.out.println(decodedStrings[144] + getICSFlevel());
            System.out.println(decodedStrings[54] + getIsCryptoAssistPresent());
            System.out.println(decodedStrings[53] + getIsDESCryptoAssistPresent());
            System.out.println(decodedStrings[75] + getIs3DESCryptoAssistPresent());
            System.out.println(decodedStrings[3] + getIsSHACryptoAssistPresent());
            System.out.println(decodedStrings[26] + getIs4096RNGLSupported());
            System.out.println(decodedStrings[43] + getIsPCICAPresent());
            System.out.println(decodedStrings[115] + getIsPCICCPresent());
            System.out.println(decodedStrings[73] + getIsPCIXCCPresent());
            System.out.println(decodedStrings[37] + getIsSHA256CryptoAssistPresent());
            System.out.println(decodedStrings[7] + getIsSHA512CryptoAssistPresent());
            System.out.println(decodedStrings[132] + getIsSHA1jitOptimzationAvailable());
            System.out.println(decodedStrings[59] + getIsSHA224jitOptimzationAvailable());
            System.out.println(decodedStrings[103] + getIsSHA256jitOptimzationAvailable());
            System.out.println(decodedStrings[5] + getIsSHA384jitOptimzationAvailable());
            System.out.println(decodedStrings[58] + getIsSHA512jitOptimzationAvailable());
            System.out.println(decodedStrings[80] + getIsAES128CryptoAssistPresent());
            System.out.println(decodedStrings[42] + getIsAES192CryptoAssistPresent());
            System.out.println(decodedStrings[8] + getIsAES256CryptoAssistPresent());
            System.out.println(decodedStrings[4] + getIsHCR77A1OrLaterPresent());
            System.out.println(decodedStrings[0] + getIsHCR7790OrLaterPresent());
            System.out.println(decodedStrings[71] + getIsHCR7780OrLaterPresent());
            System.out.println(decodedStrings[98] + getIsHCR7770OrLaterPresent());
            System.out.println(decodedStrings[19] + getIsHCR7751OrLaterPresent());
            System.out.println(decodedStrings[60] + getIs64Bit());
            System.out.println(decodedStrings[141] + getIsEnhancedWrappingPresent());
            System.out.println(decodedStrings[29] + getIsOfbCfbGcmSupported());
            System.out.println(decodedStrings[72] + getIsInternalECCKeysSupported());
            System.out.println(decodedStrings[64] + getIsECCDiffieHellmanSupported());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[94]);
        }
    }

    /**
     * Each getter follows this pattern: when debug is set it records the current value, then it
     * returns the static field unchanged. Before any constructor has run, the value is the static
     * default false.
     */
    public static boolean getIsPCICAPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[36], IsPCICAPresent);
        }
        return IsPCICAPresent;
    }

    public static boolean getIsPCIXCCPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[133], IsPCIXCCPresent);
        }
        return IsPCIXCCPresent;
    }

    public static boolean getIsPCICCPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[143], IsPCICCPresent);
        }
        return IsPCICCPresent;
    }

    public static boolean getIsCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[69], IsCryptoAssistPresent);
        }
        return IsCryptoAssistPresent;
    }

    public static boolean getIsICSFPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[40], IsICSFPresent);
        }
        return IsICSFPresent;
    }

    public static boolean getIsDESCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[108], IsDESCryptoAssistPresent);
        }
        return IsDESCryptoAssistPresent;
    }

    public static boolean getIs3DESCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[17], Is3DESCryptoAssistPresent);
        }
        return Is3DESCryptoAssistPresent;
    }

    public static boolean getIsSHACryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[146], IsSHACryptoAssistPresent);
        }
        return IsSHACryptoAssistPresent;
    }

    public static boolean getIs4096RNGLSupported() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[95], Is4096RNGLSupported);
        }
        return Is4096RNGLSupported;
    }

    /**
     * Returns an empty string on ASCII platforms and before any constructor has run; otherwise it
     * returns the 8-character EBCDIC decode of the feature buffer.
     */
    public static String getICSFlevel() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[2], ICSFlevel);
        }
        return ICSFlevel;
    }

    public static boolean getIsSHA256CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[57], IsSHA256CryptoAssistPresent);
        }
        return IsSHA256CryptoAssistPresent;
    }

    public static boolean getIsSHA512CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[67], IsSHA512CryptoAssistPresent);
        }
        return IsSHA512CryptoAssistPresent;
    }

    public static boolean getIsSHA1jitOptimzationAvailable() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[140], IsSHA1jitOptimzationAvailable);
        }
        return IsSHA1jitOptimzationAvailable;
    }

    public static boolean getIsSHA224jitOptimzationAvailable() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[24], IsSHA224jitOptimzationAvailable);
        }
        return IsSHA224jitOptimzationAvailable;
    }

    public static boolean getIsSHA256jitOptimzationAvailable() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[22], IsSHA256jitOptimzationAvailable);
        }
        return IsSHA256jitOptimzationAvailable;
    }

    public static boolean getIsSHA384jitOptimzationAvailable() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[39], IsSHA384jitOptimzationAvailable);
        }
        return IsSHA384jitOptimzationAvailable;
    }

    public static boolean getIsSHA512jitOptimzationAvailable() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[10], IsSHA512jitOptimzationAvailable);
        }
        return IsSHA512jitOptimzationAvailable;
    }

    public static boolean getIsAES128CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[66], IsAES128CryptoAssistPresent);
        }
        return IsAES128CryptoAssistPresent;
    }

    public static boolean getIsAES192CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[51], IsAES192CryptoAssistPresent);
        }
        return IsAES192CryptoAssistPresent;
    }

    public static boolean getIsAES256CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[62], IsAES256CryptoAssistPresent);
        }
        return IsAES256CryptoAssistPresent;
    }

    /**
     * The five HCR flags are computed on EBCDIC platforms only, from isLevelAtLeast; on ASCII
     * platforms they are simply forced to true.
     */
    public static boolean getIsHCR7751OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[55], IsHCR7751OrLaterPresent);
        }
        return IsHCR7751OrLaterPresent;
    }

    public static boolean getIsHCR7770OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[92], IsHCR7770OrLaterPresent);
        }
        return IsHCR7770OrLaterPresent;
    }

    public static boolean getIsHCR7780OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[82], IsHCR7780OrLaterPresent);
        }
        return IsHCR7780OrLaterPresent;
    }

    public static boolean getIsHCR7790OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[65], IsHCR7790OrLaterPresent);
        }
        return IsHCR7790OrLaterPresent;
    }

    public static boolean getIsHCR77A1OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[25], IsHCR77A1OrLaterPresent);
        }
        return IsHCR77A1OrLaterPresent;
    }

    /**
     * Compares the level field with a threshold. Both are parsed as hexadecimal, so letters sort
     * above digits: a field of 7790 gives 30608 and a threshold of 7751 gives 30545, so the result
     * is true, while 77A1 gives 30625 and ranks above 7790.
     */
    private static boolean isLevelAtLeast(String testFmid) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[105], testFmid);
        }
        // Takes characters 3 to 6, so exactly four characters are compared. A level string shorter
        // than 7 characters throws here, before the try block.
        String fmid = getICSFlevel().substring(3, 7);
        boolean result = false;
        try {
            if (null != debug) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[105], decodedStrings[32] + fmid);
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[105], decodedStrings[116] + testFmid);
            }
            // Any field that is not valid hexadecimal, including one with embedded spaces, throws
            // NumberFormatException and is handled below as a failed comparison.
            int level = Integer.parseInt(fmid, 16);
            int test = Integer.parseInt(testFmid, 16);
            if (null != debug) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[105], decodedStrings[50] + level);
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[105], decodedStrings[90] + test);
            }
            // An equal level counts as meeting the threshold.
            result = level >= test;
        } catch (NumberFormatException nfe) {
            if (null != debug) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[105], decodedStrings[126]);
                debug.exit(40960L, className, decodedStrings[105], result);
            }
            return false;
        }
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[105], result);
        }
        return result;
    }

    /**
     * This class sets this flag to true only in the ASCII branch of the constructor.
     */
    public static boolean getIs64Bit() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[89], Is64Bit);
        }
        return Is64Bit;
    }

    public static boolean getIsOfbCfbGcmSupported() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[14], IsOfbCfbGcmSupported);
        }
        return IsOfbCfbGcmSupported;
    }

    public static boolean getIsEnhancedWrappingPresent() {
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[120], IsEnhancedWrappingPresent);
        }
        return IsEnhancedWrappingPresent;
    }

    /**
     * Package-private, unlike most getters; it writes both an entry and an exit record, using
     * different trace flags from the other getters.
     */
    static boolean getIsInternalECCKeysSupported() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className, decodedStrings[107]);
            debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className, decodedStrings[107], IsInternalECCKeysSupported);
        }
        return IsInternalECCKeysSupported;
    }

    static boolean getIsECCDiffieHellmanSupported() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className, decodedStrings[9]);
            debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className, decodedStrings[9], IsECCDiffieHellmanSupported);
        }
        return IsECCDiffieHellmanSupported;
    }

    /**
     * Probes for enhanced wrapping with a native query: success sets the flag, while any
     * JCECCARuntimeException from invokeCardService clears it and returns early.
     */
    private static void detectEnhancedWrapping() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[123]);
        }
        byte[] buffer = new byte[16];
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 0;
        }
        try {
            // The 16-byte buffer goes in as input and output; on success the card has written two
            // 8-byte codes into it, which the trace below reads.
            HardwareFeatures.invokeCardService(decodedStrings[11], buffer, 1);
        } catch (JCECCARuntimeException gex) {
            IsEnhancedWrappingPresent = false;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[123], decodedStrings[45]);
                debug.exit(40960L, className, decodedStrings[123]);
            }
            return;
        }
        // The flag is set from the call's success alone; the returned codes are inspected only for
        // trace output and never change the flag.
        IsEnhancedWrappingPresent = true;
        if (debug != null) {
            String codeText1;
            String codeText2;
            // The two halves are decoded separately as EBCDIC and each is labelled by comparing it
            // without regard to case against two table values, with a third label for anything
            // else.
            String code1 = new String(buffer, 0, 8, ByteUtils.ebcdicCharset);
            String code2 = new String(buffer, 8, 8, ByteUtils.ebcdicCharset);
            if (code1.equalsIgnoreCase(decodedStrings[38])) {
                codeText1 = code1 + decodedStrings[91];
            } else if (code1.equalsIgnoreCase(decodedStrings[74])) {
                codeText1 = code1 + decodedStrings[6];
            } else {
                codeText1 = code1 + decodedStrings[93];
            }
            if (code2.equalsIgnoreCase(decodedStrings[38])) {
                codeText2 = code2 + decodedStrings[91];
            } else if (code2.equalsIgnoreCase(decodedStrings[74])) {
                codeText2 = code2 + decodedStrings[6];
            } else {
                codeText2 = code2 + decodedStrings[93];
            }
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[123], decodedStrings[16] + codeText1 + "\n" + decodedStrings[52] + codeText2 + "\n");
        }
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[123]);
        }
    }

    /**
     * Asks the card for a 96-byte reply and reads a decimal count from its fourth 8-byte field; a
     * value of 8 or more sets the flag, and a failed query or a non-numeric field clears it.
     */
    private static void detectOfbCfbGcmSupport() {
        if (debug != null) {
            debug.entry(40960L, className, decodedStrings[20]);
        }
        int keyLengthOffset = 4;
        int keyLengthSize = 8;
        int controlVector = 1;
        String record = new String(decodedStrings[44]);
        byte[] parms = new byte[96];
        try {
            HardwareFeatures.invokeCardService(record, parms, controlVector);
            // Offset (4 - 1) * 8 = 24, so bytes 24 to 31 are decoded as EBCDIC and trimmed; for
            // example "      12" becomes "12".
            String keyString = new String(parms, (keyLengthOffset - 1) * keyLengthSize, keyLengthSize, ByteUtils.ebcdicCharset).trim();
            // Integer.valueOf parses decimal; a field that is blank after trimming, or that holds
            // letters, throws NumberFormatException, which the multi-catch below treats like a
            // failed query.
            int keyLen = (int)((Integer)Integer.valueOf(keyString));
            // A value below 8 leaves the flag as it was before the probe, because only the catch
            // block ever writes false.
            if (keyLen >= 8) {
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[20], decodedStrings[27] + keyLen);
                }
                IsOfbCfbGcmSupported = true;
            }
        } catch (JCECCARuntimeException | NumberFormatException jcex) {
            IsOfbCfbGcmSupported = false;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[20], decodedStrings[81]);
            }
        } finally {
            if (debug != null) {
                debug.exit(40960L, className, decodedStrings[20]);
            }
        }
    }

    /**
     * Same query pattern as detectOfbCfbGcmSupport, but it reads the eighth 8-byte field and maps
     * its value onto the two ECC flags.
     */
    private static void detectEccSupport() {
        if (debug != null) {
            debug.entry(40960L, className, decodedStrings[111]);
        }
        int keyLengthOffset = 8;
        int keyLengthSize = 8;
        int controlVector = 1;
        String record = new String(decodedStrings[49]);
        byte[] parms = new byte[96];
        try {
            HardwareFeatures.invokeCardService(record, parms, controlVector);
            // Offset (8 - 1) * 8 = 56, so bytes 56 to 63 of the 96-byte reply are decoded and
            // trimmed before parsing.
            String keyString = new String(parms, (keyLengthOffset - 1) * keyLengthSize, keyLengthSize, ByteUtils.ebcdicCharset).trim();
            int keyLen = (int)((Integer)Integer.valueOf(keyString));
            // A value of 2 enables internal ECC keys only, and 3 enables both internal keys and
            // Diffie-Hellman. Any other number leaves both flags unchanged.
            if (keyLen == 2) {
                if (null != debug) {
                    debug.text(40960L, className, decodedStrings[111], decodedStrings[18] + keyLen);
                }
                IsInternalECCKeysSupported = true;
            } else if (keyLen == 3) {
                if (null != debug) {
                    debug.text(40960L, className, decodedStrings[111], decodedStrings[18] + keyLen);
                }
                IsInternalECCKeysSupported = true;
                IsECCDiffieHellmanSupported = true;
            }
        } catch (JCECCARuntimeException jcex) {
            IsInternalECCKeysSupported = false;
            IsECCDiffieHellmanSupported = false;
            if (debug != null) {
                debug.text(40960L, className, decodedStrings[111], decodedStrings[78]);
            }
        } catch (NumberFormatException nfe) {
            IsInternalECCKeysSupported = false;
            IsECCDiffieHellmanSupported = false;
            if (debug != null) {
                debug.text(40960L, className, decodedStrings[111], decodedStrings[106]);
            }
        } finally {
            if (debug != null) {
                debug.exit(40960L, className, decodedStrings[111]);
            }
        }
    }

    /**
     * Wraps the native CSFIQF call: the service name is encoded to bytes, parms serves as the
     * in/out reply buffer with its length passed in, and a nonzero return or reason code becomes a
     * JCECCARuntimeException that carries both codes for the caller to catch.
     */
    private static void invokeCardService(String cardService, byte[] parms, int controlVector) {
        if (debug != null) {
            Object[] tmp = new Object[]{cardService, parms, new Integer(controlVector)};
            debug.entry(40960L, className, decodedStrings[15], tmp);
            debug.text(40960L, className, decodedStrings[15], decodedStrings[130] + cardService + "\n" + decodedStrings[47] + encoder.encodeBuffer(parms) + "\n" + decodedStrings[63] + controlVector);
        }
        // rc and rsn start at 0 and are filled by the native call; they are read only after it
        // returns.
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        hikmNativeInteger verbs = new hikmNativeInteger(0);
        byte[] extCntl = new byte[0];
        hikmNativeInteger ctlVector = new hikmNativeInteger(controlVector);
        byte[] oldParms = new byte[]{};
        // The length sent to the native call is parms.length, so callers size the reply through
        // the array they pass, such as 16 or 96 bytes.
        hikmNativeInteger oldParmsLen = new hikmNativeInteger(parms.length);
        hikmNativeInteger newParmsLen = new hikmNativeInteger(0);
        byte[] newParms = new byte[]{};
        // Converts the service name to the byte form the native call takes; the trace shows these
        // bytes rather than the Java string.
        byte[] cardSvc = ByteUtils.encodeToBytes(cardService);
        if (null != debug) {
            String cardServiceEncoded = encoder.encodeBuffer(cardSvc);
            String dbgMsg = decodedStrings[114] + rc.getValue() + decodedStrings[136] + rsn.getValue() + decodedStrings[83] + ctlVector.getValue() + decodedStrings[70] + cardServiceEncoded + decodedStrings[99] + oldParmsLen.getValue() + decodedStrings[104] + newParmsLen.getValue() + "\n";
            debug.text(40960L, className, decodedStrings[15], dbgMsg);
        }
        // parms is passed directly, so whatever the native call writes lands in the caller's
        // array. The empty newParms and a zero newParmsLen are the other buffer arguments the call
        // receives.
        hikm.CSFIQF(rc, rsn, verbs, extCntl, ctlVector, cardSvc, oldParmsLen, parms, newParmsLen, newParms);
        int rcVal = rc.getValue();
        int rsnVal = rsn.getValue();
        if (null != debug) {
            String cardServiceEncoded = encoder.encodeBuffer(cardSvc);
            String oldParmsEncoded = encoder.encodeBuffer(parms);
            String dbgMsg = decodedStrings[33] + rcVal + decodedStrings[136] + rsnVal + decodedStrings[99] + oldParmsLen.getValue() + decodedStrings[139] + oldParmsEncoded + "\n";
            debug.text(40960L, className, decodedStrings[15], dbgMsg);
        }
        // Success requires both codes to be 0; a nonzero reason code alone, with rc 0, still
        // counts as a failure.
        if (rcVal != 0 || rsnVal != 0) {
            RuntimeException gcex = new JCECCARuntimeException(1, decodedStrings[15], decodedStrings[21] + rcVal + decodedStrings[31] + rsnVal, rcVal, rsnVal);
            if (debug != null) {
                debug.text(40960L, className, decodedStrings[15], decodedStrings[30] + rcVal + decodedStrings[119] + rsnVal);
                debug.exit(40960L, className, decodedStrings[15]);
            }
            throw gcex;
        }
        if (debug != null) {
            debug.exit(40960L, className, decodedStrings[15]);
        }
    }

    static {
        // Builds the string table from two length-prefixed, XOR-encoded data blocks.
        String[] strings = new String[147];
        // count is the next free slot in strings; each decoded chunk takes one slot.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Holds the length of the first chunk; each later length is read from the character stored
        // right after the previous chunk in data.
        char chunkLength = '\'';
        int position = -1;
        // This key is combined with the rotating mask for every character of the first block; the
        // second block resets it to its own value.
        int key = 173;
        boolean lastBlock = false;
        while (true) {
            // The increment skips the length character, or moves from -1 to 0 on the first pass,
            // so the substring starts at the chunk text itself.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the chunk, so index 8
                // uses the same mask as index 1.
                switch (index % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 1;
                        break;
                    default:
                        mask = 231;
                        break;
                }
                // Each character is XORed with key ^ mask, and the result is stored back in place.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // intern() lets equal table entries share one String instance.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            // If more data remains, the character at this position is the next chunk's length;
            // otherwise the block has ended.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Exactly two blocks are read: after the first ends, the variables are reset for the
            // second, and lastBlock stops the loop once that one ends.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 106;
            lastBlock = true;
        }
        // The table must be complete before anything below indexes it, including the Debug lookup
        // on the next line.
        decodedStrings = strings;
        // getInstance may return null, and every trace branch in the class checks for that.
        debug = Debug.getInstance(decodedStrings[145]);
        className = decodedStrings[102];
        // Defaults in effect until a constructor runs: every flag false and the level empty.
        IsPCICAPresent = false;
        IsPCIXCCPresent = false;
        IsPCICCPresent = false;
        IsCryptoAssistPresent = false;
        IsDESCryptoAssistPresent = false;
        Is3DESCryptoAssistPresent = false;
        IsICSFPresent = false;
        IsSHACryptoAssistPresent = false;
        Is4096RNGLSupported = false;
        ICSFlevel = "";
        IsSHA256CryptoAssistPresent = false;
        IsSHA512CryptoAssistPresent = false;
        IsSHA1jitOptimzationAvailable = false;
        IsSHA224jitOptimzationAvailable = false;
        IsSHA256jitOptimzationAvailable = false;
        IsSHA384jitOptimzationAvailable = false;
        IsSHA512jitOptimzationAvailable = false;
        IsAES128CryptoAssistPresent = false;
        IsAES192CryptoAssistPresent = false;
        IsAES256CryptoAssistPresent = false;
        IsHCR77A1OrLaterPresent = false;
        IsHCR7790OrLaterPresent = false;
        IsHCR7780OrLaterPresent = false;
        IsHCR7770OrLaterPresent = false;
        IsHCR7751OrLaterPresent = false;
        Is64Bit = false;
        IsEnhancedWrappingPresent = false;
        IsOfbCfbGcmSupported = false;
        IsInternalECCKeysSupported = false;
        IsECCDiffieHellmanSupported = false;
        // One native bridge shared by every instance and by the static helpers.
        hikm = new HIKM();
        // The encoder starts null; only a constructor running with debug enabled creates one.
        encoder = null;
    }
}
