/*
 * Derives a secret key from a password by hashing the password bytes joined with a salt, then
 * rehashing the result, and exposes it through the SecretKey interface. The constructor checks and
 * copies the password. It then picks deriveKey or unknownFunctionKey by the spec's function name,
 * and fails with InvalidKeySpecException when either yields null. getEncoded packs the key with
 * all its inputs into DER items, and equals compares those encodings, while hashCode mixes key,
 * salt, counts and the lower-cased function name. Messages, traced method names and provider names
 * all come from the strings table filled in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Instances hold the derived key and the raw password bytes until finalize zeroes them; getEncoded
 * and equals read both.
 */
class PKCS5DerivedKey
    implements SecretKey
{

    private byte[] salt;
    private int iCount;
    private int keyLen;
    /**
     * Derived key, exactly keyLen bytes taken from the front of the final digest; non-null once
     * the constructor returns.
     */
    private byte[] key;
    private String algorithm;
    static final long serialVersionUID = 463050993315590179L;
    /**
     * Password as bytes, one per char; it is also written out by getEncoded.
     */
    private byte pwd[];
    private String encrFunction;
    /**
     * Provider name tried first in deriveKey; set per instance from the strings table at the start
     * of construction.
     */
    private String IBM_PROVIDER;
    private static Debug debug;
    private static String className;
    public PKCS5DerivedKey(PKCS5DerivedKeySpec spec)
        throws InvalidKeySpecException
    {
        char password[] = null;
        int i = 0;
        IBM_PROVIDER = strings[15];
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11], spec);
        password = spec.getPassword();
        // Each char must lie in the printable ASCII range 0x20 to 0x7E; a tab or an accented
        // letter rejects the whole spec before any bytes are copied.
        for(i = 0; i < password.length; i++)
            if(password[i] < ' ' || password[i] > '~')
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[8]);
                throw new InvalidKeySpecException(strings[8]);
            }

        pwd = new byte[password.length];
        // Every char passed the range check, so masking with 0x7f leaves its value unchanged, e.g.
        // 'A' (0x41) becomes byte 0x41.
        for(i = 0; i < password.length; i++)
            pwd[i] = (byte)(password[i] & 0x7f);

        // Overwrites the char array returned by the spec with spaces once the bytes are taken.
        Arrays.fill(((char []) (password)), ' ');
        salt = spec.getSalt();
        iCount = spec.getIterationCount();
        keyLen = spec.getKeyLength();
        encrFunction = spec.getEncryptionFunction();
        algorithm = null;
        // Only three function names lead to derivation; any other name goes to unknownFunctionKey,
        // which returns null, so the spec is rejected below.
        if(encrFunction.equals(strings[7]) || encrFunction.equals(strings[17]) || encrFunction.equals(strings[13]))
            key = deriveKey();
        else
            key = unknownFunctionKey();
        if(key == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[6]);
            throw new InvalidKeySpecException(strings[6]);
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
    }

    private byte[] deriveKey()
    {
        if(debug != null)
            debug.entry(8192L, className, strings[14]);
        byte numBytes[] = new byte[pwd.length + salt.length];
        System.arraycopy(((Object) (pwd)), 0, ((Object) (numBytes)), 0, pwd.length);
        System.arraycopy(((Object) (salt)), 0, ((Object) (numBytes)), pwd.length, salt.length);
        MessageDigest hashAlg = null;
        try
        {
            // If no provider called IBM_PROVIDER is installed, the alternate provider name from
            // the table is asked instead; a missing algorithm in either case falls into the catch.
            if(Security.getProvider(IBM_PROVIDER) == null)
                hashAlg = MessageDigest.getInstance(encrFunction, strings[21]);
            else
                hashAlg = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        }
        catch(Exception e)
        {
            if(debug != null)
                debug.exception(8192L, className, strings[14], e);
            try
            {
                // Last resort: any installed provider supplying this digest name; if that also
                // fails the method returns null and the constructor throws.
                hashAlg = MessageDigest.getInstance(encrFunction);
            }
            catch(Exception ex)
            {
                if(debug != null)
                {
                    debug.exception(8192L, className, strings[14], e);
                    debug.exit(8192L, className, strings[16], null);
                }
                return null;
            }
        }
        // Round one hashes the password bytes followed by the salt.
        hashAlg.update(numBytes);
        byte result[] = hashAlg.digest();
        // Each further round hashes the previous digest alone, giving iCount rounds in total; with
        // iCount 3 the result is H(H(H(pwd||salt))), and an iCount of 0 or 1 still gives one
        // round. digest() resets the engine, so each round starts fresh.
        for(int i = 1; i < iCount; i++)
        {
            hashAlg.update(result);
            result = hashAlg.digest();
        }

        Arrays.fill(((byte []) (numBytes)), (byte)0);
        byte key[] = new byte[keyLen];
        // Keeps the first keyLen bytes; keyLen must not exceed the digest length, or arraycopy
        // throws IndexOutOfBoundsException, e.g. 20 bytes asked of a 16-byte digest.
        System.arraycopy(((Object) (result)), 0, ((Object) (key)), 0, keyLen);
        if(debug != null)
            debug.exit(8192L, className, strings[2]);
        return key;
    }

    private byte[] unknownFunctionKey()
    {
        if(debug != null)
        {
            debug.entry(8192L, className, strings[4]);
            debug.exit(8192L, className, strings[4], null);
        }
        return null;
    }

    /**
     * Zeroes key and pwd and drops the references; salt is left as it is.
     */
    protected void finalize()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
        if(key != null)
        {
            Arrays.fill(((byte []) (key)), (byte)0);
            key = null;
        }
        if(pwd != null)
        {
            Arrays.fill(((byte []) (pwd)), (byte)0);
            pwd = null;
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);
    }

    /**
     * Writes six DER items one after another: key, pwd and salt as OCTET STRINGs, iCount and
     * keyLen as INTEGERs, then the function name as a PrintableString. An IOException makes the
     * method return null.
     */
    public byte[] getEncoded()
    {
        DerOutputStream dos = new DerOutputStream();
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
        try
        {
            dos.putOctetString(key);
            dos.putOctetString(pwd);
            dos.putOctetString(salt);
            dos.putInteger(BigInteger.valueOf(iCount));
            dos.putInteger(BigInteger.valueOf(keyLen));
            dos.putPrintableString(encrFunction);
        }
        catch(IOException e)
        {
            if(debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[19], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[19], null);
            }
            return null;
        }
        byte wrap[] = dos.toByteArray();
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
        return wrap;
    }

    public String getAlgorithm()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[10], null);
        }
        return null;
    }

    public String getEncryptionFunction()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[3], new String(encrFunction));
        }
        return new String(encrFunction);
    }

    /**
     * Unlike getEncoded, returns only the derived key bytes, as a copy, so callers cannot alter
     * this instance's key.
     */
    public byte[] getEncodedKey()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
        }
        return (byte[])key.clone();
    }

    public String getFormat()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[18], strings[20]);
        }
        return strings[20];
    }

    public int hashCode()
    {
        int i = 0;
        int retval = 0;
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
        // Weights each byte by its index starting at 1, so byte 0 adds nothing; bytes are signed,
        // e.g. key {9, -2, 3} gives -2*1 + 3*2 = 4.
        for(i = 1; i < key.length; i++)
            retval += key[i] * i;

        for(i = 1; i < salt.length; i++)
            retval += salt[i] * i;

        retval ^= iCount;
        retval ^= keyLen;
        // Lower-casing makes function names that differ only in case hash alike.
        retval ^= getEncryptionFunction().toLowerCase().hashCode();
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0], retval);
        return retval;
    }

    public boolean equals(Object o)
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[22], o);
        if(o == this)
        {
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[22], true);
            return true;
        }
        if(!(o instanceof SecretKey))
        {
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[22], false);
            return false;
        }
        // Equality is by DER encoding, so it holds only for a key whose getEncoded output matches
        // byte for byte, password and parameters included.
        byte encoded[] = ((SecretKey)o).getEncoded();
        boolean e = Arrays.equals(getEncoded(), encoded);
        // The other key's encoding is zeroed after the comparison because it carries key material.
        Arrays.fill(((byte []) (encoded)), (byte)0);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[22], e);
        return e;
    }

    private static final String strings[];

    /**
     * Each decoded chunk is interned and stored in order in as. After a chunk, the char at the
     * current offset gives the next chunk's length, and the loop's offset++ steps past it. When
     * the first block is used up, the loop restarts once with the second block, using starting
     * length 10 and key 178.
     */
    static 
    {
        // Decodes the packed string table: two blocks of length-prefixed chunks,
        // each character XORed with a block key and a 7-entry rotating mask.
        String as[] = new String[23];
        int k = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 8;
        int offset = -1;
        int blockKey = 6;
        boolean secondBlock = false;
        while(true)
        {
            offset++;
            char chars[] = packed.substring(offset, offset + chunkLength).toCharArray();
            int j = 0;
            do
            {
                int mask;
                switch(j % 7)
                {
                case 0:
                    mask = 103;
                    break;

                case 1:
                    mask = 53;
                    break;

                case 2:
                    mask = 48;
                    break;

                case 3:
                    mask = 203;
                    break;

                case 4:
                    mask = 189;
                    break;

                case 5:
                    mask = 120;
                    break;

                default:
                    mask = 93;
                    break;
                }
                // The XOR key for each char is blockKey XORed with the mask chosen by the char's
                // position modulo 7 within its chunk.
                chars[j] = (char)(chars[j] ^ (blockKey ^ mask));
                j++;
            } while(j < chars.length);
            as[k++] = new String(chars).intern();
            offset += chunkLength;
            if(offset < packedLength)
            {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if(secondBlock)
                break;
            packed = "";
            packedLength = "".length();
            chunkLength = 10;
            offset = -1;
            blockKey = 178;
            secondBlock = true;
        }

        strings = as;
        // debug and className read the table, so they must be assigned only after strings is set.
        debug = Debug.getInstance(strings[12]);
        className = strings[1];
    }
}
