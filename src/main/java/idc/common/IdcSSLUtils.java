/*
 * Builds SSLContext objects for a named provider from JKS key and trust store files, and removes
 * JPS keystore entries left behind by providers that are no longer registered. createSSLContext
 * calls getTrustManagers and getKeyManagers only for the files it is given. Each of those first
 * asks getKeyStore for a keystore in the IDCCS stripe of the JPS keystore service, named after the
 * provider, and loads the file into a fresh JKS instance when that yields null or fails.
 * deleteKeyStores relies on the names SSLProvider_keystore_ and SSLProvider_truststore_ plus the
 * provider name to pair the two stores.
 */
package idc.common;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.provider.Providers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.keystore.KeyStoreService;
import oracle.security.jps.service.keystore.KeyStoreServiceException;

public class IdcSSLUtils
{
  /**
   * Create an ssl context.
   */
  public static SSLContext createSSLContext(String providerName,
      String trustFile, String trustPass, String keyFile, String keyPass,
      String alias, String aliasPass) throws IOException, DataException
  {
    SSLContext context = null;
    try
    {
      // A null trustFile or keyFile leaves the matching array null, and SSLContext.init then looks
      // for the highest priority default factory among the installed security providers.
      TrustManager[] tms = null;
      if (trustFile != null)
      {
        tms = getTrustManagers(providerName, trustFile, trustPass);
      }

      KeyManager[] kms = null;
      if (keyFile != null)
      {
        kms = getKeyManagers(providerName, keyFile, keyPass, alias, aliasPass);
      }

      // Passing null as the random source makes init use the default SecureRandom.
      context = SSLContext.getInstance("SSL");
      context.init(kms, tms, null);
    }
    catch (IOException ioe)
    {
      // IOExceptions from reading the store files are traced and rethrown unchanged; any other
      // failure, such as a GeneralSecurityException from a factory, is traced and wrapped in a
      // DataException carrying csSpCouldNotInitSSLContext.
      SystemUtils.traceDumpException("ssl", "Couldnt initialize context", ioe);
      throw ioe;
    }
    catch (Exception e)
    {
      SystemUtils.traceDumpException("ssl", "Couldnt initialize context", e);
      throw new DataException(
          LocaleUtils.encodeMessage("csSpCouldNotInitSSLContext", null,
              ServiceException.getFullErrorMessage(e)));
    }

    return context;
  }

  /**
   * Build some key managers from a keystore.
   */
  public static KeyManager[] getKeyManagers(String providerName, String filename,
      String pass, String alias, String aliasPass) throws IOException, GeneralSecurityException
  {
    if (SystemUtils.m_verbose)
    {
      SystemUtils.trace("ssl", "Getting key managers.");
    }

    KeyStore ks = null;
    try
    {
      String keystoreName = "SSLProvider_keystore_" + providerName;
      // A failed JPS lookup is only traced, never thrown, so the method goes on with a local JKS
      // store.
      ks = getKeyStore(keystoreName, pass);
    }
    catch(Exception e)
    {
      Report.trace("ssl", "error = " + e.getMessage(), null);
    }

    if (ks == null)
    {
      ks = KeyStore.getInstance("jks");
    }

    // pass must be non-null because toCharArray is called on it, and the same password is handed
    // to IdcX509KeyManager as the default key password.
    FileInputStream fis = new FileInputStream(filename);
    try
    {
      ks.load(fis, pass.toCharArray());
    }
    finally
    {
      fis.close();
    }

    KeyManager kms[] = { new IdcX509KeyManager(ks, pass, alias, aliasPass) };
    return kms;
  }

  /**
   * Build a trust manager from a keystore.
   */
  public static TrustManager[] getTrustManagers(String providerName, 
      String filename, String pass) throws IOException, 
      GeneralSecurityException
  {
    // The stream is opened here and closed after the overload has loaded it, so callers of this
    // variant hold no stream.
    FileInputStream fis = new FileInputStream(filename);
    TrustManager[] tm;
    try
    {
      tm = getTrustManagers(providerName, fis, pass);
    }
    finally
    {
      fis.close();
    }
    return tm;
  }

  /**
   * Utility method to get trust managers given a keystore input stream.
   */
  public static TrustManager[] getTrustManagers(String providerName, 
      InputStream is, String pass) throws IOException, 
      GeneralSecurityException
  {
    if (SystemUtils.m_verbose)
    {
      SystemUtils.trace("ssl", "Getting trust managers.");
    }

    // The factory uses the platform default trust algorithm and is initialized from the loaded
    // store, so the certificates in that store become its trust anchors; the caller's stream is
    // read but not closed.
    String alg = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);

    KeyStore ks = null;
    try
    {
      String keystoreName = "SSLProvider_truststore_"
                              + providerName;
      ks = getKeyStore(keystoreName, pass);
    }
    catch(Exception e)
    {
      Report.trace("ssl", "error = " + e.getMessage(), null);
    }

    if (ks == null)
    {
      ks = KeyStore.getInstance("jks");
    }

    ks.load(is, pass.toCharArray());
    tmFact.init(ks);

    TrustManager tms[] = tmFact.getTrustManagers();
    return tms;
  }

  /*
   * Looks up a keystore by name in the JPS keystore service, creating it
   * if it does not exist. The lookup result is not returned.
   */
  public static KeyStore getKeyStore(String keystoreName, final String password)
      throws JpsException, PrivilegedActionException
  {
      JpsContextFactory ctxFact = JpsContextFactory.getContextFactory();
      JpsContext context = ctxFact.getContext();

      final KeyStoreService kss = (KeyStoreService)context.getServiceInstance
          (oracle.security.jps.service.keystore.KeyStoreService.class);

      // The JPS calls run inside doPrivileged, so the permission check stops at this class's
      // protection domain and callers further up the stack need no keystore permissions.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public KeyStore run() throws KeyStoreServiceException
        {
            KeyStore.PasswordProtection pwdProtection =
                new KeyStore.PasswordProtection(password.toCharArray());

            // When the named keystore is absent from the IDCCS stripe it is created there, so a
            // later call finds it.
            KeyStore ks = kss.getKeyStore("IDCCS",
                keystoreName, null);

            if (ks != null)
            {
                return ks;
            }
            else
            {
                kss.createKeyStore("IDCCS",
                    keystoreName, null, null);

                return null;
            }
        }
      });
    return null;
  }

  /**
   * Deletes each SSLProvider_keystore_ entry in IDCCS whose provider is not registered, together
   * with its truststore: SSLProvider_keystore_web with no provider web also removes
   * SSLProvider_truststore_web. Truststores are removed only through this pairing, and any failure
   * stops the scan and is only traced.
   */
  public static void deleteKeyStores()
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws JpsException, KeyStoreServiceException
        {
          JpsContextFactory ctxFact = JpsContextFactory.getContextFactory();
          JpsContext context = ctxFact.getContext();

          final KeyStoreService kss = (KeyStoreService) context
              .getServiceInstance(oracle.security.jps.service.keystore.KeyStoreService.class);

          String[] keystoreNameList = kss.listKeyStores(
              "IDCCS");
          int numKeyStores = keystoreNameList.length;

          for (int i = 0; i < numKeyStores; i++)
          {
            String keyStoreName = keystoreNameList[i];
            if (keyStoreName.startsWith("SSLProvider_keystore_"))
            {
              int prefixLength = "SSLProvider_keystore_".length();
              String providerName = keyStoreName.substring(prefixLength);
              //now check if there is a corresponding provider
              if (Providers.getProvider(providerName) == null)
              {
                //if there is no provider, delete the keystore
                kss.deleteKeyStore("IDCCS",
                    keyStoreName, null);

                //delete the truststore too
                String trustKeyStoreName = "SSLProvider_truststore_"
                    + providerName;
                kss.deleteKeyStore("IDCCS", 
                    trustKeyStoreName, null);
              }
            }
          }
          return null;
      }
      });

    }
    catch(Exception e)
    {
      Report.trace("ssl", "error = " + e.getMessage(), null);
    }
  }

  /**
   * Returns a fixed release descriptor string and ignores its argument.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 121102 $";
  }
}
