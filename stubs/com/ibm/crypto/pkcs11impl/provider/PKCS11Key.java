// Stand-in for the runtime's com.ibm.crypto.pkcs11impl.provider.PKCS11Key:
// a key of a separate PKCS#11 provider, held as an object on the token.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

import com.ibm.pkcs11.PKCS11Object;

public interface PKCS11Key extends Key
{
    PKCS11Object getObject();
}
