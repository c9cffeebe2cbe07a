package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * This class implements the MD5withRSA signature algorithm.
 */
public final class MD5withRSA extends SignatureSpi
{
    private static Debug debug;
    private static String debugName = null;
    private byte[] token = null, externalKeyToken = null,
                    importedToken = null, verifyToken = null;
    private MessageDigest digest = null;
    private String hashName = null;

    /**
     * Constructs a new MD5withRSA.
     */
    public MD5withRSA() throws RuntimeException
    {
        hashName = strings[10];
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[5]);
        }
        try
        {
            if (Security.getProvider(strings[20]) != null) {
                    this.digest = MessageDigest.getInstance(strings[14], strings[20]);
            } else {
                if (Security.getProvider(strings[17]) != null) {
                        this.digest = MessageDigest.getInstance(strings[14], strings[17]);
                } else {
                        this.digest = MessageDigest.getInstance(strings[14], strings[11]);
                }
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                    strings[5], nsae);
            }
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                    strings[5], nspe);
            }
            throw new RuntimeException(nspe.getMessage());
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[5]);
        }
    }   // end constructor

    /**
     * Always throws UnsupportedOperationException, since the MD5withRSA
     * SignatureSpi implementation does not support any parameters.
     */
    @Override
    protected void engineSetParameter(String param, Object value)
        throws UnsupportedOperationException
    {
        if (debug != null)
        {
            Object args[] = {param, value};

            debug.entry(Debug.TYPE_FINE, debugName, strings[1], args);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[1], strings[7]);
        }
        throw new UnsupportedOperationException(strings[7]);
    }

    /**
     * Always throws UnsupportedOperationException, since the MD5withRSA
     * SignatureSpi implementation does not support any parameters.
     */
    @Override
    protected Object engineGetParameter(String param)
        throws UnsupportedOperationException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[18], param);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[18], strings[19]);
        }
        throw new UnsupportedOperationException(strings[6]);
    }   // end method

    /**
     * Initializes this signature object with a private key to be used
     * for signature generation.
     *
     * @param privateKey   The private key to be used for signature
     * generation.
     *
     * @exception   InvalidKeyException   If the key is invalid.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[26], privateKey);
        }

        // Is the key a 'RSAPrivateHWKey' ?  If so then we can get the
        // keytoken.
        if (privateKey instanceof RSAPrivateHWKey)
        {
            token = ((RSAPrivateHWKey)privateKey).getToken();
            externalKeyToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
            importedToken = null;
            digest.reset();
        } // is this a PKCS#11 sensitive key ?
        else if ( (privateKey instanceof PKCS11RSAPrivateKey)
          && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)privateKey).getSensitive()) )
        {
            // Sensitive keys are used by their label.
            if (!KeyAttributes.getBooleanAttribute((PKCS11RSAPrivateKey)privateKey))
            {
                InvalidKeyException ike = new InvalidKeyException(strings[3]);

                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], ike);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                }
                throw ike;
            }

            String alabel = KeyAttributes.getKeyLabel((PKCS11RSAPrivateKey)privateKey);
            if (alabel == null) {
                InvalidKeyException ike = new InvalidKeyException(strings[2]);

                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], ike);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                }
                throw ike;
            }

            token = alabel.getBytes(StandardCharsets.ISO_8859_1);
            importedToken = null;
            digest.reset();
        }
        // Is the key a 'RSAPrivateKey' ?  If so then build a hardware
        // key from its encoding.
        else if (privateKey instanceof RSAPrivateKey)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[26], strings[21]);
            }
            try
            {
                token = (new RSAPrivateHWKey(privateKey.getEncoded())).getToken();
                externalKeyToken = null;
                importedToken = null;
                digest.reset();
            }
            catch (Exception e)
            {
                InvalidKeyException ike = new InvalidKeyException(
                                            e.getMessage(), e);

                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName,
                                    strings[26], e);
                    debug.exception(Debug.TYPE_PUBLIC, debugName,
                                    strings[26], ike);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                }
                throw ike;
            }
        }
        else
        {
            InvalidKeyException ike = new InvalidKeyException(strings[12] +
                                                              privateKey);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugName,
                                strings[26], ike);
                debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
            }
            throw ike;
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
        }
    }   // end method

    /**
     * Initializes this signature object with a public key to be used
     * for signature verification.
     *
     * @param publicKey   The public key to be used for signature
     * verification.
     *
     * @exception   InvalidKeyException   If the key is invalid.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[25], publicKey);
        }

        // Is the key a 'RSAPublicKey' ?  If so then we can just get the
        // associated token.
        if (publicKey instanceof RSAPublicKey)
        {
            verifyToken = ((RSAPublicKey)publicKey).getToken();
            digest.reset();
        }
        else if (publicKey instanceof java.security.interfaces.RSAPublicKey)
        {
            verifyToken = new RSAPublicKey(
                publicKey.getEncoded()).getToken();
            digest.reset();
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[25], strings[8] + publicKey +
                          strings[24]);
                debug.exit(Debug.TYPE_FINE, debugName, strings[25]);
            }
            throw new InvalidKeyException(strings[0] + publicKey);
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[25]);
        }
    }   // end method

    /**
     * Updates the data to be signed or verified by a byte.
     *
     * @param b   The byte to use to update the bytes to be digested.
     */
    @Override
    protected void engineUpdate(byte b)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName,
                        strings[22], new Byte(b));
        }

        digest.update(b);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[22]);
        }
    }   // end method

    /**
     * Updates the data to be signed or verified with the passed-in
     * array of bytes.
     *
     * @param data   The input buffer to be signed or verified, starting
     *               from offset for as many bytes as len specifies.
     * @param offset   The offset into the input buffer for the data
     *                 to be signed or verified.
     * @param len   The number of bytes to be signed or verified.
     */
    @Override
    protected void engineUpdate(byte[] data, int offset, int len)
    {
        if (debug != null)
        {
            Object[] obj = {data, new Integer(offset), new Integer(len)};

            debug.entry(Debug.TYPE_FINE, debugName, strings[22], obj);
        }

        digest.update(data, offset, len);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[22]);
        }   // end if
    }   // end method

    /**
     * Returns the signature bytes of all the data updated.
     *
     * @return   raw bytes of the signature.
     */
    @Override
    protected byte[] engineSign() throws SignatureException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[15]);
        }

        // Sign the message digest with our private key.
        byte[] digestedMessage = digest.digest();
        byte[] signatureBytes;
        Crypto signObj = new Crypto();
        try
        {
            if (importedToken != null)
                signatureBytes = signObj.sign(importedToken, digestedMessage,
                    0, digestedMessage.length, Crypto.Algorithm.RSA, true,
                    hashName);
            else
                signatureBytes = signObj.sign(token, digestedMessage,
                    0, digestedMessage.length, Crypto.Algorithm.RSA, true,
                    hashName);
        }
        catch (JCECCARuntimeException e) {
            // On return code 8 with reason code 48, import the external
            // key token if present and sign again with it.
            // Otherwise rethrow whatever the error condition was.
            if ((e.getReturnCode() == 8) && (e.getReasonCode() == 48)
                && (externalKeyToken != null) && (token.length > 64)) {

                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName,
                                    strings[15], e);
                    debug.text(Debug.TYPE_FINE, debugName, strings[15],
                        strings[13]);
                    debug.text(Debug.TYPE_FINE, debugName, strings[15],
                        strings[16]);
                }

                KeyPairUtils kpu = new KeyPairUtils();

                importedToken = kpu.importExternalToken(externalKeyToken,
                    KeyPairUtils.KeyPairAlgorithm.RSA);

                signatureBytes = signObj.sign(importedToken,
                    digestedMessage, 0, digestedMessage.length,
                    Crypto.Algorithm.RSA, true, hashName);
            }
            else
                throw e;
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName,
                       strings[15], signatureBytes);
        }

        return signatureBytes;
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param signature   The signature to be verified.
     *
     * @return   true if the signature was verified, false if not.
     */
    @Override
    protected boolean engineVerify(byte[] signature)
        throws SignatureException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[9], signature);
        }

        // Verify the message digest with the specified public key token.
        byte[] digestedMessage = digest.digest();
        boolean verifyValue = new Crypto().verify(verifyToken, digestedMessage,
            0, digestedMessage.length, signature, 0, signature.length,
            Crypto.Algorithm.RSA, true, hashName);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName,
                       strings[9], new Boolean(verifyValue));
        }

        return verifyValue;
    }   // end method

    private static final java.lang.String[] strings;

    // static initializers: decodes the string table
    static
    {
        java.lang.String[] s = new java.lang.String[27];
        int count = 0;

        java.lang.String encoded = "";
        int encodedLength = encoded.length();
        int partLength = 22;
        int pos = -1;
        int key = 209;
        boolean secondPart = false;
        for (;;)
        {
            char chars[] = encoded.substring(++pos, pos + partLength).toCharArray();
            int index = 0;
            do
            {
                chars[index] = (char) (chars[index] ^ (key ^ (new int[] {
                    92, 12, 46, 22, 222, 108, 5
                })[index % 7]));
                index++;
            } while (index < chars.length);

            s[count++] = (new java.lang.String(chars)).intern();

            if ((pos += partLength) < encodedLength)
            {
                partLength = encoded.charAt(pos);
            }
            else if (!secondPart)
            {
                encoded = "";
                encodedLength = encoded.length();
                partLength = 16;
                pos = -1;
                key = 33;
                secondPart = true;
            }
            else
            {
                break;
            }
        }
        strings = s;
        debug = Debug.getInstance(strings[4]);
        debugName = strings[23];
    }
}
