// Stand-in for the runtime's com.ibm.security.util.DerValue:
// one DER element (tag, length, contents); its values are decoded by Bouncy Castle's ASN.1 classes.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue
{
    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Sequence = 0x30;

    /** The whole element: tag, length and contents. */
    private byte[] encoding;

    /** The contents octets. */
    private byte[] contents;

    /** The one stream over the contents that getData() hands out. */
    private DerInputStream data;

    public DerValue(byte[] encoding) throws IOException
    {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        if (in.available() != 0)
        {
            throw new IOException("extra data after the DER value");
        }
        this.encoding = value.encoding;
        this.contents = value.contents;
    }

    public DerValue(byte tag, byte[] contents)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = contents.length;
        if (length < 0x80)
        {
            out.write(length);
        }
        else
        {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | count);
            for (int shift = (count - 1) * 8; shift >= 0; shift -= 8)
            {
                out.write(length >>> shift);
            }
        }
        out.write(contents, 0, length);
        this.encoding = out.toByteArray();
        this.contents = contents.clone();
    }

    /** An element read from a stream: the whole TLV, its contents starting at contentsOffset. */
    DerValue(byte[] encoding, int contentsOffset)
    {
        this.encoding = encoding;
        this.contents = Arrays.copyOfRange(encoding, contentsOffset, encoding.length);
    }

    public byte getTag()
    {
        return encoding[0];
    }

    public DerInputStream getData()
    {
        if (data == null)
        {
            data = new DerInputStream(contents);
        }
        return data;
    }

    public BigInteger getInteger() throws IOException
    {
        try
        {
            return ASN1Integer.getInstance(toPrimitive()).getValue();
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public byte[] getOctetString() throws IOException
    {
        try
        {
            return ASN1OctetString.getInstance(toPrimitive()).getOctets();
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public ObjectIdentifier getOID() throws IOException
    {
        try
        {
            return new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(toPrimitive()));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public byte[] toByteArray() throws IOException
    {
        return encoding.clone();
    }

    /** The element as Bouncy Castle reads it. */
    ASN1Primitive toPrimitive() throws IOException
    {
        return ASN1Primitive.fromByteArray(encoding);
    }

    /** The contents octets, without the tag and length. */
    byte[] contents()
    {
        return contents;
    }
}
