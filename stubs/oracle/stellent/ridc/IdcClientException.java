/* Stand-in of the remote client library of the content server: a failed request. */
package oracle.stellent.ridc;

public class IdcClientException extends Exception
{
  public IdcClientException(String message)
  {
    super(message);
  }

  public IdcClientException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /** The message in the user's language; this client keeps its messages in one language. */
  public oracle.stellent.ridc.i18n.locale.LocaleMessage getLocaleMessage()
  {
    return new oracle.stellent.ridc.i18n.locale.LocaleMessage(getMessage());
  }
}
