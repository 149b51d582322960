/* Stand-in of the host server core: the error a service, filter or script reports. */
package zendatra.common;

public class ServiceException extends zendatra.util.IdcException
{
  public int m_errorCode = -1;

  public ServiceException(String msg)
  {
    super(msg);
  }

  public ServiceException(int errorCode, String msg)
  {
    super(msg);
    m_errorCode = errorCode;
  }

  public ServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public ServiceException(Throwable cause, String msg)
  {
    super(msg, cause);
  }

  public ServiceException(Throwable cause, zendatra.util.IdcMessage msg)
  {
    super(String.valueOf(msg), cause);
  }

  public ServiceException(Throwable cause)
  {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  /** The messages of the exception and of each cause, joined in order. */
  public static String getFullErrorMessage(Throwable t)
  {
    StringBuilder msg = new StringBuilder();
    for (Throwable e = t; e != null; e = e.getCause())
    {
      String m = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage();
      if (msg.indexOf(m) < 0)
      {
        msg.append(LocaleUtils.appendMessage(m, null));
      }
    }
    return msg.toString();
  }

  /** The HTTP status a web request answers with for this error; -1 leaves it to the server. */
  public int m_protocolCode = -1;

  public ServiceException(Throwable cause, String key, Object... args)
  {
    super(new zendatra.util.IdcMessage(key, args).toString(), cause);
  }

  /** Keeps another exception that led to this one (the first becomes the cause). */
  public void addCause(Throwable t)
  {
    if (getCause() == null)
    {
      initCause(t);
    }
    else
    {
      addSuppressed(t);
    }
  }

  public ServiceException(Throwable cause, int errorCode, String key, Object... args)
  {
    super(new zendatra.util.IdcMessage(key, args).toString(), cause);
    m_errorCode = errorCode;
  }

  public ServiceException(Throwable cause, int errorCode, zendatra.util.IdcMessage msg)
  {
    this(cause, msg);
    m_errorCode = errorCode;
  }

  public ServiceException(int errorCode, String msg, Throwable cause)
  {
    super(msg, cause);
    m_errorCode = errorCode;
  }
}
