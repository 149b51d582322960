/* Stand-in of the host server core: a named counter row of the Counters table. */
package zendatra.data;

import java.math.BigInteger;

public class IdcCounter
{
  public String m_name;
  public BigInteger m_nextValue;
  public int m_increment = 1;
}
