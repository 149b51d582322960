/* A named value of a generic SOAP message: the Field element, its name an attribute. */
package calvonor.webservices.idcws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {"value"})
public class Field
{
  @XmlValue
  protected String value;
  @XmlAttribute
  protected String name;

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String value)
  {
    this.name = value;
  }
}
