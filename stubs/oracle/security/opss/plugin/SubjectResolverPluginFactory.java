/* Stand-in of the platform security plug-in factory: the object (such as the servlet request) the security layer keeps for the running thread. */
package oracle.security.opss.plugin;

public class SubjectResolverPluginFactory
{
  private static final SubjectResolverPluginFactory INSTANCE = new SubjectResolverPluginFactory();
  private static final ThreadLocal<Object> THREAD_CONTEXT = new ThreadLocal<Object>();

  public static SubjectResolverPluginFactory getInstance()
  {
    return INSTANCE;
  }

  public static Object getThreadContext()
  {
    return THREAD_CONTEXT.get();
  }
}
