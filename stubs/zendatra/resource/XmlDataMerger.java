/*
 * Stand-in of the host server core: reads XML into a tree of nodes (name, text, attributes,
 * children) and writes nodes back as XML. External entities and DOCTYPEs are not allowed.
 */
package zendatra.resource;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import zendatra.common.ParseOutput;
import zendatra.common.PropertiesTreeNode;

public class XmlDataMerger
{
  protected String m_rootName;
  /** The top-level nodes under the root; the second field, as its subclasses read it. */
  protected Vector m_nodes = new Vector();

  public void parse(Reader reader, Object options) throws zendatra.data.DataException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      f.setExpandEntityReferences(false);
      Element root = f.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
      m_rootName = root.getTagName();
      m_nodes = children(root);
    }
    catch (Exception e)
    {
      throw new zendatra.data.DataException(e, "!csXmlParseError");
    }
  }

  /** The element children of the element as nodes: attributes, and text or their own children. */
  public static Vector children(Element e)
  {
    Vector list = new Vector();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        Element c = (Element) n;
        PropertiesTreeNode node = new PropertiesTreeNode(c.getTagName());
        NamedNodeMap attrs = c.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          node.m_properties.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        Vector sub = children(c);
        if (sub.isEmpty())
        {
          node.m_value = c.getTextContent().trim();
        }
        else
        {
          node.m_subNodes = sub;
        }
        list.add(node);
      }
    }
    return list;
  }

  public Vector getNodes()
  {
    return m_nodes;
  }

  public void write(ParseOutput out) throws IOException
  {
    for (Object node : m_nodes)
    {
      writeNode(out, (PropertiesTreeNode) node, 1);
    }
    out.writePending();
  }

  /** Appends the node as XML, indented by its level, to the output's pending text. */
  public void writeNode(ParseOutput out, PropertiesTreeNode node, int level) throws IOException
  {
    StringBuilder s = out.m_pending;
    s.append("  ".repeat(level)).append('<').append(node.m_name);
    for (String key : node.m_properties.stringPropertyNames())
    {
      s.append(' ').append(key).append("=\"").append(escape(node.m_properties.getProperty(key))).append('"');
    }
    s.append('>');
    if (node.m_subNodes != null)
    {
      s.append('\n');
      for (Object sub : node.m_subNodes)
      {
        writeNode(out, (PropertiesTreeNode) sub, level + 1);
      }
      s.append("  ".repeat(level));
    }
    else
    {
      s.append(escape(node.m_value));
    }
    s.append("</").append(node.m_name).append(">\n");
  }

  static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** The node of the name among the nodes, else null. */
  public PropertiesTreeNode findNode(java.util.List nodes, String name)
  {
    for (Object node : nodes)
    {
      if (name.equals(((PropertiesTreeNode) node).m_name))
      {
        return (PropertiesTreeNode) node;
      }
    }
    return null;
  }

  /** Puts the text of each top-level element without children into the binder's local data. */
  public void mergeInto(zendatra.data.DataBinder binder, Object options)
  {
    for (Object o : m_nodes)
    {
      PropertiesTreeNode node = (PropertiesTreeNode) o;
      if (node.m_subNodes == null)
      {
        binder.putLocal(node.m_name, node.m_value);
      }
    }
  }

  /** Appends a line of text to the output's pending text. */
  protected void writeToPending(ParseOutput out, String text)
  {
    out.m_pending.append(text).append('\n');
  }
}
