/*
 * Reads and writes passwords in a file-based wallet whose classes are looked up by name and driven
 * entirely through reflection, so this class loads even when that library is absent. The static
 * initializer records once whether both classes were found. Both public static methods check that
 * flag first and throw RuntimeException when it is false. getSecretPassword adapts the read path
 * to SecretProvider, taking the wallet path and key from a tool's options.
 */
package oracle.ucm.client.auth;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.ucm.client.AbstractTool;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

public class OracleWalletSupport implements SecretProvider {
    
    private static Class<?> s_storeClazz = null;
    private static Class<?> s_walletClazz = null;
    /**
     * True only when both classes loaded; set once at class initialization and never changed
     * afterwards.
     */
    private static Boolean s_classesFound = null;
    
    public static final String FILE_WRL_TYPE_PREFIX = "file://";
    
    // Load necessary classes for the existence check
    // If you delete/add a library during runtime,
    // the JVM must be restarted to reflect the change
    static {
        // Any Throwable, including linkage errors from a broken library, counts as not found
        // instead of failing class initialization.
        try {
            s_storeClazz = Class.forName("oracle.security.pki.OracleSecretStore");
            s_walletClazz = Class.forName("oracle.security.pki.OracleWallet");
            if(s_storeClazz == null || s_walletClazz == null) {
                s_classesFound = false;
            } else {
                s_classesFound = true;
            }
        } catch(Throwable t) {
            s_classesFound = false;
        }
    }

    
    /**
     * Looks up the wallet path and key in the options processor under the names shown. Any
     * failure, reflective or otherwise, is rethrown as IllegalStateException with a message naming
     * both.
     */
    @Override
    public char[] getSecretPassword(AbstractTool tool) {
        
        ProgramOptionsProcessor op = tool.getOptionsProcessor();
        String walletFile = op.get("wallet", "walletFile");
        String walletKey = op.get("key", "walletKey");
        
        try {
            return getPasswordFromFileBasedWallet(walletFile, walletKey);
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error obtaining password from wallet %s under key %s", walletFile, walletKey), e);
        }
    }
    
    /**
     * Equivalent method call:
     * 
     * <code>
     *      OracleSecretStore store;
     *      OracleWallet wallet = new OracleWallet();
     *      wallet.open(walletFile, null);
     *      store = wallet.getSecretStore();
     *      char[] password = store.getSecret(walletKey);
     * </code>
     *  
     * @param walletFile Path to the wallet file on disk
     * @param walletKey Key name to search for
     * @return char[] the password
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static char []  getPasswordFromFileBasedWallet(String walletFile, String walletKey) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        
        // The null check guards the unboxing of the Boolean flag.
        if(s_classesFound != null && s_classesFound) {
            if(walletFile != null && ! walletFile.startsWith(FILE_WRL_TYPE_PREFIX)) {
                walletFile = FILE_WRL_TYPE_PREFIX + walletFile;
            }
            // newInstance calls the no-argument constructor, and getDeclaredMethod finds only
            // methods declared on that exact class, not inherited ones.
            Object wallet = s_walletClazz.newInstance();
            Method openMethod = s_walletClazz.getDeclaredMethod("open", String.class, char[].class);
            // The null argument fills the char[] password parameter of open.
            openMethod.invoke(wallet, walletFile, null);
            Method getSecretStoreMethod = s_walletClazz.getDeclaredMethod("getSecretStore");
            Object secretStore = getSecretStoreMethod.invoke(wallet);
            Method getSecretMethod = s_storeClazz.getDeclaredMethod("getSecret", String.class);
            return (char[]) getSecretMethod.invoke(secretStore,walletKey );
        } else {
            throw new RuntimeException("Oracle PKI Library not in classpath");
        }
        
    }
    
    
    
    /**
     * Equivalent method call:
     * 
     * <code>
     *          OracleWallet wallet = new OracleWallet();
     *          wallet.createSSO();
     *          OracleSecretStore store = wallet.getSecretStore();
     *          store.setSecret(walletKey, password);
     *          wallet.setSecretStore(store);
     *          
     *          // Write out the bytes
     *          
     * </code>
     *  
     * @param walletFile Path to the wallet file on disk 
     * @param walletKey Key to set entry
     * @param password Password to set
     * 
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public static void createFileBasedWalletAndEntry(String walletFile, String walletKey, char [] password) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, IOException {
        
        if(s_classesFound != null && s_classesFound) {
            FileOutputStream os = null;
            try {
                // Builds a new wallet in memory and stores the password under walletKey before
                // anything is written.
                Object wallet = s_walletClazz.newInstance();
                Method ssoMethod = s_walletClazz.getDeclaredMethod("createSSO");
                ssoMethod.invoke(wallet);
                Method getSecretStoreMethod = s_walletClazz.getDeclaredMethod("getSecretStore");
                Object secretStore = getSecretStoreMethod.invoke(wallet);
                Method setSecretMethod = s_storeClazz.getDeclaredMethod("setSecret", String.class, char[].class);
                setSecretMethod.invoke(secretStore, walletKey, password);
                Method setSecretStoreMethod = s_walletClazz.getDeclaredMethod("setSecretStore", s_storeClazz);
                setSecretStoreMethod.invoke(wallet, secretStore);
                Method getWalletArrayBytesMethod = s_walletClazz.getDeclaredMethod("getWalletArrayB", Boolean.TYPE);
                os = new FileOutputStream(walletFile);
                byte [] walletBytes = (byte [])getWalletArrayBytesMethod.invoke(wallet, true);
                os.write(walletBytes);
                os.flush();
            } finally {
                try {
                    if(os != null) { 
                        os.close();
                    }
                } catch (IOException ioe) {
                    // failure to close the output stream is ignored
                }
            }
        } else {
            throw new RuntimeException("Oracle PKI Library not in classpath");
        }
        
    }

    
    public static Object idcVersionInfo(Object m_idcVersionInfo) {
                                                               return "releaseInfo=dev,"
                                                               + "releaseRevision=$Rev: 149183 $";
                                   }
}
