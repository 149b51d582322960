/*
 * Reads and writes secrets in Oracle Wallet files while reaching the wallet library only through
 * reflection. A static initializer looks up the wallet and secret store classes once and records
 * in a shared flag whether both loaded. Every static method checks that flag before doing any work
 * and throws a RuntimeException when it is false. getSecretPassword meets the SecretProvider
 * contract by taking the wallet path and key from the tool's options and delegating to
 * getPasswordFromFileBasedWallet. createFileBasedWalletAndEntry builds a new wallet holding one
 * key and password and writes it to disk.
 */
package oracle.ucm.idcws.client.auth;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.ucm.idcws.client.AbstractTool;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Helper class to deal with the Oracle Wallet API.
 * 
 * Using this object we can isolate references to the Oracle classes
 * to only occur inside this class, looked up by reflection, so they are
 * resolved only when this class is used, not more generally when this
 * package is used.
 * 
 * Cast this class to a SecretProvider to use it.
 */
public class OracleWalletSupport
	implements SecretProvider
	{

	/**
	 * Filled only by the static initializer; every reflective method lookup below is made on these
	 * two classes.
	 */
	private static Class<?> s_storeClazz = null;
	private static Class<?> s_walletClazz = null;
	/**
	 * Stays null until the initializer runs and is true only when both classes loaded; the methods
	 * test it before touching the class fields.
	 */
	private static Boolean s_classesFound = null;

	public static final String FILE_WRL_TYPE_PREFIX = "file://";

	static
		{
			// Catching Throwable rather than Exception means a missing library, which shows up as
			// ClassNotFoundException or a linkage error, only clears the flag instead of failing
			// class loading.
			try
			{
				s_storeClazz = Class.forName("oracle.security.pki.OracleSecretStore");
				s_walletClazz = Class.forName("oracle.security.pki.OracleWallet");
				if( s_storeClazz!=null && s_walletClazz!=null )
					{
						s_classesFound = true;
					}
				else
					{
						s_classesFound = false;
					}
			}
			catch( Throwable t )
			{
				s_classesFound = false;
			}

	}

	/**
	 * Get the password from the wallet named by the wallet file and
	 * wallet key options of the given tool.
	 * @param tool
	 * @return char[]
	 */
	@Override
	public char[] getSecretPassword( AbstractTool tool )
	{
		ProgramOptionsProcessor op = tool.getOptionsProcessor();
		String walletFile = op.get("wallet", "walletFile");
		String walletKey = op.get("key", "walletKey");
		try
		{
			return getPasswordFromFileBasedWallet(walletFile,walletKey);
		}
		catch( Exception e )
		{
			// Every failure, including the RuntimeException for a missing library, is rewrapped as
			// an unchecked IllegalStateException that names the wallet and key, so callers need no
			// checked handling.
			throw new IllegalStateException(String.format("Error obtaining password from wallet %s under key %s", walletFile, walletKey),e);
		}

	}

	/**
	 * From the Oracle Wallet file specified by the walletFile and under that wallet
	 * use it to obtain the secret password for the given the walletKey.
	 * Here we depend on Java reflection as we don't see a way to exclude
	 * oracle wallet classes from being inadvertently resolving unless we reference
	 * them via reflections entirely.
	 *
	 * @param walletFile - name of the wallet file we will open
	 * @param walletKey - key to represent the password we're going to extract
	 * @return char[] - representing the actual password under that key
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static char[] getPasswordFromFileBasedWallet( String walletFile, String walletKey ) 
		throws InstantiationException, 	IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{

		if( s_classesFound!=null && s_classesFound )
			{
				// A null path is handed to open unchanged; only non-null paths get the prefix.
				if( walletFile!=null )
					{
						if( !walletFile.startsWith(FILE_WRL_TYPE_PREFIX) )
							walletFile = FILE_WRL_TYPE_PREFIX + walletFile;
					}

				// wallet = new OracleWallet();
				Object wallet = s_walletClazz.newInstance();

				// wallet.open(walletFile,null);
				Method openMethod = s_walletClazz.getDeclaredMethod( "open", String.class, char[].class);
				// Passing null as the char[] argument opens the wallet without a password.
				openMethod.invoke(wallet, walletFile, null);

				// secretStore = wallet.getSecretStore();
				Method getSecretStoreMethod = s_walletClazz.getDeclaredMethod("getSecretStore");
				Object secretStore = getSecretStoreMethod.invoke(wallet);

				// return secretStore.getSecret(walletKey)
				Method getSecretMethod = s_storeClazz.getDeclaredMethod("getSecret",String.class);
				// The cast assumes getSecret yields a char[], so the secret is handed back as
				// characters rather than a String.
				return (char[]) getSecretMethod.invoke(secretStore,walletKey);

			}
		else
			{
				throw new RuntimeException("Oracle PKI Library not in classpath");
			}
	}

	/**
	 * Create a wallet file called walletFile with a single entry in the wallet
	 * with the given child walletKey and password as the value associated
	 * with said key. Throw an exception if classes not found to make said
	 * file. We can only do this if you have the Oracle libraries in your app class path. 
	 *
	 * @param walletFile - value for the file of the wallet to create
	 * @param walletKey - name of the key in that wallet file
	 * @param password - actual password we store in wallet, under the key walletKey
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IOException
	 */
	public static void createFileBasedWalletAndEntry( String walletFile, String walletKey, char[] password ) 
		throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, IOException
	{
		if( s_classesFound!=null && s_classesFound )
			{
				FileOutputStream os = null;
				try
				{
					// wallet = new OracleWallet();
					Object wallet = s_walletClazz.newInstance();
					
					// wallet.createSSO();
					Method ssoMethod = s_walletClazz.getDeclaredMethod("createSSO");
					// The wallet is built entirely in memory; nothing touches the file until its
					// bytes are written below.
					ssoMethod.invoke(wallet);
					
					// secretStore = wallet.getSecretStore();
					Method getSecretStoreMethod = s_walletClazz.getDeclaredMethod("getSecretStore");
					Object secretStore = getSecretStoreMethod.invoke(wallet);

					// secretStore.setSecret(walletkey,password);
					Method setSecretMethod = s_storeClazz.getDeclaredMethod("setSecret",String.class,char[].class);
					setSecretMethod.invoke(secretStore,walletKey,password);

					// wallet.setSecretStore(secretStore);
					Method setSecretStoreMethod = s_walletClazz.getDeclaredMethod("setSecretStore",s_storeClazz);
					// The modified store is put back on the wallet before serializing, so the
					// written bytes include the new entry.
					setSecretStoreMethod.invoke(wallet, secretStore);

					// byte[] walletBytes = wallet.getWalletArrayB(true);
					Method getWalletArrayBytesMethod = s_walletClazz.getDeclaredMethod("getWalletArrayB",boolean.class);
					os = new FileOutputStream(walletFile);
					os.write((byte[])getWalletArrayBytesMethod.invoke(wallet,true));
					os.flush();
				}
				finally
				{
					// Closing runs on both success and failure, and an IOException from close is
					// swallowed so it cannot hide an earlier exception.
					try
					{
						if( os!=null )
							os.close();
					}
					catch( IOException ig ) { /* ig */ }
				}
			}
		else
			{
				throw new RuntimeException("Oracle PKI Library not in classpath");
			}

	}


	/* **************************************************************** */
	
	/** 
	 * Return the release and revision info of this class.
	 */
	public static Object idcVersionInfo( Object who )
	{
		// Ignores who and returns the interface's shared release string.
		String classSource=SecretProvider.IDC_VERSION_INFO;
			return classSource;
	}

}
