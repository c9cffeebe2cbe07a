/*
 * Declares a set of native entry points that take hikmNativeInteger holders and byte arrays, and
 * binds them to a native library when the class is initialized. The static initializer first
 * rebuilds four strings from XOR-masked, length-prefixed blobs. It uses them as the library name,
 * the argument to Debug.getInstance, a source name for logging and an error message. After
 * System.loadLibrary succeeds it sets IsAvailable, hands a fresh hikmNativeInteger to
 * CacheHikmNatIntFID, and on ASCII platforms calls LoadCCALibrary. A failure at any step resets
 * IsAvailable, is logged if a debug instance exists, and ends class initialization with a
 * ProviderException, so the native methods are reachable only if the whole sequence succeeded.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.ProviderException;

/**
 * Instances carry no instance fields, so each instance method works purely from its arguments;
 * being package-private, the class is callable only from this package.
 */
class HIKM {
   /**
    * Written only by the static initializer: set true right after System.loadLibrary returns, and
    * reset to false if that or any later step throws. Being public, static and not final, other
    * code can also read or overwrite it.
    */
   public static boolean IsAvailable;

   /**
    * Like each native method here, its body comes from the library loaded in the static
    * initializer, and the JVM binds it on first call; since a failed load aborts class
    * initialization, these methods can be reached only after the load succeeded.
    */
   public native void SetupCardInformation(Object card, byte[] information);

   public native void TestLibrary();

   /**
    * Called once, from the static initializer, with a hikmNativeInteger built from 0; it must come
    * after System.loadLibrary because, being native, it needs the library bound before it can run.
    */
   private static native void CacheHikmNatIntFID(Object nativeInteger);

   /**
    * Called only when ByteUtils.isAsciiPlatform() returns true, and only after CacheHikmNatIntFID
    * has returned without throwing.
    */
   private static native void LoadCCALibrary();

   /**
    * Each public native method from here to the end opens with three hikmNativeInteger parameters
    * followed by a byte array, and most then continue in hikmNativeInteger and byte[] pairs. All
    * return void, so whatever they produce cannot come back as a return value.
    */
   public native void CSNBOWHJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12);

   public native void CSNBRNGJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6);

   public native void CSNBRNGLJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10);

   /**
    * With four parameters this is the shortest signature here: only the common three
    * hikmNativeInteger and one byte array.
    */
   public native void RANDOMGSK(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4);

   public native void CSNDKRCJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNDKRDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7);

   public native void CSNDPKGJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, byte[] buffer11, hikmNativeInteger number12, byte[] buffer13);

   public native void CSNDDSGJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, hikmNativeInteger number12, byte[] buffer13);

   /**
    * From buffer4 through buffer12 every parameter is a byte array, with no hikmNativeInteger
    * after the common prefix.
    */
   public native void CSNBKGNJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6, byte[] buffer7, byte[] buffer8, byte[] buffer9, byte[] buffer10, byte[] buffer11, byte[] buffer12);

   public native void CSNBKRCJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5);

   public native void CSNBAKRCJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNBKRWJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6);

   public native void CSNBAKRWJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNBKRDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7);

   public native void CSNBAKRDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7);

   public native void CSNDSYXJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12);

   public native void CSNDSYIJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12);

   public native void CSNDDSVJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12);

   public native void CSNDPKBJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14, hikmNativeInteger number15, byte[] buffer16, hikmNativeInteger number17, byte[] buffer18, hikmNativeInteger number19, byte[] buffer20, hikmNativeInteger number21, byte[] buffer22);

   public native void CSNDPKIJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9, hikmNativeInteger number10, byte[] buffer11);

   public native void CSNDRKDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7);

   public native void CSNDRKLJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, hikmNativeInteger number9, byte[] buffer10);

   public native void CSNDPKXJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10);

   public native void CSNBENCJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, hikmNativeInteger number6, byte[] buffer7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, byte[] buffer13);

   public native void CSNBSYEJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, hikmNativeInteger number12, byte[] buffer13, hikmNativeInteger number14, byte[] buffer15, hikmNativeInteger number16, byte[] buffer17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21);

   public native void CSNBDECJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, hikmNativeInteger number6, byte[] buffer7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, byte[] buffer11, byte[] buffer12);

   public native void CSNBSYDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, hikmNativeInteger number12, byte[] buffer13, hikmNativeInteger number14, byte[] buffer15, hikmNativeInteger number16, byte[] buffer17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21);

   public native void CSNDPKEJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14);

   public native void CSNDPKDJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14);

   public native void CSNBCKMJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9);

   public native void CSNBSAEJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, hikmNativeInteger number12, byte[] buffer13, hikmNativeInteger number14, byte[] buffer15, hikmNativeInteger number16, byte[] buffer17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21);

   public native void CSNBSADJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, hikmNativeInteger number12, byte[] buffer13, hikmNativeInteger number14, byte[] buffer15, hikmNativeInteger number16, byte[] buffer17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21);

   public native void CSNBKTB(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9, hikmNativeInteger number10, hikmNativeInteger number11, byte[] buffer12, byte[] buffer13, byte[] buffer14, hikmNativeInteger number15, byte[] buffer16, byte[] buffer17);

   public native void CSFIQF(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10);

   /**
    * The longest signature in the class, with 31 parameters; number17 and number18 are two
    * hikmNativeInteger in a row, breaking the usual pairing.
    */
   public native void CSNDEDHJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14, hikmNativeInteger number15, byte[] buffer16, hikmNativeInteger number17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21, hikmNativeInteger number22, byte[] buffer23, hikmNativeInteger number24, byte[] buffer25, hikmNativeInteger number26, byte[] buffer27, hikmNativeInteger number28, byte[] buffer29, hikmNativeInteger number30, byte[] buffer31);

   public native void CSNBKTB2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14, hikmNativeInteger number15, byte[] buffer16, hikmNativeInteger number17, byte[] buffer18);

   public native void CSNBKGN2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9, hikmNativeInteger number10, byte[] buffer11, hikmNativeInteger number12, byte[] buffer13, hikmNativeInteger number14, byte[] buffer15, hikmNativeInteger number16, byte[] buffer17, hikmNativeInteger number18, byte[] buffer19, hikmNativeInteger number20, byte[] buffer21, hikmNativeInteger number22, byte[] buffer23, hikmNativeInteger number24, byte[] buffer25);

   public native void CSNBKEX(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6, byte[] buffer7, byte[] buffer8);

   public native void CSNBKIM(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, byte[] buffer5, byte[] buffer6, byte[] buffer7, byte[] buffer8);

   public native void CSNDSYI2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14);

   public native void CSNBKTR2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14);

   public native void CSNBKRC2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNBKRR2(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNBAKRR(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, byte[] buffer9);

   public native void CSNBT31XJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, byte[] buffer7, hikmNativeInteger number8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14, hikmNativeInteger number15, byte[] buffer16, hikmNativeInteger number17, byte[] buffer18);

   /**
    * Ends with three hikmNativeInteger in a row and no trailing byte array.
    */
   public native void CSNBT31IJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14, hikmNativeInteger number15, hikmNativeInteger number16, hikmNativeInteger number17);

   public native void CSNBT31PJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9, hikmNativeInteger number10, byte[] buffer11, byte[] buffer12, byte[] buffer13, byte[] buffer14, byte[] buffer15, hikmNativeInteger number16);

   public native void CSNBT31OJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, hikmNativeInteger number8, byte[] buffer9, hikmNativeInteger number10, byte[] buffer11, hikmNativeInteger number12, byte[] buffer13);

   /**
    * The only method taking a two-dimensional byte array and a char array, passed as the eleventh
    * and twelfth parameters.
    */
   public native void CSNBT31RJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, byte[] buffer9, hikmNativeInteger number10, byte[][] buffers11, char[] chars12, hikmNativeInteger number13, byte[] buffer14);

   public native void CSNBHMGJ(hikmNativeInteger number1, hikmNativeInteger number2, hikmNativeInteger number3, byte[] buffer4, hikmNativeInteger number5, byte[] buffer6, hikmNativeInteger number7, byte[] buffer8, hikmNativeInteger number9, byte[] buffer10, hikmNativeInteger number11, byte[] buffer12, hikmNativeInteger number13, byte[] buffer14);

   static {
      // Decode the stored strings: each blob holds length-prefixed segments, XOR-masked with the blob's key
      String[] strings = new String[4];
      // Next free slot in strings; each decoded segment takes one slot, so the blobs together must
      // hold no more than four segments or the store overruns the array.
      int count = 0;
      // Blob being decoded; it is replaced by the second blob once the first is used up.
      String encoded = "";
      // Per-blob key, combined with the rotating mask below; the second blob switches it to 134.
      int key = 7;
      // Length of the first blob's first segment; every later length is read from the blob itself.
      int length = 4;
      int pos = 0;
      // Marks that the second blob is in use, so reaching its end stops the loop instead of
      // starting another blob.
      boolean lastBlob = false;

      while (true) {
         // Copies the current segment, from pos to pos + length, so the XOR below works on a
         // separate array rather than the blob.
         char[] chars = encoded.substring(pos, pos + length).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask cycles through seven values by position within the segment, restarting at
            // each new segment: index 0 and index 7 both use 48, index 1 and index 8 both use 211,
            // and so on.
            switch (index % 7) {
            case 0:
               mask = 48;
               break;
            case 1:
               mask = 211;
               break;
            case 2:
               mask = 249;
               break;
            case 3:
               mask = 99;
               break;
            case 4:
               mask = 98;
               break;
            case 5:
               mask = 162;
               break;
            default:
               mask = 177;
            }

            // Each char is XORed with key ^ mask; for the first blob (key 7) index 0 uses 7 ^ 48 =
            // 55 and index 1 uses 7 ^ 211 = 212, while for the second blob (key 134) index 0 uses
            // 134 ^ 48 = 182.
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while (index < chars.length);

         // intern returns the pooled canonical instance for the decoded text, and count advances
         // to the next slot.
         strings[count++] = new String(chars).intern();
         pos += length;
         // If the blob has more content, the char right after the segment gives the next segment's
         // length as its numeric value, and pos then skips past that length char.
         if (pos < encoded.length()) {
            length = encoded.charAt(pos);
            ++pos;
         } else if (!lastBlob) {
            encoded = "";
            key = 134;
            length = 9;
            pos = 0;
            lastBlob = true;
         } else {
            // End of the second blob: every segment has been decoded and stored.
            break;
         }
      }

      // strings[2] is passed to Debug.getInstance; the null check in the catch below lets
      // getInstance return null, in which case a failure is simply not logged.
      Debug debug = Debug.getInstance(strings[2]);
      String sourceName = strings[1];
      try {
         // System.loadLibrary maps strings[0] to a platform library file name and searches
         // java.library.path; failure arrives as UnsatisfiedLinkError or SecurityException, both
         // caught below because the catch takes Throwable.
         System.loadLibrary(strings[0]);
         // Set before the remaining native calls; if either of them throws, the catch turns it
         // back to false.
         IsAvailable = true;
         // A throwaway instance built from 0, created only to be passed to CacheHikmNatIntFID.
         hikmNativeInteger nativeInteger = new hikmNativeInteger(0);
         CacheHikmNatIntFID(nativeInteger);
         if (ByteUtils.isAsciiPlatform()) {
            LoadCCALibrary();
         }
      } catch (Throwable e) {
         // Catching Throwable covers linkage errors from loadLibrary as well as anything the
         // native setup calls throw.
         IsAvailable = false;
         // Logs the failure with the sourceName from strings[1] and the library name from
         // strings[0] before the exception leaves the initializer.
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[0], e);
         }
         // Throwing from a static initializer makes the JVM wrap this ProviderException in
         // ExceptionInInitializerError, and later attempts to use HIKM in the same class loader
         // fail with NoClassDefFoundError; strings[3] becomes the message and the original
         // throwable is kept as the cause.
         throw new ProviderException(strings[3], e);
      }
   }
}
