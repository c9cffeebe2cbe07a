package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A hardware secret key, held either as a clear key, as a key token or as a key label.
 */
public class AESKey implements SecretKey {
	static final long serialVersionUID = -3809229116514182961L;

	private String keyType;

	private byte[] key;

	private byte[] icsfToken;

	private byte[] ckdsLabel;

	private boolean canBeStored = true;

	private byte[] pairedExportedICSFToken;

	private static Debug debug;
	private static String className;

	private static final String strings[];

	// Decodes the string table from two encoded blobs, chunk by chunk.
	static {
		String[] decoded = new String[37];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '0';
		int pos = -1;
		int key = 77;
		boolean secondBlob = false;
		while (true) {
			pos++;
			String chunk = blob.substring(pos, pos + chunkLength);
			char[] ch = chunk.toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 195;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 225;
					break;
				case 3:
					mask = 76;
					break;
				case 4:
					mask = 57;
					break;
				case 5:
					mask = 132;
					break;
				default:
					mask = 176;
					break;
				}
				ch[j] = (char) (ch[j] ^ (key ^ mask));
				j++;
			} while (j < ch.length);
			decoded[count++] = new String(ch).intern();
			if ((pos += chunkLength) < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			chunkLength = '\u000e';
			pos = -1;
			key = 222;
			secondBlob = true;
		}
		strings = decoded;
		debug = Debug.getInstance(decoded[18]);
		className = decoded[11];
	}

	AESKey(byte[] keyBytes) throws InvalidKeyException {
		this(strings[7], keyBytes, null);
	}

	AESKey(String keyType, byte[] keyBytes) throws InvalidKeyException {
		this(keyType, keyBytes, null);
	}

	AESKey(String keyType, byte[] b, byte[] pairedExportedICSFToken) throws InvalidKeyException {
		if (debug != null) {
			Object[] args = {keyType, b, pairedExportedICSFToken};
			debug.entry(Debug.TYPE_PUBLIC, className, strings[28], args);
		}

		if (strings[7].equals(keyType)) {
			if (pairedExportedICSFToken != null) {
				IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[28], ex);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
				}
				throw ex;
			}
			int length = 0;
			if (b != null) {
				length = b.length;
			}
			if ((length != 16) && (length != 24) && (length != 32)) {
				InvalidKeyException ex = new InvalidKeyException(strings[33]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[28], ex);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
				}
				throw ex;
			}
			this.keyType = strings[7];
			this.key = ((byte[])b.clone());
			this.icsfToken = null;
			this.ckdsLabel = null;
			this.canBeStored = true;
			this.pairedExportedICSFToken = null;
		} else if (strings[30].equals(keyType)) {
			if ((null == b) || (0 == b.length)) {
				InvalidKeyException ex = new InvalidKeyException(strings[24]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[28], ex);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
				}
				throw ex;
			}
			this.keyType = strings[30];
			this.key = null;
			this.icsfToken = ((byte[])b.clone());
			this.ckdsLabel = null;
			this.canBeStored = true;
			this.pairedExportedICSFToken = null;
			if (pairedExportedICSFToken != null) {
				this.pairedExportedICSFToken = ((byte[])pairedExportedICSFToken.clone());
			}
		} else if (strings[26].equals(keyType)) {
			if ((null == b) || (0 == b.length)) {
				InvalidKeyException ex = new InvalidKeyException(strings[32]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[28], ex);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
				}
				throw ex;
			}
			this.keyType = strings[26];
			this.key = null;
			this.icsfToken = null;
			this.ckdsLabel = LabelUtils.padLabel(b, ByteUtils.ebcdicCharset);
			this.canBeStored = true;
			this.pairedExportedICSFToken = null;
			if (pairedExportedICSFToken != null) {
				this.pairedExportedICSFToken = ((byte[])pairedExportedICSFToken.clone());
			}
		} else {
			InvalidKeyException ex = new InvalidKeyException(strings[10]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[28], ex);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
			}
			throw ex;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
		}
	}

	static AESKey fromLabel(String label) throws InvalidKeyException {
		return new AESKey(strings[26], label.getBytes(ByteUtils.ebcdicCharset));
	}

	static AESKey fromLabelWithPairedToken(String label, byte[] exportedICSFToken) throws InvalidKeyException {
		return new AESKey(strings[26], label.getBytes(ByteUtils.ebcdicCharset), exportedICSFToken);
	}

	@Override
	public byte[] getEncoded() {
		byte[] toReturn = null;

		if (strings[7].equals(this.keyType)) {
			toReturn = (byte[])this.key.clone();
		} else if (strings[30].equals(this.keyType)) {
			try {
				toReturn = getToken();
			} catch (Exception e) {
				toReturn = null;
			}
		} else if (strings[26].equals(this.keyType)) {
			try {
				toReturn = getLabel();
			} catch (Exception e) {
				toReturn = null;
			}
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[22], toReturn);
		}

		return toReturn;
	}

	public byte[] getToken() throws InvalidKeyException {
		if (!strings[30].equals(this.keyType)) {
			InvalidKeyException ex = new InvalidKeyException(strings[23]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[2], ex);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
			}
			throw ex;
		}
		byte[] toReturn = (byte[])this.icsfToken.clone();

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[2], toReturn);
		}

		return toReturn;
	}

	public byte[] getLabel() throws InvalidKeyException {
		if (!strings[26].equals(this.keyType)) {
			InvalidKeyException ex = new InvalidKeyException(strings[9]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ex);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
			}
			throw ex;
		}
		byte[] toReturn = (byte[])this.ckdsLabel.clone();

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[4], toReturn);
		}

		return toReturn;
	}

	public String getLabelString() throws InvalidKeyException {
		if (!strings[26].equals(this.keyType)) {
			InvalidKeyException ex = new InvalidKeyException(strings[9]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[35], ex);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[35]);
			}
			throw ex;
		}
		String toReturn = new String(this.ckdsLabel, ByteUtils.ebcdicCharset);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[35], toReturn);
		}

		return toReturn;
	}

	public byte[] getPairedExternalToken() {
		byte[] toReturn = null;
		if (this.pairedExportedICSFToken != null) {
			toReturn = (byte[])this.pairedExportedICSFToken.clone();
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[12], toReturn);
		}

		return toReturn;
	}

	@Override
	public String getAlgorithm() {
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[8], strings[20]);
		}
		return strings[20];
	}

	@Override
	public String getFormat() {
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[29], this.keyType);
		}
		return this.keyType;
	}

	protected void setCanBeStored(boolean canBeStored) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[17], Boolean.valueOf(canBeStored));
		}
		this.canBeStored = canBeStored;
	}

	protected boolean getCanBeStored() {
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[6], this.canBeStored);
		}
		return this.canBeStored;
	}

	public void deleteCKDSEntry() throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[36]);
		}
		SymmetricKeyUtils.deleteCKDSEntry(this);
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[36]);
	}

	@Override
	public int hashCode() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
		}
		int sum = 0;
		byte[] encoded = getEncoded();
		for (int i = 1; i < encoded.length; i++) {
			sum += encoded[i] * i;
		}
		sum ^= strings[3].hashCode();
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[1], sum);
		}
		return sum;
	}

	@Override
	public boolean equals(Object obj) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[25], obj);
		}
		if (this == obj) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[27], true);
			}
			return true;
		}

		if (!(obj instanceof AESKey)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[19], false);
			}
			return false;
		}

		if (!((AESKey)obj).getAlgorithm().equalsIgnoreCase(strings[20])) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[34], false);
			}
			return false;
		}
		if (!((AESKey)obj).getFormat().equals(this.keyType)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[21], false);
			}
			return false;
		}

		byte[] encoded1 = null;
		byte[] encoded2 = null;
		try {
			encoded1 = getEncoded();
		}
		catch(Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[13], false);
			}
			return false;
		}
		try {
			encoded2 = ((AESKey)obj).getEncoded();
		}
		catch(Exception e){
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[31], e);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[31], false);
			}
			return false;
		}
		boolean result = Arrays.equals(encoded1, encoded2);
		Arrays.fill(encoded1, (byte)0);
		Arrays.fill(encoded2, (byte)0);
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[16], result);
		return result;
	}

	private void readObject(ObjectInputStream stream)
	    throws IOException, ClassNotFoundException
	{
	    if (debug != null) {
	        debug.entry(8192L, className, strings[5], stream);
	    }
	    stream.defaultReadObject();

	    if (strings[7].equals(this.keyType)) {
	        if (this.pairedExportedICSFToken != null) {
	            InvalidObjectException ex = new InvalidObjectException(strings[0]);
	            if (debug != null) {
	                debug.exception(8192L, className, strings[5], ex);
	                debug.exit(8192L, className, strings[5]);
	            }
	            throw ex;
	        }
	        this.key = ((byte[])this.key.clone());
	        this.icsfToken = null;
	        this.ckdsLabel = null;
	        this.pairedExportedICSFToken = null;
	    } else if (strings[30].equals(this.keyType)) {
	        this.key = null;
	        this.icsfToken = ((byte[])this.icsfToken.clone());
	        this.ckdsLabel = null;
	        if (this.pairedExportedICSFToken != null) {
	            this.pairedExportedICSFToken = ((byte[])this.pairedExportedICSFToken.clone());
	        }
	    } else if (strings[26].equals(this.keyType)) {
	        this.key = null;
	        this.icsfToken = null;
	        this.ckdsLabel = ((byte[])this.ckdsLabel.clone());
	        if (this.pairedExportedICSFToken != null) {
	            this.pairedExportedICSFToken = ((byte[])this.pairedExportedICSFToken.clone());
	        }
	    } else {
	        InvalidObjectException ex = new InvalidObjectException(strings[14]);
	        if (debug != null) {
	            debug.exception(8192L, className, strings[5], ex);
	            debug.exit(8192L, className, strings[5]);
	        }
	        throw ex;
	    }
	    if (debug != null)
	        debug.exit(8192L, className, strings[5]);
	}

	@Override
	protected void finalize() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
		}
		if (this.key != null) {
			Arrays.fill(this.key, (byte)0);
			this.key = null;
		} else if (null != this.icsfToken) {
			Arrays.fill(this.icsfToken, (byte)0);
			this.icsfToken = null;
		} else if (null != this.ckdsLabel) {
			Arrays.fill(this.ckdsLabel, (byte)0);
			this.ckdsLabel = null;
		}
		if (this.pairedExportedICSFToken != null) {
			Arrays.fill(this.pairedExportedICSFToken, (byte)0);
			this.pairedExportedICSFToken = null;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
		}
	}
}
