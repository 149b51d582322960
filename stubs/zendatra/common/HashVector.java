/* Stand-in of the host server core: a list of distinct values in the order first added. */
package zendatra.common;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class HashVector
{
  public Vector m_values = new Vector();
  protected Set<Object> m_set = new HashSet<>();

  /** Adds the value unless it is there already. */
  public void addValue(Object value)
  {
    if (m_set.add(value))
    {
      m_values.add(value);
    }
  }
}
