/* Stand-in of the host server core: revision labels, "1", "2", ... */
package zendatra.shared;

public class RevisionSpec
{
  public static String getFirst()
  {
    return "1";
  }

  /** The label after a numeric label; null when the label is not a number. */
  public static String getNext(String label)
  {
    try
    {
      return String.valueOf(Integer.parseInt(label.trim()) + 1);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** The label that stands for no valid label. */
  public static String getInvalidLabel()
  {
    return "";
  }
}
