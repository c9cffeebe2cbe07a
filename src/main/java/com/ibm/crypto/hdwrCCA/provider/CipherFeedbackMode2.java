package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("deprecation")
class CipherFeedbackMode2
    extends SymmetricCipher
    implements FeedbackCipher
{ 

  private final static String feedbackName;
  private SymmetricCipher cipher; 
  private byte[] keyBlock; 
  private byte[] iv = null; 
  private byte[] register = null; 
  private int blockSize = -1; 
  private int unitSize = 8; 
  private static Debug debug;
  private static String className;
  private static final String[] strings;
  
  public CipherFeedbackMode2()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
    }
  }

  public CipherFeedbackMode2(int unitSize) { 
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0],
		  new Integer(unitSize));
    this.unitSize = unitSize;
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
  }

  
  public String getFeedback() { 
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6], feedbackName);
    }
    
    return feedbackName;
  }

  
  void setUnderlyingCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[2], cipher);
    if ((cipher != null) && ((blockSize = cipher.getBlockSize()) > 0)) {
      this.cipher = cipher;
      keyBlock = new byte [blockSize];
      register = new byte [blockSize];
      if (unitSize > blockSize) unitSize = blockSize;
    } else {
      if (debug != null)
	debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[9]);
      throw new NoSuchAlgorithmException(strings[9]);
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
  }

  
  public byte[] getIV()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17], iv);
    }
    return iv;
  }

 
public int getBlockSize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17],
		 blockSize); 
    }
    return blockSize;                  
  }

  
  public int getStreamUnitSize()
  {
     if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17],
		 new Integer(unitSize*8)); 
   }
    return unitSize * 8;   
  }

  
 void init(Key key)
    throws InvalidKeyException 
 {
   if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[10], key);
   }
   
   
   if (!key.getFormat().equalsIgnoreCase(strings[3])) {
      cipher.init(key); 
   }
   
    SecureRandom rnd = null;
    try {
      rnd = SecureRandom.getInstance(strings[8]);
    } catch (NoSuchAlgorithmException nsae) {
      if (debug != null)
	debug.exception(Debug.TYPE_PUBLIC, className, strings[10], nsae);
      
      rnd = new SecureRandom();
    }

    iv = new byte [blockSize];

    
    rnd.nextBytes(iv);
    
    System.arraycopy(iv, 0, this.register, 0, blockSize);
 
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
  }

  
  void init(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException { 
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[10], key, spec);

   
    if (!key.getFormat().equalsIgnoreCase(strings[3])) 
       cipher.init(key);
 
    if ((spec != null) && (spec instanceof IvParameterSpec)) {
      IvParameterSpec parmSpec = (IvParameterSpec)spec;
      iv = parmSpec.getIV();
      if ((iv == null) || (iv.length != blockSize)) {
	if (debug != null)
	  debug.text(Debug.TYPE_PUBLIC, className, strings[10],
		     strings[16] + blockSize + strings[14]);
	throw new InvalidAlgorithmParameterException(strings[16] + blockSize +  strings[14]);
      }

      System.arraycopy(iv, 0, register, 0, register.length);
    } else {
      if (debug != null)
	debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[11]);
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
  }

  
  public void reset()
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
    System.arraycopy(iv, 0, register, 0, register.length); 
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
  }
  
  void encrypt(byte[] input, int offset, int length, byte[] output, int poffset)  
       throws IllegalBlockSizeException 
  { 
    int x, i;
    int bufferCount = blockSize - unitSize;
    int savePoffset;
    int inputLength;
    int loop;
    int additonalByte;
    
    savePoffset = poffset;	
    inputLength = length;
    
    x = offset + inputLength;
    
    loop = inputLength/unitSize;
    additonalByte = inputLength%unitSize;
    
    if (debug != null)
    {
      Object[] parms = new Object[5];
      parms[0] = input;
      parms[1] = new Integer(offset);
      parms[2] = new Integer(inputLength);
      parms[3] = output;
      parms[4] = new Integer(savePoffset);
      
      debug.entry(Debug.TYPE_PUBLIC, className, strings[4], parms);
    }

    if (bufferCount == 0)
    {
    while (loop > 0)
      {
        cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
        for (i=0; i < unitSize; i++) {
             output[i+poffset] = (byte)( keyBlock[i] 
                           ^ (int)input[i+offset]);
        }
        System.arraycopy(keyBlock, 0, register, 0, unitSize);
      offset = offset + unitSize;
      poffset = poffset + unitSize;
      --loop;
       }
    if(additonalByte>0)
      {
    cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
    for (i=0; i < additonalByte; i++) {
               output[i+poffset] = (byte)( keyBlock[i] 
                            ^ (int)input[i+offset]);
          }
          System.arraycopy(keyBlock, 0, register, 0, unitSize);	
      }
  }
    else
    {
    while (loop > 0) 
      { 
        cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
        for (i=0; i < unitSize; i++) {
             output[i+poffset] = (byte)(keyBlock[i] 
                            ^ (int)input[i+offset]);
        }
            
    
        System.arraycopy(register, unitSize, register, 0, bufferCount);
         
        System.arraycopy(keyBlock, 0, register, bufferCount, unitSize);

		offset = offset + unitSize;
		poffset = poffset + unitSize;
        --loop;          
      }

    if(additonalByte>0)
      {
      cipher.encrypt(register, 0, blockSize, keyBlock, 0);
      for (i=0; i < additonalByte; i++) {
               output[i+poffset] = (byte)( keyBlock[i] 
                            ^ (int)input[i+offset]);
            }
                
        
            System.arraycopy(register, unitSize, register, 0, bufferCount);
      
            System.arraycopy(keyBlock, 0, register, bufferCount, unitSize);
    
    }
    }

  

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
    
  }

  
  void decrypt(byte[] input, int offset, int length, byte[] output, int poffset)  
       throws IllegalBlockSizeException 
  { 
    int x, i;
    int bufferCount = blockSize - unitSize;
    int savePoffset;
    int inputLength;
    int loop;
    int additonalByte;
    
    savePoffset = poffset;	
    inputLength = length;
    
    x = offset + inputLength;
    
    loop = inputLength/unitSize;
    additonalByte = inputLength%unitSize;
    
    if (debug != null)
    {
      Object[] parms = new Object[5];
      parms[0] = input;
      parms[1] = new Integer(offset);
      parms[2] = new Integer(inputLength);
      parms[3] = output;
      parms[4] = new Integer(savePoffset);
      
      debug.entry(Debug.TYPE_PUBLIC, className, strings[12], parms);
    }

    if (bufferCount == 0)
    {
    while (loop > 0)
      {
        cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
        for (i=0; i < unitSize; i++) {
             output[i+poffset] = (byte)( (int)input[i+offset]
				    ^ keyBlock[i]);
        }
        System.arraycopy(keyBlock, 0, register, 0, unitSize);
     offset = offset + unitSize;
     poffset = poffset + unitSize;
     --loop;
       }
    if(additonalByte>0)
      {
    cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
    for (i=0; i < additonalByte; i++) {
                 output[i+poffset] = (byte)( (int)input[i+offset]
					^ keyBlock[i]);
              }
              System.arraycopy(keyBlock, 0, register, 0, unitSize);	    
      } 
    } 
    else
    {		    
    while (loop > 0) 
      { 
        cipher.encrypt(register, 0, blockSize, keyBlock, 0);    
        for (i=0; i < unitSize; i++) {
             output[i+poffset] = (byte)( (int)input[i+offset]
				    ^ keyBlock[i]);
        }

        System.arraycopy(register, unitSize, register, 0, bufferCount);
         
        System.arraycopy(keyBlock, 0, register, bufferCount, unitSize);
    
         	
		poffset = poffset + unitSize;
        offset = offset + unitSize;
         		
        --loop;          
      }

    if(additonalByte>0)
      {
      cipher.encrypt(register, 0, blockSize, keyBlock, 0);
      for (i=0; i < additonalByte; i++) {
                   output[i+poffset] = (byte)( (int)input[i+offset]
					  ^ keyBlock[i]);
                }

        System.arraycopy(register, unitSize, register, 0, bufferCount);
                 
        System.arraycopy(keyBlock, 0, register, bufferCount, unitSize);
				    }
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
  }
  
    /*
     * Splits a masked blob of length-prefixed parts into the table, unmasking
     * each part, and returns the next free slot in the table.
     */
    private static int decode(String blob, int partLength, int mask, String[] table, int count) {
        int pos = 0;
        while (true) {
            char[] data = blob.substring(pos, pos + partLength).toCharArray();
            int k = 0;
            do {
                int keyByte;
                switch (k % 7) {
                    case 0:
                        keyByte = 142;
                        break;
                    case 1:
                        keyByte = 213;
                        break;
                    case 2:
                        keyByte = 204;
                        break;
                    case 3:
                        keyByte = 6;
                        break;
                    case 4:
                        keyByte = 127;
                        break;
                    case 5:
                        keyByte = 65;
                        break;
                    default:
                        keyByte = 162;
                        break;
                }
                data[k] = (char) (data[k] ^ (mask ^ keyByte));
            } while (++k < data.length);
            table[count++] = new String(data).intern();
            pos += partLength;
            if (pos >= blob.length()) {
                return count;
            }
            partLength = blob.charAt(pos);
            pos++;
        }
    }
    
    static {
        String[] table = new String[18];
        int count = decode("", '\u000e', 139, table, 0);
        decode("", '\u0019', 218, table, count);
        strings = table;
        feedbackName = strings[7];
        debug = Debug.getInstance(strings[13]);
        className = strings[15];
    }
}
