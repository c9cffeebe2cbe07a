/*
 * Implements cipher feedback encryption and decryption by encrypting a shift register with an
 * underlying block cipher and XORing the result with the data, then feeding ciphertext back into
 * the register. setCipher must run first: it fixes blockSize, allocates the register and keystream
 * buffers and clamps the segment size. init then loads the register from a given or random IV, and
 * reset reloads it from that IV. The register persists across encrypt and decrypt calls, so
 * consecutive calls continue one stream. A static block builds the string table used for messages,
 * trace names and the mode name.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

// Cipher feedback mode on top of an underlying block cipher, with a
// configurable number of feedback bytes per step.
class FeedbackModeCipher extends SymmetricCipher implements FeedbackCipher {
	/**
	 * Assigned in the static block from table entry 15 once the table is built; returned unchanged
	 * by getFeedback.
	 */
	private static final String feedbackMode;
	
	private SymmetricCipher underlyingCipher;
	/**
	 * Kept so reset can restore the register; getIV hands out this same array reference.
	 */
	private byte[] iv = null;
	private int blockSize = -1;
	/**
	 * Segment size in bytes consumed per keystream step; the default 8 gives 64-bit feedback, and
	 * setCipher lowers it to blockSize when larger.
	 */
	private int feedbackBytes = 8;
	/**
	 * Holds the underlying cipher's encryption of the current register; only its first
	 * feedbackBytes (or rem) bytes are used per step.
	 */
	private byte[] keystream;
	/**
	 * Holds the most recent blockSize bytes of ciphertext, oldest first, which form the next input
	 * to the underlying cipher.
	 */
	private byte[] shiftRegister = null;
	
	
	/**
	 * Obtained in the static block; when null, every entry, exit and text trace in this class is
	 * skipped.
	 */
	private static Debug debug;
    private static String className;

	FeedbackModeCipher(){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
		}
	}
	  
	/**
	 * The argument is a byte count, not bits.
	 */
	FeedbackModeCipher(int feedbackBytes){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[10], new Integer(feedbackBytes));
		this.feedbackBytes = feedbackBytes;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
		}
	}

	@Override
	public String getFeedback(){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[3], feedbackMode);
		}
		return feedbackMode;
	}
	
	@Override
	public byte[] getIV(){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[16], iv);
		}
		return iv;
	}
	
	void setCipher(SymmetricCipher c) throws NoSuchAlgorithmException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[8], c);
		// blockSize is assigned inside the condition, so a non-null cipher reporting a
		// non-positive size still overwrites blockSize before the exception.
		if (c == null || (blockSize = c.getBlockSize()) <= 0){
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[23]);
			throw new NoSuchAlgorithmException(strings[23]);
		}
		this.underlyingCipher = c;
		keystream = new byte[blockSize];
		shiftRegister = new byte[blockSize];
		// Example: a requested 16-byte feedback with an 8-byte block cipher becomes 8, so a step
		// never reads past the keystream.
		if(feedbackBytes > blockSize)
			feedbackBytes = blockSize;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
		}
	}
	  
	  @Override
	  int getBlockSize(){
		    if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
		    if (debug != null){
				debug.exit(Debug.TYPE_PUBLIC, className, strings[1], new Integer(blockSize));
			}
		    return blockSize;
	  }
	  
	  int getFeedbackSize(){
		    if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
		    if (debug != null){
				debug.exit(Debug.TYPE_PUBLIC, className, strings[5], new Integer(feedbackBytes*8));
			}
		    // Reported in bits, e.g. 8 feedback bytes gives 64.
		    return feedbackBytes*8;
	  }
	  
	  @Override
	  void init(Key key) throws InvalidKeyException{
		    if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, strings[21], key);
		    // The key reaches the underlying cipher only when its format differs, ignoring case,
		    // from table entry 6.
		    if(!key.getFormat().equalsIgnoreCase(strings[6]))
		    	underlyingCipher.init(key);
		  	SecureRandom random;
		  	try {
		  		// Tries the generator named by table entry 14 and falls back to the default
		  		// SecureRandom if it is unavailable.
		  		random = SecureRandom.getInstance(strings[14]); //$NON-NLS-1$
		  	} catch (NoSuchAlgorithmException nsae) {
		  		if (debug != null)
		  			debug.exception(Debug.TYPE_PUBLIC, className, strings[21], nsae);
		  		random = new SecureRandom();
		  	}
		  	// A fresh random IV of one block is copied into the register so the first encrypt or
		  	// decrypt starts from it.
		  	iv = new byte[blockSize];
		  	random.nextBytes(iv);
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			if (debug != null){
		  		debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
		  	}
	  }
	  
	@Override
	void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[21], key, params);
		if (key == null){
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[11]);
			throw new InvalidKeyException(strings[11]);
		}
		// Keys whose format matches entry 6 or entry 22 are not passed to the underlying cipher.
		if(!key.getFormat().equalsIgnoreCase(strings[6]) && !key.getFormat().equalsIgnoreCase(strings[22]) ) //$NON-NLS-1$ //$NON-NLS-2$
			underlyingCipher.init(key);
		// A null spec or any spec other than IvParameterSpec ends in the exception below.
		if (params != null && params instanceof IvParameterSpec) {
			IvParameterSpec jsseparams = (IvParameterSpec) params;
			iv = jsseparams.getIV();
				// Make sure IV is correct size for algorithm
				if ((key instanceof DESKey) || (key instanceof DESedeKey)){ 
					// DES and DESede keys need an 8-byte IV and AES keys a 16-byte one; other key
					// types only produce a trace message here.
					if ((iv == null) || (iv.length != 8)) {
						if (debug != null){
							if (iv != null)
								debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[2]+iv.length);
							else
								debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[19]);
						}
						throw new InvalidAlgorithmParameterException
						(strings[12]);
					}
				}else if(key instanceof AESKey){ 
					if ((iv == null) || (iv.length != 16)) {
						if (debug != null){
							if (iv != null)
								debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[2]+iv.length);
							else
								debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[19]);
						}
						throw new InvalidAlgorithmParameterException
						(strings[9]);
					}
				}else{
					if (debug != null)
						debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[4]+key.getAlgorithm());
				}
				// Copies blockSize bytes, so an IV shorter than the block makes arraycopy throw,
				// and only the first blockSize bytes of a longer one are used.
				System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			}else{
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[0]);
				throw new InvalidAlgorithmParameterException(strings[0]);
			}
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
		}

	@Override
	public void reset() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
		// Needs an IV set by init; the register returns to its post-init state so the stream
		// restarts.
		System.arraycopy(iv, 0, shiftRegister, 0, blockSize);		
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
	}
	
	@Override
	void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
	throws IllegalBlockSizeException {
		if (debug != null) {
			Object parms[] = { in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset) };
			debug.entry(Debug.TYPE_PUBLIC, className, strings[17], parms);
		}
		// Example: blockSize 16, feedbackBytes 8, inLength 20 gives shift 8, two full segments and
		// rem 4.
		int shift = blockSize - feedbackBytes;
		int maxIndex = inOffset + inLength;
		int fullBlocks = inLength/feedbackBytes;
		int rem = inLength%feedbackBytes;
		// When the segment equals the block, the whole register is replaced by ciphertext with no
		// shifting, and blockSize and feedbackBytes are interchangeable in the loop.
		if(shift == 0){
			while(fullBlocks > 0){
				//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				//xor data with encrypted IV
				for (int i=0;i<blockSize;i++){
					// in[i] is read before out[i] is written, so in and out may be the same buffer
					// at the same offset.
					out[i+outOffset] = (byte)((keystream[i] ^ in[i+inOffset]));
					shiftRegister[i] = out[i+outOffset];
				}
				//advance output and input offsets
				outOffset += feedbackBytes;
				inOffset += feedbackBytes;
				fullBlocks--;
	 		}
			//deal with the remaining bits of data left over
			if (rem > 0) {
				//get some bits to encrypt with 
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				//xor data with encrypted IV
				for (int i=0;i<rem;i++){
					out[i+outOffset] = (byte)((keystream[i] ^ in[i+inOffset]));
					// Only the first rem register bytes are replaced; the rest keep earlier
					// ciphertext for the next call.
					shiftRegister[i] = out[i+outOffset];
				}
			}
		}else{
			// Each pass encrypts the current register first, then shifts, so the keystream always
			// comes from the register as it stood before this segment.
			while(fullBlocks > 0){
				//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// shift feedback to full block position
				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, shift);
				//xor data with encrypted IV
				for (int i=0;i<feedbackBytes;i++){
					out[i+outOffset] = (byte)((keystream[i] ^ in[i+inOffset]));
					// New ciphertext fills the register's tail, positions shift through
					// blockSize-1; with shift 8 that is indices 8..15.
					shiftRegister[i+shift] = out[i+outOffset];
				}
				//advance output and input offsets
				outOffset += feedbackBytes;
				inOffset += feedbackBytes;
				fullBlocks--;
	 		}
			// deal with the remaining bits of data left over
			if (rem != 0) {
			//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
			// shift feedback to full block position
				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, shift);
			//xor data with encrypted IV
				for (int i=0;i<rem;i++){
					// A partial segment of rem bytes still shifts a full feedbackBytes, so the
					// register's last feedbackBytes-rem bytes keep stale values.
					out[i+outOffset] = (byte)((keystream[i] ^ in[i+inOffset]));
					shiftRegister[i+shift] = out[i+outOffset];
				}
			}			
		}
	if (debug != null)
		debug.exit(Debug.TYPE_PUBLIC, className, strings[17]);
	}
	
	@Override
	void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
	throws IllegalBlockSizeException {
		if (debug != null) {
			Object parms[] = { in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset) };
			debug.entry(Debug.TYPE_PUBLIC, className, strings[7], parms);
		}
		// Mirrors encrypt with identical counts; the keystream comes from encrypting the register,
		// and the register is fed the incoming ciphertext rather than the output.
		int shift = blockSize - feedbackBytes;
		int maxIndex = inOffset + inLength;
		int fullBlocks = inLength/feedbackBytes;
		int rem = inLength%feedbackBytes;
		if(shift == 0){
			while(fullBlocks > 0){
				//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				
				//xor data with encrypted IV
				for (int i=0;i<blockSize;i++){
					// Saving in[i] into the register before writing out[i] keeps the feedback
					// correct when in and out share a buffer.
					shiftRegister[i] = in[i+inOffset];
					out[i+outOffset] = (byte)(in[i+inOffset] ^ keystream[i]);					
				}
				//advance output and input offsets
				outOffset += feedbackBytes;
				inOffset += feedbackBytes;
				fullBlocks--;
	 		}
			//deal with the remaining bits of data left over
			if (rem > 0) {
				//get some bits to encrypt with 
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				//xor data with encrypted IV
				for (int i=0;i<rem;i++){
					shiftRegister[i] = in[i+inOffset];					
					out[i+outOffset] = (byte)(in[i+inOffset] ^ keystream[i]);
				}
			}
		}else{
			while(fullBlocks > 0){
				//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// shift feedback to full block position
				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, shift);
				//xor data with encrypted IV
				for (int i=0;i<feedbackBytes;i++){
					// The ciphertext byte goes into the register's tail before the plaintext is
					// written, as in the full-block path.
					shiftRegister[i+shift] = in[i+inOffset];
					out[i+outOffset] = (byte)(in[i+inOffset] ^ keystream[i]);
				}
				//advance output and input offsets
				outOffset += feedbackBytes;
				inOffset += feedbackBytes;
				fullBlocks--;
	 		}
			// deal with the remaining bits of data left over
			if (rem != 0) {
			//get some bits to encrypt with
				underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
			// shift feedback to full block position
				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, shift);
			//xor data with encrypted IV
				for (int i=0;i<rem;i++){
					shiftRegister[i+shift] = in[i+inOffset];
					out[i+outOffset] = (byte)(in[i+inOffset] ^ keystream[i]);
				}
			}			
		}
	if (debug != null)
		debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
	}
  
	/**
	 * Filled once by the static block; indexes into it are used throughout for messages, trace
	 * method names and fixed values.
	 */
	private static final String[] strings;
	// Decodes the class's string table.
	static {
		// Reads 24 entries from two packed sources; each entry's characters are XORed with a
		// per-source key combined with a mask cycling through seven values by position.
		String[] ss = new String[24];
		int index = 0;
		String packed = ""; //$NON-NLS-1$
		int packedLength = packed.length();
		int len = 33;
		int start = -1;
		int key = 213;
		boolean secondTable = false;
		while (true) {
			// Skips the length character that precedes each entry; the first entry of each source
			// uses the preset length instead.
			start++;
			char[] c = packed.substring(start, start + len).toCharArray();
			int i = 0;
			do {
				c[i] = (char)(c[i] ^ (key ^ (i % 7 == 0 ? 178 : i % 7 == 1 ? 129 : i % 7 == 2 ? 241 : i % 7 == 3 ? 78 : i % 7 == 4 ? 141 : i % 7 == 5 ? 217 : 195)));
				i++;
			} while (c.length > i);
			ss[index++] = new String(c).intern();
			start += len;
			if (start < packedLength) {
				// The next entry's length is read from the character just after the current entry.
				len = packed.charAt(start);
			} else if (!secondTable) {
				// Once the first source is used up, decoding switches to the second source with
				// its own key and an initial length of 9, then stops when that source also ends.
				packed = ""; //$NON-NLS-1$
				packedLength = packed.length();
				len = 9;
				start = -1;
				key = 254;
				secondTable = true;
			} else {
				break;
			}
		}
		strings = ss;
		// These assignments must follow the table build because each reads from strings, and
		// feedbackMode, being final, must be assigned here.
		feedbackMode = strings[15];
		debug = Debug.getInstance(strings[20]);
		className = strings[13];
	}

}
