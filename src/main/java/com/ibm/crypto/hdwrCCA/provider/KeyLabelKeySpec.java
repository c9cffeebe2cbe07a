package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class KeyLabelKeySpec implements KeySpec {
   private static Debug debug;
   private static String className;
   private String label;
   private byte[] labelBytes;
   private static final String[] strings;

   public KeyLabelKeySpec(String label) throws IllegalArgumentException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[0], label);
      }

      if (label == null) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[0], strings[4]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
         }

         throw new NullPointerException(strings[4]);
      } else if (label.length() > 64) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[0], strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
         }

         throw new IllegalArgumentException(strings[6]);
      } else {
         this.label = label.toUpperCase();
         this.labelBytes = strings[1].getBytes(ByteUtils.ebcdicCharset);
         byte[] bytes = this.label.getBytes(ByteUtils.ebcdicCharset);
         System.arraycopy(bytes, 0, this.labelBytes, 0, bytes.length);
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
         }

      }
   }

   public String getLabel() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[7], this.label);
      }

      return this.label;
   }

   public byte[] getLabelBytes() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[8], this.labelBytes);
      }

      return this.labelBytes;
   }

   public String getLabelString() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[3], this.label);
      }

      return this.label;
   }

   // Decodes the class's string table from two encoded blocks of length-prefixed chunks.
   static {
      String[] decoded = new String[9];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u000f';
      int position = -1;
      int key = 43;
      boolean secondBlock = false;

      while (true) {
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         char[] chars = chunk.toCharArray();
         int index = 0;

         do {
            int mask;
            switch (index % 7) {
            case 0:
               mask = 189;
               break;
            case 1:
               mask = 222;
               break;
            case 2:
               mask = 15;
               break;
            case 3:
               mask = 171;
               break;
            case 4:
               mask = 130;
               break;
            case 5:
               mask = 212;
               break;
            default:
               mask = 71;
               break;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }

         if (secondBlock) {
            break;
         }

         encoded = "";
         encodedLength = "".length();
         chunkLength = '\b';
         position = -1;
         key = 32;
         secondBlock = true;
      }

      strings = decoded;
      debug = Debug.getInstance(strings[2]);
      className = strings[5];
   }
}
