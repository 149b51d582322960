/* Stand-in of the host server core: how the paths of older servers named a document's account directory. */
package zendatra.shared;

public class LegacyDocumentPathBuilder
{
  /** The account as a directory path: each segment (accounts nest with '/') lowercased and prefixed with '@'. */
  public static String convertToAccountDirStr(String account)
  {
    StringBuilder dir = new StringBuilder();
    for (String segment : account.toLowerCase().split("/"))
    {
      if (!segment.isEmpty())
      {
        dir.append(dir.length() > 0 ? "/@" : "").append(segment);
      }
    }
    return dir.toString();
  }

  /** The revision's directory in the vault: its document type lowercased, then a slash. */
  public static String computeRelativeVaultDir(zendatra.data.DataBinder binder)
  {
    String type = binder.getAllowMissing("dDocType");
    return (type == null ? "document" : type).toLowerCase() + "/";
  }

  /** The document's web directory under the web layout: groups/GROUP/documents/TYPE/, lowercased. */
  public static String computeWebDirPartialPath(zendatra.data.DataBinder binder)
  {
    String group = binder.getAllowMissing("dSecurityGroup");
    String type = binder.getAllowMissing("dDocType");
    return "groups/" + (group == null ? "public" : group).toLowerCase() + "/documents/"
      + (type == null ? "document" : type).toLowerCase() + "/";
  }

  /** The web directory, with isAbsolute under the server's web root (/cs/groups/...). */
  public static String computeWebDirPartialPath(zendatra.data.DataBinder binder, boolean isAbsolute)
  {
    return (isAbsolute ? zendatra.server.DirectoryLocator.getWebRoot(true) : "") + computeWebDirPartialPath(binder);
  }

  /** The URL of the document's web directory, under the server's web root. */
  public static String computeWebUrlDir(zendatra.data.DataBinder binder, boolean isAbsolute)
  {
    return computeWebDirPartialPath(binder, true);
  }
}
