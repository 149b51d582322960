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
