/* Stand-in of the platform security API: a stored user name and password. */
package oracle.security.jps.service.credstore;

public class PasswordCredential
{
}
