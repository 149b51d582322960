/*
 * Contract for anything that can supply a secret password to a tool.
 */
package oracle.ucm.idcws.client.auth;

import oracle.ucm.idcws.client.AbstractTool;

/**
 * Source from which a secret password can be obtained.
 */
public interface SecretProvider
	{

		public char[] getSecretPassword( AbstractTool tool );

		/**
		 * Shared release string, returned by OracleWalletSupport.idcVersionInfo.
		 */
		public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 149183 $";

	}
