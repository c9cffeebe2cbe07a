/*
 * Holds an encrypted key token together with the password-based parameters used with it, so they
 * can be serialized as one object and later turned back into a PBEParameterSpec. The constructor
 * splits a PBEParameterSpec into salt, iteration count and an optional IV, and buildParameterSpec
 * joins them again. getEncToken hands back the token. Each method sends trace calls to a shared
 * Debug instance when one exists, using names from the static string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final class SealedTokenForKeyProtectorS2 implements Serializable {

  /**
   * Default serialization writes these non-static fields; the static debug fields below are not
   * part of the serialized form.
   */
  byte[] encToken = null;

  byte[] salt = null;

  int iterCount = 0;

  /**
   * Stays null when the supplied spec has no nested parameter spec; buildParameterSpec tests this
   * to choose which PBEParameterSpec constructor to call.
   */
  byte[] iv = null;

  protected SealedTokenForKeyProtectorS2(
    byte[] encToken,
    PBEParameterSpec pbeParameterSpec
  ) {
    if (debug != null) {
      debug.entry(16384L, className, stringTable[1], encToken, pbeParameterSpec);
      debug.exit(16384L, className, stringTable[1]);
    }
    this.encToken = encToken;
    // The salt array is stored as the spec returns it, with no copy made here.
    salt = pbeParameterSpec.getSalt();
    iterCount = pbeParameterSpec.getIterationCount();
    AlgorithmParameterSpec algorithmParameterSpec = pbeParameterSpec.getParameterSpec();
    try {
      // Only an IvParameterSpec is accepted as the nested spec; any other type leads to the
      // ClassCastException path below.
      if (null != algorithmParameterSpec) {
        iv = ((javax.crypto.spec.IvParameterSpec) (algorithmParameterSpec)).getIV();
      }
    } catch (ClassCastException classCastException) {
      // Falls back to a fixed table entry if the spec's class name cannot be read, so the error
      // message can still be built.
      String className = stringTable[5];
      try {
        className = algorithmParameterSpec.getClass().getName();
      } catch (Exception exception) {
      }
      String errString = stringTable[3] + className;
      RuntimeException runtimeException = new RuntimeException(errString);
      try {
        if (debug != null) debug.exception(16384L, SealedTokenForKeyProtectorS2.className, stringTable[4], runtimeException);
      } catch (ClassCastException e) {
        throw unwrap(e);
      }
      // The constructor fails here, so no object with partly set fields is returned.
      throw runtimeException;
    }
  }

  protected PBEParameterSpec buildParameterSpec() {
    try {
      if (debug != null) debug.entry(16384L, SealedTokenForKeyProtectorS2.className, stringTable[7]);
    } catch (ClassCastException e) {
      throw unwrap(e);
    }

    try {
      // A null iv means the original spec had no nested spec. For example, a salt with 1000
      // iterations comes back as a two-argument spec with those same values.
      if (null == iv) {
        if (debug != null) debug.exit(16384L, SealedTokenForKeyProtectorS2.className, stringTable[7], new String(stringTable[2]));
        return new PBEParameterSpec(salt, iterCount);
      } else {
        if (debug != null) debug.exit(16384L, SealedTokenForKeyProtectorS2.className, stringTable[7], new String(stringTable[0]));
        // The IV is wrapped in a new IvParameterSpec, so the result has the same shape the
        // constructor accepted.
        return new PBEParameterSpec(salt, iterCount, new javax.crypto.spec.IvParameterSpec(iv));
      }
    } catch (ClassCastException e) {
      throw unwrap(e);
    }
  }

  protected byte[] getEncToken() {
    try {
      if (debug != null) {
        debug.entry(16384L, SealedTokenForKeyProtectorS2.className, stringTable[6]);
        debug.exit(16384L, SealedTokenForKeyProtectorS2.className, stringTable[6], encToken);
      }
    } catch (ClassCastException e) {
      throw unwrap(e);
    }
    // The stored array itself is returned, so a caller's changes to it also change this object.
    return encToken;
  }

  private static Debug debug;
  private static String className;
  private static final String[] stringTable;

  static {
    {
      String[] strings = new String[10];
      int stringsIndex = 0;

      // Two encoded blocks, each a sequence of chunks; every chunk after the
      // first is preceded by a character holding its length.
      String encoded = "";
      int encodedLength = encoded.length();
      char chunkLength = '*';
      int offset = -1;
      int key = 141;
      boolean secondBlock = false;

      while (true) {
        offset++;
        char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
        int j = 0;
        do {
          int mask;
          switch (j % 7) {
            case 0 : mask = 40; break;
            case 1 : mask = 117; break;
            case 2 : mask = 220; break;
            case 3 : mask = 75; break;
            case 4 : mask = 143; break;
            case 5 : mask = 216; break;
            default : mask = 221; break;
          }
          chars[j] = (char) (chars[j] ^ (key ^ mask));
          j++;
        } while (j < chars.length);

        strings[stringsIndex++] = new String(chars).intern();

        if ((offset += chunkLength) < encodedLength) {
          chunkLength = encoded.charAt(offset);
          continue;
        }
        if (secondBlock) {
          break;
        }
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = 'K';
        offset = -1;
        key = 26;
        secondBlock = true;
      }

      // The table must be assigned first, because the next two lines read entries from it.
      stringTable = strings;
      debug = Debug.getInstance(stringTable[9]);
      className = stringTable[8];
    }
  }
  /**
   * Returns the same exception unchanged, so each caller's throw rethrows the original
   * ClassCastException.
   */
  private static ClassCastException unwrap(ClassCastException e) {
    return e;
  }

}
