package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import javax.crypto.spec.DESKeySpec;

public class DESedeKeySpec implements KeySpec {
    public static final int DES_EDE_KEY_LEN = 24;

    private static final String[] strings;

    static {
        // Decodes the packed message and key type strings: two packed blocks,
        // each split into length-prefixed segments and XOR-masked with its own key.
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\t';
        int position = -1;
        int xorKey = 36;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 189;
                        break;
                    case 2:
                        mask = 140;
                        break;
                    case 3:
                        mask = 131;
                        break;
                    case 4:
                        mask = 196;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\t';
            position = -1;
            xorKey = 8;
            secondBlock = true;
        }
        strings = decoded;
    }

    /**
     * The original key material of  this DES-EDE algorithm, as a byte array.
     */
    private byte[] key;

    private String type;

    /**
     * Constructor that creates a DESedeKeySpec from buf, beginning at the
     * designated offset. For the default DESede key type the first 24 bytes
     * are used; for the other supported types all remaining bytes are used.
     *
     * @param buf    A byte array containing the DES-EDE key material.
     * @param offset
     * The first byte of buf to examine.
     * @param type
     * The key type, which must be one of the supported DESede key types.
     * @throws InvalidKeyException if buf is null or empty, the type is not
     * supported, or fewer than 24 bytes are available for the default type.
     */
    public DESedeKeySpec(byte[] buf, int offset, String type) throws
        InvalidKeyException {
        if (buf == null)
            throw new InvalidKeyException(strings[3]);

        if (buf.length == 0)
            throw new InvalidKeyException(strings[5]);

        if (!strings[4].equals(type) &&
            !strings[6].equals(type) &&
            !strings[0].equals(type))
            throw new InvalidKeyException(strings[2]);

        this.type = type;

        if(strings[4].equals(this.type)) {
            if (buf.length - offset < DES_EDE_KEY_LEN)
                throw new InvalidKeyException(strings[1]);
            this.key = new byte[DES_EDE_KEY_LEN];
            System.arraycopy(buf, offset, this.key, 0, DES_EDE_KEY_LEN);
        } else {
            this.key = new byte[buf.length - offset];
            System.arraycopy(buf, offset, this.key, 0, buf.length - offset);
        }
    }

    /**
     * Constructor that creates a DESedeKeySpec from buf, beginning at
     * offset 0.
     *
     * @param buf    A byte array containing the DES-EDE key material.
     * @param type
     * The key type, which must be one of the supported DESede key types.
     * @throws InvalidKeyException if the key material or type is invalid.
     */
    public DESedeKeySpec(byte[] buf, String type) throws InvalidKeyException {
        this(buf, 0, type);
    }

    /**
     * Constructor that creates and copies the key material of the
     * DES-EDE key type to its private key material.
     *
     * @param key The DES-EDE key material
     * @throws java.security.InvalidKeyException if the key is less than 24 bytes
     * long.
     */
    public DESedeKeySpec(byte[] key) throws InvalidKeyException {
        this(key, 0, strings[4]);
    }

    /**
     * Constructs a DESedeKeySpec object using the first 24 bytes
     * in key, starting at offset, as the key material for the DES-EDE key.
     *
     * @param key a byte array that must contain at least 24 bytes of
     *            key data.
     * @throws java.security.InvalidKeyException if the key is less than 24 bytes
     * long.
     */
    public DESedeKeySpec(byte[] key, int offset) throws InvalidKeyException {
        this(key, offset, strings[4]);
    }

    /**
     * Returns a copy of the DES-EDE key.
     *
     * @return The DES-EDE key.
     */
    public byte[] getKey() {
        return (byte[])this.key.clone();
    }


    public String getType() {
        return this.type;
    }
    /**
     * Checks if the given DES-EDE key, starting at
     * the specified offset in the input key data, is parity-adjusted.
     *
     * @param key    the byte array containing the DES-EDE key material
     * @param offset the offset into the byte array
     * @return true if the given DES-EDE key is parity-adjusted; false
     *         otherwise
     * @throws java.security.InvalidKeyException if fewer than 24 bytes are
     *                                  available starting at offset.
     */
    public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException {
        if (key.length - offset < DES_EDE_KEY_LEN)
            throw new InvalidKeyException(strings[1]);
        if (!DESKeySpec.isParityAdjusted(key, offset) ||
            !DESKeySpec.isParityAdjusted(key, offset + 8) ||
            !DESKeySpec.isParityAdjusted(key, offset + 16)) {
            return false;
        } else {
            return true;
        }
    }
}
