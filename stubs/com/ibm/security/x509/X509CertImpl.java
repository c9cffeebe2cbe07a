// Stand-in for the runtime's com.ibm.security.x509.X509CertImpl:
// an X.509 certificate parsed by the JDK's X.509 CertificateFactory (asked for by provider name,
// so that the look-up never lands in this provider's own factory); every method is handed on to it.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public class X509CertImpl extends X509Certificate
{
    private static final long serialVersionUID = 1L;

    private final X509Certificate certificate;

    public X509CertImpl(byte[] encoded) throws CertificateException
    {
        this(new ByteArrayInputStream(encoded));
    }

    public X509CertImpl(InputStream in) throws CertificateException
    {
        try
        {
            // Unlike the runtime's class, which decodes the certificate itself, this one fails
            // with a CertificateException when no provider named SUN is installed.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        }
        catch (NoSuchProviderException e)
        {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    @Override
    public void checkValidity() throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException
    {
        certificate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException
    {
        certificate.checkValidity(date);
    }

    @Override
    public int getVersion()
    {
        return certificate.getVersion();
    }

    @Override
    public BigInteger getSerialNumber()
    {
        return certificate.getSerialNumber();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Principal getIssuerDN()
    {
        return certificate.getIssuerDN();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Principal getSubjectDN()
    {
        return certificate.getSubjectDN();
    }

    @Override
    public Date getNotBefore()
    {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter()
    {
        return certificate.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException
    {
        return certificate.getTBSCertificate();
    }

    @Override
    public byte[] getSignature()
    {
        return certificate.getSignature();
    }

    @Override
    public String getSigAlgName()
    {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID()
    {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams()
    {
        return certificate.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID()
    {
        return certificate.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID()
    {
        return certificate.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage()
    {
        return certificate.getKeyUsage();
    }

    @Override
    public int getBasicConstraints()
    {
        return certificate.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws java.security.cert.CertificateEncodingException
    {
        return certificate.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        certificate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException
    {
        certificate.verify(key, sigProvider);
    }

    @Override
    public String toString()
    {
        return certificate.toString();
    }

    @Override
    public PublicKey getPublicKey()
    {
        return certificate.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension()
    {
        return certificate.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs()
    {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs()
    {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid)
    {
        return certificate.getExtensionValue(oid);
    }
}
