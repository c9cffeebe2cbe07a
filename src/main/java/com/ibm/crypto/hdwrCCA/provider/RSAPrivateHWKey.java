/*
 * Represents an RSA private key that is held as a byte label, and optionally an external key
 * token, rather than as RSA numbers. The label is wrapped as a DER OCTET STRING inside a SEQUENCE
 * and stored in the inherited PrivateKeyInfo key field, alongside an RSA algorithm id. A key built
 * from an encoded form is parsed into an RSA key spec, passed to RSAKeyFactory, and the resulting
 * hardware key's label, token, attributes and key bytes are copied. After destroy() zeroes the
 * arrays, the state-reading methods that check isDestroyed() throw IllegalStateException. The RSA
 * component getters always throw UnsupportedOperationException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.security.auth.DestroyFailedException;

/**
 * The inherited algid and key fields are set by the constructors, and encode() runs only after
 * both are in place.
 */
public final class RSAPrivateHWKey
  extends PrivateKeyInfo
  implements RSAPrivateCrtKey, Serializable
{
  static final long serialVersionUID = 4391380867216055006L;
  /**
   * Private copy of the label, which is also the content of the DER OCTET STRING in key; destroy()
   * zeroes it and sets it to null.
   */
  private byte[] keyLabel;
  /**
   * Stays null unless the package-private constructor gets a non-null token or the encoded-key
   * constructor copies one from the generated key.
   */
  private byte[] externalKeyToken = null;
  
  /**
   * Built fresh from the caller's type and usage, so the caller's attributes object is never
   * shared with this key.
   */
  private RSAKeyHWAttributes keyAttribs = null;
  /**
   * Set only by destroy() and never cleared, so a destroyed key cannot be reused.
   */
  private boolean hasBeenDestroyed = false;
  
  /**
   * Every trace call is wrapped in a null check, so a null instance turns tracing off.
   */
  private static Debug debug;
  
  private static String className;
  
  /**
   * Holds the messages and method names used for tracing and exceptions; entries are fixed by
   * their position.
   */
  private static final String[] stringTable;
  
  static
  {
    // Decodes the packed string table: two packed blocks, each holding
    // length-prefixed chunks that are XOR-masked with a per-block key.
    String[] strings = new String[57];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 7;
    int index = -1;
    int blockKey = 98;
    boolean secondBlock = false;
    for (;;)
    {
      index++;
      String chunk = packed.substring(index, index + chunkLength);
      char[] chars = chunk.toCharArray();
      int position = 0;
      do
      {
        int mask;
        switch (position % 7)
        {
        case 0: 
          mask = 58;
          break;
        case 1: 
          mask = 160;
          break;
        case 2: 
          mask = 65;
          break;
        case 3: 
          mask = 204;
          break;
        case 4: 
          mask = 244;
          break;
        case 5: 
          mask = 152;
          break;
        default: 
          mask = 205;
        }
        // Besides the per-block key, the mask cycles through seven values according to the
        // character's position within its chunk.
        chars[position] = ((char)(chars[position] ^ (blockKey ^ mask)));
        position++;
      } while (position < chars.length);
      // Entries are stored in decoding order across both blocks, so a chunk's place in that order
      // is its index in stringTable.
      strings[(count++)] = new String(chars).intern();
      index += chunkLength;
      if (index < packedLength)
      {
        chunkLength = packed.charAt(index);
        continue;
      }
      // Only two blocks exist, so the loop stops once the second block runs out.
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 17;
      index = -1;
      blockKey = 241;
    }
    stringTable = strings;
    // These must follow the stringTable assignment, because both read entries from it.
    debug = Debug.getInstance(stringTable[1]);
    className = stringTable[50];
  }
  
  /**
   * Clones the label so later changes to the caller's array do not reach the key, then encodes
   * SEQUENCE { OCTET STRING label } into key. A null label or attributes causes a
   * NullPointerException before any encoding happens.
   */
  public RSAPrivateHWKey(byte[] label, RSAKeyHWAttributes attributes)
    throws InvalidKeyException
  {
    keyLabel = ((byte[])label.clone());
    
    keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(), attributes.getKeyUsage());
    
    algid = new AlgIdRSA();
    try
    {
      DerValue[] values = new DerValue[1];
      // Tag byte 4 is the DER universal tag for OCTET STRING.
      values[0] = new DerValue((byte)4, keyLabel);
      
      DerOutputStream stream = new DerOutputStream();
      stream.putSequence(values);
      
      // key must hold the label encoding before encode() runs.
      key = stream.toByteArray();
      
      encode();
    }
    catch (IOException ioException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], ioException);
      }
      // Any encoding failure surfaces as InvalidKeyException, with the IOException message
      // appended to a fixed prefix.
      throw new InvalidKeyException(stringTable[54] + ioException.getMessage());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[36]);
    }
  }
  
  /**
   * Same encoding as the public constructor, but also keeps a copy of an optional external token;
   * a null token leaves externalKeyToken null.
   */
  RSAPrivateHWKey(byte[] label, byte[] keyToken, RSAKeyHWAttributes attributes)
    throws InvalidKeyException
  {
    keyLabel = ((byte[])label.clone());
    if (keyToken != null) {
      externalKeyToken = ((byte[])keyToken.clone());
    }
    keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(), attributes.getKeyUsage());
    
    algid = new AlgIdRSA();
    try
    {
      DerValue[] values = new DerValue[1];
      values[0] = new DerValue((byte)4, keyLabel);
      
      DerOutputStream stream = new DerOutputStream();
      stream.putSequence(values);
      
      key = stream.toByteArray();
      
      encode();
    }
    catch (IOException ioException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], ioException);
      }
      throw new InvalidKeyException(stringTable[54] + ioException.getMessage());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[36]);
    }
  }
  
  /**
   * Expects an outer SEQUENCE whose third element is an OCTET STRING holding the RSA key SEQUENCE,
   * as in the PKCS#8 layout. The key's fields are taken from the key RSAKeyFactory generates, not
   * from the parsed values.
   */
  protected RSAPrivateHWKey(byte[] encodedKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[36]);
    }
    try
    {
      RSAPrivateCrtKeySpec crtKeySpec = null;
      RSAPrivateHWKey generatedKey = null;
      
      DerInputStream outerStream = new DerInputStream(encodedKey);
      DerValue[] outerSequence = outerStream.getSequence(encodedKey.length);
      
      byte[] octetString = outerSequence[2].getOctetString();
      DerInputStream innerStream = new DerInputStream(octetString);
      
      DerValue[] keySequence = innerStream.getSequence(octetString.length);
      // With nine elements, index 0 is a version that is skipped. Indices 1 through 8 fill
      // RSAPrivateCrtKeySpec in order: modulus, public exponent, private exponent, p, q, dP, dQ
      // and CRT coefficient.
      if (keySequence.length == 9)
      {
        crtKeySpec = new RSAPrivateCrtKeySpec(keySequence[1].getInteger(), keySequence[2].getInteger(), keySequence[3].getInteger(), keySequence[4].getInteger(), keySequence[5].getInteger(), keySequence[6].getInteger(), keySequence[7].getInteger(), keySequence[8].getInteger());
        
        // If the factory returns another key type, the cast throws ClassCastException, which the
        // generic catch below turns into InvalidKeyException.
        generatedKey = (RSAPrivateHWKey)new RSAKeyFactory().engineGeneratePrivate(crtKeySpec);
      }
      else if (keySequence.length == 2)
      {
        // A two-element sequence is read as modulus and private exponent, with no version element
        // first.
        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(keySequence[0].getInteger(), keySequence[1].getInteger());
        
        generatedKey = (RSAPrivateHWKey)new RSAKeyFactory().engineGeneratePrivate(keySpec);
      }
      else
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, stringTable[36], stringTable[14] + keySequence.length);
        }
        // This InvalidKeyException is not an IOException, so the catch (Exception) below catches
        // it and rethrows with the stringTable[32] message instead of this one.
        throw new InvalidKeyException(stringTable[46]);
      }
      // getToken and getExternalKeyToken return clones, so this key owns its own arrays.
      keyLabel = generatedKey.getToken();
      
      externalKeyToken = generatedKey.getExternalKeyToken();
      
      keyAttribs = new RSAKeyHWAttributes(generatedKey.getType(), generatedKey.getUsage());
      
      // Takes the generated key's DER key bytes, so parseKeyBits would recover the same label.
      key = generatedKey.getKeyBytes();
    }
    catch (IOException ioException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], ioException);
      }
      // Malformed DER raises IOException here. A structural failure such as an outer sequence with
      // fewer than three elements throws ArrayIndexOutOfBoundsException and lands in the generic
      // catch instead.
      throw new InvalidKeyException(stringTable[46]);
    }
    catch (Exception exception)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], exception);
      }
      throw new InvalidKeyException(stringTable[32]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[36]);
    }
  }
  
  /**
   * Maps key type 0, 1 and 2 to their own format names and any other type value to a default.
   * Throws IllegalStateException once the key is destroyed.
   */
  @Override
  public String getFormat()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[49]);
    }
    IllegalStateException exception;
    if (true == isDestroyed())
    {
      exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[49], exception);
      }
      throw exception;
    }
    String str = null;
    switch (getType())
    {
    case 0: 
      str = stringTable[39];
      break;
    case 1: 
      str = stringTable[13];
      break;
    case 2: 
      str = stringTable[18];
      break;
    default: 
      str = stringTable[0];
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[49], str);
    }
    return str;
  }
  
  /**
   * Returns a copy of the label bytes, not the PKCS#8 DER built into key by the constructors.
   */
  @Override
  public byte[] getEncoded()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[34]);
    }
    IllegalStateException exception;
    if (true == isDestroyed())
    {
      exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], exception);
      }
      throw exception;
    }
    byte[] token = getToken();
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34], token);
    }
    return token;
  }
  
  /**
   * Returns a clone, so callers cannot change the stored label; the result is null only when
   * keyLabel is null.
   */
  public byte[] getToken()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[43]);
    }
    IllegalStateException exception;
    if (true == isDestroyed())
    {
      exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[43], exception);
      }
      throw exception;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[43], keyLabel);
    }
    return keyLabel != null ? (byte[])keyLabel.clone() : null;
  }
  
  /**
   * Allowed only for type 0; any other type gets InvalidKeyException. Bytes are decoded as Latin-1
   * so each byte becomes one char, e.g. bytes 0x41 0x42 give "AB".
   */
  public String getLabelString()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[8]);
    }
    IllegalStateException destroyedException;
    if (true == isDestroyed())
    {
      destroyedException = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[8], destroyedException);
      }
      throw destroyedException;
    }
    InvalidKeyException invalidKeyException;
    if (getType() != 0)
    {
      invalidKeyException = new InvalidKeyException(stringTable[40]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[8], invalidKeyException);
        
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[8]);
      }
      throw invalidKeyException;
    }
    String str = new String(keyLabel, ByteUtils.latin1Charset);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[8], str);
    }
    return str;
  }
  
  /**
   * Returns a clone of the token, or null when the key was built without one.
   */
  public byte[] getExternalKeyToken()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[19]);
    }
    IllegalStateException exception;
    if (true == isDestroyed())
    {
      exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[19], exception);
      }
      throw exception;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[19], externalKeyToken);
    }
    return externalKeyToken != null ? (byte[])externalKeyToken.clone() : null;
  }
  
  /**
   * Emits no entry or exit trace, only an exception trace. getFormat, getLabelString and
   * deletePKDSEntry all depend on it.
   */
  public byte getType()
  {
    if (true == isDestroyed())
    {
      IllegalStateException exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[51], exception);
      }
      throw exception;
    }
    return keyAttribs.getKeyType();
  }
  
  /**
   * Like getType, this reads the copied attributes and refuses to work after destroy.
   */
  public byte getUsage()
  {
    if (true == isDestroyed())
    {
      IllegalStateException exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[41], exception);
      }
      throw exception;
    }
    return keyAttribs.getKeyUsage();
  }
  
  /**
   * The object holds no RSA numbers, only a label. This and the six getters below throw
   * unconditionally, before or after destroy, without checking the destroyed state.
   */
  @Override
  public BigInteger getModulus()
    throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[12]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[12], stringTable[17]);
    }
    throw new UnsupportedOperationException(stringTable[42]);
  }
  
  @Override
  public BigInteger getPrivateExponent()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[28]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[28], stringTable[45]);
    }
    throw new UnsupportedOperationException(stringTable[3]);
  }
  
  @Override
  public BigInteger getPublicExponent()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[48]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[48], stringTable[35]);
    }
    throw new UnsupportedOperationException(stringTable[4]);
  }
  
  @Override
  public BigInteger getPrimeP()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[27]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[31]);
    }
    throw new UnsupportedOperationException(stringTable[38]);
  }
  
  @Override
  public BigInteger getPrimeQ()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[21]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[21], stringTable[22]);
    }
    throw new UnsupportedOperationException(stringTable[33]);
  }
  
  @Override
  public BigInteger getPrimeExponentP()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[47]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[47], stringTable[7]);
    }
    throw new UnsupportedOperationException(stringTable[11]);
  }
  
  @Override
  public BigInteger getPrimeExponentQ()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[30]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[30], stringTable[15]);
    }
    throw new UnsupportedOperationException(stringTable[25]);
  }
  
  @Override
  public BigInteger getCrtCoefficient()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[55]);
      debug.text(Debug.TYPE_PUBLIC, className, stringTable[55], stringTable[10]);
    }
    throw new UnsupportedOperationException(stringTable[29]);
  }
  
  /**
   * Picks the first prefix if either of two providers is registered with Security, and the second
   * prefix otherwise. It then appends the label as encoded by BufferEncoder; the exit trace is
   * written before the string is built.
   */
  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[20]);
    }
    IllegalStateException exception;
    if (true == isDestroyed())
    {
      exception = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[20], exception);
      }
      throw exception;
    }
    String prefix = null;
    if ((Security.getProvider(stringTable[23]) != null) || (Security.getProvider(stringTable[52]) != null)) {
      prefix = new String(stringTable[23]);
    } else {
      prefix = new String(stringTable[16]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[20]);
    }
    BufferEncoder encoder = new BufferEncoder();
    String encodedLabel = encoder.encodeBuffer(keyLabel);
    
    return prefix + stringTable[53] + encodedLabel + "\n";
  }
  
  /**
   * Reverses the constructor encoding: the content of the outer DER value must be exactly one
   * OCTET STRING. For example, key 30 05 04 03 a b c yields a 3-byte label with nothing left; any
   * extra trailing bytes are rejected.
   */
  protected void parseKeyBits()
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[56]);
    }
    IllegalStateException destroyedException;
    if (true == isDestroyed())
    {
      destroyedException = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[56], destroyedException);
      }
      throw destroyedException;
    }
    try
    {
      DerValue value = new DerValue(key);
      
      keyLabel = value.getData().getOctetString();
      if (value.getData().available() != 0) {
        throw new IOException(stringTable[5]);
      }
    }
    catch (Exception exception)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[56], exception);
      }
      // Every failure, including the trailing-data check above, is rethrown as a plain IOException
      // that keeps only the message.
      throw new IOException(exception.getMessage());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[56]);
    }
  }
  
  /**
   * Checks run in order: destroyed state, then type 0, then a token length of at most 64 bytes.
   * For example, a 65-byte token gets RuntimeException and KeyPairUtils is never called.
   */
  public void deletePKDSEntry()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[37]);
    }
    if (true == isDestroyed())
    {
      IllegalStateException destroyedException = new IllegalStateException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[37], destroyedException);
      }
      throw destroyedException;
    }
    InvalidKeyException invalidKeyException;
    if (getType() != 0)
    {
      invalidKeyException = new InvalidKeyException(stringTable[9]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[37], invalidKeyException);
        
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37]);
      }
      throw invalidKeyException;
    }
    byte[] token = getToken();
    if (token.length <= 64)
    {
      KeyPairUtils.deletePKDSEntry(token);
    }
    else
    {
      RuntimeException runtimeException = new RuntimeException(stringTable[6]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[37], runtimeException);
        
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37]);
      }
      throw runtimeException;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37]);
    }
  }
  
  /**
   * Zeroes each array in place before dropping the reference, so the bytes do not stay in memory.
   * A second call finds both fields null and only sets the flag again. keyAttribs is kept, and the
   * shown code never throws DestroyFailedException.
   */
  @Override
  public void destroy()
    throws DestroyFailedException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[2]);
    }
    if (null != keyLabel)
    {
      for (int i = 0; i < keyLabel.length; i++) {
        keyLabel[i] = 0;
      }
      keyLabel = null;
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, stringTable[2], stringTable[44]);
      }
    }
    if (null != externalKeyToken)
    {
      for (int i = 0; i < externalKeyToken.length; i++) {
        externalKeyToken[i] = 0;
      }
      externalKeyToken = null;
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, stringTable[2], stringTable[26]);
      }
    }
    hasBeenDestroyed = true;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[2]);
    }
  }
  
  /**
   * Has no destroyed check of its own, so it stays callable after destroy(); the guarded methods
   * call it first.
   */
  @Override
  public boolean isDestroyed()
  {
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[2], "" + hasBeenDestroyed);
    }
    return hasBeenDestroyed;
  }
}
