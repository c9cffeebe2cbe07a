/*
 * Carries a salt, two algorithm identifiers and an iteration count as an AlgorithmParameterSpec,
 * checking them once in the constructor and handing them out through getters. The salt array is
 * copied on the way in and on every read, so a caller never shares it with the instance. Each
 * public method wraps its work in entry and exit trace calls only when the static debug handle is
 * non-null. Message texts and the trace name come from the string table built by the static
 * initializer, which runs before any constructor or getter.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec implements AlgorithmParameterSpec
{

    /**
     * Private copy of the caller's array, never handed out directly.
     */
    private byte[] salt;
    private AlgorithmId owf;
    /**
     * Zero is accepted, since only negative counts are rejected.
     */
    private int iterationCount;
    private AlgorithmId mac;

    /**
     * Null turns tracing off, which is why every trace call is guarded.
     */
    private static Debug debug;
    private static String debugName;
    /**
     * Entries sit in the order their chunks are decoded; entry 12 labels the constructor in
     * traces.
     */
    private static final String strings[];

    /**
     * Checks run in the order salt, owf, iterationCount, mac, so the first bad argument picks the
     * exception, and no field is set until all pass.
     */
    public PBMParameterSpec(byte salt[], AlgorithmId owf, int iterationCount, AlgorithmId mac)
    {
        if(debug != null)
        {
            Object args[] = new Object[4];
            args[0] = salt;
            args[1] = owf;
            // Boxed because the trace arguments are an Object array.
            args[2] = new Integer(iterationCount);
            args[3] = mac;
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[12], args);
        }
        if(salt == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[10]);
            throw new IllegalArgumentException(strings[6]);
        }
        if(owf == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[4]);
            throw new IllegalArgumentException(strings[0]);
        }
        if(iterationCount < 0)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[5]);
            throw new IllegalArgumentException(strings[5]);
        }
        if(mac == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[8]);
            throw new IllegalArgumentException(strings[8]);
        }
        // Cloned so later changes to the caller's array cannot alter this spec.
        this.salt = (byte[])salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[12], strings[10]);
    }

    public byte[] getSalt()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[3]);
            // The trace gets its own copy, separate from the array returned below.
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[3], (byte[])salt.clone());
        }
        // A fresh copy on each call keeps the stored salt private.
        return (byte[])salt.clone();
    }

    public AlgorithmId getOwf()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[11]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[11], owf);
        }
        // Returned as is, with no copy.
        return owf;
    }

    public int getIterationCount()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[2]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[2], iterationCount);
        }
        return iterationCount;
    }

    public AlgorithmId getMac()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[7]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[7], mac);
        }
        return mac;
    }

    // Decodes the string table from two packed blocks and sets up tracing.
    static 
    {
        // Thirteen slots; count advances once per decoded chunk across both blocks.
        String decoded[] = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk; later lengths are read from the char that follows each chunk.
        char chunkLength = '\022';
        // Starts at -1 because the loop increments before reading, which also steps past each
        // length char.
        int pos = -1;
        int xorKey = 206;
        boolean lastBlock = false;
        while(true)
        {
            pos++;
            char chars[] = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                // The mask cycles every seven chars, e.g. index 9 gives 9 % 7 = 2 and takes case
                // 2.
                switch(index % 7)
                {
                case 0:
                    mask = 216;
                    break;

                case 1:
                    mask = 164;
                    break;

                case 2:
                    mask = 103;
                    break;

                case 3:
                    mask = 149;
                    break;

                case 4:
                    mask = 187;
                    break;

                case 5:
                    mask = 210;
                    break;

                default:
                    mask = 206;
                    break;
                }
                // Each char is XORed with the block key combined with its position's mask.
                chars[index] = (char)(chars[index] ^ (xorKey ^ mask));
                index++;
            } while(index < chars.length);

            decoded[count++] = (new String(chars)).intern();
            // Moves to the char after the chunk; if still inside the block, that char is the next
            // chunk's length.
            if((pos += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Stops once the second block has been consumed.
            if(lastBlock)
                break;
            // Switches to the second block, with its own first length and key.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\006';
            pos = -1;
            xorKey = 13;
            lastBlock = true;
        }
        strings = decoded;
        // Set only after strings is assigned, since the trace name is read from the table.
        debug = Debug.getInstance(strings[1]);
        debugName = strings[9];
    }
}
