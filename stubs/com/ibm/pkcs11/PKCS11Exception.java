// Stand-in for the runtime's com.ibm.pkcs11.PKCS11Exception: the checked error of a PKCS#11 call.
package com.ibm.pkcs11;

public class PKCS11Exception extends Exception
{
    private static final long serialVersionUID = 1L;
}
