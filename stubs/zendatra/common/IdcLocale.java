/* Stand-in of the host server core: a user locale of the server, by its name. */
package zendatra.common;

public class IdcLocale
{
  public String m_name;

  public IdcLocale(String name)
  {
    m_name = name;
  }

  /** The locale's date format. */
  public IdcDateFormat m_dateFormat = new IdcDateFormat();

  /** The language of the locale's name (English-US is en). */
  public String m_languageId = "en";
}
