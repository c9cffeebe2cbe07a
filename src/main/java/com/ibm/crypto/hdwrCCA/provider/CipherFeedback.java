/*
 * Wraps an inner block cipher and chains its blocks: on encryption each plaintext block is XORed
 * with the register before the inner cipher encrypts it, and that ciphertext becomes the next
 * register, while decryption runs the inner cipher's decrypt and XORs its output with the
 * register. setCipher must run first, since it fixes blockSize and allocates the register and
 * scratch buffer. init then loads an IV, random or taken from a parameter spec, into the register
 * and initialises the inner cipher, and reset rewinds the register to that IV. Messages, the mode
 * name and the debug handle come from a string table built once in the static initialiser.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedback extends SymmetricCipher implements FeedbackCipher {
   /**
    * IV last loaded by init; reset copies it back into the register.
    */
   private byte[] iv = null;
   /**
    * Chaining value: the IV before the first block, afterwards the previous ciphertext block.
    */
   private byte[] register;
   /**
    * Scratch block holding the XOR result before encryption, or the inner cipher's output before
    * the XOR in decryption.
    */
   private byte[] buffer;
   private SymmetricCipher cipher;
   /**
    * Stays -1 until setCipher accepts a cipher.
    */
   private int blockSize = -1;
   private static final String feedbackName;
   private static Debug debug;
   private static String debugTag;
   private static final String[] messages;

   @Override
   public String getFeedback() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[0]);
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[0], feedbackName);
      }
      return feedbackName;
   }

   void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[14], cipher);
      }
      // blockSize is assigned inside the test, so a cipher reporting a non-positive size still
      // overwrites the field before the exception; a null cipher leaves it unchanged.
      if (cipher != null && (blockSize = cipher.getBlockSize()) > 0) {
         this.cipher = cipher;
         buffer = new byte[blockSize];
         register = new byte[blockSize];
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[14]);
         }
         return;
      }
      if (debug != null) {
         debug.text(Debug.TYPE_PUBLIC, debugTag, messages[14], messages[4]);
      }
      throw new NoSuchAlgorithmException(messages[4]);
   }

   @Override
   int getBlockSize() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[16]);
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[16], new Integer(blockSize));
      }
      return blockSize;
   }

   @Override
   public byte[] getIV() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[8]);
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[8], iv);
      }
      return iv;
   }

   @Override
   void init(Key keyval) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[15], keyval);
      }
      // The inner cipher is initialised before the IV is drawn, so a rejected key throws before iv
      // or the register change.
      cipher.init(keyval);
      SecureRandom rnd = null;
      try {
         // Prefers the generator named in the string table and falls back to the default
         // SecureRandom when that algorithm is unavailable.
         rnd = SecureRandom.getInstance(messages[10]);
      } catch (NoSuchAlgorithmException e) {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[15], e);
         }

         rnd = new SecureRandom();
      }

      // The random IV is exactly one block long, so the copy into the register always fits.
      iv = new byte[blockSize];
      rnd.nextBytes(iv);
      System.arraycopy(iv, 0, register, 0, blockSize);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[15]);
      }
   }

   @Override
   void init(Key keyval, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[15], keyval, spec);
      }
      // Accepted specs are IvParameterSpec with an 8- or 16-byte IV, and RC5ParameterSpec or
      // RC2ParameterSpec with an 8-byte IV; any other spec, null included, throws
      // InvalidAlgorithmParameterException.
      if (spec != null && spec instanceof IvParameterSpec) {
         IvParameterSpec ivSpec = (IvParameterSpec)spec;
         iv = ivSpec.getIV();
         if (iv == null) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[13]);
            }
            throw new InvalidAlgorithmParameterException(messages[13]);
         } else if (iv.length != 8 && iv.length != 16) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[13]);
            }
            throw new InvalidAlgorithmParameterException(messages[13]);
         } else {
            System.arraycopy(iv, 0, register, 0, blockSize);
            // With an IvParameterSpec only the key reaches the inner cipher, whereas the RC5 and
            // RC2 branches also pass the spec on.
            cipher.init(keyval);
         }
      } else if (spec != null && spec instanceof RC5ParameterSpec) {
         RC5ParameterSpec rc5Params = (RC5ParameterSpec)spec;
         iv = rc5Params.getIV();
         if (iv == null) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[17]);
            }
            throw new InvalidAlgorithmParameterException(messages[9]);
         } else if (iv.length != 8) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[17]);
            }
            throw new InvalidAlgorithmParameterException(messages[9]);
         } else {
            System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(keyval, spec);
         }
      } else {
         if (spec == null || !(spec instanceof RC2ParameterSpec)) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[6]);
            }
            throw new InvalidAlgorithmParameterException(messages[6]);
         }

         RC2ParameterSpec rc2Params = (RC2ParameterSpec)spec;
         iv = rc2Params.getIV();
         if (iv == null) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[5]);
            }
            throw new InvalidAlgorithmParameterException(messages[9]);
         }

         if (iv.length != 8) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugTag, messages[15], messages[5]);
            }
            throw new InvalidAlgorithmParameterException(messages[9]);
         }

         System.arraycopy(iv, 0, register, 0, blockSize);
         cipher.init(keyval, spec);
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[15]);
      }
   }

   @Override
   public void reset() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[7]);
      }
      // Requires a prior init, since iv is null until then; after this the next block is chained
      // from the IV again, as if no data had been processed.
      System.arraycopy(iv, 0, register, 0, blockSize);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[7]);
      }
   }

   @Override
   void encrypt(byte[] src, int offset, int length, byte[] dst, int off) throws IllegalBlockSizeException {
      int upto = offset + length;
      if (debug != null) {
         Object[] object = new Object[]{src, new Integer(offset), new Integer(length), dst, new Integer(off)};
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[12], object);
      }

      // The loop advances a whole block at a time, so length is expected to be a multiple of
      // blockSize; for example blockSize 8, offset 0 and length 16 give two passes covering
      // src[0..7] and src[8..15].
      while(offset < upto) {
         for(int i = 0; i < blockSize; ++i) {
            buffer[i] = (byte)(src[i + offset] ^ register[i]);
         }

         // Each source block is fully consumed into buffer before dst is written, and the register
         // is read back from dst afterwards, so src and dst may be the same array.
         cipher.encrypt(buffer, 0, blockSize, dst, off);
         System.arraycopy(dst, off, register, 0, blockSize);
         offset += blockSize;
         off += blockSize;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[12]);
      }
   }

   @Override
   void decrypt(byte[] src, int offset, int length, byte[] dst, int off) throws IllegalBlockSizeException {
      byte[] cipherData = null;
      int upto = offset + length;
      if (debug != null) {
         Object[] object = new Object[]{src, new Integer(offset), new Integer(length), dst, new Integer(off)};
         debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[2], object);
      }

      // When output starts at or less than one block before the input in the same array, writing a
      // plaintext block would overwrite ciphertext still needed for the register; for example,
      // with blockSize 8 and offset equal to off, dst[off..off+7] replaces the very block that
      // must become the next register. A full copy of src is therefore taken and the register is
      // read from it.
      if (src == dst && offset >= off && offset - off < blockSize) {
         cipherData = (byte[])src.clone();
      }

      while(offset < upto) {
         // Decrypting into buffer rather than dst keeps src intact until the XOR step.
         cipher.decrypt(src, offset, blockSize, buffer, 0);

         for(int i = 0; i < blockSize; ++i) {
            dst[i + off] = (byte)(buffer[i] ^ register[i]);
         }

         // The register takes the ciphertext block just processed, not the plaintext, so the next
         // block is chained the same way encrypt chained it.
         if (cipherData == null) {
            System.arraycopy(src, offset, register, 0, blockSize);
         } else {
            System.arraycopy(cipherData, offset, register, 0, blockSize);
         }

         offset += blockSize;
         off += blockSize;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[2]);
      }
   }

   // Decodes the string table: two packed strings, each a run of length-prefixed parts
   // XOR-masked with a per-part key and a 7-entry positional mask.
   static {
      String[] tempMessages = new String[18];
      int messageIndex = 0;
      String messageString = "";
      int messageOffset = ""
            .length();
      int messageLength = 11;
      int position = -1;
      int key = 74;
      boolean secondPart = false;

      while (true) {
         ++position;
         char[] messageChars = messageString.substring(position, position + messageLength).toCharArray();
         int messageChar = 0;
         do {
            int mask;
            switch (messageChar % 7) {
               case 0:
                  mask = 210;
                  break;
               case 1:
                  mask = 25;
                  break;
               case 2:
                  mask = 64;
                  break;
               case 3:
                  mask = 97;
                  break;
               case 4:
                  mask = 73;
                  break;
               case 5:
                  mask = 88;
                  break;
               default:
                  mask = 144;
            }
            messageChars[messageChar] = (char)(messageChars[messageChar] ^ (key ^ mask));
            ++messageChar;
         } while (messageChar < messageChars.length);

         tempMessages[messageIndex++] = new String(messageChars).intern();
         position += messageLength;
         // Within one packed string, the character after each part gives the length of the next
         // part.
         if (position < messageOffset) {
            messageLength = messageString.charAt(position);
            continue;
         }
         // After the first packed string is exhausted, the loop restarts once on the second with a
         // new key and first-part length, then stops.
         if (!secondPart) {
            messageString = "";
            messageOffset = ""
                  .length();
            messageLength = '\f';
            position = -1;
            key = 213;
            secondPart = true;
            continue;
         }
         break;
      }

      // The mode name, debug instance and debug tag are all taken from the decoded table, so the
      // table must be filled before these assignments.
      messages = tempMessages;
      feedbackName = messages[11];
      debug = Debug.getInstance(messages[1]);
      debugTag = messages[3];
   }
}
