/* Stand-in of the host server core: the tables of a resource file, here an .hda text whose result sets are the tables. */
package zendatra.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class ResourceContainer
{
  public Map<String, Table> m_tables = new LinkedHashMap<>();
  /** The localized strings by key (the host localizes none). */
  public Map<String, Object> m_stringObjMap = new java.util.HashMap<>();

  public void parseAndAddResources(Reader reader, String filePath) throws IOException, ParseSyntaxException
  {
    DataBinder binder = new DataBinder();
    zendatra.resource.ResourceUtils.receive(binder, new BufferedReader(reader));
    for (Object name : binder.m_resultSets.keySet())
    {
      DataResultSet rset = (DataResultSet) binder.m_resultSets.get(name);
      String[] cols = new String[rset.getNumFields()];
      for (int i = 0; i < cols.length; i++)
      {
        cols[i] = rset.getFieldName(i);
      }
      Table table = new Table(cols);
      for (int r = 0; r < rset.getNumRows(); r++)
      {
        table.m_rows.add((String[]) rset.getRowValues(r).toArray(new String[0]));
      }
      m_tables.put((String) name, table);
    }
  }

  public Table getTable(String name)
  {
    return m_tables.get(name);
  }

  /** The tags a parse collected, as nodes. */
  protected java.util.Vector m_xmlNodes = new java.util.Vector();

  public java.util.Vector getXmlNodes()
  {
    return m_xmlNodes;
  }

  public void parseTagPropertiesToMap(ParseLocationInfo info, String tag, String attributes, java.util.Map map)
    throws ParseSyntaxException
  {
    map.putAll(parseTagProperties(info, tag, attributes));
  }

  /** A tag's attributes (name=value, the value in single or double quotes or bare) as properties. */
  public java.util.Properties parseTagProperties(ParseLocationInfo info, String tag, String attributes)
    throws ParseSyntaxException
  {
    java.util.Properties props = new java.util.Properties();
    int i = 0;
    int n = attributes.length();
    while (i < n)
    {
      while (i < n && Character.isWhitespace(attributes.charAt(i)))
      {
        i++;
      }
      int start = i;
      while (i < n && attributes.charAt(i) != '=' && !Character.isWhitespace(attributes.charAt(i)))
      {
        i++;
      }
      if (start == i)
      {
        break;
      }
      String name = attributes.substring(start, i);
      String value = "";
      if (i < n && attributes.charAt(i) == '=')
      {
        i++;
        char q = (i < n) ? attributes.charAt(i) : ' ';
        if (q == '"' || q == '\'')
        {
          int end = attributes.indexOf(q, i + 1);
          if (end < 0)
          {
            throw new ParseSyntaxException("!csUnterminatedTagValue," + tag + "," + name
              + (info == null ? "" : "," + info.m_fileName));
          }
          value = attributes.substring(i + 1, end);
          i = end + 1;
        }
        else
        {
          start = i;
          while (i < n && !Character.isWhitespace(attributes.charAt(i)))
          {
            i++;
          }
          value = attributes.substring(start, i);
        }
      }
      props.put(name, value);
    }
    return props;
  }

  /** The element as a node: its attributes, its elements (a list, empty for none) and its text. */
  static PropertiesTreeNode xmlNode(org.w3c.dom.Element e)
  {
    PropertiesTreeNode node = new PropertiesTreeNode(e.getTagName());
    org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      node.m_properties.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    node.m_subNodes = new java.util.Vector();
    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof org.w3c.dom.Element)
      {
        node.m_subNodes.add(xmlNode((org.w3c.dom.Element) n));
      }
    }
    node.m_value = node.m_subNodes.isEmpty() ? e.getTextContent().trim() : "";
    return node;
  }

  /** Reads an XML document: its root element, with its attributes and elements under it, becomes the one node. */
  public void parseAndAddXmlResources(Reader reader, String filePath) throws ParseSyntaxException
  {
    try
    {
      javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      org.w3c.dom.Element root = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(reader)).getDocumentElement();
      m_xmlNodes.add(xmlNode(root));
    }
    catch (Exception e)
    {
      ParseSyntaxException p = new ParseSyntaxException("!csXmlParseError," + filePath + "," + e.getMessage());
      p.initCause(e);
      throw p;
    }
  }
}
