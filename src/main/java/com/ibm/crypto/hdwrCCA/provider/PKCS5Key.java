package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {

   static final long serialVersionUID = -3471069256160399636L;

   private byte[] key = null;
   private String algorithm;
   private static Debug debug;
   private static String className;
   private static final String[] debugMessages;
   static {
      // Decodes the two length-prefixed encoded string tables into debugMessages.
      String[] strings = new String[19];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0006';
      int offset = -1;
      int seed = 36;
      boolean lastPart = false;
      while(true) {
         ++offset;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 254;
               break;
            case 1:
               mask = 1;
               break;
            case 2:
               mask = 140;
               break;
            case 3:
               mask = 199;
               break;
            case 4:
               mask = 173;
               break;
            case 5:
               mask = 64;
               break;
            default:
               mask = 10;
            }

            chars[index] = (char)(chars[index] ^ (seed ^ mask));
            ++index;
         } while(index < chars.length);

         strings[count++] = (new String(chars)).intern();
         offset += chunkLength;
         if(offset < encodedLength) {
            chunkLength = encoded.charAt(offset);
            continue;
         }

         if(lastPart) {
            break;
         }

         encoded = "";
         encodedLength = "".length();
         chunkLength = '\u000e';
         offset = -1;
         seed = 178;
         lastPart = true;
      }

      debugMessages = strings;
      debug = Debug.getInstance(debugMessages[1]);
      className = debugMessages[6];
   }

   public PKCS5Key(PKCS5KeySpec spec) throws InvalidKeySpecException {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[3], spec);
      }

      char[] password = spec.getPassword();
      if(password == null) {
         if(debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, debugMessages[3], debugMessages[17]);
         }

         throw new InvalidKeySpecException(debugMessages[17]);
      }

      // Only printable ASCII characters are accepted.
      for(int i = 0; i < password.length; ++i) {
         if(password[i] < ' ' || password[i] > '~') {
            if(debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, debugMessages[3], debugMessages[9]);
            }

            throw new InvalidKeySpecException(debugMessages[9]);
         }
      }

      this.key = new byte[password.length];
      for(int i = 0; i < password.length; ++i) {
         this.key[i] = (byte)(password[i] & 127);
      }

      Arrays.fill(password, ' ');
      String algorithm = spec.getAlgorithm();
      if(algorithm == null) {
         if(debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, debugMessages[3], debugMessages[13]);
         }

         throw new InvalidKeySpecException(debugMessages[13]);
      }

      this.algorithm = algorithm;
      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[3]);
      }
   }

   @Override
   protected void finalize() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[14]);
      }

      if(this.key != null) {
         Arrays.fill(this.key, (byte)0);
         this.key = null;
      }

      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[14]);
      }
   }

   @Override
   public byte[] getEncoded() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[7]);
      }

      DerOutputStream stream = new DerOutputStream();

      try {
         stream.putOctetString(this.key);
         stream.putPrintableString(this.algorithm);
      } catch (IOException e) {
         if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, debugMessages[7], e);
            debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[18], (Object)null);
         }

         return null;
      }

      byte[] encoded = stream.toByteArray();
      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[2], encoded);
      }

      return encoded;
   }

   @Override
   public String getAlgorithm() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[10]);
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[10], new String(this.algorithm));
      }

      return new String(this.algorithm);
   }

   @Override
   public String getFormat() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[11]);
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[11], debugMessages[5]);
      }

      return debugMessages[5];
   }

   @Override
   public int hashCode() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[8]);
      }

      int hash = 0;

      for(int i = 1; i < this.key.length; ++i) {
         hash += this.key[i] * i;
      }

      hash ^= this.getAlgorithm().toLowerCase().hashCode();
      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[8], hash);
      }

      return hash;
   }

   @Override
   public boolean equals(Object o) {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, debugMessages[0], o);
      }

      if(o == this) {
         if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[12], true);
         }

         return true;
      } else if(!(o instanceof SecretKey)) {
         if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[4], false);
         }

         return false;
      } else {
         SecretKey other = (SecretKey)o;
         if(!other.getAlgorithm().equalsIgnoreCase(this.algorithm)) {
            if(debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[15], false);
            }

            return false;
         } else {
            byte[] encoded = other.getEncoded();
            boolean equal = Arrays.equals(this.getEncoded(), encoded);
            Arrays.fill(encoded, (byte)0);
            if(debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, debugMessages[16], equal);
            }

            return equal;
         }
      }
   }
}
