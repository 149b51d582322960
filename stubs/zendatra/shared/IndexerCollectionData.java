/* Stand-in of the host server core: a search collection's design, its settings and the design of each field. */
package zendatra.shared;

import java.util.Hashtable;
import zendatra.data.DataBinder;

public class IndexerCollectionData
{
  public DataBinder m_binder = new DataBinder();
  public Hashtable m_fieldDesignMap = new Hashtable();
}
