package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/** 
 * Signature engine for RSA signing of raw data with the CCA card.
 *
 * @see KeyPairUtils
 * @see RSAPrivateHWKey
 * @see RSAPublicKey
 */

public final class DatawithRSA
extends SignatureSpi
{
  /** Debug component name */
  private static String debugComponent = null;
  /** Debug object.*/
  private static Debug debug = null;

  /** initial size for crypto buffer */
  private static final int INITIAL_BUFFER_SIZE = 256;

  /** byte array to store initial crypto update data */
  private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];

  /** current size of data in buffer */
  private int bufferLength = 0;

  //** RSA form token */
  private byte[] token = null;
  //** external token */
  private byte[] externalToken = null;
  //** special token used when using external key tokens */
  private byte[] derivedToken = null;
  //** RSA public token */
  private byte[] publicToken = null;

 /** RSA algorithm indicator */
  private String algorithm = null;

  /** Constructs a Signature object and sets the algorithm indicator.
   *
   * @exception NoSuchAlgorithmException
   * @exception NoSuchProviderException
   */
  public DatawithRSA()
  throws NoSuchAlgorithmException, NoSuchProviderException
  {
    super();
    algorithm = strings[15];
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[25]);
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[25]);
    }
  }

  /**
   * Sets the specified algorithm parameter to the specified value.
   *
   * @param param the string identifier (name) of the parameter.
   *
   * @param value the parameter value.
   *
   * @exception UnsupportedOperationException always
   */
  @Override
  protected void engineSetParameter(String param, Object value)
  throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[18], param, value);
      debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[18], strings[23]);
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the value of the specified algorithm parameter.
   *
   * @param param the string name of the parameter.
   *
   * @exception UnsupportedOperationException always
   */
  @Override
  protected Object engineGetParameter(String param)
  throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[10], param);
      debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[10], strings[12]);
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Initialize signature engine for signing using the specified private key.
   *
   * @param privateKey the private key to be used.
   */
  @Override
  protected void engineInitSign(PrivateKey privateKey)
  throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[17], privateKey);
    }
    if (privateKey instanceof RSAPrivateHWKey)
    {
      // hardware private key
      token = ((RSAPrivateHWKey)privateKey).getToken();
      externalToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
      // force retry to fail or
      // new external key is created if needed
      derivedToken = null;
      bufferLength = 0;
    }
    else if (privateKey instanceof PKCS11RSAPrivateKey
             && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)privateKey).getSensitive()))
    {
      // sensitive PKCS11 Key
      PKCS11RSAPrivateKey key = (PKCS11RSAPrivateKey)privateKey;

      // verify that key is usable
      if (!KeyAttributes.getBooleanAttribute(key))
      {
        // bad key
        InvalidKeyException e = new InvalidKeyException(strings[4]);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[17], e);
          debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
        }
        throw e;
      }

      String label = KeyAttributes.getKeyLabel(key);

      if (label == null)
      {
        InvalidKeyException e = new InvalidKeyException(strings[8]);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[17], e);
          debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
        }
        throw e;
      }

      // the encoded key label serves as the token
      token = label.getBytes(StandardCharsets.ISO_8859_1);
      derivedToken = null;
      bufferLength = 0;
    }
    else if (privateKey instanceof RSAPrivateKey)
    {
      // inbound Key
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[17], strings[1]);
      }

      // convert key to a hardware key token
      try
      {
        RSAPrivateHWKey key = new RSAPrivateHWKey(privateKey.getEncoded());
        token = key.getToken();
        externalToken = null;
        derivedToken = null;
        bufferLength = 0;
      }
      catch (Exception e)
      {
        InvalidKeyException ik = new InvalidKeyException(e.getMessage(), e);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[17], e);
          debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[17], ik);
          debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
        }
        throw ik;
      }
    }
    else
    {
      // unsupported private key
      InvalidKeyException e = new InvalidKeyException(strings[13] + privateKey);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[17], e);
        debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
      }
      throw e;
    }

    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
    }

  }

  /**
   * Initialize this signature object for verification using the specified
   * public key.
   *
   * @param publicKey the public key to be used.
   */
  @Override
  protected void engineInitVerify(PublicKey publicKey)
  throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[16], publicKey);
    }

    if (publicKey instanceof RSAPublicKey)
    {
      publicToken = ((RSAPublicKey)publicKey).getToken();
      bufferLength = 0;
    }
    else if (publicKey instanceof java.security.interfaces.RSAPublicKey)
    {
      publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
      bufferLength = 0;
    }
    else
    {
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[16], strings[6] + publicKey + strings[7]);
      }
      if (debug != null)
      {
        debug.exit(Debug.TYPE_FINE, debugComponent, strings[16]);
      }
      throw new InvalidKeyException(strings[24] + publicKey);
    }

    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[16]);
    }

  }

  /**
   * Update the signature with the specified byte.
   *
   * @param input the byte to be included in the signature.
   */
  @Override
  protected void engineUpdate(byte input)
  throws SignatureException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[3], new Byte(input));
    }

    if (buffer.length == bufferLength + 1)
    {
      //buffer is nearly full, grow it
      byte temp[] = new byte[bufferLength + INITIAL_BUFFER_SIZE];
      System.arraycopy(buffer, 0, temp, 0, bufferLength);
      buffer = temp;
    }
    buffer[bufferLength++] = input;

    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[3]);
    }

  }

  /**
   * Update the signature with the specified bytes.
   *
   * @param input the buffer with the bytes to be signed or verified.
   *
   * @param offset the offset to start from in the buffer.
   *
   * @param length the number of bytes to use, starting at offset.
   */
  @Override
  protected void engineUpdate(byte[] input, int offset, int length)
  throws SignatureException
  {
    if (debug != null)
    {
      Object[] data = new Object[3];
      data[0] = input;
      data[1] = new Integer(offset);
      data[2] = new Integer(length);
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[3], data);
    }

    if (buffer.length <= bufferLength + length)
    {
      byte temp[] = new byte[bufferLength + length + INITIAL_BUFFER_SIZE];
      System.arraycopy(buffer, 0, temp, 0, bufferLength);
      buffer = temp;
    }
    System.arraycopy(input, offset, buffer, bufferLength, length);
    bufferLength += length;

    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[3]);
    }
  }

  /**
   * Sign the input using the private key.
   *
   * @return the signature bytes of the signing operation's result.
   */
  @Override
  protected byte[] engineSign()
  throws SignatureException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[19]);
    }

    byte[] signature = null;
    if (debug != null)
    {
      System.err.print(strings[22]);
      for (int i = 0; i < bufferLength; i++)
      {
        System.err.print(buffer[i] + " ");
      }
    }

    Crypto cryptoObj = new Crypto();

    try
    {

      /* perform rsa signature */
      if (derivedToken != null)
      {
        signature = cryptoObj.sign(derivedToken,
        buffer, 0, bufferLength,
        Crypto.Algorithm.RSA,
        false,
        algorithm);
      }
      else
      {
        signature = cryptoObj.sign(token,
        buffer, 0, bufferLength,
        Crypto.Algorithm.RSA,
        false,
        algorithm);
      }
    }
    catch (JCECCARuntimeException cex)
    {
      // might be old token, and have external token attached.
      // in this case signature will fail, but the external key token can be used.
      if (cex.getReturnCode() == 8 && cex.getReasonCode() == 48 && externalToken != null && token.length > 64)
      {
        // sign operation does not accept external keys.
        // we can import the external key token once and use the
        // resulting token during this session.
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[19], cex);
          debug.text(Debug.TYPE_FINE, debugComponent, strings[19], strings[9]);
          debug.text(Debug.TYPE_FINE, debugComponent, strings[19], strings[14]);
        }

        KeyPairUtils keyUtils = new KeyPairUtils();
        derivedToken = keyUtils.importExternalToken(externalToken, KeyPairUtils.KeyPairAlgorithm.RSA);

        signature = cryptoObj.sign(derivedToken,
        buffer, 0, bufferLength,
        Crypto.Algorithm.RSA,
        false,
        algorithm);
      }
      else
      {
        // unknown exception
        throw cex;
      }
    }
    bufferLength = 0;

    if (debug != null)
    {
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[19], signature);
    }
    return signature;
  }

  /**
   * Verifies the passed-in signature.
   *
   * @param sigBytes the signature bytes to be verified.
   *
   * @return true if the signature was verified, false if not.
   */
  @Override
  protected boolean engineVerify(byte[] sigBytes)
  throws SignatureException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugComponent, strings[0], sigBytes);
    }

    if (debug != null)
    {
      //build a readable dump of the data to verify
      String dataString = new String(strings[5]);
      for (int i = 0; i < bufferLength; i++)
        dataString += (buffer[i] + " ");
      debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[0], dataString);
    }

    Crypto cryptoObj = new Crypto();

    /* perform rsa verification */
    boolean valid =
    cryptoObj.verify(publicToken, buffer, 0, bufferLength, sigBytes, 0, sigBytes.length,
    Crypto.Algorithm.RSA, false, algorithm);
    bufferLength = 0;

    if (debug != null)
    {
      debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[0], strings[20] + publicToken.toString());
      debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[0], strings[11] + publicToken.length);
      debug.exit(Debug.TYPE_FINE, debugComponent, strings[0], valid);
    }

    return valid;
  }

  //this is the array used to store all internal strings
  private static final String[] strings = decode();

  // each source holds length-prefixed parts; the first part's length is given separately
  private static String[] decode()
  {
    final String[] sources = {"", ""};
    final char[] firstLengths = {'\f', '\u0016'};
    final int[] keys = {170, 37};

    String[] decoded = new String[26];
    int count = 0;

    for (int source = 0; source < sources.length; source++)
    {
      String encoded = sources[source];
      char partLength = firstLengths[source];
      int position = -1;

      while (true)
      {
        position++;
        decoded[count++] = unmask(encoded.substring(position, position + partLength), keys[source]);
        position += partLength;
        if (position >= encoded.length())
          break;
        partLength = encoded.charAt(position);
      }
    }

    debug = Debug.getInstance(decoded[2]);
    debugComponent = decoded[21];

    return decoded;
  }

  private static String unmask(String part, int key)
  {
    final int[] MASK = {178, 250, 101, 102, 165, 207, 161};

    char chars[] = part.toCharArray();
    int index = 0;
    do
    {
      chars[index] = (char)(chars[index] ^ (key ^ MASK[index % MASK.length]));
      index++;
    }
    while (index < chars.length);

    return new String(chars).intern();
  }

}
