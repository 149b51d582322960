/*
 * Builds one SSLContext per provider for an incoming socket provider and uses it to make SSL
 * server sockets. init reads sslconfig.hda from the provider's own directory, merges in a copy of
 * the provider settings, turns the store passwords into plain text through getStoreString and
 * registers the context as the provider object "ProviderContext", so later init calls for the same
 * provider reuse it. createServerSocketFactory hands out that context's factory, and
 * createServerSocket narrows the cipher suites and applies the client-auth flags read in init.
 * init must run before the other methods, since they read m_sslContext and the flags.
 */
package idc.provider.ssl;

import idc.common.IdcSSLUtils;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.conversion.DataConversion;
import zendatra.conversion.ZendatraCrypto;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.Provider;
import zendatra.provider.SocketIncomingProvider;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SSLSocketIncomingProvider extends SocketIncomingProvider
{
  /**
   * Set at the end of init from the shared provider object; while it is null,
   * createServerSocketFactory returns null.
   */
  SSLContext m_sslContext = null;
  /**
   * Both flags come only from the provider's own settings in init, not from sslconfig.hda, and
   * default to false when missing.
   */
  boolean m_wantClientAuth = false;
  boolean m_needClientAuth = false;

  /**
   * Keys that draw a warning when found in sslconfig.hda; warnings are only logged and the values
   * are still used.
   */
  final String[] DEPRECATED_SSL_CONFIG_VALS =
    new String[] { "KeystorePassword", "KeystorePasswordEncoding",
                   "KeystoreAlias", "KeystoreAliasPassword",
                   "KeystoreAliasPasswordEncoding", "TruststorePassword",
                   "TruststorePasswordEncoding" };

  public void init(Provider provider) throws DataException
  {
    super.init(provider);
    DataBinder provData = m_provider.getProviderData();

    Object context = m_provider.getProviderObject("ProviderContext");
    // The unlocked check lets the common case skip the lock; the check is repeated inside the lock
    // so only the first thread builds and registers the context, and the others reuse it.
    if ((context == null))
    {
      synchronized (provData)
      {
        Properties localData = provData.getLocalData();
        DataBinder tmpProvData = new DataBinder();
        // Works on a clone so that removing entries below never changes the provider's live
        // settings.
        tmpProvData.setLocalData((Properties) localData.clone());

        context = m_provider.getProviderObject("ProviderContext");
        if (context == null)
        {
          String provDir = DirectoryLocator.getProviderDirectory();
          // For a provider named "SSLServer" this gives the provider directory plus "/sslserver/",
          // where sslconfig.hda is read.
          provDir += "/" + m_provider.getName().toLowerCase() + "/";
          DataBinder sslInfo = new DataBinder();
          try
          {
            ResourceUtils.serializeDataBinder(provDir, "sslconfig.hda",
                sslInfo, false, false);
          }
          catch(ServiceException s)
          {
            // Since this is loading of an configuration file,
            // convert the exception to a DataException.
            throw(new DataException(LocaleUtils.encodeMessage(
                  "csSpUnableToReadSSLConfig", null,
                  ServiceException.getFullErrorMessage(s))));
          }

          // Warn about deprecated SSL config values found in the config file.
          // A different warning is issued if the same property is also set
          // in the configuration of this provider.
          for (int i = 0; i < DEPRECATED_SSL_CONFIG_VALS.length; i++)
          {
            if (sslInfo.getLocal(DEPRECATED_SSL_CONFIG_VALS[i]) != null)
            {
              String msg = "csSpConfigFileSettingDeprecatedWarning";
              //Send a different warning message if the the setting is defined as incoming provider config
              String val = tmpProvData.getLocal(DEPRECATED_SSL_CONFIG_VALS[i]);
              if (val != null)
              {
                 msg = "csSpDuplicateConfigWarning";
                 // An empty provider value is dropped from the copy so it is not carried into the
                 // merge below in place of the value from the file.
                 if (val.length() == 0 )
                 {
                   //Remove the incoming provider parameter with empty value
                   tmpProvData.removeLocal(DEPRECATED_SSL_CONFIG_VALS[i]);
                 }
              }

              String encMsg = LocaleUtils.encodeMessage(msg, null,
                                  DEPRECATED_SSL_CONFIG_VALS[i], m_provider.getName());
              SystemUtils.trace(null, LocaleResources.localizeMessage(encMsg, null));
              Log.warn(encMsg);
            }
          }

          // From here on every setting is read from sslInfo, the table that holds the file values
          // together with the merged provider settings.
          DataBinder.mergeHashTables(sslInfo.getLocalData(), tmpProvData.getLocalData());

          String keyPass = null;
          String keyFile = sslInfo.getAllowMissing("KeystoreFile");
          String alias = null;
          String aliasPass = null;
          // Keystore password, alias and alias password are read only when a keystore file is
          // named; otherwise all four stay null when passed to createSSLContext.
          if ((keyFile != null) && (keyFile.length() > 0))
          {
            String tmpPass = sslInfo.getAllowMissing("KeystorePassword");
            String keyEnc = sslInfo.getAllowMissing("KeystorePasswordEncoding");
            keyPass = getStoreString(tmpPass, keyEnc);

            alias = sslInfo.getAllowMissing("KeystoreAlias");
            tmpPass = sslInfo.getAllowMissing("KeystoreAliasPassword");
            String aliasEnc = sslInfo.getAllowMissing("KeystoreAliasPasswordEncoding");
            aliasPass = getStoreString(tmpPass, aliasEnc);
          }

          String trustPass = null;
          String trustFile = sslInfo.getAllowMissing("TruststoreFile");
          if ((trustFile != null) && (trustFile.length() > 0))
          {
            SystemUtils.trace("ssl", "Using truststore " + trustFile);
            String tmpPass = sslInfo.getAllowMissing("TruststorePassword");
            String trustEnc = sslInfo.getAllowMissing("TruststorePasswordEncoding");
            trustPass = getStoreString(tmpPass, trustEnc);
          }

          try
          {
            String providerName = m_provider.getName();
            context = IdcSSLUtils.createSSLContext(providerName, trustFile, trustPass, keyFile, keyPass, alias, aliasPass);
          }
          catch (Exception e)
          {
            SystemUtils.traceDumpException("ssl", "Could not create context", e);
            throw new DataException(LocaleUtils.encodeMessage("csSpCouldNotCreateSSLContext", null,
                                 ServiceException.getFullErrorMessage(e)));
          }
          // Registering the context on the provider is what lets other init calls, and the recheck
          // above, skip building it again.
          m_provider.addProviderObject("ProviderContext", context);
        }
      }
    }
    m_sslContext = (SSLContext)context;

    // Get configuration parameters if present
    m_wantClientAuth = StringUtils.convertToBool(provData.getAllowMissing("WantClientAuth"), false);
    m_needClientAuth = StringUtils.convertToBool(provData.getAllowMissing("NeedClientAuth"), false);
  }

  public ServerSocketFactory createServerSocketFactory()
  {
    SSLServerSocketFactory ssf = null;
    if (m_sslContext != null)
      ssf = m_sslContext.getServerSocketFactory();
    return ssf;
  }

  public ServerSocket createServerSocket(int serverPort, int backlog,
      InetAddress serverAddress) throws IOException
  {
    // The cast requires the base class to hand back an SSLServerSocket; SSLCipherSuitesList is
    // read from the environment on every call.
    SSLServerSocket socket =
      (SSLServerSocket) super.createServerSocket(serverPort, backlog,
          serverAddress);
    String cipherSuitesCommaSeparatedString = SharedObjects.getEnvironmentValue("SSLCipherSuitesList");
    if ((cipherSuitesCommaSeparatedString != null))
    {
      String[] supportedCipher = socket.getSupportedCipherSuites();
      Set<String> supportedCipherSet = new HashSet<String>(Arrays.asList(supportedCipher));
      String[] wantedCipherSuites = StringUtils.makeStringArrayFromSequence(cipherSuitesCommaSeparatedString);
      List<String> finalCipherSuitesList = new ArrayList<String>();
      // Entries are kept in the listed order; with "A, B" where only B is supported, A is traced
      // and dropped and the socket enables only B.
      for (int i = 0; i < wantedCipherSuites.length; i++) {
         String cipher = wantedCipherSuites[i].trim();
         if( supportedCipherSet.contains(cipher)) {
            finalCipherSuitesList.add(cipher);
         }
         else{
            Report.trace("ssl", "The specified Cipher:" + cipher + " is not supported by this server.", null);
         }
      }
      if (!finalCipherSuitesList.isEmpty())
      {
        String[] cipherSuites = StringUtils.convertListToArray(finalCipherSuitesList);
        socket.setEnabledCipherSuites(cipherSuites);
        Report.trace("ssl", "Content Server has changed its enabled SSL Cipher Suites to " + Arrays.toString(cipherSuites), null);
      }
    }

    // If needClientAuth is true, wantClientAuth is ignored.
    if (m_wantClientAuth)
    {
      SystemUtils.trace("ssl", "Setting 'wantClientAuth' to " + m_wantClientAuth);
      socket.setWantClientAuth(m_wantClientAuth);
    }

    if (m_needClientAuth)
    {
      SystemUtils.trace("ssl", "Setting 'needClientAuth' to " + m_needClientAuth);
      socket.setNeedClientAuth(m_needClientAuth);
    }

    return (socket);
  }

  /**
   * Returns null for a null value and the value unchanged when enc is null or "ClearText"; any
   * other encoding means the value is uudecoded, decrypted with the bytes of the fixed key k, and
   * trimmed.
   */
  protected String getStoreString(String val, String enc)
  {
    if (val == null)
      return null;

    String k = "STORE_KEY_PLACEHOLDER";
    String resultStr = val;
    if ((enc != null) && !enc.equals("ClearText"))
    {
      ZendatraCrypto crypt = new ZendatraCrypto();
      int[] length = new int[1];
      length[0] = 0;

      // uudecode reports the real decoded length through the one-element array, so only that many
      // bytes are copied into d before decrypting.
      byte[] tmp = DataConversion.uudecode(val, length);
      byte[] d = new byte[length[0]];
      System.arraycopy(tmp, 0, d, 0, length[0]);
      byte[] result = crypt.decrypt(d, k.getBytes());
      // Trimming strips the whitespace left around the decrypted text.
      resultStr = new String(result).trim();
    }
    return resultStr;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release info string for this class.
    return "releaseInfo=dev,releaseRevision=$Rev: 121102 $";
  }
}
