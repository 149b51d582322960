/* A query of the document classes. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Holds the document classes found and passes the query to DocumentClassManager; it adds no
 * settings beyond AbstractQuery's.
 */
public class DocumentClassQuery extends AbstractQuery
{
  /**
   * Null until setDocumentClasses is called.
   */
  private UnmodifiableArrayList<DocumentClass> m_DocumentClasses;

  public UnmodifiableArrayList<DocumentClass> getDocumentClasses()
  {
    return m_DocumentClasses;
  }

  public void setDocumentClasses(UnmodifiableArrayList<DocumentClass> value)
  {
    m_DocumentClasses = value;
  }

  /**
   * Both sort hooks answer null, so no sort field or direction is named.
   */
  @Override
  protected Object getSortField()
  {
    return null;
  }

  @Override
  protected SortDirection getSortDirection()
  {
    return null;
  }

  @Override
  public void executeQuery()
  {
    // The instance names, cache age and item window set on AbstractQuery travel on this object.
    DocumentClassManager.getInstance().query(this);
  }


}
