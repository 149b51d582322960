/* Stand-in of the platform security API: the application the current thread's security checks are for. */
package oracle.security.jps.runtime;

public class AppSecurityContext
{
  private static final ThreadLocal<String> APPLICATION_ID = new ThreadLocal<String>();

  public static String getApplicationID()
  {
    return APPLICATION_ID.get();
  }

  public static void setApplicationID(String id)
  {
    APPLICATION_ID.set(id);
  }
}
