/* Stand-in of the host server core: reading a document's web path. */
package zendatra.server;

import java.util.Properties;

public class DocumentPathUtils
{
  /**
   * Reads a web path of a managed document, .../groups/GROUP/documents/TYPE/NAME[~REV].EXT: puts
   * dSecurityGroup, dDocType, dDocName (hasDocInfo) and, for a revision's path, dRevLabel. False for another path.
   */
  public static boolean parseDocInfoFromInternalPath(String path, Properties props)
  {
    String[] parts = path.replace('\\', '/').split("/");
    int n = parts.length;
    if (n < 5 || !parts[n - 5].equalsIgnoreCase("groups") || !parts[n - 3].equalsIgnoreCase("documents"))
    {
      return false;
    }
    String name = parts[n - 1];
    if (name.indexOf('.') > 0)
    {
      name = name.substring(0, name.indexOf('.'));
    }
    int rev = name.indexOf('~');
    if (rev > 0)
    {
      props.put("dRevLabel", name.substring(rev + 1));
      name = name.substring(0, rev);
    }
    if (name.isEmpty())
    {
      return false;
    }
    props.put("dSecurityGroup", parts[n - 4]);
    props.put("dDocType", parts[n - 2]);
    props.put("dDocName", name);
    props.put("hasDocInfo", "1");
    return true;
  }
}
