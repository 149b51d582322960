/* Stand-in of the platform security API: a failed security call. */
package oracle.security.jps;

public class JpsException extends Exception
{
  private static final long serialVersionUID = 1L;

  public JpsException(String message)
  {
    super(message);
  }
}
