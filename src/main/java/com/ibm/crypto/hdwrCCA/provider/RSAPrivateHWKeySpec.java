package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * This class specifies an RSA private key with its associated parameters.
 * <p>
 * See {@link java.security.spec.KeySpec KeySpec} and
 * {@link java.security.spec.RSAPrivateKeySpec RSAPrivateKeySpec} for more information about key
 * specifications.
 *
 * @see java.security.spec.KeySpec
 * @see java.security.spec.RSAPrivateKeySpec
 * @see java.security.KeyFactory KeyFactory
 */
public class RSAPrivateHWKeySpec implements KeySpec
{
    /**
     * Debugging trace switch.
     */
    private static Debug debug = null;

    /**
     * For trace output.
     */
    private static String className = null;

    /**
     * Private key token.
     */
    private byte[] token;

    /**
     * Private key attributes.
     */
    private RSAKeyHWAttributes attributes = null;

    /**
     * Strings used by this class.
     */
    private static final String[] strings;

    /**
     * Constructor.
     * <p>
     * Creates a new RSAPrivateHWKeySpec(token, keyFormat).
     *
     * @param theToken an RSA private key token
     * @param keyFormat an RSA key format
     * @exception NullPointerException if <code>theToken</code> is null.
     */
    public RSAPrivateHWKeySpec(byte[] theToken, byte keyFormat)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4], theToken, new Byte(keyFormat));
        }

        token = (byte[]) theToken.clone();

        // If keyFormat is not 0, 1 or 2 then set it to 2
        if ((keyFormat != 0) && (keyFormat != 1) && (keyFormat != 2))
        {
            keyFormat = 2;
        }

        // Create a new RSAKeyHWAttributes with the default protection method
        attributes = new RSAKeyHWAttributes(keyFormat, (byte) 4);

        if (debug != null)
        {
            debug.exit(8192L, className, strings[4]);
        }
    }

    /**
     * Constructor.
     * <p>
     * Creates a new RSAPrivateHWKeySpec(token, keyFormat, protectionMethod).
     *
     * @param theToken an RSA private key token
     * @param keyFormat an RSA key format
     * @param protectionMethod an RSA key protection method
     * @exception NullPointerException if <code>theToken</code> is null.
     */
    public RSAPrivateHWKeySpec(byte[] theToken,
            byte keyFormat,
            byte protectionMethod)
    {
        if (debug != null)
        {
            Object objectRay[] =
                { theToken, new Byte(keyFormat), new Byte(protectionMethod) };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4], objectRay);
        }

        token = (byte[]) theToken.clone();

        // If keyFormat is not 0, 1 or 2 then set it to 2
        if ((keyFormat != 0) && (keyFormat != 1) && (keyFormat != 2))
        {
            keyFormat = 2;
        }

        // If protectionMethod is not 3 or 4 then set it to 4
        if ((protectionMethod != 3) && (protectionMethod != 4))
        {
            protectionMethod = 4;
        }

        // Create a new RSAKeyHWAttributes(keyFormat, protectionMethod)
        attributes = new RSAKeyHWAttributes(keyFormat, protectionMethod);

        if (debug != null)
        {
            debug.exit(8192L, className, strings[4]);
        }
    }

    /**
     * Returns the RSA private key token.
     *
     * @return RSA private key token
     */
    public byte[] getToken()
    {
        if (debug != null)
        {
            debug.exit(8192L, className, strings[0]);
            debug.exit(8192L, className, strings[0], token.clone());
        }

        // Return the RSA Private Key Token
        return (byte[]) token.clone();
    }

    /**
     * The RSA key attributes of the token.
     *
     * @return RSAKeyHWAttributes
     */
    public RSAKeyHWAttributes getAttributes()
    {
        if (debug != null)
        {
            debug.exit(8192L, className, strings[2]);
            debug.exit(8192L, className, strings[2], attributes);
        }

        // Return the RSA Private Key Attributes
        return attributes;
    }

    /**
     * Static constructor.
     */
    static
    {
        // Decode the string table: length-prefixed segments, each XOR-masked
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 8;
        int position = -1;
        int mask = 250;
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
                        mix = 98;
                        break;
                    case 1:
                        mix = 177;
                        break;
                    case 2:
                        mix = 45;
                        break;
                    case 3:
                        mix = 209;
                        break;
                    case 4:
                        mix = 112;
                        break;
                    case 5:
                        mix = 213;
                        break;
                    default:
                        mix = 196;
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
            segmentLength = 9;
            position = -1;
            mask = 244;
            lastPart = true;
        }
        strings = decoded;

        // Get the debug switch
        debug = Debug.getInstance(strings[3]);
        className = strings[1];
    }
}
