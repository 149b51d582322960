/* The JAXB registry of the generic SOAP message types. */
package calvonor.webservices.idcws.generated;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
  public Generic createGeneric()
  {
    return new Generic();
  }

  public Service createService()
  {
    return new Service();
  }

  public Field createField()
  {
    return new Field();
  }
}
