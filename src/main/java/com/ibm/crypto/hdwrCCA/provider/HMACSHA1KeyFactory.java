/*
 * Supplies a secret key factory whose algorithm name, debug category and class name come from a
 * string table built once at class load; the constructor passes that name to the base class and,
 * when debugging is on, logs an exit trace.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class HMACSHA1KeyFactory extends SecretKeyFactoryBase
{
	private static final Debug debug;

	private static final String className;

	private static final String algorithm;

	private static final String[] strings;

	static
	{
		// The string table is kept in two packed, length-prefixed, XOR-masked
		// blocks, each with its own key.
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first entry's length is set here; each later length is read from the character
		// just after the previous entry.
		int entryLength = '\b';
		int pos = -1;
		int key = 12;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] buffer = packed.substring(pos, pos + entryLength).toCharArray();
			int i = 0;
			do
			{
				int mask;
				// The mask is the block key XORed with a value chosen by position modulo 7, so it
				// repeats every seven characters.
				switch (i % 7)
				{
				case 0:
					mask = 223;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 93;
					break;
				case 3:
					mask = 118;
					break;
				case 4:
					mask = 161;
					break;
				case 5:
					mask = 114;
					break;
				default:
					mask = 41;
					break;
				}
				buffer[i] = (char) (buffer[i] ^ (key ^ mask));
				i++;
			}
			while (i < buffer.length);

			decoded[count++] = new String(buffer).intern();

			pos += entryLength;
			if (pos < packedLength)
			{
				entryLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			packed = "";
			packedLength = packed.length();
			entryLength = '\t';
			// Starting at -1 works because the loop increments pos before reading, so the next
			// block begins at index 0.
			pos = -1;
			key = 64;
			lastBlock = true;
		}
		strings = decoded;

		// These fields are assigned only after decoding ends, since each reads the finished table.
		algorithm = strings[0];
		debug = Debug.getInstance(strings[2]);
		className = strings[3];
	}

	public HMACSHA1KeyFactory()
	{
		super(algorithm);

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, className, strings[1]);

		return;
	}
}
