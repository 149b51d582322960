/*
 * Supplies one certificate chain and private key from a loaded KeyStore to JSSE for both client
 * and server handshakes. The constructor keeps a fixed alias only when the store contains it, and
 * that alias is then the only answer from chooseAlias and getAliases. Otherwise chooseAlias walks
 * the store for the first key entry that is not in m_badKeys. getPrivateKey adds an alias to
 * m_badKeys when its key cannot be recovered, so later choices skip it. Key types and issuer lists
 * are only traced, never used to filter aliases.
 */
package idc.common;

import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

public class IdcX509KeyManager implements X509KeyManager
{
  protected KeyStore m_keystore = null;
  protected String m_keypass = null;
  protected String m_alias = null;
  protected String m_password = null;
  /**
   * Aliases whose private key threw UnrecoverableKeyException, used as a set with each alias
   * mapped to itself.
   */
  protected Hashtable m_badKeys = null;

  public IdcX509KeyManager(KeyStore keystore, String pass, String alias,
                           String aliasPass)
  {
    m_keystore = keystore;
    m_keypass = pass;
    // The store password is the default key password for every alias; a non-empty aliasPass
    // replaces it only when the alias exists in the store, and an unknown alias is dropped so the
    // manager scans instead.
    m_password = pass;

    m_badKeys = new Hashtable();

    //parse alias
    if (checkAlias(alias))
    {
      m_alias = alias;
      //if there is an alias specific password, use it
      if (aliasPass != null && aliasPass.length() > 0)
      {
        m_password = aliasPass;
      }
    }
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return getAliases(keyType, issuers);
  }
  
  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
  {
    return chooseAlias(keyType, issuers, socket);
  }
  
  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return getAliases(keyType, issuers);
  }
  
  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    // Wraps the single key type so client and server selection share chooseAlias.
    String[] tmpKeyType = {keyType};
    return chooseAlias(tmpKeyType, issuers, socket);
  }

  
  protected String chooseAlias(String[] keyType, Principal[] issuers, Socket socket)
  {
    if (issuers != null)
    {
      SystemUtils.trace("ssl","found issuers");
    }

    String alias = m_alias;
    if (m_alias == null)
    {
      try 
      {
        Enumeration e = m_keystore.aliases();
        // Each pass resets alias to null unless it breaks on a usable key entry, so an exhausted
        // scan returns null. Example: entries a (certificate only), b (key, in m_badKeys) and c
        // (key) give c. An exception during the scan leaves alias at whatever value it held.
        while (e.hasMoreElements())
        {
          alias = (String) e.nextElement();
          if (m_keystore.isKeyEntry(alias))
          {
            if (m_badKeys.get(alias) == null)
            {
              break;
            }
          }
          alias = null;
        }
      }
      catch (Exception e)
      {
        //report error
        SystemUtils.trace("ssl","Error retrieving alias list");
      }
    }
    
    if (SystemUtils.m_verbose)
    {
      SystemUtils.trace("ssl","Choosing alias " + alias);
    }

    return alias;
  }

  protected String[] getAliases(String keyType, Principal[] issuers)
  {
    SystemUtils.trace("ssl", "getAliases()");
    if (issuers != null)
    {
      SystemUtils.trace("ssl","found issuers");
    }

    // Returns null when the alias list cannot be read; with no fixed alias every entry is listed,
    // including certificate-only and bad ones.
    String[] aliases = null;
    if (m_alias != null)
    {
      aliases = new String[]{m_alias};
    }
    else 
    {
      Vector v = new Vector();
      Enumeration e = null;
      try
      {
        e = m_keystore.aliases();
      }
      catch (KeyStoreException k)
      {
        SystemUtils.trace("ssl","Exception retrieving alias list");
      }

      if (e != null)
      {
        String str;
        while (e.hasMoreElements())
        {
          str = (String) e.nextElement();
          SystemUtils.trace("ssl","found alias: " + str);
          v.addElement(str);
        }
        aliases = StringUtils.convertToArray(v);
      }
    }
    return aliases;
  }

  /**
   @return array of certificates representing the certificate chain or empty 
   *       array if the alias is invalid.
   */
  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    SystemUtils.trace("ssl", "getCertificateChain");
    if (!checkAlias(alias))
    {
      //return something...
      return new X509Certificate[0];
    }

    X509Certificate[] chain = null;
    try 
    {
      Certificate[] tmpChain = m_keystore.getCertificateChain(alias);

      if (tmpChain != null)
      {
        // The result keeps the store's order, and an entry whose type is not X.509 stays null in
        // its slot; a missing chain or any exception returns null rather than an empty array.
        chain = new X509Certificate[tmpChain.length];
        for (int i=0;i<tmpChain.length;i++)
        {
          SystemUtils.trace("ssl", "Cert type: " + tmpChain[i].getType());
          if (tmpChain[i].getType().equals("X.509"))
          {
            chain[i] = (X509Certificate)tmpChain[i];
          }
        }
      }
      else 
      {
        SystemUtils.trace("ssl","Cert chain null for '" + alias + "'");
      }
    }
    catch (KeyStoreException e)
    {
      SystemUtils.trace("ssl","Keystore exception");
    }
    catch (Exception e)
    {
      SystemUtils.trace("ssl","Exception retrieving certificate chain.");
    }

    return chain;
  }

  /**
   * @return the Private Key for this alias or null if it could not be recovered.
   */
  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    SystemUtils.trace("ssl","getPrivateKey (" + alias + ")");
    PrivateKey key = null;
    
    try
    {
      // The same m_password is used for whichever alias is asked for, and a null password becomes
      // an empty char array.
      char[] pass = new char[0];
      if(m_password != null)
      {
          pass = m_password.toCharArray();
      }

      key = (PrivateKey)m_keystore.getKey(alias, pass);
    }
    catch(KeyStoreException e)
    {
      SystemUtils.trace("ssl","Keystore exception");
    }
    catch(NoSuchAlgorithmException n)
    {
      SystemUtils.trace("ssl","No such algorithm");
    }
    catch(UnrecoverableKeyException u)
    {
      SystemUtils.trace("ssl","Unable to recover key for '" + alias + "'");
      // Recording the alias lets chooseAlias skip it on later handshakes when no fixed alias is
      // set; the other failures are only traced.
      m_badKeys.put(alias,alias);
    }
    catch(Exception e)
    {
      SystemUtils.trace("ssl","Exception recovering private key.");
    }

    return key;
  }

  /**
   * True only when alias is non-null and the store reports it present; a KeyStoreException counts
   * as absent.
   */
  protected boolean checkAlias(String alias)
  {
    if (alias == null)
    {
      return false;
    }

    boolean found = false;
    try 
    {
      found = m_keystore.containsAlias(alias);
    }
    catch (KeyStoreException e)
    {
      SystemUtils.trace("ssl","Exception retrieving alias list.");
    }

    return found;
  }

  /**
   * Returns a fixed release descriptor string and ignores its argument.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 71867 $";
  }
}
