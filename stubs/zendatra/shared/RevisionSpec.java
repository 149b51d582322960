/* Stand-in of the host server core: revision labels, "1", "2", ... */
package zendatra.shared;

public class RevisionSpec
{
  public static String getFirst()
  {
    return "1";
  }
}
