/* Stand-in of the cluster cache library (com.tangosol): an element of an XML configuration. */
package com.tangosol.run.xml;

import java.util.Iterator;

public interface XmlElement extends Cloneable
{
  XmlElement getElement(String name);

  Iterator getElements(String name);

  XmlElement addElement(String name);

  String getString();

  void setString(String value);

  Object clone();
}
