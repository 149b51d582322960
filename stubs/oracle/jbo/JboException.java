/*
 * Stand-in of the application framework's business components exception: an error code of a
 * resource bundle with its parameters, its message the bundle's text of the code (formatted in a
 * locale), the product code and error code before it when codes are appended.
 */
package oracle.jbo;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class JboException extends RuntimeException
{
  private final Class m_ResourceClass;
  private final String m_ErrorCode;
  private final Object[] m_Params;
  private boolean m_AppendCodes = true;

  public JboException(Class resourceClass, String errorCode, Object[] params)
  {
    m_ResourceClass = resourceClass;
    m_ErrorCode = errorCode;
    m_Params = params;
  }

  public String getProductCode()
  {
    return "JBO";
  }

  public String getErrorCode()
  {
    return m_ErrorCode;
  }

  public Object[] getErrorParameters()
  {
    return m_Params;
  }

  public void setAppendCodes(boolean appendCodes)
  {
    m_AppendCodes = appendCodes;
  }

  public boolean isAppendCodes()
  {
    return m_AppendCodes;
  }

  @Override
  public String getMessage()
  {
    return getLocalizedMessage(Locale.getDefault());
  }

  /** The bundle's text of the error code in the locale, its unfilled parameters left out. */
  public String getLocalizedMessage(Locale locale)
  {
    String text;
    try
    {
      String pattern = ResourceBundle.getBundle(m_ResourceClass.getName(), locale).getString(m_ErrorCode);
      text = new MessageFormat(pattern, locale).format(m_Params == null ? new Object[0] : m_Params)
        .replaceAll("\\s*\\{\\d+\\}", "");
    }
    catch (MissingResourceException e)
    {
      text = m_ErrorCode;
    }
    return m_AppendCodes ? "(" + getClass().getName() + ") " + getProductCode() + "-" + m_ErrorCode + ": " + text : text;
  }
}
