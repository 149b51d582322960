/* Stand-in of the host server core: the list of components and whether each is enabled (loaded). */
package zendatra.server.utils;

public class ComponentListEditor
{
  public void init(boolean isInstall)
  {
  }

  /** A component is enabled when the server loaded its definition. */
  public boolean isComponentEnabled(String name)
  {
    return ComponentLocationUtils.m_locations.containsKey(name);
  }

  /** The loaded components: name and the path of its definition. */
  public zendatra.data.DataResultSet getEnabledComponentList()
  {
    zendatra.data.DataResultSet drset = new zendatra.data.DataResultSet(new String[] {"name", "location"});
    for (java.util.Map.Entry<String, String> e : ComponentLocationUtils.m_locations.entrySet())
    {
      java.util.Vector row = new java.util.Vector();
      row.add(e.getKey());
      row.add(e.getValue());
      drset.addRow(row);
    }
    return drset;
  }

  /** The server's install directory. */
  public String getZendatraDir()
  {
    return zendatra.shared.SharedObjects.getEnvironmentValue("IntradocDir");
  }

  /** The component's data: ComponentDir, the directory of its definition. */
  public zendatra.data.DataBinder getComponentData(String name)
  {
    zendatra.data.DataBinder data = new zendatra.data.DataBinder();
    String dir = ComponentLocationUtils.computeAbsoluteComponentDirectory(name);
    if (dir != null)
    {
      data.putLocal("ComponentDir", dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
    }
    return data;
  }

  /** Every component with its location, as the enabled ones here. */
  public zendatra.data.DataResultSet getComponentSet()
  {
    return getEnabledComponentList();
  }
}
