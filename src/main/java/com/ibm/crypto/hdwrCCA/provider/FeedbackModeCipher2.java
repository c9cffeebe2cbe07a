/*
 * Implements a cipher-feedback stream mode on top of a block cipher. Each step encrypts a shift
 * register with the attached cipher, XORs that output with the data, and feeds the resulting
 * ciphertext back into the register. The caller first passes a cipher to attachCipher, which sizes
 * the register and keystream buffers and clamps the feedback width. One of the init methods then
 * keys that cipher and loads the IV into the register. After that, encrypt and decrypt carry the
 * register from call to call, and reset reloads it from the IV.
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

class FeedbackModeCipher2
  extends SymmetricCipher
  implements FeedbackCipher
{
  /**
   * Returned by getFeedback; it is set from the string table at the end of the static block.
   */
  private static final String feedbackMode;

  /**
   * Used only in its encrypt direction: both encrypt and decrypt produce keystream by encrypting
   * the register.
   */
  private SymmetricCipher cipher;

  /**
   * Kept so reset can restore the register; it is null until an init method runs.
   */
  private byte[] iv = null;

  /**
   * One block of cipher output per step; allocated in attachCipher.
   */
  private byte[] keystream;

  /**
   * Stays -1 until attachCipher stores the attached cipher's block size.
   */
  private int blockSize = -1;

  /**
   * Bytes of ciphertext shifted into the register per step. The default 8 gives full-block
   * feedback with an 8-byte block cipher.
   */
  private int feedbackBytes = 8;

  /**
   * Input block for each keystream step; it holds the IV after init and the most recent ciphertext
   * after that.
   */
  private byte[] register = null;

  private static Debug debug;
  private static String className;
  private static final String[] strings;

  FeedbackModeCipher2()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
    }
  }

  /**
   * Sets the feedback width in bytes. It must be positive, since encrypt and decrypt divide by it.
   * Larger values are clamped in attachCipher, so 16 with an 8-byte block becomes 8.
   */
  FeedbackModeCipher2(int paramInt)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0], 
        new Integer(paramInt));
    }
    this.feedbackBytes = paramInt;
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
  }

  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[9], feedbackMode);
    }
    return feedbackMode;
  }

  @Override
  public byte[] getIV()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[8], this.iv);
    }
    return this.iv;
  }

  void attachCipher(SymmetricCipher paramSymmetricCipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[10], 
        paramSymmetricCipher);
    }

    // The assignment inside the condition stores blockSize even when a non-positive size is then
    // rejected.
    if ((paramSymmetricCipher == null) || ((this.blockSize = paramSymmetricCipher.getBlockSize()) <= 0)) {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[7]);
      throw new NoSuchAlgorithmException(strings[7]);
    }
    this.cipher = paramSymmetricCipher;
    this.keystream = new byte[this.blockSize];
    this.register = new byte[this.blockSize];
    // Clamping keeps blockSize - feedbackBytes from going negative, so the register shift in
    // encrypt and decrypt stays in bounds.
    if (this.feedbackBytes > this.blockSize) {
      this.feedbackBytes = this.blockSize;
    }
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
  }

  @Override
  int getBlockSize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[16], 
        new Integer(this.blockSize));
    }
    return this.blockSize;
  }

  /**
   * Reports the width in bits, so a 1-byte feedback gives 8.
   */
  int getFeedbackBits()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17], 
        new Integer(this.feedbackBytes * 8));
    }
    return this.feedbackBytes * 8;
  }

  @Override
  void init(Key paramKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[14], paramKey);
    }
    // Needs attachCipher to have run first, because both cipher and register are set there.
    this.cipher.init(paramKey);

    SecureRandom localSecureRandom = null;
    try
    {
      localSecureRandom = SecureRandom.getInstance(strings[12]);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[14], 
          localNoSuchAlgorithmException);
      }

      // If the named generator is unavailable, the default SecureRandom supplies the IV instead.
      localSecureRandom = new SecureRandom();
    }

    // A fresh random IV of one block is loaded into the register; getIV exposes it for the
    // matching decrypt.
    this.iv = new byte[this.blockSize];
    localSecureRandom.nextBytes(this.iv);

    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[14]);
  }

  @Override
  void init(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[14], paramKey, 
        paramAlgorithmParameterSpec);
    }

    if ((paramAlgorithmParameterSpec != null) && 
      ((paramAlgorithmParameterSpec instanceof IvParameterSpec))) {
      IvParameterSpec localIvParameterSpec = (IvParameterSpec)paramAlgorithmParameterSpec;

      this.iv = localIvParameterSpec.getIV();

      // Only 8- or 16-byte IVs pass, whatever the attached cipher's block size is.
      if ((this.iv == null) || (
        (this.iv.length != 8) && (this.iv.length != 16))) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[14], strings[5]);
        throw new InvalidAlgorithmParameterException(strings[5]);
      }

      // arraycopy reads blockSize bytes, so the IV must be at least one block long.
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);

      // Only the key is passed here, while the RC5 and RC2 branches forward the whole spec, which
      // carries that cipher's own parameters.
      this.cipher.init(paramKey);
    }
    else if ((paramAlgorithmParameterSpec != null) && 
      ((paramAlgorithmParameterSpec instanceof RC5ParameterSpec))) {
      this.iv = ((RC5ParameterSpec)paramAlgorithmParameterSpec).getIV();

      // RC5 needs exactly an 8-byte IV.
      if ((this.iv == null) || (this.iv.length != 8)) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[14], strings[1]);
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.cipher.init(paramKey, paramAlgorithmParameterSpec);
    }
    else if ((paramAlgorithmParameterSpec != null) && 
      ((paramAlgorithmParameterSpec instanceof RC2ParameterSpec)))
    {
      this.iv = ((RC2ParameterSpec)paramAlgorithmParameterSpec).getIV();

      // A null IV and a wrong length are checked separately but raise the same exception message.
      if (this.iv == null) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[14], strings[1]);
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      if (this.iv.length != 8) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[14], strings[1]);
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.cipher.init(paramKey, paramAlgorithmParameterSpec);
    }
    else {
      // A null spec or any other spec type is rejected; unlike init(Key), this path never makes a
      // random IV.
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[14], strings[4]);
      }

      throw new InvalidAlgorithmParameterException(strings[4]);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[14]);
  }

  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
    }
    // Restarts the feedback chain from the IV. It needs a prior init, since iv is null before
    // that.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
  }

  @Override
  void encrypt(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[13], 
        new Object[] { paramArrayOfByte1, new Integer(paramInt1), new Integer(paramInt2), paramArrayOfByte2, new Integer(paramInt3) });
    }

    // i is how many old register bytes survive each step; 0 means full-block feedback.
    int i = this.blockSize - this.feedbackBytes;
    int j = paramInt1 + paramInt2;
    // k counts whole feedback segments and m counts leftover bytes. For example, 20 bytes with
    // feedbackBytes 8 gives k = 2 and m = 4.
    int k = paramInt2 / this.feedbackBytes;
    int m = paramInt2 % this.feedbackBytes;
    int n;
    if (i == 0)
    {
      while (k > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (n = 0; n < this.blockSize; n++) {
          // Each ciphertext byte goes to the output and the register together. The input byte is
          // read before the write, so working in place at the same offset still works.
          paramArrayOfByte2[(n + paramInt3)] = (this.register[n] = (byte)(this.keystream[n] ^ paramArrayOfByte1[(n + paramInt1)]));
        }

        paramInt1 += this.feedbackBytes;
        paramInt3 += this.feedbackBytes;
        k--;
      }

      // A partial tail replaces only the first m register bytes.
      if (m > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (n = 0; n < m; n++)
          paramArrayOfByte2[(n + paramInt3)] = (this.register[n] = (byte)(this.keystream[n] ^ paramArrayOfByte1[(n + paramInt1)]));
      }
    }
    else
    {
      while (k > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        // Shifts the register left by feedbackBytes. With an 8-byte block and 1-byte feedback,
        // bytes 1..7 move to 0..6 and the new ciphertext byte lands at index 7.
        System.arraycopy(this.register, this.feedbackBytes, this.register, 
          0, i);

        for (n = 0; n < this.feedbackBytes; n++) {
          // Only the first feedbackBytes keystream bytes are used; the rest of the block is
          // discarded.
          paramArrayOfByte2[(n + paramInt3)] = (this.register[(n + i)] = (byte)(this.keystream[n] ^ paramArrayOfByte1[(n + paramInt1)]));
        }

        paramInt1 += this.feedbackBytes;
        paramInt3 += this.feedbackBytes;

        k--;
      }

      // A trailing partial segment shifts the full feedbackBytes but fills only m positions.
      if (m != 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackBytes, this.register, 
          0, i);

        for (n = 0; n < m; n++) {
          paramArrayOfByte2[(n + paramInt3)] = (this.register[(n + i)] = (byte)(this.keystream[n] ^ paramArrayOfByte1[(n + paramInt1)]));
        }

      }

    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
  }

  /**
   * Mirrors encrypt, except the register is fed the incoming ciphertext rather than the output.
   */
  @Override
  void decrypt(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[19], 
        new Object[] { paramArrayOfByte1, new Integer(paramInt1), new Integer(paramInt2), paramArrayOfByte2, new Integer(paramInt3) });
    }

    int i = this.blockSize - this.feedbackBytes;
    int j = paramInt1 + paramInt2;
    int k = paramInt2 / this.feedbackBytes;
    int m = paramInt2 % this.feedbackBytes;
    int n;
    if (i == 0)
    {
      while (k > 0) {
        // The keystream again comes from encrypting the register, which is why this mode needs
        // only the cipher's forward direction.
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (n = 0; n < this.blockSize; n++) {
          // The ciphertext byte is saved into the register before the output is written, so the
          // feedback stays correct when output overwrites input in place.
          this.register[n] = paramArrayOfByte1[(n + paramInt1)];
          paramArrayOfByte2[(n + paramInt3)] = (byte)(paramArrayOfByte1[(n + paramInt1)] ^ this.keystream[n]);
        }

        paramInt1 += this.feedbackBytes;
        paramInt3 += this.feedbackBytes;
        k--;
      }

      if (m > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (n = 0; n < m; n++) {
          this.register[n] = paramArrayOfByte1[(n + paramInt1)];
          paramArrayOfByte2[(n + paramInt3)] = (byte)(paramArrayOfByte1[(n + paramInt1)] ^ this.keystream[n]);
        }

      }

    }
    else
    {
      while (k > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackBytes, this.register, 
          0, i);

        for (n = 0; n < this.feedbackBytes; n++) {
          // As in the full-block case, the ciphertext byte goes to the end of the shifted register
          // before its plaintext is written.
          this.register[(n + i)] = paramArrayOfByte1[(n + paramInt1)];
          paramArrayOfByte2[(n + paramInt3)] = (byte)(paramArrayOfByte1[(n + paramInt1)] ^ this.keystream[n]);
        }

        paramInt3 += this.feedbackBytes;
        paramInt1 += this.feedbackBytes;
        k--;
      }

      if (m != 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackBytes, this.register, 
          0, i);

        for (n = 0; n < m; n++) {
          this.register[(n + i)] = paramArrayOfByte1[(n + paramInt1)];
          paramArrayOfByte2[(n + paramInt3)] = (byte)(paramArrayOfByte1[(n + paramInt1)] ^ this.keystream[n]);
        }

      }

    }

    if (debug != null) {
      // toString on a byte array yields its type and identity hash, not its contents.
      debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[6] + paramArrayOfByte2.toString());

      debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
    }
  }

  // Decodes the obfuscated string table: length-prefixed chunks, each XOR-ed with a salt and a 7-entry key cycle
  static
  {
    // Twenty slots cover every index the class reads, up to strings[19].
    String[] decoded = new String[20];
    int stringsCount = 0;
    String temp = "";
    int tempLength = "".length();
    int sequenceLength = 24;
    int index = -1;
    int salt = 61;
    boolean secondPart = false;
    while (true) {
      String sequence = temp.substring(++index, index + sequenceLength);
      char[] arr = sequence.toCharArray();
      int i = 0;
      do {
        int key;
        switch (i % 7) {
        case 0:
          key = 170;
          break;
        case 1:
          key = 247;
          break;
        case 2:
          key = 231;
          break;
        case 3:
          key = 35;
          break;
        case 4:
          key = 182;
          break;
        case 5:
          key = 237;
          break;
        default:
          key = 53;
          break;
        }
        // Each character is XORed with the salt combined with one of seven keys chosen by its
        // position modulo 7.
        arr[i] = (char) (arr[i] ^ (salt ^ key));
        i++;
      } while (i < arr.length);
      String strCache = new String(arr).intern();
      decoded[stringsCount++] = strCache;
      index += sequenceLength;
      // While chunks remain, the character at index gives the next chunk's length.
      if (index < tempLength) {
        sequenceLength = temp.charAt(index);
        continue;
      }
      if (secondPart) {
        break;
      }
      // The second pass reuses the same loop with a new salt and a starting length of 5.
      temp = "";
      tempLength = "".length();
      sequenceLength = 5;
      index = -1;
      salt = 35;
      secondPart = true;
    }
    strings = decoded;
    // These fields are assigned only after the table is complete, because each one reads from it.
    feedbackMode = strings[3];
    // debug may be null, which is why every method checks it before logging.
    debug = Debug.getInstance(strings[15]);
    className = strings[11];
  }
}
