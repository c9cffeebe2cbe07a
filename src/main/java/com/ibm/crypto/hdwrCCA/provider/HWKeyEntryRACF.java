package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A hardware private key entry read from a RACF key ring: the key token
 * sealed under the key store password, with its certificate chain.
 */
final class HWKeyEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    Date date;
    String certOwner;
    Certificate[] chain;
    int keyType;
    SealedTokenForKeyProtectorS2 encToken;
    SealedTokenForKeyProtectorS2 externalKeyToken;
    SealedTokenForKeyProtectorS2 encodedPrivateKey;
    KeyHWAttributes keyAttribs;
}
