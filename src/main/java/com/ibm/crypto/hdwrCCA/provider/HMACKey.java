package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class HMACKey implements SecretKey
{
	private static final long serialVersionUID = -7066594197346167064L;

	private static final Debug debug;

	private static final String className;

	private final String algorithm;

	private final String keyType;

	private byte[] ckdsLabel;

	private static final String[] strings;

	static
	{
		// The string table is kept in two packed, length-prefixed, XOR-masked
		// blocks, each with its own key.
		String[] decoded = new String[23];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int entryLength = '\u000e';
		int pos = -1;
		int key = 101;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] buffer = packed.substring(pos, pos + entryLength).toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 7)
				{
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 247;
					break;
				case 3:
					mask = 29;
					break;
				case 4:
					mask = 144;
					break;
				case 5:
					mask = 124;
					break;
				default:
					mask = 243;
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
			pos = -1;
			key = 170;
			lastBlock = true;
		}
		strings = decoded;

		debug = Debug.getInstance(strings[21]);
		className = strings[12];
	}

	private HMACKey(String algorithm, String keyType, byte[] ckdsLabel)
			throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[4], new Object[] {
					algorithm, keyType, ckdsLabel });

		if (!strings[22].equals(keyType))
		{
			InvalidKeyException ike = new InvalidKeyException(strings[8]);
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ike);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
			}
			throw (ike);
		}

		if (null == ckdsLabel || 0 == ckdsLabel.length)
		{
			InvalidKeyException ike = new InvalidKeyException(strings[16]);
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ike);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
			}
			throw (ike);
		}

		this.algorithm = algorithm;
		this.keyType = keyType;
		this.ckdsLabel = LabelUtils.padLabel(ckdsLabel,
				ByteUtils.ebcdicCharset);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);

		return;
	}

	static HMACKey create(String algorithm, String ckdsLabel)
			throws InvalidKeyException
	{
		return new HMACKey(algorithm, strings[22], ckdsLabel
				.getBytes(ByteUtils.ebcdicCharset));
	}

	@Override
	public byte[] getEncoded()
	{
		byte[] ret = null;

		if (strings[22].equals(keyType))
		{
			ret = (byte[]) ckdsLabel.clone();
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[7], ret);

		return (ret);
	}

	public String getLabelString() throws InvalidKeyException
	{
		String ret = null;

		if (!strings[22].equals(keyType))
		{
			InvalidKeyException ike = new InvalidKeyException(strings[17]);
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[0], ike);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
			}
			throw (ike);
		}

		ret = new String(ckdsLabel, ByteUtils.ebcdicCharset);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[0], ret);

		return (ret);
	}

	@Override
	public String getAlgorithm()
	{
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[19], algorithm);

		return (algorithm);
	}

	@Override
	public String getFormat()
	{
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[5], keyType);

		return (keyType);
	}

	public void deleteCKDSEntry() throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);

		SymmetricKeyUtils.deleteCKDSEntry(this);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[6]);

		return;
	}

	@Override
	public int hashCode()
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);

		int ret = 0;

		byte[] encoded = getEncoded();

		for (int i = 1; i < encoded.length; i++)
		{
			ret += encoded[i] * i;
		}

		ret ^= algorithm.toUpperCase().hashCode();

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[1], ret);

		return (ret);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3], obj);

		if (this == obj)
		{
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[13], true);

			return (true);
		}
		if (!(obj instanceof HMACKey))
		{
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[14], false);

			return (false);
		}
		if (!((HMACKey) obj).getAlgorithm().equalsIgnoreCase(algorithm))
		{
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[9], false);

			return (false);
		}
		if (!((HMACKey) obj).getFormat().equals(keyType))
		{
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[20], false);

			return (false);
		}

		byte[] thisEncoded = null;
		byte[] objEncoded = null;

		try
		{
			thisEncoded = getEncoded();
		}
		catch (Exception e)
		{
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[18], false);
			}
			return (false);
		}

		try
		{
			objEncoded = ((HMACKey) obj).getEncoded();
		}
		catch (Exception e)
		{
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[10], e);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[10], false);
			}
			return (false);
		}

		boolean ret = Arrays.equals(thisEncoded, objEncoded);

		Arrays.fill(thisEncoded, (byte) 0x00);

		Arrays.fill(objEncoded, (byte) 0x00);

		return (ret);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINER, className, strings[2], ois);

		ois.defaultReadObject();

		if (strings[22].equals(keyType))
		{
			ckdsLabel = (byte[]) ckdsLabel.clone();
		}
		else
		{
			InvalidObjectException ioe = new InvalidObjectException(strings[11]);
			if (debug != null)
			{
				debug.exception(Debug.TYPE_FINER, className, strings[2], ioe);
				debug.exit(Debug.TYPE_FINER, className, strings[2]);
			}
			throw (ioe);
		}

		if (debug != null)
			debug.exit(Debug.TYPE_FINER, className, strings[2]);

		return;
	}

	@Override
	protected void finalize()
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);

		if (null != ckdsLabel)
		{
			Arrays.fill(ckdsLabel, (byte) 0x00);
			ckdsLabel = null;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);

		return;
	}
}
