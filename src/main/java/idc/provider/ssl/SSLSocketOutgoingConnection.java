/*
 * Builds, on first use, the SSLContext an outgoing keepalive connection needs, and hands out its
 * client socket factory. initSSLContext follows the same steps as the incoming provider: read
 * sslconfig.hda from the provider's directory, warn about deprecated keys, merge the provider
 * settings, decode store passwords with getStoreString and register the result as the provider
 * object "ProviderContext". Unlike the incoming side it throws nothing; any failure sets the
 * provider flag "inError" and leaves the context unset.
 */
package idc.provider.ssl;

import idc.common.IdcSSLUtils;
import idc.provider.KeepaliveSocketOutgoingConnection;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.SystemUtils;
import zendatra.conversion.DataConversion;
import zendatra.conversion.ZendatraCrypto;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketOutgoingConnection extends KeepaliveSocketOutgoingConnection
{
  /**
   * Stays null until initSSLContext succeeds.
   */
  SSLContext m_sslContext = null;

  /**
   * Also lists TruststoreFile, so a truststore named in sslconfig.hda draws a warning here;
   * warnings are only logged and the values are still used.
   */
  final String[] DEPRECATED_SSL_CONFIG_VALS =
    new String[] { "KeystorePassword", "KeystorePasswordEncoding",
                   "KeystoreAlias", "KeystoreAliasPassword",
                   "KeystoreAliasPasswordEncoding", "TruststoreFile",
                   "TruststorePassword", "TruststorePasswordEncoding" };

  /**
   * Returns the socket factory of the SSL context, setting up the context
   * with initSSLContext first if needed.
   */
  public SocketFactory createSocketFactory()
  {
    // Since a failed initSSLContext leaves m_sslContext null and registers nothing, each call
    // retries the setup until it succeeds.
    if( m_sslContext == null )
       initSSLContext();

    SSLSocketFactory ssf = null;
    if( m_sslContext != null )
       ssf = m_sslContext.getSocketFactory();
    return ssf;
  }

  public void initSSLContext()
  {
    DataBinder provData = m_provider.getProviderData();
    Object context = m_provider.getProviderObject("ProviderContext");
    // Unlocked check, then a recheck under the lock on provData, so one thread builds and
    // registers the context and the others reuse it.
    if ((context == null))
    {
      synchronized (provData)
      {
        Properties localData = provData.getLocalData();
        DataBinder tmpProvData = new DataBinder();
        // Works on a clone so the merge below reads a snapshot of the provider settings.
        tmpProvData.setLocalData((Properties) localData.clone());

        try
        {
          context = m_provider.getProviderObject("ProviderContext");
          if (context == null)
          {
            SystemUtils.trace("ssl", "Creating SSL Context.");

            String provDir = DirectoryLocator.getProviderDirectory();
            provDir += "/" + m_provider.getName().toLowerCase() + "/";
            DataBinder sslInfo = new DataBinder();
            // Any read failure here is caught by the handler at the end, not thrown to the caller.
            ResourceUtils.serializeDataBinder(provDir, "sslconfig.hda",
                sslInfo, false, false);

            // Warn about deprecated SSL config values found in the config file.
            // A different warning is issued if the same property is also set
            // in the configuration of this provider.
            for (int i = 0; i < DEPRECATED_SSL_CONFIG_VALS.length; i++)
            {
              if (sslInfo.getLocal(DEPRECATED_SSL_CONFIG_VALS[i]) != null)
              {
                String msg = "csSpConfigFileSettingDeprecatedWarning";
                // Checks the live provider settings; empty values are not removed before the merge
                // here.
                if (provData.getLocal(DEPRECATED_SSL_CONFIG_VALS[i]) != null)
                {
                   msg = "csSpDuplicateConfigWarning";
                }

                String encMsg = LocaleUtils.encodeMessage(msg, null,
                                    DEPRECATED_SSL_CONFIG_VALS[i], m_provider.getName());
                SystemUtils.trace(null, LocaleResources.localizeMessage(encMsg, null));
                Log.warn(encMsg);
              }
            }

            DataBinder.mergeHashTables(sslInfo.getLocalData(), tmpProvData.getLocalData());

            String keyPass = null;
            String keyFile = sslInfo.getAllowMissing("KeystoreFile");
            String alias = null;
            String aliasPass = null;
            // Keystore password, alias and alias password are read only when a keystore file is
            // named; otherwise they stay null.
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
              String tmpPass = sslInfo.getAllowMissing("TruststorePassword");
              String trustEnc = sslInfo.getAllowMissing("TruststorePasswordEncoding");
              trustPass = getStoreString(tmpPass, trustEnc);
            }

            String providerName = m_provider.getName();
            context = IdcSSLUtils.createSSLContext(providerName, trustFile, trustPass, keyFile, keyPass, alias, aliasPass);
            SystemUtils.trace("ssl", "SSL Context successfully created.");
            // Registering the context lets later calls and other connections of this provider skip
            // building it.
            m_provider.addProviderObject("ProviderContext", context);
          }
        }
        catch(Exception e)
        {
          // The trace is only written in verbose mode; the "inError" flag is set in every case,
          // and the early return keeps m_sslContext null.
          if(SystemUtils.m_verbose)
             SystemUtils.traceDumpException("ssl", "Could not create context", e);
          setProviderBool("inError", true);
          return;
        }
      }
    }

    m_sslContext = (SSLContext) context;
  }

  /**
   * Null stays null; a null or "ClearText" encoding returns the value as is; otherwise the value
   * is uudecoded, only the reported length is kept, and it is decrypted with the bytes of k and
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

      byte[] tmp = DataConversion.uudecode(val, length);
      byte[] d = new byte[length[0]];
      System.arraycopy(tmp, 0, d, 0, length[0]);

      byte[] result = crypt.decrypt(d, k.getBytes());
      resultStr = (new String(result)).trim();
    }
    return resultStr;
  }
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release info string for this class.
    return "releaseInfo=dev,releaseRevision=$Rev: 121102 $";
  }

}
