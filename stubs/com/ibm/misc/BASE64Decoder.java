// Stand-in for the runtime's com.ibm.misc.BASE64Decoder:
// Base64 text (line separators allowed) decoded by java.util.Base64's MIME decoder.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
    public byte[] decodeBuffer(String text) throws IOException
    {
        try
        {
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
