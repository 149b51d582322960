/*
 * Helpers for the values of HTTP requests.
 */
package oracle.imaging.ui.common;

import java.util.Objects;

import oracle.imaging.NameId;

public class RequestUtils
{
  /** The value without carriage returns and line feeds, so it can't split a header or a log line (null stays null). */
  public static String replaceCRLF(String value)
  {
    return value == null ? null : value.replace("\r", "").replace("\n", "");
  }

  /** The item a request names by its name or id parameter (both when given); null when it names none. */
  public static NameId getRequestNameId(String nameParameter, String idParameter) throws InvalidRequestIdParameter
  {
    boolean hasName = nameParameter != null && nameParameter.length() > 0;
    if (idParameter == null || idParameter.length() == 0)
    {
      return hasName ? new NameId(nameParameter) : null;
    }
    try
    {
      long id = Long.parseLong(idParameter.trim());
      return hasName ? new NameId(id, nameParameter) : new NameId(id);
    }
    catch (NumberFormatException e)
    {
      throw new InvalidRequestIdParameter(idParameter);
    }
  }

  /** Whether a section of a definition differs from its original. */
  public static boolean sectionChanged(Object original, Object current)
  {
    return !Objects.equals(original, current);
  }
}
