/* The direction of a sort. */
package oracle.wcc.adf.model;

public enum SortDirection
{
  ASCENDING("Asc"),
  DESCENDING("Desc");

  private final String m_ServiceString;

  SortDirection(String serviceString)
  {
    m_ServiceString = serviceString;
  }

  /** The direction as the services' SortOrder takes it. */
  public String toServiceString()
  {
    return m_ServiceString;
  }
}
