// Stand-in for the runtime's com.ibm.security.x509.AlgIdRSA:
// the AlgorithmIdentifier rsaEncryption with NULL parameters.
package com.ibm.security.x509;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AlgIdRSA extends AlgorithmId
{
    private static final long serialVersionUID = 1L;

    public AlgIdRSA()
    {
        oid = oid(PKCSObjectIdentifiers.rsaEncryption);
        encodedParams = NULL_ENCODING.clone();
    }
}
