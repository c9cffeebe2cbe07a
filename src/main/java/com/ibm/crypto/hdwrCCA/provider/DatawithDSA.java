/*
 * Implements a DSA signature engine for the Java Signature framework. It collects every message
 * byte in memory, then passes them all in one call to Crypto, together with a key token, to sign
 * or verify. engineInitSign or engineInitVerify runs first: each sets the state, takes the token
 * from the key and empties the buffer. engineUpdate calls append to a growing byte array.
 * engineSign or engineVerify then hands the collected bytes to a new Crypto instance and resets
 * the length, so the initialised key can be reused. Parameters are not supported, and all tracing
 * goes through an optional Debug instance set up in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DatawithDSA extends SignatureSpi {

   private static final int STATE_UNINITIALIZED = 0;
   private static final int STATE_SIGN = 1;
   private static final int STATE_VERIFY = 2;
   /**
    * Holds one of the STATE_ constants: the init methods set it to sign or verify, and toString
    * uses it as an index into stateNames.
    */
   private int state = 0;
   private static final String messages[];
   private static final String[] stateNames;
   /**
    * Key token taken from the private key given to engineInitSign and passed to Crypto.sign.
    */
   private byte[] signToken;
   /**
    * Key token taken from the public key given to engineInitVerify and passed to Crypto.verify.
    */
   private byte[] verifyToken;
   private static final int DEFAULT_BUFFER_SIZE = 256;
   /**
    * Count of valid bytes at the start of buffer; both init methods and each sign or verify reset
    * it to zero, while the array keeps its size.
    */
   private int bufferLength = 0;
   /**
    * Starts at DEFAULT_BUFFER_SIZE bytes and is replaced by a larger copy when an update needs
    * more room.
    */
   private byte[] buffer = new byte[256];
   /**
    * Stays null when Debug.getInstance returns none, which is why every trace call is guarded.
    */
   private static Debug debug;
   private static String debugClassName;

   public DatawithDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[5]);
      }
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[5]);
      }
   }

   protected Object engineGetParameter(String param) throws UnsupportedOperationException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[13], param);
         debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[13], messages[12]);
      }
      throw new UnsupportedOperationException();
   }

   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[14], key);
      }
      // Only the provider's hardware private key type supplies the token that Crypto.sign needs;
      // any other key is rejected before the state changes.
      if (!(key instanceof DSAPrivateHWKey)) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[14], messages[17] + key + messages[8]);
         }
         throw new InvalidKeyException(messages[3] + key);
      } else {
         state = 1;
         DSAPrivateHWKey key1 = (DSAPrivateHWKey) key;
         signToken = key1.getToken();
         // Dropping buffered bytes here means data passed before re-initialising is never signed.
         bufferLength = 0;
         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, messages[14]);
         }
      }
   }

   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[10], key);
      }
      // The provider's own key class gives its token directly; a standard DSA public key of
      // another class is rebuilt from its encoded form so its token can be taken the same way.
      if (key instanceof DSAPublicKey) {
         DSAPublicKey key1 = (DSAPublicKey) key;
         state = 2;
         verifyToken = key1.getToken();
         bufferLength = 0;
      } else if (key instanceof java.security.interfaces.DSAPublicKey) {
         java.security.interfaces.DSAPublicKey key1 = (java.security.interfaces.DSAPublicKey) key;
         DSAPublicKey key2 = new DSAPublicKey(key1.getEncoded());
         state = 2;
         verifyToken = key2.getToken();
         bufferLength = 0;
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[17] + key + messages[9]);
         }
         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
         }
         // A rejected key leaves the state and token as they were.
         throw new InvalidKeyException(messages[4] + key);
      }
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
      }
   }

   protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[6], param, value);
         debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[6], messages[15]);
      }
      // Parameters are never accepted; both parameter methods only trace and then throw.
      throw new UnsupportedOperationException();
   }

   protected byte[] engineSign() throws SignatureException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[1]);
      }
      Crypto crypto = new Crypto();
      // The whole message, bytes 0 to bufferLength of buffer, is signed in one call with the DSA
      // algorithm.
      byte[] signature = crypto.sign(signToken, buffer, 0, bufferLength, Crypto.Algorithm.DSA, false, new String());
      // Resetting the length lets the same initialised engine sign another message without calling
      // init again.
      bufferLength = 0;
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[1], signature);
      }
      return signature;
   }

   protected void engineUpdate(byte value) throws SignatureException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[21], new Byte(value));
      }
      // Grows one byte early: with a 256-byte buffer holding 255 bytes the test matches, so a
      // 511-byte array is made, 255 bytes are copied, and the new byte lands at index 255.
      if (buffer.length == bufferLength + 1) {
         byte[] newBuffer = new byte[bufferLength + 256];
         System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
         buffer = newBuffer;
      }
      buffer[bufferLength] = value;
      bufferLength++;
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[21]);
      }
   }

   protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
      if (debug != null) {
         Object params[] = {input, new Integer(offset), new Integer(length)};
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[21], params);
      }
      // Example: with 200 of 256 bytes used and a 100-byte input, 300 is at least 256, so a
      // 556-byte array is allocated, leaving 256 spare bytes after the new data.
      if (buffer.length <= bufferLength + length) {
         byte[] newBuffer = new byte[bufferLength + length + 256];
         System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
         buffer = newBuffer;
      }
      // After any growth the buffer has room for length more bytes, so this copy stays in bounds
      // for a valid offset and length.
      System.arraycopy(input, offset, buffer, bufferLength, length);
      bufferLength += length;
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[21]);
      }
   }

   protected boolean engineVerify(byte[] signature) throws SignatureException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[11], signature);
      }
      Crypto crypto = new Crypto();
      // The full signature array is checked against all buffered bytes with the token saved by
      // engineInitVerify.
      boolean result = crypto.verify(verifyToken, buffer, 0, bufferLength, signature, 0, signature.length, Crypto.Algorithm.DSA, false, new String());
      bufferLength = 0;
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[11], new Boolean(result));
      }
      return result;
   }

   public String toString() {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugClassName, messages[20]);
      }
      StringBuffer text = new StringBuffer(128);
      text.append(messages[7]);
      // stateNames is ordered to match the STATE_ values 0, 1 and 2.
      text.append(stateNames[state]);
      text.append(')');
      // An uninitialised engine returns here, skipping both the exit trace and the trailing
      // newline.
      if (state == STATE_UNINITIALIZED) {
         return text.toString();
      }
      text.append("\n");
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugClassName, messages[20], text.toString());
      }
      return text.toString();
   }

   static {
      // Decodes the packed message table: two packed parts, each a run of length-prefixed chunks
      String i18nstrings[] = new String[22];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      int chunkLength = 4;
      int position = -1;
      // Each part has its own starting chunk length and key; lastPart marks the second part so the
      // loop ends after it.
      int key = 97;
      boolean lastPart = false;
      while (true) {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask cycles through seven values by position within the chunk and is combined
            // with the part's key for each character.
            switch (index % 7) {
               case 0:
                  mask = 177;
                  break;
               case 1:
                  mask = 98;
                  break;
               case 2:
                  mask = 139;
                  break;
               case 3:
                  mask = 165;
                  break;
               case 4:
                  mask = 90;
                  break;
               case 5:
                  mask = 141;
                  break;
               default:
                  mask = 254;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         i18nstrings[count++] = new String(chars).intern();
         // The character after a chunk gives the length of the next one; when a part is used up,
         // the loop either ends or switches to the second part.
         if ((position += chunkLength) < packedLength) {
            chunkLength = packed.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         packed = "";
         packedLength = "".length();
         chunkLength = 8;
         position = -1;
         key = 40;
         lastPart = true;
      }
      // messages entries follow the order in which chunks are decoded, the first part before the
      // second.
      messages = i18nstrings;
      stateNames = new String[] { i18nstrings[19], i18nstrings[0], i18nstrings[2] };
      // Entry 18 names the Debug instance, and entry 16 is the class name passed to every trace
      // call.
      debug = Debug.getInstance(i18nstrings[18]);
      debugClassName = i18nstrings[16];
   }
}
