/*
 * Reads the XSD files of an import-export schema: each named element becomes a field of the schema
 * (query IiesSchemaField: dSchemaID, dElementName, dElementType, dFieldName); its field name is the
 * one the old field map (dElementName, dFieldName) gave it, else the element name.
 */
package norrano;

import java.util.HashMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class RmaImportExportSchemaSAXHandler extends DefaultHandler
{
  protected Workspace m_workspace;
  protected int m_schemaID;
  protected ResultSet m_oldFieldMap;
  /** For each target namespace, its namespace URIs and their prefixes. */
  public HashMap<String, HashMap> m_nsMap = new HashMap<>();

  public RmaImportExportSchemaSAXHandler(Workspace ws, int schemaID, ResultSet oldFieldMap)
  {
    m_workspace = ws;
    m_schemaID = schemaID;
    m_oldFieldMap = oldFieldMap;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    String name = attributes.getValue("name");
    if (!"element".equals(localName.isEmpty() ? qName.replaceFirst(".*:", "") : localName) || name == null)
    {
      return;
    }
    String field = name;
    for (boolean more = m_oldFieldMap != null && m_oldFieldMap.first(); more; more = m_oldFieldMap.next())
    {
      if (name.equals(m_oldFieldMap.getStringValueByName("dElementName")))
      {
        field = m_oldFieldMap.getStringValueByName("dFieldName");
      }
    }
    DataBinder args = new DataBinder();
    args.putLocal("dSchemaID", String.valueOf(m_schemaID));
    args.putLocal("dElementName", name);
    String type = attributes.getValue("type");
    args.putLocal("dElementType", type == null ? "" : type);
    args.putLocal("dFieldName", field);
    try
    {
      m_workspace.execute("IiesSchemaField", args);
    }
    catch (DataException e)
    {
      throw new SAXException(e);
    }
  }

  public void error(org.xml.sax.SAXParseException e) throws SAXException
  {
    throw e;
  }
}
