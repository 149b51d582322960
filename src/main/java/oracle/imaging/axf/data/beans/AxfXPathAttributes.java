/*
 * A row of the framework's configuration table AXF_XPATH_ATTRIBUTES (axf-schema.sql).
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

/**
 * Pairs an attribute key with an XPath expression. The expression is kept as an unparsed string,
 * and nothing here checks it.
 */
public class AxfXPathAttributes implements Serializable
{
  private String attributeKey;
  private String xpath;

  public String getAttributeKey()
  {
    return attributeKey;
  }

  public void setAttributeKey(String attributeKey)
  {
    this.attributeKey = attributeKey;
  }

  public String getXpath()
  {
    return xpath;
  }

  public void setXpath(String xpath)
  {
    this.xpath = xpath;
  }
}
