/* Stand-in of the host server core's desktop toolkit: what a view lists: its name, its columns and whether several rows may be chosen. */
package zendatra.shared.gui;

public class ViewData
{
  public String m_viewName;
  public String[] m_columns;
  public boolean m_isMultipleMode;

  /** A view of the type: the documents' view lists each revision's name, title, revision, group, account and check-out. */
  public ViewData(int type)
  {
    m_viewName = "DocList";
    m_columns = new String[] {"dDocName", "dDocTitle", "dRevLabel", "dSecurityGroup", "dDocAccount", "dIsCheckedOut"};
  }
}
