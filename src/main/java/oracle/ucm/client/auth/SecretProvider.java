/*
 * Defines one call that yields a password as a char array for a tool; the wallet-backed
 * implementation reads its settings from that tool's options.
 */
package oracle.ucm.client.auth;

import oracle.ucm.client.AbstractTool;

/**
 * API to query a secret provider for credentials.
 *  
 */
public interface SecretProvider {

    /**
     * Get the password 
     * @param tool AbstractTool 
     * @return char[] the password
     */
    public char[] getSecretPassword(AbstractTool tool);
    
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,"
        + "releaseRevision=$Rev: 149183 $";
}
