/*
 * Represents a DSA private key that holds an opaque key token instead of the secret value x, built
 * on PrivateKeyInfo. The first constructor stores the token, importing it through KeyPairUtils
 * when the key type is 2, sets the DSA algorithm identifier from p, q and g, and wraps the token
 * as a DER SEQUENCE of one OCTET STRING in the inherited key field; parseKeyBits unwraps that form
 * again. Most accessors first check isDestroyed() and throw IllegalStateException once destroy()
 * has zeroed and dropped the token arrays. A static message table supplies log labels and
 * exception texts, and each log call is guarded by a null check on debug.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

final public class DSAPrivateHWKey extends PrivateKeyInfo implements Serializable { 

   /**
    * Token used by every accessor; it is the imported token for type 2 keys and a copy of the
    * argument otherwise.
    */
   private byte[] keyToken;
   /**
    * Copy of the caller's token kept only for type 2 keys, null otherwise, and zeroed by
    * destroy().
    */
   private byte[] externalKeyToken=null;
   /**
    * Set last in destroy(), and tested by isDestroyed() at the start of most methods.
    */
   private boolean hasBeenDestroyed=false;
   /**
    * Type and usage bytes; getType() reads the type, and deletePKDSEntry() acts only when it is 0.
    */
   private DSAKeyHWAttributes attribs=null;

   static final long serialVersionUID = -8860382468882882467L;
   
   public DSAPrivateHWKey(byte[] keyToken, BigInteger p, 
                          BigInteger q, BigInteger g,
                          DSAKeyHWAttributes attribs) throws InvalidKeyException {
      // If the key token is external, do an import to get proper internal key token
      if(attribs.getKeyType() == 2) {
         // Type 2 marks an external token, which must be imported before this key can use it.
         KeyPairUtils kpu = new KeyPairUtils();
         externalKeyToken = (byte[]) keyToken.clone();
         this.keyToken = kpu.importExternalToken(keyToken, KeyPairUtils.KeyPairAlgorithm.DSA);
         
      } else {
         this.keyToken = (byte[]) keyToken.clone();
      }
      // A new attributes object built from the caller's type and usage, so this key does not share
      // the caller's instance.
      this.attribs=new DSAKeyHWAttributes(attribs.getKeyType(), attribs.getKeyUsage());
      // algid is the inherited field that getParams() later reads back.
      algid = new AlgIdDSA(p, q, g);
      try {
         // For a 3-byte token the key field becomes 30 05 04 03 followed by the three token bytes:
         // SEQUENCE of length 5 holding an OCTET STRING of length 3.
         DerValue result = new DerValue(DerValue.tag_OctetString, keyToken);
         DerOutputStream out = new DerOutputStream();
         DerValue[] value = new DerValue[1];
         value[0] = result;
         out.putSequence(value);
         key = out.toByteArray();
         // Called last, once both algid and key are set.
         encode();         
      }  catch (IOException e) {
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[23], e);
         // Encoding failures surface to callers as InvalidKeyException carrying the IO message.
         throw new InvalidKeyException(messages[11] + e.getMessage());
      } 
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[23]);
   }
   /**
    * Constructs a HW private key with a DER encoded private key.
    * @param encoded keyToken encoded in a byte array
    */
   public DSAPrivateHWKey(byte[] encoded) throws InvalidKeyException {

   if(debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, messages[23], encoded);
   try{
      decode(encoded);
      // Keys rebuilt from an encoding always get type 0 and usage 3, whatever token they carry, so
      // deletePKDSEntry() accepts them; externalKeyToken stays null.
      attribs = new DSAKeyHWAttributes((byte) 0, (byte) 3);
   } catch (IOException e) {
      if(debug != null)
         debug.exception(Debug.TYPE_PUBLIC, className, messages[23], e);
      throw new InvalidKeyException( e.getMessage());
   } 
   if(debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, messages[23]);
   }
   /**
    * Returns the DSA parameters associated with this private key.
    */
   public DSAParams getParams() {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[8]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[8], e);
         throw e;
      }
      // if underlying algid is an instance of DSAParams, return it
      try {
         // When algid itself implements DSAParams it is returned as is, with no conversion.
         if (algid instanceof DSAParams) {
            if(debug != null)
               debug.exit(Debug.TYPE_PUBLIC, className, messages[25], (DSAParams)algid );
            return (DSAParams)algid;
         }
         // else, parse key parameters
         AlgorithmParameters algParams = algid.getAlgParameters();
         // A missing parameter set yields null rather than an exception.
         if(algParams == null) {
            if(debug != null)
               debug.exit(Debug.TYPE_PUBLIC, className, messages[8], null );
            return null;
         }
         DSAParameterSpec dsaSpec =
            algParams.getParameterSpec(DSAParameterSpec.class);
         if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[8], dsaSpec );
         return dsaSpec;
      } catch (InvalidParameterSpecException e) {
         if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, messages[8], e);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[8], null);
         }
         // A parameter set that cannot be turned into a DSAParameterSpec also yields null.
         return null;
      }
   }

   /**
    * The DSA private x parameter is not supported on HW.
    * @throws UnsupportedOperationException always
    */
   public BigInteger getX() throws UnsupportedOperationException {
      if(debug != null){
         debug.entry(Debug.TYPE_PUBLIC, className, messages[3]);
         debug.text(Debug.TYPE_PUBLIC, className, messages[3], messages[6]);
      }
      // The secret value is not held here, so this throws on every call, destroyed or not.
      throw new UnsupportedOperationException(messages[4]);
   }

   /**
    * Returns the key token of this key.
    */
   @Override
   public byte[] getEncoded() { 
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[26]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[26], e);
         throw e;
      }
      // Returns the raw token, not a PKCS#8 structure, and it is the same array getToken()
      // returns.
      byte[] value = getToken();
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[26], value);
      return value;
   }
   /**
    * Returns the keyToken encoding of the private key.
    *
    */
   public byte[] getToken() {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[12]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[12], e);
         throw e;
      }
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[12], keyToken);
      // The field itself is returned, so callers share the array that destroy() later zeroes.
      return keyToken;
   }
   /**
   * Returns the type of the token
   * 
   */
   public byte getType() {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[21]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[21], e);
         throw e;
      }
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[21], attribs.getKeyType());
      return attribs.getKeyType();
   }

   /**
    * Construct keyToken from the encoded key.
    */
   protected void parseKeyBits() throws IOException {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[1]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[1], e);
         throw e;
      }
      try {
         // Expects the form the first constructor writes: a SEQUENCE whose data starts with one
         // OCTET STRING.
         DerValue meat = new DerValue(key);

         keyToken = meat.getData().getOctetString();
         // Bytes left after the OCTET STRING make the encoding invalid.
         if(meat.getData().available() != 0) {
            if(debug != null)
               debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[7]);
            throw new IOException( messages[7]);
         }
      } catch (Exception e) {
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[20], e);
         // Every failure here, including the trailing-data case, is rethrown as IOException with
         // only the message kept.
         throw new IOException(e.getMessage());
      } 
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[1]);
   }

   /**
    * Deletes the PKDS entry of this key in HW.
    */
   public void deletePKDSEntry() throws InvalidKeyException { 
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[19]);

      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[19], e);
         throw e;
      }
      // Checks run in order: destroyed, then type must be 0, then token length.
      if(getType() != 0) {
         InvalidKeyException ex = new InvalidKeyException(messages[5]);
         if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, messages[19], ex);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[19]);
         }
         throw ex;
      }
      byte[] rtk = getToken();
      // A 64-byte token passes; one of 65 bytes throws RuntimeException before anything is
      // deleted.
      if(rtk.length > 64){
         RuntimeException e = new RuntimeException(messages[9]);
         if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, messages[19], e);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[19]);
         }
         throw e;
      }
      KeyPairUtils.deletePKDSEntry(rtk);
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[19]);
   }

   @Override
   public String toString() {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[16]);
      if (true == isDestroyed()) {
         IllegalStateException e = new IllegalStateException(messages[18]);
         if(debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, messages[16], e);
         throw e;
      }
      // The token text is the same in both branches; only the prefix differs.
      BufferEncoder b= new BufferEncoder();
      String out = b.encodeBuffer(keyToken);
      // The prefix depends on whether either of two providers named in the message table is
      // installed.
      if((Security.getProvider(messages[22]) != null) ||
         (Security.getProvider(messages[14]) != null)) {
         if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[16]);
         return messages[15] + out + "\n";
      }
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[16]);
      return messages[24] + out + "\n";
   }

   /**
    * Implementation of key destroy()
    */
   @Override
   public void destroy() throws DestroyFailedException {
      if(debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, messages[0]);
      // Each byte is zeroed before the reference is dropped, so any array handed out by getToken()
      // or getEncoded() is blanked too; the null checks let destroy() run again without error.
      if(null!= keyToken) {
         for(int i=0; i<keyToken.length; i++) {
            keyToken[i]=0;
         }
         keyToken=null;
         if(debug != null)
            debug.text(Debug.TYPE_PUBLIC, className, messages[0], messages[2]);
      }
      if(null!= externalKeyToken) {
         for(int i=0; i<externalKeyToken.length; i++) {
            externalKeyToken[i]=0;
         }
         externalKeyToken=null;
         if(debug != null)
            debug.text(Debug.TYPE_PUBLIC, className, messages[0], messages[17]);
      }
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[0]);
      // The flag is set only after both arrays are cleared.
      hasBeenDestroyed=true;
   }

   /**
    * @return true if the key has already been destroyed
    */
   @Override
   public boolean isDestroyed() {
      // Unlike the other methods, this only logs an exit record, using the destroy label.
      if(debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, messages[0], "" + hasBeenDestroyed);
      return (hasBeenDestroyed);
   }



   /**
    * Null when no debug instance exists; every log call tests for that.
    */
   private static Debug debug;
   private static String className;

   /**
    * Shared by all instances; entries are used by index as log labels, exception texts and
    * provider names.
    */
   private static final String[] messages;

   // Decodes the packed message table: two packed blocks of length-prefixed chunks,
   // each chunk XORed with a per-block seed and a 7-entry position mask.
   static {
      String[] strings = new String[27];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = 7;
      int pos = -1;
      int seed = 179;
      boolean secondBlock = false;
      while (true) {
         char[] chars = packed.substring(++pos, pos + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask;
            switch (i % 7) {
            case 0:
               mask = 53;
               break;
            case 1:
               mask = 56;
               break;
            case 2:
               mask = 51;
               break;
            case 3:
               mask = 31;
               break;
            case 4:
               mask = 164;
               break;
            case 5:
               mask = 245;
               break;
            default:
               mask = 10;
               break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
            i++;
         } while (i < chars.length);
         strings[count++] = new String(chars).intern();
         if ((pos += chunkLength) < packedLength) {
            chunkLength = packed.charAt(pos);
            continue;
         }
         if (secondBlock) {
            break;
         }
         // The second block restarts with its own seed, start position and first chunk length.
         packed = "";
         packedLength = packed.length();
         chunkLength = '\n';
         pos = -1;
         seed = 18;
         secondBlock = true;
      }
      // debug and className are read from the table, so they are set only after it is filled.
      messages = strings;
      debug = Debug.getInstance(messages[10]);
      className = messages[13];
   }
}
