/*
 * Exercises SimpleDBResultSet, a result set stored in files under a directory and named by a task.
 * One instance writes it: create with a primary key field and secondary key fields,
 * mergeFieldsWithFlags, addRow for each map row, then close. A new instance on the same path and
 * name then checks doesExist and calls connect before reading rows, sorting, jumping by key or
 * deleting. removeAll and delete clear the rows or the whole database.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.ResultSetUtils;

/** The federated search's simple database: rows stored by primary key, read back by field and by secondary key. */
class SimpleDBResultSetTest
{
  /**
   * Each test's database goes in a fresh temporary directory.
   */
  @TempDir
  Path dir;

  @Test
  void storesRowsAndReadsThemBackInKeyOrders() throws Exception
  {
    String path = dir.toString() + "/simple_db/";
    java.nio.file.Files.createDirectories(Path.of(path));
    // The path names the directory and ends in a separator; task1 names the database within it.
    SimpleDBResultSet sdb = new SimpleDBResultSet(path, "task1");
    ArrayList<String> keys = new ArrayList<>(List.of("dDocName"));
    // pKey names the primary key field and dDocName the only secondary key.
    sdb.create("pKey", keys, HashMap.class);
    sdb.mergeFieldsWithFlags(ResultSetUtils.createFieldInfo(new String[] {"pKey", "dDocName", "dDocTitle"}, 0), 0);
    sdb.addRow(row("SRC2", "B", "second"));
    // SRC2 is added before SRC1.
    sdb.addRow(row("SRC1", "C", "first"));
    sdb.close();

    SimpleDBResultSet read = new SimpleDBResultSet(path, "task1");
    assertTrue(read.doesExist());
    read.connect();
    assertEquals(2, read.getNumRows());
    // After connect, the current row is SRC1's, titled first, even though it was added second.
    assertEquals("first", read.getStringValueByName("dDocTitle"));
    // Sorting by dDocName puts B before C, so the first row becomes SRC2's.
    assertTrue(read.sortByField("dDocName"));
    read.first();
    assertEquals("B", read.getStringValueByName("dDocName"));
    assertTrue(read.jumpToByPrimaryKey("SRC2"));
    assertEquals("second", read.getStringValueByName("dDocTitle"));
    assertFalse(read.jumpToByPrimaryKey("none"));
    // The deletion is checked only after close and a fresh connect, which find one row left.
    read.deleteRowsByValue("dDocName", "B");
    read.close();
    SimpleDBResultSet after = new SimpleDBResultSet(path, "task1");
    after.connect();
    assertEquals(1, after.getNumRows());
    after.delete();
    assertFalse(after.doesExist());
  }

  @Test
  void removeAllEmptiesTheDatabaseAndKeepsIt() throws Exception
  {
    String path = dir.toString() + "/simple_db/";
    java.nio.file.Files.createDirectories(Path.of(path));
    SimpleDBResultSet sdb = new SimpleDBResultSet(path, "task2");
    sdb.create("pKey", new ArrayList<>(List.of("dDocName")), HashMap.class);
    sdb.mergeFieldsWithFlags(ResultSetUtils.createFieldInfo(new String[] {"pKey", "dDocName", "dDocTitle"}, 0), 0);
    sdb.addRow(row("SRC1", "A", "first"));
    sdb.addRow(row("SRC2", "B", "second"));
    // removeAll clears the rows but keeps the database usable: a row added afterwards is the only
    // one stored.
    sdb.removeAll();
    assertEquals(0, sdb.getNumRows());
    sdb.addRow(row("SRC3", "C", "third"));
    sdb.close();
    SimpleDBResultSet after = new SimpleDBResultSet(path, "task2");
    after.connect();
    assertEquals(1, after.getNumRows());
    assertEquals("third", after.getStringValueByName("dDocTitle"));
    after.close();
  }

  @Test
  void refusesADatabaseWithoutAName()
  {
    // An empty path and name fail on create with a ServiceException.
    assertThrows(ServiceException.class, () -> new SimpleDBResultSet("", "").create("pKey", HashMap.class));
  }

  /**
   * Builds a row as a field-to-value map using the three field names merged into the database.
   */
  static Map<String, String> row(String key, String name, String title)
  {
    Map<String, String> row = new HashMap<>();
    row.put("pKey", key);
    row.put("dDocName", name);
    row.put("dDocTitle", title);
    return row;
  }
}
