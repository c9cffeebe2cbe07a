// Stand-in for the runtime's com.ibm.security.util.DerInputStream:
// a cursor over DER elements; Bouncy Castle's ASN1InputStream reads each element.
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1InputStream;

public class DerInputStream
{
    private final byte[] buffer;

    private int position;

    public DerInputStream(byte[] data)
    {
        buffer = data;
    }

    public DerValue getDerValue() throws IOException
    {
        int start = position;
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, start, buffer.length - start);
        if (new ASN1InputStream(in).readObject() == null)
        {
            throw new IOException("no DER value left");
        }
        int end = buffer.length - in.available();
        int offset = start + 1;
        if ((buffer[start] & 0x1f) == 0x1f)
        {
            while ((buffer[offset++] & 0x80) != 0)
            {
            }
        }
        int lengthOctet = buffer[offset++] & 0xff;
        if (lengthOctet == 0x80)
        {
            throw new IOException("indefinite length is not DER");
        }
        if (lengthOctet > 0x80)
        {
            offset += lengthOctet & 0x7f;
        }
        position = end;
        return new DerValue(Arrays.copyOfRange(buffer, start, end), offset - start);
    }

    public BigInteger getInteger() throws IOException
    {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException
    {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException
    {
        try
        {
            return ASN1BitString.getInstance(getDerValue().toPrimitive()).getBytes();
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public ObjectIdentifier getOID() throws IOException
    {
        return getDerValue().getOID();
    }

    /** The elements of the SEQUENCE at the cursor; sizeHint is only a hint. */
    public DerValue[] getSequence(int sizeHint) throws IOException
    {
        DerValue sequence = getDerValue();
        if (sequence.getTag() != DerValue.tag_Sequence)
        {
            throw new IOException("not a SEQUENCE");
        }
        DerInputStream elements = new DerInputStream(sequence.contents());
        List<DerValue> values = new ArrayList<>(Math.max(0, Math.min(sizeHint, 16)));
        while (elements.available() > 0)
        {
            values.add(elements.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public int available()
    {
        return buffer.length - position;
    }

    public void reset()
    {
        position = 0;
    }
}
