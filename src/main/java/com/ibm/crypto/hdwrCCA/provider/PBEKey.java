/*
 * Holds a password-based secret key as 7-bit bytes taken from a PBEKeySpec, PKCS5KeySpec or
 * SecretKeySpec whose characters are all printable ASCII. The constructor checks and copies the
 * characters, and the accessors hand out clones. equals accepts any SecretKey with a compatible
 * algorithm name and equal bytes, and finalize wipes the bytes. Messages, serialized field names
 * and trace labels all come from the strings table, which the static initializer fills by
 * XOR-decoding packed chunks before any instance exists. Tracing runs only when Debug.getInstance
 * returned non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {

    private byte[] key;
    private String type;

    public PBEKey(KeySpec spec, String type)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[1], spec, type);

        // The nested tests reject a spec only when it is none of the three accepted types.
        if(!(spec instanceof PBEKeySpec))
            if(!(spec instanceof PKCS5KeySpec))
                if(!(spec instanceof SecretKeySpec))
                {
                    if(debug != null)
                        debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[8]);
                    throw new InvalidKeySpecException(strings[8]);
                }

        char ac[] = null;
        if(spec instanceof PBEKeySpec)
            ac = ((PBEKeySpec)spec).getPassword();
        if(spec instanceof PKCS5KeySpec)
            ac = ((PKCS5KeySpec)spec).getPassword();
        // SecretKeySpec bytes map one-to-one to chars through Latin-1, so the same printable-range
        // check applies and any byte above 0x7E is rejected.
        if(spec instanceof SecretKeySpec)
        {
            byte abyte0[] = ((SecretKeySpec)spec).getEncoded();
            ac = (new String(abyte0, ByteUtils.latin1Charset)).toCharArray();
        }
        if(ac == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[4]);
            throw new InvalidKeySpecException(strings[4]);
        }
        // only printable ASCII characters are accepted
        for(int j = 0; j < ac.length; j++)
            if(ac[j] < ' ' || ac[j] > '~')
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[3]);
                throw new InvalidKeySpecException(strings[3]);
            }

        // Every char that passed the check is in 0x20..0x7E, so masking with 127 keeps its value;
        // for example "ab" becomes {0x61, 0x62}.
        key = new byte[ac.length];
        for(int i = 0; i < ac.length; i++)
            key[i] = (byte)(ac[i] & 127);

        // Overwrites the password array the spec returned, so the clear characters do not stay in
        // it.
        Arrays.fill(ac, ' ');

        this.type = type;

        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
    }

    public byte[] getEncoded()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], (byte[])key.clone());
        // Returns a clone so callers cannot change the stored key.
        return (byte[])key.clone();
    }

    public String getFormat()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[12], strings[9]);
        return strings[9];
    }

    /**
     * @return the algorithm name that was passed into the constructor
     */
    public String getAlgorithm()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[19], type);
        return type;
    }

    /**
     *  A simple hash code built from the key bytes weighted by position and the lower-cased algorithm name.
     */
    public int hashCode() {
        int h = 0;
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);

        // Starting at 1 loses nothing, because key[0] would be weighted by zero. For example,
        // bytes {65, 66, 67} give h = 66*1 + 67*2 = 200. The algorithm name is lower-cased so that
        // names differing only in case hash alike, matching equalsIgnoreCase in equals.
        for (int i=1; i<key.length; i++) {
            h += key[i]*i;
        }
        int result = h ^ getAlgorithm().toLowerCase().hashCode();

        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[10], result);
        return result;
    }

    public boolean equals(Object obj)
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
        if(obj == this)
        {
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[7], true);
            return true;
        }
        if(!(obj instanceof SecretKey))
        {
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[11], false);
            return false;
        }
        SecretKey secretkey = (SecretKey)obj;
        // Rejects only when all three name tests fail. The tests are: the names are equal ignoring
        // case, the other key's upper-cased name equals strings[17], or this key's type is exactly
        // strings[17] and the other key's upper-cased name starts with it.
        if(!secretkey.getAlgorithm().equalsIgnoreCase(type) &&
                !(secretkey.getAlgorithm().toUpperCase().equals(strings[17])) &&
                    !(type.equals(strings[17])&&secretkey.getAlgorithm().toUpperCase().startsWith(strings[17])))
        {
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[14], false);
            return false;
        }
        byte abyte0[] = secretkey.getEncoded();
        boolean flag = Arrays.equals(key, abyte0);
        // Zeroes the array that getEncoded returned once the comparison is done.
        Arrays.fill(abyte0, (byte)0);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2], flag);
        return flag;
    }

    private void readObject(ObjectInputStream o)
        throws IOException, ClassNotFoundException
    {
        if(debug != null)
            debug.entry(8192L, className, strings[13], o);
        ObjectInputStream.GetField getfield = o.readFields();
        // Fields are looked up by names from the table, so a serialized form must use those names.
        // The array is cloned so this key does not share the one the stream produced.
        key = (byte[])getfield.get(strings[15], null);
        key = (byte[])key.clone();
        type = (String)getfield.get(strings[16], null);

        // A stream without the type field gets strings[17] as its algorithm.
        if(type == null) {
            type = strings[17];
        }
        if(debug != null) {
            debug.exit(8192L, className, strings[13]);
        }
    }

    protected void finalize() {
        if(debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
        }
        if (key != null) {
            // Wipes the bytes before dropping the reference.
            Arrays.fill(key, (byte)0);
            key = null;
        }
        if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
        }
    }

    static final long serialVersionUID = 6550714301310581595L;
    private static Debug debug = null;
    private static String className;
    private static final String[] strings;
    static {
        String[] decoded = new String[21];
        // The second block starts at the index the first block returned, so the table fills
        // without gaps.
        int count = decodeBlock(decoded, 0, "", '&', 18);
        decodeBlock(decoded, count, "", '\f', 37);
        strings = decoded;
        // debug may be null, and every trace call checks for that.
        debug = Debug.getInstance(strings[20]);
        className = strings[0];
    }

    /**
     * Splits a blob of length-prefixed chunks, decodes each chunk and stores it
     * in the table starting at the given index. Returns the next free index.
     */
    private static int decodeBlock(String[] table, int index, String blob, int firstLength, int seed)
    {
        int length = blob.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            table[index++] = decode(blob.substring(pos, pos + chunkLength), seed);
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            // After the first chunk, each chunk's length is the code of the single char before it,
            // and that char is skipped.
            chunkLength = blob.charAt(pos);
            pos++;
        }
    }

    private static String decode(String s, int seed)
    {
        int[] mask = {1, 230, 236, 102, 176, 89, 206};
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            // The XOR value depends on the position with period 7. For example, with seed 18 the
            // chars at i=0 and i=7 are both XORed with 18^1 = 19. Interning makes equal results
            // share one String instance.
            chars[i] = (char)(chars[i] ^ (seed ^ mask[i % 7]));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
