/*
 * A credential store backend: CuCredentialStoreUtils creates one by class name and calls these
 * methods on it by reflection.
 */
package commonutils.credentialstore;

public interface CuCredentialStoreManager
{
  public boolean isInError();

  public boolean saveCredential(String key, String value);

  public String getCredential(String key);

  public boolean removeCredential(String key);
}
