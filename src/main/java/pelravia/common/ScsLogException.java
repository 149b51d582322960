package pelravia.common;

/**
 * Raised by the Content Tracker log processing (raw log files, reduction, service requests made
 * for the reduction) with a localized message.
 */
public class ScsLogException extends Exception
{
  public ScsLogException(String msg)
  {
    super(msg);
  }
}
