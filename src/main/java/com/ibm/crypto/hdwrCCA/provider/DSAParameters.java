/*
 * Holds DSA domain parameters p, q and g for the JCA AlgorithmParameters framework, filling them
 * either from a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs, and giving them back as
 * a spec, as the same DER encoding or as text. The three BigInteger fields are the only state;
 * they stay null until an engineInit call succeeds, so every getter and engineToString depends on
 * one being made first. All messages, the debug component name and the trace tag come from the
 * messages table that the static initializer builds once when the class loads. Each method traces
 * entry and exit only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi
{

    public DSAParameters()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[7]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[7]);
        }
    }

    /**
     * Copies the three values out of the spec rather than keeping the spec; any other spec type is
     * rejected before a field changes.
     */
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidParameterSpecException 
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[11], algorithmparameterspec);
        if(!(algorithmparameterspec instanceof DSAParameterSpec))
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[11], messages[16]);
            throw new InvalidParameterSpecException(messages[16]);
        }
        p = ((DSAParameterSpec)algorithmparameterspec).getP();
        q = ((DSAParameterSpec)algorithmparameterspec).getQ();
        g = ((DSAParameterSpec)algorithmparameterspec).getG();
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[11]);
    }

    protected void engineInit(byte abyte0[])
        throws IOException 
    {
        // The DerValue is parsed before tracing starts, so a parse failure in its constructor is
        // thrown without an entry trace.
        DerValue dervalue = new DerValue(abyte0);
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[11], abyte0);
        // 48 is 0x30, the DER tag for a constructed SEQUENCE.
        if(dervalue.getTag() != 48)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[11], messages[2]);
            throw new IOException(messages[2]);
        }
        // Rewinds the content stream so the three reads start at the first INTEGER; they must
        // follow the order p, q, g that engineGetEncoded writes.
        dervalue.getData().reset();
        p = dervalue.getData().getInteger();
        q = dervalue.getData().getInteger();
        g = dervalue.getData().getInteger();
        // Any bytes left after g make the encoding invalid. The fields have already been
        // overwritten by then, so a failed call still changes p, q and g.
        if(dervalue.getData().available() != 0)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[11],
                messages[9] + dervalue.getData().available() + messages[15]);
            throw new IOException(messages[0] + dervalue.getData().available() + messages[15]);
        } else
        {
            if(debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, messages[11]);
            return;
        }
    }

    /**
     * The format name is only traced; every format is decoded as the same DER structure.
     */
    protected void engineInit(byte abyte0[], String s)
        throws IOException 
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, s
            };
            debug.entry(Debug.TYPE_FINE, debugTag, messages[11], aobj);
        }
        engineInit(abyte0);
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[11]);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class class1)
        throws InvalidParameterSpecException 
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[10], class1);
        try
        {
            // The requested class must be the class named by messages[6] or a subtype of it.
            // Otherwise the request is refused.
            if (!Class.forName(messages[6]).isAssignableFrom(class1))
            {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugTag, messages[10], messages[16]);
                throw new InvalidParameterSpecException(messages[3]);
            }
            // Builds a new spec from the current fields on every call.
            DSAParameterSpec dsaparameterspec = new DSAParameterSpec(p, q, g);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag, messages[10], dsaparameterspec);
            return dsaparameterspec;
        } catch(ClassNotFoundException classnotfoundexception) {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[10], classnotfoundexception);
            throw new InvalidParameterSpecException(messages[12] + classnotfoundexception.getMessage());
        }
    }

    protected byte[] engineGetEncoded()
        throws IOException 
    {
        // The inner stream collects the three INTEGERs. The outer one then wraps those bytes under
        // tag 48 so the output is one SEQUENCE, which the byte-array engineInit can read back.
        DerOutputStream derOutputStream = new DerOutputStream();
        DerOutputStream derOutputStream1 = new DerOutputStream();
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[4]);
        derOutputStream1.putInteger(p);
        derOutputStream1.putInteger(q);
        derOutputStream1.putInteger(g);
        derOutputStream.write((byte)48, derOutputStream1);
        byte[] result = derOutputStream.toByteArray();
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[4], result);
        return result;
    }

    /**
     * The format name is ignored and the default DER encoding is returned.
     */
    protected byte[] engineGetEncoded(String s)
        throws IOException 
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag, messages[4], s);
        byte[] result = engineGetEncoded();
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag, messages[4], result);
        return result;
    }

    protected String engineToString()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[17]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[17], messages[13] + p.toString() + messages[14] + q.toString() + messages[1] + g.toString() + "\n");
        }
        // Throws NullPointerException if no engineInit has set p, q and g.
        return messages[13] + p.toString() + messages[14] + q.toString() + messages[1] + g.toString() + "\n";
    }

    protected BigInteger p;
    protected BigInteger q;
    protected BigInteger g;
    /**
     * A null value turns all tracing off; it is set from Debug.getInstance when the class loads.
     */
    private static Debug debug;
    private static String debugTag;

    private static final String[] messages;
    static
    {
        // Eighteen slots, filled in order across both blocks; the indexes used throughout the
        // class refer to this order.
        String[] elements = new String[18];
        int indexStrings = 0;
        // Two encoded blocks, each a run of length-prefixed parts decoded with its own key
        String[] blocks = { "", "" };
        // Length of the first part in each block; every later part's length is read from the
        // character just after the part before it.
        char[] firstLengths = { '\u0014', '%' };
        int[] keys = { 40, 153 };

        for(int block = 0; block < blocks.length; block++)
        {
            String data = blocks[block];
            int length = data.length();
            char partLength = firstLengths[block];
            int position = -1;
            for(;;)
            {
                position++;
                char charr[] = data.substring(position, position + partLength).toCharArray();
                int section = 0;
                do
                {
                    int mask;
                    switch(section % 7)
                    {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 240;
                        break;
                    }
                    // XORs each character with the block key and a mask that cycles through seven
                    // values by the character's index within its part. For block 0 (key 40) at
                    // index 0, the mask is 66, so the character is XORed with 40 ^ 66 = 106.
                    charr[section] = (char)(charr[section] ^ (keys[block] ^ mask));
                    section++;
                }
                while(section < charr.length);

                elements[indexStrings++] = new String(charr).intern();

                // Skips to the length character of the next part; the block ends once that
                // position reaches the end of the data.
                if((position += partLength) >= length)
                    break;
                partLength = data.charAt(position);
            }
        }

        messages = elements;
        // Runs only after the table is complete, because the component name and tag are both
        // entries in it.
        debug = Debug.getInstance(messages[8]);
        debugTag = messages[5];
    }
}
