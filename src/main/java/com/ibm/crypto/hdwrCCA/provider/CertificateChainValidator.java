/*
 * Builds and checks an X.509 certificate chain from an end-entity certificate and a pool of
 * supplied certificates, then settles its root against a trust store loaded from a file at
 * construction. validateChain rejects trivial input and hands off to buildChain. buildChain
 * indexes the pool by subject name and has the recursive findIssuerPath walk up from the end
 * entity to a certificate whose subject and issuer names match. buildChain then reverses that
 * path, re-verifies each signature link, and picks the root: a top found in the store, a store
 * certificate whose key signs the top, or a self-issued top. The results stay in the chain and
 * rootCertificate fields for getChain and getRootCertificate.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
class CertificateChainValidator {
   // Checked together with a non-null keyStore before any trust-store lookup; when either check
   // fails, only a self-issued top certificate can end up as root.
   private boolean useKeyStore = true;
   // Set by the constructor from loadKeyStore; it stays null when the trust-store file does not
   // exist.
   private KeyStore keyStore = null;
   private String keyStoreType = null;
   // Holds the validated certificates from the end entity upward, without the final root;
   // buildChain replaces it with a new list on success.
   private ArrayList chain = null;
   // The root chosen by the last successful buildChain; it is left unchanged when building throws.
   private Certificate rootCertificate;
   // the certificates whose issuers are being looked for, so that certificates signing each other end the search
   private Vector searched = new Vector();
   private static Debug debug;
   private static String debugSourceName;
   private static final String[] initStrings_1_2_1;

   // Depth-first search for a signing path from subject to a certificate whose subject and issuer
   // names are equal, using cals, which maps a subject name to the certificates bearing it. On
   // success the path is appended root-first as the recursion unwinds, so for E issued by I,
   // issued by self-issued R, the vector ends as [R, I, E]. Returns false when no candidate leads
   // to such a certificate.
   private boolean findIssuerPath(X509Certificate subject, Vector path, Hashtable cals) {
      try {
         if (debug != null) {
            Object[] entryArgs = new Object[]{subject, path, cals};
            debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[0], entryArgs);
         }

         Principal subjectDN = subject.getSubjectDN();
         Principal issuerDN = subject.getIssuerDN();
         // A matching name pair ends the search; this certificate's own signature is not checked
         // here.
         if (subjectDN.equals(issuerDN)) {
            try {
               path.addElement(subject);
               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[0]);
               }

               return true;
            } catch (Exception e) {
               throw wrapException(e);
            }
         } else {
            // Candidates are the pool certificates whose subject name equals this certificate's
            // issuer name; having none means a dead end.
            Vector certIssuerList = (Vector)cals.get(issuerDN);
            if (certIssuerList == null) {
               return false;
            } else {
               Enumeration eNum = certIssuerList.elements();

               while(eNum.hasMoreElements()) {
                  X509Certificate cert = (X509Certificate)eNum.nextElement();
                  // The check is on the candidate: while A waits for its issuer B to be resolved,
                  // A is skipped if it turns up as a candidate issuer for B.
                  if (this.searched.contains(cert)) {
                     continue;
                  }
                  PublicKey pk = cert.getPublicKey();

                  try {
                     // A candidate whose key does not verify the subject is passed over silently,
                     // and the next one is tried.
                     subject.verify(pk);
                  } catch (Exception e) {
                     continue;
                  }

                  try {
                     // The subject is on searched only while its issuers are explored, and is
                     // removed afterwards so sibling branches can still reach it.
                     this.searched.addElement(subject);
                     boolean found = this.findIssuerPath(cert, path, cals);
                     this.searched.removeElement(subject);
                     if (!found) {
                        continue;
                     }

                     // Added after the recursive call returns, so issuers precede the certificates
                     // they signed.
                     path.addElement(subject);
                     if (debug != null) {
                        debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[0]);
                     }

                     return true;
                  } catch (Exception e) {
                     throw wrapException(e);
                  }
               }

               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[0]);
               }

               return false;
            }
         }
      } catch (Throwable t) {
         // Rethrows whatever was caught unchanged, checked or not.
         throw sneakyThrow(t);
      }
   }

   // Entry point: clears the previous chain, copies the supplied list into an array and rejects
   // two inputs before building. An empty list fails. A list holding only the end-entity
   // certificate also fails when that certificate's subject and issuer names differ. A lone
   // self-issued end entity passes and yields an empty chain with itself as root.
   protected void validateChain(X509Certificate endEntityCert, ArrayList providedCertificates) throws Exception {
      if (debug != null) {
         Object[] entryArgs = new Object[]{endEntityCert, providedCertificates};
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16], entryArgs);
      }

      this.chain.clear();
      providedCertificates.trimToSize();
      Certificate[] certs = new Certificate[providedCertificates.size()];

      int i;
      try {
         for(i = 0; i < providedCertificates.size(); ++i) {
            certs[i] = (Certificate)providedCertificates.get(i);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      try {
         if (providedCertificates.isEmpty()) {
            throw new InvalidAlgorithmParameterException(initStrings_1_2_1[13]);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      try {
         if (providedCertificates.size() == 1 && certs[0].equals(endEntityCert) && !this.isSelfSigned(endEntityCert)) {
            throw new InvalidAlgorithmParameterException(initStrings_1_2_1[13]);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      this.buildChain(endEntityCert, certs);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16]);
      }

   }

   private void buildChain(X509Certificate eecert, Certificate[] certs) throws Exception {
      if (debug != null) {
         Object[] entryArgs = new Object[]{eecert, certs};
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16], entryArgs);
      }

      // Indexes the pool by subject name; a certificate equal to one already listed under the same
      // name is not added twice, so findIssuerPath sees each candidate once.
      Hashtable calisHash = new Hashtable();

      for(int i = 0; i < certs.length; ++i) {
         Principal us = ((X509Certificate)certs[i]).getSubjectDN();
         Vector certVector = (Vector)calisHash.get(us);
         if (certVector == null) {
            certVector = new Vector();
            certVector.addElement(certs[i]);
         } else {
            try {
               if (!certVector.contains(certs[i])) {
                  certVector.addElement(certs[i]);
               }
            } catch (Exception e) {
               throw wrapException(e);
            }
         }

         calisHash.put(us, certVector);
      }

      Vector selfC = null;
      Vector path = new Vector();
      Principal FromUs = eecert.getSubjectDN();
      // When no path is found, the else branch throws a CertificateException.
      if (this.findIssuerPath(eecert, path, calisHash)) {
         Certificate[] policyCerts = new Certificate[path.size()];
         int pol_index = 0;

         // Reverses the root-first path so policyCerts runs from the end entity to the root: path
         // [R, I, E] gives [E, I, R].
         for(int i = path.size() - 1; i >= 0; ++pol_index) {
            try {
               policyCerts[pol_index] = (Certificate)path.elementAt(i--);
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16], initStrings_1_2_1[2] + pol_index + initStrings_1_2_1[5] + ((X509Certificate)policyCerts[pol_index]).getSubjectDN());
               }
            } catch (Exception e) {
               throw wrapException(e);
            }
         }

         // Each certificate is verified against the key of the next one up; the top certificate is
         // not verified against itself. Any failure becomes a CertificateException carrying the
         // cause's message.
         for(int i = 0; i < policyCerts.length - 1; ++i) {
            PublicKey prevPK = policyCerts[i + 1].getPublicKey();

            try {
               policyCerts[i].verify(prevPK);
            } catch (Exception e) {
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16], e);
               }

               throw new CertificateException(initStrings_1_2_1[18] + e.getMessage());
            }
         }

         Certificate root = policyCerts[policyCerts.length - 1];
         // A top certificate that is already present in the store is taken as root directly.
         if (!this.isTrustedCertificate(root)) {
            boolean matchingTrustedFound = false;
            Certificate trustedRoot = null;
            // Otherwise the store is scanned in alias order for the first certificate whose public
            // key verifies the top; entries without a certificate, or whose key fails, are
            // skipped.
            if (this.useKeyStore && this.keyStore != null) {
               Enumeration enumTrusted = this.keyStore.aliases();

               while(enumTrusted.hasMoreElements()) {
                  String trustedCertAlias = (String)enumTrusted.nextElement();
                  trustedRoot = this.keyStore.getCertificate(trustedCertAlias);
                  if (trustedRoot != null) {
                     try {
                        root.verify(trustedRoot.getPublicKey());
                        matchingTrustedFound = true;
                        break;
                     } catch (Exception e) {
                     }
                  }
               }
            }

            if (matchingTrustedFound) {
               // A store certificate that signs the top is appended as the new root, so [E, I, R]
               // with store certificate T becomes [E, I, R, T].
               Certificate[] tmpCerts = new Certificate[policyCerts.length + 1];
               System.arraycopy(policyCerts, 0, tmpCerts, 0, policyCerts.length);
               tmpCerts[tmpCerts.length - 1] = trustedRoot;
               policyCerts = tmpCerts;
               this.rootCertificate = trustedRoot;
            }

            // With no store match, a top whose subject and issuer names are equal is accepted as
            // its own root; any other top fails.
            if (!matchingTrustedFound && this.isSelfSigned((X509Certificate)root)) {
               this.rootCertificate = root;
            }

            if (!matchingTrustedFound && !this.isSelfSigned((X509Certificate)root)) {
               throw new CertificateException(initStrings_1_2_1[15]);
            }
         } else {
            this.rootCertificate = root;
         }

         // The chain is every element except the last one, the root: [E, I, R] gives [E, I], and
         // the extended [E, I, R, T] gives [E, I, R].
         this.chain = new ArrayList();

         for(int i = 0; i < policyCerts.length - 1; ++i) {
            this.chain.add(policyCerts[i]);
         }

         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[16]);
         }

      } else {
         throw new CertificateException(initStrings_1_2_1[8]);
      }
   }

   // Returns the chain field itself, so changes a caller makes to the list show up in this object.
   protected List getChain() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[20]);
      }

      if (this.chain != null) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[20]);
         }

         return this.chain;
      } else {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[20]);
         }

         return null;
      }
   }

   // Returns the root from the last successful build, or null if none has succeeded since
   // construction.
   protected Certificate getRootCertificate() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[9]);
      }

      X509Certificate cert = (X509Certificate)this.rootCertificate;
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[9]);
      }

      return this.rootCertificate;
   }

   // Here trust means the store holds an entry whose certificate matches cert, which
   // KeyStore.getCertificateAlias reports as a non-null alias; without a store the answer is
   // always false.
   private boolean isTrustedCertificate(Certificate cert) throws Exception {
      try {
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[4], cert);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      try {
         if (this.useKeyStore && this.keyStore != null && this.keyStore.getCertificateAlias(cert) != null) {
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[4]);
            }

            return true;
         } else {
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[4]);
            }

            return false;
         }
      } catch (Exception e) {
         throw wrapException(e);
      }
   }

   // Compares only the subject and issuer names; the signature is not checked.
   private boolean isSelfSigned(X509Certificate cert) {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[19], cert);
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[19]);
      }

      return cert.getSubjectDN().equals(cert.getIssuerDN());
   }

   // Builds the trust-store path from a system property and three fixed name parts joined with the
   // platform separator. A missing file returns null rather than failing, so the validator then
   // works without a store. A file that exists but cannot be read or parsed throws.
   private KeyStore loadKeyStore() throws Exception {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[10]);
      }

      String FS = File.separator;
      File trustedFile = new File(System.getProperty(initStrings_1_2_1[7]) + FS + initStrings_1_2_1[3] + FS + initStrings_1_2_1[17] + FS + initStrings_1_2_1[6]);

      if (!trustedFile.exists()) {
         return null;
      }

      FileInputStream fileIn = new FileInputStream(trustedFile);

      KeyStore trustStore;
      try {
         trustStore = KeyStore.getInstance(initStrings_1_2_1[1]);
      } catch (KeyStoreException e) {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[10], e);
         }

         trustStore = KeyStore.getInstance(initStrings_1_2_1[1]);
      }

      trustStore.load(fileIn, (char[])null);
      fileIn.close();
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[10]);
      }

      return trustStore;
   }

   // Creates the empty chain and loads the trust store. A failure while loading is reported as an
   // IOException with the cause's message, but an absent store file is not an error.
   CertificateChainValidator() throws IOException {
      try {
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[14]);
         }

         this.chain = new ArrayList();

         try {
            this.keyStore = this.loadKeyStore();
         } catch (Exception e) {
            try {
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[14], e);
               }
            } catch (Exception e1) {
               throw wrapException(e1);
            }

            throw new IOException(e.getMessage());
         }

         try {
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, debugSourceName, initStrings_1_2_1[14]);
            }

         } catch (Exception e) {
            throw wrapException(e);
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // Returns the exception unchanged; call sites throw the result, so the original exception
   // propagates.
   private static Exception wrapException(Exception e) {
      return e;
   }

   private static RuntimeException sneakyThrow(Throwable t) {
      return sneakyThrow0(t);
   }

   // The cast to T is erased at run time, so the throwable leaves unchanged even when it is
   // checked, without a throws clause in callers. The return type only lets callers write throw.
   private static <T extends Throwable> RuntimeException sneakyThrow0(Throwable t) throws T {
      throw (T) t;
   }

   static {
      // Decodes the obfuscated string table in two packed blocks.
      String[] initStrings = new String[21];
      int stringIndex = 0;
      String packed = "";
      int packedLength = ""
               .length();
      char chunkLength = '\n';
      int offset = -1;

      decode:
      while(true) {
         // The first block uses key 211 for every string; each character is XORed with the key
         // combined with a mask that cycles every seven positions.
         int mkey = 211;
         ++offset;
         String temp = packed.substring(offset, offset + chunkLength);
         int pass = -1;

         while(true) {
            char[] string = temp.toCharArray();
            int i = 0;

            do {
               int mask;
               switch (i % 7) {
                  case 0:
                     mask = 33;
                     break;
                  case 1:
                     mask = 7;
                     break;
                  case 2:
                     mask = 79;
                     break;
                  case 3:
                     mask = 61;
                     break;
                  case 4:
                     mask = 250;
                     break;
                  case 5:
                     mask = 243;
                     break;
                  default:
                     mask = 36;
                     break;
               }

               string[i] = (char)(string[i] ^ (mkey ^ mask));
               ++i;
            } while(i < string.length);

            temp = (new String(string)).intern();
            initStrings[stringIndex++] = temp;
            offset += chunkLength;
            // Each entry is preceded by a char holding its length. While pass is -1 the loop
            // restarts at decode with key 211. At the end of the first block the second block is
            // loaded with a starting length of 12. From then on pass is 0 and key 107 is used
            // until that block ends too.
            if (offset < packedLength) {
               chunkLength = packed.charAt(offset);
               if (pass != 0) {
                  continue decode;
               }
            } else if (pass == 0) {
               break decode;
            } else {
               packed = "";
               packedLength = ""
                        .length();
               chunkLength = '\f';
               offset = -1;
            }

            mkey = 107;
            ++offset;
            temp = packed.substring(offset, offset + chunkLength);
            pass = 0;
         }
      }

      // The table must be filled before debug is looked up, since both the debug name and the
      // source name come from it.
      initStrings_1_2_1 = initStrings;
      debug = Debug.getInstance(initStrings_1_2_1[12]);
      debugSourceName = initStrings_1_2_1[11];
   }
}
