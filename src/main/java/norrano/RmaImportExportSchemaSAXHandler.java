/*
 * Reads the XSD files of an import-export schema: each element, attribute, any and anyAttribute
 * becomes a definition of the schema (query IimportExportSchemaDef), numbered from 1 (dDefID) in
 * the order read, under a unique name (dDefUniqueName: its parent's unique name, a dot, its name);
 * one directly in the schema is a top-level node (dDefIsTopLevel 1), the others are mappable in
 * the top-level node they lie in (dDefMappableIn). A definition is mapped to nothing (-1) unless
 * the old field map (dDefUniqueName, dDefFolderMappedTo, dDefRecordMappedTo) maps it. The
 * schema's earlier definitions are replaced.
 */
package norrano;

import java.util.ArrayDeque;
import java.util.Deque;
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

  /** The last definition's number, and the definitions the parser is in (id, unique name); null within others. */
  protected int m_defID;
  protected Deque<String[]> m_parents = new ArrayDeque<>();
  protected String m_namespace = "";

  public RmaImportExportSchemaSAXHandler(Workspace ws, int schemaID, ResultSet oldFieldMap)
  {
    m_workspace = ws;
    m_schemaID = schemaID;
    m_oldFieldMap = oldFieldMap;
  }

  public void startDocument() throws SAXException
  {
    if (m_defID == 0)
    {
      execute("DimportExportSchemaDefs", new DataBinder());
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    String tag = localName.isEmpty() ? qName.replaceFirst(".*:", "") : localName;
    if (tag.equals("schema"))
    {
      // the prefix the schema's file gives its target namespace
      String target = attributes.getValue("targetNamespace");
      HashMap prefixes = (target == null) ? null : m_nsMap.get(target);
      m_namespace = (prefixes == null || prefixes.get(target) == null) ? "" : (String) prefixes.get(target);
    }
    if (!tag.equals("element") && !tag.equals("attribute") && !tag.equals("any") && !tag.equals("anyAttribute"))
    {
      return;
    }
    String ref = attributes.getValue("ref");
    String name = attributes.getValue("name");
    if (name == null)
    {
      name = (ref != null) ? ref.replaceFirst(".*:", "") : tag;
    }
    String[] parent = m_parents.peek();
    String[] top = m_parents.peekLast();
    String uniqueName = (parent == null) ? name : parent[1] + "." + name;
    String id = String.valueOf(++m_defID);
    String value = attributes.getValue("fixed") != null ? attributes.getValue("fixed") : attributes.getValue("default");
    DataBinder args = new DataBinder();
    args.putLocal("dDefID", id);
    args.putLocal("dDefTag", tag);
    args.putLocal("dDefName", name);
    args.putLocal("dDefType", nonNull(attributes.getValue("type")));
    args.putLocal("dDefParentID", (parent == null) ? "" : parent[0]);
    args.putLocal("dDefIsFolderField", "0");
    args.putLocal("dDefIsRecordField", "0");
    args.putLocal("dDefFolderMappedTo", mapping(uniqueName, "dDefFolderMappedTo"));
    args.putLocal("dDefRecordMappedTo", mapping(uniqueName, "dDefRecordMappedTo"));
    args.putLocal("dDefUniqueName", uniqueName);
    args.putLocal("dDefAnyParentUniqueName", "");
    args.putLocal("dDefRef", nonNull(ref));
    args.putLocal("dDefMinOccurs", nonNull(attributes.getValue("minOccurs")));
    args.putLocal("dDefMaxOccurs", nonNull(attributes.getValue("maxOccurs")));
    args.putLocal("dDefIsTopLevel", (parent == null) ? "1" : "0");
    args.putLocal("dDefMappableIn", (top == null) ? "" : top[0]);
    args.putLocal("dDefNamespace", m_namespace);
    args.putLocal("dDefValue", nonNull(value));
    args.putLocal("dDefIsFolderRootNode", "0");
    args.putLocal("dDefIsRecordRootNode", "0");
    execute("IimportExportSchemaDef", args);
    m_parents.push(new String[] {id, uniqueName});
  }

  public void endElement(String uri, String localName, String qName)
  {
    String tag = localName.isEmpty() ? qName.replaceFirst(".*:", "") : localName;
    if (tag.equals("element") || tag.equals("attribute") || tag.equals("any") || tag.equals("anyAttribute"))
    {
      m_parents.pop();
    }
  }

  /** The mapping the old field map gives the definition, else none (-1). */
  protected String mapping(String uniqueName, String column)
  {
    for (boolean more = m_oldFieldMap != null && m_oldFieldMap.first(); more; more = m_oldFieldMap.next())
    {
      if (uniqueName.equals(m_oldFieldMap.getStringValueByName("dDefUniqueName")))
      {
        String value = m_oldFieldMap.getStringValueByName(column);
        return (value == null || value.isEmpty()) ? "-1" : value;
      }
    }
    return "-1";
  }

  static String nonNull(String value)
  {
    return (value == null) ? "" : value;
  }

  protected void execute(String query, DataBinder args) throws SAXException
  {
    args.putLocal("dSchemaID", String.valueOf(m_schemaID));
    try
    {
      m_workspace.execute(query, args);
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
