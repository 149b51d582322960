/* Stand-in of the host server core: the revisions the indexer handles in one pass, by kind of change (I insert, D delete). */
package zendatra.indexer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebChanges
{
  public List<WebChange> m_changes = new ArrayList<>();

  public int count(char change)
  {
    int n = 0;
    for (WebChange c : m_changes)
    {
      n += (c.m_change == change) ? 1 : 0;
    }
    return n;
  }

  /** An enumeration of the changes of the kind, for nextChange. */
  public Object first(char change)
  {
    List<WebChange> list = new ArrayList<>();
    for (WebChange c : m_changes)
    {
      if (c.m_change == change)
      {
        list.add(c);
      }
    }
    return list.iterator();
  }

  public WebChange nextChange(Object enumeration)
  {
    Iterator<WebChange> it = (Iterator<WebChange>) enumeration;
    return it.hasNext() ? it.next() : null;
  }
}
