package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;


final class PBEKeyProtector {
   private static final int SALT_LENGTH = 20;
   private static final int DIGEST_LENGTH = 20;
   private static final String WRAP_ALGORITHM;
   private static final int ITERATION_COUNT = 1000;
   private static final String RANDOM_ALGORITHM;
   private static final String PBE_ALGORITHM;
   private static final String KEY_ALGORITHM;
   private static final int KEY_SIZE_BITS = 128;
   private final int BLOCK_SIZE = 16;
   private final int MAX_RETRIES = 2;
   private char[] password;
   private byte[] keyBytes;
   private static Provider provider;
   private static Debug debug;
   private static String debugClass;
   private static final String[] strings;

   protected PBEKeyProtector(char[] password) {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[8], password);
      }

      if (password == null && debug != null) {
         debug.text(16384L, debugClass, strings[8], strings[13]);
      }

      if (password == null) {
         throw new IllegalArgumentException(strings[13]);
      } else {
         this.password = password;
         if (debug != null) {
            debug.exit(16384L, debugClass, strings[8]);
         }

      }
   }

   @Override
   protected void finalize() {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[12]);
      }

      if (this.keyBytes != null) {
         Arrays.fill(this.keyBytes, (byte)0);
         this.keyBytes = null;
      }

      if (debug != null) {
         debug.exit(16384L, debugClass, strings[12]);
      }

   }

   protected SealedTokenForKeyProtectorS2 sealToken(byte[] encodedToken) throws Exception {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[14], encodedToken);
      }

      SecureRandom random = null;

      try {
         random = SecureRandom.getInstance(strings[0]);
      } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[14], noSuchAlgorithmException);
         }

         random = new SecureRandom();
      }

      byte[] salt = new byte[20];
      random.nextBytes(salt);
      PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 1000);
      PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
      PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[11]);
      Arrays.fill(pbeKeySpec.getPassword(), ' ');
      PBES2Core.HmacSHA1AndAES_128 wrapSpi = new PBES2Core.HmacSHA1AndAES_128();
      Cipher wrapCipher = new ProviderCipher(wrapSpi, provider, strings[11]);
      wrapCipher.init(1, pbeKey, pbeParamSpec, null);
      byte[] b = wrapCipher.doFinal(encodedToken, 0, encodedToken.length);
      byte[] IV = wrapCipher.getIV();
      IvParameterSpec IVSpec = new IvParameterSpec(IV);
      pbeParamSpec = new PBEParameterSpec(salt, 1000, IVSpec);
      SealedTokenForKeyProtectorS2 sealedToken = new SealedTokenForKeyProtectorS2(b, pbeParamSpec);
      if (debug != null) {
         debug.exit(16384L, debugClass, strings[14], sealedToken);
      }

      return sealedToken;
   }

   protected byte[] unsealToken(SealedTokenForKeyProtectorS2 sealedToken) throws UnrecoverableKeyException, NoSuchAlgorithmException {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[2], sealedToken);
      }

      try {
         PBEParameterSpec pbeParamSpec = sealedToken.buildParameterSpec();
         PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
         PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[11]);
         Arrays.fill(pbeKeySpec.getPassword(), ' ');
         PBES2Core.HmacSHA1AndAES_128 wrapSpi = new PBES2Core.HmacSHA1AndAES_128();
         Cipher wrapCipher = new ProviderCipher(wrapSpi, provider, strings[11]);
         wrapCipher.init(2, pbeKey, pbeParamSpec, null);
         byte[] b = wrapCipher.doFinal(sealedToken.getEncToken(), 0, sealedToken.getEncToken().length);
         if (debug != null) {
            debug.exit(16384L, debugClass, strings[2], b);
         }

         return b;
      } catch (NoSuchPaddingException noSuchPaddingException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], noSuchPaddingException);
         }

         throw new UnrecoverableKeyException(noSuchPaddingException.getMessage());
      } catch (IllegalBlockSizeException illegalBlockSizeException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], illegalBlockSizeException);
         }

         throw new UnrecoverableKeyException(illegalBlockSizeException.getMessage());
      } catch (InvalidParameterException invalidParameterException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], invalidParameterException);
         }

         throw new UnrecoverableKeyException(invalidParameterException.getMessage());
      } catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], invalidAlgorithmParameterException);
         }

         throw new UnrecoverableKeyException(invalidAlgorithmParameterException.getMessage());
      } catch (InvalidKeyException invalidKeyException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], invalidKeyException);
         }

         throw new UnrecoverableKeyException(invalidKeyException.getMessage());
      } catch (InvalidKeySpecException invalidKeySpecException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], invalidKeySpecException);
         }

         throw new UnrecoverableKeyException(invalidKeySpecException.getMessage());
      } catch (BadPaddingException badPaddingException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[2], badPaddingException);
         }

         throw new UnrecoverableKeyException(badPaddingException.getMessage());
      }
   }

   protected SealedObject sealKey(Key key) throws Exception {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[10], key);
      }

      SecureRandom random = null;

      try {
         random = SecureRandom.getInstance(strings[0]);
      } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[10], noSuchAlgorithmException);
         }

         random = new SecureRandom();
      }

      byte[] salt = new byte[20];
      random.nextBytes(salt);
      PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 1000);
      PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
      PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[11]);
      Arrays.fill(pbeKeySpec.getPassword(), ' ');
      PBES2Core.HmacSHA1AndAES_128 wrapSpi = new PBES2Core.HmacSHA1AndAES_128();
      Cipher wrapCipher = new ProviderCipher(wrapSpi, provider, strings[11]);
      wrapCipher.init(1, pbeKey, pbeParamSpec);
      SealedObject sealedKey = new SealedObject(key, wrapCipher);
      if (debug != null) {
         debug.exit(16384L, debugClass, strings[10], sealedKey);
      }

      return sealedKey;
   }

   protected Key unsealKey(SealedObject sealedKey) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      if (debug != null) {
         debug.entry(16384L, debugClass, strings[5], sealedKey);
      }

      try {
         PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
         PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[11]);
         Arrays.fill(pbeKeySpec.getPassword(), ' ');
         SealedObjectForKeyProtectorS2 s2 = null;
         if (!(sealedKey instanceof SealedObjectForKeyProtectorS2)) {
            s2 = new SealedObjectForKeyProtectorS2(sealedKey);
         } else {
            s2 = (SealedObjectForKeyProtectorS2)sealedKey;
         }

         AlgorithmParameters algParams = s2.buildAlgorithmParameters();
         if (algParams == null) {
            if (debug != null) {
               debug.text(16384L, debugClass, strings[5], strings[6]);
            }

            throw new UnrecoverableKeyException(strings[6]);
         } else {
            PBES2Core.HmacSHA1AndAES_128 wrapSpi = new PBES2Core.HmacSHA1AndAES_128();
            Cipher wrapCipher = new ProviderCipher(wrapSpi, provider, strings[11]);
            wrapCipher.init(2, pbeKey, algParams);
            Key key = (Key)s2.getObject(wrapCipher);
            if (debug != null) {
               debug.exit(16384L, debugClass, strings[5], key);
            }

            return key;
         }
      } catch (IOException iOException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], iOException);
         }

         throw new UnrecoverableKeyException(iOException.getMessage());
      } catch (ClassNotFoundException classnotFoundException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], classnotFoundException);
         }

         throw new UnrecoverableKeyException(classnotFoundException.getMessage());
      } catch (InvalidKeyException invalidKeyException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], invalidKeyException);
         }

         throw new UnrecoverableKeyException(invalidKeyException.getMessage());
      } catch (InvalidKeySpecException invalidKeySpecException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], invalidKeySpecException);
         }

         throw new UnrecoverableKeyException(invalidKeySpecException.getMessage());
      } catch (NoSuchPaddingException noSuchPaddingException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], noSuchPaddingException);
         }

         throw new UnrecoverableKeyException(noSuchPaddingException.getMessage());
      } catch (IllegalBlockSizeException illegalBlockSizeException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], illegalBlockSizeException);
         }

         throw new UnrecoverableKeyException(illegalBlockSizeException.getMessage());
      } catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], invalidAlgorithmParameterException);
         }

         throw new UnrecoverableKeyException(invalidAlgorithmParameterException.getMessage());
      } catch (BadPaddingException badPaddingException) {
         if (debug != null) {
            debug.exception(16384L, debugClass, strings[5], badPaddingException);
         }

         throw new UnrecoverableKeyException(badPaddingException.getMessage());
      }
   }

   static {
      // Decodes the string table: two encoded blobs of length-prefixed chunks, each
      // character XOR-ed with the blob's key and a repeating seven-value mask.
      String[] theStrings = new String[15];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char chunkLength = '\u000f';
      int position = -1;
      int key = 94;
      boolean lastBlob = false;

      while (true) {
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch (index % 7) {
            case 0:
               mask = 101;
               break;
            case 1:
               mask = 94;
               break;
            case 2:
               mask = 71;
               break;
            case 3:
               mask = 80;
               break;
            case 4:
               mask = 210;
               break;
            case 5:
               mask = 21;
               break;
            default:
               mask = 86;
               break;
            }

            chars[index] = (char)(chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);

         theStrings[count++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
         } else if (!lastBlob) {
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0016';
            position = -1;
            key = 131;
            lastBlob = true;
         } else {
            break;
         }
      }

      strings = theStrings;
      PBE_ALGORITHM = strings[11];
      WRAP_ALGORITHM = strings[4];
      KEY_ALGORITHM = strings[11];
      RANDOM_ALGORITHM = strings[9];
      provider = Security.getProvider(strings[7]);
      debug = Debug.getInstance(strings[3]);
      debugClass = strings[1];
   }
}
