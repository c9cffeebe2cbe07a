// Stand-in for the runtime's com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey:
// a private key of a separate PKCS#11 provider; its implementations live in that provider.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public abstract class PKCS11PrivateKey implements PrivateKey, PKCS11Key
{
    private static final long serialVersionUID = 1L;

    /** Whether the token keeps the key material from leaving it (null when unknown). */
    public abstract Boolean getSensitive();
}
