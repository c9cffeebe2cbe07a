/*
 * Implements a DSA signature engine for the Java security framework that hashes data in software
 * and hands the finished hash, together with a key token, to a Crypto object for signing or
 * verifying. A MessageDigest is chosen in the constructor from the first available of three
 * providers. engineInitSign or engineInitVerify stores the key's token and resets that digest.
 * engineUpdate feeds it data, and engineSign or engineVerify finishes the hash and makes the
 * Crypto call. All message and provider strings come from a table built once in the static
 * initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA
  extends SignatureSpi
{
  /**
   * Filled by the static initializer; every debug message, provider name, algorithm name and
   * exception text below is looked up here by index.
   */
  private static final String[] stringTable;
  /**
   * Accumulates the data passed to engineUpdate; it is reset on each init and by every digest()
   * call in sign or verify.
   */
  private MessageDigest digest;
  /**
   * Holds one of the STATE_ constants, which double as indexes into stateNames for toString.
   */
  private int state = STATE_NONE;
  /**
   * Token taken from a DSAPrivateHWKey in engineInitSign; only the token is kept, never the key
   * object.
   */
  private byte[] signingToken;
  private byte[] verifyToken;
  private static final int STATE_NONE = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  private static final String[] stateNames;
  private static Debug debug = null;
  private static String debugSource = null;
  
  public SHA1withDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[10]);
    }
    // Providers are tried in a fixed order of preference, and the first one registered with
    // Security supplies the digest. The last fallback is used without checking, so getInstance
    // throws NoSuchProviderException if that provider is absent too.
    if (Security.getProvider(stringTable[25]) != null) {
      this.digest = MessageDigest.getInstance(stringTable[18], stringTable[25]);
    } else if (Security.getProvider(stringTable[8]) != null) {
      this.digest = MessageDigest.getInstance(stringTable[18], stringTable[8]);
    } else {
      this.digest = MessageDigest.getInstance(stringTable[18], stringTable[0]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[10]);
    }
  }
  
  protected Object engineGetParameter(String paramString)
    throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[19], paramString);
      debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[19], stringTable[6]);
    }
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey paramPrivateKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[1], paramPrivateKey);
    }
    // Only the hardware private key class can sign, because signing needs the token it carries.
    if (!(paramPrivateKey instanceof DSAPrivateHWKey))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[1], stringTable[9] + paramPrivateKey + stringTable[2]);
      }
      throw new InvalidKeyException(stringTable[20] + paramPrivateKey);
    }
    this.state = STATE_SIGN;
    DSAPrivateHWKey localDSAPrivateHWKey = (DSAPrivateHWKey)paramPrivateKey;
    this.signingToken = localDSAPrivateHWKey.getToken();
    // Resetting discards any data hashed before this init, so a signature covers only the updates
    // made after it.
    this.digest.reset();
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[1]);
    }
  }
  
  protected void engineInitVerify(PublicKey paramPublicKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[5], paramPublicKey);
    }
    // The package's own DSAPublicKey, not the interface, already carries a token and is used as
    // is.
    if ((paramPublicKey instanceof DSAPublicKey))
    {
      this.state = STATE_VERIFY;
      DSAPublicKey localDSAPublicKey = (DSAPublicKey)paramPublicKey;
      this.verifyToken = localDSAPublicKey.getToken();
      this.digest.reset();
    }
    else if ((paramPublicKey instanceof java.security.interfaces.DSAPublicKey))
    {
      // Any other DSA public key is rebuilt from its encoded form so that a token can be taken
      // from it.
      DSAPublicKey localDSAPublicKey = new DSAPublicKey(paramPublicKey.getEncoded());
      this.state = STATE_VERIFY;
      this.verifyToken = localDSAPublicKey.getToken();
      this.digest.reset();
    }
    else
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[5], stringTable[9] + paramPublicKey + stringTable[21]);
      }
      // The exit is logged here as well because the throw below skips the exit log at the end of
      // the method.
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugSource, stringTable[5]);
      }
      throw new InvalidKeyException(stringTable[15] + paramPublicKey);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[5]);
    }
  }
  
  protected void engineSetParameter(String paramString, Object paramObject)
    throws UnsupportedOperationException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[22], paramString, paramObject);
      debug.text(Debug.TYPE_PUBLIC, debugSource, stringTable[22], stringTable[13]);
    }
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[4]);
    }
    // digest() completes the hash and also resets the digest, so the next signature starts from
    // empty input with no new init.
    byte[] arrayOfByte1 = this.digest.digest();
    Crypto localCrypto = new Crypto();
    // The whole hash is passed from offset 0 to its full length, along with the token from
    // engineInitSign. The result is returned exactly as Crypto produces it.
    byte[] arrayOfByte2 = localCrypto.sign(this.signingToken, arrayOfByte1, 0, arrayOfByte1.length, Crypto.Algorithm.DSA, true, new String());
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[4], arrayOfByte2);
    }
    return arrayOfByte2;
  }
  
  protected void engineUpdate(byte paramByte)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[24], new Byte(paramByte));
    }
    this.digest.update(paramByte);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[24]);
    }
  }
  
  protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws SignatureException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = { paramArrayOfByte, new Integer(paramInt1), new Integer(paramInt2) };
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[24], arrayOfObject);
    }
    this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[24]);
    }
  }
  
  protected boolean engineVerify(byte[] paramArrayOfByte)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[16], paramArrayOfByte);
    }
    // As in engineSign, the digest is finished and reset before the Crypto call, whatever verify
    // then returns.
    byte[] arrayOfByte = this.digest.digest();
    Crypto localCrypto = new Crypto();
    // The signature is checked in full, from offset 0 to its length, against the token stored by
    // engineInitVerify.
    boolean bool = localCrypto.verify(this.verifyToken, arrayOfByte, 0, arrayOfByte.length, paramArrayOfByte, 0, paramArrayOfByte.length, Crypto.Algorithm.DSA, true, new String());
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, stringTable[16], new Boolean(bool));
    }
    return bool;
  }
  
  public String toString()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, stringTable[3]);
    }
    StringBuffer localStringBuffer = new StringBuffer(128);
    localStringBuffer.append(stringTable[11]);
    // Indexing is safe only while state stays within 0 to 2, the size of stateNames.
    localStringBuffer.append(stateNames[this.state]);
    localStringBuffer.append(')');
    // The trailing newline, and the debug exit log, appear only once the engine has been
    // initialised for signing or verifying.
    if (this.state != STATE_NONE)
    {
      localStringBuffer.append("\n");
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugSource, stringTable[3], localStringBuffer.toString());
      }
    }
    return localStringBuffer.toString();
  }
  
  static
  {
    // Decodes the string table from two encoded blocks of length-prefixed chunks
    String[] decoded = new String[26];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    // Each chunk is XORed char by char with the key combined with one of seven masks, chosen by
    // the char's position modulo 7. The char that follows a chunk gives the length of the next
    // chunk.
    int chunkLength = 10;
    int pos = -1;
    int key = 248;
    boolean secondBlock = false;
    while (true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0: 
          mask = 65;
          break;
        case 1: 
          mask = 61;
          break;
        case 2: 
          mask = 251;
          break;
        case 3: 
          mask = 87;
          break;
        case 4: 
          mask = 21;
          break;
        case 5: 
          mask = 254;
          break;
        default: 
          mask = 36;
          break;
        }
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < encodedLength)
      {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      // After the first block runs out, the loop restarts on the second block with its own
      // first-chunk length and key, and it stops when that block is used up.
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 12;
      pos = -1;
      key = 89;
    }
    stringTable = decoded;
    // The order matches STATE_NONE, STATE_SIGN and STATE_VERIFY, which is what lets toString index
    // this array by state.
    stateNames = new String[] { stringTable[14], stringTable[7], stringTable[17] };
    // Debug is obtained only after the table exists, because its name comes from the table; until
    // then debug stays null and all logging is skipped.
    debug = Debug.getInstance(stringTable[12]);
    debugSource = stringTable[23];
  }
}
