package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.SealedObject;

/**
 * A SealedObject sealed by PBEKeyProtector, whose PBES2 sealing parameters
 * (salt, iteration count and IV) can be read back.
 */
final class SealedObjectForKeyProtectorS2 extends SealedObject {

    private static final long serialVersionUID = 1L;

    SealedObjectForKeyProtectorS2(SealedObject so) {
        super(so);
    }

    /** The parameters the object was sealed with, or null if it has none. */
    AlgorithmParameters buildAlgorithmParameters() throws IOException, NoSuchAlgorithmException {
        if (encodedParams == null) {
            return null;
        }
        AlgorithmParameters params = new AlgorithmParametersImpl(new PBES2Parameters.HmacSHA1AndAES_128(),
                Security.getProvider("IBMJCECCA"), "PBEWithHmacSHA1AndAES_128");
        params.init(encodedParams);
        return params;
    }
}
