package com.ibm.crypto.hdwrCCA.provider;

/**
 * Whether a SHA family runs in hardware here.
 */
abstract class AbstractFullHardwareSHA {

    /** Nothing here accelerates SHA in hardware. */
    static boolean isSupportedByHardware(String family) {
        return false;
    }
}
