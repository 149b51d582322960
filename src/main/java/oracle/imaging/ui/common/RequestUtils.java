/*
 * Helpers for the values of HTTP requests.
 */
package oracle.imaging.ui.common;

public class RequestUtils
{
  /** The value without carriage returns and line feeds, so it can't split a header or a log line (null stays null). */
  public static String replaceCRLF(String value)
  {
    return value == null ? null : value.replace("\r", "").replace("\n", "");
  }
}
