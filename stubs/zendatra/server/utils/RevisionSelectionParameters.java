/* Stand-in of the host server core: which revision of a document a request asks for, and what was found. */
package zendatra.server.utils;

import zendatra.data.ResultSet;

public class RevisionSelectionParameters
{
  public String m_revisionSelectionMethod;
  public String m_docName;
  public String m_id;
  public String[] m_docNames;
  public boolean m_isBatchSelection;
  public String m_docInfoQuery = "QdocInfo";
  public boolean m_suppressErrorRetrievingDocInfo;
  /** What decides the method: "file" when a folder file is named. */
  public String m_computationType;
  public zendatra.data.DataResultSet m_docInfo;
  /** Whether the selected revision's values are put into the binder. */
  public boolean m_computeDocInfo;

  public RevisionSelectionParameters(String method, String docName, String id)
  {
    m_revisionSelectionMethod = method;
    m_docName = docName;
    m_id = id;
  }
}
