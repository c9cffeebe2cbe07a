/*
 * Holds a password and an algorithm name as a key specification, with optional debug tracing
 * around each public call. The constructor rejects a null or empty value for either argument and
 * stores its own copies of both. The getters hand out fresh copies, so callers cannot change the
 * stored values. The finalizer overwrites the password array before the object is reclaimed.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec implements KeySpec {

    private static Debug debugLogger;
    private static String debugSource;
    private static final String[] messages;

    private char[] password;

    private String algorithm;

    static {
        // Seven slots are filled: messages[0] names the Debug instance, messages[6] is the trace
        // source, and the others serve as method names and error texts.
        String[] tmp_mssgs = new String[7];

        // Decodes the obfuscated message table: two encoded strings, each a run of
        // segments whose length is given by the character that follows the previous one.
        {
            int arr_index = 0;
            int str_index = -1;
            char str_seg_len = '\t';
            int key = 246;
            boolean last_batch = false;

            String segments = "";
            int record_count = "".length();

            for (;;) {
                str_index++;
                char[] char_list = segments.substring(str_index,
                        str_index + str_seg_len).toCharArray();
                int i = 0;
                do {
                    // Each character is XORed with the current key combined with one of seven
                    // constants, chosen by its position modulo 7.
                    char_list[i] = (char) (char_list[i] ^ (key ^ (i % 7 < 1 ? 148
                            : i % 7 < 2 ? 215
                                    : i % 7 < 3 ? 182
                                            : i % 7 < 4 ? 193
                                                    : i % 7 < 5 ? 57
                                                            : i % 7 < 6 ? 107
                                                                    : 180)));
                    i++;
                } while (i < char_list.length);

                tmp_mssgs[arr_index++] = new String(char_list).intern();
                // Moves past the segment just read; if data remains, the character at that
                // position gives the next segment's length.
                if ((str_index += str_seg_len) < record_count) {
                    str_seg_len = segments.charAt(str_index);
                    continue;
                }
                if (last_batch)
                    break;
                // After the first packed string is used up, a second pass starts over with another
                // string, key and first-segment length; the second exhaustion ends the loop.
                last_batch = true;
                segments = "";
                record_count = "".length();
                str_seg_len = '\f';
                str_index = -1;
                key = 71;
            }
            messages = tmp_mssgs;

            // Debug.getInstance may yield null, so every trace call in this class is guarded by a
            // null check.
            debugLogger = Debug.getInstance(messages[0]);
            debugSource = messages[6];
        }
    }

    public PKCS5KeySpec(char[] password, String algorithm) {
        if (debugLogger != null)
            debugLogger.entry(Debug.TYPE_PUBLIC, debugSource, messages[5],
                    password, algorithm);

        if (password == null || password.length == 0) {
            if (debugLogger != null)
                debugLogger.text(Debug.TYPE_PUBLIC, debugSource, messages[5],
                        messages[3]);
            throw new IllegalArgumentException(messages[3]);
        }

        // Cloned so that later changes to, or clearing of, the caller's array do not alter this
        // spec.
        this.password = ((char[]) password.clone());
        if ((algorithm == null) || (algorithm.length() == 0)) {
            if (debugLogger != null)
                debugLogger.text(Debug.TYPE_PUBLIC, debugSource, messages[5],
                        messages[4]);
            throw new IllegalArgumentException(messages[4]);
        }

        this.algorithm = new String(algorithm);

        if (debugLogger != null)
            debugLogger.exit(Debug.TYPE_PUBLIC, debugSource, messages[5]);
    }

    /**
     * Each call returns a new clone, so a caller may clear its copy without wiping the stored
     * password; the trace output receives a separate clone.
     */
    public final char[] getPassword() {
        if (debugLogger != null) {
            debugLogger.entry(Debug.TYPE_PUBLIC, debugSource, messages[1]);

            debugLogger.exit(Debug.TYPE_PUBLIC, debugSource, messages[1],
                    this.password.clone());
        }

        return this.password.clone();
    }

    public final String getAlgorithm() {
        if (debugLogger != null) {
            debugLogger.entry(Debug.TYPE_PUBLIC, debugSource, messages[1]);

            debugLogger.exit(Debug.TYPE_PUBLIC, debugSource, messages[1],
                    new String(this.algorithm));
        }

        return new String(this.algorithm);
    }

    @Override
    protected void finalize() {
        if (debugLogger != null) {
            debugLogger.entry(Debug.TYPE_PUBLIC, debugSource, messages[2]);

            debugLogger.exit(Debug.TYPE_PUBLIC, debugSource, messages[2]);
        }

        // The password is null when the constructor threw before storing it, or after an earlier
        // run of this method.
        if (this.password != null) {
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }
}
