package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** The records search, its row-builder query text, multi-column sorting and the import-export node map. */
class NorraNoTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  static DataBinder run(String service, String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aClassifiedMarkingsViewListsTheMarkingsUpToTheUsersClearance() throws Exception
  {
    zendatra.shared.SharedObjects.putEnvironmentValue("NorraNoClassifiedMarkingOrder", "Top Secret, Secret, Confidential");
    run("UPDATE_USER_META", "umdName", "uClassifiedMarkings", "umdType", "Text", "umdCaption", "Markings");
    run("UPDATE_USER_META_TABLE");
    run("ADD_USER", "dName", "jdoe", "uClassifiedMarkings", "Secret");
    run("ADD_SCHEMA_VIEW", "schViewName", "Markings", "schInternalColumn", "dOption", "schSecurityImplementor",
      "norrano.ClassifiedMarkingsSecurityFilter");
    DataBinder b = new DataBinder();
    b.putLocal("schViewName", "Markings");
    DataResultSet values = new DataResultSet(new String[] {"dOption"});
    for (String marking : new String[] {"Top Secret", "Secret", "Confidential"})
    {
      values.addRow(new java.util.Vector<>(java.util.List.of(marking)));
    }
    b.addResultSet("Markings", values);
    Host.runService("EDIT_SCHEMA_VIEW_VALUES", b);

    ResultSet seen = run("GET_SCHEMA_VIEW_VALUES", "schViewName", "Markings", "dUser", "jdoe").getResultSet("Markings");
    assertTrue(seen.first());
    assertEquals("Secret", seen.getStringValue(0));
    assertTrue(seen.next());
    assertEquals("Confidential", seen.getStringValue(0));
    assertFalse(seen.next());
    // a user without markings sees none
    assertFalse(run("GET_SCHEMA_VIEW_VALUES", "schViewName", "Markings").getResultSet("Markings").first());
  }

  @Test
  void rowBuilderSearchFindsTheDocumentsOfItsConditions() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (1, 'DOC1', 'Hello', 'Public')");
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (2, 'DOC2', 'Other', 'Public')");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (1)");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (2)");
    DataBinder b = run("RMA_GET_SEARCH_RESULTS", "isRowBuilderSearch", "1",
      "SearchText", "dDocTitle <matches> `Hello` <OR> dDocName <substring> `C2`");
    ResultSet rows = b.getResultSet("SearchResults");
    assertEquals(2, ((DataResultSet) rows).getNumRows());
    b = run("RMA_GET_SEARCH_RESULTS", "isRowBuilderSearch", "1", "isPostFilterSearchResults", "1",
      "ReturnAllSearchResults", "1", "SearchText", "dDocTitle <matches> `Hello`");
    assertEquals("DOC1", b.getResultSet("SearchResults").getStringValueByName("dDocName"));
    assertEquals(1, ((DataResultSet) b.getResultSet("SearchResults")).getNumRows());
  }

  @Test
  void rowBuilderNeedsItsFlag()
  {
    DataBinder b = run("RMA_ROW_BUILDER_QUERY_TEXT", "SearchText", "dDocTitle <matches> `Hello`");
    assertNull(b.getLocal("QueryText"));
    b = run("RMA_ROW_BUILDER_QUERY_TEXT", "isRowBuilderSearch", "1", "SearchText", "dDocTitle <matches> `Hello`");
    assertTrue(b.getLocal("QueryText").contains("'Hello'"));
  }

  @Test
  void sortSpecBecomesAnOrderByAndAnOddSpecIsRefused()
  {
    assertEquals("ORDER BY dDocTitle Desc,dInDate ASC",
      run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle Desc dInDate ASC").getLocal("SortSpec"));
    assertEquals("wwInvalidSortSpec", run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle").getLocal("StatusMessage"));
    assertEquals("wwInvalidSortSpec", run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle Up").getLocal("StatusMessage"));
  }

  @Test
  void topLevelNodesSplitIntoFolderAndRecordMappings()
  {
    DataBinder b = new DataBinder();
    DataResultSet nodes = new DataResultSet(new String[] {"dDefID", "dDefFolderMappedTo", "dDefRecordMappedTo",
      "dDefIsFolderRootNode", "dDefIsRecordRootNode"});
    nodes.addRow(new java.util.Vector(java.util.List.of("n1", "f1", "-1", "1", "0")));
    nodes.addRow(new java.util.Vector(java.util.List.of("n2", "", "r2", "0", "1")));
    b.addResultSet("TopLevelNodes", nodes);
    Host.runService("RELOAD_IES_TOP_LEVEL_NODES", b);
    assertEquals("f1", b.getResultSet("FoldersTopLevelNodes").getStringValueByName("dMappedTo"));
    assertEquals(1, ((DataResultSet) b.getResultSet("FoldersTopLevelNodes")).getNumRows());
    assertEquals("r2", b.getResultSet("RecordsTopLevelNodes").getStringValueByName("dMappedTo"));
  }

  @Test
  void folderListingAddsItsConditionsToTheQuery() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("listingFolderID", "F1");
    b.putLocal("QueryText", "dDocTitle <matches> `A`");
    Host.fireFilter("postFixUpAndValidateQuery", b, null);
    assertTrue(b.getLocal("includeChildQuery").contains("listingFolderID=F1"));
  }
}
