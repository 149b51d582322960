package idc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idc.conversion.jps.CSFKeyLoader;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.conversion.SecurityObjects;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** The credential store's key loader: the master keys' passwords kept in the platform's credential store, the key file holding placeholders. */
class CSFKeyLoaderTest
{
  @TempDir
  File dir;

  static String key(SecurityObjects objects, String name)
  {
    ResultSet keys = objects.m_keys.getResultSet("MasterKeys");
    for (boolean more = keys.first(); more; more = keys.next())
    {
      if (keys.getStringValueByName("scKeyName").equals(name))
      {
        return keys.getStringValueByName("scMasterKey");
      }
    }
    return null;
  }

  @Test
  void masterKeysAreKeptInTheCredentialStore() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "KeyLoaderClass=idc.conversion.jps.CSFKeyLoader\n");
    Host.start(dir);
    SecurityObjects objects = SecurityObjects.m_serverObjects;
    CSFKeyLoader loader = (CSFKeyLoader) objects.m_keyLoader;
    assertTrue(loader.canUpdateKeys());

    loader.storeKey(Map.of("scKeyName", "k1", "scMasterKey", "secret1"), objects);
    // the server keeps the password, the key file the placeholder, the credential store the password
    assertEquals("secret1", key(objects, "k1"));
    String file = Files.readString(new File(dir, "config/masterkeys.hda").toPath());
    assertTrue(file.contains("[CSF_MANAGED]") && !file.contains("secret1"));
    CredentialStore store = (CredentialStore) JpsContextFactory.getContextFactory().getContext()
      .getServiceInstance(CredentialStore.class);
    assertEquals("secret1", new String(((PasswordCredential) store.getCredential("IDCCS", "k1")).getPassword()));
    // a second key goes into the map that stands now
    loader.storeKey(Map.of("scKeyName", "k2", "scMasterKey", "secret2"), objects);

    // the next start reads the passwords back from the credential store
    Host.start(dir);
    assertEquals("secret1", key(SecurityObjects.m_serverObjects, "k1"));
    assertEquals("secret2", key(SecurityObjects.m_serverObjects, "k2"));

    // a key file whose placeholders have no password in the store's map: the keys can't be updated
    oracle.security.jps.service.credstore.CredentialMap other = oracle.security.jps.service.credstore.CredentialFactory.newCredentialMap();
    other.resetCredential("k3", new PasswordCredential("k3", "secret3".toCharArray()));
    store.resetCredentialMap("IDCCS", other);
    Host.start(dir);
    assertEquals("[CSF_MANAGED]", key(SecurityObjects.m_serverObjects, "k1"));
    assertFalse(SecurityObjects.m_serverObjects.m_keyLoader.canUpdateKeys());
  }
}
