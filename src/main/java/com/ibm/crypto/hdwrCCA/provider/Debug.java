/*
 * Writes trace lines gated by a system property. getInstance returns a writer only when the
 * property lists the component or "all", and returns null otherwise, so callers must test for null
 * before each trace call. The entry, exit, text and exception methods format their arguments and
 * hand one line to write, which prints it to standard error.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Arrays;

/**
 * Per-component trace writer. Tracing is off unless the system property
 * <code>com.ibm.crypto.hdwrCCA.provider.debug</code> names the component
 * (a comma-separated list, or <code>all</code>); then every call writes one
 * line to <code>System.err</code>.
 */
final class Debug {

    /**
     * A type value appears only in the line's prefix, printed in hex; TYPE_FINER, for example,
     * prints as 0x4.
     */
    static final long TYPE_PUBLIC = 0x1L;
    static final long TYPE_FINE = 0x2L;
    static final long TYPE_FINER = 0x4L;
    static final long TYPE_FINEST = 0x8L;

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    static Debug getInstance(String component) {
        String property = System.getProperty("com.ibm.crypto.hdwrCCA.provider.debug");
        if (property == null || component == null) {
            return null;
        }
        // Each listed name is trimmed, so "cipher, all" matches every component. The property is
        // read anew on each call, and a null property or component returns null before any split.
        for (String name : property.split(",")) {
            if (name.trim().equals("all") || name.trim().equals(component)) {
                return new Debug(component);
            }
        }
        return null;
    }

    void entry(long type, String className, String methodName) {
        write(type, className, methodName, "entry");
    }

    void entry(long type, String className, String methodName, Object argument) {
        write(type, className, methodName, "entry " + format(argument));
    }

    void entry(long type, String className, String methodName, Object first, Object second) {
        write(type, className, methodName, "entry " + format(first) + ", " + format(second));
    }

    void exit(long type, String className, String methodName) {
        write(type, className, methodName, "exit");
    }

    void exit(long type, String className, String methodName, Object result) {
        write(type, className, methodName, "exit " + format(result));
    }

    void text(long type, String className, String methodName, String text) {
        write(type, className, methodName, text);
    }

    void exception(long type, String className, String methodName, Throwable thrown) {
        write(type, className, methodName, "exception " + thrown);
    }

    /**
     * Arrays print element by element instead of as an identity hash, nested ones through
     * deepToString; null prints as "null".
     */
    private static String format(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return String.valueOf(value);
    }

    private void write(long type, String className, String methodName, String text) {
        // For component "cipher" and TYPE_FINE, a line reads "[cipher 0x2] Cls.m: entry ..." with
        // the formatted arguments after the colon.
        System.err.println("[" + component + " 0x" + Long.toHexString(type) + "] "
                + className + "." + methodName + ": " + text);
    }
}
