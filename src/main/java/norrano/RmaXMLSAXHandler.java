/*
 * Reads an import-export XML file: the text of each leaf element is a field of the record (or of
 * the folder); the record becomes a binder whose local data and one-row result set hold the fields.
 */
package norrano;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.Service;

public class RmaXMLSAXHandler extends DefaultHandler
{
  protected DataBinder m_binder;
  protected Service m_service;
  protected Map<String, String> m_fields = new LinkedHashMap<>();
  protected StringBuilder m_text = new StringBuilder();

  public RmaXMLSAXHandler(DataBinder binder, Service service)
  {
    m_binder = binder;
    m_service = service;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    m_text.setLength(0);
  }

  public void characters(char[] ch, int start, int length)
  {
    m_text.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName)
  {
    String text = m_text.toString().trim();
    if (text.length() > 0)
    {
      m_fields.put(localName.isEmpty() ? qName : localName, text);
    }
    m_text.setLength(0);
  }

  protected DataBinder generate(String rsetName)
  {
    DataBinder binder = new DataBinder();
    DataResultSet rset = new DataResultSet(m_fields.keySet().toArray(new String[0]));
    rset.addRow(new Vector(m_fields.values()));
    for (Map.Entry<String, String> e : m_fields.entrySet())
    {
      binder.putLocal(e.getKey(), e.getValue());
    }
    binder.addResultSet(rsetName, rset);
    return binder;
  }

  public DataBinder generateDocInfo()
  {
    return generate("DOC_INFO");
  }

  public DataBinder generateFolderInfo()
  {
    return generate("FOLDER_INFO");
  }
}
