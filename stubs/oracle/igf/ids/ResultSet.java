/* Stand-in of the identity directory API: the results of a search, read one by one. */
package oracle.igf.ids;

import java.util.Iterator;
import java.util.List;

public class ResultSet<T>
{
  private final Iterator<T> it;

  public ResultSet(List<T> items)
  {
    it = items.iterator();
  }

  public boolean hasMore()
  {
    return it.hasNext();
  }

  public T getNext()
  {
    return it.next();
  }

  public void close()
  {
  }
}
