/* Stand-in of the enterprise search engine's query web-service client: one document found. */
package oracle.search.query.webservice.client;

public class ResultElement
{
  public Object m_docID;
  public String m_url;
  public String m_title;
  public String m_author;
  public String m_description;
  public String m_mimetype;
  public String m_language;
  public java.util.Calendar m_lastModified;
  public String m_infoSourceID;
  public String m_infoSourcePath;
  public CustomAttribute[] m_customAttributes;

  public Object getDocID()
  {
    return m_docID;
  }

  public String getUrl()
  {
    return m_url;
  }

  public String getTitle()
  {
    return m_title;
  }

  public String getAuthor()
  {
    return m_author;
  }

  public String getDescription()
  {
    return m_description;
  }

  public String getMimetype()
  {
    return m_mimetype;
  }

  public String getLanguage()
  {
    return m_language;
  }

  public java.util.Calendar getLastModified()
  {
    return m_lastModified;
  }

  public String getInfoSourceID()
  {
    return m_infoSourceID;
  }

  public String getInfoSourcePath()
  {
    return m_infoSourcePath;
  }

  public CustomAttribute[] getCustomAttributes()
  {
    return m_customAttributes;
  }
}
