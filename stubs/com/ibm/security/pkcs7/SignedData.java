// Stand-in for the runtime's com.ibm.security.pkcs7.SignedData:
// the certificates and CRLs of a PKCS#7 bundle, read by the JDK's X.509 CertificateFactory
// (asked for by provider name, so that the look-up never lands in this provider's own factory).
package com.ibm.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData
{
    private final X509Certificate[] certificates;

    private final X509CRL[] crls;

    public SignedData(byte[] encoded) throws IOException
    {
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
            certificates = factory.generateCertificates(new ByteArrayInputStream(encoded))
                    .toArray(new X509Certificate[0]);
            crls = factory.generateCRLs(new ByteArrayInputStream(encoded)).toArray(new X509CRL[0]);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The certificates, or null when there are none. */
    public X509Certificate[] getCertificates()
    {
        return (certificates.length == 0) ? null : certificates.clone();
    }

    /** The CRLs, or null when there are none. */
    public X509CRL[] getCRLs()
    {
        return (crls.length == 0) ? null : crls.clone();
    }
}
