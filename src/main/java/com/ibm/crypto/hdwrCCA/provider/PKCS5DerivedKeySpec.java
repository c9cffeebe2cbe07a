/*
 * Holds and checks the inputs for a PKCS #5 key derivation: a password, a salt, an iteration
 * count, a key length and an encryption-function name. The constructor checks each argument in a
 * fixed order and throws IllegalArgumentException at the first one that fails, with a message
 * taken from the static string table. The getters hand out copies of the password and salt arrays.
 * Every public method and the finalizer report entry and exit through the static Debug instance
 * when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec
{
  /**
   * Holds a private copy of the caller's array; finalize overwrites it and then drops the
   * reference.
   */
  private char[] password;
  private byte[] salt;
  private int iterationCount;
  private int keyLength;
  private String encryptionFunction;

  private static Debug debug;
  /**
   * Static initializers run in the order they are written, so this table must be filled before
   * className and the static block read from it.
   */
  private static final String[] strings = unscramble();
  private static String className = strings[0];
  static
  {
    debug = Debug.getInstance(strings[9]);
  }

  public final char[] getPassword()
  {
    try
    {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);
        // The traced value is a separate clone, so logging never hands the stored array to Debug.
        debug.exit(Debug.TYPE_PUBLIC, className, strings[14], (char[])password.clone());
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    // Callers get a fresh copy each time, so changing the returned array leaves the stored
    // password unchanged.
    return (char[])password.clone();
  }

  public final byte[] getSalt()
  {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[1], (byte[])salt.clone());
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    return (byte[])salt.clone();
  }

  public final int getIterationCount()
  {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[1], iterationCount);
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    return iterationCount;
  }

  public final int getKeyLength()
  {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[11], keyLength);
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    return keyLength;
  }

  public final String getAlgorithm()
  {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[4], null);
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    return null;
  }

  public final String getEncryptionFunction()
  {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[6], new String(this.encryptionFunction));
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
    return new String(this.encryptionFunction);
  }

  public PKCS5DerivedKeySpec(char[] apassword, byte[] asalt, int aIterationCount, int aKeyLength, String aEncryptionFunction)
  {
    if (debug != null) {
      Object[] args = { apassword, 
        asalt, 
        new Integer(aIterationCount), 
        new Integer(aKeyLength), 
        aEncryptionFunction };
      debug.entry(Debug.TYPE_PUBLIC, className, strings[8], args);
    }
    try
    {
      // Checks run in the order password, function name, salt, iteration count, key length; only
      // the first failure is reported, so a call with both a null password and a null salt reports
      // the password message.
      if ((apassword == null) || (apassword.length == 0)) {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[15]);
        throw new IllegalArgumentException(strings[15]);
      }

      // The copy is taken before the remaining checks, but a later failure throws out of the
      // constructor, so no half-checked object reaches the caller.
      this.password = ((char[])apassword.clone());
      if ((aEncryptionFunction == null) || (aEncryptionFunction.length() == 0))
      {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[3]);
        throw new IllegalArgumentException(strings[3]);
      }
      this.encryptionFunction = new String(aEncryptionFunction);
      if (asalt == null) {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[12]);
        throw new IllegalArgumentException(strings[12]);
      }
      // For the three names tested here the salt must be exactly 8 bytes; any other name only
      // needs at least 8, so a 16-byte salt passes for other names and fails for these three.
      if ((!this.encryptionFunction.equals(strings[7])) && (!this.encryptionFunction.equals(strings[16])) && (!this.encryptionFunction.equals(strings[13])))
      {
        if (asalt.length < 8) {
          if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[18]);
          throw new IllegalArgumentException(strings[18]);
        }
      }
      else {
        if (asalt.length != 8) {
          if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[19]);
          throw new IllegalArgumentException(strings[19]);
        }
      }
      this.salt = asalt;
      // Zero and negative counts are rejected, so the stored count is always at least 1.
      if (aIterationCount < 1) {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[10]);
        throw new IllegalArgumentException(strings[10]);
      }
      this.iterationCount = aIterationCount;
      // Key-length limits depend on the function: at most 16 for strings[7] or strings[16], at
      // most 20 for strings[13], and at most 29 for every name. For example, 18 passes for
      // strings[13] but fails here for strings[7].
      if ((aKeyLength > 16) && ((this.encryptionFunction.equals(strings[7])) || (this.encryptionFunction.equals(strings[16]))))
      {
        // The message joins strings[5], the rejected length, strings[2] and the function name, and
        // the same text is used both for the trace and for the exception.
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
        throw new IllegalArgumentException(
          new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
      }
      if ((aKeyLength > 20) && (this.encryptionFunction.equals(strings[13]))) {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
        throw new IllegalArgumentException(
          new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
      }
      // This cap covers every function name, including the ones already limited above.
      if (aKeyLength > 29) {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[8], new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
        throw new IllegalArgumentException(
          new StringBuilder().append(strings[5]).append(aKeyLength).append(strings[2]).append(this.encryptionFunction).append("").toString());
      }
      this.keyLength = aKeyLength;
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[8]); 
    }
    catch (IllegalArgumentException e) { throw rethrow(e);
    }
  }

  @Override
  protected void finalize()
  {
    try
    {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[17]);
      }

      if (this.password != null) {
        // Spaces overwrite the password characters before the reference is cleared, so the array
        // no longer holds the password text.
        Arrays.fill(this.password, ' ');
        this.password = null;
      }
    } catch (IllegalArgumentException e) {
      throw rethrow(e);
    }
  }

  /**
   * Returns the same exception unchanged, so each "throw rethrow(e)" rethrows the original
   * exception with its original stack trace.
   */
  private static IllegalArgumentException rethrow(IllegalArgumentException e)
  {
    return e;
  }

  // Decodes the string table: two packed blocks of length-prefixed chunks,
  // each chunk XORed with the block key and a repeating 7-value mask.
  private static String[] unscramble()
  {
    String[] result = new String[20];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The char's numeric code is used as the first chunk's length; each later length is read from
    // the packed string itself.
    char chunkLength = '1';
    int pos = -1;
    int key = 187;
    boolean secondBlock = false;
    for (;;)
    {
      // pos starts at -1, so this step lands on index 0 at first. After a chunk, pos points at the
      // length character, and this step moves past it.
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7)
        {
        case 0:
          mask = 124;
          break;
        case 1:
          mask = 178;
          break;
        case 2:
          mask = 109;
          break;
        case 3:
          mask = 60;
          break;
        case 4:
          mask = 90;
          break;
        case 5:
          mask = 226;
          break;
        default:
          mask = 250;
          break;
        }
        // Each character is XORed with the block key combined with the mask for its position, with
        // the mask repeating every 7 characters.
        chars[j] = (char)(chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      result[(count++)] = new String(chars).intern();
      pos += chunkLength;
      // While characters remain, the character at pos gives the next chunk's length; otherwise the
      // current block is done.
      if (pos < packedLength)
      {
        chunkLength = packed.charAt(pos);
        continue;
      }
      // After the second block the loop ends; after the first, the state is reset with the second
      // block's text, key and first length.
      if (secondBlock)
        break;
      packed = "";
      packedLength = packed.length();
      chunkLength = '#';
      pos = -1;
      key = 168;
      secondBlock = true;
    }
    return result;
  }
}
