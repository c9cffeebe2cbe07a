// Stand-in for the runtime's com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey:
// an RSA private key of a separate PKCS#11 provider; its implementations live in that provider.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

public abstract class PKCS11RSAPrivateKey extends PKCS11PrivateKey implements RSAPrivateKey
{
    private static final long serialVersionUID = 1L;
}
