/*
 * Holds and checks the settings for a key derivation: a key size between 56 and 2048, optional
 * shared info, and an optional key type, label, key usage and flag. The two shorter constructors
 * pass nulls and false to the six-argument constructor, which makes every check. Any failed check
 * throws an IllegalArgumentException, logged first when the static debug handle is not null.
 * Shared info is cloned on the way in and on the way out, so callers never hold the stored array.
 * The static initializer builds the message table and the debug handle once, before any
 * constructor can run.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

public class KDFParameterSpec
        implements AlgorithmParameterSpec {
    /**
     * Inclusive bounds for keySize: 56 and 2048 pass, 55 and 2049 fail.
     */
    private static final int MIN_KEY_SIZE = 56;
    private static final int MAX_KEY_SIZE = 2048;
    /**
     * Inclusive bounds on the shared-info length in bytes; the maximum also caps the label length
     * in characters.
     */
    private static final int MIN_SHARED_INFO_LENGTH = 8;
    private static final int MAX_SHARED_INFO_LENGTH = 64;
    private final int keySize;
    /**
     * A private copy of the caller's array, or null when none was given.
     */
    private final byte[] sharedInfo;
    private final SymmetricKeyConstants.KeyType keyType;
    private final String ckdsLabel;
    private final SymmetricKeyConstants.KeyUsage keyUsage;
    /**
     * The only field that is not final; each successful constructor call sets it.
     */
    private boolean noCvKEK = false;
    /**
     * Null when debugging is off, so every method checks it before logging.
     */
    private static Debug debug;
    private static String className;
    /**
     * Set once by the static initializer; the methods below pick entries by index for their debug
     * labels and exception messages.
     */
    private static final String[] messages;

    // Decodes the message table from two length-prefixed, XOR-masked blocks.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // The first chunk's length comes from this starting value; each later chunk's length is
        // read from the character just before that chunk.
        int chunkLength = '$';
        int offset = -1;
        int key = 198;
        boolean lastBlock = false;
        while (true) {
            // Moves the offset past the length character before each substring, which is why the
            // offset starts at -1.
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask repeats every seven positions and is combined with the block key, so
                // equal characters at different positions are changed differently.
                switch (pos % 7) {
                    case 0:
                        mask = 173;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 157;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 168;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // More chunks remain in this block, so read the next length and go on.
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own first length and key; lastBlock ends the
            // loop once that block is done.
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '-';
            offset = -1;
            key = 4;
            lastBlock = true;
        }
        messages = decoded;
        // Entries 1 and 4 set the debug handle and the class name that every later log call uses.
        debug = Debug.getInstance(decoded[1]);
        className = decoded[4];
    }

    /**
     * No key type, label or usage and the flag false, so only the size and shared-info checks can
     * fail.
     */
    public KDFParameterSpec(final int keySize, final byte[] sharedInfo) {
        this(keySize, sharedInfo, null, null, null, false);
    }

    public KDFParameterSpec(final int keySize, final byte[] sharedInfo, final SymmetricKeyConstants.KeyType keyType, final String ckdsLabel,
            final SymmetricKeyConstants.KeyUsage keyUsage) {
        this(keySize, sharedInfo, keyType, ckdsLabel, keyUsage, false);
    }

    public KDFParameterSpec(final int keySize, final byte[] sharedInfo, final SymmetricKeyConstants.KeyType keyType, final String ckdsLabel,
            final SymmetricKeyConstants.KeyUsage keyUsage, final boolean noCvKEK) {
        byte[] sharedInfoCopy = null;
        if (debug != null) {
            final Object[] debugArgs = { keySize, sharedInfo, keyType, ckdsLabel, keyUsage, noCvKEK };
            debug.entry(Debug.TYPE_FINE, className,  messages[11], debugArgs);
        }
        // The size is checked first; for example, 48 throws from the else branch even when every
        // other argument is valid.
        if (keySize >= MIN_KEY_SIZE && keySize <= MAX_KEY_SIZE) {
            if (sharedInfo != null) {
                // The clone is what gets checked and stored, so later changes to the caller's
                // array have no effect here. A null sharedInfo skips the length check and stays
                // null.
                sharedInfoCopy = sharedInfo.clone();
                if (sharedInfoCopy.length < MIN_SHARED_INFO_LENGTH || sharedInfoCopy.length > MAX_SHARED_INFO_LENGTH) {
                    final IllegalArgumentException IAE = new IllegalArgumentException(messages[8]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                        debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
                    }
                    throw KDFParameterSpec.wrapException(IAE);
                }
            }
            // CLEAR is rejected outright; a null keyType passes this check.
            if (keyType == SymmetricKeyConstants.KeyType.CLEAR) {
                final IllegalArgumentException IAE = new IllegalArgumentException(messages[0]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                    debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
                }
                throw KDFParameterSpec.wrapException(IAE);
            }
            // For example, a 64-character label passes and a 65-character one fails; a null label
            // passes.
            if (ckdsLabel != null && ckdsLabel.length() > MAX_SHARED_INFO_LENGTH) {
                final IllegalArgumentException IAE = new IllegalArgumentException(messages[14]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                    debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
                }
                throw KDFParameterSpec.wrapException(IAE);
            }
            // A non-null usage must be one of the supported usages; null passes.
            if (keyUsage != null && !SymmetricKeyConstants.KeyUsage.supportedUsages().contains(keyUsage)) {
                final IllegalArgumentException IAE = new IllegalArgumentException(messages[5 ]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                    debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
                }
                throw KDFParameterSpec.wrapException(IAE);
            }
            // The flag needs both an importer or exporter usage and the CKDS key type; for
            // example, the flag with a null usage fails at the first of these checks.
            if (true == noCvKEK) {
                if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_IMPORTER && keyUsage != SymmetricKeyConstants.KeyUsage.OP_EXPORTER) {
                    final IllegalArgumentException IAE = new IllegalArgumentException(messages[2]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                        debug.exit(Debug.TYPE_FINE, className,  messages[11]);
                    }
                    throw KDFParameterSpec.wrapException(IAE);
                }
                if (keyType != SymmetricKeyConstants.KeyType.CKDS) {
                    final IllegalArgumentException IAE = new IllegalArgumentException(messages[13]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                        debug.exit(Debug.TYPE_FINE, className,  messages[11]);
                    }
                    throw KDFParameterSpec.wrapException(IAE);
                }
            }
            // Fields are set only after every check has passed, so a failed call leaves no object
            // behind.
            this.keySize = keySize;
            this.sharedInfo = sharedInfoCopy;
            this.keyType = keyType;
            this.ckdsLabel = ckdsLabel;
            this.keyUsage = keyUsage;
            this.noCvKEK = noCvKEK;
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
            }
        } else {
            final IllegalArgumentException IAE = new IllegalArgumentException(messages[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,  messages[11], IAE);
                debug.exit(Debug.TYPE_PUBLIC, className,  messages[11]);
            }
            throw KDFParameterSpec.wrapException(IAE);
        }
    }

    /**
     * Logs the value on exit when debugging is on, then returns it.
     */
    public int getKeySize() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[15], keySize);
        }
        return this.keySize;
    }

    /**
     * Returns a fresh clone on each call, or null when no shared info was given, so changes to the
     * result never reach this instance.
     */
    public byte[] getSharedInfo() {
        byte[] sharedInfoCopy = null;
        if (sharedInfo != null) {
            sharedInfoCopy = sharedInfo.clone();
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[9], sharedInfoCopy);
        }
        return sharedInfoCopy;
    }

    public SymmetricKeyConstants.KeyType getKeyType() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[3], keyType);
        }
        return keyType;

    }

    public String getCKDSLabel() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[10], ckdsLabel);
        }
        return ckdsLabel;

    }

    public SymmetricKeyConstants.KeyUsage getKeyUsage() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[7], keyUsage);
        }
        return keyUsage;

    }

    public boolean getNoCvKEK() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  messages[12], noCvKEK);
        }
        return noCvKEK;

    }

    /**
     * Returns its argument unchanged, so the exception thrown is the one built at each check.
     */
    private static IllegalArgumentException wrapException(final IllegalArgumentException IAE) {
        return IAE;
    }
}
