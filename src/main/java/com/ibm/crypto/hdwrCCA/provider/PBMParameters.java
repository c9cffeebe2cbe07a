/*
 * Holds the four parameters of a password-based MAC: a salt, a one-way function algorithm, an
 * iteration count and a MAC algorithm. Values come in from a PBMParameterSpec or from DER bytes,
 * and both paths end in validate, which applies the same rules. Values go out as a new spec or as
 * DER bytes written in the order the decoder reads them. All diagnostic and error text comes from
 * the messages table filled in the static initializer, and each trace call is skipped when debug
 * is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi
{
  /**
   * Salt bytes; validate requires at least one byte.
   */
  private byte[] salt;
  
  /**
   * One-way function algorithm; validate accepts three names only, compared ignoring case.
   */
  private AlgorithmId owf;
  
  /**
   * Iteration count; validate rejects values below 1.
   */
  private int iterationCount;
  
  /**
   * MAC algorithm; validate accepts a single name, ignoring case.
   */
  private AlgorithmId mac;
  
  /**
   * Accepts only a PBMParameterSpec; anything else, including null, fails with the message at
   * index 27 before any field is assigned.
   */
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, messages[4], spec);
    }
    if (!(spec instanceof PBMParameterSpec))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[27]);
      }
      throw new InvalidParameterSpecException(messages[27]);
    }
    // The salt array is cloned, so later changes to the caller's array do not reach these
    // parameters; all four fields are set before validate runs.
    this.salt = ((byte[])((PBMParameterSpec)spec).getSalt().clone());
    this.owf = ((PBMParameterSpec)spec).getOwf();
    this.iterationCount = ((PBMParameterSpec)spec).getIterationCount();
    this.mac = ((PBMParameterSpec)spec).getMac();
    // validate throws on the first broken rule, so an exception here leaves the fields holding the
    // rejected values.
    validate();
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugName, messages[4]);
    }
  }
  
  /**
   * Checks salt, owf, iteration count and mac in that order and throws on the first failure; each
   * null check comes before getName, so a missing algorithm gets its own message rather than a
   * NullPointerException.
   */
  private void validate()
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, messages[10]);
    }
    if ((this.salt == null) || (this.salt.length == 0))
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[7]);
      }
      throw new InvalidParameterSpecException(messages[7]);
    }
    if (this.owf == null)
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[28]);
      }
      throw new InvalidParameterSpecException(messages[28]);
    }
    String str = this.owf.getName();
    // The owf name must match one of three table entries; a name that differs only in letter case
    // still passes.
    if ((!str.equalsIgnoreCase(messages[6])) && (!str.equalsIgnoreCase(messages[22])) && (!str.equalsIgnoreCase(messages[8])))
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[3] + str + messages[5]);
      }
      throw new InvalidParameterSpecException(messages[3] + str + messages[5]);
    }
    // Zero and negatives fail; for -5 the message ends with "-5".
    if (this.iterationCount < 1)
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[20] + this.iterationCount + "");
      }
      throw new InvalidParameterSpecException(messages[20] + this.iterationCount + "");
    }
    if (this.mac == null)
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[23]);
      }
      throw new InvalidParameterSpecException(messages[23]);
    }
    str = this.mac.getName();
    if (!str.equalsIgnoreCase(messages[30]))
    {
      if (debug != null) {
        debug.text(8192L, debugName, messages[10], messages[13] + str + messages[5]);
      }
      throw new InvalidParameterSpecException(messages[13] + str + messages[5]);
    }
    if (debug != null) {
      debug.exit(8192L, debugName, messages[10]);
    }
  }
  
  /**
   * Expects a SEQUENCE of OCTET STRING salt, AlgorithmIdentifier owf, INTEGER count and
   * AlgorithmIdentifier mac, with nothing after mac.
   */
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, messages[4], encoded);
    }
    try
    {
      DerValue derValue = new DerValue(encoded);
      // 48 is the DER tag of a constructed SEQUENCE.
      if (derValue.getTag() != 48)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[16]);
        }
        throw new IOException(messages[16]);
      }
      // Rewinds the content stream so reading starts at the first element.
      derValue.getData().reset();
      if (derValue.getData().available() == 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[21]);
        }
        throw new IOException(messages[21]);
      }
      this.salt = derValue.getData().getOctetString();
      // Each available() check before a read confirms that another element remains, so a truncated
      // sequence fails here with an IOException.
      if (derValue.getData().available() == 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[19]);
        }
        throw new IOException(messages[21]);
      }
      this.owf = AlgorithmId.parse(derValue.getData().getDerValue());
      if (derValue.getData().available() == 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[14]);
        }
        throw new IOException(messages[21]);
      }
      // intValue keeps only the low 32 bits of the decoded integer.
      this.iterationCount = derValue.getData().getInteger().intValue();
      if (derValue.getData().available() == 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[18]);
        }
        throw new IOException(messages[21]);
      }
      this.mac = AlgorithmId.parse(derValue.getData().getDerValue());
      // Any bytes after mac are rejected, so extra elements cause an error instead of being
      // ignored.
      if (derValue.getData().available() != 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[4], messages[15]);
        }
        throw new IOException(messages[15]);
      }
      try
      {
        validate();
      }
      catch (InvalidParameterSpecException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugName, messages[4], e);
        }
        // Validation failures leave as IOException, the only checked exception this overload
        // declares.
        throw new IOException(messages[32] + e);
      }
    }
    catch (NumberFormatException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugName, messages[4], e);
      }
      throw new IOException(messages[2]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugName, messages[4]);
    }
  }
  
  /**
   * The format name is ignored; every input is decoded as DER.
   */
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    engineInit(encoded);
  }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, messages[11], specClass);
    }
    try
    {
      // The class is loaded by the name at index 31; the request passes only if specClass is that
      // type or a subtype of it.
      if (!Class.forName(messages[31]).isAssignableFrom(specClass))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, messages[11], messages[27]);
        }
        throw new InvalidParameterSpecException(messages[27]);
      }
      // A new spec is built from the current fields on each call.
      PBMParameterSpec spec = new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac);
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, debugName, messages[11], spec);
      }
      return spec;
    }
    catch (ClassNotFoundException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugName, messages[11], e);
      }
      // A failed class lookup surfaces as InvalidParameterSpecException with the loader's message
      // appended.
      throw new InvalidParameterSpecException(messages[29] + e.getMessage());
    }
  }
  
  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream contents = new DerOutputStream();
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, messages[0]);
    }
    // Elements go into contents in the same order engineInit(byte[]) reads them.
    contents.putOctetString(this.salt);
    this.owf.encode(contents);
    contents.putInteger(BigInteger.valueOf(this.iterationCount));
    this.mac.encode(contents);
    // Wraps the four elements in one SEQUENCE (tag 48), so the result can be passed back to
    // engineInit(byte[]).
    out.write((byte)48, contents);
    byte[] encoded = out.toByteArray();
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugName, messages[0], encoded);
    }
    return encoded;
  }
  
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    // The format name is ignored; output is always the DER form.
    return engineGetEncoded();
  }
  
  protected String engineToString()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, messages[9]);
    }
    // Builds the text by concatenation: the salt as encoded by BufferEncoder, then owf, the count
    // ended by a newline, then mac, each behind a label from the table.
    String str = messages[24];
    BufferEncoder encoder = new BufferEncoder();
    str = str + encoder.encodeBuffer(this.salt);
    str = str + "";
    str = str + messages[12] + this.owf.toString();
    str = str + "";
    str = str + messages[17] + this.iterationCount + "\n";
    str = str + messages[25] + this.mac.toString();
    str = str + "";
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugName, messages[9], str);
    }
    return str;
  }
  
  /**
   * Null disables tracing; set once in the static initializer.
   */
  private static Debug debug;
  
  private static String debugName;
  
  private static final String[] messages;
  
  // Decodes the message table from two length-prefixed, XOR-masked sources.
  static
  {
    String[] decoded = new String[33];
    int count = 0;
    String source = "";
    int sourceLength = "".length();
    // The first chunk is 16 chars long; after each chunk, the next char of source gives the length
    // of the following chunk.
    char chunkLength = '\020';
    int pos = -1;
    int key = 190;
    boolean secondPart = false;
    while (true)
    {
      pos++;
      char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // The mask repeats every seven positions, so index 8 uses the same mask as index 1; each
        // char is XORed with key ^ mask.
        switch (index % 7)
        {
        case 0: 
          mask = 213;
          break;
        case 1: 
          mask = 101;
          break;
        case 2: 
          mask = 145;
          break;
        case 3: 
          mask = 75;
          break;
        case 4: 
          mask = 110;
          break;
        case 5: 
          mask = 26;
          break;
        default: 
          mask = 103;
        }
        chars[index] = ((char)(chars[index] ^ (key ^ mask)));
        index++;
      } while (index < chars.length);
      // Decoded strings fill the table in order, one entry per chunk.
      decoded[(count++)] = new String(chars).intern();
      pos += chunkLength;
      if (pos < sourceLength)
      {
        chunkLength = source.charAt(pos);
        continue;
      }
      // When the first source runs out, the loop moves to the second with a chunk length of 40 and
      // key 145; when that one runs out, it stops.
      if (secondPart) {
        break;
      }
      source = "";
      sourceLength = "".length();
      chunkLength = '(';
      pos = -1;
      key = 145;
      secondPart = true;
    }
    messages = decoded;
    // Comes after messages is assigned, because the tracer's name and debugName are both read from
    // the table.
    debug = Debug.getInstance(messages[26]);
    debugName = messages[1];
  }
}
