/* Stand-in of the host server core: a search collection's design, its settings and the design of each field. */
package zendatra.shared;

import java.util.Hashtable;
import zendatra.data.DataBinder;

public class IndexerCollectionData
{
  public DataBinder m_binder = new DataBinder();
  public Hashtable m_fieldDesignMap = new Hashtable();

  /** The collection's fields (FieldInfo by name). */
  public Hashtable m_fieldInfos = new Hashtable();

  /** Takes the other design's settings and fields. */
  public void shallowClone(IndexerCollectionData from)
  {
    m_binder = from.m_binder;
    m_fieldDesignMap = from.m_fieldDesignMap;
    m_fieldInfos = from.m_fieldInfos;
  }
}
