package com.ibm.crypto.hdwrCCA.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Where a symmetric key lives and what it is used for.
 */
public final class SymmetricKeyConstants {

    private SymmetricKeyConstants() {
    }

    /**
     * Where a symmetric key lives: a record under a label in the key store,
     * a token protected by the card, or clear.
     */
    public enum KeyType {
        CKDS, PROTECTED, CLEAR;

        /**
         * Maps one of CCAAlgorithmParameterSpec's hardware types (CKDS,
         * PROTECTED, CLEAR) to its key type; any other value gives dflt.
         */
        public static KeyType fromHwType(byte hwType, KeyType dflt) {
            switch (hwType) {
                case CCAAlgorithmParameterSpec.CKDS:
                    return CKDS;
                case CCAAlgorithmParameterSpec.PROTECTED:
                    return PROTECTED;
                case CCAAlgorithmParameterSpec.CLEAR:
                    return CLEAR;
                default:
                    return dflt;
            }
        }
    }

    /**
     * The role of a generated or unwrapped key; the OPEX usages ask for an
     * operational key together with an exportable one.
     */
    public enum KeyUsage {
        OP_DATA, OP_CIPHER, OP_EXPORTER, OP_IMPORTER, OPEX_EXPORTER_IMPORTER, OPEX_IMPORTER_EXPORTER;

        private static final Collection<KeyUsage> SUPPORTED =
                Collections.unmodifiableSet(EnumSet.of(OP_DATA, OP_CIPHER, OP_EXPORTER, OP_IMPORTER));

        /** The usages a key can be unwrapped to. */
        public static Collection<KeyUsage> supportedUsages() {
            return SUPPORTED;
        }
    }
}
