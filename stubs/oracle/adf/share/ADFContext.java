/* Stand-in of the application framework's per-thread context: the context of the request a thread serves, if the framework set one. */
package oracle.adf.share;

public class ADFContext
{
  private static final ThreadLocal<ADFContext> CURRENT = new ThreadLocal<ADFContext>();

  private Environment environment;

  /** What the context runs in: the request it serves. */
  public static class Environment
  {
    private final Object request;

    public Environment(Object request)
    {
      this.request = request;
    }

    public Object getRequest()
    {
      return request;
    }
  }

  public static boolean hasCurrent()
  {
    return CURRENT.get() != null;
  }

  public static ADFContext getCurrent()
  {
    return CURRENT.get();
  }

  public boolean hasEnvironment()
  {
    return environment != null;
  }

  public Environment getEnvironment()
  {
    return environment;
  }
}
