/* Stand-in of the identity directory API: a failed directory call. */
package oracle.igf.ids;

public class IDSException extends Exception
{
  private static final long serialVersionUID = 1L;

  public IDSException(String message)
  {
    super(message);
  }
}
