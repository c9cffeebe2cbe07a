/*
 * Holds the settings for a key operation: a key size, an hwType that must be 0, 1 or 2, an
 * optional label of at most 64 characters, a token wrapping mode of 10, 11 or 12, OAEP parameters,
 * a noCvKEK flag, TR-31 optional data blocks, a key usage and a key-encrypting key that must be a
 * DESedeKey or AESKey. The constructors call the same setters that callers use, so a value is
 * checked the same way whether it is passed in at construction or set later. Each public method
 * traces entry or exit only when the static debug field is non-null. That field, className and
 * every message are filled in by the static initializer before any method can run. Stored TR-31
 * blocks are rebuilt on the way in and on the way out, so a caller never holds the stored array.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;

public class CCAAlgorithmParameterSpec
  implements AlgorithmParameterSpec
{
  /**
   * Set once from Debug.getInstance in the static initializer; when it is null, every trace call
   * is skipped because each one is behind a null check.
   */
  private static Debug debug;
  private static String className;
  /**
   * CKDS, PROTECTED and CLEAR are the only values setHwType accepts, and describeHwType matches
   * their literal values 0, 1 and 2, so renumbering them means changing that switch too.
   */
  public static final byte CKDS = 0;
  public static final byte PROTECTED = 1;
  public static final byte CLEAR = 2;
  /**
   * The three wrapping modes 10, 11 and 12 are the only values setTokenWrappingMode accepts, and
   * describeWrappingMode matches these literal numbers.
   */
  public static final byte WRAPPING_MODE_DEFAULT = 10;

  public static final byte WRAPPING_MODE_ECB = 11;

  public static final byte WRAPPING_MODE_CBC = 12;
  /**
   * Never validated: zero, negative or very large sizes are stored unchanged, and 0 stays the
   * value until a size is set.
   */
  private int keySize = 0;

  /**
   * Used when a constructor takes no hwType argument.
   */
  private byte hwType = PROTECTED;
  /**
   * Null means no label; setLabel lets both null and the empty string through.
   */
  private String label = null;

  private OAEPParameterSpec oaepParameterSpec = null;

  private byte tokenWrappingMode = WRAPPING_MODE_DEFAULT;

  private boolean noCvKEK = false;

  /**
   * Package-private, unlike the other fields, so code in the same package can read the stored
   * array without the copy made by getTR31OptionalDataBlocks. It is null until a TR-31 setter
   * runs, after which it is never null again.
   */
  TR31OptionalDataBlock[] tr31OptionalDataBlocks = null;
  private SymmetricKeyConstants.KeyUsage keyUsage = null;

  /**
   * Only assigned after validateKey accepts the value, so it is null, a DESedeKey or an AESKey.
   */
  private SecretKey key2KeyEncryptingKey = null;

  /**
   * Leaves every field at its declared default: keySize 0, hwType PROTECTED, wrapping mode 10, and
   * null for the remaining references.
   */
  public CCAAlgorithmParameterSpec()
  {
    this.noCvKEK = false;
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17]);
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
  }

  public CCAAlgorithmParameterSpec(int keySize)
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], new Integer(keySize));
    try
    {
      setKeySize(keySize);
      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * The trace text is built before setHwType validates the value, so an invalid type is still
   * traced, paired with the fallback description.
   */
  public CCAAlgorithmParameterSpec(byte hwType)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], String.valueOf(hwType) + stringTable[21] + description);
    }
    try
    {
      setHwType(hwType);
      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      // Rethrowing keeps the caller's exception type and message; fields set before the failure
      // are not rolled back, but the object is never returned to the caller.
      throw ex;
    }
  }

  /**
   * keySize is stored before hwType is checked, so with keySize 256 and hwType 5 the constructor
   * throws from setHwType.
   */
  public CCAAlgorithmParameterSpec(int keySize, byte hwType)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], Integer.valueOf(keySize), String.valueOf(hwType) + stringTable[21] + description);
    }
    try
    {
      setKeySize(keySize);
      setHwType(hwType);

      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * hwType is validated before the label, so when both are bad, the hwType error is the one
   * reported.
   */
  public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], new Object[] { Integer.valueOf(keySize), String.valueOf(hwType) + stringTable[21] + description, label });
    }
    try
    {
      setKeySize(keySize);
      setHwType(hwType);
      setLabel(label);
      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public CCAAlgorithmParameterSpec(byte hwType, String label)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], String.valueOf(hwType) + stringTable[21] + description, label);
    }
    try
    {
      setHwType(hwType);
      setLabel(label);

      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Unlike the three-argument form, the label is checked before hwType, so a label longer than 64
   * characters is reported ahead of a bad hwType. For example, (256, 1, null, 12) passes all four
   * setters.
   */
  public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label, byte tokenWrappingMode)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      String modeDescription = describeWrappingMode(tokenWrappingMode);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17], new Object[] { Integer.valueOf(keySize), String.valueOf(hwType) + stringTable[21] + description, label, String.valueOf(tokenWrappingMode) + stringTable[21] + modeDescription });
    }
    try
    {
      setKeySize(keySize);
      setLabel(label);
      setHwType(hwType);
      setTokenWrappingMode(tokenWrappingMode);
      this.noCvKEK = false;
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public int getKeySize()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[12], this.keySize);
      return this.keySize;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public void setKeySize(int keySize)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[8], Integer.valueOf(keySize));
      this.keySize = keySize;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public byte getHwType()
  {
    if (debug != null)
    {
      String description = describeHwType(this.hwType);
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[32], String.valueOf(this.hwType) + stringTable[21] + description);
    }
    return this.hwType;
  }

  /**
   * On a rejected value, the field keeps its previous value because the assignment comes after the
   * check.
   */
  public void setHwType(byte hwType)
  {
    if (debug != null)
    {
      String description = describeHwType(hwType);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[25], String.valueOf(hwType) + stringTable[21] + description);
    }
    try
    {
      // Example: 1 fails none of the three comparisons and is stored, while 3 differs from all
      // three and is rejected.
      if ((hwType != PROTECTED) && (hwType != CKDS) && (hwType != CLEAR))
      {
        InvalidParameterException error = new InvalidParameterException(stringTable[23]);

        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, className, stringTable[25], error);
        throw error;
      }
      this.hwType = hwType;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Used only to build trace text; any value outside 0 to 2 falls through to the shared fallback
   * entry, so it never throws.
   */
  private static final String describeHwType(byte hwType)
  {
    try
    {
      switch (hwType)
      {
      case 1:
        return stringTable[19];
      case 0:
        return stringTable[27];
      case 2:
        return stringTable[33];
      }
      return stringTable[13];
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public String getLabel()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34], this.label);
      return this.label;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public void setLabel(String label)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[2], label);
      // Null and the empty string skip the length test; String.length counts UTF-16 chars, so 64
      // chars are accepted and 65 are rejected.
      if ((null != label) && (!("".equals(label))) && (label.length() > 64))
      {
        InvalidParameterException error = new InvalidParameterException(stringTable[3]);

        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, className, stringTable[2], error);
        throw error;
      }
      this.label = label;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public byte getTokenWrappingMode()
  {
    if (debug != null)
    {
      String description = describeWrappingMode(this.tokenWrappingMode);
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[24], String.valueOf(this.tokenWrappingMode) + stringTable[21] + description);
    }
    return this.tokenWrappingMode;
  }

  /**
   * Each accepted mode stores the matching constant and returns at once; reaching the error means
   * the value matched none of 10, 12 or 11. A value such as 13 is rejected and the stored mode
   * stays unchanged.
   */
  public void setTokenWrappingMode(byte wrappingMode)
    throws InvalidParameterException
  {
    if (debug != null)
    {
      String description = describeWrappingMode(wrappingMode);
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[36], String.valueOf(wrappingMode) + stringTable[21] + description);
    }
    try
    {
      if (wrappingMode == WRAPPING_MODE_DEFAULT)
      {
        this.tokenWrappingMode = WRAPPING_MODE_DEFAULT;
        return;
      }

      if (wrappingMode == WRAPPING_MODE_CBC)
      {
        this.tokenWrappingMode = WRAPPING_MODE_CBC;
        return;
      }
      if (wrappingMode == WRAPPING_MODE_ECB)
      {
        this.tokenWrappingMode = WRAPPING_MODE_ECB;
        return;
      }

      InvalidParameterException error = new InvalidParameterException(stringTable[16]);

      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], error);
      throw error;
    }
    catch (InvalidParameterException ex) {
      throw ex;
    }
  }

  /**
   * Like describeHwType, it only feeds trace output and returns the fallback entry, index 13, for
   * unknown modes.
   */
  private static final String describeWrappingMode(byte mode)
  {
    try
    {
      switch (mode)
      {
      case 10:
        return stringTable[1];
      case 11:
        return stringTable[28];
      case 12:
        return stringTable[15];
      }
      return stringTable[13];
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Stored as given with no checks, and null is accepted.
   */
  public void setOAEPParameterSpec(OAEPParameterSpec oaepParameterSpec)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[4], oaepParameterSpec);
      this.oaepParameterSpec = oaepParameterSpec;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public OAEPParameterSpec getOAEPParameterSpec()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[5], this.oaepParameterSpec);
      return this.oaepParameterSpec;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public void setNoCvKEK(boolean noCvKEK)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[14], Boolean.valueOf(noCvKEK));
      this.noCvKEK = noCvKEK;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public boolean getNoCvKEK()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[7], this.noCvKEK);
      return this.noCvKEK;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Null input yields an empty array rather than null, and each element is rebuilt from its ID and
   * data. A null element makes the getOptDataID call throw NullPointerException.
   */
  public void setTR31OptionalDataBlocks(TR31OptionalDataBlock[] blocks)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[10], blocks);
      int len = 0;
      if (null != blocks)
        len = blocks.length;

      this.tr31OptionalDataBlocks = new TR31OptionalDataBlock[len];

      for (int i = 0; i < len; ++i) {
        this.tr31OptionalDataBlocks[i] = new TR31OptionalDataBlock(blocks[i].getOptDataID(), blocks[i].getOptData());
      }
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[10]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Replaces any earlier blocks: null leaves an empty array, otherwise a one-element array holding
   * a rebuilt copy of the block.
   */
  public void setTR31OptionalDataBlock(TR31OptionalDataBlock block)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[35], block);
      int len = 0;
      if (null != block)
        len = 1;

      this.tr31OptionalDataBlocks = new TR31OptionalDataBlock[len];

      if (null != block)
        this.tr31OptionalDataBlocks[0] = new TR31OptionalDataBlock(block.getOptDataID(), block.getOptData());
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[35]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Returns a new array on each call, of length zero both when no blocks were ever set and when an
   * empty set was stored. Changing its elements does not touch the stored blocks.
   */
  public TR31OptionalDataBlock[] getTR31OptionalDataBlocks()
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[9]);
      int len = 0;
      if (null != this.tr31OptionalDataBlocks) {
        len = this.tr31OptionalDataBlocks.length;
      }
      TR31OptionalDataBlock[] blocks = new TR31OptionalDataBlock[len];

      for (int i = 0; i < len; ++i) {
        blocks[i] = new TR31OptionalDataBlock(this.tr31OptionalDataBlocks[i].getOptDataID(), this.tr31OptionalDataBlocks[i].getOptData());
      }

      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[9], blocks);
      return blocks;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Stored as given; null is accepted and clears any earlier usage.
   */
  public void setKeyUsage(SymmetricKeyConstants.KeyUsage keyUsage)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[31], keyUsage);
      this.keyUsage = keyUsage;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public SymmetricKeyConstants.KeyUsage getKeyUsage()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[18], this.keyUsage);
      return this.keyUsage;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * validateKey runs before the assignment, so a rejected key leaves the earlier key in place.
   */
  public void setKey2KeyEncryptingKey(SecretKey key2KeyEncryptingKey)
  {
    try
    {
      if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0], key2KeyEncryptingKey);
      validateKey(key2KeyEncryptingKey);
      this.key2KeyEncryptingKey = key2KeyEncryptingKey;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  public SecretKey getKey2KeyEncryptingKey()
  {
    try
    {
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[22], this.key2KeyEncryptingKey);
      return this.key2KeyEncryptingKey;
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Null is allowed and passes both checks. A non-null key must first be a DESedeKey or AESKey,
   * and then its getFormat result must not equal table entry 20. Because equals is called on the
   * table entry, a null format does not throw. On either error path, the exception and the exit
   * are traced before the throw.
   */
  private static final void validateKey(SecretKey key)
  {
    try
    {
      if (debug != null)
        debug.entry(8192L, className, stringTable[26], key);
      if ((key != null) && (!(key instanceof DESedeKey)) && (!(key instanceof AESKey)))
      {
        InvalidParameterException error = new InvalidParameterException(stringTable[29]);

        if (debug != null) {
          debug.exception(8192L, className, stringTable[26], error);
          debug.exit(8192L, className, stringTable[26]);
        }
        throw error;
      }

      if ((key != null) && (stringTable[20].equals(key.getFormat())))
      {
        InvalidParameterException error = new InvalidParameterException(stringTable[30]);

        if (debug != null) {
          debug.exception(8192L, className, stringTable[26], error);
          debug.exit(8192L, className, stringTable[26]);
        }
        throw error;
      }
      if (debug != null)
        debug.exit(8192L, className, stringTable[26]);
    }
    catch (InvalidParameterException ex)
    {
      throw ex;
    }
  }

  /**
   * Holds every message and trace name used above by fixed index, so moving an entry changes what
   * those methods report.
   */
  private static final String[] stringTable;

  // Decodes the string table from two encoded blocks of length-prefixed segments.
  static
  {
    // Sized for indexes 0 to 36, which the two blocks together fill in order.
    String[] tmpStringTable = new String[37];
    int tmpStringIndex = 0;

    String tmpStringBlock = "";
    int tmpBlockLength = tmpStringBlock.length();
    // The index starts at -1 so that the increment at the top of the loop lands on 0. After each
    // segment, the index points at a char whose value gives the next segment's length, and the
    // next increment steps past that char. Each loop ends once the index reaches the block length.
    int segmentLength = '\u0017';
    int tmpBlockIndex = -1;
    while (true)
    {
      tmpBlockIndex++;
      tmpStringTable[tmpStringIndex++] = decode(tmpStringBlock.substring(tmpBlockIndex, tmpBlockIndex + segmentLength), 18);
      if ((tmpBlockIndex += segmentLength) >= tmpBlockLength)
        break;
      segmentLength = tmpStringBlock.charAt(tmpBlockIndex);
    }

    tmpStringBlock = "";
    tmpBlockLength = tmpStringBlock.length();
    segmentLength = '\u0018';
    tmpBlockIndex = -1;
    while (true)
    {
      tmpBlockIndex++;
      // The second block goes through the same framing but uses key 204 instead of 18.
      tmpStringTable[tmpStringIndex++] = decode(tmpStringBlock.substring(tmpBlockIndex, tmpBlockIndex + segmentLength), 204);
      if ((tmpBlockIndex += segmentLength) >= tmpBlockLength)
        break;
      segmentLength = tmpStringBlock.charAt(tmpBlockIndex);
    }

    // debug and className read from the table, so they must be assigned only after it is complete.
    stringTable = tmpStringTable;
    debug = Debug.getInstance(stringTable[11]);
    className = stringTable[6];
  }

  /**
   * XORs each char with the key combined with one of seven masks chosen by position modulo 7; for
   * example, position 8 uses the mask from case 1. The result is interned, so equal strings share
   * one instance.
   */
  private static String decode(String segment, int key)
  {
    char[] tmpCharBuf = segment.toCharArray();
    int charindex = 0;
    do
    {
      int mask;
      switch (charindex % 7)
      {
      case 0:
        mask = 222;
        break;
      case 1:
        mask = 185;
        break;
      case 2:
        mask = 34;
        break;
      case 3:
        mask = 19;
        break;
      case 4:
        mask = 63;
        break;
      case 5:
        mask = 200;
        break;
      default:
        mask = 225;
        break;
      }
      tmpCharBuf[charindex] = (char)(tmpCharBuf[charindex] ^ (key ^ mask));
      charindex++;
    }
    while (charindex < tmpCharBuf.length);
    return new String(tmpCharBuf).intern();
  }
}
