/*
 * Reads credentials of the credential store: a key of a map. The store is given as system
 * properties "csf.MAP.KEY=user:password". The keystores of the keystore service are JKS files,
 * given as system properties "kss.STRIPE.KEYSTORE=path".
 */
package oracle.imaging.security.opss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

import oracle.security.jps.service.credstore.PasswordCredential;

public class CSFManager
{
  /** The credential stored under the key of the map, or null when there is none. */
  public static PasswordCredential getCSFCredential(String key, String map)
  {
    String value = System.getProperty("csf." + map + "." + key);
    if (value == null)
    {
      return null;
    }
    int colon = value.indexOf(':');
    return new PasswordCredential(value.substring(0, Math.max(colon, 0)), value.substring(colon + 1).toCharArray());
  }

  /** The credential stored under the key of the imaging map. */
  public static PasswordCredential getCSFCredential(String key)
  {
    return getCSFCredential(key, "oracle.imaging");
  }

  /** The alias of the keystore followed by its other certificates' aliases; none when the keystore can't be read. */
  public static ArrayList<String> getAliasNames(String alias, String stripeName, String keystoreName, String keystorePassword)
  {
    ArrayList<String> names = new ArrayList<String>();
    try
    {
      KeyStore keystore = loadKeystore(stripeName, keystoreName, keystorePassword);
      names.add(alias);
      for (String name : Collections.list(keystore.aliases()))
      {
        if (!name.equals(alias) && keystore.isCertificateEntry(name))
        {
          names.add(name);
        }
      }
    }
    catch (Exception e)
    {
      oracle.imaging.common.ExceptionHandler.logAndIgnoreException(e);
    }
    return names;
  }

  /**
   * Writes the aliases' entries of the keystore (a key with its password, or a certificate) to a
   * JKS file of the domain's configuration folder, under the keystore's password.
   */
  public static void exportJKSFile(String stripeName, String keystoreName, String keystorePassword, ArrayList<String> aliasNames,
                                   ArrayList<char[]> keyPasswords, String fileName)
  {
    try
    {
      KeyStore source = loadKeystore(stripeName, keystoreName, keystorePassword);
      KeyStore target = KeyStore.getInstance("JKS");
      target.load(null, null);
      for (int i = 0; i < aliasNames.size(); i++)
      {
        String alias = aliasNames.get(i);
        if (source.isKeyEntry(alias))
        {
          target.setKeyEntry(alias, source.getKey(alias, keyPasswords.get(i)), keyPasswords.get(i), source.getCertificateChain(alias));
        }
        else
        {
          target.setCertificateEntry(alias, source.getCertificate(alias));
        }
      }
      try (OutputStream out = new FileOutputStream(new File(System.getenv("DOMAIN_HOME") + "/config/fmwconfig", fileName)))
      {
        target.store(out, keystorePassword.toCharArray());
      }
    }
    catch (Exception e)
    {
      oracle.imaging.common.ExceptionHandler.logAndIgnoreException(e);
    }
  }

  private static KeyStore loadKeystore(String stripeName, String keystoreName, String keystorePassword) throws Exception
  {
    KeyStore keystore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(System.getProperty("kss." + stripeName + "." + keystoreName)))
    {
      keystore.load(in, keystorePassword.toCharArray());
    }
    return keystore;
  }
}
