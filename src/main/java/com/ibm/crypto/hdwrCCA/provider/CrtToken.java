/*
 * Parses an RSA private key token into its fields and turns it into a Java private key. The token
 * is a byte array of fixed-size header fields followed by key components whose lengths are stored
 * in the header. The constructor walks the array once with a running offset, filling the private
 * section, then the public section, then an optional trailing section. getPrivateCrtKeySpec checks
 * the token id and format byte and builds an RSAPrivateCrtKeySpec from the stored components, and
 * generatePrivateCrtkey passes that spec to a KeyFactory. Trace labels come from a string table
 * built in the static initializer, and each trace is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * Holds the raw fields of one parsed token. All parsing happens in the constructor; the other
 * methods only read the arrays it filled and never change them.
 */
public class CrtToken
{
  /**
   * Trace sink taken from Debug.getInstance in the static initializer; when it is null, every
   * trace block in this class is skipped.
   */
  private static Debug debug;

  /**
   * Class label passed with every trace call; set from the string table at class load.
   */
  private static String className;

  /**
   * One-byte token type; getPrivateCrtKeySpec accepts only the value 30.
   */
  private byte[] tokenId = new byte[1];

  private byte[] tokenVersion = new byte[1];

  /**
   * Two-byte big-endian total token length; the constructor compares it with the running offset to
   * decide whether a trailing section follows.
   */
  private byte[] tokenLength = new byte[2];

  private byte[] tokenReserved = new byte[4];

  private byte[] sectionId = new byte[1];

  private byte[] sectionVersion = new byte[1];

  private byte[] sectionLength = new byte[2];

  private byte[] sectionHash = new byte[20];

  private byte[] sectionReserved = new byte[4];

  /**
   * Single format byte; getPrivateCrtKeySpec builds a key spec only when it equals 64 and returns
   * null otherwise.
   */
  private byte[] keyFormatSecurity = new byte[1];

  private byte[] formatReserved = new byte[1];

  private byte[] keyNameHash = new byte[20];

  private byte[] keyUsage = new byte[4];

  /**
   * Each of these two-byte fields holds, in big-endian order, the byte length of a component
   * stored later in the token, decoded by parseHexLength.
   */
  private byte[] primePLengthBytes = new byte[2];

  private byte[] primeQLengthBytes = new byte[2];

  private byte[] primeExponentPLengthBytes = new byte[2];

  private byte[] primeExponentQLengthBytes = new byte[2];

  private byte[] crtCoefficientLengthBytes = new byte[2];

  private byte[] modulusLengthBytes = new byte[2];

  private byte[] lengthReserved = new byte[4];

  private byte[] paddingLengthBytes = new byte[2];

  private byte[] paddingReserved = new byte[4];

  private byte[] reservedBlock1 = new byte[16];

  private byte[] reservedBlock2 = new byte[32];

  /**
   * Last fixed field of the private section: the fixed fields before it add up to 132 bytes, so
   * with these 8 the variable components start at offset 140.
   */
  private byte[] confounder = new byte[8];

  /**
   * The variable-length components are null until the constructor sizes each one from its decoded
   * length field.
   */
  private byte[] primeP = null;

  private byte[] primeQ = null;

  private byte[] primeExponentP = null;

  private byte[] primeExponentQ = null;

  private byte[] crtCoefficient = null;

  /**
   * Sits between the CRT coefficient and the modulus in the byte layout, although its length field
   * comes after the modulus length in the header.
   */
  private byte[] padding = null;

  private byte[] modulus = null;

  private byte[] publicSectionId = new byte[1];

  private byte[] publicSectionVersion = new byte[1];

  private byte[] publicSectionLength = new byte[2];

  private byte[] publicSectionReserved = new byte[2];

  private byte[] publicExponentLengthBytes = new byte[2];

  /**
   * Decoded only for the public-section trace; parsing does not depend on it.
   */
  private byte[] modulusBitLengthBytes = new byte[2];

  private byte[] modulusFieldLengthBytes = new byte[2];

  private byte[] publicExponent = null;

  /**
   * Trailing-section fields keep their zero-filled initial contents when the token ends at the
   * length given in its header.
   */
  private byte[] trailingSectionId = new byte[1];

  private byte[] trailingSectionVersion = new byte[1];

  private byte[] trailingSectionLength = new byte[2];

  /**
   * Copied as a full 64-byte block, so a trailing section needs at least 64 bytes left at this
   * point.
   */
  private byte[] trailingSectionData = new byte[64];

  /**
   * These ints cache the decoded lengths so the copies and the trace use the same values.
   */
  private int primePLength;

  private int primeQLength;

  private int primeExponentPLength;

  private int primeExponentQLength;

  private int crtCoefficientLength;

  private int paddingLength;

  private int modulusLength;

  private int publicExponentLength;

  /**
   * Trace texts, algorithm and provider names, all looked up by index; filled once by the static
   * initializer.
   */
  private static final String[] strings;

  /**
   * Parses tokenBytes from offset 0 in a fixed order, so each field must appear in exactly this
   * sequence. A token shorter than the layout requires makes System.arraycopy throw
   * IndexOutOfBoundsException, and a null tokenBytes fails at the first copy. additionalBytes is
   * used only for the debug trace.
   */
  public CrtToken(byte[] tokenBytes, byte[] additionalBytes)
  {
    int offset = 0;
    if (debug != null)
    {
      BufferEncoder encoder = new BufferEncoder();
      StringBuffer message = new StringBuffer(strings[38]);
      // The token holds the private key, so only its length is traced.
      message = (null == tokenBytes ? message
        .append("") : message
        .append(tokenBytes.length));
      message = message.append(strings[75]);
      message = (null == additionalBytes ? message
        .append("") : message
        .append(additionalBytes.length).append(strings[76]).append(encoder
        .encodeBuffer(additionalBytes)));
      String text = new String(message);
      debug.text(8192L, className, strings[32], text);
    }
    // Fixed private-section fields: each copy fills a field of its own array size and moves the
    // offset by that size.
    System.arraycopy(tokenBytes, offset, this.tokenId, 0, this.tokenId.length);
    offset += this.tokenId.length;
    System.arraycopy(tokenBytes, offset, this.tokenVersion, 0, this.tokenVersion.length);
    offset += this.tokenVersion.length;
    System.arraycopy(tokenBytes, offset, this.tokenLength, 0, this.tokenLength.length);
    offset += this.tokenLength.length;
    System.arraycopy(tokenBytes, offset, this.tokenReserved, 0, this.tokenReserved.length);
    offset += this.tokenReserved.length;
    System.arraycopy(tokenBytes, offset, this.sectionId, 0, this.sectionId.length);
    offset += this.sectionId.length;
    System.arraycopy(tokenBytes, offset, this.sectionVersion, 0, this.sectionVersion.length);
    offset += this.sectionVersion.length;
    System.arraycopy(tokenBytes, offset, this.sectionLength, 0, this.sectionLength.length);
    offset += this.sectionLength.length;
    System.arraycopy(tokenBytes, offset, this.sectionHash, 0, this.sectionHash.length);
    offset += this.sectionHash.length;
    System.arraycopy(tokenBytes, offset, this.sectionReserved, 0, this.sectionReserved.length);
    offset += this.sectionReserved.length;
    System.arraycopy(tokenBytes, offset, this.keyFormatSecurity, 0, this.keyFormatSecurity.length);
    offset += this.keyFormatSecurity.length;
    System.arraycopy(tokenBytes, offset, this.formatReserved, 0, this.formatReserved.length);
    offset += this.formatReserved.length;
    System.arraycopy(tokenBytes, offset, this.keyNameHash, 0, this.keyNameHash.length);
    offset += this.keyNameHash.length;
    System.arraycopy(tokenBytes, offset, this.keyUsage, 0, this.keyUsage.length);
    offset += this.keyUsage.length;

    // The six length fields and the padding length are read here, before any component body,
    // because the body copies below need their sizes.
    System.arraycopy(tokenBytes, offset, this.primePLengthBytes, 0, this.primePLengthBytes.length);
    offset += this.primePLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.primeQLengthBytes, 0, this.primeQLengthBytes.length);
    offset += this.primeQLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.primeExponentPLengthBytes, 0, this.primeExponentPLengthBytes.length);
    offset += this.primeExponentPLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.primeExponentQLengthBytes, 0, this.primeExponentQLengthBytes.length);
    offset += this.primeExponentQLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.crtCoefficientLengthBytes, 0, this.crtCoefficientLengthBytes.length);
    offset += this.crtCoefficientLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.modulusLengthBytes, 0, this.modulusLengthBytes.length);
    offset += this.modulusLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.lengthReserved, 0, this.lengthReserved.length);
    offset += this.lengthReserved.length;

    System.arraycopy(tokenBytes, offset, this.paddingLengthBytes, 0, this.paddingLengthBytes.length);
    offset += this.paddingLengthBytes.length;

    System.arraycopy(tokenBytes, offset, this.paddingReserved, 0, this.paddingReserved.length);
    offset += this.paddingReserved.length;

    System.arraycopy(tokenBytes, offset, this.reservedBlock1, 0, this.reservedBlock1.length);
    offset += this.reservedBlock1.length;

    System.arraycopy(tokenBytes, offset, this.reservedBlock2, 0, this.reservedBlock2.length);
    offset += this.reservedBlock2.length;

    System.arraycopy(tokenBytes, offset, this.confounder, 0, this.confounder.length);
    offset += this.confounder.length;

    // Variable-length bodies follow in the order P, Q, dP, dQ, coefficient, padding, modulus. For
    // example, a primePLengthBytes of 00 80 gives 128, so P occupies offsets 140 to 267 and Q
    // starts at 268.
    this.primePLength = parseHexLength(this.primePLengthBytes);
    this.primeP = new byte[this.primePLength];
    System.arraycopy(tokenBytes, offset, this.primeP, 0, this.primePLength);
    offset += this.primePLength;

    this.primeQLength = parseHexLength(this.primeQLengthBytes);
    this.primeQ = new byte[this.primeQLength];
    System.arraycopy(tokenBytes, offset, this.primeQ, 0, this.primeQLength);
    offset += this.primeQLength;

    this.primeExponentPLength = parseHexLength(this.primeExponentPLengthBytes);
    this.primeExponentP = new byte[this.primeExponentPLength];
    System.arraycopy(tokenBytes, offset, this.primeExponentP, 0, this.primeExponentPLength);
    offset += this.primeExponentPLength;

    this.primeExponentQLength = parseHexLength(this.primeExponentQLengthBytes);
    this.primeExponentQ = new byte[this.primeExponentQLength];
    System.arraycopy(tokenBytes, offset, this.primeExponentQ, 0, this.primeExponentQLength);
    offset += this.primeExponentQLength;

    this.crtCoefficientLength = parseHexLength(this.crtCoefficientLengthBytes);
    this.crtCoefficient = new byte[this.crtCoefficientLength];
    System.arraycopy(tokenBytes, offset, this.crtCoefficient, 0, this.crtCoefficientLength);
    offset += this.crtCoefficientLength;

    // Padding is copied before the modulus even though its length is decoded after the modulus
    // length, matching the body order in the token.
    this.paddingLength = parseHexLength(this.paddingLengthBytes);
    this.padding = new byte[this.paddingLength];
    System.arraycopy(tokenBytes, offset, this.padding, 0, this.paddingLength);
    offset += this.paddingLength;

    this.modulusLength = parseHexLength(this.modulusLengthBytes);
    this.modulus = new byte[this.modulusLength];
    System.arraycopy(tokenBytes, offset, this.modulus, 0, this.modulusLength);
    offset += this.modulusLength;

    if (debug != null)
    {
      StringBuffer offsetMessage = new StringBuffer(strings[50]).append(offset);
      String offsetText = new String(offsetMessage);
      debug.text(8192L, className, strings[32], offsetText);
      logPrivateKeySection();
    }
    // Public section: seven fixed fields totalling 12 bytes, then the public exponent whose length
    // comes from publicExponentLengthBytes.
    System.arraycopy(tokenBytes, offset, this.publicSectionId, 0, this.publicSectionId.length);
    offset += this.publicSectionId.length;
    System.arraycopy(tokenBytes, offset, this.publicSectionVersion, 0, this.publicSectionVersion.length);
    offset += this.publicSectionVersion.length;
    System.arraycopy(tokenBytes, offset, this.publicSectionLength, 0, this.publicSectionLength.length);
    offset += this.publicSectionLength.length;
    System.arraycopy(tokenBytes, offset, this.publicSectionReserved, 0, this.publicSectionReserved.length);
    offset += this.publicSectionReserved.length;
    System.arraycopy(tokenBytes, offset, this.publicExponentLengthBytes, 0, this.publicExponentLengthBytes.length);
    offset += this.publicExponentLengthBytes.length;
    System.arraycopy(tokenBytes, offset, this.modulusBitLengthBytes, 0, this.modulusBitLengthBytes.length);
    offset += this.modulusBitLengthBytes.length;
    System.arraycopy(tokenBytes, offset, this.modulusFieldLengthBytes, 0, this.modulusFieldLengthBytes.length);
    offset += this.modulusFieldLengthBytes.length;

    this.publicExponentLength = parseHexLength(this.publicExponentLengthBytes);
    this.publicExponent = new byte[this.publicExponentLength];
    System.arraycopy(tokenBytes, offset, this.publicExponent, 0, this.publicExponentLength);
    offset += this.publicExponentLength;
    if (debug != null)
    {
      logPublicKeySection();
    }
    if (debug != null)
    {
      StringBuffer offsetMessage = new StringBuffer(strings[50]).append(offset);
      String offsetText = new String(offsetMessage);
      debug.text(8192L, className, strings[32], offsetText);
    }
    // Anything past the length recorded in the token header is a trailing section.
    if (offset == parseHexLength(this.tokenLength))
    {
      return;
    }
    if (debug != null)
    {
      StringBuffer trailingMessage = new StringBuffer(strings[39]);
      String trailingText = new String(trailingMessage);
      debug.text(8192L, className, strings[32], trailingText);
    }
    // Each later trailing field is read only if bytes remain, so a trailing section cut short
    // after any whole field stops cleanly instead of throwing.
    System.arraycopy(tokenBytes, offset, this.trailingSectionId, 0, this.trailingSectionId.length);
    offset += this.trailingSectionId.length;
    if (offset != tokenBytes.length)
    {
      System.arraycopy(tokenBytes, offset, this.trailingSectionVersion, 0, this.trailingSectionVersion.length);
      offset += this.trailingSectionVersion.length;
    }
    if (offset != tokenBytes.length)
    {
      System.arraycopy(tokenBytes, offset, this.trailingSectionLength, 0, this.trailingSectionLength.length);
      offset += this.trailingSectionLength.length;
    }
    if (offset != tokenBytes.length)
    {
      System.arraycopy(tokenBytes, offset, this.trailingSectionData, 0, this.trailingSectionData.length);
      offset += this.trailingSectionData.length;
    }
    if (debug != null)
    {
      logTrailingData();
    }
  }

  /**
   * Builds a one-byte array from tokenId and compares it with expected by content, so a match also
   * needs expected to be exactly one byte long.
   */
  private boolean matchesTokenType(byte[] expected)
  {
    byte[] actual = new byte[1];
    actual[0] = this.tokenId[0];
    return Arrays.equals(expected, actual);
  }

  /**
   * Returns the raw format byte; getPrivateCrtKeySpec compares it with 64.
   */
  public byte getKeyFormatSecurityFromToken()
  {
    return this.keyFormatSecurity[0];
  }

  /**
   * Reads the stored bytes as a positive big-endian number because the signum argument is 1, so a
   * leading byte such as 0x80 does not make the value negative.
   */
  private BigInteger getModulus()
  {
    new BigInteger(1, this.modulus);
    if (debug != null)
    {
      StringBuffer message = new StringBuffer(strings[61]).append(toHexString(this.modulus));
      String text = new String(message);
      debug.text(8192L, className, strings[32], text);
    }
    return new BigInteger(1, this.modulus);
  }

  /**
   * As with the other component getters, a new BigInteger is built from the stored bytes on each
   * call.
   */
  private BigInteger getPrimeExponentP()
  {
    return new BigInteger(1, this.primeExponentP);
  }

  private BigInteger getPrimeExponentQ()
  {
    return new BigInteger(1, this.primeExponentQ);
  }

  private BigInteger getCrtCoefficient()
  {
    return new BigInteger(1, this.crtCoefficient);
  }

  private BigInteger getPrimeP()
  {
    return new BigInteger(1, this.primeP);
  }

  private BigInteger getPrimeQ()
  {
    return new BigInteger(1, this.primeQ);
  }

  public BigInteger getPublicExponentFromToken()
  {
    return new BigInteger(1, this.publicExponent);
  }

  /**
   * Converts all stored components to BigIntegers, then checks that the token id is 30, throwing
   * IOException if not, and that the format byte is 64, returning null if not. Only when both
   * checks pass is the spec built; the private exponent slot receives BigInteger.ONE.
   */
  RSAPrivateCrtKeySpec getPrivateCrtKeySpec()
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[66]);
    }
    BigInteger primePValue = getPrimeP();
    BigInteger primeQValue = getPrimeQ();
    BigInteger modulusValue = getModulus();
    BigInteger publicExponentValue = getPublicExponentFromToken();
    BigInteger primeExponentPValue = getPrimeExponentP();
    BigInteger primeExponentQValue = getPrimeExponentQ();
    BigInteger crtCoefficientValue = getCrtCoefficient();
    BigInteger privateExponentValue = BigInteger.ONE;
    byte[] expectedTokenType = new byte[1];
    expectedTokenType[0] = 30;
    if (!matchesTokenType(expectedTokenType))
    {
      String errorText = new String(strings[68]);
      IOException exception = new IOException(errorText);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[66], exception);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[66]);
      }
      throw exception;
    }
    byte formatSecurity = getKeyFormatSecurityFromToken();
    if (formatSecurity != 64)
    {
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, strings[66], strings[27]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[66], (Object) null);
      }
      return null;
    }
    if (debug != null)
    {
      // Only public values are traced; the private CRT components stay out of the log.
      StringBuffer message = new StringBuffer(strings[30])
        .append(privateExponentValue.toString()).append("\n")
        .append(strings[72]).append(publicExponentValue.toString())
        .append("\n").append(strings[49]).append(modulusValue.toString())
        .append("\n");
      String text = new String(message);
      debug.text(8192L, className, strings[66], text);
    }
    // Arguments follow the RSAPrivateCrtKeySpec constructor order: modulus, public exponent,
    // private exponent, p, q, dP, dQ, coefficient.
    RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulusValue, publicExponentValue, privateExponentValue, primePValue, primeQValue, primeExponentPValue, primeExponentQValue, crtCoefficientValue);

    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[66], keySpec);
    }
    return keySpec;
  }

  /**
   * Returns null when getPrivateCrtKeySpec does, rethrows its IOException unchanged, and wraps any
   * other failure, such as an unknown algorithm or provider, in a ProviderException carrying only
   * the original message.
   */
  public PrivateKey generatePrivateCrtkey()
    throws Exception
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
    }
    try
    {
      RSAPrivateCrtKeySpec keySpec = getPrivateCrtKeySpec();
      if (keySpec == null)
      {
        if (debug != null)
        {
          debug.exit(Debug.TYPE_PUBLIC, className, strings[11], (Object) null);
        }
        return null;
      }
      // Algorithm and provider names both come from the string table.
      KeyFactory keyFactory = KeyFactory.getInstance(strings[0], strings[43]);

      PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
      if (debug != null)
      {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[11], privateKey);
      }
      return privateKey;
    }
    catch (IOException ioException)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[11], ioException);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
      }
      throw ioException;
    }
    catch (Exception exception)
    {
      ProviderException providerException = new ProviderException(exception.getMessage());
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[11], exception);
        debug.exception(Debug.TYPE_PUBLIC, className, strings[11], providerException);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
      }
      throw providerException;
    }
  }

  /**
   * Reads a length field as an unsigned big-endian hex number; trim removes any whitespace around
   * the text. Bytes 01 00 give the hex digits 0100, which parse to 256.
   */
  private int parseHexLength(byte[] lengthBytes)
  {
    int length = Integer.parseInt(toHexString(lengthBytes).trim(), 16);
    return length;
  }

  /**
   * Writes two uppercase hex digits per byte, placing strings[62] before every fourth byte
   * starting at index 0 and a newline before indexes 32, 64 and so on.
   */
  private static String toHexString(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer();
    for (int index = 0; index < bytes.length; ++index)
    {
      if ((index % 32 == 0) && (index > 0))
      {
        buffer.append("\n");
      }
      if (index % 4 == 0)
      {
        buffer.append(strings[62]);
      }
      buffer.append(byteToHex(bytes[index]));
    }
    return new String(buffer);
  }

  /**
   * Takes the byte widened to int, so a negative byte arrives sign-extended; the masks with 0xF
   * keep only the two low nibbles, so byte -1 (0xFFFFFFFF) still gives FF.
   */
  private static String byteToHex(int value)
  {
    char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    char[] digits = { hexDigits[(value >>> 4 & 0xF)], hexDigits[(value & 0xF)] };

    String text = new String(digits);
    return text;
  }

  /**
   * Builds one trace line with the header fields in hex, in the same order the constructor reads
   * them, followed by the component lengths and the padding and modulus bytes.
   */
  private void logPrivateKeySection()
  {
    // The private CRT components are traced by length only.
    StringBuffer message = new StringBuffer(strings[29]).append(
      toHexString(this.tokenId)).append(strings[14])
      .append(toHexString(this.tokenVersion)).append(strings[6])
      .append(toHexString(this.tokenLength)).append(strings[7])
      .append(toHexString(this.tokenReserved)).append(strings[13])
      .append(toHexString(this.sectionId)).append(strings[1])
      .append(toHexString(this.sectionVersion)).append(strings[26])
      .append(toHexString(this.sectionLength)).append(strings[10])
      .append(toHexString(this.sectionHash)).append(strings[67])
      .append(toHexString(this.sectionReserved)).append(strings[33])
      .append(toHexString(this.keyFormatSecurity)).append(strings[74])
      .append(toHexString(this.formatReserved)).append(strings[22])
      .append(toHexString(this.keyNameHash)).append(strings[60])
      .append(toHexString(this.keyUsage)).append(strings[17])
      .append(toHexString(this.primePLengthBytes)).append(strings[28])
      .append(toHexString(this.primeQLengthBytes)).append(strings[25])
      .append(toHexString(this.primeExponentPLengthBytes)).append(strings[47])
      .append(toHexString(this.primeExponentQLengthBytes)).append(strings[71])
      .append(toHexString(this.crtCoefficientLengthBytes)).append(strings[78])
      .append(toHexString(this.modulusLengthBytes)).append(strings[41])
      .append(toHexString(this.lengthReserved)).append(strings[36])
      .append(toHexString(this.paddingLengthBytes)).append(strings[55])
      .append(toHexString(this.paddingReserved)).append(strings[9])
      .append(toHexString(this.reservedBlock1)).append(strings[46])
      .append(toHexString(this.reservedBlock2)).append(strings[23])
      .append(toHexString(this.confounder)).append(strings[65])
      .append(this.primePLength).append(strings[5])
      .append(strings[48])
      .append(this.primeQLength).append(strings[54])
      .append(strings[3])
      .append(this.primeExponentPLength).append(strings[8])
      .append(strings[73])
      .append(this.primeExponentQLength).append(strings[34])
      .append(strings[2])
      .append(this.crtCoefficientLength).append(strings[56])
      .append(strings[52])
      .append(this.paddingLength).append(strings[4])
      .append(toHexString(this.padding)).append(strings[57])
      .append(this.modulusLength).append(strings[20])
      .append(toHexString(this.modulus));
    String text = new String(message);
    debug.text(8192L, className, strings[24], text);
  }

  /**
   * Traces the public-section fields; the two length fields are shown as decoded decimal values
   * and the exponent in hex.
   */
  private void logPublicKeySection()
  {
    StringBuffer message = new StringBuffer(strings[70])
      .append(toHexString(this.publicSectionId)).append(strings[15])
      .append(toHexString(this.publicSectionVersion)).append(strings[53])
      .append(toHexString(this.publicSectionLength)).append(strings[37])
      .append(toHexString(this.publicSectionReserved)).append(strings[12])
      .append(parseHexLength(this.publicExponentLengthBytes)).append(strings[21])
      .append(parseHexLength(this.modulusBitLengthBytes)).append(strings[19])
      .append(this.publicExponentLength).append(strings[42])
      .append(toHexString(this.publicExponent));
    String text = new String(message);
    debug.text(8192L, className, strings[31], text);
  }

  /**
   * Sends four cumulative trace messages, each repeating the earlier text and adding one more
   * trailing field.
   */
  private void logTrailingData()
  {
    StringBuffer message = new StringBuffer(strings[58]).append(
      toHexString(this.trailingSectionId));
    String text = new String(message);
    debug.text(8192L, className, strings[35], text);
    message = message.append(strings[45]).append(toHexString(this.trailingSectionVersion));
    text = new String(message);
    debug.text(8192L, className, strings[35], text);
    message = message.append(strings[63]).append(toHexString(this.trailingSectionLength));
    text = new String(message);
    debug.text(8192L, className, strings[35], text);
    message = message.append(strings[51]).append(toHexString(this.trailingSectionData));
    text = new String(message);
    debug.text(8192L, className, strings[35], text);
  }

  /**
   * Fills the 79-entry string table from two encoded blocks, handled one after the other in a
   * single loop. Each part's characters are XORed with the block mask combined with a key chosen
   * by character index modulo 7, and the character after a part gives the length of the next one.
   * The first block starts with part length 3 and mask 226; when it runs out, the second block
   * starts with length 5 and mask 6, and the loop ends once that block is used up.
   */
  static
  {
    String[] decoded = new String[79];
    int count = 0;

    String data = "";

    int dataLength = data.length();
    int partLength = 3;
    int position = -1;
    int mask = 226;
    while (true)
    {
      position++;
      char[] chars = data.substring(position, position + partLength).toCharArray();
      int index = 0;
      do
      {
        int key;
        switch (index % 7)
        {
        case 0:
          key = 86;
          break;
        case 1:
          key = 172;
          break;
        case 2:
          key = 28;
          break;
        case 3:
          key = 135;
          break;
        case 4:
          key = 149;
          break;
        case 5:
          key = 19;
          break;
        default:
          key = 137;
          break;
        }
        chars[index] = (char) (chars[index] ^ (mask ^ key));
        index++;
      }
      while (index < chars.length);
      decoded[(count++)] = new String(chars).intern();
      position += partLength;
      if (position < dataLength)
      {
        partLength = data.charAt(position);
        continue;
      }
      if (mask == 6)
        break;
      // The second block of encoded strings uses its own mask and first part length.
      data = "";
      dataLength = data.length();
      partLength = 5;
      position = -1;
      mask = 6;
    }

    // The debug handle and class label are read from the finished table, so they can only be set
    // after decoding.
    strings = decoded;

    debug = Debug.getInstance(strings[40]);

    className = strings[16];
  }
}
