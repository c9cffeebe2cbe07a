/*
 * Opens the JarFile for a URL as a privileged action on behalf of JarCertVerifier.readClassPath,
 * tracing entry and exit through the verifier's shared debug object and tag.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

class JarFileOpener implements PrivilegedExceptionAction {

    final URL url;
    final JarCertVerifier outer;
    /**
     * Trace name used in the entry and exit calls of run.
     */
    private static final String debugMethod;

    static {
        // encoded name xor-ed with a fixed key
        char k[] = "".toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 184;
                    break;
                case 3:
                    mask = 166;
                    break;
                case 4:
                    mask = 18;
                    break;
                case 5:
                    mask = 218;
                    break;
                default:
                    mask = 22;
                    break;
            }
            k[i] = (char)(k[i] ^ (50 ^ mask));
            i++;
        } while (i < k.length);
        debugMethod = new String(k).intern();
    }

    JarFileOpener(final JarCertVerifier verifier, final URL url) {
        outer = verifier;
        this.url = url;
    }

    @Override
    public Object run() throws Exception {
        if (JarCertVerifier.debug != null)
            JarCertVerifier.debug.entry(Debug.TYPE_PUBLIC, JarCertVerifier.debugTag, debugMethod);
        // The cast needs a URL whose connection is a JarURLConnection. Checked exceptions thrown
        // here reach doPrivileged's caller wrapped in PrivilegedActionException, while runtime
        // exceptions pass through unwrapped.
        JarFile jarFile = ((JarURLConnection)url.openConnection()).getJarFile();
        if (JarCertVerifier.debug != null)
            JarCertVerifier.debug.exit(Debug.TYPE_PUBLIC, JarCertVerifier.debugTag, debugMethod, jarFile);
        return (Object)jarFile;
    }
}
