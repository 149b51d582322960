/* Stand-in of the identity directory API: a name and value of an identity's attribute. */
package oracle.igf.ids;

public class Attribute
{
  private final String name;
  private final String value;

  public Attribute(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public Attribute(String name, char[] value)
  {
    this(name, new String(value));
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public java.util.List<String> getStringValues()
  {
    return java.util.Collections.singletonList(value);
  }
}
