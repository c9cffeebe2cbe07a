package com.ibm.crypto.hdwrCCA.provider;

import java.util.Base64;

/**
 * Line-wrapped Base64 text of a buffer, for traces and toString output.
 */
class BufferEncoder {

    String encodeBuffer(byte[] buffer) {
        return Base64.getMimeEncoder().encodeToString(buffer);
    }
}
