/*
 * Holds an 8-byte initialization vector as algorithm parameters: it takes the vector from an
 * IvParameterSpec or a DER octet string and returns it as a spec, as DER bytes, or as text. Every
 * message and class name comes from a string table that the static initializer fills before any
 * method runs. Tracing goes through the static debug object, and each method skips it when debug
 * is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters
  extends AlgorithmParametersSpi
{
  /**
   * Positional table of messages and names, filled once by the static initializer and only read
   * afterwards.
   */
  private static final String[] strings;
  private static Debug debug;
  private static String debugSource;
  /**
   * Set only by the engineInit overloads, which reject any length but 8, so a stored vector is
   * always 8 bytes.
   */
  private byte[] iv;
  
  @Override
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[3], spec);
    }
    if (!(spec instanceof IvParameterSpec))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[3], strings[5]);
      }
      throw new InvalidParameterSpecException(strings[5]);
    }
    byte[] ivBytes = ((IvParameterSpec)spec).getIV();
    // The vector must be exactly 8 bytes; for example, a 16-byte vector is rejected here before
    // anything is stored.
    if (ivBytes.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[3], strings[11]);
      }
      throw new InvalidParameterSpecException(strings[11]);
    }
    // Stores its own copy, so later changes to the caller's array cannot alter this object.
    this.iv = ((byte[])ivBytes.clone());
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[3], encoded);
    }
    DerInputStream stream = null;
    try
    {
      // A malformed input can make the constructor throw ArrayIndexOutOfBoundsException, so it is
      // rethrown as the IOException this method declares.
      stream = new DerInputStream(encoded);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[3], e);
      }
      throw new IOException(e.getMessage());
    }
    encoded = stream.getOctetString();
    // Exactly one octet string is allowed. For example, 04 08 followed by 8 bytes is accepted, but
    // any extra byte after it is rejected.
    if (stream.available() != 0) {
      throw new IOException(strings[7]);
    }
    // The octet string's content must also be 8 bytes, so an encoding of 04 07 with 7 bytes fails
    // here.
    if (encoded.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[3], strings[11]);
      }
      throw new IOException(strings[11]);
    }
    this.iv = encoded;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[3], encoded, format);
    }
    // The format argument is ignored, and only the DER form is parsed.
    engineInit(encoded);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[3]);
    }
  }
  
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[10], specClass);
    }
    try
    {
      // The requested class is accepted when it is the class named in the table or a subclass of
      // it. Each call returns a new IvParameterSpec built from the stored vector.
      Class ivSpecClass = Class.forName(strings[1]);
      if (ivSpecClass.isAssignableFrom(specClass))
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugSource, strings[10], new IvParameterSpec(this.iv));
        }
        return new IvParameterSpec(this.iv);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[10], strings[5]);
      }
      throw new InvalidParameterSpecException(strings[5]);
    }
    catch (ClassNotFoundException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[10], e);
      }
      // A failure to resolve the class name becomes InvalidParameterSpecException, with the
      // loader's message appended.
      throw new InvalidParameterSpecException(strings[2] + e.getMessage());
    }
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[0]);
    }
    // The result is one DER OCTET STRING: an 8-byte vector encodes to 10 bytes, a tag 0x04, a
    // length 0x08 and the 8 content bytes.
    DerOutputStream stream = new DerOutputStream();
    stream.putOctetString(this.iv);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[0], stream.toByteArray());
    }
    return stream.toByteArray();
  }
  
  @Override
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[0], format);
    }
    // The format argument is ignored, so every format yields the same DER bytes.
    byte[] encoded = engineGetEncoded();
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[0], encoded);
    }
    return encoded;
  }
  
  @Override
  protected String engineToString()
  {
    String prefix = strings[8];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[6]);
    }
    BufferEncoder encoder = new BufferEncoder();
    // The text form is a table prefix, the vector encoded by BufferEncoder, and a table suffix.
    String result = prefix + encoder.encodeBuffer(this.iv);
    result = result + strings[4];
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[6], result);
    }
    return result;
  }
  
  // Decodes the length-prefixed, XOR-masked string table, then sets up debugging.
  static
  {
    // Both passes write into these 13 slots in order.
    String[] decoded = new String[13];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int segmentLength = 16;
    int offset = -1;
    int key = 220;
    boolean secondTable = false;
    for (;;)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
      int pos = 0;
      do
      {
        int mask;
        switch (pos % 7)
        {
        case 0: 
          mask = 239;
          break;
        case 1: 
          mask = 227;
          break;
        case 2: 
          mask = 160;
          break;
        case 3: 
          mask = 248;
          break;
        case 4: 
          mask = 179;
          break;
        case 5: 
          mask = 183;
          break;
        default: 
          mask = 143;
          break;
        }
        // Each char is XORed with the pass key combined with a position mask that repeats every 7
        // chars, so positions 0 and 7 use the same mask.
        chars[pos] = (char)(chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);
      decoded[(count++)] = new String(chars).intern();
      // The char that follows a segment gives the next segment's length.
      if ((offset += segmentLength) < packedLength)
      {
        segmentLength = packed.charAt(offset);
        continue;
      }
      // When the first table runs out, a second pass starts with its own key and first segment
      // length; after the second pass the loop ends.
      if (secondTable) {
        break;
      }
      packed = "";
      packedLength = "".length();
      segmentLength = 19;
      offset = -1;
      key = 128;
      secondTable = true;
    }
    strings = decoded;
    String[] table = strings;
    // The debug object and its source name both come from table entries.
    debug = Debug.getInstance(table[12]);
    debugSource = table[9];
  }
}
