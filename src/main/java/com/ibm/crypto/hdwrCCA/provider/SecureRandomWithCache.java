/*
 * Supplies random bytes to the Java security framework from cryptographic hardware, serving
 * requests out of a direct ByteBuffer cache that is refilled on demand. engineNextBytes copies
 * from the cache when it holds enough bytes, refills the consumed part through fillBuffer and
 * retries when it does not, and bypasses the cache with a temporary buffer when a request is
 * larger than the cache. fillBuffer splits a length into chunks no larger than maxAvailChunkSize
 * and, for each chunk, calls one of two native hardware routines through the shared HIKM instance,
 * copying the scratch array into the buffer. The native parameter holders and the scratch array
 * are per-instance state reused on every call, and the two synchronized entry points keep callers
 * from sharing them concurrently. Seeds are not used, and seed generation is refused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandomSpi;

public final class SecureRandomWithCache extends SecureRandomSpi {
   private static final long serialVersionUID = 1L;
   /**
    * Each trace call is guarded by a null check, so a null value here turns all tracing off;
    * traceCall relies on its callers to make that check.
    */
   private static Debug debug;
   private static String className;
   /**
    * Output holders for the native call: after each chunk the code reads them, and any nonzero
    * return code becomes a JCECCARuntimeException.
    */
   private final transient hikmNativeInteger returnCode;
   private final transient hikmNativeInteger reasonCode;
   private final transient hikmNativeInteger exitDataLength;
   private final byte[] exitData;
   private final transient hikmNativeInteger ruleArrayCount;
   /**
    * Set once in the constructor from an entry of the string table and passed unchanged to both
    * native routines; the rule count beside it is fixed at 1.
    */
   private byte[] ruleArray;
   private final transient hikmNativeInteger reservedLen;
   private final byte[] reserved;
   private static final transient HIKM MYHIKM;
   private static final HardwareFeatures HWPROFILE;
   /**
    * Bytes between position and limit are still unread; the limit stays equal to the capacity,
    * which engineNextBytes treats as the largest request the cache can serve.
    */
   private transient ByteBuffer cache;
   /**
    * Same value as the default the constructor applies when the system property is absent.
    */
   private static final int DEF_CACHE_SIZE = 14400;
   private final transient BufferEncoder encoder;
   /**
    * Fixed per instance by the hardware profile: 8192 selects the CSNBRNGLJ routine in fillBuffer,
    * and 8 selects CSNBRNGJ.
    */
   private final int maxAvailChunkSize;
   /**
    * Scratch array of exactly maxAvailChunkSize bytes, overwritten by every native call before its
    * first chunkLength bytes are copied out.
    */
   private final byte[] randomData;
   private static final String[] strings;

   public SecureRandomWithCache() {
      this.returnCode = new hikmNativeInteger(0);
      this.reasonCode = new hikmNativeInteger(0);
      this.exitDataLength = new hikmNativeInteger(0);
      this.exitData = new byte[0];
      this.ruleArrayCount = new hikmNativeInteger(1);
      this.reservedLen = new hikmNativeInteger(0);
      this.reserved = new byte[0];
      this.encoder = new BufferEncoder();
      if (HWPROFILE.getIs4096RNGLSupported()) {
         this.maxAvailChunkSize = 8192;
      } else {
         this.maxAvailChunkSize = 8;
      }

      this.randomData = new byte[this.maxAvailChunkSize];
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, className, strings[9]);
      }

      String property = System.getProperty(strings[56]);
      if (debug != null) {
         debug.text(Debug.TYPE_PUBLIC, className, strings[9], strings[3] + property);
      }

      int cacheSize;
      try {
         // A property that is not a decimal int makes the parse throw NumberFormatException, which
         // is rethrown as an InternalError, so no instance is built with a bad size.
         cacheSize = property == null ? 14400 : (new Integer(property)).intValue();
      } catch (NumberFormatException e) {
         InternalError error = new InternalError(strings[28] + property + strings[40] + e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[9], error);
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
         }

         throw error;
      }

      // Zero and negative sizes are rejected because allocateDirect needs a non-negative capacity
      // and an empty cache could never serve a request.
      if (cacheSize <= 0) {
         InternalError error = new InternalError(strings[45]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[9], error);
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
         }

         throw error;
      } else {
         this.cache = ByteBuffer.allocateDirect(cacheSize);
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[9], strings[11] + cacheSize);
         }

         // Start with an empty cache; it is filled on first use.
         this.cache.position(cacheSize);
         // With position equal to limit, remaining() is 0, so the first engineNextBytes call sees
         // consumed equal to the full capacity and fills the entire cache.
         this.cache.limit(cacheSize);
         this.ruleArray = ByteUtils.encodeToBytes(strings[51]);
         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
         }

      }
   }

   /**
    * The seed argument is not used; the instance is built exactly as by the no-argument
    * constructor.
    */
   public SecureRandomWithCache(byte[] seed) {
      this();
   }

   @Override
   public synchronized void engineSetSeed(byte[] seed) {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, className, strings[0], seed);
         debug.text(Debug.TYPE_PUBLIC, className, strings[0], strings[50]);
         debug.exit(Debug.TYPE_FINE, className, strings[0]);
      }

   }

   @Override
   public synchronized void engineNextBytes(byte[] bytes) throws InternalError, BufferUnderflowException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, className, strings[16], bytes == null ? strings[14] : bytes.length, bytes);
      }

      if (bytes == null) {
         InternalError error = new InternalError(strings[20]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[16], error);
            debug.exit(Debug.TYPE_FINE, className, strings[16]);
         }

         throw error;
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[36] + this.cache.remaining() + strings[48] + bytes.length + strings[42] + this.cache.position() + strings[37]);
         }

         // Fast path: copy straight out of the cache and advance its position, leaving the
         // remaining bytes for later calls.
         if (this.cache.remaining() >= bytes.length) {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[29] + bytes.length);
            }

            this.cache.get(bytes);
         } else {
            // Since the limit always equals the capacity, this compares the request with the cache
            // size; with the default 14400, a 20000-byte request goes to a temporary buffer and
            // never disturbs the cache.
            if (this.cache.limit() < bytes.length) {
               // Request larger than the cache: generate directly into a temporary buffer.
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[4]);
               }

               ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
               // fillBuffer fills the whole temporary capacity, which equals bytes.length, and
               // resets the position to 0, so the following get copies every byte into the
               // caller's array.
               this.fillBuffer(buffer);
               buffer.get(bytes);
            } else {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[41]);
               }

               // Refill only the bytes already consumed from the cache.
               int consumed = this.cache.capacity() - this.cache.remaining();
               // fillBuffer rejects a buffer whose position is not 0, so the reset must come
               // before the call.
               this.cache.position(0);
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[30] + consumed + strings[25]);
               }

               this.fillBuffer(this.cache, consumed);
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[17]);
               }

               // After the refill the position is 0 and remaining() equals the capacity, which is
               // at least bytes.length, so this recursive call takes the fast path and does not
               // recurse again.
               this.engineNextBytes(bytes);
            }
         }

         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[16], bytes.length);
         }

      }
   }

   /**
    * Fills the buffer's whole capacity.
    */
   private void fillBuffer(ByteBuffer buffer) throws InternalError, RuntimeException {
      this.fillBuffer(buffer, buffer.capacity());
   }

   /**
    * Writes length fresh bytes starting at position 0 and then resets the position to 0, so
    * callers read from the start. It throws InternalError for a null buffer, a nonzero position,
    * or a length above the capacity; native argument errors become RuntimeException, and a nonzero
    * hardware return code becomes JCECCARuntimeException. A buffer already partly written when a
    * native call fails keeps its advanced position.
    */
   private void fillBuffer(ByteBuffer buffer, int length) throws InternalError, RuntimeException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, className, strings[27], new Object[] {buffer == null ? strings[14] : buffer.capacity(), length});
      }

      InternalError error;
      if (buffer == null) {
         error = new InternalError(strings[2]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[27], error);
            debug.exit(Debug.TYPE_FINE, className, strings[27]);
         }

         throw error;
      } else if (buffer.position() != 0) {
         error = new InternalError(strings[59]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[27], error);
            debug.exit(Debug.TYPE_FINE, className, strings[27]);
         }

         throw error;
      } else if (length > buffer.capacity()) {
         error = new InternalError(strings[47]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[27], error);
            debug.exit(Debug.TYPE_FINE, className, strings[27]);
         }

         throw error;
      } else {
         // Ceiling division: length 14400 with a chunk size of 8192 gives 1 plus 1 for the
         // 6208-byte remainder, so 2 chunks; with a chunk size of 8 it gives exactly 1800.
         int chunkCount = length / this.maxAvailChunkSize;
         if (length % this.maxAvailChunkSize > 0) {
            ++chunkCount;
         }

         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[38] + chunkCount);
         }

         int remaining = length;
         hikmNativeInteger chunkLength = new hikmNativeInteger(0);

         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            // Every chunk but the last has the full size, and the last takes whatever is left, so
            // the chunk lengths add up to length exactly.
            if (remaining >= this.maxAvailChunkSize) {
               chunkLength.setValue(this.maxAvailChunkSize);
            } else {
               chunkLength.setValue(remaining);
            }

            if (this.maxAvailChunkSize == 8192) {
               try {
                  if (null != debug) {
                     this.traceCall(strings[6], strings[27], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, chunkLength, this.randomData);
                  }

                  // The requested length goes in chunkLength, and the generated bytes land in
                  // randomData.
                  MYHIKM.CSNBRNGLJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, chunkLength, this.randomData);
                  if (null != debug) {
                     this.traceCall(strings[26], strings[27], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, chunkLength, this.randomData);
                  }
               } catch (IllegalArgumentException e) {
                  RuntimeException failure = new RuntimeException(strings[24], e);
                  if (debug != null) {
                     debug.exception(Debug.TYPE_PUBLIC, className, strings[27], failure);
                     debug.exit(Debug.TYPE_FINE, className, strings[27]);
                  }

                  throw failure;
               }

               if (debug != null) {
                  debug.text(Debug.TYPE_FINE, className, strings[43], strings[44] + this.returnCode.getValue() + strings[49] + this.reasonCode.getValue());
               }

               // The reason code is carried in the exception so callers can tell hardware failures
               // apart.
               if (this.returnCode.getValue() != 0) {
                  JCECCARuntimeException ccaError = new JCECCARuntimeException(1, strings[5], strings[53] + this.returnCode.getValue() + strings[57] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
                  if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[53] + this.returnCode.getValue() + strings[57] + this.reasonCode.getValue());
                     debug.exception(Debug.TYPE_PUBLIC, className, strings[27], ccaError);
                     debug.exit(Debug.TYPE_FINE, className, strings[27]);
                  }

                  throw ccaError;
               }
            } else {
               try {
                  if (null != debug) {
                     this.traceCall(strings[6], strings[27], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                  }

                  // This routine receives no length argument; chunkLength only limits how many
                  // bytes of the scratch array are copied below.
                  MYHIKM.CSNBRNGJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                  if (null != debug) {
                     this.traceCall(strings[26], strings[27], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                  }
               } catch (IllegalArgumentException e) {
                  RuntimeException failure = new RuntimeException(strings[13], e);
                  if (debug != null) {
                     debug.exception(Debug.TYPE_PUBLIC, className, strings[27], failure);
                     debug.exit(Debug.TYPE_FINE, className, strings[27]);
                  }

                  throw failure;
               }

               if (debug != null) {
                  debug.text(Debug.TYPE_FINE, className, strings[43], strings[18] + this.returnCode.getValue() + strings[49] + this.reasonCode.getValue());
               }

               if (this.returnCode.getValue() != 0) {
                  JCECCARuntimeException ccaError = new JCECCARuntimeException(1, strings[39], strings[58] + this.returnCode.getValue() + strings[57] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
                  if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[58] + this.returnCode.getValue() + strings[57] + this.reasonCode.getValue());
                     debug.exception(Debug.TYPE_PUBLIC, className, strings[27], ccaError);
                     debug.exit(Debug.TYPE_FINE, className, strings[27]);
                  }

                  throw ccaError;
               }
            }

            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[31] + chunkLength.getValue() + strings[1] + buffer.position() + "");
            }

            // The relative put advances the buffer position by the chunk length, so the next chunk
            // is appended right after this one.
            buffer.put(this.randomData, 0, chunkLength.getValue());
            remaining -= chunkLength.getValue();
         }

         int position = buffer.position();
         // The position is reset so the filled bytes can be read from index 0; the position before
         // the reset is kept only for the exit trace.
         buffer.position(0);
         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[27], position);
         }

      }
   }

   @Override
   public byte[] engineGenerateSeed(int numBytes) throws UnsupportedOperationException {
      UnsupportedOperationException unsupported = new UnsupportedOperationException(strings[52]);
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, className, strings[7], Integer.valueOf(numBytes));
         debug.exception(Debug.TYPE_PUBLIC, className, strings[7], unsupported);
         debug.exit(Debug.TYPE_FINE, className, strings[7]);
      }

      throw unsupported;
   }

   /**
    * Builds one trace record of the argument holders before or after a CSNBRNGLJ call and needs
    * debug to be non-null; byte arrays other than the random output are hex-encoded by the shared
    * BufferEncoder.
    */
   private void traceCall(String stage, String method, hikmNativeInteger rc, hikmNativeInteger reason, hikmNativeInteger exitLength, byte[] exitBytes, hikmNativeInteger ruleCount, byte[] rules, hikmNativeInteger reservedLength, byte[] reservedBytes, hikmNativeInteger randomLength, byte[] random) {
      String exitText = "\n" + this.encoder.encodeBuffer(exitBytes);
      String rulesText = "\n" + this.encoder.encodeBuffer(rules);
      String reservedText = "\n" + this.encoder.encodeBuffer(reservedBytes);
      // Generated random bytes are not written to the trace.
      String randomText = "\n[" + randomLength.getValue() + " bytes]";
      String message = strings[23] + stage + strings[12] + strings[10] + rc.getValue() + strings[8] + reason.getValue() + strings[32] + exitLength.getValue() + strings[19] + exitText + strings[35] + ruleCount.getValue() + strings[55] + rulesText + strings[34] + reservedLength.getValue() + strings[46] + reservedText + strings[54] + randomLength.getValue() + strings[22] + randomText + "\n";
      debug.text(Debug.TYPE_FINEST, className, method, message);
   }

   /**
    * Same as the other overload, but for the shorter CSNBRNGJ argument list, so the random length
    * reported is the array length rather than the requested chunk length.
    */
   private void traceCall(String stage, String method, hikmNativeInteger rc, hikmNativeInteger reason, hikmNativeInteger exitLength, byte[] exitBytes, byte[] rules, byte[] random) {
      String exitText = "\n" + this.encoder.encodeBuffer(exitBytes);
      String rulesText = "\n" + this.encoder.encodeBuffer(rules);
      // Generated random bytes are not written to the trace.
      String randomText = "\n[" + random.length + " bytes]";
      String message = strings[15] + stage + strings[12] + strings[10] + rc.getValue() + strings[8] + reason.getValue() + strings[32] + exitLength.getValue() + strings[19] + exitText + strings[55] + rulesText + strings[22] + randomText + "\n";
      debug.text(Debug.TYPE_FINEST, className, method, message);
   }

   static {
      // Decodes the string table: length-prefixed entries, each XOR-masked with a key and a 7-value pattern.
      String[] decoded = new String[60];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char partLength = '\r';
      int index = -1;
      int key = 206;
      boolean secondPart = false;

      // The loop covers two encoded segments in turn, each with its own key and starting entry
      // length, and stops once the second segment runs out.
      while(true) {
         ++index;
         char[] chars = encoded.substring(index, index + partLength).toCharArray();
         int pos = 0;

         do {
            int mask;
            switch(pos % 7) {
            case 0:
               mask = 205;
               break;
            case 1:
               mask = 248;
               break;
            case 2:
               mask = 168;
               break;
            case 3:
               mask = 2;
               break;
            case 4:
               mask = 88;
               break;
            case 5:
               mask = 22;
               break;
            default:
               mask = 76;
            }

            chars[pos] = (char)(chars[pos] ^ (key ^ mask));
            ++pos;
         } while(pos < chars.length);

         decoded[count++] = (new String(chars)).intern();
         index += partLength;
         if (index < encodedLength) {
            partLength = encoded.charAt(index);
            continue;
         }

         if (secondPart) {
            break;
         }

         encoded = "";
         encodedLength = encoded.length();
         partLength = ',';
         index = -1;
         key = 214;
         secondPart = true;
      }

      // The table must be assigned before the trace lookup and class name below, since both read
      // entries from it.
      strings = decoded;
      debug = Debug.getInstance(strings[21]);
      className = strings[33];
      // These two are shared by every instance; the hardware profile must exist before any
      // constructor runs, because it decides the chunk size.
      MYHIKM = new HIKM();
      HWPROFILE = new HardwareFeatures();
   }
}
