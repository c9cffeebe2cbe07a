/*
 * Builds a JCE cipher engine that does no cryptographic work itself. It forwards every engine call
 * except the block-size query to one AESCipher, which holds all mode, key and IV state. The static
 * block runs once per class load and yields two strings kept in cipherArgs. Each constructor call
 * passes those two strings to a new AESCipher, so all instances share the strings but never a
 * delegate. As with any CipherSpi, the JCE Cipher front end must run an engineInit overload before
 * update or doFinal.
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

public final class AESCBCPKCS5Padding extends CipherSpi{
	  /**
	   * Holds exactly two strings, filled once by the static block and only read by the
	   * constructor.
	   */
	  private static final String[] cipherArgs;
	  
	  // Decodes the arguments handed to AESCipher.
	  static {
	    String[] array = new String[2];
	    int i = 0;
	    String str = "";
	    int j = str.length();
	    // The first chunk is 12 characters long; each later chunk's length is the character that
	    // directly follows the previous chunk.
	    char chunkLength = '\f';
	    int k = -1;
	    while (true) {
	      // k starts at -1, so the first pass reads from 0; on later passes this step skips the
	      // length character that k was left on.
	      k++;
	      char[] ch = str.substring(k, k + chunkLength).toCharArray();
	      int key = 138;
	      int index = 0;
	      do {
	        int mask;
	        // The mask repeats every seven characters: at index 8, 8 % 7 = 1 picks 71, and the
	        // character is XORed with 138 ^ 71 = 205.
	        switch (index % 7) {
	          case 0:
	            mask = 102;
	            break;
	          case 1:
	            mask = 71;
	            break;
	          case 2:
	            mask = 89;
	            break;
	          case 3:
	            mask = 85;
	            break;
	          case 4:
	            mask = 115;
	            break;
	          case 5:
	            mask = 232;
	            break;
	          default:
	            mask = 85;
	            break;
	        }
	        ch[index] = (char)(ch[index] ^ (key ^ mask));
	        index++;
	      } while (index < ch.length);
	      
	      // array has room for two results, so the string must hold exactly two chunks; a third
	      // would throw ArrayIndexOutOfBoundsException.
	      array[i] = new String(ch).intern();
	      i++;
	      k += chunkLength;
	      // The loop ends once k reaches or passes the end of the string, after the last chunk's
	      // characters.
	      if (k >= j) {
	        break;
	      }
	      chunkLength = str.charAt(k);
	    }
	 
	    cipherArgs = array;
	  }
  
	  private AESCipher cipher;
      public AESCBCPKCS5Padding() {
        try {
          // The arguments go in reverse array order, index 1 before index 0.
          this.cipher = new AESCipher(cipherArgs[1], cipherArgs[0]);
        } catch (Exception e) {
          // A constructor failure is only printed, leaving cipher null for the engine methods
          // below.
          e.printStackTrace();
        } 
      }
	
	  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	    this.cipher.engineSetMode(mode);
	  }
	  
	  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	    this.cipher.engineSetPadding(padding);
	  }
	  
	  /**
	   * Returns the fixed 16-byte AES block size directly instead of asking the delegate.
	   */
	  protected int engineGetBlockSize() {
		  return 16;
	  }
	  
	  protected int engineGetOutputSize(int inputLen) {
		  return cipher.engineGetOutputSize(inputLen);
	  }
	  
	  protected byte[] engineGetIV() {
		  return cipher.engineGetIV();
	  }
	  
	  protected AlgorithmParameters engineGetParameters() {
		  return cipher.engineGetParameters();
	  }
	  
	  /**
	   * All three init overloads forward unchanged, so key and parameter checks and IV handling
	   * happen inside AESCipher.
	   */
	  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		  cipher.engineInit(opmode, key, random);
	  }
	  
	  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		  cipher.engineInit(opmode, key, spec, random);
	  }
	  
	  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		  cipher.engineInit(opmode, key, params, random);
	  }
	  
	  /**
	   * Bytes the delegate buffers here stay inside it until a later update or doFinal consumes
	   * them.
	   */
	  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		  return cipher.engineUpdate(input, inputOffset, inputLen);
	  }
	  
	  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		  return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	  }
	  
	  /**
	   * doFinal ends the current operation in the delegate, and its exceptions reach the caller
	   * unchanged.
	   */
	  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		  return cipher.engineDoFinal(input, inputOffset, inputLen);
	  }
	  
	  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		  return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	  }
	  
	  protected int engineGetKeySize(Key key) {
		  return cipher.engineGetKeySize(key);
	  }
	  
	  /**
	   * Key wrapping and unwrapping run in the delegate under the mode set by the last init.
	   */
	  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		  return cipher.engineWrap(key);
	  }
	  
	  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		  return cipher.engineUnwrap(	wrappedKey,  wrappedKeyAlgorithm, wrappedKeyType);
	  }
}
