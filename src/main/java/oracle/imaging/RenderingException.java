/*
 * A failure to render a document or page, with its exception code and arguments.
 */
package oracle.imaging;

import java.util.Locale;

public class RenderingException extends ImagingException
{
  private static final long serialVersionUID = 1L;

  public RenderingException(Locale locale, String code, Object[] args)
  {
    super(locale, code, toStrings(args));
  }

  public RenderingException(Locale locale, Throwable cause, String code, Object[] args)
  {
    super(locale, cause, code, toStrings(args));
  }

  /** A failure with its code and arguments; the flag tells that the cause's message is already translated. */
  public RenderingException(Locale locale, Throwable cause, String code, boolean translated, Object... args)
  {
    super(locale, cause, code, toStrings(args));
  }

  /** A failure without a code of its own, described by the message. */
  public RenderingException(Locale locale, Throwable cause, String message)
  {
    super(locale, cause, message);
  }

  public RenderingException(Locale locale, Throwable cause)
  {
    super(locale, cause);
  }

  private static String[] toStrings(Object[] args)
  {
    String[] s = new String[args.length];
    for (int i = 0; i < args.length; i++)
    {
      s[i] = String.valueOf(args[i]);
    }
    return s;
  }
}
