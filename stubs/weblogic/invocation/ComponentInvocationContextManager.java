/* Stand-in of the application server's invocation contexts: the server has no partitions, so every call runs in the global runtime. */
package weblogic.invocation;

public class ComponentInvocationContextManager
{
  private static final ComponentInvocationContextManager instance = new ComponentInvocationContextManager();

  public static ComponentInvocationContextManager getInstance()
  {
    return instance;
  }

  public ComponentInvocationContext getCurrentComponentInvocationContext()
  {
    return new ComponentInvocationContext()
    {
      public boolean isGlobalRuntime()
      {
        return true;
      }

      public String getPartitionName()
      {
        return "DOMAIN";
      }
    };
  }
}
