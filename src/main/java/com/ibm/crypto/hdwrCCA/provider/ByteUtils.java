package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ByteUtils {

    static protected final Charset latin1Charset;
    static protected final Charset ebcdicCharset;
    static protected final Charset utf8Charset;

    static private boolean asciiPlatform;
    static private boolean ebcdicPlatform;
    static private Debug debugLog;
    static private String logSource;

    private static final String[] stringTable;
    static {
        // Decodes the string table from two encoded blocks, each holding
        // length-prefixed entries XORed with a per-block key.
        String ss = "";
        String[] internStrings = new String[15];
        int internIndex = 0;
        int ssIndex = -1;
        int ssLen = ss.length();

        char length = (char)20;
        int key = 102;
        boolean secondBlock = false;
        while (true) {
            ssIndex++;
            String s = ss.substring(ssIndex, ssIndex + length);
            char[] chars = s.toCharArray();
            int j = 0;
            do {
                chars[j] = (char)((int)(chars[j] ^ (key ^ ((j % 7 == 0) ? '\202' : ((j % 7 == 1) ? '\200' : ((j % 7 == 2) ? '\240' : ((j % 7 == 3) ? 'W' : ((j % 7 == 4) ? ',' : ((j % 7 == 5) ? 254 : '\211')))))))));
                j++;
            } while (j < chars.length);
            internStrings[internIndex++] = new String(chars).intern();
            ssIndex += (int)length;
            if (ssIndex < ssLen) {
                length = ss.charAt(ssIndex);
                continue;
            }
            if (secondBlock)
                break;
            ss = "";
            ssLen = ss.length();
            length = 33;
            ssIndex = -1;
            key = 99;
            secondBlock = true;
        }

        stringTable = internStrings;
        asciiPlatform =
          System.getProperty(stringTable[8]).equals(stringTable[11]);

        ebcdicPlatform =
          System.getProperty(stringTable[8]).equals(stringTable[10]);

        latin1Charset  = StandardCharsets.ISO_8859_1;
        ebcdicCharset  = Charset.forName(stringTable[2]);
        utf8Charset    = StandardCharsets.UTF_8;
        debugLog       = Debug.getInstance(stringTable[3]);
        logSource      = stringTable[13];
    }

    static protected boolean isAsciiPlatform() {
        return asciiPlatform;
    }

    static protected boolean isEbcdicPlatform() {
        return ebcdicPlatform;
    }

    static protected byte[] encodeToBytes(String string) {
        if (debugLog != null)
            debugLog.entry(Debug.TYPE_PUBLIC, logSource, stringTable[1], string);

        byte[] encoding;
        if (ebcdicPlatform) {
            encoding = string.getBytes(ebcdicCharset);
        } else if (asciiPlatform) {
            encoding = string.getBytes(latin1Charset);
        } else {
            RuntimeException badEncodingException =
              new RuntimeException(stringTable[14]);

            if (debugLog != null) {
                debugLog.exception(Debug.TYPE_PUBLIC, logSource, stringTable[1],
                                                     badEncodingException);
                debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[1]);
            }

            throw badEncodingException;
        }

        if (debugLog != null)
            debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[1], encoding);

        return encoding;
    }

    static protected String decodeToString(byte[] encoding) {
        if (debugLog != null)
            debugLog.entry(Debug.TYPE_PUBLIC, logSource,
                                             stringTable[12], encoding);

        String string;
        if (ebcdicPlatform) {
            string = new String(encoding, ebcdicCharset);
        } else if (asciiPlatform) {
            string = new String(encoding, latin1Charset);
        } else {
            RuntimeException badEncodingException =
              new RuntimeException(stringTable[9]);

            if (debugLog != null) {
                debugLog.exception(Debug.TYPE_PUBLIC, logSource,
                                     stringTable[12], badEncodingException);
                debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[12]);
            }

            throw badEncodingException;
        }

        if (debugLog != null)
            debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[12], string);

        return string;
    }

   /**
    * @param ebcdicText
    *   An array of bytes encoding some textual data in the EBCDIC charset.
    *
    * @return
    *   An array of bytes encoding the same data in ISO 8859-1 (Latin-1),
    *   or null if the input is null.
    */
    static protected byte[] ebcdicToLatin1(byte[] ebcdicText) {

        return convertCharset(ebcdicText, ebcdicCharset, latin1Charset);
    }

   /**
    * @param latin1Text
    *   An array of bytes encoding some textual data in ISO 8859-1 (Latin-1).
    *
    * @return
    *   An array of bytes encoding the same data in the EBCDIC charset,
    *   or null if the input is null.
    */
    static protected byte[] latin1ToEbcdic(byte[] latin1Text) {

        return convertCharset(latin1Text, latin1Charset, ebcdicCharset);
    }

    static private byte[] convertCharset(byte[] inBytes,
                                          Charset inCharset, Charset outCharset) {
        if (debugLog != null) {
            Object[] entryArgs = {inBytes, inCharset.displayName(), outCharset.displayName()};
            debugLog.entry(Debug.TYPE_PUBLIC, logSource, stringTable[7], entryArgs);
        }

        if (inBytes == null) {
            if (debugLog != null) {
                debugLog.text(Debug.TYPE_PUBLIC, logSource,
                                 stringTable[7], stringTable[5]);
                debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[7], inBytes);
            }

            return inBytes;
        }

        String inText = new String(inBytes, inCharset);

        if (debugLog != null)
            debugLog.text(Debug.TYPE_PUBLIC, logSource, stringTable[7],
                                                stringTable[4] + inText + "");

        byte[] outBytes = inText.getBytes(outCharset);

        if (debugLog != null)
            debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[7], outBytes);

        return outBytes;
    }

   /**
    * @param ebcdicText
    *   An array of bytes encoding some textual data in the EBCDIC charset.
    *
    * @return
    *   An array of bytes encoding the same data in ISO 8859-1 (Latin-1), or
    *   the input unchanged if it is not valid in the EBCDIC charset.
    */
    static protected byte[] checkedEbcdicToLatin1(byte[] ebcdicText) {

        return convertCharsetChecked(ebcdicText, ebcdicCharset, latin1Charset);
    }

   /**
    * @param latin1Text
    *   An array of bytes encoding some textual data in ISO 8859-1 (Latin-1).
    *
    * @return
    *   An array of bytes encoding the same data in the EBCDIC charset, or
    *   the input unchanged if it is not valid in ISO 8859-1.
    */
    static protected byte[] checkedLatin1ToEbcdic(byte[] latin1Text) {

        return convertCharsetChecked(latin1Text, latin1Charset, ebcdicCharset);
    }

    static private byte[] convertCharsetChecked(byte[] inBytes,
                                          Charset inCharset, Charset outCharset) {
        if (debugLog != null) {
            Object[] entryArgs = {inBytes, inCharset.displayName(), outCharset.displayName()};
            debugLog.entry(Debug.TYPE_PUBLIC, logSource, stringTable[6], entryArgs);
        }

        if (!LabelUtils.isValid(inBytes, inCharset)) {
            if (debugLog != null)
                debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[6],
                                        stringTable[0]);

            return inBytes;
        }

        byte[] outBytes = convertCharset(inBytes, inCharset, outCharset);

        if (debugLog != null)
            debugLog.exit(Debug.TYPE_PUBLIC, logSource, stringTable[6], outBytes);

        return outBytes;
    }
}
