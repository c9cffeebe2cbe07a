/*
 * Turns encoded key bytes into key objects: X.509 bytes into a PublicKey, PKCS#8 bytes into a
 * PrivateKey, and raw bytes into a SecretKeySpec. The public and private paths ask for a
 * KeyFactory from the provider named by strings[6] if it is registered, otherwise from strings[8].
 * On NoSuchAlgorithmException they retry with whichever installed provider supports the algorithm.
 * Entry, exceptions and exit are traced through Debug when it is enabled. The static initializer
 * fills strings, debug and className before any method can run.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys
{
  private static final String[] strings;
  private static Debug debug;
  private static String className;

  /**
   * Parses X.509 SubjectPublicKeyInfo bytes with KeyFactory.generatePublic.
   */
  static final PublicKey makePublicKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PublicKey publicKey = null;
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[2], encodedKey, algorithm);
    try
    {
      KeyFactory keyFactory;
      // Security.getProvider returns null for an unregistered name, which selects the second
      // provider name. If that name is also unregistered, getInstance throws
      // NoSuchProviderException.
      if (Security.getProvider(strings[6]) == null)
        keyFactory = KeyFactory.getInstance(algorithm, strings[8]);
      else
        keyFactory = KeyFactory.getInstance(algorithm, strings[6]);
      publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }
    catch (NoSuchProviderException e)
    {
      // This path only logs, so publicKey stays null and null is returned to the caller.
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e);
      // fall back to any installed provider
      try
      {
        // KeyFactory.getInstance without a provider name takes the highest-priority installed
        // provider that supports the algorithm.
        publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
      }
      catch (NoSuchAlgorithmException fallbackException)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[2], fallbackException);
        }
        // The message is built from the algorithm between two table strings; the caught exception
        // is not chained as a cause.
        throw new NoSuchAlgorithmException(strings[4] + algorithm + strings[7]);
      }
      catch (InvalidKeySpecException fallbackException)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[2], fallbackException);
        }
        // Only the message survives, which keeps the declared throws list to InvalidKeyException
        // and NoSuchAlgorithmException.
        throw new InvalidKeyException(fallbackException.getMessage());
      }
    }
    catch (InvalidKeySpecException e)
    {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e);
      // A malformed encoding from the first provider is reported the same way as one from the
      // fallback.
      throw new InvalidKeyException(e.getMessage());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[2], publicKey);
    }
    return publicKey;
  }

  /**
   * Mirrors makePublicKey with PKCS#8 bytes and generatePrivate, including the provider choice,
   * the fallback and the null return.
   */
  static final PrivateKey makePrivateKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PrivateKey privateKey = null;
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0], encodedKey, algorithm);
    try
    {
      KeyFactory keyFactory;
      if (Security.getProvider(strings[6]) == null)
        keyFactory = KeyFactory.getInstance(algorithm, strings[8]);
      else
        keyFactory = KeyFactory.getInstance(algorithm, strings[6]);
      privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
    }
    catch (NoSuchProviderException e)
    {
      // As in makePublicKey, a NoSuchProviderException is only logged and null is returned.
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
      // fall back to any installed provider
      try
      {
        privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
      }
      catch (NoSuchAlgorithmException fallbackException)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[0], fallbackException);
        }
        throw new NoSuchAlgorithmException(strings[4] + algorithm + strings[7]);
      }
      catch (InvalidKeySpecException fallbackException)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[0], fallbackException);
        }
        throw new InvalidKeyException(fallbackException.getMessage());
      }
    }
    catch (InvalidKeySpecException e)
    {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[0], e);
      throw new InvalidKeyException(e.getMessage());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0], privateKey);
    }
    return privateKey;
  }

  static final SecretKey makeSecretKey(byte[] encodedKey, String algorithm)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[3], encodedKey, algorithm);
    }
    // The bytes are not parsed. SecretKeySpec throws IllegalArgumentException for a null or empty
    // key or a null algorithm.
    SecretKeySpec secretKeySpec = new SecretKeySpec(encodedKey, algorithm);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[3], secretKeySpec);
    }
    return secretKeySpec;
  }

  private static NoSuchAlgorithmException wrapException(NoSuchAlgorithmException exception)
  {
    // Returns the same exception instance it receives.
    return exception;
  }

  // Decodes the class's string table: length-prefixed segments, each XOR-masked with its block's key.
  static
  {
    String[] decoded = new String[9];
    int count = 0;
    String data = "";
    int length = "".length();
    int segmentLength = 19;
    int key = 141;
    // The table comes from two blocks, each with its own data, starting segment length and key;
    // this flag marks which block is being read.
    boolean firstBlock = true;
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
          mask = 75;
          break;
        case 1:
          mask = 26;
          break;
        case 2:
          mask = 66;
          break;
        case 3:
          mask = 19;
          break;
        case 4:
          mask = 56;
          break;
        case 5:
          mask = 133;
          break;
        default:
          mask = 249;
          break;
        }
        // XOR with key ^ mask; mask repeats every 7 characters, so index 9 uses the case-2 value.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      }
      while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += segmentLength;
      if (pos < length)
      {
        // The character after a segment holds the next segment's length, and the pos++ at the loop
        // top skips past it.
        segmentLength = data.charAt(pos);
      }
      else if (firstBlock)
      {
        // Once the first block is used up, this switches to the second block. Resetting pos to -1
        // makes the next pos++ land on 0, while count keeps rising so the second block's strings
        // follow the first block's.
        data = "";
        length = "".length();
        segmentLength = 9;
        key = 50;
        firstBlock = false;
        pos = -1;
      }
      else
      {
        break;
      }
    }
    strings = decoded;
    // debug and className are set only after the whole table exists because both read from it.
    debug = Debug.getInstance(strings[1]);
    className = strings[5];
  }
}
