/*
 * Holds the settings for making an elliptic-curve key pair: a supported curve, a key type byte, a
 * usage byte and an optional label. The curve can be given as a key size, a parameter object, a
 * curve name or explicit curve parts. Each full constructor traces its entry, checks its inputs in
 * a fixed order and throws on the first failure. Only after every check passes does it fill the
 * key size, both curve forms, the label and a new attributes object, so a caller never gets a
 * half-set spec. The getters return these values unchanged, and getParameterSpec hands back
 * whichever curve form the caller asks for.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public class ECHWKeyParameterSpec implements AlgorithmParameterSpec {
    
    /**
     * Bit length of the key: the int constructors store the argument as given, and the other
     * constructors use the field size of the curve.
     */
    private int keySize;
    /**
     * Full curve parameters. They come from the ECNamedCurve lookup, from the caller's own object,
     * or are built from the given curve parts, so this field and genSpec always describe the same
     * curve.
     */
    private ECParameterSpec curveSpec = null;
    /**
     * Named form of the same curve. getParameterSpec returns it when the caller asks for an
     * ECGenParameterSpec.
     */
    private ECGenParameterSpec genSpec = null;
    /**
     * Optional label. Null is allowed, and any value set here has passed the MAX_LABEL_LENGTH
     * check.
     */
    private String label = null;
    /**
     * Type and usage bytes, wrapped together only after both have passed their range checks.
     */
    private ECHWKeyAttributes attributes = null;
    
    /**
     * Uses ECHWKeyAttributes.DEFAULT_USAGE and no label. The default usage still goes through the
     * 3-or-4 check in the full constructor.
     */
    public ECHWKeyParameterSpec(final int curve, final byte type) throws IllegalArgumentException {
    	this(curve, type, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Passes a null label, so the label length check is skipped.
     */
    public ECHWKeyParameterSpec(final int curve, final byte type, final byte usage)
	    throws IllegalArgumentException {
	this(curve, type, usage, null);
    }

    /**
     * Uses the default usage with the caller's label, which must be no longer than
     * MAX_LABEL_LENGTH.
     */
    public ECHWKeyParameterSpec(final int curve, final byte type, final String label)
	    throws IllegalArgumentException {
	this(curve, type, ECHWKeyAttributes.DEFAULT_USAGE, label);
    }

    /**
     * Checks the key size, then the type, then the usage, then the label length. For example, a
     * key size that is not supported together with type 1 fails on the key size, because that
     * check runs first.
     */
    public ECHWKeyParameterSpec(final int curve, final byte type, final byte usage,
	    final String label) throws IllegalArgumentException {
	final Object[] objectArray;
	// Each trace call is guarded by a null check on debug, so no tracing work or boxing is done
	// when the static setup found no trace instance.
	if (ECHWKeyParameterSpec.debug != null) {
	    objectArray = new Object[] { new Integer(curve), new Byte(type),
		    new Byte(usage), label };
	    ECHWKeyParameterSpec.debug
		    .entry(
			    Debug.TYPE_PUBLIC,
			    ECHWKeyParameterSpec.sourceClass,
			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
			    objectArray);
	}

	// Only key sizes that ECNamedCurve reports as supported are accepted.
	// InvalidParameterException is a subclass of IllegalArgumentException, so it still fits the
	// declared throws clause.
	if (!ECNamedCurve.isSupportedKeySize(curve)) {
	    final InvalidParameterException invalidParameterException = new InvalidParameterException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_INVALID_NAMED_CURVE]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				invalidParameterException);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw invalidParameterException;
	}

	// key type must be 0 or 2
	if ((type != 0) && (type != 2)) {
	    // Allowed types are only 0 and 2. For example, a type of 1 or -1 is rejected before usage
	    // or label are looked at.
	    final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_TYPE]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException;
	}

	// key usage must be 3 or 4
	if ((usage != 3) && (usage != 4)) {
	    // Allowed usages are only 3 and 4, which also covers DEFAULT_USAGE when a shorter
	    // constructor passes it in.
	    final IllegalArgumentException illegalArgumentException2 = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_KEY_USAGE]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException2);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException2;
	}

	// A null label skips this check. A label of exactly 64 characters passes, and one of 65 fails.
	if ((label != null) && (label.length() > ECHWKeyParameterSpec.MAX_LABEL_LENGTH)) {
	    final IllegalArgumentException illegalArgumentException3 = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_LABEL_LENGTH]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException3);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException3;
	}

	// The key size is stored as given rather than read back from the curve, so getKeySize returns
	// exactly the number the caller passed.
	keySize = curve;
	curveSpec = ECNamedCurve.getParameterSpecForKeySize(curve);
	// Both curve forms come from the same key size, which keeps curveSpec and genSpec on the same
	// curve.
	genSpec = new ECGenParameterSpec(ECNamedCurve.getCurveNameForKeySize(curve));
	this.label = label;
	attributes = new ECHWKeyAttributes(type, usage);

	if (ECHWKeyParameterSpec.debug != null) {
	    ECHWKeyParameterSpec.debug
		    .exit(Debug.TYPE_PUBLIC, ECHWKeyParameterSpec.sourceClass,
			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	}
    }

    /**
     * Delegates with the default usage. The curve spec must be an ECParameterSpec or an
     * ECGenParameterSpec.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(final T clientSpec,
	    final byte type) throws InvalidParameterSpecException,
	    IllegalArgumentException {
	this(clientSpec, type, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(final T clientSpec,
	    final byte type, final byte usage) throws InvalidParameterSpecException,
	    IllegalArgumentException {
	this(clientSpec, type, usage, null);
    }

    /**
     * Turns the curve spec into both curve forms first, then checks type, usage and label. An
     * unknown curve is therefore reported before a bad type byte.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(final T clientSpec,
	    final byte type, final byte usage, final String label)
	    throws InvalidParameterSpecException, IllegalArgumentException {
	final Object[] objectArray;
	if (ECHWKeyParameterSpec.debug != null) {
	    objectArray = new Object[] { clientSpec, new Byte(type),
		    new Byte(usage), label };
	    ECHWKeyParameterSpec.debug
		    .entry(
			    Debug.TYPE_PUBLIC,
			    ECHWKeyParameterSpec.sourceClass,
			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
			    objectArray);
	}

	// Only these two spec classes, or their subclasses, are understood, and any other spec falls
	// through to the unknown-spec branch.
	if (clientSpec instanceof ECParameterSpec) {
	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.text(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_CURVE_SPEC]);
	    }

	    // Keeps the caller's own parameter object. The lookup below only has to produce a name for
	    // it.
	    curveSpec = (ECParameterSpec) clientSpec;

	    final String name = ECNamedCurve.getCurveName(curveSpec);

	    // A null name means ECNamedCurve does not recognize the given parameters as a supported
	    // named curve.
	    if (name == null) {
		final InvalidParameterSpecException invalidParameterSpecException = new InvalidParameterSpecException(
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNSUPPORTED_CURVE]);

		if (ECHWKeyParameterSpec.debug != null) {
		    ECHWKeyParameterSpec.debug
			    .exception(
				    Debug.TYPE_PUBLIC,
				    ECHWKeyParameterSpec.sourceClass,
				    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				    invalidParameterSpecException);
		    ECHWKeyParameterSpec.debug
			    .exit(
				    Debug.TYPE_PUBLIC,
				    ECHWKeyParameterSpec.sourceClass,
				    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
		}

		throw invalidParameterSpecException;
	    }

	    genSpec = new ECGenParameterSpec(name);
	} else if (clientSpec instanceof ECGenParameterSpec) {
	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.text(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_GEN_SPEC]);
	    }

	    // Keeps the caller's named spec, and the full parameters are looked up from its name.
	    genSpec = (ECGenParameterSpec) clientSpec;
	    curveSpec = ECNamedCurve.getParameterSpecForName(genSpec.getName());

	    // A name the lookup does not know gives null, and null is turned into
	    // InvalidParameterSpecException rather than left as a null field.
	    if (curveSpec == null) {
		final InvalidParameterSpecException invalidParameterSpecException2 = new InvalidParameterSpecException(
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNSUPPORTED_CURVE]);

		if (ECHWKeyParameterSpec.debug != null) {
		    ECHWKeyParameterSpec.debug
			    .exception(
				    Debug.TYPE_PUBLIC,
				    ECHWKeyParameterSpec.sourceClass,
				    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				    invalidParameterSpecException2);
		    ECHWKeyParameterSpec.debug
			    .exit(
				    Debug.TYPE_PUBLIC,
				    ECHWKeyParameterSpec.sourceClass,
				    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
		}

		throw invalidParameterSpecException2;
	    }
	} else {
	    // Reached for any other spec class, and also for a null clientSpec, because instanceof is
	    // false for null.
	    final InvalidParameterSpecException invalidParameterSpecException3 = new InvalidParameterSpecException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNKNOWN_SPEC]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				invalidParameterSpecException3);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw invalidParameterSpecException3;
	}

	// key type must be 0 or 2
	if ((type != 0) && (type != 2)) {
	    final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_TYPE]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException;
	}

	// key usage must be 3 or 4
	if ((usage != 3) && (usage != 4)) {
	    final IllegalArgumentException illegalArgumentException2 = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_KEY_USAGE]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException2);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException2;
	}

	if ((label != null) && (label.length() > ECHWKeyParameterSpec.MAX_LABEL_LENGTH)) {
	    final IllegalArgumentException illegalArgumentException3 = new IllegalArgumentException(
		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_LABEL_LENGTH]);

	    if (ECHWKeyParameterSpec.debug != null) {
		ECHWKeyParameterSpec.debug
			.exception(
				Debug.TYPE_PUBLIC,
				ECHWKeyParameterSpec.sourceClass,
				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
				illegalArgumentException3);
		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
			ECHWKeyParameterSpec.sourceClass,
			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	    }

	    throw illegalArgumentException3;
	}

	// Reads the key size from the curve. For example, a curve over a prime field with a 256-bit
	// modulus gives a keySize of 256.
	keySize = curveSpec.getCurve().getField().getFieldSize();
	this.label = label;
	attributes = new ECHWKeyAttributes(type, usage);

	if (ECHWKeyParameterSpec.debug != null) {
	    ECHWKeyParameterSpec.debug
		    .exit(Debug.TYPE_PUBLIC, ECHWKeyParameterSpec.sourceClass,
			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
	}
    }
    
    /**
     * Delegates with the default usage and no label.
     */
    public ECHWKeyParameterSpec(final String curveName, final byte type)
    	    throws IllegalArgumentException {
    	this(curveName, type, ECHWKeyAttributes.DEFAULT_USAGE);
        }

        public ECHWKeyParameterSpec(final String curveName, final byte type,
    	    final byte usage) throws IllegalArgumentException {
    	this(curveName, type, usage, null);
        }

        /**
         * Checks null, type, usage and label first, and only then looks up the name. With an
         * unknown name and a bad type, the bad type is reported.
         */
        public ECHWKeyParameterSpec(final String curveName, final byte type,
    	    final byte usage, final String label) throws IllegalArgumentException {
    	final Object[] objectArray;
    	if (ECHWKeyParameterSpec.debug != null) {
    	    objectArray = new Object[] { curveName, new Byte(type),
    		    new Byte(usage), label };
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    			    objectArray);
    	}

    	// A null name is rejected with NullPointerException before any other check, so the lookup
    	// below never sees null.
    	if (curveName == null) {
    	    final NullPointerException nullPointerException = new NullPointerException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_NULL_CURVE_NAME]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				nullPointerException);
    		ECHWKeyParameterSpec.debug
    			.exit(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw nullPointerException;
    	}

    	// key type must be 0 or 2
    	if ((type != 0) && (type != 2)) {
    	    final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_TYPE]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException;
    	}

    	// key usage must be 3 or 4
    	if ((usage != 3) && (usage != 4)) {
    	    final IllegalArgumentException illegalArgumentException2 = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_KEY_USAGE]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException2);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException2;
    	}

    	if ((label != null) && (label.length() > ECHWKeyParameterSpec.MAX_LABEL_LENGTH)) {
    	    final IllegalArgumentException illegalArgumentException3 = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_LABEL_LENGTH]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException3);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException3;
    	}

    	// The name is only accepted if ECNamedCurve knows it. An unknown name gives
    	// IllegalArgumentException here, while the spec constructor uses
    	// InvalidParameterSpecException for the same case.
    	curveSpec = ECNamedCurve.getParameterSpecForName(curveName);
    	if (curveSpec == null) {
    	    final IllegalArgumentException exception = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNRECOGNIZED_CURVE]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				exception);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw exception;
    	}

    	keySize = curveSpec.getCurve().getField().getFieldSize();
    	// genSpec keeps the name exactly as the caller spelled it, not a name read back from
    	// curveSpec.
    	genSpec = new ECGenParameterSpec(curveName);
    	this.label = label;
    	attributes = new ECHWKeyAttributes(type, usage);

    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .exit(Debug.TYPE_PUBLIC, ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	}
        }

        /**
         * Explicit curve parts with the default usage.
         */
        public ECHWKeyParameterSpec(final EllipticCurve curve, final ECPoint g,
    	    final BigInteger n, final int h, final byte type)
    	    throws IllegalArgumentException {
    	this(curve, g, n, h, type, ECHWKeyAttributes.DEFAULT_USAGE);
        }

        public ECHWKeyParameterSpec(final EllipticCurve curve, final ECPoint g,
    	    final BigInteger n, final int h, final byte type, final byte usage)
    	    throws IllegalArgumentException {
    	this(curve, g, n, h, type, usage, null);
        }

        /**
         * Builds the parameters from the curve parts and then asks ECNamedCurve for a matching
         * name. Curve parts that are valid but not supported are rejected, even though the
         * ECParameterSpec itself could be built.
         */
        public ECHWKeyParameterSpec(final EllipticCurve curve, final ECPoint g,
    	    final BigInteger n, final int h, final byte type, final byte usage,
    	    final String label) throws IllegalArgumentException {
    	final Object[] objectArray;
    	if (ECHWKeyParameterSpec.debug != null) {
    	    objectArray = new Object[] { curve, g, n, new Integer(h),
    		    new Byte(type), new Byte(usage), label };
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    			    objectArray);
    	}

    	// key type must be 0 or 2
    	if ((type != 0) && (type != 2)) {
    	    final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_TYPE]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException;
    	}

    	// key usage must be 3 or 4
    	if ((usage != 3) && (usage != 4)) {
    	    final IllegalArgumentException illegalArgumentException2 = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_KEY_USAGE]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException2);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException2;
    	}

    	if ((label != null) && (label.length() > ECHWKeyParameterSpec.MAX_LABEL_LENGTH)) {
    	    final IllegalArgumentException illegalArgumentException3 = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_BAD_LABEL_LENGTH]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				illegalArgumentException3);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw illegalArgumentException3;
    	}

    	// The ECParameterSpec constructor does its own checks on these values, such as needing a
    	// positive order n and cofactor h, and fails before the name lookup when they are wrong.
    	curveSpec = new ECParameterSpec(curve, g, n, h);

    	// The name must match one of the curves ECNamedCurve supports. Without a name, no genSpec
    	// can be made and the spec could not be handed back in named form.
    	final String name = ECNamedCurve.getCurveName(curveSpec);
    	if (name == null) {
    	    final IllegalArgumentException exception = new IllegalArgumentException(
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNSUPPORTED_CURVE_SPEC]);

    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exception(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR],
    				exception);
    		ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    			ECHWKeyParameterSpec.sourceClass,
    			ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	    }

    	    throw exception;
    	}

    	genSpec = new ECGenParameterSpec(name);
    	// The field size, in bits, becomes the key size, in the same way as in the constructor
    	// that takes a curve spec.
    	keySize = curveSpec.getCurve().getField().getFieldSize();
    	this.label = label;
    	attributes = new ECHWKeyAttributes(type, usage);

    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .exit(Debug.TYPE_PUBLIC, ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_CONSTRUCTOR]);
    	}
        }

        /**
         * Returns the stored size without working it out again. Outside the int constructors, it
         * matches the field size of curveSpec.
         */
        public int getKeySize() {
    	int n;
    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_KEY_SIZE]);
    	    ECHWKeyParameterSpec.debug.exit(Debug.TYPE_PUBLIC,
    		    ECHWKeyParameterSpec.sourceClass,
    		    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_KEY_SIZE],
    		    keySize);
    	}

    	n = keySize;

    	return n;
        }

        /**
         * Picks the curve form by asking whether the requested class can hold an ECParameterSpec,
         * and only if not, whether it can hold an ECGenParameterSpec.
         */
        public <T extends AlgorithmParameterSpec> T getParameterSpec(final Class<T> clientSpec)
    	    throws InvalidParameterSpecException {
    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_PARAM_SPEC],
    			    clientSpec);
    	}

    	// The ECParameterSpec branch is tested first, so broad requests such as
    	// AlgorithmParameterSpec.class or Object.class return curveSpec. A request for
    	// ECGenParameterSpec.class fails this test and gets genSpec from the next one.
    	if (clientSpec.isAssignableFrom(ECParameterSpec.class)) {
    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exit(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_PARAM_SPEC],
    				clientSpec.cast(curveSpec));
    	    }

    	    return clientSpec.cast(curveSpec);
    	} else if (clientSpec.isAssignableFrom(ECGenParameterSpec.class)) {
    	    if (ECHWKeyParameterSpec.debug != null) {
    		ECHWKeyParameterSpec.debug
    			.exit(
    				Debug.TYPE_PUBLIC,
    				ECHWKeyParameterSpec.sourceClass,
    				ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_PARAM_SPEC],
    				clientSpec.cast(genSpec));
    	    }

    	    return clientSpec.cast(genSpec);
    	}

    	// Reached when the requested class can hold neither curve form, for example an unrelated
    	// spec class.
    	final InvalidParameterSpecException invalidParameterSpecException = new InvalidParameterSpecException(
    		ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.P_ECHW_UNKNOWN_SPEC]);

    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .exception(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_PARAM_SPEC],
    			    invalidParameterSpecException);
    	    ECHWKeyParameterSpec.debug
    		    .exit(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_PARAM_SPEC]);
    	}

    	throw invalidParameterSpecException;
        }

        /**
         * Returns the attributes object built in the constructor, not a copy, so every caller
         * shares the same instance.
         */
        public ECHWKeyAttributes getAttributes() {
    	ECHWKeyAttributes rtnVal;
    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_ATTRIBUTES]);
    	    ECHWKeyParameterSpec.debug
    		    .exit(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_ATTRIBUTES],
    			    attributes);
    	}

    	rtnVal = attributes;

    	return rtnVal;
        }

        /**
         * May return null when the spec was built without a label.
         */
        public String getLabel() {
    	String rtnVal;
    	if (ECHWKeyParameterSpec.debug != null) {
    	    ECHWKeyParameterSpec.debug
    		    .entry(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_LABEL]);
    	    ECHWKeyParameterSpec.debug
    		    .exit(
    			    Debug.TYPE_PUBLIC,
    			    ECHWKeyParameterSpec.sourceClass,
    			    ECHWKeyParameterSpec.messages[ECHWKeyParameterSpec.TRACE_GET_LABEL],
    			    label);
    	}

    	rtnVal = label;

    	return rtnVal;
        }

    /**
     * Trace instance set up once in the static block. Every method checks it for null before
     * tracing.
     */
    private static Debug debug;

    /**
     * Class name passed to every trace call, taken from the message table.
     */
    private static String sourceClass;

    /**
     * Message and trace texts in table order. The constants below are indexes into this array.
     */
    private static final String[] messages;

    /**
     * Positions in messages. The highest index used is 16, which fits the 17 slots filled by the
     * static block.
     */
    private static final int TRACE_CONSTRUCTOR = 0;

    private static final int TRACE_GET_KEY_SIZE = 5;

    private static final int TRACE_GET_LABEL = 4;

    private static final int TRACE_GET_ATTRIBUTES = 13;

    private static final int TRACE_GET_PARAM_SPEC = 0;

    private static final int P_ECHW_CURVE_SPEC = 6;

    private static final int P_ECHW_GEN_SPEC = 11;

    private static final int P_ECHW_UNKNOWN_SPEC = 9;

    private static final int P_ECHW_UNSUPPORTED_CURVE_SPEC = 15;

    private static final int P_ECHW_UNSUPPORTED_CURVE = 2;

    private static final int P_ECHW_UNRECOGNIZED_CURVE = 14;

    private static final int P_ECHW_INVALID_NAMED_CURVE = 12;

    private static final int P_ECHW_NULL_CURVE_NAME = 3;

    private static final int P_ECHW_BAD_KEY_USAGE = 16;

    private static final int P_ECHW_BAD_TYPE = 1;

    private static final int P_ECHW_BAD_LABEL_LENGTH = 10;
    
    /**
     * Maximum length of a label value
     */
    private static final int MAX_LABEL_LENGTH = 64;

    // Decodes the message table from two packed, length-prefixed tables.
    static {
        // One slot for each text from the two packed tables. Unpacking more than 17 chunks would
        // overrun this array.
        String[] strings = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length comes from this char's numeric code, which here is 20. Later
        // chunk lengths come from the char that follows each chunk.
        int chunkLength = '\u0014';
        // The XOR key for the first table. The second table changes it before it is unpacked.
        int key = 191;
        boolean secondTable = false;
        // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first chunk. For
        // later chunks, the same step moves past the length char.
        int pos = -1;

        while (true) {
            pos++;
            // Takes chunkLength chars. For example, with pos at 0 and a length of 20, the chunk is
            // substring(0, 20), and the length char at 20 is then skipped so the next chunk starts
            // at 21.
            char[] cs = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask is chosen by position modulo 7, so the chars at index 0, 7 and 14 all
                // use the same mask.
                switch (index % 7) {
                case 0:
                    mask = 144;
                    break;
                case 1:
                    mask = 143;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 192;
                    break;
                case 4:
                    mask = 175;
                    break;
                case 5:
                    mask = 66;
                    break;
                default:
                    mask = 83;
                    break;
                }
                // Each char is XORed with the key combined with its positional mask. Applying the
                // same XOR a second time would give the packed char back.
                cs[index] = (char) (cs[index] ^ (key ^ mask));
                index++;
            } while (index < cs.length);

            // Texts are stored in the order their chunks appear, first table then second, and this
            // order is what the index constants rely on.
            strings[count++] = new String(cs).intern();
            pos += chunkLength;
            // If chars remain after this chunk, the char at pos gives the next chunk's length.
            // Otherwise the current table is finished.
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Unpacking ends once the second table is finished. The first time a table runs out,
            // the code switches to the second one.
            if (secondTable) {
                break;
            }

            // Resets the position, first length and key for the second table. Entries keep being
            // added after those from the first table, because count is not reset.
            packed = "";
            packedLength = packed.length();
            chunkLength = '1';
            key = 66;
            secondTable = true;
            pos = -1;
        }

        messages = strings;
        // The trace instance is looked up with the text at index 7. Whatever it returns is what
        // the null checks throughout the class test.
        debug = Debug.getInstance(strings[7]);
        sourceClass = strings[8];
    }
}
