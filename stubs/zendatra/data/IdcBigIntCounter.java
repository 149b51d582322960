/* Stand-in of the host server core: a counter of the Counters table whose values are big integers. */
package zendatra.data;

import java.math.BigInteger;

public class IdcBigIntCounter extends IdcCounter
{
  /** The counter's next value; the counter advances by its increment. */
  public BigInteger nextValue(Workspace ws) throws DataException
  {
    return IdcCounterUtils.nextBigIntValue(ws, m_name);
  }
}
