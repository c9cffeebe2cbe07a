/*
 * Models a DSA public key: it keeps the public value y, the domain parameters (p, q, g) in the
 * X.509 algorithm id, and a token built by KeyPairUtils. One constructor builds the key from y, p,
 * q and g: it DER-encodes y, sets the algorithm id and calls encode(). The other constructor
 * decodes X.509 bytes, and parseKeyBits reads y back out of the DER key bits. Both constructors
 * then check the parameters through KeyPairUtils.initialize and only afterwards create the token
 * from the finished key. Every method reports entry, exit and exceptions to the static debug
 * tracer when it is set, using names from a decoded string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{

    /**
     * A fixed serialVersionUID keeps the serialized form of this class stable.
     */
    static final long serialVersionUID = 3427401475246011291L;

    /**
     *  @serial
     */
    private BigInteger y;

    /**
	 * the Token of the key
	 */
	private byte[] token;

    /**
     * This counter is shared by all instances and is post-incremented by the encoding constructor,
     * so the first key decoded from bytes gets id 0, the next gets 1, and so on.
     */
    static int number = 0;

    private int id;

    // Debug switch
    private static Debug debug;



    /**
     * Passed to every debug call as the class label.
     */
    private static String className;

    /*
     * Encoded strings and messages of the class, decoded in the static
     * initializer.
     */
    private static final String[] strings;
    static {
        // Each decoded chunk fills the next of the fifteen slots, so a string's index in the table
        // is its order across both parts.
        String[] decoded = new String[15];
        int count = 0;
        // The strings are stored in two encoded parts, each with its own seed;
        // every chunk after the first one is prefixed by its length.
        String[] parts = { "", "" };
        for (int part = 0; part < parts.length; part++) {
            String encoded = parts[part];
            int encodedLength = encoded.length();
            int seed = part == 0 ? 18 : 219;
            int pos = -1;
            // The first chunk has a fixed length of eight characters, and every later length is
            // read from the character just before that chunk; pos starts at -1 so that the pos++
            // lands on index 0 for the first chunk and steps over the length character for later
            // ones.
            char chunkLength = '\b';
            do {
                pos++;
                char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                int k = 0;
                do {
                    int mask;
                    // The mask repeats every seven characters and is XORed with the part's seed;
                    // for example, at k = 8 in part 0 the mask is 118, so the character is XORed
                    // with 18 ^ 118 = 100.
                    switch (k % 7) {
                        case 0:
                            mask = 178;
                            break;
                        case 1:
                            mask = 118;
                            break;
                        case 2:
                            mask = 58;
                            break;
                        case 3:
                            mask = 177;
                            break;
                        case 4:
                            mask = 209;
                            break;
                        case 5:
                            mask = 41;
                            break;
                        default:
                            mask = 135;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (seed ^ mask));
                    k++;
                } while (k < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos < encodedLength) {
                    chunkLength = encoded.charAt(pos);
                }
            } while (pos < encodedLength);
        }

        strings = decoded;

        number = 0;

        // Every trace call below first checks debug for null, so tracing is skipped when this
        // field is null.
        debug = Debug.getInstance (strings[1]);
        className = strings[2];

    }

    /**
     *
     * Constructor, specifying the params.
     *
     */
    public DSAPublicKey (BigInteger y, BigInteger p, BigInteger q,
                  BigInteger g) throws InvalidKeyException
    {
        if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className, strings[8],
                                        new Object[] { y, p, q, g });

        this.y = y;

        // Create the algorithm id.
        this.algid = new AlgIdDSA (p, q, g);

        KeyPairUtils kp = new KeyPairUtils();
        // Encode the key as a DER integer
        try {
           // toByteArray gives the minimal two's-complement form of y, so y = 255 becomes 00 FF
           // and is encoded as the DER INTEGER 02 02 00 FF, which keeps y positive.
           this.key = new DerValue (DerValue.tag_Integer, y.toByteArray()).toByteArray();
           // encode() comes after algid and key are both set, because it works from those fields.
           encode();
        }
        catch (IOException e) {
           if (debug != null) debug.exception (Debug.TYPE_PUBLIC, className, strings[8],e);
           throw new InvalidKeyException (strings[6] + e.getMessage());
        }
        try {
            // The parameters are read back from the algorithm id instead of being taken from p, q
            // and g directly, so the check below tests what the key actually carries.
            DSAParams p1 = getParams();
            DSAParameterSpec p2 = new DSAParameterSpec(p1.getP(),p1.getQ(),p1.getG());
            // KeyPairUtils checks the size of p in bits and the parameters; a rejection is
            // reported to the caller as InvalidKeyException.
            kp.initialize(p.bitLength(),null,null,null,p2);
        }
        catch (InvalidParameterException e) {
           if (debug != null) debug.exception (Debug.TYPE_PUBLIC, className, strings[8],e);
           throw new InvalidKeyException (strings[7]);
        }

        // The token is created only after the parameters pass the check, and it receives the fully
        // built key.
        this.token =  kp.createToken(this);
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[8]);

    }

    /**
     *
     * Constructor from X.509 encoding.
     *
     */
    public DSAPublicKey (byte[] bytes) throws InvalidKeyException
    {
        if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className, strings[8],bytes);
        KeyPairUtils kp = new KeyPairUtils();

        // The id is taken before decoding, so the counter advances even if decoding or validation
        // then fails.
        this.id = number++;
        decode (bytes);
        // validate the key size and parameters
        try {
          DSAParams params = this.getParams();
          // A key with no parameters is rejected in the same way as bad ones, through the catch
          // below.
          if (params == null) throw new InvalidParameterException(strings[7]);
          kp.initialize(params.getP().bitLength(),null,null,null,new DSAParameterSpec(params.getP(),params.getQ(),params.getG()));

        }
        catch (InvalidParameterException e) {
           if (debug != null) debug.exception (Debug.TYPE_PUBLIC, className, strings[8],e);
           throw new InvalidKeyException (strings[7]);
        }
        this.token =  kp.createToken(this);
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[8]);

    }


    /**
     * Returns the value of the y.
     */
    @Override
    public BigInteger getY()
    {
        if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className,strings[10]);
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[10], this.y);
        return y;
    }

    /**
     * Returns the Token of the key
     */
    public byte[] getToken()
    {
        if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className,strings[13]);
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[13], this.token);
        // Returns the stored array itself, so changes made by a caller also change this key's
        // token.
        return token;
    }

    /**
     * Get params associated with the key.
     */
    @Override
    public DSAParams getParams()
    {

    	if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className, strings[9]);

        try {

            // The algorithm id may carry the parameters directly
            if (algid instanceof DSAParams)
            {
                if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className,
                                               strings[9], algid);

                return (DSAParams) algid;

            }

            AlgorithmParameters algParams = algid.getAlgParameters();

            // With no parameters, null is returned; the encoding constructor turns that into
            // InvalidKeyException.
            if (algParams == null) {
                if (debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[9], null);
                return null;
            }

            DSAParameterSpec parameterSpec = algParams.getParameterSpec(DSAParameterSpec.class);
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[9], parameterSpec);
            return parameterSpec;

        }
        catch (InvalidParameterSpecException e) {
            if (debug != null) {
            	debug.exception (Debug.TYPE_PUBLIC, className, strings[9], e);
            	debug.exit (Debug.TYPE_PUBLIC, className, strings[9], null);
            }
            return null;
        }
    }

    /**
     * Parse the key bits.
     */
    protected void parseKeyBits() throws InvalidKeyException
    {
        if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className,strings[11]);
        try {
            DerInputStream inStream = new DerInputStream (key);
            // Only one DER INTEGER is read from the key bits, and it becomes y.
            y = inStream.getInteger();
        }
        catch (IOException e) {
          if (debug != null) debug.exception (Debug.TYPE_PUBLIC, className, strings[11],e);
          throw new InvalidKeyException (strings[5] + e.getMessage());
        }
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[11]);

    }

    @Override
    public String toString() {

    	if (debug != null) debug.entry (Debug.TYPE_PUBLIC, className,strings[0]);
        // The exit is traced before the string is built, so the trace does not show the returned
        // value.
        if (debug != null) debug.exit (Debug.TYPE_PUBLIC, className, strings[0]);
        String retStr;

        // The label prefix depends on whether either of two named security providers is installed;
        // y follows in decimal and then a newline, so y = 255 gives the prefix plus "255\n".
        if ((Security.getProvider(strings[4]) != null)
            || (Security.getProvider(strings[12]) != null))
            retStr = strings[3] + this.y.toString() + "\n";
        else
            retStr = strings[14] + this.y.toString() + "\n";


        return retStr;
    }

}
