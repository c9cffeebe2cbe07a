// Stand-in for the runtime's com.ibm.security.util.ObjectIdentifier:
// an ASN.1 object identifier, checked and encoded by Bouncy Castle's ASN1ObjectIdentifier.
package com.ibm.security.util;

import java.io.IOException;
import java.io.Serializable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The identifier in dotted decimal form. */
    private final String id;

    public ObjectIdentifier(int[] arcs) throws IOException
    {
        StringBuilder dotted = new StringBuilder();
        for (int i = 0; i < arcs.length; i++)
        {
            dotted.append(i == 0 ? "" : ".").append(arcs[i]);
        }
        try
        {
            id = new ASN1ObjectIdentifier(dotted.toString()).getId();
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("invalid object identifier: " + dotted, e);
        }
    }

    ObjectIdentifier(ASN1ObjectIdentifier oid)
    {
        id = oid.getId();
    }

    ASN1ObjectIdentifier toASN1()
    {
        return new ASN1ObjectIdentifier(id);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ObjectIdentifier && id.equals(((ObjectIdentifier) other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
