/*
 * Holds a triple-DES secret key in one of three forms, chosen by a type string: raw key bytes, a
 * token, or a padded EBCDIC label, with an optional paired token for the last two. The
 * constructors validate input and fill exactly one of key, icsfToken or ckdsLabel. getEncoded,
 * equals and hashCode dispatch on keyType to whichever field is set. Accessors hand out clones,
 * readObject rebuilds the same one-form rule after deserialization, and finalize zeroes the held
 * arrays. Most methods report entry, exit and exceptions to the shared debug_ tracer when it is
 * non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey implements SecretKey
{
  /**
   * Holds one of the strings_[27], strings_[21] or strings_[5] type values. It selects which of
   * key, icsfToken and ckdsLabel is non-null, and getFormat returns it.
   */
  private String keyType;
  /**
   * Always 24 bytes when set, because a 16-byte input is expanded in the constructors.
   */
  private byte[] key;
  private byte[] icsfToken;
  /**
   * EBCDIC label bytes after LabelUtils.padLabel, set only for the strings_[5] type.
   */
  private byte[] ckdsLabel;
  /**
   * Optional token kept alongside a token or label. The raw-bytes type rejects it both in the
   * constructor and in readObject.
   */
  private byte[] pairedExportedICSFToken;
  static final long serialVersionUID = -7197786037005065777L;
  private static Debug debug_;
  private static String className_;
  /**
   * Filled once by the static initializer. Every message, type value and trace name is looked up
   * here by index.
   */
  private static final String[] strings_;

  DESedeKey(byte[] keyValue)
    throws InvalidKeyException
  {
    // Delegates with offset 0, so at most the first 24 bytes are used and lengths below 16 are
    // rejected.
    this(keyValue, 0);
  }

  DESedeKey(String pKeyType, byte[] pKeyValue)
    throws InvalidKeyException
  {
    this(pKeyType, pKeyValue, null);
  }

  DESedeKey(String pKeyType, byte[] pKeyValue, byte[] pAuxValue)
    throws InvalidKeyException
  {
    if (debug_ != null) {
      Object[] entryArgs = { pKeyType, pKeyValue, pAuxValue };
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[8], entryArgs);
    }

    // Raw-bytes type: only exactly 16 or 24 bytes are accepted here, unlike the offset
    // constructor, which takes the first 24 of a longer array.
    if (strings_[27].equals(pKeyType))
    {
      // A paired token is refused for raw bytes, and with IllegalArgumentException rather than
      // InvalidKeyException.
      if (pAuxValue != null) {
        IllegalArgumentException e = new IllegalArgumentException(strings_[23]);
        if (debug_ != null) {
          debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
          debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
        }
        throw e;
      }

      int i = 0;
      if (pKeyValue != null) {
        i = pKeyValue.length;
      }
      if ((pKeyValue != null) && ((i == 16) || (i == 24))) {
        this.keyType = strings_[27];
        this.icsfToken = null;
        this.ckdsLabel = null;
        this.pairedExportedICSFToken = null;

        // The stored key is always three 8-byte blocks.
        this.key = new byte[24];
        if (i == 24) {
          // setOddParity is applied to each 8-byte block of the caller's array, at offsets 0, 8
          // and 16, before the copy.
          DESKeyGenerator.setOddParity(pKeyValue, 0);
          DESKeyGenerator.setOddParity(pKeyValue, 8);
          DESKeyGenerator.setOddParity(pKeyValue, 16);
          System.arraycopy(pKeyValue, 0, this.key, 0, i);
        } else {
          DESKeyGenerator.setOddParity(pKeyValue, 0);
          DESKeyGenerator.setOddParity(pKeyValue, 8);
          System.arraycopy(pKeyValue, 0, this.key, 0, i);
          // Two-block input becomes K1 K2 K1. For input blocks A and B, the stored key is A B A,
          // made by copying bytes 0 to 7 into positions 16 to 23.
          System.arraycopy(this.key, 0, this.key, 16, 8);
        }
      } else {
        InvalidKeyException e = new InvalidKeyException(strings_[15]);
        if (debug_ != null) {
          debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
          debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
        }
        throw e;
      }
    }
    else if (strings_[21].equals(pKeyType))
    {
      if ((null != pKeyValue) && (0 != pKeyValue.length))
      {
        this.keyType = strings_[21];
        this.key = null;
        // Cloned so later changes to the caller's array do not reach this key. A paired token is
        // cloned the same way.
        this.icsfToken = ((byte[])pKeyValue.clone());
        this.ckdsLabel = null;
        this.pairedExportedICSFToken = null;
        if (pAuxValue != null) {
          this.pairedExportedICSFToken = ((byte[])pAuxValue.clone());
        }
      }
      else
      {
        InvalidKeyException e = new InvalidKeyException(strings_[9]);
        if (debug_ != null) {
          debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
          debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
        }
        throw e;
      }
    }
    else if (strings_[5].equals(pKeyType))
    {
      if ((null != pKeyValue) && (0 != pKeyValue.length))
      {
        this.keyType = strings_[5];
        this.key = null;
        this.icsfToken = null;
        // getLabel and getLabelString return these padded bytes, not the unpadded input.
        this.ckdsLabel = LabelUtils.padLabel(pKeyValue, ByteUtils.ebcdicCharset);
        this.pairedExportedICSFToken = null;
        if (pAuxValue != null) {
          this.pairedExportedICSFToken = ((byte[])pAuxValue.clone());
        }
      }
      else
      {
        InvalidKeyException e = new InvalidKeyException(strings_[12]);
        if (debug_ != null) {
          debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
          debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
        }
        throw e;
      }
    }
    else {
      // Any other type string is rejected.
      InvalidKeyException e = new InvalidKeyException(strings_[14]);
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
      }
      throw e;
    }

    if (debug_ != null)
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
  }

  DESedeKey(byte[] keyValue, int keyOffset)
    throws InvalidKeyException
  {
    if (debug_ != null) {
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[8], keyValue, Integer.valueOf(keyOffset));
    }

    int i = 0;
    if (keyValue != null) {
      // Counts the bytes available after the offset and clamps the count to 24 or 16. Length 40
      // with offset 10 gives 30, so 24 bytes are taken. Length 20 with offset 0 gives 16, so the
      // last 4 bytes are ignored. Anything under 16, including an offset past the end, is rejected
      // below.
      i = keyValue.length - keyOffset;
      if (i >= 24)
        i = 24;
      else if (i >= 16) {
        i = 16;
      }
    }
    if ((keyValue != null) && ((i == 16) || (i == 24))) {
      this.keyType = strings_[27];
      this.icsfToken = null;
      this.ckdsLabel = null;
      this.pairedExportedICSFToken = null;

      this.key = new byte[24];
      if (i == 24) {
        DESKeyGenerator.setOddParity(keyValue, keyOffset);
        DESKeyGenerator.setOddParity(keyValue, keyOffset + 8);
        DESKeyGenerator.setOddParity(keyValue, keyOffset + 16);
        System.arraycopy(keyValue, keyOffset, this.key, 0, i);
      } else {
        DESKeyGenerator.setOddParity(keyValue, keyOffset);
        DESKeyGenerator.setOddParity(keyValue, keyOffset + 8);
        System.arraycopy(keyValue, keyOffset, this.key, 0, i);
        System.arraycopy(this.key, 0, this.key, 16, 8);
      }
    } else {
      InvalidKeyException e = new InvalidKeyException(strings_[15]);
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[8], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
      }
      throw e;
    }

    if (debug_ != null)
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[8]);
  }

  static DESedeKey fromLabel(String label)
    throws InvalidKeyException
  {
    // The label text is encoded as EBCDIC before the constructor pads it.
    return new DESedeKey(strings_[5], label.getBytes(ByteUtils.ebcdicCharset));
  }

  static DESedeKey fromLabelWithPairedToken(String label, byte[] pairedToken)
    throws InvalidKeyException
  {
    return new DESedeKey(strings_[5], label.getBytes(ByteUtils.ebcdicCharset), pairedToken);
  }

  /**
   * Returns a copy of whichever form is held: the raw key bytes, the token or the padded label. A
   * failure from getToken or getLabel gives null, and so does a keyType that matches none of the
   * three.
   */
  public byte[] getEncoded()
  {
    byte[] encoded = null;

    if (strings_[27].equals(this.keyType))
      encoded = (byte[])this.key.clone();
    else if (strings_[21].equals(this.keyType))
      try {
        encoded = getToken();
      } catch (Exception e) {
        encoded = null;
      }
    else if (strings_[5].equals(this.keyType)) {
      try {
        encoded = getLabel();
      } catch (Exception e) {
        encoded = null;
      }
    }

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[2], encoded);
    }
    return encoded;
  }

  public byte[] getToken()
    throws InvalidKeyException
  {
    if (!strings_[21].equals(this.keyType)) {
      InvalidKeyException e = new InvalidKeyException(strings_[29]);
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[4], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[4]);
      }
      throw e;
    }

    // Cloned so callers cannot alter the stored token.
    byte[] token = (byte[])this.icsfToken.clone();

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[4], token);
    }
    return token;
  }

  public byte[] getLabel()
    throws InvalidKeyException
  {
    if (!strings_[5].equals(this.keyType)) {
      InvalidKeyException e = new InvalidKeyException(strings_[10]);
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[11], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[11]);
      }
      throw e;
    }

    byte[] label = (byte[])this.ckdsLabel.clone();

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[11], label);
    }
    return label;
  }

  public String getLabelString()
    throws InvalidKeyException
  {
    String label;
    if (!strings_[5].equals(this.keyType)) {
      InvalidKeyException e = new InvalidKeyException(strings_[10]);
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[17], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[17]);
      }
      throw e;
    }

    // Decodes the stored padded bytes, so the result reflects the output of padLabel.
    label = new String(this.ckdsLabel, ByteUtils.ebcdicCharset);

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[17], label);
    }
    return label;
  }

  public byte[] getPairedExternalToken()
  {
    byte[] pairedToken = null;

    if (this.pairedExportedICSFToken != null) {
      pairedToken = (byte[])this.pairedExportedICSFToken.clone();
    }

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[7], pairedToken);
    }
    return pairedToken;
  }

  public String getAlgorithm()
  {
    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[6], strings_[24]);
    }
    return strings_[24];
  }

  public String getFormat()
  {
    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[22], this.keyType);
    }
    // The format is the key type string itself, which equals compares between keys.
    return this.keyType;
  }

  public void deleteCKDSEntry()
    throws InvalidKeyException
  {
    if (debug_ != null) {
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[26]);
    }
    // SymmetricKeyUtils does the work. Any InvalidKeyException it throws propagates without being
    // traced here.
    SymmetricKeyUtils.deleteCKDSEntry(this);
    if (debug_ != null)
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[26]);
  }

  public int hashCode()
  {
    if (debug_ != null) {
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[32]);
    }
    int i = 0;
    // Built from getEncoded, so the hash follows whichever form is held. The loop starts at index
    // 1, so byte 0 does not contribute. For example, encoded {5, 2, 3} gives 2*1 + 3*2 = 8 before
    // the XOR.
    byte[] encoded = getEncoded();
    for (int j = 1; j < encoded.length; j++) {
      i += encoded[j] * j;
    }

    // Mixed with the hash of a fixed table string, so equal encodings always give equal hashes.
    i ^= strings_[18].hashCode();

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[32], i);
    }
    return i;
  }

  public boolean equals(Object obj)
  {
    if (debug_ != null) {
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[33], obj);
    }
    if (this == obj) {
      if (debug_ != null) {
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[19], true);
      }
      return true;
    }
    if (!(obj instanceof DESedeKey)) {
      if (debug_ != null) {
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[16], false);
      }
      return false;
    }
    DESedeKey other = (DESedeKey)obj;

    String algorithm = other.getAlgorithm();
    // The other key's algorithm may match either of two accepted names, ignoring case.
    if ((!algorithm.equalsIgnoreCase(strings_[24])) && (!algorithm.equalsIgnoreCase(strings_[28])))
    {
      if (debug_ != null) {
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[34], false);
      }
      return false;
    }

    String format = other.getFormat();
    // Keys held in different forms are unequal before any bytes are compared.
    if (!format.equals(this.keyType)) {
      if (debug_ != null) {
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[20], false);
      }
      return false;
    }

    byte[] encoded = null;
    byte[] otherEncoded = null;

    boolean result = false;
    try {
      encoded = getEncoded();
    }
    catch (Exception e) {
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[35], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[35], false);
      }
      return false;
    }
    try
    {
      otherEncoded = other.getEncoded();
    }
    catch (Exception e)
    {
      if (debug_ != null) {
        debug_.exception(Debug.TYPE_PUBLIC, className_, strings_[3], e);
        debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[3], false);
      }
      return false;
    }
    result = Arrays.equals(encoded, otherEncoded);

    // Both arrays are fresh copies from getEncoded, so wiping them erases this transient material
    // without touching either key.
    Arrays.fill(encoded, (byte)0);
    Arrays.fill(otherEncoded, (byte)0);

    if (debug_ != null) {
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[25], result);
    }
    return result;
  }

  private void readObject(ObjectInputStream inputStream)
    throws IOException, ClassNotFoundException
  {
    if (debug_ != null) {
      debug_.entry(8192L, className_, strings_[1], inputStream);
    }
    // Restores the fields first. The checks below then enforce the same one-form rules as the
    // constructors.
    inputStream.defaultReadObject();

    if (strings_[27].equals(this.keyType))
    {
      if (this.pairedExportedICSFToken != null) {
        InvalidObjectException e = new InvalidObjectException(strings_[23]);
        if (debug_ != null) {
          debug_.exception(8192L, className_, strings_[1], e);
          debug_.exit(8192L, className_, strings_[1]);
        }
        throw e;
      }

      // Each array is replaced by its own clone, so the key shares no array with other objects
      // read from the same stream.
      this.key = ((byte[])this.key.clone());
      this.icsfToken = null;
      this.ckdsLabel = null;
      this.pairedExportedICSFToken = null;
    }
    else if (strings_[21].equals(this.keyType))
    {
      // Fields that do not belong to the token form are cleared, whatever the stream contained.
      this.key = null;
      this.icsfToken = ((byte[])this.icsfToken.clone());
      this.ckdsLabel = null;
      if (this.pairedExportedICSFToken != null)
        this.pairedExportedICSFToken = ((byte[])this.pairedExportedICSFToken.clone());
    }
    else if (strings_[5].equals(this.keyType))
    {
      this.key = null;
      this.icsfToken = null;
      this.ckdsLabel = ((byte[])this.ckdsLabel.clone());
      if (this.pairedExportedICSFToken != null)
        this.pairedExportedICSFToken = ((byte[])this.pairedExportedICSFToken.clone());
    }
    else {
      // A keyType that matches none of the three forms makes the object unreadable.
      InvalidObjectException e = new InvalidObjectException(strings_[0]);
      if (debug_ != null) {
        debug_.exception(8192L, className_, strings_[1], e);
        debug_.exit(8192L, className_, strings_[1]);
      }
      throw e;
    }

    if (debug_ != null)
      debug_.exit(8192L, className_, strings_[1]);
  }

  protected void finalize()
  {
    if (debug_ != null) {
      debug_.entry(Debug.TYPE_PUBLIC, className_, strings_[13]);
    }
    // The constructors set only one of key, icsfToken and ckdsLabel, so this chain wipes that one.
    // The paired token is wiped separately because it can accompany a token or a label.
    if (this.key != null) {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    } else if (null != this.icsfToken) {
      Arrays.fill(this.icsfToken, (byte)0);
      this.icsfToken = null;
    } else if (null != this.ckdsLabel) {
      Arrays.fill(this.ckdsLabel, (byte)0);
      this.ckdsLabel = null;
    }
    if (this.pairedExportedICSFToken != null) {
      Arrays.fill(this.pairedExportedICSFToken, (byte)0);
      this.pairedExportedICSFToken = null;
    }

    if (debug_ != null)
      debug_.exit(Debug.TYPE_PUBLIC, className_, strings_[13]);
  }

  static {
    // Decodes the string table: two encoded blocks of length-prefixed entries,
    // each entry XOR-masked with the block's key and a repeating 7-value cycle.
    String[] decoded = new String[36];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    // Length of the first entry in the first block. Later lengths are read from the character that
    // follows each entry.
    int entryLength = 45;
    // Starts at -1 because each pass first steps past a length character.
    int pos = -1;
    int mask = 171;
    boolean lastBlock = false;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + entryLength).toCharArray();
      int n = 0;
      do {
        int cycle;
        switch (n % 7)
        {
        case 0:
          cycle = 40; break;
        case 1:
          cycle = 133; break;
        case 2:
          cycle = 82; break;
        case 3:
          cycle = 111; break;
        case 4:
          cycle = 24; break;
        case 5:
          cycle = 115; break;
        default:
          cycle = 155;
        }
        chars[n] = (char)(chars[n] ^ (mask ^ cycle));
        n++;
      } while (n < chars.length);

      decoded[count++] = new String(chars).intern();

      // Moves past the entry. If text remains, the character there gives the next entry's length.
      if ((pos += entryLength) < encodedLength) {
        entryLength = encoded.charAt(pos);
        continue;
      }
      if (lastBlock) {
        break;
      }
      // Once the first block is used up, the second block is set up with its own first length and
      // mask, and the loop ends after that block.
      lastBlock = true;
      encoded = "";
      encodedLength = encoded.length();
      entryLength = 7;
      pos = -1;
      mask = 197;
    }
    // debug_ and className_ are set only after the table is complete, because both come from it.
    strings_ = decoded;

    debug_ = Debug.getInstance(strings_[31]);
    className_ = strings_[30];
  }
}
