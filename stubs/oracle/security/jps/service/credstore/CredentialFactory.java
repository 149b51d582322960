/* Stand-in of the platform security API: makes credentials and credential maps. */
package oracle.security.jps.service.credstore;

public class CredentialFactory
{
  public static CredentialMap newCredentialMap()
  {
    return new CredentialMap();
  }

  public static PasswordCredential newPasswordCredential(String name, char[] password)
  {
    return new PasswordCredential(name, password);
  }
}
