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

  /** The Java locale of the locale's language. */
  public java.util.Locale m_locale = java.util.Locale.forLanguageTag(m_languageId);

  /** The locale's settings (lcWeekdayOffset, ...), those of its LocaleConfig row. */
  public java.util.Properties m_properties = new java.util.Properties();

  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }

  /** The encoding pages are written in for this locale. */
  public String m_pageEncoding = "UTF-8";

  /** Whether users may choose the locale. */
  public boolean m_isEnabled = true;

  /** The locale's reading of time zone names. */
  public IdcTimeZoneFormat m_tzFormat = new IdcTimeZoneFormat();
}
