/*
 * Stand-in of the host server core: the standard key loader. The master keys (result set
 * MasterKeys: scKeyName, scMasterKey) are kept in the file masterkeys.hda of the server's
 * configuration directory.
 */
package zendatra.conversion;

import java.util.Map;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

public class StandardKeyLoader implements KeyLoaderInterface
{
  protected String m_dir;

  public void init(Map map) throws ServiceException
  {
    m_dir = DirectoryLocator.getConfigDirectory();
  }

  /** Reads the keys into the objects, whose loader this becomes. */
  public void load(SecurityObjects objects) throws DataException, ServiceException
  {
    objects.m_keyLoader = this;
    readKeys(objects.m_keys);
  }

  public boolean readKeys(DataBinder binder) throws ServiceException
  {
    DataBinder file = new DataBinder();
    ResourceUtils.serializeDataBinder(m_dir, "masterkeys.hda", file, false, false);
    DataResultSet keys = new DataResultSet(new String[] {"scKeyName", "scMasterKey"});
    if (file.getResultSet("MasterKeys") != null)
    {
      keys.copy(file.getResultSet("MasterKeys"));
    }
    binder.addResultSet("MasterKeys", keys);
    return true;
  }

  public boolean canUpdateKeys()
  {
    return true;
  }

  /** Sets the key (scKeyName) to its master key (scMasterKey) and writes the keys when they can be. */
  public void storeKey(Map map, SecurityObjects objects) throws DataException, ServiceException
  {
    DataResultSet keys = (DataResultSet) objects.m_keys.getResultSet("MasterKeys");
    String name = (String) map.get("scKeyName");
    if (keys.findRow(0, name) != null)
    {
      keys.deleteCurrentRow();
    }
    Vector row = new Vector();
    row.add(name);
    row.add(map.get("scMasterKey"));
    keys.addRow(row);
    if (objects.m_keyLoader.canUpdateKeys())
    {
      objects.m_keyLoader.writeKeys(objects.m_keys);
    }
  }

  public boolean writeKeys(DataBinder binder) throws ServiceException
  {
    DataBinder file = new DataBinder();
    file.addResultSet("MasterKeys", binder.getResultSet("MasterKeys"));
    ResourceUtils.serializeDataBinder(m_dir, "masterkeys.hda", file, true, false);
    return true;
  }
}
