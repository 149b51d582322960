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
}
