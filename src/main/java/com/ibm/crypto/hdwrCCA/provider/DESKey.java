/*
 * Holds a DES secret key in one of three forms, chosen by a key-type string from the class's
 * string table: eight raw key bytes, a token, or a padded label encoded in EBCDIC. The
 * constructors check the input for the chosen form and fill only the matching field, leaving the
 * other two null. getEncoded, equals, hashCode, readObject and finalize all branch on that same
 * key-type string. getFormat returns the key-type string itself, so two keys are equal only when
 * their forms match and their encoded bytes match. Every method wraps its work in entry and exit
 * calls on the shared static debug object when that object is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESKey implements SecretKey {

    /**
     * Fixed so that serialized keys stay readable while the field set below is unchanged;
     * readObject depends on keyType and the three byte-array fields arriving through
     * defaultReadObject.
     */
    static final long serialVersionUID = 3275551846378258804L;

    /**
     * Selects the key form and is compared against entries 0, 9 and 30 of decodedStrings; the
     * two-argument constructor rejects any other value.
     */
    private String keyType;
    /**
     * Eight bytes, copied after the parity step; set only for the raw form.
     */
    private byte[] key;
    /**
     * Private, non-empty copy of the caller's token bytes; set only for the token form.
     */
    private byte[] icsfToken;
    /**
     * Label bytes after LabelUtils.padLabel; set only for the label form.
     */
    private byte[] ckdsLabel;
    /**
     * Null means tracing is off; every method tests it before each trace call.
     */
    private static Debug debug;
    private static String className;
    private static final String[] decodedStrings;

    // Decodes the packed string table: each chunk is XORed with a section mask and a 7-entry salt cycle.
    static {
        String[] array = new String[32];
        int index = 0;
        String s = "";
        int length = "".length();
        int chunkLength = 3;
        int position = -1;
        int mask = 247;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] charArray = s.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                int salt;
                switch (i % 7) {
                    case 0:
                        salt = 64;
                        break;
                    case 1:
                        salt = 155;
                        break;
                    case 2:
                        salt = 218;
                        break;
                    case 3:
                        salt = 243;
                        break;
                    case 4:
                        salt = 51;
                        break;
                    case 5:
                        salt = 151;
                        break;
                    default:
                        salt = 123;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ (mask ^ salt));
                i++;
            } while (i < charArray.length);
            array[index++] = new String(charArray).intern();
            if ((position += chunkLength) < length) {
                chunkLength = s.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            s = "";
            length = "".length();
            chunkLength = 9;
            position = -1;
            mask = 227;
            secondPart = true;
        }
        // The table must be filled before debug and className are read from it, so those two
        // assignments have to stay after this one. Entry 5 is passed to Debug.getInstance, and
        // entry 11 becomes the className that every trace call passes.
        decodedStrings = array;
        DESKey.debug = Debug.getInstance(decodedStrings[5]);
        DESKey.className = decodedStrings[11];
    }
    
    /**
     * Encodes the label text as EBCDIC bytes and builds the label form; the constructor rejects an
     * empty result and pads it. A null argument throws NullPointerException from getBytes.
     */
    static DESKey fromLabel(final String s) throws InvalidKeyException {
        return new DESKey(DESKey.decodedStrings[30], s.getBytes(ByteUtils.ebcdicCharset));
    }
    
    /**
     * Builds the raw-key form from the first eight bytes of array. Validation and copying are
     * delegated to the offset constructor, which leaves keyType unset, so keyType is assigned here
     * afterwards. The entry trace runs only after the delegated constructor, because the this call
     * must come first.
     */
    DESKey(final byte[] array) throws InvalidKeyException {
        this(array, 0);
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], array);
        }
        this.keyType = DESKey.decodedStrings[0];
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
        }
    }
    
    /**
     * Validates and stores the bytes according to keyType: the raw form needs exactly eight bytes,
     * while the token and label forms need at least one byte. An unknown keyType throws
     * InvalidKeyException. Each failure path emits its own trace exit before throwing, since the
     * normal exit at the end is never reached.
     */
    DESKey(final String keyType, final byte[] icsfToken) throws InvalidKeyException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], keyType, icsfToken);
        }
        this.keyType = keyType;
        if (DESKey.decodedStrings[0].equals(this.keyType)) {
            int length = 0;
            if (icsfToken != null) {
                length = icsfToken.length;
            }
            // Requires exactly eight bytes; unlike the offset constructor, this form refuses
            // longer arrays.
            if (icsfToken == null || length != 8) {
                if (DESKey.debug != null) {
                    DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], DESKey.decodedStrings[26]);
                    DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
                }
                throw new InvalidKeyException(DESKey.decodedStrings[26]);
            }
            this.icsfToken = null;
            this.ckdsLabel = null;
            this.key = new byte[8];
            // Parity is applied through the caller's array before the copy, so the stored key
            // reflects whatever that call did to the input bytes.
            DESKeyGenerator.setOddParity(icsfToken, 0);
            System.arraycopy(icsfToken, 0, this.key, 0, 8);
        }
        else if (DESKey.decodedStrings[9].equals(this.keyType)) {
            if (null == icsfToken || 0 == icsfToken.length) {
                if (DESKey.debug != null) {
                    DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], DESKey.decodedStrings[1]);
                    DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
                }
                throw new InvalidKeyException(DESKey.decodedStrings[1]);
            }
            this.key = null;
            // Cloned so that later changes to the caller's array do not alter this key.
            this.icsfToken = (byte[])icsfToken.clone();
            this.ckdsLabel = null;
        }
        else if (DESKey.decodedStrings[30].equals(this.keyType)) {
            if (null == icsfToken || 0 == icsfToken.length) {
                if (DESKey.debug != null) {
                    DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], DESKey.decodedStrings[12]);
                    DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
                }
                throw new InvalidKeyException(DESKey.decodedStrings[12]);
            }
            this.key = null;
            this.icsfToken = null;
            // Stored padded, so getLabel and getLabelString return the padded bytes rather than
            // the original length.
            this.ckdsLabel = LabelUtils.padLabel(icsfToken, ByteUtils.ebcdicCharset);
        }
        else {
            if (DESKey.debug != null) {
                DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], DESKey.decodedStrings[22]);
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
            }
            throw new InvalidKeyException(DESKey.decodedStrings[22]);
        }
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
        }
    }
    
    /**
     * Copies eight bytes starting at offset n and needs at least eight bytes from n to the end.
     * For a 10-byte array, n = 2 passes and copies bytes 2 through 9, while n = 3 leaves 7 and
     * throws. keyType is not set here.
     */
    DESKey(final byte[] array, final int n) throws InvalidKeyException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], array, new Integer(n));
        }
        if (array == null || array.length - n < 8) {
            if (DESKey.debug != null) {
                DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14], DESKey.decodedStrings[26]);
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
            }
            throw new InvalidKeyException(DESKey.decodedStrings[26]);
        }
        this.key = new byte[8];
        DESKeyGenerator.setOddParity(array, n);
        System.arraycopy(array, n, this.key, 0, 8);
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[14]);
        }
    }
    
    /**
     * Returns a fresh copy of the field for the current form: the raw key, the token through
     * getToken, or the label through getLabel. It returns null for an unrecognized keyType and
     * when either getter throws, so callers must handle null.
     */
    @Override
    public byte[] getEncoded() {
        byte[] clone = null;
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[20]);
        }
        if (DESKey.decodedStrings[0].equals(this.keyType)) {
            clone = (byte[])this.key.clone();
        }
        else if (DESKey.decodedStrings[9].equals(this.keyType)) {
            try {
                clone = this.getToken();
            }
            catch (Exception ex) {
                clone = null;
            }
        }
        else if (DESKey.decodedStrings[30].equals(this.keyType)) {
            try {
                clone = this.getLabel();
            }
            catch (Exception ex2) {
                clone = null;
            }
        }
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[20], clone);
        }
        return clone;
    }
    
    /**
     * Returns a copy of the token only for the token form; any other form throws
     * InvalidKeyException.
     */
    public byte[] getToken() throws InvalidKeyException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[21]);
        }
        if (DESKey.decodedStrings[9].equals(this.keyType)) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[21], (byte[])this.icsfToken.clone());
            }
            return (byte[])this.icsfToken.clone();
        }
        if (DESKey.debug != null) {
            DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[21], DESKey.decodedStrings[15]);
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[21]);
        }
        throw new InvalidKeyException(DESKey.decodedStrings[15]);
    }
    
    /**
     * Returns a copy of the padded label bytes only for the label form; any other form throws.
     */
    public byte[] getLabel() throws InvalidKeyException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[6]);
        }
        if (DESKey.decodedStrings[30].equals(this.keyType)) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[6], (byte[])this.ckdsLabel.clone());
            }
            return (byte[])this.ckdsLabel.clone();
        }
        if (DESKey.debug != null) {
            DESKey.debug.text(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[6], DESKey.decodedStrings[23]);
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[6]);
        }
        throw new InvalidKeyException(DESKey.decodedStrings[23]);
    }
    
    /**
     * Decodes the stored label with the EBCDIC charset, including any padding added at
     * construction. For other forms the exception is traced and then thrown.
     */
    public String getLabelString() throws InvalidKeyException {
        if (!DESKey.decodedStrings[30].equals(this.keyType)) {
            final InvalidKeyException ex = new InvalidKeyException(DESKey.decodedStrings[23]);
            if (DESKey.debug != null) {
                DESKey.debug.exception(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[10], ex);
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[10]);
            }
            throw ex;
        }
        final String s = new String(this.ckdsLabel, ByteUtils.ebcdicCharset);
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[10], s);
        }
        return s;
    }
    
    /**
     * Returns table entry 25 whatever the form; equals compares other keys against it, ignoring
     * case.
     */
    @Override
    public String getAlgorithm() {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[18]);
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[18], DESKey.decodedStrings[25]);
        }
        return DESKey.decodedStrings[25];
    }
    
    /**
     * Returns the form selector itself rather than a standard encoding name, and equals compares
     * this value.
     */
    @Override
    public String getFormat() {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[17]);
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[17], this.keyType);
        }
        return this.keyType;
    }
    
    /**
     * Passes this key to SymmetricKeyUtils.deleteCKDSEntry; any InvalidKeyException from that call
     * propagates.
     */
    public void deleteCKDSEntry() throws InvalidKeyException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[13]);
        }
        SymmetricKeyUtils.deleteCKDSEntry(this);
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[13]);
        }
    }
    
    /**
     * Weights each encoded byte by its index, skipping index 0, then XORs the sum with the hash of
     * table entry 31. For encoded bytes {5, 2, 3} the sum is 2*1 + 3*2 = 8. Bytes are signed, so
     * 0xFE at index 2 adds -4. Keys that are equal have equal encodings and therefore equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int n = 0;
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[24]);
        }
        final byte[] encoded = this.getEncoded();
        for (int i = 1; i < encoded.length; ++i) {
            n += encoded[i] * i;
        }
        final int n2 = n ^ DESKey.decodedStrings[31].hashCode();
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[24], n2);
        }
        return n2;
    }
    
    /**
     * Checks identity, then type, algorithm name and form, in that order, and only then compares
     * encoded bytes. Keys of different forms are therefore never equal, even when their bytes
     * match.
     */
    @Override
    public boolean equals(final Object o) {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[27], o);
        }
        if (this == o) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[19], true);
            }
            return true;
        }
        if (!(o instanceof DESKey)) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[28], false);
            }
            return false;
        }
        if (!((DESKey)o).getAlgorithm().equalsIgnoreCase(DESKey.decodedStrings[25])) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[16], false);
            }
            return false;
        }
        if (!((DESKey)o).getFormat().equals(this.keyType)) {
            if (DESKey.debug != null) {
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[2], false);
            }
            return false;
        }
        byte[] array;
        try {
            array = this.getEncoded();
        }
        catch (Exception ex) {
            if (DESKey.debug != null) {
                DESKey.debug.exception(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[8], ex);
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[8], false);
            }
            return false;
        }
        byte[] array2;
        try {
            array2 = ((DESKey)o).getEncoded();
        }
        catch (Exception ex) {
            if (DESKey.debug != null) {
                DESKey.debug.exception(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[3], ex);
                DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[3], false);
            }
            return false;
        }
        final boolean equals = Arrays.equals(array, array2);
        // The other key's copy is zero-filled after the comparison so that those bytes do not
        // linger.
        Arrays.fill(array2, (byte)0);
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[4], equals);
        }
        return equals;
    }
    
    /**
     * After default deserialization, replaces the field that matches keyType with a private clone
     * and clears the other two. This restores the rule the constructors keep, one filled field per
     * form. An unrecognized keyType leaves all fields as they were read.
     */
    private void readObject(final ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        if (DESKey.debug != null) {
            DESKey.debug.entry(8192L, DESKey.className, DESKey.decodedStrings[29], objectInputStream);
        }
        objectInputStream.defaultReadObject();
        if (DESKey.decodedStrings[0].equals(this.keyType)) {
            this.key = (byte[])this.key.clone();
            this.icsfToken = null;
            this.ckdsLabel = null;
        }
        else if (DESKey.decodedStrings[9].equals(this.keyType)) {
            this.key = null;
            this.icsfToken = (byte[])this.icsfToken.clone();
            this.ckdsLabel = null;
        }
        else if (DESKey.decodedStrings[30].equals(this.keyType)) {
            this.key = null;
            this.icsfToken = null;
            this.ckdsLabel = (byte[])this.ckdsLabel.clone();
        }
        if (DESKey.debug != null) {
            DESKey.debug.exit(8192L, DESKey.className, DESKey.decodedStrings[29]);
        }
    }
    
    /**
     * Zero-fills and drops the first non-null field among key, token and label. Each form sets
     * only one of them, so that field is the one holding this key's material.
     */
    @Override
    protected void finalize() {
        if (DESKey.debug != null) {
            DESKey.debug.entry(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[7]);
        }
        if (this.key != null) {
            Arrays.fill(this.key, (byte)0);
            this.key = null;
        }
        else if (null != this.icsfToken) {
            Arrays.fill(this.icsfToken, (byte)0);
            this.icsfToken = null;
        }
        else if (null != this.ckdsLabel) {
            Arrays.fill(this.ckdsLabel, (byte)0);
            this.ckdsLabel = null;
        }
        if (DESKey.debug != null) {
            DESKey.debug.exit(Debug.TYPE_PUBLIC, DESKey.className, DESKey.decodedStrings[7]);
        }
    }
}
