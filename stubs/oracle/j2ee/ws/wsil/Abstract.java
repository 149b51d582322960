/* Stand-in of the WSIL reader API: an abstract text of an entry. */
package oracle.j2ee.ws.wsil;

public class Abstract
{
  private final String value;

  Abstract(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
