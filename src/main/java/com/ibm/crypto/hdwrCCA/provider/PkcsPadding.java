package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * This class implements the PKCS #5 padding mechanism.
 *
 */
class PkcsPadding implements Padding {

    /**
     * Cipher block size.
     */
    private int blockSize = 8;

    private static Debug debug=null;
    private static String className=null;
    private final static String[] strings;
    
    /**
     * Constructor.
     */
    public PkcsPadding() {
    }

    /**
     * Constructor -- init with block size.
     */
    public PkcsPadding(int blockSize) {
	this.blockSize = blockSize;
    }
 
   /**
     * Returns the number of bytes of padding needed ot pad the input
     * data before encryption.
     *
     * @param inputLen Input length.
     *
     * @return The number of bytes of padding needed to make the input
     * data a multiple of the block size.
     */
    public int padLength(int inputLen) {
        int paddingLen = blockSize - (inputLen % blockSize);

	if (debug != null) {
	    debug.entry( Debug.TYPE_PUBLIC, className,
		    strings[3],
		    new Integer(inputLen) );
	    debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[3],
		    paddingLen );
	}
        return paddingLen;
    }

    /**
     * Adds padding bytes to the specified input data according to the PKCS #5 rules.
     *
     * @param input An array containing the input data with space for the necessary padding
     * bytes.
     * @param inputOffset The offset of the input data within the array.
     * @param inputLen The length of the input data.
     * @exception ShortBufferException If there is not enough room in the input
     * array for the padding bytes.
     * @return Number of padding bytes added.
     *
     */
    public int pad(byte[] input, int inputOffset, int inputLen) 
	throws ShortBufferException
    {
	//begin {pad}
	if (debug != null) {
	    Object[] p = new Object[3]; 
	    p[0] = input;
	    p[1] = new Integer(inputOffset);
	    p[2] = new Integer(inputLen);
	    debug.entry( Debug.TYPE_PUBLIC, className,
		    strings[8],
		    p );
	}
	if (input == null) {
	    if (debug != null) {
		debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[13],
		    0);
	    }
	    return 0;
	}
	//now we should have some input
	byte	paddingByte = (byte) (blockSize - (inputLen % blockSize));
        //bounds check
	if (inputOffset + inputLen + paddingByte > input.length) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, 
			   className, 
			   strings[8], 
			   strings[12]);
		   
	    }
	    throw new ShortBufferException(strings[12]);
	}
	
	//fill in the padBytes
	for (int i = 0; i < paddingByte; i++) {
	    input[i + inputOffset + inputLen] = paddingByte;
	}
	//end {pad}
	if (debug != null) {
	    debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[9],
		    0);
	}
	return paddingByte;
    }
		
    /**
     * Validates the padding bytes in the specified input data.
     *
     * @param input An array containing the input data with the padding bytes.
     * @param inputOffset The offset of the input data within the array.
     * @param inputLen The length of the input data including padding.
     *
     * @return The length of the input data without the padding bytes or -1
     * if the padding is incorrect.
     */
    public int unpad(byte[] input, int inputOffset, int inputLen) {
		//begin {unpad}

	if (debug != null) {
	    Object[] p = new Object[3]; 
	    p[0] = input;
	    p[1] = new Integer(inputOffset);
	    p[2] = new Integer(inputLen);
	    debug.entry( Debug.TYPE_PUBLIC, className,
		    strings[1],
		    p );
	}
	if ((input == null) || (inputLen == 0)){
	    if (debug != null) {
		debug.exit( Debug.TYPE_PUBLIC, className,
			strings[0],
			0 );
	    }	
	    return 0;
	}
	//determine the length of the padding
	int 	pad = input[inputOffset + inputLen - 1];
	//Assume this is the invalid error
	if (((pad & 0xff) < 1) || ((pad & 0xff) > blockSize)) {
	    if (debug != null) {
		debug.exit( Debug.TYPE_PUBLIC, className,
			strings[7],
			-1 );
	    }	
	    return -1;
	}
	int offSet = inputOffset + inputLen - (pad & 0xff);
	if (offSet >= inputOffset) {
	    //check all of the padding bytes
	    for (int i = 0; i < (pad & 0xff); i++) {
		if (input[offSet + i] != pad) {
			if (debug != null) {
			    debug.exit( Debug.TYPE_PUBLIC, className,
				    strings[5],
				    -1 );
			}	
			return -1;
		    }
		}
	} else {
	    if (debug != null) {
		debug.exit( Debug.TYPE_PUBLIC, className,
			strings[4],
			-1 );
	    }	
	    return -1;
	}
	
	//end {unpad}
	if (debug != null) {
	    debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[14],
		    offSet );
	}	
	return offSet;
    }
    
    private static ShortBufferException passThrough(ShortBufferException shortBufExc) {
    	return shortBufExc;
    }
    
    /**
     * Fills <code>len</code> bytes starting at <code>inOff</code> with the
     * low byte of <code>len</code>.
     */

    public void padWithLen (byte[] in, int inOff, int len)throws ShortBufferException
    {
	//begin {padWithLen}

	if (debug != null) {
	    Object[] p = new Object[3]; 
	    p[0] = in;
	    p[1] = new Integer(inOff);
	    p[2] = new Integer(len);
	    debug.entry( Debug.TYPE_PUBLIC, className,
		    strings[15],
		    p );
	}

	if (in == null) {
	    if (debug != null) {
		debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[2]);
	    }
	    return;
	}
	//now we should have some input
	byte	paddingByte = (byte)(len&0xFF);
        //bounds check
	if (inOff + len > in.length) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, 
			   className, 
			   strings[15], 
			   strings[12]);		   
	    }
	    throw new ShortBufferException(strings[12]);
	}
	
	//fill in the padBytes
	for (int i = 0; i < len; i++) {
	    in[i + inOff] = paddingByte;
	}
	//end {padWithLen}
	if (debug != null) {
	    debug.exit( Debug.TYPE_PUBLIC, className,
		    strings[10]);
	}
	return;
    }

	// decodes the constant strings used for tracing
	static {
		String[] db = new String[16];
		int iX = 0;
		String string = "";
		int iY = string.length();
		int chunkLength = 6;
		int iZ = -1;
		int key = 142;
		boolean lastPart = false;
		while (true) {
			iZ++;
			char[] chars = string.substring(iZ, iZ + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 182;
						break;
					case 1:
						mask = 82;
						break;
					case 2:
						mask = 51;
						break;
					case 3:
						mask = 179;
						break;
					case 4:
						mask = 203;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 214;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			db[iX++] = new String(chars).intern();
			if ((iZ += chunkLength) < iY) {
				chunkLength = string.charAt(iZ);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			string = "";
			iY = string.length();
			chunkLength = 6;
			iZ = -1;
			key = 114;
		}
		strings = db;
		debug = Debug.getInstance(strings[11]);
		className = strings[6];
	}

}
