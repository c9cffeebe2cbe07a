// Stand-in for the runtime's com.ibm.security.x509.AlgorithmId:
// an X.509 AlgorithmIdentifier; Bouncy Castle's AlgorithmIdentifier holds the structure,
// the JDK's AlgorithmParameters the parameters (SunEC for EC, which takes named curves only; SUN otherwise).
package com.ibm.security.x509;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.iana.IANAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class AlgorithmId implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** id-ecPublicKey. */
    public static final ObjectIdentifier EC_oid = oid(X9ObjectIdentifiers.id_ecPublicKey);

    /** JCA names of the algorithms the provider's keys and PBM parameters name. */
    private static final Map<ASN1ObjectIdentifier, String> NAMES = Map.of(
            X9ObjectIdentifiers.id_ecPublicKey, "EC",
            PKCSObjectIdentifiers.rsaEncryption, "RSA",
            X9ObjectIdentifiers.id_dsa, "DSA",
            X509ObjectIdentifiers.id_SHA1, "SHA-1",
            NISTObjectIdentifiers.id_sha224, "SHA-224",
            NISTObjectIdentifiers.id_sha256, "SHA-256",
            NISTObjectIdentifiers.id_sha384, "SHA-384",
            NISTObjectIdentifiers.id_sha512, "SHA-512",
            IANAObjectIdentifiers.hmacSHA1, "HmacSHA1",
            PKCSObjectIdentifiers.id_hmacWithSHA1, "HmacSHA1");

    /** The DER encoding of NULL parameters. */
    static final byte[] NULL_ENCODING = { 0x05, 0x00 };

    ObjectIdentifier oid;

    /** The DER parameters, or null when the identifier has none. */
    byte[] encodedParams;

    private transient AlgorithmParameters params;

    AlgorithmId()
    {
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params)
    {
        this.oid = oid;
        this.params = params;
        try
        {
            this.encodedParams = (params == null) ? null : params.getEncoded();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("cannot encode the algorithm parameters", e);
        }
    }

    /** Reads SEQUENCE { OID, parameters OPTIONAL }. */
    public static AlgorithmId parse(DerValue value) throws IOException
    {
        AlgorithmIdentifier identifier;
        try
        {
            identifier = AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(value.toByteArray()));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        AlgorithmId id = new AlgorithmId();
        id.oid = oid(identifier.getAlgorithm());
        if (identifier.getParameters() != null)
        {
            id.encodedParams = identifier.getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        }
        return id;
    }

    public String getName()
    {
        // Only the ten identifiers in NAMES get a JCA name; any other, such as a signature
        // algorithm, comes back as its dotted OID, where the runtime's AlgorithmId knows names for
        // many more.
        String name = NAMES.get(new ASN1ObjectIdentifier(oid.toString()));
        return (name == null) ? oid.toString() : name;
    }

    /** The parameters, or null when there are none (absent or NULL). */
    public AlgorithmParameters getAlgParameters()
    {
        if (params == null && encodedParams != null && !Arrays.equals(encodedParams, NULL_ENCODING))
        {
            try
            {
                // the JDK's providers by name, so that the look-up can't land in the card's provider
                AlgorithmParameters decoded = AlgorithmParameters.getInstance(getName(),
                                                                              "EC".equals(getName()) ? "SunEC" : "SUN");
                decoded.init(encodedParams);
                params = decoded;
            }
            catch (GeneralSecurityException | IOException e)
            {
                throw new IllegalStateException("cannot read the parameters of " + getName(), e);
            }
        }
        return params;
    }

    /** Writes SEQUENCE { OID, parameters OPTIONAL }. */
    public void encode(DerOutputStream out) throws IOException
    {
        ASN1ObjectIdentifier algorithm = new ASN1ObjectIdentifier(oid.toString());
        AlgorithmIdentifier identifier = (encodedParams == null) ? new AlgorithmIdentifier(algorithm)
                : new AlgorithmIdentifier(algorithm, ASN1Primitive.fromByteArray(encodedParams));
        out.write(identifier.getEncoded(ASN1Encoding.DER));
    }

    @Override
    public String toString()
    {
        return getName();
    }

    static ObjectIdentifier oid(ASN1ObjectIdentifier oid)
    {
        try
        {
            return new DerValue(oid.getEncoded(ASN1Encoding.DER)).getOID();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
