// Stand-in for the runtime's com.ibm.security.x509.AlgIdDSA:
// the AlgorithmIdentifier id-dsa with Dss-Parms { p, q, g }, encoded by Bouncy Castle's DSAParameter.
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class AlgIdDSA extends AlgorithmId implements DSAParams
{
    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g)
    {
        this.p = p;
        this.q = q;
        this.g = g;
        oid = oid(X9ObjectIdentifiers.id_dsa);
        try
        {
            // A null p, q or g throws here, whereas the runtime's AlgIdDSA accepts all three as
            // null and then encodes id-dsa with no parameters.
            encodedParams = new DSAParameter(p, q, g).getEncoded(ASN1Encoding.DER);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public BigInteger getP()
    {
        return p;
    }

    @Override
    public BigInteger getQ()
    {
        return q;
    }

    @Override
    public BigInteger getG()
    {
        return g;
    }
}
