/* Stand-in of the cluster cache library (com.tangosol): reads an XML file or class path resource into elements. */
package com.tangosol.run.xml;

import java.io.File;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlHelper
{
  public static XmlElement loadFileOrResource(String name, String description, ClassLoader loader)
  {
    try (InputStream in = new File(name).isFile() ? new java.io.FileInputStream(name) : loader.getResourceAsStream(name))
    {
      if (in == null)
      {
        throw new RuntimeException("unable to find " + (description == null ? name : description));
      }
      return convert(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException("unable to read " + name, e);
    }
  }

  static SimpleElement convert(Element element)
  {
    SimpleElement e = new SimpleElement(element.getTagName());
    StringBuilder text = new StringBuilder();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        // Attributes are dropped, unlike the library's elements, which keep them; CDATA text is
        // dropped too, since only TEXT_NODE children are read.
        e.m_children.add(convert((Element) n));
      }
      else if (n.getNodeType() == Node.TEXT_NODE)
      {
        text.append(n.getNodeValue());
      }
    }
    e.setString(text.toString().trim());
    return e;
  }
}
