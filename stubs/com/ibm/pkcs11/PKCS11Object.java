// Stand-in for the runtime's com.ibm.pkcs11.PKCS11Object: an object on a PKCS#11 token and its attributes.
package com.ibm.pkcs11;

public interface PKCS11Object
{
    Object getAttributeValue(int attributeType) throws PKCS11Exception;
}
