/* Stand-in of the platform security API: the identity store service over the in-memory
 * directory; refresh reads the directory again. */
package oracle.security.jps.service.idstore;

import oracle.igf.ids.IdentityDirectory;

public class IdentityStoreService
{
  private IdentityDirectory directory = new IdentityDirectory();

  public IdentityDirectory getIdentityStore() throws oracle.security.jps.JpsException
  {
    return directory;
  }

  public void refresh()
  {
    directory = new IdentityDirectory();
  }
}
