/* Stand-in of the host server core: named counters kept in the Counters table. */
package zendatra.data;

import java.math.BigInteger;

public class IdcCounterUtils
{
  static Parameters params(String name, BigInteger next, int increment)
  {
    java.util.Map<String, String> map = new java.util.HashMap<>();
    map.put("dCounterName", name);
    map.put("dNextIndex", String.valueOf(next));
    map.put("dIncrement", String.valueOf(increment));
    return new MapParameters(map);
  }

  public static IdcCounter getCounter(Workspace ws, String name) throws DataException
  {
    ResultSet rset = ws.createResultSet("QcoreCounter", params(name, null, 0));
    if (!rset.first())
    {
      return null;
    }
    IdcCounter counter = new IdcBigIntCounter();
    counter.m_name = name;
    counter.m_nextValue = new BigInteger(rset.getStringValue(0));
    counter.m_increment = Integer.parseInt(rset.getStringValue(1));
    return counter;
  }

  /** The counter, of which nextValue draws the next value; null when none is registered. */
  public static IdcBigIntCounter getBigIntCounter(Workspace ws, String name) throws DataException
  {
    return (IdcBigIntCounter) getCounter(ws, name);
  }

  /** Registers the counter afresh at its start value; true once it is stored. */
  public static boolean registerCounter(Workspace ws, String name, BigInteger start, int increment)
    throws DataException
  {
    ws.execute("DcoreCounter", params(name, null, 0));
    ws.execute("IcoreCounter", params(name, start, increment));
    ws.execute("DcoreCounterIncrement", params(name, null, 0));
    ws.execute("IcoreCounterIncrement", params(name, start, increment));
    return true;
  }

  /** Returns the counter's next value and advances it; an unknown counter starts at 1. */
  public static synchronized BigInteger nextBigIntValue(Workspace ws, String name) throws DataException
  {
    IdcCounter counter = getCounter(ws, name);
    if (counter == null)
    {
      registerCounter(ws, name, BigInteger.ONE, 1);
      counter = getCounter(ws, name);
    }
    ws.execute("UcoreCounter", params(name, counter.m_nextValue.add(BigInteger.valueOf(counter.m_increment)), 0));
    return counter.m_nextValue;
  }

  public static long nextValue(Workspace ws, String name) throws DataException
  {
    return nextBigIntValue(ws, name).longValue();
  }
}
