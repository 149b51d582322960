/* Stand-in of the host server core: the auto-suggest engine: the items queued to be added to or removed from an index. */
package zendatra.autosuggest.datastore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import zendatra.autosuggest.records.SecurityIdentifierInfo;

public class AutoSuggestIdentifiersQueue
{
  public List<SecurityIdentifierInfo> m_additions = new ArrayList<>();
  public List<SecurityIdentifierInfo> m_deletions = new ArrayList<>();

  public boolean isEmpty()
  {
    return m_additions.isEmpty() && m_deletions.isEmpty();
  }

  public Iterator<SecurityIdentifierInfo> additionIterator()
  {
    return m_additions.iterator();
  }

  public Iterator<SecurityIdentifierInfo> deletionIterator()
  {
    return m_deletions.iterator();
  }
}
