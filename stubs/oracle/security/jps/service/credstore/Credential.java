/* Stand-in of the platform security API: a credential held in the credential store. */
package oracle.security.jps.service.credstore;

public interface Credential
{
}
