// Stand-in for the runtime's com.ibm.security.pkcs8.PrivateKeyInfo:
// a private key as a PKCS#8 PrivateKeyInfo, built and read by Bouncy Castle's PrivateKeyInfo;
// subclasses read their key bits in parseKeyBits().
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.PrivateKey;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PrivateKeyInfo implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;

    /** The contents of the privateKey OCTET STRING. */
    protected byte[] key;

    /** The PrivateKeyInfo that encode() built or decode() read. */
    private byte[] encodedKey;

    /** Builds PrivateKeyInfo { 0, algid, OCTET STRING key } and keeps it. */
    public void encode() throws IOException
    {
        DerOutputStream algorithm = new DerOutputStream();
        algid.encode(algorithm);
        encodedKey = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(
                AlgorithmIdentifier.getInstance(algorithm.toByteArray()), key, null, null).getEncoded(ASN1Encoding.DER);
    }

    /** Reads a PrivateKeyInfo into algid and key, then lets the subclass parse the key bits. */
    public void decode(byte[] encoded) throws IOException
    {
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;
        try
        {
            info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("cannot decode the private key: " + e.getMessage(), e);
        }
        algid = AlgorithmId.parse(new DerValue(info.getPrivateKeyAlgorithm().getEncoded(ASN1Encoding.DER)));
        key = info.getPrivateKey().getOctets();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    protected void parseKeyBits() throws IOException
    {
    }

    public byte[] getKeyBytes()
    {
        return (key == null) ? null : key.clone();
    }

    @Override
    public String getAlgorithm()
    {
        return (algid == null) ? null : algid.getName();
    }

    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded()
    {
        return (encodedKey == null) ? null : encodedKey.clone();
    }
}
