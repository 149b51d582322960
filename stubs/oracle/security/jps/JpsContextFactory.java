/* Stand-in of the platform security API: gives the one security context of this process. */
package oracle.security.jps;

public class JpsContextFactory
{
  private static final JpsContextFactory factory = new JpsContextFactory();
  private final JpsContext context = new JpsContext();

  public static JpsContextFactory getContextFactory() throws JpsException
  {
    return factory;
  }

  public JpsContext getContext() throws JpsException
  {
    return context;
  }

  /** The context of that name: this process has one. */
  public JpsContext getContext(String name) throws JpsException
  {
    return context;
  }
}
