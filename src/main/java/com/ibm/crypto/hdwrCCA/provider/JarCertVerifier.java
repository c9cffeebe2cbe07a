/*
 * Checks that the jar at a code-base URL, and each jar reached through manifest Class-Path
 * attributes, is signed by certificates that chain to a caller-supplied trusted set. verify starts
 * verifyJar on the code base. verifyJar calls readClassPath, which opens the jar through
 * JarFileOpener, reads every entry and requires each non-directory entry to carry a signer chain
 * accepted by certsMatch. The Class-Path value it returns is split by parseClassPath, and each
 * item is resolved and checked recursively through verifyClassPath. A shared Vector of visited URL
 * strings keeps a jar from being checked twice, and the opened code-base jar is kept for
 * getJarFile.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarCertVerifier
{

    /**
     * Root URL; readClassPath compares each URL it opens with this to decide which JarFile to
     * keep.
     */
    private URL codeBase;
    /**
     * Stays null until verify has opened the code-base jar.
     */
    private JarFile jarFile;
    /**
     * Set to true by getJarFile.
     */
    private boolean jarFileRequested;
    /**
     * Also read by JarFileOpener; when it is null, all tracing is skipped.
     */
    static Debug debug;
    static String debugTag;
    /**
     * Message and name table filled once by the static block; code reads it only by fixed index.
     */
    private static final String[] strings;

    static {
        // two encoded tables of length-prefixed segments, each segment xor-ed with its table key
        String[] decoded = new String[38];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // Length of the first segment; each later segment's length is the char that directly
        // follows the previous segment.
        int segmentLength = 9;
        int key = 226;
        // Starts at -1 so that the increment at the top of the loop lands on index 0; later that
        // increment steps over the length char.
        int pos = -1;
        boolean secondTable = false;
        while (true) {
            pos++;
            final char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the segment, and each
                // char is xor-ed with key ^ mask, so equal chars at different positions decode
                // differently.
                switch (index % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 240;
                        break;
                    case 4:
                        mask = 165;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 138;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // More data remains in the current table, so read the next segment's length and
            // continue.
            if (pos < length) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondTable)
                break;
            // The first table is exhausted; switch to the second one with its own starting length
            // and key.
            secondTable = true;
            encoded = "";
            length = encoded.length();
            segmentLength = 11;
            key = 206;
            pos = -1;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[20]);
        debugTag = strings[26];
    }

    JarCertVerifier(final URL url)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[36], url);
            debug.exit (Debug.TYPE_PUBLIC, debugTag, strings[36]);
        }
        codeBase = url;
    }

    public void verify(final X509Certificate[] trustedCertificates)
        throws JarException, IOException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[34], trustedCertificates);
        try {
            // A null visited list marks the top-level call.
            verifyJar(codeBase, null, trustedCertificates);
        } catch (NoSuchProviderException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[34], e);
            throw new JarException(strings[13] + codeBase.toString());
        } catch (CertificateException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[34], e);
            throw new JarException(strings[13] + codeBase.toString());
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[34]);
    }

    public JarFile getJarFile()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[12]);
            debug.exit (Debug.TYPE_PUBLIC, debugTag, strings[12], jarFile);
        }
        jarFileRequested = true;
        return jarFile;
    }

    private void verifyJar(final URL url, Vector visited, final X509Certificate[] trustedCertificates)
        throws NoSuchProviderException, CertificateException, IOException
    {
        final String urlString = url.toString();
        if (debug != null) {
            debug.entry(8192L,
                        debugTag,
                        strings[19],
                        visited,
                        trustedCertificates);
        }
        // a jar already seen on the class path is not checked again
        if ((visited == null) || !visited.contains(urlString)) {
            // The signature checks run before the URL is recorded, so a jar is only recorded after
            // it has passed.
            final String classPath = readClassPath(url, trustedCertificates);
            if (visited != null)
                visited.addElement(urlString);
            if (classPath != null) {
                // At the top level, the list is only created when there is a class path, and it is
                // seeded with the root so that a path leading back to it is skipped.
                if (visited == null) {
                    visited = new Vector();
                    visited.addElement(urlString);
                }
                verifyClassPath(url,
                                classPath,
                                visited,
                                trustedCertificates);
            }
        }
        if (debug != null)
            debug.exit(8192L, debugTag, strings[19]);
    }

    private void verifyClassPath(final URL url, final String classPath, final Vector visited, final X509Certificate[] trustedCertificates)
        throws NoSuchProviderException, CertificateException, IOException
    {
        if (debug != null) {
            final Object arguments[] = {url, classPath, visited, trustedCertificates};
            debug.entry(8192L, debugTag, strings[8], arguments);
        }
        // parseClassPath throws before any item is checked if one of them lacks the required
        // suffix.
        final String[] values = parseClassPath(classPath);
        try {
            // Each item is resolved relative to the current jar URL, e.g. "lib/a.jar" against
            // "file:/x/app.jar" gives "file:/x/lib/a.jar".
            for (int k = 0; k < values.length; k++)
                verifyJar(new URL(url, values[k]), visited, trustedCertificates);
        } catch (MalformedURLException mue) {
            if (debug != null)
                debug.exception(8192L, debugTag, strings[8], mue);
            throw new MalformedURLException(strings[7] + url.toString() + strings[21] + strings[37] + mue);
        }
        if (debug != null) debug.exit(8192L, debugTag, strings[8]);
    }

    private String readClassPath(final URL url, final X509Certificate[] trustedCertificates)
        throws NoSuchProviderException, CertificateException, IOException
    {
        if (debug != null)
            debug.entry(8192L, debugTag, strings[3], url, trustedCertificates);
        URL jarUrl = null;
        // A URL using the protocol in strings[25] is opened as it is; any other URL is wrapped in
        // the prefix and suffix from strings[28] and strings[16].
        if (url.getProtocol().equalsIgnoreCase(strings[25])) {
            jarUrl = url;
        } else {
            jarUrl = new URL(strings[28] + url.toString() + strings[16]);
        }
        JarFile jar = null;
        try {
            // The opener runs under doPrivileged with this class's permissions, and a checked
            // failure inside it arrives as PrivilegedActionException, which is rethrown as
            // SecurityException.
            jar = (JarFile)AccessController.doPrivileged(new JarFileOpener(this, jarUrl));
        } catch (PrivilegedActionException e) {
            if (debug != null)
                debug.exception(8192L, debugTag, strings[3], e);
            throw new SecurityException(strings[31] + jarUrl.toString() + e);
        }
        // entries have to be read completely before their certificates are known
        final byte[] buffer = new byte[8192];
        Vector entries = new Vector();
        Enumeration enumeration = jar.entries();
        while (enumeration.hasMoreElements()) {
            JarEntry entry = (JarEntry)enumeration.nextElement();
            entries.addElement(entry);
            InputStream in = jar.getInputStream(entry);
            int read = 0;
            // The data read here is discarded; the reading is needed only so that each saved
            // entry's certificates get filled in.
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
            }
            in.close();
        }
        // Only the code-base jar is kept; the jar files opened for class-path entries are not
        // stored.
        if (url.equals(this.codeBase))
            this.jarFile = jar;
        Manifest manifest = jar.getManifest();
        // A jar without a manifest is rejected outright.
        if (manifest == null) {
            if (debug != null)
                debug.text(8192L, debugTag, strings[3], url.toString() + strings[2]);
            throw new JarException(url.toString() + strings[2]);
        }
        // Caches the first certificate of each accepted chain, so later entries signed by the same
        // signer skip certsMatch.
        Vector acceptedSigners = new Vector(2);
        // Walks the saved entry objects, which are the ones whose streams were read.
        enumeration = entries.elements();
        while (enumeration.hasMoreElements()) {
            JarEntry entry = (JarEntry)enumeration.nextElement();
            if (!entry.isDirectory()) {
            Certificate[] entryCertificates = entry.getCertificates();
            // An unsigned entry is tolerated only when its name starts with strings[30]; any other
            // unsigned entry fails the jar.
            if ((entryCertificates == null) || (entryCertificates.length == 0)) {
                if (entry.getName().startsWith(strings[30]))
                    continue;
                if (debug != null)
                    debug.text(8192L, debugTag, strings[3], url.toString() + strings[33]);
                throw new JarException(url.toString() + strings[33]);
            }
            // The certificate array can hold several signer chains back to back. For example, [A,
            // B, C] where B issued A but C did not issue B yields [A, B] and then [C], with
            // chainStart moving 0, 2, 3, after which buildCertChain returns null.
            int chainStart = 0;
            boolean found = false;
            X509Certificate[] chain;
            // walk the signer chains of the entry until one is accepted
            while ((chain = buildCertChain(entryCertificates, chainStart)) != null) {
                for (int m = 0; m < chain.length; m++) {
                    if (acceptedSigners.contains(chain[0])) {
                        found = true;
                        break;
                    }
                    if (certsMatch(chain, trustedCertificates)) {
                        found = true;
                        acceptedSigners.addElement(chain[0]);
                        break;
                    }
                }
                chainStart = chainStart + chain.length;
                if (found)
                    break;
            }
            // A single entry with no accepted chain fails the whole jar.
            if (!found)
                throw new JarException(url.toString() + strings[17] + strings[29]);
        }}
        // Returns null when the attribute is absent, which ends the recursion in verifyJar.
        return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
    }

    private String[] parseClassPath(String classPath)
        throws JarException
    {
        if (debug != null)
            debug.entry(8192L, debugTag, strings[9], classPath);
        // Trimming stops leading or trailing spaces from producing an empty item.
        classPath = classPath.trim();
        // Items are split at spaces, and the remainder is trimmed after each cut, so runs of
        // spaces collapse. For example, "a.jar  b.jar" gives "a.jar", then "b.jar" with k = -1,
        // which ends the loop.
        int k = classPath.indexOf(' ');
        String[] paths = null;
        Vector pathList = new Vector();
        boolean last = false;
        do {
            String path;
            if (k > 0) {
                path = classPath.substring(0, k);
                classPath = classPath.substring(k + 1);
                classPath = classPath.trim();
                k = classPath.indexOf(' ');
            } else {
                path = classPath;
                last = true;
            }
            // Each item must end with strings[35]; otherwise the whole class path is rejected.
            if (!path.endsWith(strings[35])) {
                if (debug != null)
                    debug.text(8192L, debugTag, strings[9], strings[1]);
                throw new JarException(strings[1]);
            }
            pathList.addElement(path);
        } while (last == false);
        paths = new String[pathList.size()];
        pathList.copyInto(paths);
        if (debug != null)
            debug.exit(8192L, debugTag, strings[9], paths);
        return paths;
    }

    private boolean certsMatch(final X509Certificate[] chain, final X509Certificate[] trustedCertificates)
    {
        if (debug != null)
            debug.entry(8192L, debugTag, strings[24], chain, trustedCertificates);
        // Every certificate is checked with its position, counting from the leaf at 0, and one
        // failure rejects the chain.
        for (int j = 0; j < chain.length; j++) {
            final X509Certificate certificate = chain[j];
            try {
                checkCriticalExtensions(certificate, j);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(8192L, debugTag, strings[24], e);
                    debug.exit(8192L, debugTag, strings[6], false);
                }
                return false;
            }
        }
        // Trust is anchored on the top certificate of the chain.
        final X509Certificate last = chain[(chain.length - 1)];
        // First, accept the chain if the top certificate is itself one of the trusted
        // certificates, after a cheaper subject-DN match.
        for (int j = 0; j < trustedCertificates.length; j++)
            if (last.getSubjectDN().equals(trustedCertificates[j].getSubjectDN()))
                if (last.equals(trustedCertificates[j])) {
                    if (debug != null) debug.exit(8192L, debugTag, strings[10], true);
                    return true;
                }
        // Otherwise, accept it if the top certificate's issuer DN names a trusted certificate
        // whose public key verifies its signature; a failed verification moves on to the next
        // candidate.
        for (int j = 0; j < trustedCertificates.length; j++)
            if (last.getIssuerDN().equals(trustedCertificates[j].getSubjectDN()))
                try {
                    last.verify(trustedCertificates[j].getPublicKey());
                    if (debug != null) debug.exit(8192L, debugTag, strings[18], true);
                    return true;
                } catch (Exception e) {
                    if (debug == null) continue;
                    debug.exception(8192L, debugTag, strings[24], e);
                }
        if (debug != null) debug.exit(8192L, debugTag, strings[5], false);
        return false;
    }

    private void checkCriticalExtensions(final X509Certificate certificate, final int position)
        throws Exception
    {
        if (debug != null) debug.entry(8192L, debugTag, strings[15], certificate, new Integer(position));
        final Set criticalOids = certificate.getCriticalExtensionOIDs();
        // A certificate with no critical extensions passes.
        if (criticalOids == null || criticalOids.size() == 0) {
            if (debug != null) debug.exit(8192L, debugTag, strings[22]);
            return;
        }
        // Only basic constraints are examined, so other critical extensions do not cause a failure
        // here.
        checkBasicConstraints(certificate, criticalOids, position);
        if (debug != null) debug.exit(8192L, debugTag, strings[14]);
    }

    private void checkBasicConstraints(final X509Certificate x509Certificate, final Set criticalExtensionOIDs, final int n)
        throws Exception
    {
        if (debug != null) {
            final Object arguments[] = {x509Certificate, criticalExtensionOIDs, new Integer(n)};
            debug.entry(8192L, debugTag, strings[32], arguments);
        }

        if (criticalExtensionOIDs != null && !criticalExtensionOIDs.isEmpty())
            if (criticalExtensionOIDs.contains(new String(strings[23])))
            {
                // The value is -1 for a non-CA certificate; otherwise it is the allowed number of
                // CA certificates below this one.
                final int x = x509Certificate.getBasicConstraints();
                // A certificate at position n has n-1 CA certificates between it and the leaf. For
                // example, n = 2 with x = 0 fails, and a non-CA with x = -1 at n = 1 fails because
                // 0 > -1; the leaf at n = 0 is never checked.
                if (n > 0 && n - 1 > x)
                {
                    if (debug != null)
                        debug.exit(8192L, debugTag, strings[32], strings[4]);

                    throw new Exception(strings[4]);
                }
            }

        if (debug != null)
            debug.exit(8192L, debugTag, strings[32]);
    }

    private X509Certificate[] buildCertChain(final Certificate[] certificates, final int start)
    {
        final Vector v = new Vector(3);
        if (debug != null) debug.entry(8192L, debugTag, strings[0], certificates, new Integer(start));
        // A start index past the end returns null, which ends the caller's loop.
        if (start > certificates.length - 1) {
            if (debug != null) debug.exit(8192L, debugTag, strings[27], null);
            return null;
        }
        int k = start;
        // follow the chain while each next certificate is the issuer of the current one
        while (k < certificates.length - 1 && ((X509Certificate)certificates[(k + 1)]).getSubjectDN().equals(((X509Certificate)certificates[k]).getIssuerDN()))
            v.addElement(certificates[k++]);
        // The certificate at which the issuer link breaks, or the last one, closes the chain, so a
        // returned chain always holds at least one certificate.
        v.addElement(certificates[k]);
        X509Certificate[] chain = new X509Certificate[v.size()];
        v.copyInto(chain);
        if (debug != null) debug.exit(8192L, debugTag, strings[11], chain);
        return chain;
    }
}
