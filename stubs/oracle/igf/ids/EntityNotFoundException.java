/* Stand-in of the identity directory API: a user or group the directory does not hold. */
package oracle.igf.ids;

public class EntityNotFoundException extends IDSException
{
  private static final long serialVersionUID = 1L;

  public EntityNotFoundException(String message)
  {
    super(message);
  }
}
