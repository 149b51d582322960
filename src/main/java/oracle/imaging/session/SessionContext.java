/*
 * The session of the request the current thread serves. Each service call sets it from the session
 * it was given; the web service layer removes it when the call is done.
 */
package oracle.imaging.session;

import java.util.Locale;

import oracle.imaging.SecurityMember;

public class SessionContext
{
  private static final ThreadLocal<SessionData> threadLocal = new ThreadLocal<SessionData>();

  public static ThreadLocal<SessionData> getThreadLocal()
  {
    return threadLocal;
  }

  public static boolean hasSession()
  {
    return threadLocal.get() != null;
  }

  public static SessionData getSessionData()
  {
    return threadLocal.get();
  }

  public static void setSessionData(SessionData sessionData)
  {
    threadLocal.set(sessionData);
  }

  public static SecurityMember getUser()
  {
    SessionData data = threadLocal.get();
    return data == null ? null : data.getUser();
  }

  /** The caller's locale; the default locale where no session is set. */
  public static Locale getUserLocale()
  {
    SessionData data = threadLocal.get();
    return data == null || data.getLocale() == null ? Locale.getDefault() : data.getLocale();
  }
}
