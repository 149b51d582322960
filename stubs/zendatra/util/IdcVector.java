/* Stand-in of the host server core: the server's vector. */
package zendatra.util;

import java.util.Vector;

public class IdcVector<E> extends Vector<E>
{
  public IdcVector()
  {
  }

  public IdcVector(int capacity)
  {
    super(capacity);
  }
}
