/*
 * Exposes a Triple DES cipher to the JCE framework as a CipherSpi in which every engine method
 * except the block size forwards to one DESKeyChecker built in the constructor. A static
 * initializer decodes a small string table, and the constructor hands two of its entries to that
 * delegate. The class keeps no cipher state of its own, so the delegate holds all mode, padding,
 * key and buffered data. Calls reach it in the order the Cipher framework makes them: mode and
 * padding, then init, then update and doFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Triple DES cipher that delegates all operations to a DESKeyChecker.
 */

public final class TDCNP extends CipherSpi {
  
  // cipher object
  private DESKeyChecker cipher;
                      
  /**
   * Filled once by the static initializer; entries 0 and 1 are the two delegate constructor
   * arguments.
   */
  private static final String[] lookupStrings;

  // Decodes the string table from an encoded block of length-prefixed segments.
  static {
    String[] strings = new String[2];
    int count = 0;
    String block = "";
    int blockLength = block.length();
    // The first segment length is fixed at nine; each later length is the char that directly
    // precedes its segment.
    char segmentLength = '\t';
    int pos = -1;
    while (true) {
      // Steps past the length char, so the first pass starts at zero and later passes start just
      // after the length char.
      pos++;
      char[] chars = block.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask cycles with period seven over the segment position, so for example index 8
        // gives 8 % 7 = 1 and mask 47; each char is then XORed with 166 ^ mask.
        switch (index % 7) {
          case 0:
            mask = 119;
            break;
          case 1:
            mask = 47;
            break;
          case 2:
            mask = 40;
            break;
          case 3:
            mask = 227;
            break;
          case 4:
            mask = 159;
            break;
          case 5:
            mask = 255;
            break;
          default:
            mask = 164;
            break;
        }
        chars[index] = (char) (chars[index] ^ (166 ^ mask));
        index++;
      } while (index < chars.length);
      // The array has two slots, so the block can hold at most two segments.
      strings[count++] = new String(chars).intern();
      // Moves past the decoded segment; if chars remain, the one there gives the next segment
      // length.
      if ((pos += segmentLength) < blockLength) {
        segmentLength = block.charAt(pos);
        continue;
      }
      break;
    }
    lookupStrings = strings;
  }

  public TDCNP() {
    // create cipher object
	try {
     // The arguments are passed in reverse table order: entry 1 first, then entry 0.
     cipher = new DESKeyChecker(lookupStrings[1], lookupStrings[0]);
	} catch (Exception e) {
		// A failure here is only printed, and the constructor still completes.
		e.printStackTrace();
	}
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException {
    cipher.engineSetMode(mode);
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
    cipher.engineSetPadding(padding);
  }
  
  protected int engineGetBlockSize() {
    // Answered here rather than by the delegate: eight bytes is the DES block size, which Triple
    // DES shares.
    return 8;
  }
  
  protected int engineGetOutputSize(int inputLen) {
    return cipher.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters(){
    return cipher.engineGetParameters();
  }
  
  /**
   * Each init overload passes the mode, key, parameters and random source through unchanged, so
   * the delegate does all key and parameter checks.
   */
  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
    throws InvalidKeyException {
    cipher.engineInit(opmode, key, random);
  }
  
  protected void engineInit(int opmode, Key key,
			    AlgorithmParameterSpec params,
			    java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(opmode, key, params, random);
  }
  
  protected void engineInit(int opmode, Key key,
			    AlgorithmParameters params,
			    java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.engineInit(opmode, key, params, random);
  }
  
  /**
   * Update calls may buffer partial blocks inside the delegate until doFinal.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset,
				int inputLen) {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset,
			     int inputLen, byte[] output,
			     int outputOffset)
    throws ShortBufferException {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  /**
   * doFinal completes the operation the delegate was last initialised for, so it must follow an
   * init call.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset,
				 int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset,
			      int inputLen, byte[] output,
			      int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, 
    BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key) {
    return cipher.engineGetKeySize(key);
  }
  
  /**
   * Wrap and unwrap use the same delegate state as encryption, so they also depend on a prior
   * init.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
    return cipher.engineWrap(key);
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			     int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
