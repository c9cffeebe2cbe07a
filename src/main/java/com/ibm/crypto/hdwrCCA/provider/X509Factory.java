package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory
  extends CertificateFactorySpi
{
  public static final String BEGIN_CERT;
  public static final String END_CERT;
  private String cachedValue = null;
  private static int lineCapacity;
  private static char[] endBoundary;
  private Iterator<String> encodingIterator;
  protected static final String secondEncoding;
  protected static final String firstEncoding;
  protected static final String defaultEncoding;
  private ArrayList<String> encodings = new ArrayList(2);
  private static Debug debug;
  private static String debugTag;
  private static final String[] stringTable;
  
  public X509Factory()
  {
    this.encodings.add(X509Factory.stringTable[54]);
    this.encodings.add(X509Factory.stringTable[37]);
    this.encodingIterator = Collections.unmodifiableList(this.encodings).iterator();
  }
  
  @Override
  public Certificate engineGenerateCertificate(InputStream paramInputStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[1], paramInputStream);
    }
    X509CertImpl localX509CertImpl = null;
    if (paramInputStream == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[1], X509Factory.stringTable[25]);
      }
      throw new CertificateException(X509Factory.stringTable[25]);
    }
    try
    {
      if (!paramInputStream.markSupported())
      {
        paramInputStream = new ByteArrayInputStream(readAllBytes(new BufferedInputStream(paramInputStream)));
      }
      if (isPemEncoded(paramInputStream))
      {
        byte[] arrayOfByte = readPemBytes(paramInputStream);
        localX509CertImpl = new X509CertImpl(arrayOfByte);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[36], localX509CertImpl);
        }
        return localX509CertImpl;
      }
      localX509CertImpl = new X509CertImpl(paramInputStream);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[2], localX509CertImpl);
      }
      return localX509CertImpl;
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[1], localIOException2);
      }
      throw new CertificateException(localIOException2.getMessage());
    }
  }
  
  @Override
  public Collection<? extends Certificate> engineGenerateCertificates(InputStream paramInputStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[47], paramInputStream);
    }
    Collection localCollection = null;
    if (paramInputStream == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[47], X509Factory.stringTable[25]);
      }
      throw new CertificateException(X509Factory.stringTable[25]);
    }
    try
    {
      if (!paramInputStream.markSupported())
      {
        paramInputStream = new ByteArrayInputStream(readAllBytes(new BufferedInputStream(paramInputStream)));
      }
      if (isPemEncoded(paramInputStream))
      {
        byte[] arrayOfByte = readPemBytes(paramInputStream);
        localCollection = parseCertificates(new ByteArrayInputStream(arrayOfByte));
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[47], localCollection);
        }
        return localCollection;
      }
      localCollection = parseCertificates(paramInputStream);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[47], localCollection);
      }
      return localCollection;
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[47], localIOException2);
      }
      throw new CertificateException(localIOException2.getMessage());
    }
  }
  
  @Override
  public CRL engineGenerateCRL(InputStream paramInputStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[24], paramInputStream);
    }
    X509CRLImpl localX509CRLImpl = null;
    if (paramInputStream == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[24], X509Factory.stringTable[25]);
      }
      throw new CRLException(X509Factory.stringTable[25]);
    }
    try
    {
      if (!paramInputStream.markSupported())
      {
        paramInputStream = new ByteArrayInputStream(readAllBytes(new BufferedInputStream(paramInputStream)));
      }
      if (isPemEncoded(paramInputStream))
      {
        byte[] arrayOfByte = readPemBytes(paramInputStream);
        localX509CRLImpl = new X509CRLImpl(arrayOfByte);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[24], localX509CRLImpl);
        }
        return localX509CRLImpl;
      }
      localX509CRLImpl = new X509CRLImpl(paramInputStream);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[24], localX509CRLImpl);
      }
      return localX509CRLImpl;
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[24], localIOException2);
      }
      throw new CRLException(localIOException2.getMessage());
    }
  }
  
  @Override
  public Collection<? extends CRL> engineGenerateCRLs(InputStream paramInputStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[7], paramInputStream);
    }
    Collection localCollection = null;
    if (paramInputStream == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[7], X509Factory.stringTable[25]);
      }
      throw new CRLException(X509Factory.stringTable[25]);
    }
    try
    {
      if (!paramInputStream.markSupported())
      {
        paramInputStream = new ByteArrayInputStream(readAllBytes(new BufferedInputStream(paramInputStream)));
      }
      if (isPemEncoded(paramInputStream))
      {
        byte[] arrayOfByte = readPemBytes(paramInputStream);
        localCollection = parseCRLs(new ByteArrayInputStream(arrayOfByte));
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[7], localCollection);
        }
        return localCollection;
      }
      localCollection = parseCRLs(paramInputStream);
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[7], localCollection);
      }
      return localCollection;
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[7], localIOException2);
      }
      throw new CRLException(localIOException2.getMessage());
    }
  }
  
  private Collection<? extends Certificate> parseCertificates(InputStream paramInputStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[45], paramInputStream);
    }
    Object localObject;
    try
    {
      paramInputStream.mark(paramInputStream.available());
      X509CertImpl localX509CertImpl = new X509CertImpl(paramInputStream);
      localObject = Arrays.asList(new X509Certificate[] { localX509CertImpl });
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[45], localObject);
      }
      return (Collection<? extends Certificate>)localObject;
    }
    catch (CertificateException localCertificateException)
    {
      // not a single certificate: fall back to a PKCS#7 bundle
      try
      {
        paramInputStream.reset();
        byte[] arrayOfByte = new byte[paramInputStream.available()];
        paramInputStream.read(arrayOfByte);
        SignedData localSignedData = new SignedData(arrayOfByte);
        X509Certificate[] arrayOfX509Certificate = (X509Certificate[])localSignedData.getCertificates();
        if (arrayOfX509Certificate == null)
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[45], new ArrayList(0));
          }
          return new ArrayList(0);
        }
        localObject = Arrays.asList(arrayOfX509Certificate);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[45], localObject);
        }
        return (Collection<? extends Certificate>)localObject;
      }
      catch (IOException localIOException1)
      {
        if (debug != null) {
          debug.exception(8192L, debugTag, X509Factory.stringTable[45], localIOException1);
        }
        throw new CertificateException(localIOException1.getMessage());
      }
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.exception(8192L, debugTag, X509Factory.stringTable[45], localIOException2);
      }
      throw new CertificateException(localIOException2.getMessage());
    }
  }
  
  private Collection<? extends CRL> parseCRLs(InputStream paramInputStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[52], paramInputStream);
    }
    Object localObject;
    try
    {
      paramInputStream.mark(paramInputStream.available());
      X509CRLImpl localX509CRLImpl = new X509CRLImpl(paramInputStream);
      localObject = Arrays.asList(new X509CRL[] { localX509CRLImpl });
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[52], localObject);
      }
      return (Collection<? extends CRL>)localObject;
    }
    catch (CRLException localCRLException)
    {
      // not a single CRL: fall back to a PKCS#7 bundle
      try
      {
        paramInputStream.reset();
        byte[] arrayOfByte = new byte[paramInputStream.available()];
        paramInputStream.read(arrayOfByte);
        SignedData localSignedData = new SignedData(arrayOfByte);
        X509CRL[] arrayOfX509CRL = (X509CRL[])localSignedData.getCRLs();
        if (arrayOfX509CRL == null)
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[52], new ArrayList(0));
          }
          return new ArrayList(0);
        }
        localObject = Arrays.asList(arrayOfX509CRL);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[52], localObject);
        }
        return (Collection<? extends CRL>)localObject;
      }
      catch (IOException localIOException1)
      {
        if (debug != null) {
          debug.exception(8192L, debugTag, X509Factory.stringTable[46], localIOException1);
        }
        throw new CRLException(localIOException1.getMessage());
      }
    }
    catch (IOException localIOException2)
    {
      if (debug != null) {
        debug.exception(8192L, debugTag, X509Factory.stringTable[52], localIOException2);
      }
      throw new CRLException(localIOException2.getMessage());
    }
  }
  
  private byte[] readPemBytes(InputStream paramInputStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[6], paramInputStream);
    }
    long l1 = 0L;
    paramInputStream.mark(paramInputStream.available());
    BufferedInputStream localBufferedInputStream = new BufferedInputStream(paramInputStream);
    BufferedReader localBufferedReader = null;
    InputStreamReader localInputStreamReader;
    try
    {
      String str2 = readEncodingName(paramInputStream);
      if (str2.equalsIgnoreCase(X509Factory.stringTable[44]))
      {
        localInputStreamReader = new InputStreamReader(localBufferedInputStream, X509Factory.stringTable[44]);
      }
      else
      {
        str2 = readEncodingName(paramInputStream);
        if (str2.equalsIgnoreCase(X509Factory.stringTable[33])) {
          localInputStreamReader = new InputStreamReader(localBufferedInputStream, X509Factory.stringTable[33]);
        } else {
          throw new IOException(X509Factory.stringTable[20]);
        }
      }
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      localInputStreamReader = new InputStreamReader(localBufferedInputStream);
    }
    localBufferedReader = new BufferedReader(localInputStreamReader);
    String str1 = readLine(localBufferedReader);
    if ((str1 == null) || (!str1.startsWith(X509Factory.stringTable[41])))
    {
      if (debug != null) {
        debug.text(8192L, debugTag, X509Factory.stringTable[6], X509Factory.stringTable[4]);
      }
      throw new IOException(X509Factory.stringTable[4]);
    }
    l1 += str1.length();
    StringBuffer localStringBuffer = new StringBuffer();
    while (((str1 = readLine(localBufferedReader)) != null) && (!str1.startsWith(X509Factory.stringTable[21]))) {
      localStringBuffer.append(str1);
    }
    if (str1 == null)
    {
      if (debug != null) {
        debug.text(8192L, debugTag, X509Factory.stringTable[6], X509Factory.stringTable[4]);
      }
      throw new IOException(X509Factory.stringTable[4]);
    }
    // position the stream just past the consumed PEM block
    l1 += str1.length() + localStringBuffer.length();
    paramInputStream.reset();
    paramInputStream.skip(l1);
    BASE64Decoder localBASE64Decoder = new BASE64Decoder();
    byte[] arrayOfByte = localBASE64Decoder.decodeBuffer(localStringBuffer.toString());
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[6], arrayOfByte);
    }
    return arrayOfByte;
  }
  
  private byte[] readAllBytes(InputStream paramInputStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[48], paramInputStream);
    }
    byte[] arrayOfByte1 = new byte[8192];
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(2048);
    localByteArrayOutputStream.reset();
    int i = 0;
    while ((i = paramInputStream.read(arrayOfByte1, 0, arrayOfByte1.length)) != -1) {
      localByteArrayOutputStream.write(arrayOfByte1, 0, i);
    }
    byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[48], arrayOfByte2);
    }
    return arrayOfByte2;
  }
  
  private boolean isPemEncoded(InputStream paramInputStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[19], paramInputStream);
    }
    IOException localIOException1;
    if (paramInputStream.available() < 10)
    {
      localIOException1 = new IOException(X509Factory.stringTable[11]);
      if (debug != null)
      {
        debug.text(8192L, debugTag, X509Factory.stringTable[19], X509Factory.stringTable[31]);
        debug.exception(8192L, debugTag, X509Factory.stringTable[19], localIOException1);
      }
      throw localIOException1;
    }
    paramInputStream.mark(10);
    int byte0 = paramInputStream.read();
    int byte1 = paramInputStream.read();
    int byte2 = paramInputStream.read();
    int byte3 = paramInputStream.read();
    int byte4 = paramInputStream.read();
    int byte5 = paramInputStream.read();
    int byte6 = paramInputStream.read();
    int byte7 = paramInputStream.read();
    int byte8 = paramInputStream.read();
    int byte9 = paramInputStream.read();
    
    paramInputStream.reset();
    // "-----BEGIN" in ASCII
    if ((byte0 == 45) && (byte1 == 45) && (byte2 == 45) && (byte3 == 45) && (byte4 == 45) && (byte5 == 66) && (byte6 == 69) && (byte7 == 71) && (byte8 == 73) && (byte9 == 78))
    {
      if (debug != null) {
        debug.text(8192L, debugTag, X509Factory.stringTable[19], X509Factory.stringTable[32]);
      }
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[19], true);
      }
      return true;
    }
    // "-----BEGIN" in EBCDIC
    if ((byte0 == 96) && (byte1 == 96) && (byte2 == 96) && (byte3 == 96) && (byte4 == 96) && (byte5 == 194) && (byte6 == 197) && (byte7 == 199) && (byte8 == 201) && (byte9 == 213))
    {
      if (debug != null) {
        debug.text(8192L, debugTag, X509Factory.stringTable[19], X509Factory.stringTable[34]);
      }
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[19], true);
      }
      return true;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[19], false);
    }
    return false;
  }
  
  private String readEncodingName(InputStream paramInputStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[9], paramInputStream);
    }
    if (paramInputStream.available() >= 1)
    {
      IOException localIOException1;
      paramInputStream.mark(1);
      int firstByte = paramInputStream.read();
      paramInputStream.reset();
      if (firstByte == 45)
      {
        if (debug != null) {
          debug.text(8192L, debugTag, X509Factory.stringTable[9], X509Factory.stringTable[32]);
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[9], true);
        }
        return X509Factory.stringTable[44];
      }
      if (firstByte == 96)
      {
        if (debug != null) {
          debug.text(8192L, debugTag, X509Factory.stringTable[9], X509Factory.stringTable[34]);
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[9], true);
        }
        return X509Factory.stringTable[33];
      }
      localIOException1 = new IOException(X509Factory.stringTable[31]);
      if (debug != null)
      {
        debug.text(8192L, debugTag, X509Factory.stringTable[9], X509Factory.stringTable[31]);
        debug.exception(8192L, debugTag, X509Factory.stringTable[9], localIOException1);
      }
      throw localIOException1;
    }
    IOException localIOException2 = new IOException(X509Factory.stringTable[11]);
    if (debug != null)
    {
      debug.text(8192L, debugTag, X509Factory.stringTable[9], X509Factory.stringTable[11]);
      debug.exception(8192L, debugTag, X509Factory.stringTable[9], localIOException2);
    }
    throw localIOException2;
  }
  
  private String readLine(BufferedReader paramBufferedReader)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINER, debugTag, X509Factory.stringTable[16], paramBufferedReader);
    }
    int matchIndex = 0;
    boolean matching = true;
    boolean matched = false;
    StringBuffer localStringBuffer = new StringBuffer(lineCapacity);
    for (;;)
    {
      int ch = paramBufferedReader.read();
      if ((matching) && (matchIndex < endBoundary.length)) {
        matching = (char)ch == endBoundary[(matchIndex++)];
      }
      if (!matched) {
        matched = (matching) && (matchIndex == endBoundary.length);
      }
      localStringBuffer.append((char)ch);
      if ((ch != -1) && (ch != 10) && (ch != 13)) {
        continue;
      }
      if ((!matched) && (ch == -1)) {
        return null;
      }
      if (ch == 13)
      {
        // swallow the '\n' of a "\r\n" pair while keeping the length count
        paramBufferedReader.mark(1);
        int next = paramBufferedReader.read();
        if (next == 10) {
          localStringBuffer.append((char)ch);
        } else {
          paramBufferedReader.reset();
        }
      }
      if (debug != null) {
        debug.exit(Debug.TYPE_FINER, debugTag, X509Factory.stringTable[10], localStringBuffer.toString());
      }
      return localStringBuffer.toString();
    }
  }
  
  @Override
  public CertPath engineGenerateCertPath(InputStream paramInputStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[40], paramInputStream);
    }
    if (paramInputStream == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[40], X509Factory.stringTable[3]);
      }
      throw new CertificateException(X509Factory.stringTable[49]);
    }
    Constructor localConstructor = null;
    CertPath localCertPath = null;
    try
    {
      byte[] arrayOfByte = readAllBytes(new BufferedInputStream(paramInputStream));
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      if (isPemEncoded(localByteArrayInputStream)) {
        arrayOfByte = readPemBytes(localByteArrayInputStream);
      }
      DerInputStream localDerInputStream = new DerInputStream(arrayOfByte);
      DerValue[] arrayOfDerValue = localDerInputStream.getSequence(3);
      Class localClass;
      try
      {
        localClass = Class.forName(X509Factory.stringTable[14]);
        if (localClass == null)
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[29], null);
          }
          return null;
        }
        localConstructor = localClass.getDeclaredConstructor(new Class[] { String.class, List.class });
        if (localConstructor == null)
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[43], null);
          }
          return null;
        }
        localConstructor.setAccessible(true);
      }
      catch (Exception localException2)
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[15], null);
        }
        return null;
      }
      if (arrayOfDerValue.length == 0)
      {
        try
        {
          localCertPath = (CertPath)localConstructor.newInstance(new Object[] { X509Factory.stringTable[8], Collections.EMPTY_LIST });
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[13], localCertPath);
          }
          return localCertPath;
        }
        catch (InstantiationException localInstantiationException)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localInstantiationException);
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[26], null);
          }
          return null;
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localIllegalAccessException);
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[0], null);
          }
          return null;
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localIllegalArgumentException);
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[50], null);
          }
          return null;
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localInvocationTargetException);
            debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[17], null);
          }
          return null;
        }
      }
      // the encoded sequence runs from the root, the path from the target
      ArrayList localArrayList = new ArrayList(arrayOfDerValue.length);
      for (int i = arrayOfDerValue.length - 1; i >= 0; i--)
      {
        ByteArrayInputStream localByteArrayInputStream2 = new ByteArrayInputStream(arrayOfDerValue[i].toByteArray());
        localArrayList.add(engineGenerateCertificate(localByteArrayInputStream2));
        localByteArrayInputStream2.close();
      }
      try
      {
        localCertPath = (CertPath)localConstructor.newInstance(new Object[] { X509Factory.stringTable[8], Collections.unmodifiableList(localArrayList) });
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[51], localCertPath);
        }
        return localCertPath;
      }
      catch (Exception localException1)
      {
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localException1);
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[27], null);
        }
      }
      return null;
    }
    catch (IOException localIOException2)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localIOException2);
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], X509Factory.stringTable[42] + localIOException2);
      }
      throw new CertificateException(X509Factory.stringTable[42] + localIOException2);
    }
  }
  
  @Override
  public CertPath engineGenerateCertPath(InputStream paramInputStream, String paramString)
    throws CertificateException
  {
    CertPath localCertPath;
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[40], paramInputStream, paramString);
    }
    if (paramString.equals(X509Factory.stringTable[37]))
    {
      Collection localCollection = engineGenerateCertificates(paramInputStream);
      Iterator localIterator = localCollection.iterator();
      LinkedList localLinkedList = new LinkedList();
      while (localIterator.hasNext()) {
        localLinkedList.add((X509Certificate)localIterator.next());
      }
      localCertPath = engineGenerateCertPath(localLinkedList);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[40], localCertPath);
      }
      return localCertPath;
    }
    if (paramString.equals(X509Factory.stringTable[54]))
    {
      localCertPath = engineGenerateCertPath(paramInputStream);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[40], localCertPath);
      }
      return localCertPath;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[40], X509Factory.stringTable[28] + paramString + X509Factory.stringTable[53]);
    }
    throw new CertificateException(X509Factory.stringTable[28] + paramString + X509Factory.stringTable[53]);
  }
  
  @Override
  public CertPath engineGenerateCertPath(List<? extends Certificate> paramList)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[40], paramList);
    }
    LinkedList localLinkedList = new LinkedList();
    X509Certificate[] arrayOfX509Certificate = new X509Certificate[paramList.size()];
    try
    {
      paramList.toArray(arrayOfX509Certificate);
    }
    catch (ArrayStoreException localArrayStoreException)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localArrayStoreException);
        debug.text(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], X509Factory.stringTable[12]);
      }
      throw new CertificateException(X509Factory.stringTable[12]);
    }
    for (int i = 0; i < arrayOfX509Certificate.length; i++) {
      localLinkedList.add(arrayOfX509Certificate[i]);
    }
    Constructor localConstructor = null;
    try
    {
      Class localClass = Class.forName(X509Factory.stringTable[14]);
      if (localClass == null)
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[5], null);
        }
        return null;
      }
      localConstructor = localClass.getDeclaredConstructor(new Class[] { String.class, List.class });
      localConstructor.setAccessible(true);
    }
    catch (Exception localException2)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localException2);
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[38], null);
      }
      return null;
    }
    Object[] arrayOfObject2 = { X509Factory.stringTable[8], localLinkedList };
    CertPath localCertPath = null;
    try
    {
      localCertPath = (CertPath)localConstructor.newInstance(arrayOfObject2);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[30], localCertPath);
      }
      return localCertPath;
    }
    catch (Exception localException1)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, X509Factory.stringTable[30], localException1);
        debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[35], null);
      }
    }
    return null;
  }
  
  @Override
  public Iterator<String> engineGetCertPathEncodings()
  {
    // a consumed iterator cannot be handed out again, so each call gets a fresh one
    this.encodingIterator = Collections.unmodifiableList(this.encodings).iterator();
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[30]);
      debug.exit(Debug.TYPE_FINE, debugTag, X509Factory.stringTable[30], this.encodingIterator);
    }
    return this.encodingIterator;
  }
  
  static
  {
    // decode the packed string table: length-prefixed chunks, each XOR-masked
    String[] arrayOfString = new String[55];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0018';
    int pos = -1;
    int key = 245;
    boolean secondPart = false;
    for (;;)
    {
      pos++;
      char[] arrayOfChar = packed.substring(pos, pos + chunkLength).toCharArray();
      int idx = 0;
      do
      {
        int mask;
        switch (idx % 7)
        {
        case 0: 
          mask = 215;
          break;
        case 1: 
          mask = 184;
          break;
        case 2: 
          mask = 188;
          break;
        case 3: 
          mask = 3;
          break;
        case 4: 
          mask = 176;
          break;
        case 5: 
          mask = 4;
          break;
        default: 
          mask = 200;
        }
        arrayOfChar[idx] = ((char)(arrayOfChar[idx] ^ (key ^ mask)));
        idx++;
      } while (idx < arrayOfChar.length);
      arrayOfString[(count++)] = new String(arrayOfChar).intern();
      if ((pos += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u000b';
      pos = -1;
      key = 239;
      secondPart = true;
    }
    stringTable = arrayOfString;
    firstEncoding = X509Factory.stringTable[54];
    secondEncoding = X509Factory.stringTable[37];
    END_CERT = X509Factory.stringTable[18];
    defaultEncoding = X509Factory.stringTable[8];
    BEGIN_CERT = X509Factory.stringTable[39];
    lineCapacity = 80;
    endBoundary = new char[] {};
    debug = Debug.getInstance(X509Factory.stringTable[23]);
    debugTag = X509Factory.stringTable[22];
  }
}
