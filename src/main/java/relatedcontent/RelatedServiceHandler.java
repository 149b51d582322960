/* The related content component's services: the option list of its link types. */
package relatedcontent;

import java.util.Vector;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class RelatedServiceHandler extends ServiceHandler
{
  /** Loads the link type names into the option list RelatedLinkTypesList. */
  public void reloadLinkTypesOptionLists() throws DataException
  {
    Vector names = new Vector();
    ResultSet rset = m_workspace.createResultSet("QrelatedLinkTypes", m_binder);
    for (boolean more = rset.first(); more; more = rset.next())
    {
      names.add(rset.getStringValueByName("dLinkTypeName"));
    }
    SharedObjects.putOptList("RelatedLinkTypesList", names);
  }
}
