/*
 * Supplies credentials and keystore settings from the platform security context. One context is
 * created lazily and shared by every static method. Both getCSFCredential overloads take the
 * credential store from it, refresh the store and look up a key inside a privileged block, and
 * return the result only when it is a password credential. Checked errors from the context or the
 * store are rethrown as RuntimeException, so callers never handle checked exceptions.
 */
package calvonor.webservices.idcws;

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

public class CSFManager {
    /**
     * Map searched by the one-argument getCSFCredential.
     */
    public static final String MAPNAME = "oracle.wsm.security";
    /**
     * Built on first use by getContext and reused after that; access is guarded by the class lock.
     */
    private static JpsContext jpsContext;

    /**
     * Synchronized so that concurrent first calls build only one context. If creation throws, the
     * field stays null and the next call tries again.
     */
    private static synchronized JpsContext getContext() throws JpsException {
        if (jpsContext == null) {
            JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
            jpsContext = ctxFactory.getContext();
        }
        return jpsContext;
    }


    /**
     * Looks up csfKey in the default map. Returns null when the key holds nothing or holds a
     * credential that is not a password credential.
     */
    public static PasswordCredential getCSFCredential(String csfKey) {
        try {
            final CredentialStore cs =
                (CredentialStore)getContext().getServiceInstance(CredentialStore.class);
            Credential cred = null;
            // The store is refreshed before the read so that entries changed since the last lookup
            // are seen. The null context argument adds no restriction beyond this code's own
            // protection domain.
            cred =
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
                        public Credential run() throws CredStoreException {
                            cs.refresh();
                            return cs.getCredential(MAPNAME, csfKey);
                        }
                    }, null);
            PasswordCredential pwdCred = null;
            if (cred instanceof PasswordCredential) {
                pwdCred = (PasswordCredential)cred;
            }
            return pwdCred;
        } catch (PrivilegedActionException e) {
            // The run method can throw only CredStoreException as a checked exception, so the
            // wrapped cause is unwrapped and rethrown unchecked.
            CredStoreException ce = (CredStoreException)e.getException();
            throw new RuntimeException(ce);
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Refreshes the CredentialStore and looks up the credential in the given map.
     */
    
    public static PasswordCredential getCSFCredential(String csfKey, String csfMap) {
        try {
            final CredentialStore cs =
                (CredentialStore)getContext().getServiceInstance(CredentialStore.class);
            Credential cred = null;
            cred =
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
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
        } catch (RuntimeException e){
            throw e;
        } catch (PrivilegedActionException e) {
            CredStoreException ce = (CredStoreException)e.getException();
            throw new RuntimeException(ce);
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the keystore service's properties. Any failure, including failure to create the
     * context, surfaces as RuntimeException.
     */
    public static Map<String,String> getKeystoreProperties() {
        try {
            KeyStoreService cs =
            (KeyStoreService)getContext().getServiceInstance(KeyStoreService.class);
            return cs.getProperties();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
    }


    /**
     * Returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object idccontext)
    {

        return  ("releaseInfo=dev,releaseRevision="+
            "$Rev: 141159 $");
    }
}
