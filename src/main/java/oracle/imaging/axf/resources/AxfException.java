/*
 * The framework's checked exception: an exception code of AxfExceptionCode, its message the
 * AxfExceptionMessages text of the code with the arguments filled in, and an id that names this
 * occurrence (the message page of the web application shows it as errorId).
 */
package oracle.imaging.axf.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UUID;

public class AxfException extends Exception
{
  private final String exceptionCode;
  private final String exceptionId = UUID.randomUUID().toString();

  public AxfException(String exceptionCode)
  {
    this(exceptionCode, (Object[]) null);
  }

  public AxfException(String exceptionCode, Object[] args)
  {
    super(format(exceptionCode, args));
    this.exceptionCode = exceptionCode;
  }

  public AxfException(String exceptionCode, Throwable cause)
  {
    super(format(exceptionCode, null), cause);
    this.exceptionCode = exceptionCode;
  }

  public AxfException(String exceptionCode, Object[] args, Throwable cause)
  {
    super(format(exceptionCode, args), cause);
    this.exceptionCode = exceptionCode;
  }

  public String getExceptionCode()
  {
    return exceptionCode;
  }

  public String getExceptionId()
  {
    return exceptionId;
  }

  private static String format(String code, Object[] args)
  {
    try
    {
      String text = ResourceBundle.getBundle(AxfExceptionMessages.class.getName()).getString(code);
      return code + ": " + (args == null ? text : MessageFormat.format(text, args));
    }
    catch (MissingResourceException e)
    {
      return code;
    }
  }
}
