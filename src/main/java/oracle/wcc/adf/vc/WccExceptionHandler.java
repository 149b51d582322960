package oracle.wcc.adf.vc;

import java.util.logging.Level;

import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * Turns the exceptions of the web views' actions into what the user sees: a user error (a
 * WccException the user can act on, found in the cause chain) shows its own message; anything
 * else is logged and shown as an unexpected error.
 */
public final class WccExceptionHandler
{
  private static final WccLogger s_Logger = WccLogger.getLogger();

  private WccExceptionHandler()
  {
  }

  /** The user error in the exception's cause chain, or null. */
  public static WccException getUserError(Exception e)
  {
    for (Throwable t = e; t != null; t = (t.getCause() == t) ? null : t.getCause())
    {
      if (t instanceof WccException && ((WccException) t).isUserError())
      {
        return (WccException) t;
      }
    }
    return null;
  }

  public static void handleException(Exception e)
  {
    final WccException userError = getUserError(e);
    if (userError != null)
    {
      MessageUtils.addWccErrorMessage(userError);
    }
    else
    {
      s_Logger.log(Level.SEVERE, "unexpected error", e);
      MessageUtils.addWccErrorMessage(MainBundle.class, "UNEXPECTED_ERROR", String.valueOf(e.getMessage()));
    }
  }
}
