/*
 * Writes a record as import-export XML: one element per field of the schema (QiesSchemaFields:
 * dElementName, dFieldName), its text the record's value; when validating, a schema without fields
 * is refused.
 */
package norrano;

import java.util.Properties;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;

public class RmaImportExportSchemaSAXTransformer
{
  protected Service m_service;
  protected Workspace m_workspace;
  protected String m_schemaID;
  protected boolean m_isValidate;

  public RmaImportExportSchemaSAXTransformer(Service service, Workspace ws, String schemaID, boolean isValidate)
  {
    m_service = service;
    m_workspace = ws;
    m_schemaID = schemaID;
    m_isValidate = isValidate;
  }

  /** The record's XML, also written to the writer when one is given. */
  public String generateRecordXML(java.io.Writer writer, Properties row) throws ServiceException, DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dSchemaID", String.valueOf(m_schemaID));
    ResultSet fields = m_workspace.createResultSet("QiesSchemaFields", args);
    StringBuilder xml = new StringBuilder("<record>");
    boolean any = false;
    for (boolean more = fields != null && fields.first(); more; more = fields.next())
    {
      any = true;
      String element = fields.getStringValueByName("dElementName");
      String value = row.getProperty(fields.getStringValueByName("dFieldName"), "");
      xml.append('<').append(element).append('>').append(StringUtils.encodeXmlEscapeSequence(value))
        .append("</").append(element).append('>');
    }
    if (m_isValidate && !any)
    {
      throw new ServiceException("!csRmaIesSchemaHasNoFields," + m_schemaID);
    }
    xml.append("</record>");
    try
    {
      if (writer != null)
      {
        writer.write(xml.toString());
      }
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e);
    }
    return xml.toString();
  }
}
