/* Stand-in of the enterprise search engine's query web-service client: the client. No search engine runs here: the data groups are asked of the engine at the SOAP address set (a POST of a getDataGroups envelope, each element holding a groupID in the answer a group); it has no attributes or documents, so a search finds nothing. */
package oracle.search.query.webservice.client;

public class OracleSearchService
{
  protected String m_soapUrl;

  public void setSoapURL(String url)
  {
    m_soapUrl = url;
  }

  /**
   * Login ignores the user and password it is given and reports "success" whenever a SOAP address
   * has been set, "failed" otherwise; the search engine's own login checks the credentials.
   */
  public Status login(String user, String password)
  {
    return new Status(m_soapUrl == null ? "failed" : "success");
  }

  public DataGroup[] getDataGroups(String lang) throws java.io.IOException
  {
    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(m_soapUrl).openConnection();
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    conn.setRequestProperty("SOAPAction", "getDataGroups");
    try (java.io.OutputStream out = conn.getOutputStream())
    {
      out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
        + "<getDataGroups><lang>" + lang + "</lang></getDataGroups></soapenv:Body></soapenv:Envelope>")
        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    org.w3c.dom.NodeList ids;
    try (java.io.InputStream in = conn.getInputStream())
    {
      javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      ids = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "groupID");
    }
    catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e)
    {
      throw new java.io.IOException(e);
    }
    DataGroup[] groups = new DataGroup[ids.getLength()];
    for (int i = 0; i < groups.length; i++)
    {
      groups[i] = new DataGroup();
      groups[i].m_groupID = Integer.valueOf(ids.item(i).getTextContent().trim());
      for (org.w3c.dom.Node n = ids.item(i).getParentNode().getFirstChild(); n != null; n = n.getNextSibling())
      {
        if ("groupName".equals(n.getLocalName()))
        {
          groups[i].m_groupName = n.getTextContent();
        }
        else if ("groupDisplayName".equals(n.getLocalName()))
        {
          groups[i].m_groupDisplayName = n.getTextContent();
        }
      }
    }
    return groups;
  }

  public Attribute[] getAttributes(String lang, DataGroup[] groups, String op)
  {
    return new Attribute[0];
  }

  public Attribute[] getAllAttributes(String lang)
  {
    return new Attribute[0];
  }

  public OracleSearchResult doOracleSearch(String term, Integer start, Integer count, Boolean dupRemoved,
    Boolean dupMarked, DataGroup[] groups, String queryLang, String docLang, Boolean returnCount,
    String filterConnector, Filter[] filters, Integer[] fetchAttributes)
  {
    return new OracleSearchResult(new ResultElement[0]);
  }

  public void logout()
  {
  }
}
