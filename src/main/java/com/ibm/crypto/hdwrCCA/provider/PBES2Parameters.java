package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

abstract class PBES2Parameters
    extends AlgorithmParametersSpi
{
  private String algorithmName = null;
  private byte[] salt = null;
  private int iterationCount = 0;
  private AlgorithmParameterSpec paramSpec = null;
  private ObjectIdentifier prfOid = hmacSha1Oid;
  private ObjectIdentifier cipherOid = null;
  private int keySizeBits = -1;
  private static final String[] stringTable;
  private static Debug debug;
  private static String debugModule;
  private static final int[] pbkdf2OidArcs;
  private static final int[] pbes2OidArcs;
  private static final int[] hmacSha1OidArcs;
  private static final int[] hmacSha224OidArcs;
  private static final int[] hmacSha256OidArcs;
  private static final int[] hmacSha384OidArcs;
  private static final int[] hmacSha512OidArcs;
  private static final int[] aesCbcOidArcs;
  private static ObjectIdentifier pbkdf2Oid;
  private static ObjectIdentifier pbes2Oid;
  private static ObjectIdentifier hmacSha1Oid;
  private static ObjectIdentifier hmacSha224Oid;
  private static ObjectIdentifier hmacSha256Oid;
  private static ObjectIdentifier hmacSha384Oid;
  private static ObjectIdentifier hmacSha512Oid;
  private static ObjectIdentifier aesCbcOid;
  
  @Override
  protected String engineToString()
  {
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[20], algorithmName);
    }
    return algorithmName;
  }
  
  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
    throws InvalidParameterSpecException
  {
    if (PBEParameterSpec.class.isAssignableFrom(paramSpec)) {
      return paramSpec.cast(new PBEParameterSpec(salt, iterationCount, this.paramSpec));
    }
    InvalidParameterSpecException exc = new InvalidParameterSpecException(stringTable[4]);
    if (debug != null)
    {
      debug.text(16384L, debugModule, stringTable[8], stringTable[4]);
      debug.exception(16384L, debugModule, stringTable[8], exc);
    }
    throw exc;
  }
  
  @Override
  protected void engineInit(byte[] params)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[18]);
    }
    DerValue outerSeq = new DerValue(params);
    IOException exc;
    if (outerSeq.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    if (!pbes2Oid.equals(outerSeq.getData().getOID()))
    {
      exc = new IOException(stringTable[23]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[23]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    if (outerSeq.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    DerValue pbes2ParamsContent = outerSeq.getData().getDerValue();
    if (pbes2ParamsContent.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    DerValue derValue1 = pbes2ParamsContent.getData().getDerValue();
    String kdfName = parseKdfAlgorithm(derValue1);
    if (pbes2ParamsContent.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    derValue1 = pbes2ParamsContent.getData().getDerValue();
    String cipherName = parseCipherParams(derValue1);
    algorithmName = (stringTable[9] + kdfName + stringTable[7] + cipherName);
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[18]);
    }
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[18], paramSpec);
    }
    if (!(paramSpec instanceof PBEParameterSpec))
    {
      InvalidParameterSpecException exc = new InvalidParameterSpecException(stringTable[4]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[18], stringTable[4]);
        debug.exception(16384L, debugModule, stringTable[18], exc);
      }
      throw exc;
    }
    this.salt = ((byte[])((PBEParameterSpec)paramSpec).getSalt().clone());
    iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
    this.paramSpec = ((PBEParameterSpec)paramSpec).getParameterSpec();
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[18]);
    }
  }
  
  @Override
  protected void engineInit(byte[] params, String encoding)
    throws IOException
  {
    engineInit(params);
  }
  
  @Override
  protected byte[] engineGetEncoded(String encoding)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[22]);
    }
    DerOutputStream pbes2Params = new DerOutputStream();
    DerOutputStream pbes2ParamsContent = new DerOutputStream();
    pbes2ParamsContent.putOID(pbes2Oid);
    DerOutputStream pbes2ParamsKdfPart = new DerOutputStream();
    DerOutputStream algorithm = new DerOutputStream();
    algorithm.putOID(pbkdf2Oid);
    DerOutputStream kdfParams = new DerOutputStream();
    kdfParams.putOctetString(salt);
    kdfParams.putInteger(iterationCount);
    kdfParams.putInteger(keySizeBits / 8);
    DerOutputStream prfAlg = new DerOutputStream();
    prfAlg.putOID(prfOid);
    prfAlg.putNull();
    kdfParams.write((byte)48, prfAlg);
    algorithm.write((byte)48, kdfParams);
    pbes2ParamsKdfPart.write((byte)48, algorithm);
    
    DerOutputStream pbes2ParamsCipherPart = new DerOutputStream();
    if ((cipherOid == null) || (paramSpec == null) || !(paramSpec instanceof IvParameterSpec))
    {
      IOException exc = new IOException(stringTable[15]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[8], stringTable[15]);
        debug.exception(16384L, debugModule, stringTable[8], exc);
      }
      throw exc;
    }
    pbes2ParamsCipherPart.putOID(cipherOid);
    pbes2ParamsCipherPart.putOctetString(((IvParameterSpec)paramSpec).getIV());
    pbes2ParamsKdfPart.write((byte)48, pbes2ParamsCipherPart);
    pbes2ParamsContent.write((byte)48, pbes2ParamsKdfPart);
    pbes2Params.write((byte)48, pbes2ParamsContent);
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[22]);
    }
    return pbes2Params.toByteArray();
  }
  
  PBES2Parameters() {}
  
  protected PBES2Parameters(String name)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[12], name);
    }
    NoSuchAlgorithmException exc = null;
    algorithmName = name;
    String noPrefixName;
    int offset;
    if ((name.startsWith(stringTable[9])) && ((offset = name.indexOf(stringTable[7], 8)) > 0))
    {
      String kdfAlgorithm = name.substring(7, offset);
      noPrefixName = name.substring(offset + 3);
      int uscoreLength;
      int slashOffset;
      if ((uscoreLength = noPrefixName.indexOf(stringTable[14])) > 0)
      {
        keySizeBits = Integer.parseInt(noPrefixName.substring(0, uscoreLength));
        noPrefixName = noPrefixName.substring(uscoreLength + 3);
      }
      else if ((uscoreLength = noPrefixName.indexOf('_')) > 0)
      {
        if ((slashOffset = noPrefixName.indexOf('/', uscoreLength + 1)) > 0) {
          keySizeBits = Integer.parseInt(noPrefixName.substring(uscoreLength + 1, slashOffset));
        } else {
          keySizeBits = Integer.parseInt(noPrefixName.substring(uscoreLength + 1));
        }
        noPrefixName = noPrefixName.substring(0, uscoreLength);
      }
      if (kdfAlgorithm.equals(stringTable[24]))
      {
        prfOid = hmacSha1Oid;
      }
      else if (kdfAlgorithm.equals(stringTable[21]))
      {
        prfOid = hmacSha224Oid;
      }
      else if (kdfAlgorithm.equals(stringTable[25]))
      {
        prfOid = hmacSha256Oid;
      }
      else if (kdfAlgorithm.equals(stringTable[30]))
      {
        prfOid = hmacSha384Oid;
      }
      else if (kdfAlgorithm.equals(stringTable[11]))
      {
        prfOid = hmacSha512Oid;
      }
      else
      {
        exc = new NoSuchAlgorithmException(stringTable[10] + kdfAlgorithm);
        if (debug != null)
        {
          debug.text(16384L, debugModule, stringTable[12], stringTable[10] + kdfAlgorithm);
          debug.exception(16384L, debugModule, stringTable[12], exc);
        }
        throw exc;
      }
      if (noPrefixName.equals(stringTable[17]))
      {
        if (keySizeBits == 128) {
          cipherOid = aesCbcOid;
        } else {
          exc = new NoSuchAlgorithmException(stringTable[13] + keySizeBits + stringTable[0] + noPrefixName);
          if (debug != null)
          {
            debug.text(16384L, debugModule, stringTable[12], stringTable[13] + keySizeBits + stringTable[0] + noPrefixName);
            debug.exception(16384L, debugModule, stringTable[12], exc);
          }
          throw exc;
        }
      }
      else
      {
        exc = new NoSuchAlgorithmException(stringTable[13] + noPrefixName);
        if (debug != null)
        {
          debug.text(16384L, debugModule, stringTable[12], stringTable[13] + noPrefixName);
          debug.exception(16384L, debugModule, stringTable[12], exc);
        }
        throw exc;
      }
    }
    else
    {
      exc = new NoSuchAlgorithmException(stringTable[10] + name);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[12], stringTable[10] + name);
        debug.exception(16384L, debugModule, stringTable[12], exc);
      }
      throw exc;
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[12]);
    }
  }
  
  private String parseCipherParams(DerValue derValue)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[29]);
    }
    IOException exc = null;
    String algName = null;
    
    cipherOid = derValue.getData().getOID();
    if (aesCbcOid.equals(cipherOid))
    {
      algName = stringTable[1];
      paramSpec = new IvParameterSpec(derValue.getData().getOctetString());
      keySizeBits = 128;
    }
    else
    {
      exc = new IOException(stringTable[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[29], stringTable[16]);
        debug.exception(16384L, debugModule, stringTable[29], exc);
      }
      throw exc;
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[29], algName);
    }
    return algName;
  }
  
  private String parseKdfAlgorithm(DerValue derValue1)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, stringTable[5]);
    }
    IOException exc = null;
    String algName = null;
    
    DerValue derValue2 = null;
    if (!pbkdf2Oid.equals(derValue1.getData().getOID()))
    {
      exc = new IOException(stringTable[3]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[5], stringTable[3]);
        debug.exception(16384L, debugModule, stringTable[5], exc);
      }
      throw exc;
    }
    if (derValue1.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[5], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[5], exc);
      }
      throw exc;
    }
    DerValue derValue3 = derValue1.getData().getDerValue();
    if (derValue3.getTag() != 48)
    {
      exc = new IOException(stringTable[2]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[5], stringTable[2]);
        debug.exception(16384L, debugModule, stringTable[5], exc);
      }
      throw exc;
    }
    derValue2 = derValue3.getData().getDerValue();
    if (derValue2.getTag() == 4)
    {
      salt = derValue2.getOctetString();
    }
    else
    {
      exc = new IOException(stringTable[19]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, stringTable[5], stringTable[19]);
        debug.exception(16384L, debugModule, stringTable[5], exc);
      }
      throw exc;
    }
    iterationCount = derValue3.getData().getInteger().intValue();
    derValue2 = (derValue3.getData().available() != 0) ? derValue3.getData().getDerValue() : null;
    if ((derValue2 != null) && (derValue2.getTag() == 2)) {
      keySizeBits = (derValue2.getInteger().intValue() * 8);
      derValue2 = (derValue3.getData().available() != 0) ? derValue3.getData().getDerValue() : null;
    }
    if (derValue3.getTag() == 48)
    {
      prfOid = (derValue2 == null) ? hmacSha1Oid : derValue2.getData().getOID();
      if (hmacSha1Oid.equals(prfOid))
      {
        algName = stringTable[24];
      }
      else if (hmacSha224Oid.equals(prfOid))
      {
        algName = stringTable[21];
      }
      else if (hmacSha256Oid.equals(prfOid))
      {
        algName = stringTable[25];
      }
      else if (hmacSha384Oid.equals(prfOid))
      {
        algName = stringTable[30];
      }
      else if (hmacSha512Oid.equals(prfOid))
      {
        algName = stringTable[11];
      }
      else
      {
        exc = new IOException(stringTable[27]);
        if (debug != null)
        {
          debug.text(16384L, debugModule, stringTable[5], stringTable[27]);
          debug.exception(16384L, debugModule, stringTable[5], exc);
        }
        throw exc;
      }
      if ((derValue2 != null) && (derValue2.getData().available() != 0) && (derValue2.getData().getDerValue().getTag() != 5))
      {
        exc = new IOException(stringTable[28]);
        if (debug != null)
        {
          debug.text(16384L, debugModule, stringTable[5], stringTable[28]);
          debug.exception(16384L, debugModule, stringTable[5], exc);
        }
        throw exc;
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, stringTable[5], algName);
    }
    return algName;
  }
  
  static
  {
    // Decode the string table: the first part with key 61, the second with key 239
    String[] strings = new String[31];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char pieceLength = '\u0005';
    int key = 61;
    boolean secondPart = false;
    int pos = -1;
    while (true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
      for (int idx = 0; idx < chars.length; idx++)
      {
        int mask;
        switch (idx % 7)
        {
        case 0: 
          mask = 4;
          break;
        case 1: 
          mask = 249;
          break;
        case 2: 
          mask = 56;
          break;
        case 3: 
          mask = 176;
          break;
        case 4: 
          mask = 51;
          break;
        case 5: 
          mask = 180;
          break;
        default: 
          mask = 155;
          break;
        }
        chars[idx] = ((char)(chars[idx] ^ (key ^ mask)));
      }
      strings[(count++)] = new String(chars).intern();
      if ((pos += pieceLength) < encodedLength)
      {
        pieceLength = encoded.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      pieceLength = '\u0007';
      pos = -1;
      key = 239;
      secondPart = true;
    }
    stringTable = strings;
    debug = Debug.getInstance(stringTable[26]);
    debugModule = stringTable[6];
    pbkdf2OidArcs = new int[] {};
    pbes2OidArcs = new int[] {};
    hmacSha1OidArcs = new int[] {};
    hmacSha224OidArcs = new int[] {};
    hmacSha256OidArcs = new int[] {};
    hmacSha384OidArcs = new int[] {};
    hmacSha512OidArcs = new int[] {};
    aesCbcOidArcs = new int[] {};
    try
    {
      pbkdf2Oid = new ObjectIdentifier(pbkdf2OidArcs);
      pbes2Oid = new ObjectIdentifier(pbes2OidArcs);
      hmacSha1Oid = new ObjectIdentifier(hmacSha1OidArcs);
      hmacSha224Oid = new ObjectIdentifier(hmacSha224OidArcs);
      hmacSha256Oid = new ObjectIdentifier(hmacSha256OidArcs);
      hmacSha384Oid = new ObjectIdentifier(hmacSha384OidArcs);
      hmacSha512Oid = new ObjectIdentifier(hmacSha512OidArcs);
      aesCbcOid = new ObjectIdentifier(aesCbcOidArcs);
    }
    catch (IOException e)
    {
      // identifiers not yet created stay null
    }
  }
  
  public static final class HmacSHA1AndAES_128
    extends PBES2Parameters
  {
    public HmacSHA1AndAES_128()
      throws NoSuchAlgorithmException
    {
      super(stringTable[1]);
      if (debug != null) {
        debug.exit(16384L, debugModule + stringTable[0], stringTable[2]);
      }
    }
    
    private static final String[] stringTable;
    
    static
    {
      // Decode the string table with key 187
      String[] strings = new String[3];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char pieceLength = '\u0013';
      int pos = -1;
      while (true)
      {
        pos++;
        char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
        for (int idx = 0; idx < chars.length; idx++)
        {
          int mask;
          switch (idx % 7)
          {
          case 0: 
            mask = 158;
            break;
          case 1: 
            mask = 131;
            break;
          case 2: 
            mask = 23;
            break;
          case 3: 
            mask = 248;
            break;
          case 4: 
            mask = 31;
            break;
          case 5: 
            mask = 95;
            break;
          default: 
            mask = 35;
            break;
          }
          chars[idx] = ((char)(chars[idx] ^ (187 ^ mask)));
        }
        strings[(count++)] = new String(chars).intern();
        if ((pos += pieceLength) < encodedLength)
        {
          pieceLength = encoded.charAt(pos);
          continue;
        }
        break;
      }
      stringTable = strings;
    }
    
  }
  
  public static final class General
    extends PBES2Parameters
  {
    public General()
      throws NoSuchAlgorithmException
    {
      if (debug != null) {
        debug.exit(16384L, debugModule + stringTable[1], stringTable[0]);
      }
    }
    
    private static final String[] stringTable;
    
    static
    {
      // Decode the string table with key 78
      String[] strings = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char pieceLength = '\u0007';
      int pos = -1;
      while (true)
      {
        pos++;
        char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
        for (int idx = 0; idx < chars.length; idx++)
        {
          int mask;
          switch (idx % 7)
          {
          case 0: 
            mask = 114;
            break;
          case 1: 
            mask = 195;
            break;
          case 2: 
            mask = 190;
            break;
          case 3: 
            mask = 212;
            break;
          case 4: 
            mask = 201;
            break;
          case 5: 
            mask = 244;
            break;
          default: 
            mask = 44;
            break;
          }
          chars[idx] = ((char)(chars[idx] ^ (78 ^ mask)));
        }
        strings[(count++)] = new String(chars).intern();
        if ((pos += pieceLength) < encodedLength)
        {
          pieceLength = encoded.charAt(pos);
          continue;
        }
        break;
      }
      stringTable = strings;
    }
    
  }
}
