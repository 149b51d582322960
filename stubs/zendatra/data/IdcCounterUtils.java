/* Stand-in of the host server core: named counters kept in the Counters table. */
package zendatra.data;

import java.math.BigInteger;

public class IdcCounterUtils
{
  public static IdcCounter getCounter(Workspace ws, String name) throws DataException
  {
    ResultSet rset = ws.createResultSetSQL("SELECT dNextIndex, dIncrement FROM Counters WHERE dCounterName='"
      + name.replace("'", "''") + "'");
    if (!rset.first())
    {
      return null;
    }
    IdcCounter counter = new IdcCounter();
    counter.m_name = name;
    counter.m_nextValue = new BigInteger(rset.getStringValue(0));
    counter.m_increment = Integer.parseInt(rset.getStringValue(1));
    return counter;
  }

  public static void registerCounter(Workspace ws, String name, BigInteger start, int increment)
    throws DataException
  {
    String key = name.replace("'", "''");
    ws.executeSQL("DELETE FROM Counters WHERE dCounterName='" + key + "'");
    ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex, dIncrement) VALUES ('" + key
      + "', " + start + ", " + increment + ")");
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
    ws.executeSQL("UPDATE Counters SET dNextIndex=" + counter.m_nextValue.add(BigInteger.valueOf(counter.m_increment))
      + " WHERE dCounterName='" + name.replace("'", "''") + "'");
    return counter.m_nextValue;
  }

  public static long nextValue(Workspace ws, String name) throws DataException
  {
    return nextBigIntValue(ws, name).longValue();
  }
}
