package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

/**
 * This class implements an RSA public key.
 */
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable
{
    /**
     * This is the unique class identifier used by serialization.
     */
    static final long serialVersionUID = 5424059953276639461L;

    /**
     * The modulus of the RSA key.
     *
     * @serial The modulus of the RSA key
     */
    private BigInteger modulus;

    /**
     * The exponent of the RSA key.
     *
     * @serial The exponent of the RSA key
     */
    private BigInteger publicExponent;

    /**
     * The public key token.
     *
     * @serial The public key token
     */
    private byte[] token;

    /**
     * Debugging trace switch.
     */
    private static Debug debug = null;

    /**
     * For trace output.
     */
    private static String className = null;

    /**
     * Strings used by this class.
     */
    private static final String[] strings;

    /**
     * Constructor.
     * <p>
     * Creates a new RSAPublicKey(modulus, publicExponent).
     *
     * @param modulus an RSA modulus
     * @param publicExponent an RSA public exponent
     *
     * @exception InvalidKeyException If an error occurs
     *
     */
    public RSAPublicKey(BigInteger modulus,
            BigInteger publicExponent) throws InvalidKeyException, InternalError
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[15], modulus, publicExponent);
        }

        // Create a new instance of KeyPairUtils
        KeyPairUtils keyPairUtils = new KeyPairUtils();

        // Define the algorithm identifier
        algid = new AlgIdRSA();

        this.modulus = modulus;
        this.publicExponent = publicExponent;

        try
        {
            // Set the DER encoded key information using a DerOutputStream
            DerValue[] derValues = new DerValue[2];
            derValues[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            derValues[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());
            DerOutputStream derOutputStream = new DerOutputStream();

            // Using derValues then create a sequence of this data
            derOutputStream.putSequence(derValues);

            // Convert the derOutputStream to a byte array
            key = derOutputStream.toByteArray();

            // Format the key into an X509Key
            encode();
        }
        catch (IOException e)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[15], e);
            }
            throw new InvalidKeyException(strings[9] + e.getMessage());
        }

        // Perform a number of validation tests
        try
        {
            keyPairUtils.initialize(modulus.bitLength(), null, null, null);
        }
        catch (InvalidParameterException e)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[15], e);
            }
            throw new InternalError(strings[1]);
        }

        // Convert the key into a hardware key token
        token = keyPairUtils.createToken(this);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
        }
    }

    /**
     * Constructor.
     * <p>
     * Creates a new RSAPublicKey(encodedPublicKey).
     *
     * @param encodedPublicKey an RSA encoded public key
     *
     * @exception InvalidKeyException If an error occurs
     *
     */
    public RSAPublicKey(byte[] encodedPublicKey) throws InvalidKeyException, InternalError
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[15], encodedPublicKey);
        }
        // Create a new instance of KeyPairUtils
        KeyPairUtils keyPairUtils = new KeyPairUtils();

        // Format the DER encoded key information into an RSAPublicKey
        decode(encodedPublicKey);

        // Perform a number of validation tests
        try
        {
            keyPairUtils.initialize(getModulus().bitLength(), null, null, null);
        }
        catch (InvalidParameterException e)
        {
            // The key failed validation
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[15], e);
            }
            throw new InternalError(strings[12]);
        }

        // Convert the key into a hardware key token
        token = keyPairUtils.createToken(this);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
        }
    }

    /**
     * Returns the raw RSA modulus.
     *
     * @return raw RSA Modulus
     */
    @Override
    public BigInteger getModulus()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[14], modulus);
        }

        // Return the modulus to the caller
        return modulus;
    }

    /**
     * Returns the raw RSA public exponent.
     *
     * @return raw RSA public exponent
     */
    @Override
    public BigInteger getPublicExponent()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[7], publicExponent);
        }

        // Return the publicExponent to the caller
        return publicExponent;
    }

    /**
     * Returns the raw RSA public key token.
     *
     * @return RSA public key token
     */
    public byte[] getToken()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[6], token);
        }

        // Return the token to the caller
        return token;
    }

    /**
     * Returns a printable representation of an <code>RSAPublicKey</code>.
     *
     * @return a printable representation of an <code>RSAPublicKey</code>
     */
    @Override
    public String toString()
    {
        StringBuffer stringBuffer = null;

        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
        }

        // The header depends on which providers are installed
        if ((Security.getProvider(strings[17]) != null) || (Security.getProvider(strings[5]) != null))
        {
            stringBuffer = new StringBuffer(strings[17]);
        }
        else
        {
            stringBuffer = new StringBuffer(strings[13]);
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
        }

        // Place the modulus and exponent in the StringBuffer
        stringBuffer.append(strings[10]).append(strings[2]).append(modulus.toString()).append("\n")
                .append(strings[16]).append(publicExponent.toString()).append("\n");

        // Return the printable version to the caller
        return stringBuffer.toString();
    }

    /**
     * Decode and parse the DER encoded key.
     *
     * @exception InvalidKeyException If this <code>Key</code>'s encoding is bad
     *
     */
    protected void parseKeyBits() throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
        }

        try
        {
            // Get the DER sequence from key using DerInputStream()
            DerValue[] derValues = new DerInputStream(key).getSequence(2);

            // Get the modulus and exponent from the DerValues
            modulus = derValues[0].getInteger();
            publicExponent = derValues[1].getInteger();
        }
        catch (Exception e)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[8], e);
            }
            throw new InvalidKeyException(strings[11] + e.getMessage());
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
        }
    }

    static
    {
        // Decode the string table: length-prefixed segments, each XOR-masked
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 44;
        int position = -1;
        int mask = 19;
        boolean lastPart = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do
            {
                int mix;
                switch (index % 7)
                {
                    case 0:
                        mix = 176;
                        break;
                    case 1:
                        mix = 231;
                        break;
                    case 2:
                        mix = 241;
                        break;
                    case 3:
                        mix = 109;
                        break;
                    case 4:
                        mix = 238;
                        break;
                    case 5:
                        mix = 200;
                        break;
                    default:
                        mix = 130;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (mask ^ mix));
                index++;
            }
            while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength)
            {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastPart)
            {
                break;
            }

            // Continue with the second part of the table
            data = "";
            dataLength = data.length();
            segmentLength = 17;
            position = -1;
            mask = 106;
            lastPart = true;
        }
        strings = decoded;

        // Get the debug switch
        debug = Debug.getInstance(strings[4]);
        className = strings[0];
    }
}
