/*
 * A CipherSpi that sends every engine call to one DESCipher built in its constructor, except
 * engineGetBlockSize, which answers 8 itself. Mode, padding, key, IV and buffered input all live
 * in the delegate. Callers therefore follow the usual Cipher order of setting mode and padding,
 * then init, then update and doFinal, and the delegate enforces that order. The static initializer
 * fills the two-entry string table whose strings become the DESCipher constructor arguments. That
 * table exists before any instance is created.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi
{
  /**
   * Holds all cipher state; each DCNP instance owns exactly one delegate.
   */
  private DESCipher cipher;
  private static final String[] strings;

  public DCNP()
  {
    try
    {
      // Both table entries go to the delegate, which decides the cipher it implements from them.
      this.cipher = new DESCipher(strings[0], strings[1]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    // Mode names are checked by the delegate, which may throw NoSuchAlgorithmException for an
    // unsupported one.
    this.cipher.engineSetMode(mode);
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
    // Padding names are checked by the delegate, which may throw NoSuchPaddingException.
    this.cipher.engineSetPadding(padding);
  }

  @Override
  protected int engineGetBlockSize()
  {
    // A constant 8 bytes regardless of mode, padding or key; the delegate is not consulted here.
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    // The result depends on bytes already buffered and on the padding held by the delegate, so it
    // can change between update calls.
    return this.cipher.engineGetOutputSize(inputLen);
  }

  @Override
  protected byte[] engineGetIV()
  {
    // Whether an IV exists depends on the mode and init call given to the delegate.
    return this.cipher.engineGetIV();
  }

  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    return this.cipher.engineGetParameters();
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // All three init overloads pass through unchanged, so key and parameter checks and their
    // exceptions come from the delegate.
    this.cipher.engineInit(opmode, key, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, paramSpec, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, params, random);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    // Bytes that do not fill a block stay buffered in the delegate until a later update or
    // doFinal.
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    // ShortBufferException is raised by the delegate when output from outputOffset is too small.
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    // Padding errors and incomplete blocks surface here as BadPaddingException or
    // IllegalBlockSizeException.
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected int engineGetKeySize(Key key) {
    // The key-size rule belongs to the delegate.
    return this.cipher.engineGetKeySize(key);
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    // Wrapping requires the delegate to have been initialized in wrap mode.
    return this.cipher.engineWrap(key);
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    // The unwrapped key's type and algorithm come from the caller's arguments, and the delegate
    // builds the key.
    return this.cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  // Decodes the class's string table: length-prefixed segments, each XOR-masked with the key.
  static
  {
    // The string table has exactly two entries, both used as constructor arguments.
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int length = "".length();
    int segmentLength = 3;
    int key = 150;
    int pos = -1;
    while (true)
    {
      pos++;
      char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0:
          mask = 32;
          break;
        case 1:
          mask = 52;
          break;
        case 2:
          mask = 225;
          break;
        case 3:
          mask = 237;
          break;
        case 4:
          mask = 119;
          break;
        case 5:
          mask = 52;
          break;
        default:
          mask = 227;
          break;
        }
        // XOR with key ^ mask, with mask cycling through seven values by index.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      }
      while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += segmentLength;
      if (pos < length)
      {
        // The character after a segment is the next segment's length; pos++ at the loop top skips
        // it.
        segmentLength = data.charAt(pos);
      }
      else
      {
        break;
      }
    }
    strings = decoded;
  }
}
