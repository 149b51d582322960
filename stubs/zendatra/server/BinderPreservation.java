/* Stand-in of the host server core: what of a request's binder outlives the restore of its saved copy: names of values and result sets (comma lists). */
package zendatra.server;

import java.util.HashSet;
import java.util.Set;

public class BinderPreservation
{
  protected Set<String> m_preserves = new HashSet<>();
  protected Set<String> m_preserveLocals = new HashSet<>();
  protected Set<String> m_preserveResultSets;

  static Set<String> names(String list)
  {
    Set<String> set = new HashSet<>();
    for (String name : (list == null ? "" : list).split(","))
    {
      if (name.trim().length() > 0)
      {
        set.add(name.trim());
      }
    }
    return set;
  }

  /** Names kept whether values or result sets. */
  public void setPreserves(String list)
  {
    m_preserves = names(list);
  }

  public Set<String> getPreserves()
  {
    return m_preserves;
  }

  public void setPreserveLocals(String list)
  {
    m_preserveLocals = names(list);
  }

  public Set<String> getPreserveLocals()
  {
    return m_preserveLocals;
  }

  public void setPreserveResultSets(String list)
  {
    m_preserveResultSets = names(list);
  }

  /** The result sets kept; null until set. */
  public Set<String> getPreserveResultSets()
  {
    return m_preserveResultSets;
  }
}
