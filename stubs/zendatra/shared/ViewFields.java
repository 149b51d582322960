/*
 * Stand-in of the host server core: the document fields a view lists: the standard fields of a
 * revision, then the metadata fields of DocMetaDefinition (dName, dCaption, dType).
 */
package zendatra.shared;

import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

public class ViewFields
{
  public Vector m_viewFields = new Vector();
  protected ExecutionContext m_cxt;

  public ViewFields(ExecutionContext cxt)
  {
    m_cxt = cxt;
  }

  public void addStandardDocFields()
  {
    String[][] fields = {{"dDocName", "wwContentID", "text"}, {"dDocTitle", "wwTitle", "text"},
      {"dDocType", "wwType", "text"}, {"dDocAuthor", "wwAuthor", "text"}, {"dSecurityGroup", "wwSecurityGroup", "text"},
      {"dDocAccount", "wwAccount", "text"}, {"dRevLabel", "wwRevision", "text"}, {"dInDate", "wwReleaseDate", "date"}};
    for (String[] field : fields)
    {
      m_viewFields.addElement(new ViewFieldDef(field[0], LocaleResources.getString(field[1], m_cxt), field[2]));
    }
  }

  public void addMetaFields(DataResultSet defs)
  {
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      m_viewFields.addElement(new ViewFieldDef(ResultSetUtils.getValue(defs, "dName"),
        ResultSetUtils.getValue(defs, "dCaption"), ResultSetUtils.getValue(defs, "dType")));
    }
  }
}
