/* Stand-in of the enterprise search engine's query web-service client: the client. No search engine runs here: it holds no data groups, attributes or documents, so a search finds nothing. */
package oracle.search.query.webservice.client;

public class OracleSearchService
{
  protected String m_soapUrl;

  public void setSoapURL(String url)
  {
    m_soapUrl = url;
  }

  public Status login(String user, String password)
  {
    return new Status(m_soapUrl == null ? "failed" : "success");
  }

  public DataGroup[] getDataGroups(String lang)
  {
    return new DataGroup[0];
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
