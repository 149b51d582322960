/*
 * A failure of the input agent or an input source, with its exception code and arguments kept so
 * that it can be turned into the ImagingException a service reports.
 */
package oracle.imaging;

import java.util.Locale;

public class InputAgentException extends ImagingException
{
  private static final long serialVersionUID = 1L;

  private final String code;
  private final String[] args;

  public InputAgentException(Locale locale, String code, String... args)
  {
    super(locale, code, args);
    this.code = code;
    this.args = args;
  }

  public InputAgentException(Locale locale, String code, Throwable cause, String... args)
  {
    super(locale, cause, code, args);
    this.code = code;
    this.args = args;
  }

  public ImagingException convertToImagingException(Locale locale)
  {
    return new ImagingException(locale, getCause(), code, args);
  }
}
