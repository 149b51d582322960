/*
 * String checks the imaging services share.
 */
package oracle.imaging.common;

public class StringHelper
{
  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /** With trim, a string of blanks counts as empty too. */
  public static boolean isNullOrEmpty(String s, boolean trim)
  {
    return s == null || (trim ? s.trim() : s).isEmpty();
  }

  public static boolean hasContent(String s)
  {
    return s != null && s.trim().length() > 0;
  }

  /** Without trim, a string of blanks has content. */
  public static boolean hasContent(String s, boolean trim)
  {
    return !isNullOrEmpty(s, trim);
  }
}
