/*
 * Builds an in-memory keystore image from a user's RACF key ring and serves it as a read-only
 * InputStream, and only on an EBCDIC platform. The constructor fetches the ring's records through
 * RACF. loadEntries turns each alias into a TrustedCertEntryRACF or HWKeyEntryRACF via getEntry,
 * which seals private key material with KeyProtector under the keystore password, and then
 * completes each key entry's certificate chain from the ring's own certificates. The entries are
 * serialized after an eye-catcher, magic number and version header and followed by a
 * password-seeded digest; the bytes are kept in ba. The read methods then hand out ba from the
 * cursor current, with no mark or reset.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream
{
  private static final int JCERACFKS_MAGIC = 306006735; // Our magic number.
  private static final String EYE_CATCHER; // eyecatcher
  private static final int VERSION_1 = 1; //Rev 1 of the keyring format
  
  /**
   * Entries returned by loadEntries, in the order they are serialized into the stream.
   */
  Vector entries = null;
  /**
   * Holds the serialized keystore bytes until they are copied into ba; close() closes only this
   * stream.
   */
  ByteArrayOutputStream baos = null;
  /**
   * Serializer for the header, entries and digest; it writes through a DigestOutputStream when a
   * password is set, so the written bytes also update the digest.
   */
  ObjectOutputStream oos = null;
  /**
   * Complete keystore image that every read method serves; it stays null unless the constructor
   * got a non-null passwd, and in that case the constructor throws.
   */
  byte ba[] = null;
  /**
   * Index of the next byte of ba to return; it only grows, since reset is refused.
   */
  int current = 0;
  /**
   * X.509 certificate factory created in the constructor; getEntry needs it to parse each record's
   * certificate, so getEntry must not run before it is set.
   */
  CertificateFactory cf = null;

  private static Debug debug;
  private static String className;
  /**
   * Table of text built once in the static block and used for messages, algorithm and provider
   * names, and the header eye-catcher.
   */
  private static final String[] strings;

  static {
    // Decode the string table
    String[] decoded = new String[66];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 8;
    int pos = -1;
    int key = 161;
    boolean secondPart = false;
    while (true) {
      pos++;
      // Each chunk is XORed with the current key combined with a mask picked by the character's
      // position mod 7. The character after a chunk gives the next chunk's length, and a second
      // data run with its own key and first length is processed once the first run is used up.
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
          case 0: mask = 20; break;
          case 1: mask = 143; break;
          case 2: mask = 24; break;
          case 3: mask = 130; break;
          case 4: mask = 54; break;
          case 5: mask = 32; break;
          default: mask = 228; break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      data = "";
      dataLength = data.length();
      chunkLength = 30;
      pos = -1;
      key = 240;
      secondPart = true;
    }
    strings = decoded;
    // The header eye-catcher, debug channel and class name all come from the decoded table, so the
    // table must be filled before these assignments.
    EYE_CATCHER = strings[54];
    debug = Debug.getInstance(strings[37]);
    className = strings[35];
  }

public RACFInputStream(String userId, String passwd, char[] pass) throws IOException
{
if(debug != null) {
           Object parms[] = new Object[1];
           parms[0] = userId;
           debug.entry(Debug.TYPE_PUBLIC, className, strings[3], parms);
        }
  
  // Throws UnsupportedOperationException rather than IOException when the platform is not EBCDIC.
  if(!ByteUtils.isEbcdicPlatform()) {
      throw new UnsupportedOperationException(strings[39]);
    }

  char[] password = null;
  char[] keyPasswd = pass; // User provided password
  MessageDigest digest = null;

  // With no caller password a fixed default is used, so password is non-null from here on; the
  // caller's array is cloned so later use does not depend on the caller keeping it unchanged.
  if (keyPasswd == null)
    password = strings[0].toCharArray();
  else
    password = (char[])keyPasswd.clone();
    
  // Uppercases the user id before it is passed to the RACF lookup.
  if(userId != null)
    userId = userId.toUpperCase();

  // Everything that builds ba is inside this branch, so a null passwd leaves ba null and ends in
  // the IOException below.
  if(passwd != null) {
    baos = new ByteArrayOutputStream();

    if(password != null) {
	try {
	  // The digest is seeded with the password before any stream bytes pass through it, so the
	  // trailing digest value depends on both the password and the content.
	  digest = createDigest(password);
        }
        catch (Exception nsae) {
          if(debug != null) { debug.exception(Debug.TYPE_PUBLIC, className, strings[3], nsae); }
	  throw new IOException(nsae.getMessage(), nsae);
        }
   }

      try {
         // Created before loadEntries runs, because getEntry parses every certificate with cf.
         cf = CertificateFactory.getInstance(strings[42]);
      }
      catch (Exception e) {
          if(debug != null) { debug.exception(Debug.TYPE_PUBLIC, className, strings[3], e); }
         throw new IOException(e.getMessage(), e);
      }

      if (password != null)
         oos = new ObjectOutputStream(new DigestOutputStream(baos, digest));
      else
         oos = new ObjectOutputStream(baos);

      // Entries are loaded before anything is written, so a failed RACF lookup or key conversion
      // throws before any header bytes exist.
      entries = loadEntries(userId, passwd, password);

      // Stream layout: eye-catcher object, magic int, version int, entry count int, one serialized
      // object per entry, then the raw digest bytes.
      oos.writeObject(EYE_CATCHER);
      oos.writeInt(JCERACFKS_MAGIC);
      oos.writeInt(VERSION_1);

      oos.writeInt(entries.size());
      for (int i = 0; i < entries.size(); i++)
      try{
         // wrapException rethrows the original exception unchanged, so a serialization failure
         // reaches the caller as itself rather than wrapped.
         oos.writeObject(entries.elementAt(i));
         }
      catch(Exception e) {
           throw wrapException(e);
      }

      if (password != null)
      {
         // digest() returns the value accumulated so far and resets the MessageDigest; the value
         // is then written as plain bytes after the entries.
         byte[] digested = digest.digest();
         oos.write(digested);
      }
      oos.flush();
      // The bytes are captured after flush() so that data buffered inside the ObjectOutputStream
      // is included in ba.
      ba = baos.toByteArray();
      oos.close();
   }
   
   // The KeyStore must be loaded for us to proceed
  try {
   // Reached only when passwd was null, since every other path either sets ba or throws.
   if(ba == null) {
if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[3], strings[22]); }
       throw new IOException(strings[22]); 
     }
   }
   catch(Exception e) {
     throw wrapException(e);
   }

if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[3]); }
}
public int read(byte[] buffer) throws IOException
{
if(debug != null) {
           Object parms[] = new Object[1];
           parms[0] = buffer;
           debug.entry(Debug.TYPE_PUBLIC, className, strings[41], parms);
        }

   // Delegates to the three-argument read with offset 0 and the whole buffer length.
   return(read(buffer, 0, buffer.length));
}

public int read(byte[] buffer, int offset, int length) throws IOException
{
if(debug != null) {
           Object parms[] = new Object[3];
           parms[0] = buffer;
           parms[1] = Integer.valueOf(offset);
           parms[2] = Integer.valueOf(length);
           debug.entry(Debug.TYPE_PUBLIC, className, strings[41], parms);
        }

   // Returns -1 when the buffer is shorter than the requested length, the same value as end of
   // data.
   if(buffer.length < length) return -1;
   // End of data, or fewer bytes left than requested
   if(current >= ba.length) return -1;
   // Clamps the request to what remains: with ba.length 100, current 90 and length 32, it copies
   // 10 bytes and returns 10.
   if(length > ba.length - current) length = ba.length - current;

   System.arraycopy(ba, current, buffer, offset, length);
   current+=length;

if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[41], length); }
   return(length);
}

public int read() throws IOException
{
if(debug != null) { debug.entry(Debug.TYPE_PUBLIC, className, strings[41]); }

   if(current >= ba.length) return -1;
   // Masks to 0 to 255 so a byte such as 0xFF is returned as 255 and is not confused with the -1
   // end marker.
   int b = ba[current]&0xFF;
   current++;

if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[41], b); }
   return b;
}

public int available()
{
   // Remaining bytes; this equals the full stream length until the first read.
   return(ba.length - current);
}

public boolean markSupported()
{
   return(false);
}

public void close() throws IOException
{
   // Closes only the byte buffer; ba stays readable after close.
   baos.close();
}

public synchronized void mark(int readlimit)
{
}

public synchronized void reset() throws IOException
{
   // Reset is always refused, which matches markSupported returning false and the empty mark.
   throw new IOException(strings[44]);
}

private Vector loadEntries(String userid, String passwd, char[] password) throws IOException
{
  // vA collects getEntry results in the hashtable's key order; vB receives only the key and
  // trusted-cert entries after chain completion.
  Vector vA = new Vector();
  Vector vB = new Vector();
  Object o = null;
  
if(debug != null) {
           Object parms[] = new Object[1];
           parms[0] = userid;
           debug.entry(Debug.TYPE_PUBLIC, className, strings[49], parms);
        }

  int rc = 0;
  RACF racf = new RACF();

  try{ if(debug != null) { racf.setDebug(true); } }
   catch (Exception e) {
      throw wrapException(e);
   }

  try{
     // The return code decides whether any records are read; an exception here becomes an
     // IOException keeping the original as cause.
     rc = racf.getRecords(userid, strings[2], passwd);
     }
   catch(Exception e) {
if(debug != null) { debug.exception(Debug.TYPE_PUBLIC, className, strings[49], e); }
       throw new IOException(e.getMessage(), e);
   }

  // A return code above 8 skips all records, so vA stays empty and an empty vector is returned
  // without an error.
  if(rc <= 8)
  {
    Hashtable racfH = racf.getRACFHashtable();
    Enumeration alias = racfH.keys();
    while(alias.hasMoreElements())
    {
       String aliasName = (String)alias.nextElement();
	try{
       if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[65] + aliasName); }
    }  catch(Exception e) {
      throw wrapException(e);
     }
       
       // A null result, for an alias with no record or no certificate, is only logged and left out
       // of the keystore.
       o = getEntry(racfH, aliasName, password);
     try {  
       if(o!= null) {
      		vA.addElement(o);
     }
	else {
	    if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[59] + aliasName + strings[61]); }
	}
     } catch(Exception e) {
      throw wrapException(e);
     }
    }
  }

  o = null;
  try
  {
    // Build trusted anchor set and trusted cert set
    ArrayList certs = new ArrayList();
    // Each trusted certificate goes into anchors and certs; each key entry contributes only its
    // leaf certificate to certs.
    HashSet anchors = new HashSet();

    // The first pass must finish before chains are built, because every key entry's chain search
    // uses the full certs list.
    for (Enumeration en = vA.elements(); en.hasMoreElements();)
    {
      o = en.nextElement();
      if (o instanceof HWKeyEntryRACF)
      {
	if(debug != null) {
	  debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[46] + ((HWKeyEntryRACF)o).chain[0].getClass().getName());
	  debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[21] + ((HWKeyEntryRACF)o).alias);
         }

	certs.add(((HWKeyEntryRACF)o).chain[0]);
      }
      else if (o instanceof TrustedCertEntryRACF)
      {
	if(debug != null) {
 	  debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[46] + ((TrustedCertEntryRACF)o).cert.getClass().getName());
 	  debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[21] + ((TrustedCertEntryRACF)o).alias);
         }

        anchors.add(new TrustAnchor((X509Certificate)(((TrustedCertEntryRACF)o).cert), null));
	certs.add(((TrustedCertEntryRACF)o).cert);
      }
    }

    // Walk through the keystore again, this time computing chains for HW keys
    for (Enumeration en = vA.elements(); en.hasMoreElements();)
    {
      o = en.nextElement();
      if (o instanceof HWKeyEntryRACF)
      {
        if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[34] + ((HWKeyEntryRACF)o).alias); }

        try {
	  // At this point every key entry's chain holds only the single leaf certificate that getEntry
	  // set.
	  X509Certificate signedStartCert = (X509Certificate)((HWKeyEntryRACF)o).chain[0];
	  CertificateChainValidator validator = new CertificateChainValidator();
          validator.validateChain(signedStartCert, certs);
          if (validator != null && o instanceof HWKeyEntryRACF) {
	    List chain = validator.getChain();
	    int i = 0;
	    ((HWKeyEntryRACF)o).chain = new X509Certificate[chain.size() + 1];

	    for (Iterator it = chain.iterator(); it.hasNext();) {
	      ((HWKeyEntryRACF)o).chain[i++] = (X509Certificate)it.next();
	    }
	    ((HWKeyEntryRACF)o).chain[i] = validator.getRootCertificate();

            if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[36] + ((HWKeyEntryRACF)o).alias); }
         }

         else {
           if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[36] + ((HWKeyEntryRACF)o).alias);}
         }
        }
        catch(CertificateException ce) {
          if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[49], ce);
            debug.text(Debug.TYPE_PUBLIC, className, strings[49], strings[18] + ce.getMessage());
          }

          if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[36] + ((HWKeyEntryRACF)o).alias);}
        }

	vB.addElement(o);
      }

      else if (o instanceof TrustedCertEntryRACF)
      {
        if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[49], strings[1] + ((TrustedCertEntryRACF)o).alias); }
        vB.addElement(o);
      }
    }
  }
  catch (InvalidAlgorithmParameterException iape)
  {
      if(debug != null) { debug.exception(Debug.TYPE_PUBLIC, className, strings[49], iape); debug.text(Debug.TYPE_PUBLIC, className, strings[49], strings[31]); }
      throw new IOException(strings[31], iape);
  }
  catch (Exception e) {
       if(debug != null) { debug.exception(Debug.TYPE_PUBLIC, className, strings[49], e); debug.text(Debug.TYPE_PUBLIC, className, strings[49], e.getMessage()); }
       throw new IOException(e.getMessage(), e);
  }

if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[49], vB); }
  return(vB);
}

String hexDump(byte ba[]) { 
  // Capacity is the byte count plus room for the header; the output grows past it for longer
  // input.
  StringBuffer hexDump = new StringBuffer(ba.length + 100);
  String spaces = strings[23];

  hexDump.append(strings[50] + ba.length + strings[25] + strings[16]);

  // Writes hex per byte, a space after every fourth byte, and after each full 16-byte line the
  // Latin-1 text of those 16 bytes.
  for(int i = 0; i < ba.length; i++) {
    int val = new Byte(ba[i]).intValue() & 0xFF;
    if(val < 16) { hexDump.append(""); }

    hexDump.append(Integer.toHexString(val));

    // Append 16 bytes of hex data and then the text form of those bytes
    if (i % 16 == 15) {
      hexDump.append(strings[17] + new String(ba, i-15, 16, ByteUtils.latin1Charset) + strings[16]);
    }
    else if (i+1 == ba.length) {
      // On the final partial line, padding shrinks by two per byte written plus one per completed
      // 4-byte group: 6 bytes (i%16 of 5) skips 5*2 + 5/4 = 11 characters of the spaces string.
      hexDump.append(spaces.substring( ((i%16)*2) + ((i%16)/4) ));
      // Text for the last partial line starts at the line start i-(i%16) and covers i%16+1 bytes.
      hexDump.append(new String(ba, i-(i%16), (i%16+1), ByteUtils.latin1Charset) + strings[16]);
    }
    else if (i % 4 == 3) {
      hexDump.append(" ");
    }
  } // end of for
  return(hexDump.toString());
}

 /**
  * Builds the keystore entry for the given alias from the RACF records.
  */
 public Object getEntry(Hashtable rh, 
                        String alias,
                        char[] password)
   throws IOException 
 {
 // Returns null when the alias or its certificate is missing, a TrustedCertEntryRACF for usage 2,
 // and a HWKeyEntryRACF for usage 8 with a supported key type; every other case throws
 // IOException.
 if(debug != null) { debug.entry(Debug.TYPE_PUBLIC, className, strings[7], rh, alias); }

     char[] protprompt = null;

     if (password == null)
     {
         // Without a password a fixed default is used, the same default the constructor applies,
         // so sealed keys always have a protection password.
         protprompt = strings[0].toCharArray();
     }
     else
     {
        protprompt = password;
     }

     RACFObject racfEntry = (RACFObject)rh.get(alias);
     if (racfEntry == null)
     {
       if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[53] + alias); }
	if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[30], null); }
         return null;
     }
 
     if (racfEntry.getCert() == null)
     {
	if(debug != null) {debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[29] + alias); }
		if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[20], null); }
	return null;
     }

     X509Certificate signedCert = null;
       
     try
     {
	InputStream keyinstream = new ByteArrayInputStream(racfEntry.getCert());
         // The certificate is parsed before the usage is checked, so a malformed certificate fails
         // both trusted and key entries.
         signedCert = (X509Certificate)cf.generateCertificate(keyinstream);
     }
     catch (Exception ce)
     {
	if(debug != null) {
	  debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[62] + ce.toString() + strings[43]);
	  debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ce);
         }

         throw new IOException(ce.getMessage(), ce);
     }

    if(debug != null) {
         debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[33]);
         debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[52] + racfEntry.getUsage());
     }

     // Usage 2 yields a certificate-only entry; the record's key fields are not read on this path.
     if (racfEntry.getUsage() == 2)
     {
        if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[11]); }
         
         TrustedCertEntryRACF tcEntry = new TrustedCertEntryRACF();
       try{  
         tcEntry.alias = new String(alias);
         tcEntry.certOwner = racfEntry.getCertOwner();
         tcEntry.date = new Date();
         tcEntry.cert = signedCert;
      }
     catch(Exception e) {
        throw wrapException(e);
     }

      if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[24], tcEntry); }
        return(tcEntry);
    }
    else if (racfEntry.getUsage() == 8)
    {
      try {
        // A usage-8 record with zero key length is rejected before any key-type branch runs.
        if(racfEntry.getKeyLength() == 0)
        {
            if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[14] + alias + strings[56]); }
            throw new IOException(strings[14] + alias + strings[56]);
        }
     }
     catch(Exception e) {
       throw wrapException(e);
     }

     if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[9]); }

     HWKeyEntryRACF privKeyEntry = null;

     if (racfEntry.getKeyType() == 9)
     {
        if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[57] + racfEntry.getKeyType() + strings[32]); }

        // The key bytes are converted from EBCDIC to Latin-1 before they are wrapped in the
        // hardware key spec.
        byte[] b = ByteUtils.ebcdicToLatin1(racfEntry.getKey());
        privKeyEntry = new HWKeyEntryRACF();
        privKeyEntry.date = new Date();
        privKeyEntry.alias = new String(alias);
        privKeyEntry.certOwner = racfEntry.getCertOwner();
        privKeyEntry.chain = new X509Certificate[1];
        privKeyEntry.chain[0] = signedCert;
        privKeyEntry.keyType = racfEntry.getKeyType();

	try {
	  ECParameterSpec ecSpec =
		((java.security.interfaces.ECPublicKey)signedCert.getPublicKey()).getParams();
	  ECPrivateHWKeySpec h = new ECPrivateHWKeySpec(b, ecSpec, (byte) 0);
	  KeyFactory factory = KeyFactory.getInstance(strings[58], strings[55]);

	  ECPrivateHWKey dK = (ECPrivateHWKey)factory.generatePrivate(h);
          KeyProtector kp = new KeyProtector(protprompt);
	  // Only the sealed hardware token is stored for this type; the external token and encoded key
	  // fields are left null.
	  privKeyEntry.encToken = kp.sealBytes(dK.getToken());
	  privKeyEntry.keyAttribs = new ECHWKeyAttributes(dK.getType(), dK.getUsage());
	  privKeyEntry.externalKeyToken  = null;
	  privKeyEntry.encodedPrivateKey = null;
	} catch (Exception e) {
          IOException newE = new IOException(e.getMessage(), e);
          if(debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[7], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[7], newE);
	    debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
          }

          throw newE;
        }
     } // end of EC hardware key token

     else if ((racfEntry.getKeyType() == 2) || (racfEntry.getKeyType() == 3))
     {
     if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[57] + racfEntry.getKeyType() + strings[32]); }

       byte[] b = ByteUtils.ebcdicToLatin1(racfEntry.getKey());
       privKeyEntry = new HWKeyEntryRACF();
       privKeyEntry.date = new Date();
       privKeyEntry.alias = new String(alias);
       privKeyEntry.certOwner = racfEntry.getCertOwner();
       privKeyEntry.chain = new X509Certificate[1];
       privKeyEntry.chain[0] = signedCert;
       privKeyEntry.keyType = racfEntry.getKeyType();

       try {
         RSAPrivateHWKeySpec hwRsaKS = new RSAPrivateHWKeySpec(b, (byte) 0);
         KeyFactory factory;
         // Uses one provider name when it is registered and otherwise the other one.
         if (Security.getProvider(strings[55]) == null) {
           factory = KeyFactory.getInstance(strings[40], strings[45]);
         }
         else {
           factory = KeyFactory.getInstance(strings[40], strings[55]);
         }

         // The factory must return an RSAPrivateHWKey or the cast throws, which ends up as an
         // IOException.
         RSAPrivateHWKey dK = (RSAPrivateHWKey)factory.generatePrivate(hwRsaKS);
         KeyProtector kp = new KeyProtector(protprompt);
         privKeyEntry.encToken = kp.sealBytes(dK.getToken());
         privKeyEntry.keyAttribs = new RSAKeyHWAttributes(dK.getType(), dK.getUsage());
         privKeyEntry.externalKeyToken  = null;
         privKeyEntry.encodedPrivateKey = null;
       }
       catch (Exception e) {
	      if(debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[7], e);
              }
              throw new IOException(e.getMessage(), e);
       }
    }

     else if (racfEntry.getKeyType() == 1)
     {
        if(debug != null) {
           debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[26]);
        }

	try {
          privKeyEntry = new HWKeyEntryRACF();
          privKeyEntry.date = new Date();
          privKeyEntry.alias = new String(alias);
          privKeyEntry.certOwner = racfEntry.getCertOwner();
          privKeyEntry.chain = new X509Certificate[1];
          privKeyEntry.chain[0] = signedCert;
          privKeyEntry.keyType = racfEntry.getKeyType();
          PKCS8EncodedKeySpec     privKS;
     	  privKS = new PKCS8EncodedKeySpec(racfEntry.getKey());
     	  // The PKCS#8 bytes are first decoded as an ordinary RSA private key through a named
     	  // provider and then converted into a hardware key.
     	  KeyFactory keyF = KeyFactory.getInstance(strings[40], strings[28]);
     	  PrivateKey privKey = keyF.generatePrivate(privKS);

	  RSAPrivateKey rsaKey = (RSAPrivateKey) privKey;

	  KeyPairUtils u = new KeyPairUtils();
          // The key size is read from the modulus, so a 2048-bit modulus initializes the utility
          // with 2048.
          u.initialize(rsaKey.getModulus().bitLength(), null,
		new RSAKeyHWAttributes((byte) 2, (byte) 4),
		null);
	  // The hardware key is derived from the certificate's public key together with the decoded
	  // private key.
	  RSAPrivateHWKey dK = (RSAPrivateHWKey)u.generatePrivateHWKey(signedCert.getPublicKey(), privKey);
	  privKeyEntry.keyAttribs = new RSAKeyHWAttributes(dK.getType(), dK.getUsage());
          KeyProtector kp = new KeyProtector(protprompt);
	  privKeyEntry.encToken = kp.sealBytes(dK.getToken());

	  byte[] externalKeyToken = dK.getExternalKeyToken();
	  // The external token is optional; when the hardware key has none, the field is set to null.
	  if (externalKeyToken != null) {
            if(debug != null) {debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[8]);}
	    privKeyEntry.externalKeyToken = kp.sealBytes(externalKeyToken);
          }
	  else {
            if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[5]);} 
	    privKeyEntry.externalKeyToken = null;
          }

	  // Unlike the hardware-token types, this path also keeps the original PKCS#8 encoding, sealed
	  // under the same password as the tokens.
	  privKeyEntry.encodedPrivateKey = kp.sealBytes(racfEntry.getKey());
        } catch (Exception e) {
	   if(debug != null) {
	     debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[62] + e.toString() + strings[13]);
             debug.exception(Debug.TYPE_PUBLIC, className, strings[7], e);
           }

           throw new IOException(e.getMessage(), e);
         }
      } // end of PKCS#8 RSA key

     else if (racfEntry.getKeyType() == 7)
     {
       if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[59] + alias + strings[26]); }

       try {
         privKeyEntry = new HWKeyEntryRACF();
         privKeyEntry.date = new Date();
         privKeyEntry.alias = new String(alias);
         privKeyEntry.certOwner = racfEntry.getCertOwner();
         privKeyEntry.chain = new X509Certificate[1];
         privKeyEntry.chain[0] = signedCert;
         privKeyEntry.keyType = racfEntry.getKeyType();
         PKCS8EncodedKeySpec privKS = new PKCS8EncodedKeySpec(racfEntry.getKey());
         // The PKCS#8 bytes go straight to the EC factory, which must return an ECPrivateHWKey for
         // the cast to succeed.
         ECPrivateHWKey dK = (ECPrivateHWKey)KeyFactory.getInstance(strings[58], strings[55]).generatePrivate(privKS);
         privKeyEntry.keyAttribs = new ECHWKeyAttributes(dK.getType(), dK.getUsage());
         KeyProtector kp = new KeyProtector(protprompt);
         privKeyEntry.encToken = kp.sealBytes(dK.getToken());

         byte[] externalKeyToken = dK.getExternalKeyToken();
         if (externalKeyToken != null) {
           if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[8]); }
           privKeyEntry.externalKeyToken = kp.sealBytes(externalKeyToken);
         } else {
           if(debug != null) { debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[5]); }
           privKeyEntry.externalKeyToken = null;
         }
         // The original PKCS#8 encoding is sealed and kept here too, as in the RSA PKCS#8 path.
         privKeyEntry.encodedPrivateKey = kp.sealBytes(racfEntry.getKey());
       }
       catch (Exception e) {
         IOException newE = new IOException(e.getMessage(), e);
         if(debug != null) {
           debug.text( Debug.TYPE_PUBLIC, className, strings[7], strings[62] + e.toString() + strings[27]);
           debug.exception(Debug.TYPE_PUBLIC, className, strings[7], e);
           debug.exception(Debug.TYPE_PUBLIC, className, strings[7], newE);
           debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
         }
         throw newE;
       }
    } // end of PKCS#8 EC key

    else if ((racfEntry.getKeyType() == 4) || (racfEntry.getKeyType() == 6))
    {
        // These key types are recognized but refused with an IOException instead of being skipped.
        IOException ioe = new IOException(strings[14] + alias + strings[64] + strings[15]);
        if(debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ioe);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
        }

        throw ioe;
    }
    else if ((racfEntry.getKeyType() == 14) || (racfEntry.getKeyType() == 11) || (racfEntry.getKeyType() == 13))
    {
        // These key types are likewise refused with their own message.
        IOException ioe = new IOException(strings[14] + alias + strings[19] + strings[4]);
        if(debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ioe);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
        }

        throw ioe;
    }
    else
    {
      // Any key type not matched above fails the whole keystore load, because loadEntries does not
      // catch this IOException.
      IOException ioe = new IOException(strings[14] + alias + strings[38] + strings[60]);
      if(debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ioe);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
      }

      throw ioe;
    }

 if(debug != null) { debug.exit(Debug.TYPE_PUBLIC, className, strings[7], privKeyEntry); }
    return(privKeyEntry);
  }
  else {
      // Any usage other than 2 or 8 is rejected with an IOException.
      IOException ioe = new IOException(strings[47] + alias + strings[10] + strings[63]);
      if(debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ioe);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
      }

      throw ioe;
  }
 }

 private MessageDigest createDigest(char pw[]) throws NoSuchAlgorithmException {
   MessageDigest md = null;

   try {
     // Picks the digest provider the same way as the RSA key path, and falls back to any installed
     // provider if the chosen one is not registered.
     if (Security.getProvider(strings[55]) == null) {
       md = MessageDigest.getInstance(strings[6], strings[45]);
     }
     else {
       md = MessageDigest.getInstance(strings[6], strings[55]);
     }
   } catch (NoSuchProviderException e) {
             md = MessageDigest.getInstance(strings[6]);
   }

   // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00 then 0x41, so the array
   // is twice the password length.
   byte[] password = new byte[pw.length * 2];

   int j = 0;
   for (int i = 0; i < pw.length; i++) {
      password[j++] = (byte) (pw[i] >> 8);
      password[j++] = (byte) pw[i];
   }

   md.update(password);

   // The byte copy of the password is zeroed once it has been fed to the digest.
   for (int i = 0; i < password.length; i++)
    password[i] = 0;

   // A fixed string is added as UTF-8 after the password, so the same password always starts the
   // digest from the same state.
   md.update(strings[12].getBytes(ByteUtils.utf8Charset));

   return md;
}

static String formatHexDump(byte[] inputBuf, int numCols, boolean setHexOnly) {
        String displayString = new String();
        int i = 0;
        try{
          for (i = 0; i < inputBuf.length; i++) {
           if ((i % numCols == 0) && (setHexOnly == false)) {
               // Every line begins with a four-digit zero-padded offset: 0x10000 | 0x1A gives
               // "1001a", and substring(1, 5) leaves "001a".
               displayString += Integer.toHexString(0x10000 | (i & 0xFFFF)).substring(1, 5) + strings[51];
             }

             // ORing with 0x100 keeps a leading zero: 0x0F gives "10f", and substring(1, 3) leaves
             // "0f".
             displayString += Integer.toHexString(0x100 | (inputBuf[i] & 0xFF)).substring(1, 3);
             // Adds a space after bytes at indexes 3, 7, 11 and so on, splitting each line into
             // 4-byte groups.
             if (((i > 1) & (((i + 1) % 4) == 0))) {
               displayString += " ";
             }

            // At the end of a line or of the data, pad and append the text form
            if ( (i % numCols == (numCols - 1)) || (i == (inputBuf.length - 1)) ) {

              // Pads short last lines: with numCols 16 and i%16 of 5, j runs from 11 down to 2,
              // adding ten pads and a space each time j is a multiple of 4.
              for(int j = numCols - (i % numCols); j > 1; j--) {
                  displayString += strings[48];
                  if ((j % 4 == 0)) {
                     displayString += " ";
                  }
              }

          // Append ASCII text prior to adding line break
         if (setHexOnly == false) {
           displayString += strings[51];
         }
           // Text runs from the start of the current line to the last byte written; printable
           // bytes 0x20 to 0x7e are shown as characters, and setHexOnly suppresses the text part.
           for(int k = (i/numCols)*numCols; ((k < (inputBuf.length < (i + 1) ? inputBuf.length : (i + 1))) & (setHexOnly == false)) ; k++) {
              if (((inputBuf[k] >= 0x20) && (inputBuf[k] <= 0x7e))) {
               displayString += (char)(inputBuf[k]);
              }
             else {
               displayString += "";
             }
           }

           displayString += "\n";
       }
     } // End of numCols iteration
   }
   catch(UnsupportedOperationException use){
       throw wrapException(use);
   }
   // One extra newline is appended after the last line.
   return displayString + "\n";
} 

  // Rethrows the given exception unchanged, whether checked or not.
  @SuppressWarnings("unchecked")
  private static <T extends Exception> RuntimeException wrapException(Exception e) throws T {
        throw (T) e;
    }
}
