/*
 * Supplies random bytes to the java.security.SecureRandom framework by calling the CCA hardware
 * random number generator through HIKM. engineNextBytes splits a request into blocks, calls
 * CSNBRNGLJ or CSNBRNGJ once per block, stages each block in the temp buffer and then copies the
 * requested prefix into the caller's array. The block size depends on whether HardwareFeatures
 * reports 4096 RNGL support. The return code, reason code and exit data holders are instance
 * fields reused by every call, and engineNextBytes and engineSetSeed are synchronized on the
 * instance. Trace messages and names come from a string table built in the static initializer
 * before debug and className are set from it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.SecureRandomSpi;

/** SecureRandomSpi that takes its random bytes from the CCA hardware
 *  random number generator.  Seeding and seed generation are not supported.
 */
public final class SecureRandom extends SecureRandomSpi {
  /**
   * Trace sink looked up in the static initializer from the string table; when it is null, every
   * trace call in this class is skipped.
   */
  private static Debug debug;
  static final long serialVersionUID = 3710442104357176287L;
  private static String className;
  /*
   * Fields for holding hikm data members
   */
  private hikmNativeInteger returnCode;
  private hikmNativeInteger reasonCode;
  /**
   * Exit data buffer handed to each native call; in the shown code it is only read back for
   * tracing.
   */
  private byte[] exitData;
  private hikmNativeInteger exitDataLength;
  /**
   * Staging buffer rebuilt on every engineNextBytes call with room for a whole number of blocks,
   * so it can be longer than the caller's array.
   */
  private byte[] temp;
  private HIKM hikm;
  /**
   * Rule array passed to both native calls; set once in the constructor from a string table entry.
   */
  byte ruleArray[] = null;

  /**
   * Allocates the native result holders with zero values and the HIKM handle, so they exist before
   * the first engineNextBytes call.
   */
  public SecureRandom() {
    this.returnCode = new hikmNativeInteger(0);
    this.reasonCode = new hikmNativeInteger(0);
    this.exitData = new byte[4];
    this.exitDataLength = new hikmNativeInteger(0);

    if(debug != null){
      debug.entry(Debug.TYPE_FINE, className, strings[4]);
    }
    this.hikm = new HIKM();

    ruleArray = ByteUtils.encodeToBytes(strings[29]);

    if(debug != null){
      debug.exit(Debug.TYPE_FINE, className, strings[4]);
    }
  }

  /**
   * The seed is ignored; the instance is built exactly as by the no-argument constructor.
   */
  public SecureRandom(byte[] seed) {
    this();
  }

  /** Seeding is not supported; the call is only traced.
   *  @param seed byte array
   *
   */
  synchronized public void engineSetSeed(byte[] seed) {
    if(debug != null){
      debug.entry(Debug.TYPE_FINE, className, strings[28], seed);
      debug.text(Debug.TYPE_PUBLIC, className, strings[28],
		 strings[18]);
      debug.exit(Debug.TYPE_FINE, className, strings[28]);
    }
  }

  /**Fills the array with random bytes from the hardware random number generator,
   * requesting them in blocks of the largest size the hardware supports.
   *
   * @param      bytes     the array to be filled in with random bytes.
   */
  synchronized public void engineNextBytes(byte[] bytes) throws InternalError, RuntimeException {
    if (debug != null) debug.entry(Debug.TYPE_FINE, className, strings[22], (bytes == null ? (Object)strings[13] : (Object)bytes.length), bytes);
      /*
       * Validate parameter
       */
      if(bytes == null) {
	throw new InternalError(strings[21]);
      }
      // The feature check picks both the native call and the block size: 8192 bytes per CSNBRNGLJ
      // call when supported, otherwise 8 bytes per CSNBRNGJ call.
      boolean is4096RNGLSupported = HardwareFeatures.getIs4096RNGLSupported();
      int requestedBytes = bytes.length;
      int RequestSizeLimit = (is4096RNGLSupported ? 8192:8);
      //Initial calculation of total requests needed
      int totalReqd = (int)(requestedBytes/RequestSizeLimit);
      //Check if more requests needed because of a remainder
      if((requestedBytes%RequestSizeLimit) > 0) {
	  // Ceiling division: 20000 bytes with 8192-byte blocks gives 2 full blocks and a remainder of
	  // 3616, so 3 requests and a 24576-byte temp buffer.
	  totalReqd++;
      }
      //Initialize storage array
      this.temp = new byte[totalReqd * RequestSizeLimit];
      byte randomBytes[] = new byte[RequestSizeLimit];
     
      // For an empty array totalReqd is zero, so the loop never runs and the final copy moves no
      // bytes.
      int remainingBytes = requestedBytes;
      //Make call to RNG according to request size limit
      for(int i=0; i<totalReqd; i++) {
	if(is4096RNGLSupported) {
            try {
              hikmNativeInteger length = null;
	      if(remainingBytes >= RequestSizeLimit)
		length = new hikmNativeInteger(RequestSizeLimit);
	      else {
		// The last, short block gets a buffer of exactly the remaining length so that the length
		// passed to CSNBRNGLJ matches it; with 20000 bytes this block holds 3616 bytes and is
		// copied to offset 16384.
		randomBytes = new byte[remainingBytes];
		length = new hikmNativeInteger(remainingBytes);
	      }
	      // Traces the inputs before the call; the codes and exit data shown are whatever the
	      // previous call left in the shared holders.
	      if(null != debug) {
	          BufferEncoder coder = new BufferEncoder();
	          String exit_data =  "\n" + coder.encodeBuffer(this.exitData);
	          String rule_array =  "\n" + coder.encodeBuffer(this.ruleArray);
	          String logMessage = strings[8] +
				      this.returnCode.getValue() + strings[19] +
				      this.reasonCode.getValue() + strings[11] +
				      this.exitDataLength.getValue() + strings[9] + exit_data +
				      strings[24] + strings[14] + rule_array +
				      strings[32] + length.getValue() + "\n";
	          debug.text(Debug.TYPE_FINEST, className, strings[22], logMessage);
	      }
	      //Make call to RNG
	      hikm.CSNBRNGLJ(this.returnCode, 
                            this.reasonCode, 
                            this.exitDataLength, 
                            this.exitData, 
                            new hikmNativeInteger(1), 
	                    this.ruleArray, 
	                    new hikmNativeInteger(0), 
			    new byte[0], 
			    length, 
			    randomBytes);
              if(debug != null){
                debug.text(Debug.TYPE_FINE, className, strings[22],
			 strings[7] + this.returnCode.getValue() +
			 strings[26] + this.reasonCode.getValue());
              }
            if(null != debug) {
	            BufferEncoder coder = new BufferEncoder();
	            String exit_data =  "\n" + coder.encodeBuffer(this.exitData);
	            String logMessage = strings[12] +
				      this.returnCode.getValue() + strings[19] +
				      this.reasonCode.getValue() + strings[11] +
				      this.exitDataLength.getValue() + strings[9] + exit_data +
				      strings[32] + length.getValue() + "\n";
	            debug.text(Debug.TYPE_FINEST, className, strings[22], logMessage);
            }
            // Only this path counts down remainingBytes, by the length actually requested, which
            // is what makes the final block short.
            remainingBytes -= length.getValue();
            }
            catch(IllegalArgumentException exception) {
              if(debug != null) {
	        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], exception);
              }
              String message = strings[0] +
	          exception;
              // An IllegalArgumentException from the native layer is traced and rethrown as an
              // unchecked RuntimeException whose message includes it.
              throw new RuntimeException(message);
            }
	    //A non-zero return code means the request failed
            if(this.returnCode.getValue() != 0) {
              String message = strings[10] + returnCode.getValue() +
		  strings[20] + reasonCode.getValue();
              if(debug != null)
  	          debug.text(Debug.TYPE_PUBLIC, className, strings[22], message);
              // The CCA return and reason codes are passed to JCECCARuntimeException along with
              // the message.
              throw new JCECCARuntimeException(1, strings[17], message,
						this.returnCode.getValue(), this.reasonCode.getValue());
            }
       }  else {
        // On this path every call fills the whole 8-byte randomBytes array and it is never
        // shortened; for 20 bytes, three calls write 24 bytes to temp and the final copy keeps the
        // first 20.
        try {
          if(null != debug) {
	          BufferEncoder coder = new BufferEncoder();
	          String exit_data =  "\n" + coder.encodeBuffer(this.exitData);
	          String rule_array =  "\n" + coder.encodeBuffer(this.ruleArray);
                  String logMessage = strings[23] +
				      this.returnCode.getValue() + strings[19] +
				      this.reasonCode.getValue() + strings[11] +
				      this.exitDataLength.getValue() + strings[9] + exit_data +
				      strings[31] + rule_array + "\n";
                  debug.text(Debug.TYPE_FINEST, className, strings[22], logMessage);
          }
	  hikm.CSNBRNGJ(this.returnCode, 
                        this.reasonCode, 
                        this.exitDataLength, 
                        this.exitData, 
	                this.ruleArray, 
			randomBytes);
	  if(debug != null){
	            debug.text(Debug.TYPE_FINE, className, strings[22],
			    strings[6] + this.returnCode.getValue() +
			    strings[26] + this.reasonCode.getValue());
	  }
         if(null != debug) {
	            BufferEncoder coder = new BufferEncoder();
	            String exit_data =  "\n" + coder.encodeBuffer(this.exitData);
	            String logMessage = strings[15] +
				      this.returnCode.getValue() + strings[19] +
				      this.reasonCode.getValue() + strings[11] +
				      this.exitDataLength.getValue() + strings[9] + exit_data +
				      "\n";
	            debug.text(Debug.TYPE_FINEST, className, strings[22], logMessage);
          }
        }
        catch(IllegalArgumentException exception) {
          if(debug != null) {
	    debug.exception(Debug.TYPE_PUBLIC, className, strings[22], exception);
          }
          String message = strings[16] +
	      exception;
          throw new RuntimeException(message);
        }
	  //A non-zero return code means the request failed
          if(this.returnCode.getValue() != 0) {
             // Uses its own message and exception text, so a failure can be told apart from a
             // CSNBRNGLJ failure.
             String message = strings[2] + returnCode.getValue() +
		 strings[20] + reasonCode.getValue();
             if(debug != null)
	          debug.text(Debug.TYPE_PUBLIC, className, strings[22], message);
             throw new JCECCARuntimeException(1, strings[30], message,
						this.returnCode.getValue(), this.reasonCode.getValue());
          }
	}
        //Stage this block for concatenation
	System.arraycopy(randomBytes, 0, this.temp, i*RequestSizeLimit, randomBytes.length);
      }
      //Concatenate all partial RNG requests
      System.arraycopy(this.temp, 0, bytes, 0, bytes.length);
      if(debug != null){
        debug.exit(Debug.TYPE_FINE, className, strings[22], bytes.length);
      }
  }

  /**Seed generation is not supported.
   * @param numBytes the number of seed bytes requested
   *
   * @throws UnsupportedOperationException always
   */
  public byte[] engineGenerateSeed(int numBytes) throws UnsupportedOperationException {
    if(debug != null){
      debug.entry(Debug.TYPE_PUBLIC, className, strings[3],
		  new Integer(numBytes));
      debug.text(Debug.TYPE_PUBLIC, className, strings[3], strings[25]);
    }
    throw new UnsupportedOperationException(strings[1]);
  }

  /**
   * The messages and names used by this class, decoded at class load.
   */
  private static final String[] strings;

  static {
    // Holds 34 entries; the two blocks below must together yield that many chunks or the index
    // runs past the end.
    String[] decoded = new String[34];
    int count = 0;

    // First block: length-prefixed chunks, the first chunk being 34 characters long
    String data = "";
    int dataLength = data.length();
    // The first chunk's length is given here as a character constant; every later chunk's length
    // is the character stored just before that chunk.
    int chunkLength = '"';
    int pos = -1;
    while (true) {
      pos++;
      // pos sits on the length character, or at -1 before the first chunk, so pos++ moves onto the
      // chunk itself and substring takes exactly chunkLength characters.
      decoded[count++] = decode(data.substring(pos, pos + chunkLength), 250);
      pos += chunkLength;
      if (pos >= dataLength) {
        break;
      }
      // After the chunk, pos points at the next length character, which sets the size of the next
      // chunk.
      chunkLength = data.charAt(pos);
    }

    // Second block: the first chunk is 22 characters long
    data = "";
    dataLength = data.length();
    chunkLength = '\u0016';
    pos = -1;
    while (true) {
      pos++;
      // Same layout as the first block, but decoded with a different seed.
      decoded[count++] = decode(data.substring(pos, pos + chunkLength), 117);
      pos += chunkLength;
      if (pos >= dataLength) {
        break;
      }
      chunkLength = data.charAt(pos);
    }

    // The table is assigned only after both blocks are decoded, because debug and className are
    // read from it next.
    strings = decoded;
    debug = Debug.getInstance(strings[5]);
    className = strings[33];
  }

  /**
   * XORs every character of the chunk with the seed and a key repeating every seven characters.
   */
  private static String decode(String chunk, int seed) {
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      // The key repeats every seven characters, so a character at index 8 uses the same mask as
      // the one at index 1.
      switch (index % 7) {
        case 0:
          mask = 255;
          break;
        case 1:
          mask = 163;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 193;
          break;
        case 4:
          mask = 239;
          break;
        case 5:
          mask = 191;
          break;
        default:
          mask = 153;
          break;
      }
      // XOR with the seed and mask combined, so applying the same seed and key again restores the
      // input.
      chars[index] = (char) (chars[index] ^ (seed ^ mask));
      index++;
    } while (index < chars.length);
    // Interned so that equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
