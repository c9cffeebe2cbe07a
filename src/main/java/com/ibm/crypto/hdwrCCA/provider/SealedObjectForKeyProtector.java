package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Security;

import javax.crypto.SealedObject;

/**
 * A SealedObject sealed by KeyProtector, whose sealing parameters (salt and
 * iteration count) can be read back.
 */
final class SealedObjectForKeyProtector extends SealedObject {

    private static final long serialVersionUID = 1L;

    SealedObjectForKeyProtector(SealedObject so) {
        super(so);
    }

    /** The parameters the object was sealed with, or null if it has none. */
    AlgorithmParameters getParameters() throws IOException {
        if (encodedParams == null) {
            return null;
        }
        AlgorithmParameters params = new AlgorithmParametersImpl(new PBEParameters(),
                Security.getProvider("IBMJCECCA"), "PBEWithMD5AndTripleDES");
        params.init(encodedParams);
        return params;
    }
}
