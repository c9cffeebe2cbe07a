/*
 * An unchecked exception carrying a failed card verb's message, with its return and reason codes
 * read back through the two getters. KeyPairUtils.check throws it for any non-zero return code.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * A card verb that failed: its return and reason codes.
 */
public class JCECCARuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int returnCode;
    private final int reasonCode;

    public JCECCARuntimeException(int type, String service, String message,
                                  int returnCode, int reasonCode) {
        super(message);
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
