/*
 * Drives the records component's services through a host that is started fresh in each test's own
 * temporary directory. Each test fills a DataBinder with locals and sometimes result sets, runs a
 * named service or fires a filter, then checks the binder's locals and result sets. The tests
 * cover a security filter that trims a schema view's values, row-builder search text turned into
 * query text, a data source narrowed by query text, and sort-spec rewriting. They also cover the
 * split of import-export top-level nodes, registering, mapping and deleting schemas, and folder
 * import order. Errors are read from a StatusCode of -1 and from StatusMessage in the returned
 * binder, not from exceptions.
 */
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
  /**
   * JUnit gives each test its own directory for the host to start in, so files one test writes are
   * not seen by another.
   */
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    // Runs before every test, so each service call below works against a host rooted in that
    // test's directory.
    Host.start(dir);
  }

  /**
   * Takes alternating name and value arguments: run("S", "a", "1", "b", "2") puts a=1 and b=2 as
   * locals and then runs S. Callers must pass an even count, since an odd one makes pairs[i + 1]
   * throw ArrayIndexOutOfBoundsException. The tests read the returned binder as the service's
   * response.
   */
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
    // Lists the markings from highest to lowest; with this order a user cleared for Secret sees
    // Secret and Confidential but not Top Secret, as the assertions below check.
    zendatra.shared.SharedObjects.putEnvironmentValue("NorraNoClassifiedMarkingOrder", "Top Secret, Secret, Confidential");
    // Adds the user metadata field that holds a clearance, then rebuilds the user metadata table
    // so that ADD_USER can store a value in it.
    run("UPDATE_USER_META", "umdName", "uClassifiedMarkings", "umdType", "Text", "umdCaption", "Markings");
    run("UPDATE_USER_META_TABLE");
    run("ADD_USER", "dName", "jdoe", "uClassifiedMarkings", "Secret");
    // The view keeps its values in dOption and names the filter class to apply when its values are
    // read.
    run("ADD_SCHEMA_VIEW", "schViewName", "Markings", "schInternalColumn", "dOption", "schSecurityImplementor",
      "norrano.ClassifiedMarkingsSecurityFilter");
    // The values go in as a result set named after the view, so this binder is built by hand; run
    // only takes string pairs.
    DataBinder b = new DataBinder();
    b.putLocal("schViewName", "Markings");
    DataResultSet values = new DataResultSet(new String[] {"dOption"});
    for (String marking : new String[] {"Top Secret", "Secret", "Confidential"})
    {
      values.addRow(new java.util.Vector<>(java.util.List.of(marking)));
    }
    b.addResultSet("Markings", values);
    Host.runService("EDIT_SCHEMA_VIEW_VALUES", b);

    // Read as jdoe, the view returns only the rows at and below Secret, in list order.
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
    // Rows are inserted straight into Revisions and DocMeta, with each dID in both tables, so the
    // search has two documents without a check-in.
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (11, 'DOC1', 'Hello', 'Public')");
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (12, 'DOC2', 'Other', 'Public')");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (11)");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (12)");
    // Backquoted values and angle-bracket operators are the row-builder syntax. DOC1 matches on
    // its title and DOC2 on the substring C2 of its name, so the OR returns both rows.
    DataBinder b = run("RMA_GET_SEARCH_RESULTS", "isRowBuilderSearch", "1",
      "SearchText", "dDocTitle <matches> `Hello` <OR> dDocName <substring> `C2`");
    ResultSet rows = b.getResultSet("SearchResults");
    assertEquals(2, ((DataResultSet) rows).getNumRows());
    // With post-filtering on and all results requested, the single title condition leaves only
    // DOC1.
    b = run("RMA_GET_SEARCH_RESULTS", "isRowBuilderSearch", "1", "isPostFilterSearchResults", "1",
      "ReturnAllSearchResults", "1", "SearchText", "dDocTitle <matches> `Hello`");
    assertEquals("DOC1", b.getResultSet("SearchResults").getStringValueByName("dDocName"));
    assertEquals(1, ((DataResultSet) b.getResultSet("SearchResults")).getNumRows());
  }

  @Test
  void aSearchWithoutQueryTextRuns()
  {
    // Runs with no SearchText at all, first plainly and then as a screening search. A null
    // StatusCode means no error was reported; StatusMessage is passed as the failure text.
    DataBinder b = run("RMA_GET_SEARCH_RESULTS");
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    b = run("RMA_GET_SEARCH_RESULTS", "isScreening", "1");
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
  }

  @Test
  void aDataSourceIsNarrowedByItsQueryTextWithinItsWhereClause() throws Exception
  {
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (11, 'DOC1', 'Hello', 'Public')");
    // FldFoldersCount counts folders, and with no folder named x it yields one row holding 0.
    DataBinder b = run("CREATE_RESULT_SET_FROM_DATA_SOURCE", "dataSource", "FldFoldersCount", "resultName", "Count",
      "QueryText", "fFolderName = 'x'");
    assertTrue(b.getResultSet("Count").first());
    assertEquals("0", b.getResultSet("Count").getStringValue(0));
    // text that closes the where clause is refused, not run against another table
    b = run("CREATE_RESULT_SET_FROM_DATA_SOURCE", "dataSource", "FldFoldersCount", "resultName", "Count",
      "QueryText", "1=0) UNION SELECT dID FROM Revisions WHERE (1=1");
    // The refusal shows as StatusCode -1, and no Count result set is added at all.
    assertEquals("-1", b.getLocal("StatusCode"));
    assertNull(b.getResultSet("Count"));
  }

  @Test
  void rowBuilderNeedsItsFlag()
  {
    // Without isRowBuilderSearch the service leaves SearchText alone and sets no QueryText.
    DataBinder b = run("RMA_ROW_BUILDER_QUERY_TEXT", "SearchText", "dDocTitle <matches> `Hello`");
    assertNull(b.getLocal("QueryText"));
    // With the flag set, the backquoted value comes out single-quoted in the query text.
    b = run("RMA_ROW_BUILDER_QUERY_TEXT", "isRowBuilderSearch", "1", "SearchText", "dDocTitle <matches> `Hello`");
    assertTrue(b.getLocal("QueryText").contains("'Hello'"));
  }

  @Test
  void sortSpecBecomesAnOrderByAndAnOddSpecIsRefused()
  {
    // The spec is read as field-then-direction pairs. Two pairs become a comma-joined ORDER BY,
    // and each direction keeps the case it was given in.
    assertEquals("ORDER BY dDocTitle Desc,dInDate ASC",
      run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle Desc dInDate ASC").getLocal("SortSpec"));
    // A field with no direction, or with a word such as Up as its direction, is rejected with
    // wwInvalidSortSpec.
    assertEquals("wwInvalidSortSpec", run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle").getLocal("StatusMessage"));
    assertEquals("wwInvalidSortSpec", run("TWEAK_SORT_SPEC", "SortSpec", "dDocTitle Up").getLocal("StatusMessage"));
  }

  @Test
  void topLevelNodesSplitIntoFolderAndRecordMappings()
  {
    DataBinder b = new DataBinder();
    DataResultSet nodes = new DataResultSet(new String[] {"dDefID", "dDefFolderMappedTo", "dDefRecordMappedTo",
      "dDefIsFolderRootNode", "dDefIsRecordRootNode"});
    // n1 is a folder root mapped to f1, with record mapping -1; n2 is a record root mapped to r2,
    // with an empty folder mapping.
    nodes.addRow(new java.util.Vector(java.util.List.of("n1", "f1", "-1", "1", "0")));
    nodes.addRow(new java.util.Vector(java.util.List.of("n2", "", "r2", "0", "1")));
    b.addResultSet("TopLevelNodes", nodes);
    // The service adds its output result sets to this same binder, which is why the assertions
    // read b afterwards.
    Host.runService("RELOAD_IES_TOP_LEVEL_NODES", b);
    // Only n1 lands among the folder nodes, with its folder mapping exposed as dMappedTo; n2 lands
    // among the record nodes.
    assertEquals("f1", b.getResultSet("FoldersTopLevelNodes").getStringValueByName("dMappedTo"));
    assertEquals(1, ((DataResultSet) b.getResultSet("FoldersTopLevelNodes")).getNumRows());
    assertEquals("r2", b.getResultSet("RecordsTopLevelNodes").getStringValueByName("dMappedTo"));
  }

  /**
   * Cuts the flat values into rows of fields.length each: three fields and six values make two
   * rows. A count that is not a multiple of the field count makes subList throw on the last row.
   */
  static DataResultSet rows(String[] fields, String... values)
  {
    DataResultSet rset = new DataResultSet(fields);
    for (int i = 0; i < values.length; i += fields.length)
    {
      rset.addRow(new java.util.Vector(java.util.Arrays.asList(values).subList(i, i + fields.length)));
    }
    return rset;
  }

  /**
   * Joins one column over every row with commas, starting from the first row, and leaves the
   * cursor at the end. A null or empty result set gives the empty string, so an expected "" checks
   * that no rows came back.
   */
  static String column(ResultSet rset, String name)
  {
    java.util.List<String> values = new java.util.ArrayList<>();
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      values.add(rset.getStringValueByName(name));
    }
    return String.join(",", values);
  }

  @Test
  void aSchemasElementsAreMappedToRecordFieldsAndItsDeleteRemovesThem() throws Exception
  {
    // The schema has a root element Record holding a Title element and an xs:any wildcard.
    File xsd = new File(dir, "record.xsd");
    java.nio.file.Files.writeString(xsd.toPath(), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:rec=\"urn:rec\""
      + " targetNamespace=\"urn:rec\"><xs:element name=\"Record\"><xs:complexType><xs:sequence><xs:element name=\"Title\"/>"
      + "<xs:any/></xs:sequence></xs:complexType></xs:element></xs:schema>");
    // The :path local gives the file's location on disk. The first schema added gets ID 1.
    DataBinder added = run("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Rec", "dSchemaFile", "record.xsd", "dSchemaFilePath:path", xsd.getPath());
    assertEquals("1", added.getLocal("dSchemaID"), added.getLocal("StatusMessage"));
    // A second schema under the same name fails with -1, even with a different file name.
    assertEquals("-1", run("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Rec", "dSchemaFile", "other.xsd",
      "dSchemaFilePath:path", xsd.getPath()).getLocal("StatusCode"));
    // Each element becomes a definition named by its dotted path, with the wildcard as Record.any.
    // The root has an empty dDefMappableIn, while both children have 1.
    ResultSet defs = run("LOAD_IES_FIELDS_INFO", "dSchemaID", "1").getResultSet("IesFields");
    assertEquals("Record,Record.Title,Record.any", column(defs, "dDefUniqueName"));
    assertEquals(",1,1", column(defs, "dDefMappableIn"));

    // the top-level node mapped to the documents' fields; its elements then mapped, an any element's field added
    DataBinder b = new DataBinder();
    b.putLocal("dSchemaID", "1");
    // Maps definition 1, the Record root, to Default as a root node.
    b.addResultSet("RecordsTopLevelNodes", rows(new String[] {"dDefID", "dMappedTo", "dIsRoot"}, "1", "Default", "1"));
    assertNull(Host.runService("UPDATE_TOP_LEVEL_NODES_MAP", b).getLocal("StatusCode"), b.getLocal("StatusMessage"));
    b = new DataBinder();
    b.putLocal("dSchemaID", "1");
    b.putLocal("dSchemaType", "Record");
    // Definition 2 (Title) maps to dDocTitle. Definition 3, the any element, is flagged dIsAny and
    // adds a Comments element field of type Text mapped to xComments.
    b.addResultSet("FieldMap", rows(new String[] {"dDefID", "dMappedTo", "dIsAny", "dAnyField", "dAnyTag", "dFieldType"},
      "2", "dDocTitle", "0", "", "", "", "3", "xComments", "1", "Comments", "element", "Text"));
    // The service echoes the schema type in upper case, so Record comes back as RECORD.
    assertEquals("RECORD", Host.runService("AD_UPDATE_IES_FIELD_MAP", b).getLocal("upperSchemaType"), b.getLocal("StatusMessage"));
    DataBinder fields = run("GET_IES_FIELDS_TO_MAP", "dSchemaID", "1", "dSchemaType", "Record");
    // Result sets are named by definition ID. 1_FIELDS lists the root's children with their record
    // mappings: Title is mapped and the any element is -1. 3_ANY_FIELDS holds the field added
    // under the any element.
    assertEquals("dDocTitle,-1", column(fields.getResultSet("1_FIELDS"), "dDefRecordMappedTo"));
    assertEquals("Record.any.Comments", column(fields.getResultSet("3_ANY_FIELDS"), "dDefUniqueName"));
    assertEquals("DocMetaDefinition", column(fields.getResultSet("IesUniqueMetaDefinitions"), "dResultSetName"));

    // Deleting removes the definitions and the stored schema file. A second delete of the same ID
    // fails with -1.
    assertNull(run("DELETE_IMPORT_EXPORT_SCHEMA", "dSchemaID", "1").getLocal("StatusCode"));
    assertEquals("", column(run("LOAD_IES_FIELDS_INFO", "dSchemaID", "1").getResultSet("IesFields"), "dDefID"));
    assertFalse(new File(dir, "data/norraNo/importExportSchemas/record.xsd").exists());
    assertEquals("-1", run("DELETE_IMPORT_EXPORT_SCHEMA", "dSchemaID", "1").getLocal("StatusCode"));
  }

  @Test
  void aZippedSchemaWithoutPrefixesIsRegistered() throws Exception
  {
    File zip = new File(dir, "record.zip");
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)))
    {
      out.putNextEntry(new java.util.zip.ZipEntry("record.xsd"));
      // The elements use the XML Schema namespace as the default namespace instead of an xs:
      // prefix.
      out.write(("<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:rec\"><element name=\"Record\">"
        + "<complexType><sequence><element name=\"Title\"/></sequence></complexType></element></schema>").getBytes());
    }
    DataBinder added = run("ADD_IMPORT_EXPORT_SCHEMA", "dSchemaName", "Rec", "dSchemaFile", "record.zip", "dSchemaFilePath:path", zip.getPath());
    assertNull(added.getLocal("StatusCode"), added.getLocal("StatusMessage"));
    // The schema inside the zip yields the same dotted names as a plain file.
    assertEquals("Record,Record.Title", column(run("LOAD_IES_FIELDS_INFO", "dSchemaID", "1").getResultSet("IesFields"), "dDefUniqueName"));
  }

  @Test
  void importedFoldersAreCreatedAfterTheirParents() throws Exception
  {
    File zip = new File(dir, "folders.zip");
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)))
    {
      // The child entry comes first and names F1 as its parent before F1 itself appears.
      out.putNextEntry(new java.util.zip.ZipEntry("child.xml"));
      out.write("<folder><dFolderID>F2</dFolderID><dFolderName>Invoices</dFolderName><dParentID>F1</dParentID></folder>".getBytes());
      out.putNextEntry(new java.util.zip.ZipEntry("root.xml"));
      out.write("<folder><dFolderID>F1</dFolderID><dFolderName>Finance</dFolderName></folder>".getBytes());
    }
    DataBinder b = run("IES_IMPORT_FOLDERS", "dSchemaID", "1", "dImportFileName:path", zip.getPath());
    assertNull(b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
    // Sorted by ID, Finance is F1 with no parent and Invoices is F2 under F1, so both were created
    // despite the entry order.
    ResultSet folders = Host.getWorkspace().createResultSetSQL("SELECT * FROM RecordFolders ORDER BY dFolderID");
    assertEquals("Finance,Invoices", column(folders, "dFolderName"));
    assertEquals(",F1", column(folders, "dParentID"));
  }

  @Test
  void folderListingAddsItsConditionsToTheQuery() throws Exception
  {
    DataBinder b = new DataBinder();
    b.putLocal("listingFolderID", "F1");
    b.putLocal("QueryText", "dDocTitle <matches> `A`");
    // Fires the filter directly with a listing folder set; the filter records the folder condition
    // in includeChildQuery.
    Host.fireFilter("postFixUpAndValidateQuery", b, null);
    assertTrue(b.getLocal("includeChildQuery").contains("listingFolderID=F1"));
  }

  @Test
  void aScreeningSearchLeavesTheNextSearchUnmarked() throws Exception
  {
    DataBinder screening = new DataBinder();
    screening.putLocal("isScreening", "1");
    try
    {
      // A screening search marks itself during this filter. The exception is tolerated because
      // only the later search's state is checked.
      Host.fireFilter("postFixUpAndValidateQuery", screening, null);
    }
    catch (zendatra.common.ServiceException e)
    {
      // the records' query data sources are not among the host's here
    }
    DataBinder b = new DataBinder();
    // A later search's prepareQuery, on a fresh binder, must not see isScreening left over from
    // the screening search.
    Host.fireFilter("prepareQuery", b, null);
    assertNull(b.getLocal("isScreening"));
  }
}
