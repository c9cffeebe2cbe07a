/*
 * Produces and checks 64-byte key labels. generateLabel fills a space-filled buffer with the
 * decimal digits of 24 random bytes, stamps a fixed seven-byte prefix and separators, and returns
 * it as a Latin-1 string. isValid accepts only 64-byte arrays whose first byte lies above the
 * space byte of the given EBCDIC or Latin-1 charset. padLabel right-pads shorter arrays with that
 * charset's space byte. The static initializer must build the messages table first, since it
 * supplies the trace names, the random algorithm and provider, and the exception texts; every
 * trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

public final class LabelUtils
{
    /**
     * Null when tracing is off; every use below is guarded by a null check.
     */
    private static Debug debug;
    private static String className;
    private static final String[] messages;
    /**
     * Created only when debug is non-null, and used only inside debug-guarded blocks to render
     * label bytes.
     */
    private static BufferEncoder encoder;
 
    static
    {
	/* decode the packed message table */
	String[] decoded = new String[19];
	int count = 0;
	String packed = "";
	int packedLength = packed.length();
	char segmentLength = '\f';
	int index = -1;
	// Key for the first block; each character is XORed with this key combined with a position
	// mask, and the second block switches to its own key.
	int key = 104;
	boolean secondBlock = false;
	while (true)
	{
	    index++;
	    char[] chars = packed.substring(index, index + segmentLength).toCharArray();
	    int pos = 0;
	    do
	    {
		int mask;
		// The mask repeats every seven characters, so positions 0 and 7 of a segment share mask
		// 142.
		switch (pos % 7)
		{
		case 0:
		    mask = 142;
		    break;
		case 1:
		    mask = 107;
		    break;
		case 2:
		    mask = 214;
		    break;
		case 3:
		    mask = 1;
		    break;
		case 4:
		    mask = 237;
		    break;
		case 5:
		    mask = 19;
		    break;
		default:
		    mask = 5;
		    break;
		}
		chars[pos] = (char) (chars[pos] ^ (key ^ mask));
		pos++;
	    }
	    while (pos < chars.length);
	    decoded[count++] = new String(chars).intern();
	    // Steps past the segment; the character after it, if any, gives the next segment's length,
	    // and the increment at the top of the loop steps over that length character.
	    index += segmentLength;
	    if (index < packedLength)
	    {
		segmentLength = packed.charAt(index);
		continue;
	    }
	    // Once the first block runs out, the same loop decodes a second block with its own
	    // starting length and key, then stops.
	    if (secondBlock)
		break;
	    packed = "";
	    packedLength = packed.length();
	    segmentLength = '\u0017';
	    index = -1;
	    key = 224;
	    secondBlock = true;
	}
	messages = decoded;
	debug = Debug.getInstance(messages[4]);
	className = messages[6];
	encoder = debug != null ? new BufferEncoder() : null;
    }

    protected static String generateLabel()
    {
	byte[] workingLabel = new byte[64];
	byte[] rawHash = new byte[24];
	byte[] hexHash;
	int hashLength;

	if (debug != null)
	    debug.entry(8192L, className, messages[0]);

	java.security.SecureRandom rng = null;

	try
	{
	    // Algorithm and provider names come from the message table; either lookup failure is
	    // traced and falls back to the default SecureRandom below.
	    rng = java.security.SecureRandom.getInstance(messages[18], messages[12]);
	}
	catch (NoSuchAlgorithmException nsae)
	{
	    if (debug != null)
		debug.exception(8192L, className, messages[0], nsae);
	    rng = null;
	}
	catch (NoSuchProviderException nspe)
	{
	    if (debug != null)
		debug.exception(8192L, className, messages[0], nspe);
	    rng = null;
	}
	if (rng != null)
	    rng.nextBytes(rawHash);
	else
	{
	    rng = new java.security.SecureRandom();
	    rng.nextBytes(rawHash);
	}
	// Treats the 24 bytes as one unsigned value and writes it in decimal, so the digit count
	// varies with the value; a 192-bit number has at most 58 digits.
	hexHash = (new BigInteger(1, rawHash)).toString().getBytes(ByteUtils.latin1Charset);
	hashLength = hexHash.length;
	// The cap keeps at least the last two bytes as spaces.
	if (hashLength > 62)
	    hashLength = 62;

	/* set the label to all spaces first */
	Arrays.fill(workingLabel, (byte) 0x20);
	/* copy the decimal digits of the random value into the space */
	System.arraycopy(hexHash, 0, workingLabel, 0, hashLength);
	/* fixed label prefix */
	workingLabel[0] = 0x49;
	workingLabel[1] = 0x42;
	workingLabel[2] = 0x4D;
	workingLabel[3] = 0x34;
	workingLabel[4] = 0x37;
	workingLabel[5] = 0x35;
	workingLabel[6] = 0x38;
	/* every ninth byte becomes a '.' separator, or a space at the very end */
	for (int i = 8; i < hashLength; i += 9)
	{
	    // Separators land at 8, 17, 26 and so on below the digit count; with 58 digits, bytes 8
	    // through 53 become dots, while one that falls on the last digit, as at 53 with 54 digits,
	    // becomes a space.
	    if (i == hashLength - 1)
		workingLabel[i] = 0x20;
	    else
		workingLabel[i] = 0x2e;
	}

	if (debug != null)
	    debug.exit(8192L, className, messages[0], workingLabel);

	// Always 64 characters: prefix, digits, separators, then trailing spaces.
	return new String(workingLabel, ByteUtils.latin1Charset);
    }

    /**
     * Returns true only for a 64-byte array whose first unsigned byte is above 0x40 for EBCDIC, or
     * above 0x20 and not 0xFF for Latin-1; any other charset gives false, so a Latin-1 label
     * starting 0x49 passes while one starting with a space fails.
     */
    protected static boolean isValid(byte[] candidateLabel, Charset charset)
    {
	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, className, messages[1], messages[5] + charset.displayName() + messages[11] + encoder.encodeBuffer(candidateLabel));
	}
	
	/* All labels must be non-null. */
	if (candidateLabel == null)
	{
	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[15]);
		debug.exit(Debug.TYPE_PUBLIC, className, messages[1], false);
	    }
	    return false;
	}
	/* All labels must be 64 bytes long. */
	if (candidateLabel.length != 64)
	{
	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[8] + candidateLabel.length + messages[3]);
		debug.exit(Debug.TYPE_PUBLIC, className, messages[1], false);
	    }
	    return false;
	}
	/* If this label is in use to tag an EBCDIC key token, */
	/* then the starting byte has to be above the EBCDIC space (0x40). */
	if (charset.equals(ByteUtils.ebcdicCharset) && (candidateLabel[0] & 0xFF) > 0x40)
	{
	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[9] + charset.displayName());
		debug.exit(Debug.TYPE_PUBLIC, className, messages[1], true);
	    }
	    return true;
	}
	/* If this label is in use to tag an ASCII key token, */
	/* then the starting byte has to be above the ASCII space (0x20). */
	if (charset.equals(ByteUtils.latin1Charset) && (candidateLabel[0] & 0xFF) > 0x20 && (candidateLabel[0] & 0xFF) != 0xFF)
	{
	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[9] + charset.displayName());
		debug.exit(Debug.TYPE_PUBLIC, className, messages[1], true);
	    }
	    return true;
	}
	if (debug != null)
	{
	    debug.text(Debug.TYPE_PUBLIC, className, messages[1], messages[14] + charset.displayName() + messages[2]);
	    debug.exit(Debug.TYPE_PUBLIC, className, messages[1], false);
	}

	return false;
    }
    
    /**
     * Each successful call returns a new 64-byte array, leaving the caller's array unchanged. An
     * exact-length input is cloned. A shorter one is copied left-aligned over the charset's space
     * byte, so a 10-byte Latin-1 label gets 0x20 in bytes 10 to 63. A longer one, or a short one
     * in any charset other than EBCDIC or Latin-1, throws RuntimeException.
     */
    protected static byte[] padLabel(byte[] padMe, Charset charset)
    {
	byte[] workingBuffer;

	if (debug != null)
	{
	    debug.entry(Debug.TYPE_PUBLIC, className, messages[13], padMe);
	}

	if (padMe.length == 64)
	{
	    workingBuffer = padMe.clone();

	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[13], messages[7]);
		debug.exit(Debug.TYPE_PUBLIC, className, messages[13], padMe);
	    }
	    return workingBuffer;
	}

	if (padMe.length < 64)
	{
	    workingBuffer = new byte[64];

	    if (charset.equals(ByteUtils.ebcdicCharset))
	    {
		Arrays.fill(workingBuffer, (byte) 0x40);
	    }
	    else if (charset.equals(ByteUtils.latin1Charset))
	    {
		Arrays.fill(workingBuffer, (byte) 0x20);
	    }
	    else
	    {
		RuntimeException re = new RuntimeException(messages[17]);
		if (debug != null)
		{
		    debug.exception(Debug.TYPE_PUBLIC, className, messages[13], re);
		    debug.exit(Debug.TYPE_PUBLIC, className, messages[13]);
		}
		throw re;
	    }

	    System.arraycopy(padMe, 0, workingBuffer, 0, padMe.length);

	    if (debug != null)
	    {
		debug.text(Debug.TYPE_PUBLIC, className, messages[13], messages[10]);
		debug.exit(Debug.TYPE_PUBLIC, className, messages[13], workingBuffer);
	    }
	    return workingBuffer;
	}

	/* padMe is longer than 64 bytes. */
	RuntimeException re = new RuntimeException(messages[16]);
	if (debug != null)
	{
	    debug.exception(Debug.TYPE_PUBLIC, className, messages[13], re);
	    debug.exit(Debug.TYPE_PUBLIC, className, messages[13]);
	}
	throw re;
    }
}
