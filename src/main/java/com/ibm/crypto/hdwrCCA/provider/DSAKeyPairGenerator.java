package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    private int keySize = 512;
    java.security.SecureRandom random = null;
    private DSAParameterSpec paramSpec;
    private DSAKeyHWAttributes attributes = null;
    private byte[] labelBytes;
    private static Debug debug;
    private static String debugName;
    private static final String[] strings;
    
    static {
        final String[] decoded = new String[16];
        int count = 0;
        // two packed blocks of length-prefixed chunks, each masked with its own key
        String packed = "";
        int packedLength = "".length();
        char chunkLength = 'T';
        int position = -1;
        int key = 184;
        boolean lastBlock = false;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 153;
                        break;
                    case 1:
                        mask = 153;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 161;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 139;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u000f';
            position = -1;
            key = 100;
            lastBlock = true;
        }
        strings = decoded;
        DSAKeyPairGenerator.debug = Debug.getInstance(strings[8]);
        DSAKeyPairGenerator.debugName = strings[1];
    }
    
    public DSAKeyPairGenerator() {
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[12]);
            DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[12]);
        }
    }
    
    @Override
    public void initialize(final AlgorithmParameterSpec algorithmParameterSpec, final java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidParameterException {
        if (DSAKeyPairGenerator.debug != null) {
            final Object[] array = { algorithmParameterSpec, random };
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[6], array);
        }
        validated: {
            if (algorithmParameterSpec instanceof DSAHWKeyParameterSpec) {
                this.paramSpec = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getDSAParamSpec();
                this.attributes = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getAttributes();
                final String labelString = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getLabelString();
                if (labelString != null) {
                    this.labelBytes = labelString.getBytes(ByteUtils.latin1Charset);
                }
                else {
                    this.labelBytes = null;
                }
                this.keySize = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getKeySize();
                if (this.keySize >= 512 && this.keySize <= 1024 && this.keySize % 64 == 0) {
                    break validated;
                }
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[6], DSAKeyPairGenerator.strings[13]);
                }
            }
            else {
                if (algorithmParameterSpec instanceof DSAParameterSpec) {
                    this.paramSpec = (DSAParameterSpec)algorithmParameterSpec;
                    this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
                    this.labelBytes = null;
                    break validated;
                }
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[6], DSAKeyPairGenerator.strings[15]);
                }
                throw new InvalidAlgorithmParameterException(DSAKeyPairGenerator.strings[0]);
            }
            throw new InvalidParameterException(DSAKeyPairGenerator.strings[4]);
        }
        this.random = random;
    }
    
    @Override
    public void initialize(final int keySize, final java.security.SecureRandom random) throws InvalidParameterException {
        if (DSAKeyPairGenerator.debug != null) {
            final Object[] array = { new Integer(keySize), random };
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[6], array);
        }
        // the check applies to the requested size
        if (keySize >= 512 && keySize <= 1024 && keySize % 64 == 0) {
            this.keySize = keySize;
            this.random = random;
            this.paramSpec = null;
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
            this.labelBytes = null;
            return;
        }
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[6], DSAKeyPairGenerator.strings[4]);
        }
        throw new InvalidParameterException(DSAKeyPairGenerator.strings[4]);
    }
    
    @Override
    public KeyPair generateKeyPair() throws InternalError {
        final KeyPairUtils keyPairUtils = new KeyPairUtils();
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[14]);
        }
        if (this.paramSpec == null) {
            this.chooseDefaultParams();
        }
        if (this.attributes == null) {
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        }
        if (this.random == null) {
            this.random = new java.security.SecureRandom();
        }
        try {
            keyPairUtils.initialize(this.paramSpec.getP().bitLength(), this.random, this.attributes, this.labelBytes, this.paramSpec);
        }
        catch (InvalidParameterException exception) {
            if (DSAKeyPairGenerator.debug != null) {
                DSAKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[14], exception);
            }
            throw new InternalError(DSAKeyPairGenerator.strings[7]);
        }
        final KeyPair pair = keyPairUtils.toKeyPair(keyPairUtils.completeKeyToken(keyPairUtils.generateKeyToken((Key)null)));
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[14], pair);
        }
        return pair;
    }
    
    private void chooseDefaultParams() {
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[5]);
        }
        final int keySize = this.keySize;
        if (keySize != 512) {
            if (keySize == 768) {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.hexConstantG, DSAParameterGenerator.hexConstantH, DSAParameterGenerator.hexConstantI);
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[9]);
                }
                return;
            }
            if (keySize != 1024) {
                AlgorithmParameterGenerator instance = null;
                try {
                    instance = AlgorithmParameterGenerator.getInstance(DSAKeyPairGenerator.strings[11]);
                }
                catch (NoSuchAlgorithmException e) {
                    if (DSAKeyPairGenerator.debug != null) {
                        DSAKeyPairGenerator.debug.exception(8192L, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[5], e);
                    }
                    throw new Error();
                }
                instance.init(this.keySize, this.random);
                final AlgorithmParameters parameters = instance.generateParameters();
                try {
                    this.paramSpec = parameters.getParameterSpec(DSAParameterSpec.class);
                }
                catch (InvalidParameterSpecException e) {
                    if (DSAKeyPairGenerator.debug != null) {
                        DSAKeyPairGenerator.debug.exception(8192L, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[5], e);
                    }
                    throw new Error();
                }
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[3]);
                }
                return;
            }
            this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.hexConstantJ, DSAParameterGenerator.hexConstantK, DSAParameterGenerator.hexConstantL);
            if (DSAKeyPairGenerator.debug != null) {
                DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[2]);
            }
        }
        else {
            this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.hexConstantD, DSAParameterGenerator.hexConstantE, DSAParameterGenerator.hexConstantF);
            if (DSAKeyPairGenerator.debug != null) {
                DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugName, DSAKeyPairGenerator.strings[10]);
            }
        }
    }
}
