/* Stand-in of the remote client library of the content server: a message of the client, read in a language. */
package oracle.stellent.ridc.i18n.locale;

import java.util.Locale;

public class LocaleMessage
{
  protected String m_text;

  public LocaleMessage(String text)
  {
    m_text = text;
  }

  public String getText(Locale locale)
  {
    return m_text;
  }
}
