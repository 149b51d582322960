/* Stand-in of the host server core: the keys a key loader loads (result set MasterKeys: scKeyName, scMasterKey) and the loader. */
package zendatra.conversion;

import zendatra.data.DataBinder;

public class SecurityObjects
{
  /** The server's, loaded at its start by the key loader its setting KeyLoaderClass names. */
  public static SecurityObjects m_serverObjects;
  public KeyLoaderInterface m_keyLoader;
  public DataBinder m_keys = new DataBinder();
}
