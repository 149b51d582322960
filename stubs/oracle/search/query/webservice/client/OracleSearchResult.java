/* Stand-in of the enterprise search engine's query web-service client: the documents a search returned. */
package oracle.search.query.webservice.client;

public class OracleSearchResult
{
  protected ResultElement[] m_elements;

  public OracleSearchResult(ResultElement[] elements)
  {
    m_elements = elements;
  }

  public Integer getDocsReturned()
  {
    return m_elements.length;
  }

  public ResultElement[] getResultElements()
  {
    return m_elements;
  }
}
