// Stand-in for the runtime's com.ibm.security.x509.X509Key:
// a public key as an X.509 SubjectPublicKeyInfo, built and read by Bouncy Castle's SubjectPublicKeyInfo;
// subclasses read their key bits in parseKeyBits().
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class X509Key implements PublicKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;

    /** The subjectPublicKey bits. */
    protected byte[] key;

    /** The SubjectPublicKeyInfo that encode() built or decode() read. */
    private byte[] encodedKey;

    /** Builds SubjectPublicKeyInfo { algid, BIT STRING key } and keeps it. */
    public void encode() throws InvalidKeyException
    {
        try
        {
            DerOutputStream algorithm = new DerOutputStream();
            algid.encode(algorithm);
            encodedKey = new SubjectPublicKeyInfo(AlgorithmIdentifier.getInstance(algorithm.toByteArray()), key)
                    .getEncoded(ASN1Encoding.DER);
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new InvalidKeyException("cannot encode the public key: " + e.getMessage(), e);
        }
    }

    /** Reads a SubjectPublicKeyInfo into algid and key, then lets the subclass parse the key bits. */
    public void decode(byte[] encoded) throws InvalidKeyException
    {
        try
        {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
            algid = AlgorithmId.parse(new DerValue(info.getAlgorithm().getEncoded(ASN1Encoding.DER)));
            key = info.getPublicKeyData().getBytes();
            encodedKey = encoded.clone();
            parseKeyBits();
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new InvalidKeyException("cannot decode the public key: " + e.getMessage(), e);
        }
    }

    protected void parseKeyBits() throws IOException, InvalidKeyException
    {
    }

    @Override
    public String getAlgorithm()
    {
        return algid.getName();
    }

    @Override
    public String getFormat()
    {
        return "X.509";
    }

    @Override
    public byte[] getEncoded()
    {
        return (encodedKey == null) ? null : encodedKey.clone();
    }
}
