/*
 * Reads credentials and keystore settings through JPS, the security services framework. getContext
 * creates one JpsContext the first time it is needed and caches it in a static field for every
 * later call. The two credential lookups fetch the CredentialStore service from that context. Each
 * one refreshes the store and reads it inside a privileged block, and returns the entry only when
 * it is a password credential. Checked JPS and credential-store exceptions are wrapped in
 * RuntimeException, so callers need no throws clauses.
 */
package privador.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.jps.service.keystore.KeyStoreService;

/**
 * Simple CSF manager that wraps the JPS framework and simplifies access to
 * credentials in the credential store.
 */
public class CSFManager {

  /**
   * Default credential map, used by the one-argument getCSFCredential; the two-argument overload
   * takes the map name from the caller instead.
   */
  public static final String MAPNAME = "oracle.wsm.security";

  /**
   * The JPS context holds all of the JPS services available.
   */
  private static JpsContext jpsContext;

  /**
   * Synchronized so that threads arriving together on first use create and store a single context
   * rather than racing to assign the field.
   */
  private static synchronized JpsContext getContext()
    throws JpsException {
    // Lazy creation: once set, the context is never replaced, so every service lookup in this
    // class goes through the same instance.
    if (jpsContext == null) {
      JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
      jpsContext = ctxFactory.getContext();
    }
    return jpsContext;
  }

  /**
   * Returns the credential stored in MAPNAME (oracle.wsm.security).
   * @param csfKey The key of the credential to return.
   * @return The credential stored for the specified key.
   */
  public static PasswordCredential getCSFCredential(String csfKey) {

    // Returns null both when no entry exists for the key and when the stored entry is not a
    // PasswordCredential.
    try {
      final CredentialStore cs = (CredentialStore)
          getContext().getServiceInstance(CredentialStore.class);

      // The store read runs under doPrivileged with a null context, so only this class's own
      // permissions are checked, not those of its callers.
      Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
        public Credential run() throws CredStoreException {
          // Refreshed before every read so that entries changed in the store after startup are
          // seen instead of a cached copy.
          cs.refresh();
          return cs.getCredential(MAPNAME, csfKey);
        }
      }, null);

      PasswordCredential pwdCred = null;
      if (cred instanceof PasswordCredential) {
        pwdCred = (PasswordCredential) cred;
       }

      return pwdCred;
    }
    catch (PrivilegedActionException pae) {
      // The privileged action declares only CredStoreException, so that is the checked cause
      // unwrapped here before rewrapping.
      CredStoreException ce = (CredStoreException)pae.getException();
      throw new RuntimeException(ce);
    }
    catch (JpsException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the credential stored in the specified map.
   * @param csfKey The key of the credential to return.
   * @param csfMap The key map to retrieve the credentials from.
   * @return The credential stored in the specified map for the specified key.
   */
  public static PasswordCredential getCSFCredential(String csfKey, String csfMap) {

    // Same flow as the one-argument overload, except the map name is supplied by the caller rather
    // than fixed to MAPNAME.
    try {
      final CredentialStore cs = (CredentialStore)
          getContext().getServiceInstance(CredentialStore.class);

      Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
        public Credential run() throws CredStoreException {
          cs.refresh();
          return cs.getCredential(csfMap, csfKey);
        }
      }, null);

      PasswordCredential pwdCred = null;
      if (cred instanceof PasswordCredential) {
        pwdCred = (PasswordCredential)cred;
      }
      return pwdCred;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (PrivilegedActionException pae) {
      CredStoreException ce = (CredStoreException)pae.getException();
      throw new RuntimeException(ce);
    }
    catch (JpsException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the properties used to configure the keystore.
   * @return The properties used to configure the keystore.
   */
  public static Map<String, String> getKeystoreProperties() {

      // Any failure, either getting the context or reading the service properties, is rethrown as
      // a RuntimeException.
      try {
          KeyStoreService cs =
              (KeyStoreService) getContext().getServiceInstance(KeyStoreService.class);

          return cs.getProperties();
      } catch (Exception e) {     
        throw new RuntimeException(e);
      }
  }
  /**
   * Returns a fixed string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  { return "releaseInfo=dev,releaseRevision=$Rev: 120970 $"; }
}
