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
}
