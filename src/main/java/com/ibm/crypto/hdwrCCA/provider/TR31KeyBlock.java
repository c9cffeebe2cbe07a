package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

/**
  * This class is used to construct a TR31 key block object
  * from a supplied key block byte array.
  *
  */
public class TR31KeyBlock
{

  private static Debug debug;
  private static String logSource;

  /* The hardware key manager object used to call the JNI wrappers */
  private HIKM hikm = new HIKM();

  private byte[] keyBlockBytes = null;
  private String keyBlockVersion = null;
  private int keyBlockLength = -1;
  private String keyUsage = null;
  private String keyAlgorithm = null;
  private String keyMode = null;
  private String keyVersion = null;
  private String keyExportability = null;
  private int numOptDataBlocks = 0;
  private String[] optDataIds = null;
  private int[] optDataFlags = null;
  private TR31OptionalDataBlock[] optDataBlocks = null;

  /**
   * Creates a <code>TR31KeyBlock</code> object.
   *
   * @param kb the key block bytes to be wrapped in the instantiated
   *        <code>TR31KeyBlock</code> object.
   *
   * @exception InvalidParameterException
   *            if kb is null, is zero length, or is not
   *            within the range 16 to 9992 bytes
   */
  public TR31KeyBlock(byte[] kb)
  {
    BufferEncoder enc = null;
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, logSource, strings[87]);
      enc = new BufferEncoder();
    }

    if (null == kb || 0 == kb.length)
    {
      InvalidParameterException ex =
        new InvalidParameterException(strings[13]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_FINER, logSource, strings[87],
                        ex);
      }
      throw ex;
    }

    if (16 > kb.length || 9992 < kb.length)
    {
      StringBuilder out = new StringBuilder();
      out.append(strings[27]);
      out.append(kb.length);
      out.append(strings[64]);
      InvalidParameterException ex =
        new InvalidParameterException(out.toString());
      if (debug != null)
      {
        debug.exception(Debug.TYPE_FINER, logSource, strings[87],
                        ex);
      }
      throw ex;
    }

    /* If the hardware is not present then we can throw an exception now. */
    if(!HardwareFeatures.getIsHCR7790OrLaterPresent()) {
        RuntimeException ex =
            new RuntimeException(strings[34]);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_FINER, logSource, strings[87],
              ex);
        }
        throw ex;
    }

    /*
     * Construct the TR31 key block object, use the CCA host library to populate
     * its attributes using the CSNBT31PJ callable service.
     */

    /* Initialize all of the arguments used by the CSNBT31PJ callable service */

    /* A hikmNativeInteger is a simple wrapper class for integers. */
    hikmNativeInteger returnCode = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger reasonCode = new hikmNativeInteger(0); /* value 0 */

    byte[] exitData = new byte[0]; /* value empty */
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger formatVersion =
      new hikmNativeInteger(kb.length); /* kb length */
    hikmNativeInteger keyBlockLength = new hikmNativeInteger(0); /* value 0 */
    byte[] keyBlock = new byte[0]; /* value empty */
    byte[] keyBlockVersion = new byte[1]; /* value empty */
    hikmNativeInteger keyBlockLen = new hikmNativeInteger(0); /* value 0 */
    byte[] keyUsage = new byte[2]; /* value empty */
    byte[] keyAlgorithm = new byte[1]; /* value empty */
    byte[] keyMode = new byte[1]; /* value empty */
    byte[] keyVersion = new byte[2]; /* value empty */
    byte[] keyExportability = new byte[1]; /* value empty */
    hikmNativeInteger numOptDataBlocks = new hikmNativeInteger(0); /* value 0 */

    if (null != debug)
    {
      /*
       * Encode the key blocks.
       */
      String hexStrKeyBlock = strings[5];
      if (null != keyBlock)
      {
        hexStrKeyBlock = enc.encodeBuffer(keyBlock);
      }
      String hexStrKB = enc.encodeBuffer(kb);

      StringBuilder text = new StringBuilder();
      text.append(strings[81])
        .append(returnCode.getValue()).append(strings[91])
        .append(reasonCode.getValue()).append(strings[47])
        .append(keyBlockLength.getValue()).append(strings[18])
        .append(hexStrKeyBlock).append(strings[75])
        .append(formatVersion.getValue()).append(strings[43])
        .append(hexStrKB)
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[87],
                 text.toString());
    }

    try
    {
    hikm.CSNBT31PJ(returnCode, reasonCode, exitDataLength, exitData,
                   keyBlockLength, keyBlock, formatVersion, kb, keyBlockVersion,
                   keyBlockLen, keyUsage, keyAlgorithm, keyMode, keyVersion,
                   keyExportability, numOptDataBlocks);
    }
    catch (IllegalArgumentException ex)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, logSource, strings[87], ex);
      }
      throw new RuntimeException(
          strings[31] + ex);
    }

    if (debug != null)
    {
      debug.text(Debug.TYPE_FINE, logSource, strings[87],
                 strings[69] + returnCode.getValue() + strings[0]
                                  + reasonCode.getValue());
    }


    if (null != debug)
    {
      /*
       * Encode the exit data and key block details to hex character
       * strings for use in output messages.
       */
      String hexStrExitData = null;
      String hexStrBlkVers = null;
      String hexStrKeyUsg = null;
      String hexStrKeyAlgo = null;
      String hexStrKeyMode = null;
      String hexStrKeyVers = null;
      String hexStrKeyExprt = null;

      if (null != exitData)
      {
        hexStrExitData =
          enc.encodeBuffer(exitData);
      }
      else
      {
        hexStrExitData = strings[5];
      }

      if (null != keyBlockVersion)
      {
        hexStrBlkVers =
          enc.encodeBuffer(keyBlockVersion);
      }
      else
      {
        hexStrBlkVers = strings[5];
      }

      if (null != keyUsage)
      {
        hexStrKeyUsg =
          enc.encodeBuffer(keyUsage);
      }
      else
      {
        hexStrKeyUsg = strings[5];
      }

      if (null != keyAlgorithm)
      {
        hexStrKeyAlgo =
          enc.encodeBuffer(keyAlgorithm);
      }
      else
      {
        hexStrKeyAlgo = strings[5];
      }

      if (null != keyMode)
      {
        hexStrKeyMode =
          enc.encodeBuffer(keyMode);
      }
      else
      {
        hexStrKeyMode = strings[5];
      }

      if (null != keyVersion)
      {
        hexStrKeyVers =
          enc.encodeBuffer(keyVersion);
      }
      else
      {
        hexStrKeyVers = strings[5];
      }

      if (null != keyExportability)
      {
        hexStrKeyExprt =
          enc.encodeBuffer(keyExportability);
      }
      else
      {
        hexStrKeyExprt = strings[5];
      }

      StringBuilder text = new StringBuilder();
      text.append(strings[77]);
      text.append(returnCode.getValue()).append(strings[94])
        .append(reasonCode.getValue()).append(strings[93])
        .append(exitDataLength.getValue()).append(strings[70])
        .append(hexStrExitData).append(strings[14])
        .append(hexStrBlkVers).append(strings[57])
        .append(keyBlockLen.getValue()).append(strings[66])
        .append(hexStrKeyUsg).append(strings[52])
        .append(hexStrKeyAlgo).append(strings[78])
        .append(hexStrKeyMode).append(strings[10])
        .append(hexStrKeyVers).append(strings[88])
        .append(hexStrKeyExprt).append(strings[12])
        .append(numOptDataBlocks.getValue())
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[87],
                 text.toString());
    }

    if (0 != returnCode.getValue())
    {
      JCECCARuntimeException ex =
        new JCECCARuntimeException(
          1,
          strings[61],
          new StringBuilder(strings[3])
          .append(returnCode.getValue())
          .append(strings[54])
          .append(reasonCode.getValue())
          .toString(),
          returnCode.getValue(), reasonCode.getValue());
      if (debug != null)
      {
        debug.exception(8192L, logSource, strings[87], ex);
        debug.exit(8192L, logSource, strings[87]);
      }
      throw ex;
    }

    /*
     * Copy the key block and key block details into member fields.
     */
    this.keyBlockVersion = ByteUtils.decodeToString(keyBlockVersion);
    this.keyBlockLength = keyBlockLen.getValue();
    this.keyUsage = ByteUtils.decodeToString(keyUsage);
    this.keyAlgorithm = ByteUtils.decodeToString(keyAlgorithm);
    this.keyMode = ByteUtils.decodeToString(keyMode);
    this.keyVersion = ByteUtils.decodeToString(keyVersion);
    this.keyExportability = ByteUtils.decodeToString(keyExportability);
    this.numOptDataBlocks = numOptDataBlocks.getValue();
    this.keyBlockBytes = new byte[this.keyBlockLength];
    for (int i = 0; i < this.keyBlockLength; i++)
    {
      keyBlockBytes[i] = kb[i];
    }

    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, logSource, strings[87]);
    }
  }

  /**
   * Returns the key block version
   */
  public String getKeyBlockVersion()
  {
    return this.keyBlockVersion;
  }

  /**
   * Returns the key block length
   */
  public int getKeyBlockLength()
  {
    return this.keyBlockLength;
  }

  /**
   * Returns the TR31 key usage.
   */
  public String getKeyUsage()
  {
    return this.keyUsage;
  }

  /**
   * Returns the TR31 key usage.
   */
  public String getKeyUsageAsString()
  {
    if (strings[62].equals(keyUsage))
    {
      return strings[44];
    }
    if (strings[58].equals(keyUsage))
    {
      return strings[86];
    }
    return strings[36];
  }

  /**
   * Returns the key algorithm.
   */
  public String getKeyAlgorithm()
  {
    return this.keyAlgorithm;
  }

  /**
   * Returns the key algorithm.
   */
  public String getKeyAlgorithmAsString()
  {
    if ("".equals(keyAlgorithm))
    {
      return strings[2];
    }
    if ("".equals(keyAlgorithm))
    {
      return strings[25];
    }
    return strings[59];
  }

  /**
   * Returns the key mode.
   */
  public String getKeyMode()
  {
    return this.keyMode;
  }

  /**
   * Returns the key mode.
   */
  public String getKeyModeAsString()
  {
    if ("".equals(keyMode))
    {
      return strings[15];
    }
    if ("".equals(keyMode))
    {
      return strings[29];
    }
    if ("".equals(keyMode))
    {
      return strings[71];
    }
    return strings[83];
  }

  /**
   * Returns the key version.
   */
  public String getKeyVersion()
  {
    return this.keyVersion;
  }

  /**
   * Returns the key exportability.
   */
  public String getKeyExportability()
  {
    return this.keyExportability;
  }

  /**
   * Returns the key exportability.
   */
  public String getKeyExportabilityAsString()
  {
    if ("".equals(keyExportability))
    {
      return strings[84];
    }
    if ("".equals(keyExportability))
    {
      return strings[6];
    }
    if ("".equals(keyExportability))
    {
      return strings[76];
    }
    return strings[90];
  }

  /**
   * Returns the number of optional data blocks.
   */
  public int getNumOptDataBlocks()
  {
    return this.numOptDataBlocks;
  }

  /**
   * Returns all optional data blocks.
   */
  public TR31OptionalDataBlock[] getOptDataBlocks()
  {
    if (0 == this.numOptDataBlocks)
    {
      return new TR31OptionalDataBlock[0];
    }

    this.optDataBlocks =
      new TR31OptionalDataBlock[numOptDataBlocks];

    this.optDataIds = new String[numOptDataBlocks];
    this.optDataFlags = new int[numOptDataBlocks];

    /*
     * Load the optional data block IDs and flags
     * for all the optional data blocks in this
     * key block.
     */
    loadOptDataBlocks();

    for (int i = 0; i < this.numOptDataBlocks; i++)
    {
      try
      {
        this.optDataBlocks[i] =
          createOptDataBlock(this.optDataIds[i], this.optDataFlags[i]);
      }
      catch (Exception e)
      {
        RuntimeException re =
          new RuntimeException(
          strings[53] +
          i
          + strings[38]
          + this.optDataIds[i]
          + strings[1] +
          this.optDataFlags[i],
          e);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_FINER, logSource, strings[48], re);
        }
        throw re;
      }
    }

    /* Return copies of the optional data blocks. */
    TR31OptionalDataBlock[] list =
      new TR31OptionalDataBlock[numOptDataBlocks];

    for (int i = 0; i < numOptDataBlocks; i++)
    {
      list[i] =
        new TR31OptionalDataBlock(
          this.optDataBlocks[i].getOptDataID(),
          this.optDataBlocks[i].getOptData());
    }

    return list;
  }

  /**
   * This method loads all optional data blocks in this
   * key block, retrieving the optional data block IDs
   * and flags.
   *
   * @return The number of optional data blocks in the key block.
   * @exception RuntimeException if the optional data blocks
   *            cannot be loaded.
   */
  private int loadOptDataBlocks()
  {
    BufferEncoder enc = null;
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, logSource, strings[67]);
      enc = new BufferEncoder();
    }
    /*
     * Initialize all of the arguments used by the CSNBT31RJ callable service.
     */
    /* A hikmNativeInteger is a simple wrapper class for integers. */
    hikmNativeInteger returnCode = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger reasonCode = new hikmNativeInteger(0); /* value 0 */
    byte[] exitData = new byte[0]; /* value empty */
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger keyBlockLen = new hikmNativeInteger(this.keyBlockLength);
    hikmNativeInteger numOptDataBlocks =
      new hikmNativeInteger(this.numOptDataBlocks);
    hikmNativeInteger numOptDataBlocksIn = new hikmNativeInteger(1);
    byte[] optDataHeader =
      ByteUtils.encodeToBytes(
        strings[45]);
    byte[][] optDataList =
      new byte[this.numOptDataBlocks][];

    for (int i = 0; i < optDataList.length; i++)
    {
      optDataList[i] = new byte[2];
      optDataList[i][0] = 0;
      optDataList[i][1] = 0;
    }
    char[] optBlockFlags =
      new char[this.numOptDataBlocks];

    for (int i = 0; i < optBlockFlags.length; i++)
    {
      optBlockFlags[i] = 0;
    }

    byte[] writeContinuationInfo =
    {
      0, 0
    }; /* value empty */
    hikmNativeInteger readInfoLength = new hikmNativeInteger(0); /* value 0 */
    byte[] readContinuationInfo = new byte[0]; /* value empty */

    String hexStrKB = null;
    String hexStrOptDataHeader = null;
    String hexStrOptDataList = null;

    if (null != debug)
    {
      /*
       * Encode the key block.
       */
      hexStrKB = enc.encodeBuffer(this.keyBlockBytes);
      /*
       * Encode the optional data header.
       */
      hexStrOptDataHeader = enc.encodeBuffer(optDataHeader);
      /*
       * Encode the optional data list elements and flags
       * to a character string for use in the debug output.
       */
      hexStrOptDataList = strings[5];
      if (0 < this.numOptDataBlocks)
      {
        StringBuilder builder = new StringBuilder();
        int i = -1;
        try
        {
          for (i = 0; i < this.numOptDataBlocks; i++)
          {
            byte[] opt = new byte[2];
            opt[0] = optDataList[i][0];
            opt[1] = optDataList[i][1];
            builder.append(strings[41]);
            builder.append(strings[51]);
            builder.append(ByteUtils.decodeToString(opt));
            builder.append(strings[82]);
            builder.append((int) optBlockFlags[i] + "");
          }
        }
        catch (Exception e)
        {
          if (debug != null)
          {
            RuntimeException re = new RuntimeException(strings[24]
                                                       + i, e);
            debug.exception(Debug.TYPE_PUBLIC, logSource, strings[67], re);
          }
        }
        hexStrOptDataList = builder.toString();
      }

      StringBuilder text = new StringBuilder();
      text.append(strings[89])
        .append(returnCode.getValue()).append(strings[94])
        .append(reasonCode.getValue()).append(strings[33])
        .append(numOptDataBlocksIn.getValue()).append(strings[8])
        .append(hexStrOptDataHeader).append(strings[12])
        .append(numOptDataBlocks.getValue()).append(strings[72])
        .append(keyBlockLen.getValue()).append(strings[55])
        .append(hexStrKB).append(strings[23])
        .append(hexStrOptDataList)
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[67],
                 text.toString());
    }

    try
    {
    hikm.CSNBT31RJ(returnCode, reasonCode, exitDataLength, exitData,
                   numOptDataBlocksIn, optDataHeader, keyBlockLen,
                   this.keyBlockBytes, writeContinuationInfo,
                   numOptDataBlocks, optDataList, optBlockFlags,
                   readInfoLength, readContinuationInfo);
    }
    catch (IllegalArgumentException ex)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, logSource, strings[67], ex);
      }
      throw new RuntimeException(
          strings[95] + ex);
    }

    if (null != debug)
    {
      debug.text(Debug.TYPE_FINE, logSource, strings[67],
                 strings[19] + returnCode.getValue() + strings[0]
                                  + reasonCode.getValue());
    }

    if (null != debug)
    {
      /*
       * Encode the exit data to a hex character
       * string for use in output messages.
       */
      String hexStrExitData = null;

      if (null != exitData)
      {
        hexStrExitData =
          enc.encodeBuffer(exitData);
      }
      else
      {
        hexStrExitData = strings[5];
      }

      String hexStrOptDataListOut = strings[5];
      StringBuilder builder = new StringBuilder();
      int i = -1;
      try
      {
        for (i = 0; i < this.numOptDataBlocks; i++)
        {
          byte[] opt = new byte[2];
          opt[0] = optDataList[i][0];
          opt[1] = optDataList[i][1];
          builder.append(strings[41]);
          builder.append(strings[51]);
          builder.append(ByteUtils.decodeToString(opt));
          builder.append(strings[82]);
          builder.append((int) optBlockFlags[i] + "");
        }
      }
      catch (Exception e)
      {
        if (debug != null)
        {
          RuntimeException re = new RuntimeException(strings[24]
                                                     + i, e);
          debug.exception(Debug.TYPE_PUBLIC, logSource, strings[67], re);
        }
      }
      hexStrOptDataListOut = builder.toString();

      StringBuilder text = new StringBuilder();
      text.append(strings[32])
        .append(returnCode.getValue()).append(strings[94])
        .append(reasonCode.getValue()).append(strings[93])
        .append(exitDataLength.getValue()).append(strings[70])
        .append(hexStrExitData).append(strings[12])
        .append(numOptDataBlocks.getValue()).append(strings[23])
        .append(hexStrOptDataListOut)
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[67],
                 text.toString());
    }

    if (0 != returnCode.getValue())
    {
      JCECCARuntimeException ex =
        new JCECCARuntimeException(
          1,
          strings[20],
          new StringBuilder(strings[56])
          .append(returnCode.getValue())
          .append(strings[54])
          .append(reasonCode.getValue())
          .toString(),
          returnCode.getValue(), reasonCode.getValue());
      if (debug != null)
      {
        debug.exception(8192L, logSource, strings[67], ex);
        debug.exit(8192L, logSource, strings[67]);
      }
      throw ex;
    }

    this.optDataIds = new String[this.numOptDataBlocks];
    this.optDataFlags = new int[this.numOptDataBlocks];
    int i = -1;
    try
    {
      for (i = 0; i < this.numOptDataBlocks; i++)
      {
        this.optDataIds[i] = ByteUtils.decodeToString(optDataList[i]);
        this.optDataFlags[i] = optBlockFlags[i];
      }
    }
    catch (Exception e)
    {
      RuntimeException re = new RuntimeException(strings[30]
                                                     + i + strings[50], e);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_FINER, logSource, strings[67], re);
      }
      throw re;
    }

    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, logSource, strings[67]);
    }
    return this.numOptDataBlocks;
  }

  /**
   * Creates an instance of <code>TR31OptionalDataBlock</code>
   * given the optional data block ID as a hex byte array string and
   * the flag for the optional data block ID.
   *
   * @param optID The optional data block ID (block type) as
   *              a hexadecimal string.
   *
   * @param flg   the value of the flag byte for this optional data block.
   *
   * @return an instance of <code>TR31OptionalDataBlock</code>.
   * @exception RuntimeException if the optional data cannot be read
   *            from the key block.
   */
  private TR31OptionalDataBlock createOptDataBlock(String optID, int flg)
  {
    if (4 == flg)
    {
      if (debug != null)
      {
        debug.entry(Debug.TYPE_PUBLIC, logSource, strings[16], optID,
                    flg);
      }
      TR31OptionalDataBlock odb = new TR31OptionalDataBlock(
          optID, "");
      if (debug != null)
      {
        debug.exit(Debug.TYPE_PUBLIC, logSource, strings[16], odb);
      }
      return odb;
    }

    BufferEncoder enc = null;

    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, logSource, strings[63], optID,
          flg);
      enc = new BufferEncoder();
    }

    /*
     * Initialize all of the arguments used by the CSNBT31RJ callable service.
     */

    /* A hikmNativeInteger is a simple wrapper class for integers. */
    hikmNativeInteger returnCode = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger reasonCode = new hikmNativeInteger(0); /* value 0 */
    byte[] exitData = new byte[0]; /* value empty */
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0); /* value 0 */
    hikmNativeInteger keyBlockLen = new hikmNativeInteger(this.keyBlockLength);
    hikmNativeInteger numOptDataBlocksIn = new hikmNativeInteger(1);
    byte[] optDataHeader =
      ByteUtils.encodeToBytes(
        strings[79]);
    hikmNativeInteger optDataBuffLen =
      new hikmNativeInteger(flg * 4);
    byte[] optDataBuff =
      new byte[flg * 4];
    byte[] optDataList = ByteUtils.encodeToBytes(optID);

    byte[][] optDataListIn = new byte[0][0]; /* value empty */
    char[] optBlkFlgs = new char[0]; /* value empty */
    hikmNativeInteger readInfoLength = new hikmNativeInteger(0); /* value 0 */

    if (null != debug)
    {
      String hexStrOptDataHeader = enc.encodeBuffer(optDataHeader);
      String hexStrKB = enc.encodeBuffer(this.keyBlockBytes);
      String hexStrOptDataList = enc.encodeBuffer(optDataList);

      StringBuilder text = new StringBuilder();
      text.append(strings[73])
        .append(returnCode.getValue()).append(strings[91])
        .append(reasonCode.getValue()).append(strings[47])
        .append(numOptDataBlocksIn.getValue()).append(strings[18])
        .append(hexStrOptDataHeader).append(strings[40])
        .append(keyBlockLen.getValue()).append(strings[92])
        .append(hexStrKB).append(strings[85])
        .append(optDataBuffLen.getValue()).append(strings[7])
        .append(hexStrOptDataList)
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[60],
                 text.toString());
    }

    try
    {
    hikm.CSNBT31RJ(returnCode, reasonCode, exitDataLength, exitData,
                   numOptDataBlocksIn, optDataHeader, keyBlockLen,
                   this.keyBlockBytes, optDataList,
                   readInfoLength, optDataListIn, optBlkFlgs,
                   optDataBuffLen, optDataBuff);
    }
    catch (IllegalArgumentException ex)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, logSource, strings[67], ex);
      }
      throw new RuntimeException(
          strings[95] + ex);
    }

    if (null != debug)
    {
      debug.text(Debug.TYPE_FINE, logSource, strings[60],
                 strings[19] + returnCode.getValue() + strings[0]
                                  + reasonCode.getValue());
    }

    if (null != debug)
    {
      String hexStrOptDataListOut = enc.encodeBuffer(optDataList);
      String hexStrOptDataBuffOut = enc.encodeBuffer(optDataBuff);

      StringBuilder text = new StringBuilder();
      text.append(strings[68])
        .append(returnCode.getValue()).append(strings[91])
        .append(reasonCode.getValue()).append(strings[39])
        .append(keyBlockLen.getValue()).append(strings[7])
        .append(hexStrOptDataListOut).append(strings[85])
        .append(optDataBuffLen.getValue()).append(strings[42])
        .append(hexStrOptDataBuffOut)
        .append("\n");
      debug.text(Debug.TYPE_FINEST, logSource, strings[60],
                 text.toString());
    }

    if (0 != returnCode.getValue())
    {
      JCECCARuntimeException ex =
        new JCECCARuntimeException(
          1,
          strings[20],
          new StringBuilder(strings[56])
          .append(returnCode.getValue())
          .append(strings[54])
          .append(reasonCode.getValue())
          .toString(),
          returnCode.getValue(), reasonCode.getValue());
      if (debug != null)
      {
        debug.exception(8192L, logSource, strings[60], ex);
        debug.exit(8192L, logSource, strings[60]);
      }
      throw ex;
    }

    int optDataOutLength = optDataBuffLen.getValue();
    byte[] optDataOut = new byte[optDataOutLength];
    for (int i = 0; i < optDataOutLength; i++)
    {
      optDataOut[i] = optDataBuff[i];
    }

    TR31OptionalDataBlock odb =
      new TR31OptionalDataBlock(ByteUtils.decodeToString(optDataList),
                                ByteUtils.decodeToString(optDataOut));

    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, logSource, strings[63]);
    }

    return odb;
  }

  /**
   * Returns a string representation of this key block.
   */
  @Override
  public String toString()
  {
    if (0 < this.numOptDataBlocks && null == this.optDataBlocks)
    {
      this.getOptDataBlocks();
    }

    final String indent = strings[74];
    final String nl = "\n";
    StringBuilder out = null;
    if (0 < this.numOptDataBlocks)
    {
      /* 1 kilobyte of space for the string */
      out = new StringBuilder(1024);
    }
    else
    {
      /* 1/2 kilobyte of space for the string */
      out = new StringBuilder(512);
    }

    /* Build up the return string */
    out.append(strings[28]);
    out.append(nl);
    out.append(indent);
    out.append(strings[17]);
    out.append(this.getKeyBlockVersion());
    out.append(nl);
    out.append(indent);
    out.append(strings[21]);
    out.append(this.getKeyBlockLength());
    out.append(nl);
    out.append(indent);
    out.append(strings[4]);
    out.append(this.getKeyUsage());
    out.append(strings[80]);
    out.append(this.getKeyUsageAsString());
    out.append(strings[46]);
    out.append(nl);
    out.append(indent);
    out.append(strings[65]);
    out.append(this.getKeyAlgorithm());
    out.append(strings[26]);
    out.append(this.getKeyAlgorithmAsString());
    out.append(strings[46]);
    out.append(nl);
    out.append(indent);
    out.append(strings[49]);
    out.append(this.getKeyMode());
    out.append(strings[26]);
    out.append(this.getKeyModeAsString());
    out.append(strings[46]);
    out.append(nl);
    out.append(indent);
    out.append(strings[22]);
    out.append(this.getKeyVersion());
    out.append(nl);
    out.append(indent);
    out.append(strings[9]);
    out.append(this.getKeyExportability());
    out.append(strings[26]);
    out.append(this.getKeyExportabilityAsString());
    out.append(strings[46]);
    out.append(nl);
    out.append(indent);
    out.append(strings[11]);
    out.append(this.getNumOptDataBlocks());

    for (int i = 0; i < this.numOptDataBlocks; i++)
    {
      out.append(nl);
      out.append(this.optDataBlocks[i].toString(2));
    }

    return out.toString();
  }

  private static final String[] strings;

  static
  {
    /* The string table is kept encoded and is decoded when the class loads. */
    String[] decoded = new String[96];
    int count = 0;
    String packed = "";
    char partLength = '\u000f';
    int key = 127;
    for (int part = 0; part < 2; part++)
    {
      if (1 == part)
      {
        packed = "";
        partLength = '\u0017';
        key = 83;
      }
      int length = packed.length();
      int pos = 0;
      while (true)
      {
        char[] chars = packed.substring(pos, pos + partLength).toCharArray();
        int j = 0;
        do
        {
          int mask;
          switch (j % 7)
          {
            case 0:
              mask = 160;
              break;
            case 1:
              mask = 200;
              break;
            case 2:
              mask = 99;
              break;
            case 3:
              mask = 145;
              break;
            case 4:
              mask = 104;
              break;
            case 5:
              mask = 137;
              break;
            default:
              mask = 180;
              break;
          }
          chars[j] = (char) (chars[j] ^ (key ^ mask));
          j++;
        }
        while (j < chars.length);
        decoded[count++] = new String(chars).intern();
        pos += partLength;
        if (pos >= length)
        {
          break;
        }
        partLength = packed.charAt(pos);
        pos++;
      }
    }
    strings = decoded;
    debug = Debug.getInstance(strings[35]);
    logSource = strings[37];
  }
}
