package com.ibm.crypto.hdwrCCA.provider;

/**
 * Results of RACF's native putRecords; no Java code reads them.
 */
public class RACFResults {
}
