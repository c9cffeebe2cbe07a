/*
 * Adds construction tracing to the standard AlgorithmParameters: when a Debug instance exists,
 * each constructor call logs its arguments as an entry and then an exit. The static initializer
 * builds the string table. That table supplies the traced method name, the component passed to
 * Debug.getInstance and the class name.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

/**
 * Subclassing lets code in this package reach the protected AlgorithmParameters constructor.
 */
final class AlgorithmParametersImpl extends AlgorithmParameters
{
  private static final String[] strings;
  /**
   * Null means tracing is off, so every trace call is guarded by a null check.
   */
  private static Debug debug;
  private static String className;

  protected AlgorithmParametersImpl(AlgorithmParametersSpi paramSpi, Provider provider, String algorithm)
  {
    super(paramSpi, provider, algorithm);
    if (debug != null)
    {
      Object[] arguments = { paramSpi, provider, algorithm };
      // Entry and exit are logged back to back because the constructor does nothing beyond super.
      debug.entry(16384L, className, strings[0], arguments);
      debug.exit(16384L, className, strings[0]);
    }
  }

  // Decodes the class's string table: length-prefixed segments, each XOR-masked with the key.
  static
  {
    String[] decoded = new String[3];
    int count = 0;
    String data = "";
    int length = "".length();
    int segmentLength = 22;
    int key = 94;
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
          mask = 204;
          break;
        case 1:
          mask = 105;
          break;
        case 2:
          mask = 138;
          break;
        case 3:
          mask = 122;
          break;
        case 4:
          mask = 255;
          break;
        case 5:
          mask = 76;
          break;
        default:
          mask = 129;
          break;
        }
        // XOR with key ^ mask, where mask repeats with period 7 over the character index; applying
        // the same XOR again restores the input.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      }
      while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += segmentLength;
      if (pos < length)
      {
        // The character after each segment is read as the next segment's length, and the pos++ at
        // the loop top steps over it.
        segmentLength = data.charAt(pos);
      }
      else
      {
        break;
      }
    }
    strings = decoded;
    debug = Debug.getInstance(strings[1]);
    className = strings[2];
  }
}
