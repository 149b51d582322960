/* Stand-in of the host server core: the server directories by their older names. */
package zendatra.server;

import zendatra.data.DataBinder;

public class LegacyDirectoryLocator
{
  public static String getAppDataDirectory()
  {
    return DirectoryLocator.getAppDataDirectory();
  }

  public static String getVaultDirectory()
  {
    return DirectoryLocator.getVaultDirectory();
  }

  /** The web directory of the document: weblayout/groups/GROUP/documents/TYPE/, lowercased. */
  public static String computeWebPathDir(DataBinder binder)
  {
    String group = binder.getAllowMissing("dSecurityGroup");
    String type = binder.getAllowMissing("dDocType");
    return DirectoryLocator.getWeblayoutDirectory() + "groups/" + (group == null ? "public" : group).toLowerCase()
      + "/documents/" + (type == null ? "document" : type).toLowerCase() + "/";
  }
}
