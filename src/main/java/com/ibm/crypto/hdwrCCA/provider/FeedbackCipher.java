package com.ibm.crypto.hdwrCCA.provider;

/**
 * A cipher mode that chains its blocks through a feedback register.
 */
interface FeedbackCipher {

    /**
     * Returns the name of the feedback mode.
     */
    String getFeedback();

    /**
     * Puts the feedback register back to the initialization vector.
     */
    void reset();
}
