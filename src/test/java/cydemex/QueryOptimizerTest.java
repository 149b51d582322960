/*
 * Exercises the query optimizer through a host started in a temporary directory, and calls the
 * static hint formatter and the query hint cache directly. The run helper turns alternating name
 * and value arguments into a binder's local data and runs the named service. Each service test
 * then reads its outcome from the returned binder's locals or result sets. The first test calls
 * Host.start a second time on the same directory to check that an added hint rule survives a
 * restart. The cache test first reads an empty properties block, so the static cache starts from
 * an empty saved state before entries are added.
 */
package cydemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cydemex.shared.HintStore;
import cydemex.shared.QueryHintCache;
import cydemex.shared.QueryTransformer;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class QueryOptimizerTest
{
  @TempDir
  File dir;

  /**
   * Reads values as name and value pairs. An odd count throws ArrayIndexOutOfBoundsException when
   * the last name is paired with values[i + 1].
   */
  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void anAddedHintRuleIsKeptAndListedAfterARestart() throws Exception
  {
    Host.start(dir);
    // The rule has an empty value and an order of 2, and its key matches the table column and
    // operator it names.
    DataBinder add = run("QUERY_OPTIMIZER_ADD_HINT_RULE", "addRule", "1", "key", "docmeta.xcomments:like", "table",
      "DocMeta", "column", "xComments", "operator", "like", "index", "xComments_idx", "order", "2", "value", "",
      "allowMultiple", "1");
    // A null StatusCode means the rule was accepted. StatusMessage is shown only if the assertion
    // fails.
    assertNull(add.getLocal("StatusCode"), add.getLocal("StatusMessage"));
    // the same key again is refused
    assertEquals("-1", run("QUERY_OPTIMIZER_ADD_HINT_RULE", "addRule", "1", "key", "docmeta.xcomments:like", "table",
      "DocMeta", "column", "xComments", "operator", "like", "index", "xComments_idx", "order", "2", "value", "",
      "allowMultiple", "1").getLocal("StatusCode"));

    // The second start on the same directory has to load the rule from what the first run stored.
    Host.start(dir);
    DataResultSet list = (DataResultSet) run("QUERY_OPTIMIZER_GET_HINT_LIST").getResultSet("DBIndexes");
    // findRow leaves the result set on the matching row, so the next getStringValueByName reads
    // eoIndex from that same row.
    assertTrue(list.findRow(list.getFieldIndex("eoKey"), "docmeta.xcomments:like") != null);
    assertEquals("xComments_idx", list.getStringValueByName("eoIndex"));

    // on this database (not Oracle) a query is left as it is
    String query = "SELECT * FROM Revisions WHERE Revisions.dDocName = 'DOC1'";
    // The query is compared with the transformedQuery local character for character.
    assertEquals(query, run("QUERY_OPTIMIZER_TRANSFORM_QUERY", "query", query).getLocal("transformedQuery"));
  }

  @Test
  void theOperatorsListReachesTheListenersAnswer() throws Exception
  {
    Host.start(dir);
    // Port 0 lets the system choose a free port, which is then read back from the server's
    // address.
    com.sun.net.httpserver.HttpServer listener = zendatra.host.HostListener.listen(0);
    try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + listener.getAddress().getPort()
      + "/idcplg?IdcService=QUERY_OPTIMIZER_GET_OPERATORS").openStream())
    {
      // The answer is HDA text. Only the option list header and its first two entries, in this
      // order, are checked.
      assertTrue(new String(in.readAllBytes()).contains("@OptionList Operators\nequal\nlike\n"));
    }
    finally
    {
      // Stopping in finally frees the port even when the read or the assertion fails.
      listener.stop(0);
    }
  }

  @Test
  void theFirstHintIsWrittenAfterTheVerbAndOthersOnlyWhereBothCombine()
  {
    // A hint is a seven-slot array indexed by HintStore constants. Slots not set here stay null.
    String[] first = new String[7];
    first[HintStore.TABLE] = "Revisions";
    first[HintStore.INDEX] = "dDocName_idx";
    first[HintStore.ALLOWCOMBINE] = "0";
    first[HintStore.ALIASORVALUEKEY] = "r";
    // clone copies the array, so changing second's slots below leaves first's unchanged.
    String[] second = first.clone();
    second[HintStore.INDEX] = "dSecurityGroup_idx";
    second[HintStore.ALLOWCOMBINE] = "1";
    Vector hints = new Vector();
    // The vector's first element is a one-string array holding "r", followed by the two hint
    // arrays.
    hints.add(new String[] {"r"});
    hints.add(first);
    hints.add(second);
    // first's ALLOWCOMBINE is "0", so only its INDEX hint appears in the result, inserted right
    // after "select".
    hints = QueryTransformer.m_formattor.chooseHints(hints);
    assertEquals("select /*+ INDEX(r dDocName_idx) */ * from Revisions r",
      QueryTransformer.addHint("select * from Revisions r", hints));
    // This changes the array already held in hints. Appending second again then gives a list where
    // both hints allow combining, and both INDEX entries land in one comment with a leading space.
    first[HintStore.ALLOWCOMBINE] = "1";
    hints.add(second);
    assertEquals(" /*+ INDEX(r dDocName_idx) INDEX(r dSecurityGroup_idx) */",
      QueryTransformer.formatHint(QueryTransformer.m_formattor.chooseHints(hints)).toString());
  }

  @Test
  void everyCachedQueryAndNoRemovedOneIsSaved() throws Exception
  {
    QueryHintCache.readObject(new BufferedReader(new StringReader("@Properties LocalData\n@end\n")));
    Vector hint = new Vector();
    // The same empty Vector serves as every entry's hint. Only the saved keys are checked.
    QueryHintCache.updateCache("alpha", hint);
    // a hit on the only entry
    QueryHintCache.checkCache("alpha");
    QueryHintCache.updateCache("beta", hint);
    QueryHintCache.updateCache("gamma", hint);
    // the middle entry of three
    QueryHintCache.removeCache("gamma");
    QueryHintCache.updateCache("delta", hint);
    StringWriter out = new StringWriter();
    QueryHintCache.writeObject(out);
    String saved = out.toString();
    assertTrue(saved.contains("totalItemsPersisted=3") && saved.contains("alpha") && saved.contains("beta")
      && saved.contains("delta") && !saved.contains("gamma"), saved);
  }

  @Test
  void anEmptyQueryBoxChecksTheCacheForTheDataSource() throws Exception
  {
    Host.start(dir);
    // An empty query with checkCache set asks the cache about this data source and where clause. A
    // freshly started host has nothing cached for it, so resultHeader is the not-found key.
    DataBinder check = run("QUERY_OPTIMIZER_OVERRIDE_QUERY_HINT", "query", "", "dataSourceName", "Documents", "whereClause",
      "Revisions.dDocName = 'DOC1'", "checkCache", "1");
    assertEquals("csQueryTransformerHintNotFound", check.getLocal("resultHeader"), check.getLocal("StatusMessage"));
  }
}
