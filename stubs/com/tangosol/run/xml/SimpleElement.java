/* Stand-in of the cluster cache library (com.tangosol): an XML element with its text and child elements. */
package com.tangosol.run.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleElement implements XmlElement
{
  protected String m_name;
  protected String m_value = "";
  protected List<XmlElement> m_children = new ArrayList<>();

  public SimpleElement(String name)
  {
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }

  public XmlElement getElement(String name)
  {
    for (XmlElement e : m_children)
    {
      // Each child is cast to SimpleElement to read its name, so a child of another XmlElement
      // class throws here, unlike the library's getElement.
      if (((SimpleElement) e).m_name.equals(name))
      {
        return e;
      }
    }
    return null;
  }

  public Iterator getElements(String name)
  {
    List<XmlElement> list = new ArrayList<>();
    for (XmlElement e : m_children)
    {
      if (((SimpleElement) e).m_name.equals(name))
      {
        list.add(e);
      }
    }
    return list.iterator();
  }

  public XmlElement addElement(String name)
  {
    SimpleElement e = new SimpleElement(name);
    m_children.add(e);
    return e;
  }

  public String getString()
  {
    return m_value;
  }

  public void setString(String value)
  {
    m_value = value;
  }

  public Object clone()
  {
    SimpleElement copy = new SimpleElement(m_name);
    copy.m_value = m_value;
    for (XmlElement e : m_children)
    {
      copy.m_children.add((XmlElement) e.clone());
    }
    return copy;
  }
}
