// Stand-in for the runtime's com.ibm.security.util.DerOutputStream:
// collects DER elements; Bouncy Castle's ASN.1 classes encode each value.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class DerOutputStream extends ByteArrayOutputStream
{
    public void putInteger(BigInteger value) throws IOException
    {
        put(new ASN1Integer(value));
    }

    public void putInteger(int value) throws IOException
    {
        put(new ASN1Integer(value));
    }

    public void putOctetString(byte[] octets) throws IOException
    {
        put(new DEROctetString(octets));
    }

    public void putBitString(byte[] bits) throws IOException
    {
        put(new DERBitString(bits));
    }

    public void putOID(ObjectIdentifier oid) throws IOException
    {
        put(oid.toASN1());
    }

    public void putNull() throws IOException
    {
        put(DERNull.INSTANCE);
    }

    public void putDerValue(DerValue value) throws IOException
    {
        write(value.toByteArray());
    }

    /** Writes SEQUENCE { values }. */
    public void putSequence(DerValue[] values) throws IOException
    {
        DerOutputStream elements = new DerOutputStream();
        for (DerValue value : values)
        {
            elements.putDerValue(value);
        }
        write(DerValue.tag_Sequence, elements);
    }

    public void putPrintableString(String text) throws IOException
    {
        put(new DERPrintableString(text));
    }

    /** Writes one element with the given tag around what contents holds. */
    public void write(byte tag, DerOutputStream contents) throws IOException
    {
        write(new DerValue(tag, contents.toByteArray()).toByteArray());
    }

    private void put(ASN1Encodable value) throws IOException
    {
        write(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }
}
