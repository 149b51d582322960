/*
 * Checks that FileResultSet keeps rows in order when they span several segments, reading forward
 * with first and next and backward with last and previous. It also checks that init from a Table
 * copies each row once.
 */
package zendatra.data.fileresultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class FileResultSetTest
{
  @Test
  void rowsSpreadOverSegmentsReadBackInOrderForwardAndBackward() throws Exception
  {
    FileResultSet rset = new FileResultSet(new String[] {"name", "value"});
    // reset is called with 2 before any row is added, and the five rows that follow are read back
    // across it in both directions.
    rset.reset(2);
    for (int i = 0; i < 5; i++)
    {
      Vector row = new Vector();
      row.add("n" + i);
      row.add("v" + i);
      rset.addRow(row);
    }
    StringBuilder seen = new StringBuilder();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      seen.append(rset.getStringValueByName("value"));
    }
    assertEquals("v0v1v2v3v4", seen.toString());
    StringBuilder back = new StringBuilder();
    for (boolean more = rset.last(); more; more = rset.previous())
    {
      back.append(rset.getStringValue(0));
    }
    assertEquals("n4n3n2n1n0", back.toString());
    // Index 5 is one past the last row (rows 0 to 4), so no row is present there.
    rset.setCurrentRow(5);
    assertFalse(rset.isRowPresent());
  }

  @Test
  void initFromATableKeepsEachRowOnce()
  {
    zendatra.common.Table table = new zendatra.common.Table(new String[] {"name"});
    table.m_rows.add(new String[] {"a"});
    table.m_rows.add(new String[] {"b"});
    FileResultSet rset = new FileResultSet();
    rset.reset(1);
    rset.init(table);
    StringBuilder seen = new StringBuilder();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      seen.append(rset.getStringValue(0));
    }
    assertEquals("ab", seen.toString());
  }
}
