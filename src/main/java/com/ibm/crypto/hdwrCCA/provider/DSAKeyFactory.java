/*
 * Implements a DSA key factory that turns key specs into keys and keys back into specs. Private
 * keys are handles to keys held under a label: either rebuilt from a hardware key spec, or freshly
 * generated under a label with fixed domain parameters. Public keys are built from DSA components
 * or an X.509 encoding, and foreign DSA public keys are translated by going through
 * engineGetKeySpec and then engineGeneratePublic. A static table of strings, filled once at class
 * load, supplies the trace method names, exception messages and the class names passed to
 * Class.forName. Every trace call is guarded by a null check on debug.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This file contains the DSA Key Factory.
 */
 
public class DSAKeyFactory extends KeyFactorySpi {
		
    /**
     * Trace sink shared by all instances; null turns tracing off.
     */
    private static Debug debug;
    private static String moduleName;
    /**
     * Read only by fixed index, so the order in which decodeStrings fills the slots must match
     * those indexes.
     */
    private static final String[] strings;

    // per-position values mixed into the key when decoding the string table
    private static final int[] KEY_TABLE = {244, 251, 112, 157, 183, 13, 62};

    static {
        // Both runs write into this one 30-slot array; the second run starts at the slot count
        // returned by the first.
        String[] decoded = new String[30];
        int count = 0;
        count = decodeStrings("", '\u0011', 102, decoded, count);
        decodeStrings("", '\u0013', 42, decoded, count);
        strings = decoded;
        // Runs after strings is assigned, because the trace name and the module name both come
        // from the table.
        debug = Debug.getInstance(strings[24]);
        moduleName = strings[27];
    }

    // decodes a run of encoded strings; the first entry has the given length,
    // every following entry is prefixed by a char holding its length
    private static int decodeStrings(String data, char firstLength, int key, String[] out, int count) {
        // The first entry's length comes from the parameter; each later length is the char that
        // follows the previous entry.
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            int j = 0;
            do {
                // Each char is XORed with key ^ KEY_TABLE[j % 7], so the mask repeats every seven
                // positions; for example, j = 9 uses KEY_TABLE[2], which is 112.
                chars[j] = (char) (chars[j] ^ (key ^ KEY_TABLE[j % 7]));
                j++;
            } while (j < chars.length);
            // Results are interned and stored at successive slots, and count advances once per
            // entry.
            out[count++] = new String(chars).intern();
            pos += length;
            // Decoding stops once pos reaches the end of data, and the slot count is returned for
            // the next run.
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Does no setup beyond tracing entry and exit.
     */
    public DSAKeyFactory() {
	if (debug != null) { 
	  debug.entry (Debug.TYPE_FINE, moduleName, strings[20]);
	  debug.exit (Debug.TYPE_FINE, moduleName, strings[20]);
	}
    }

    // return a private key from a key spec. this could either be a hardware
    // key spec, or a key label spec for which a key pair is generated under that label
    protected PrivateKey engineGeneratePrivate (KeySpec keySpec) throws InvalidKeySpecException {
      
      if (debug != null) debug.entry (Debug.TYPE_FINE ,moduleName , strings[7], keySpec);

      try {
	// if the keySpec is a DSAPrivateHWKeySpec build the key based on
	// the spec
	if (keySpec instanceof DSAPrivateHWKeySpec) { 
	  
	  // The key refers to a key by label with its p, q and g and its attributes; no secret value
	  // passes through this factory.
	  DSAPrivateHWKey privateKey = new DSAPrivateHWKey (((DSAPrivateHWKeySpec) keySpec).getLabel(),
	                                                    ((DSAPrivateHWKeySpec) keySpec).getDSAParamSpec().getP(),
	                                                    ((DSAPrivateHWKeySpec) keySpec).getDSAParamSpec().getQ(),
                                                            ((DSAPrivateHWKeySpec) keySpec).getDSAParamSpec().getG(),
                                                            ((DSAPrivateHWKeySpec) keySpec).getAttributes()
                                                           );
          if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[7], privateKey);
	  return ((PrivateKey)privateKey); 
	}
        else if (keySpec instanceof KeyLabelKeySpec) {
          // The label spec carries only a label, so the modulus length and the p, q and g
          // constants are fixed here.
          int modulusLength = 512;
          
	  DSAParameterSpec params = new DSAParameterSpec(DSAParameterGenerator.hexConstantD,
                                          DSAParameterGenerator.hexConstantE,
                                          DSAParameterGenerator.hexConstantF);

          // Uses fixed attribute bytes for every key generated from a label.
          DSAKeyHWAttributes attr = new DSAKeyHWAttributes((byte) 0, (byte) 3);
          KeyPairUtils kpu = new KeyPairUtils();
          SecureRandom random = new SecureRandom();
       
          // The label is converted from EBCDIC to Latin-1 once, and the same bytes are used both
          // to generate the pair and to look it up.
          byte[] label = ByteUtils.ebcdicToLatin1(((KeyLabelKeySpec) keySpec).getLabelBytes());
          try {
            // Parameter rejection from generation is reported as InvalidKeySpecException, with the
            // cause traced but not attached.
            kpu.initialize(modulusLength, random, attr, label, params);
          } catch(InvalidParameterException ipe) {
	    if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[7], ipe);
            throw new InvalidKeySpecException(strings[4]);
          }

          // Looks up the pair by the label just passed to initialize; only the private half is
          // returned.
          KeyPair keyPair = kpu.retrieveKeyPair(label);
	  if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[7], keyPair.getPrivate());
          return ((PrivateKey)keyPair.getPrivate());
        }
	else if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[7], strings[5]);
      } catch (InvalidKeyException ike) {
 	if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[7], ike);
        // InvalidKeyException from building either kind of key is rewrapped, with its text
        // appended to the message.
        throw (InvalidKeySpecException) new InvalidKeySpecException(strings[3] + ike);
      } 
      // Reached for any other spec type, after the type mismatch is traced.
      throw (InvalidKeySpecException) new InvalidKeySpecException(strings[17]);
    }
  
    // return a public key from a DSAPublicKeySpec or an X509EncodedKeySpec
    protected PublicKey engineGeneratePublic (KeySpec keySpec) throws InvalidKeySpecException {
      
      PublicKey returnKey=null;
      if (debug != null) { 
	debug.entry (Debug.TYPE_FINE, moduleName, strings[14], keySpec);
      }
      
      try {
	// if the keyspec is a software keyspec, build a software key
	if (keySpec instanceof DSAPublicKeySpec) { 
	  DSAPublicKeySpec pubKeySpec=(DSAPublicKeySpec) keySpec; 
	  BigInteger p = pubKeySpec.getP();
	  BigInteger q = pubKeySpec.getQ();
	  BigInteger g = pubKeySpec.getG();
	  BigInteger y = pubKeySpec.getY();
	  try {
	    returnKey=new DSAPublicKey (y,p,q,g);
	    if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[9], returnKey);
	    return returnKey;
	  } catch (Exception ike) {
	    if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[14], ike);
	    throw (InvalidKeySpecException) new InvalidKeySpecException(strings[1] + ike);
	  }
	} else if (keySpec instanceof X509EncodedKeySpec) { 
	  // The encoded bytes are parsed by the constructor; an InvalidKeyException thrown here is
	  // converted by the outer catch.
	  returnKey=new DSAPublicKey (((X509EncodedKeySpec)keySpec).getEncoded());
	  if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[16], returnKey);
	  return returnKey;
	}
        else {
          if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[14], strings[0]);
          // Thrown inside the try but not caught there, because only InvalidKeyException is
          // handled below.
          throw new InvalidKeySpecException (strings[23]);
        }
      } catch (InvalidKeyException ike) {
 	if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[14], ike);
        throw (InvalidKeySpecException) new InvalidKeySpecException(strings[1] + ike);
      } 
    } 

   // given a key and the class the user wants it returned as, conver the
   // key into that class
    protected KeySpec engineGetKeySpec (Key key, Class keySpecClass) throws InvalidKeySpecException {
    
      if (debug != null) {
	Object[] vals = {key, keySpecClass};
	debug.entry (Debug.TYPE_FINE, moduleName, strings[29], vals);
      }
      
      KeySpec keySpec;
      try {

	// check to make sure the key is a public key
	if (key instanceof java.security.interfaces.DSAPublicKey) {
	
	  java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey) key;
	
	  // Both classes are loaded by name from the table; if either is missing, the catch at the end
	  // converts the error into InvalidKeySpecException.
	  Class dsaPublicKeySpecClass = Class.forName (strings[15]);
	  Class encodedKeySpecClass = Class.forName (strings[25]);
	
	  // Matches when the requested class is the loaded class or a subclass of it; the component
	  // spec is checked before the encoded one.
	  if (dsaPublicKeySpecClass.isAssignableFrom (keySpecClass)) {
            java.security.interfaces.DSAParams dsaParams = dsaPublicKey.getParams();
	    keySpec = new DSAPublicKeySpec (dsaPublicKey.getY(),
                         dsaParams.getP(), 
                         dsaParams.getQ(), 
                         dsaParams.getG());
            if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[29], keySpec);
	    return keySpec;
	  } else if (encodedKeySpecClass.isAssignableFrom (keySpecClass)) {
	    // Uses the key's own encoding without parsing it again.
	    keySpec = new X509EncodedKeySpec (key.getEncoded());
            if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[12], keySpec);
	    return keySpec;
	  } else if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[29], strings[2]);
	  throw new InvalidKeySpecException (strings[2]); 
        } else if (key instanceof DSAPrivateHWKey) { 
	  
	  // Among private keys, only this provider's hardware key is supported; any other key type
	  // falls through to the final rejection.
	  Class dsaPrivateHWKeySpecClass = Class.forName (strings[13]);
	  
	  if (dsaPrivateHWKeySpecClass.isAssignableFrom (keySpecClass)) {
	    DSAPrivateHWKey dsaPrivateHWKey = (DSAPrivateHWKey) key;
            DSAParams dsaParams = dsaPrivateHWKey.getParams();
	    // The spec carries the key's token and type, with p, q and g copied into a new parameter
	    // spec.
	    keySpec = new DSAPrivateHWKeySpec(dsaPrivateHWKey.getToken(), 
	                                      new DSAParameterSpec(dsaPrivateHWKey.getParams().getP(),
				                                   dsaPrivateHWKey.getParams().getQ(),
				                                   dsaPrivateHWKey.getParams().getG()
                                                                  ),
                                               dsaPrivateHWKey.getType()
	    );
            if (debug != null) debug.exit (Debug.TYPE_FINE, moduleName, strings[29], keySpec);
	    return keySpec;
	  } else if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[29], strings[2]);
	  throw new InvalidKeySpecException (strings[2]); 
        } else if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[29], strings[6]);
	// Covers every key that is neither a DSA public key nor a hardware private key.
	throw new InvalidKeySpecException (strings[10]);
      } catch (ClassNotFoundException cnfe) {
	if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[29], cnfe);
        throw new InvalidKeySpecException (strings[21] + cnfe.getMessage()); 
      }
    } 

   // translate a DSA public key into a key of this provider. Any other key
   // is rejected with an exception.
    protected Key engineTranslateKey (Key key) throws InvalidKeyException {
      if (debug != null) {
	debug.entry (Debug.TYPE_FINE, moduleName, strings[8], key);
      }
      
      try {
	// a public key of this provider is returned as is, any other DSA
        // public key is rebuilt from its key spec
     
	if (key instanceof java.security.interfaces.DSAPublicKey) {
	  // A public key of this provider is returned unchanged, with no copy made.
	  if (key instanceof DSAPublicKey) {
	    if (debug != null) {
	      debug.exit (Debug.TYPE_FINE, moduleName, strings[22], key);
            }
	    return key;
          } else { 
            // A foreign DSA public key is rebuilt by asking for its component spec and generating
            // a new key from it; an InvalidKeySpecException from either step is converted below.
            PublicKey returnKey = engineGeneratePublic ((DSAPublicKeySpec)engineGetKeySpec (key, DSAPublicKeySpec.class)); 
	    if (debug != null) {
	      debug.exit (Debug.TYPE_FINE, moduleName, strings[28], returnKey);
            }
	    return returnKey;
	  } 
	}	else {
	  if (debug != null) debug.text (Debug.TYPE_PUBLIC, moduleName, strings[8], strings[26]);
	  // Private and non-DSA keys are rejected here; the exception is caught just below and
	  // rethrown as InvalidKeyException.
	  throw new InvalidKeySpecException (strings[11]);
	} 
      } catch (InvalidKeySpecException ikse) {
	if (debug != null) debug.exception (Debug.TYPE_PUBLIC, moduleName, strings[8], ikse);
        // Only the message of the key spec error is carried over, not the exception itself.
        throw (InvalidKeyException) new InvalidKeyException (strings[18] 
                                                            + ikse.getMessage()
                                                            ); 
      }
    }
}
