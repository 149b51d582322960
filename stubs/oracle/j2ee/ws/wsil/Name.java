/* Stand-in of the WSIL reader API: a name of an entry. */
package oracle.j2ee.ws.wsil;

public class Name
{
  private final String value;

  Name(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
