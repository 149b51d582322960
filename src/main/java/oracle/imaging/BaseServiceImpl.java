/*
 * The base of the service implementations. A service is made for a web service call (its context
 * holds the caller's HTTP session, where login left the session data), for a session the caller
 * already holds, or for the session of the current thread. Each operation enters through
 * enterServiceOperation, which makes that session the thread's, and leaves through
 * exitServiceOperation.
 */
package oracle.imaging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

public abstract class BaseServiceImpl
{
  /** The HTTP session attribute that holds the caller's session data. */
  public static final String SESSION_CONTEXT_KEY = "sessionContext";

  protected IpmLogger logger = IpmLogger.getServiceLogger(this);
  protected WebServiceContext wsContext;
  private SessionData sessionData;

  protected BaseServiceImpl()
  {
  }

  protected BaseServiceImpl(WebServiceContext wsContext)
  {
    this.wsContext = wsContext;
  }

  protected BaseServiceImpl(SessionData sessionData)
  {
    this.sessionData = sessionData;
  }

  /**
   * The caller's session: the one given, else the web service caller's (the one its HTTP session
   * holds; a server thread may still hold another caller's), else the thread's.
   */
  public SessionData getSessionData()
  {
    if (sessionData != null)
    {
      return sessionData;
    }
    if (wsContext != null)
    {
      HttpServletRequest request = (HttpServletRequest) wsContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
      HttpSession session = request == null ? null : request.getSession(false);
      return session == null ? null : (SessionData) session.getAttribute(SESSION_CONTEXT_KEY);
    }
    return SessionContext.getSessionData();
  }

  /** Makes the caller's session the thread's; without one the operation is refused. */
  protected TimingLogPoint enterServiceOperation(String operation) throws ImagingException
  {
    TimingLogPoint logPoint = logger.entering(getClass(), operation);
    SessionData data = getSessionData();
    if (data == null || data.getUser() == null)
    {
      logger.exiting(logPoint);
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00001", new String[0]);
    }
    SessionContext.setSessionData(data);
    return logPoint;
  }

  /** As enterServiceOperation, for the REST operations. */
  protected TimingLogPoint enterRestServiceOperation(String operation) throws ImagingException
  {
    return enterServiceOperation(operation);
  }

  protected void exitServiceOperation(TimingLogPoint logPoint)
  {
    logger.exiting(logPoint);
  }

  protected void exitRestServiceOperation(TimingLogPoint logPoint)
  {
    exitServiceOperation(logPoint);
  }
}
