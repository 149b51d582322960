/* The service of a generic SOAP message: its IdcService attribute and its document. */
package calvonor.webservices.idcws.generated;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", propOrder = {"document"})
public class Service
{
  // The required flag only marks the schema; JAXB does not check it on unmarshal by default, so a
  // message without a Document leaves this null.
  @XmlElement(name = "Document", required = true)
  protected Service.Document document;
  // Written as the IdcService attribute of the Service element; when null, the attribute is left
  // out.
  @XmlAttribute(name = "IdcService")
  protected String idcService;

  public Service.Document getDocument()
  {
    return document;
  }

  public void setDocument(Service.Document value)
  {
    this.document = value;
  }

  public String getIdcService()
  {
    return idcService;
  }

  public void setIdcService(String value)
  {
    this.idcService = value;
  }

  /** The document: a container with the message's files. */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {"file"})
  public static class Document extends Container
  {
    // File elements are written after the inherited Field, ResultSet and OptionList elements,
    // since JAXB puts a superclass's properties first.
    @XmlElement(name = "File")
    protected List<File> file;

    // Created lazily, as the Container lists are, so it never returns null.
    public List<File> getFile()
    {
      if (file == null)
      {
        file = new ArrayList<File>();
      }
      return file;
    }
  }
}
