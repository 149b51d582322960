/*
 * Stand-in of the host server core: builds and installs component zips. A component zip holds
 * manifest.hda (result set Manifest: entryType, location; the "component" row names the
 * definition file) and the files under component/.
 */
package zendatra.server.utils;

import java.util.HashMap;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class ComponentInstaller
{
  protected Map m_exceptions = new HashMap();

  /** The definition file (relative to component/) and the component's name, from the manifest. */
  public String[] retrieveComponentNameAndLocation(DataBinder manifest) throws ServiceException
  {
    DataResultSet drset = (DataResultSet) manifest.getResultSet("Manifest");
    for (boolean more = drset != null && drset.first(); more; more = drset.next())
    {
      if ("component".equalsIgnoreCase(drset.getStringValueByName("entryType")))
      {
        String location = drset.getStringValueByName("location");
        String name = location.substring(location.lastIndexOf('/') + 1).replaceFirst("\\.hda$", "");
        return new String[] {location, name};
      }
    }
    throw new ServiceException("!csComponentManifestMissingComponent");
  }

  public String getComponentBackupPath(String dir, String location)
  {
    return location + ".bak";
  }

  /** Building and installing zips is not done by this host: the manifest is accepted as it is. */
  public void executeManifest()
  {
  }

  public Map getExceptions()
  {
    return m_exceptions;
  }

  public void doInstallExtra(DataBinder compInfo, String a, String b, String zip, String location)
  {
  }
}
