package com.ibm;

public class Copyright
{
    static
    {
        char[] encoded = "".toCharArray();
        int length = encoded.length;
        int i = 0;
        // Each character is XORed with 0xc7 and a key byte chosen by its position
        do
        {
            encoded[i] ^= 0xc7 ^ ( ( i % 7 == 0 ) ? 0x83 : ( i % 7 == 1 ) ? 0x32 : ( i % 7 == 2 ) ? 0xa1 : ( i % 7 == 3 ) ? 0x32 : ( i % 7 == 4 ) ? 0x84 : ( i % 7 == 5 ) ? 0x9f : 0xbb );
            i++;
        }
        while( i < length );
        str = new String( encoded ).intern();
    }
    final static transient String str;
}
