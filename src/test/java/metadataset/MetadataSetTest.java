/*
 * Tests auxiliary metadata sets through host services. AUXILIARY_METADATA_OBJECT_CREATE and UPDATE
 * take a set's fields as FIELDS and give the set a table with those fields as columns. Check-in
 * and UPDATE_DOCINFO then keep a revision's set values in that table, and DOC_INFO shows them.
 * Each test starts a host on a temporary directory and works through run, sql and the host's
 * script functions.
 */
package metadataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;

class MetadataSetTest
{
  @TempDir
  File dir;

  /**
   * A JSON result set METADATASET of 13 columns whose one row defines the text field Note, with
   * dOrder 1 and fieldStatus "new".
   */
  static final String FIELDS = "{\"ResultSets\":{\"METADATASET\":{\"fields\":[{\"name\":\"dName\"},{\"name\":\"dType\"},"
    + "{\"name\":\"dCaption\"},{\"name\":\"dIsRequired\"},{\"name\":\"dIsEnabled\"},{\"name\":\"dIsSearchable\"},"
    + "{\"name\":\"dIsOptionList\"},{\"name\":\"dOptionListKey\"},{\"name\":\"dOptionListType\"},{\"name\":\"dDefaultValue\"},"
    + "{\"name\":\"dOrder\"},{\"name\":\"dIsPlaceholderField\"},{\"name\":\"fieldStatus\"}],"
    + "\"rows\":[[\"Note\",\"Text\",\"Note\",\"0\",\"1\",\"1\",\"0\",\"\",\"\",\"\",\"1\",\"0\",\"new\"]]}}}";

  /**
   * values alternate name and value; an odd count makes values[i + 1] throw.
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
  void anAuxiliarySetMakesItsTableAndIsRefusedTwice() throws Exception
  {
    Host.start(dir);
    DataBinder created = run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "LegalMeta",
      "dPrefix", "lg", "fieldListText", FIELDS);
    assertNull(created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    ResultSet columns = Host.getWorkspace().createResultSetSQL("SELECT * FROM LegalMeta");
    // Note is expected as the table's third column (index 2), after two leading columns.
    assertEquals("Note", columns.getFieldName(2));

    DataBinder again = run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "OtherMeta",
      "dPrefix", "ot", "fieldListText", FIELDS);
    // A second set named Legal is refused with -1 even with another table and prefix.
    assertEquals("-1", again.getLocal("StatusCode"));
  }

  @Test
  void theUpdateFormTakesTheRevisionsAuxiliarySets() throws Exception
  {
    Host.start(dir);
    // xExternalDataSet is the document field whose value names the revision's sets.
    run("ADD_METADEF", "dName", "xExternalDataSet", "dCaption", "Sets", "dType", "Text");
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "hello");
    String dID = run("CHECKIN_UNIVERSAL", "dDocName", "MEMO1", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "xExternalDataSet", "Legal", "primaryFile", "memo.txt", "primaryFile:path",
      file.getPath()).getLocal("dID");
    // the form's loadDefaultInfo: the revision's sets, whatever the request gave
    assertEquals("Legal", run("GET_UPDATE_FORM", "dID", dID, "xExternalDataSet", "").getLocal("xExternalDataSet"));
    assertEquals("Legal", run("CHECKIN_SEL_FORM", "dID", dID, "xExternalDataSet", "").getLocal("xExternalDataSet"));
  }

  String sql(String query) throws Exception
  {
    ResultSet rset = Host.getWorkspace().createResultSetSQL(query);
    return rset.isRowPresent() ? rset.getStringValue(0) : null;
  }

  @Test
  void aRevisionsSetValuesAreKeptInTheSetsTableAndShownInItsInfo() throws Exception
  {
    Host.start(dir);
    run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "LegalMeta", "dPrefix", "lg",
      "fieldListText", FIELDS);
    run("ADD_METADEF", "dName", "xExternalDataSet", "dCaption", "Sets", "dType", "Text");
    File file = new File(dir, "memo.txt");
    java.nio.file.Files.writeString(file.toPath(), "hello");
    // The set's field is sent under its table name, an underscore and the field name:
    // LegalMeta_Note.
    String dID = run("CHECKIN_UNIVERSAL", "dDocName", "MEMO1", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "xExternalDataSet", "Legal", "LegalMeta_Note", "Supreme", "primaryFile", "memo.txt",
      "primaryFile:path", file.getPath()).getLocal("dID");
    // The value is stored under the revision's dID with dSource 'CS'.
    assertEquals("Supreme", sql("SELECT Note FROM LegalMeta WHERE dID = " + dID + " AND dSource = 'CS'"));
    ResultSet info = run("DOC_INFO", "dID", dID).getResultSet("DOC_INFO");
    assertEquals("Supreme", info.getStringValueByName("LegalMeta_Note"));
    run("UPDATE_DOCINFO", "dID", dID, "LegalMeta_Note", "Appeals");
    // UPDATE_DOCINFO rewrites the same row, so the stored Note becomes Appeals.
    assertEquals("Appeals", sql("SELECT Note FROM LegalMeta WHERE dID = " + dID));
  }

  @Test
  void aSetIsFoundByItsNameAmongTheServersSets() throws Exception
  {
    Host.start(dir);
    // A Physical set is added straight to the host's shared MetadataSets table, so no service
    // creates it.
    zendatra.shared.SharedObjects.getTable("MetadataSets").addRowWithList(java.util.List.of("Physical", "ExtItems",
      "PhysicalMetaDefinition", "x"));
    // The function gives "1" for a set in the table and "0" for an unknown one.
    assertEquals("1", Host.evalScript("metadataSetExists", java.util.List.of("Physical"), new DataBinder()));
    assertEquals("0", Host.evalScript("metadataSetExists", java.util.List.of("Legal"), new DataBinder()));
  }

  @Test
  void aSetsFieldsAreMergedForTheRequestAndTheServersDefinitionsStay() throws Exception
  {
    Host.start(dir);
    run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "LegalMeta", "dPrefix", "lg",
      "fieldListText", FIELDS);
    // the request's definitions take the set's field; the server's stay as they were
    int fields = zendatra.shared.SharedObjects.getTable("DocMetaDefinition").getNumRows();
    DataBinder b = new DataBinder();
    Host.evalScript("mergeAuxMetadataFields", java.util.List.of("DocMetaDefinition", "Legal"), b);
    // The request's copy gains exactly the one field of Legal.
    assertEquals(fields + 1, ((zendatra.data.DataResultSet) b.getResultSet("DocMetaDefinition")).getNumRows());
    assertEquals(fields, zendatra.shared.SharedObjects.getTable("DocMetaDefinition").getNumRows());
  }

  @Test
  void anAuxiliarySetIsUpdatedAndItsDeleteTakesItOutOfTheArchives() throws Exception
  {
    Host.start(dir);
    run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "LegalMeta", "dPrefix", "lg",
      "fieldListText", FIELDS);
    // a field added: the set's row (METASET_INFO) names its table
    DataBinder updated = run("AUXILIARY_METADATA_OBJECT_UPDATE", "dMetadataSet", "Legal", "fieldListText",
      FIELDS.replace("\"new\"]]", "\"update\"],[\"Judge\",\"Text\",\"Judge\",\"0\",\"1\",\"1\",\"0\",\"\",\"\",\"\",\"2\",\"0\",\"new\"]]"));
    assertNull(updated.getLocal("StatusCode"), updated.getLocal("StatusMessage"));
    // Judge is expected as the column after Note, at index 3.
    assertEquals("Judge", Host.getWorkspace().createResultSetSQL("SELECT * FROM LegalMeta").getFieldName(3));
    // an archive that exports it no longer does
    run("ADD_ARCHIVE", "aArchiveName", "Arc1");
    // The archive exports two tables, Legal and Other.
    run("EDIT_ARCHIVEDATA", "aArchiveName", "Arc1", "EditItems", "aExportTables", "aExportTables", "Legal,Other");
    DataBinder deleted = run("AUXILIARY_METADATA_OBJECT_DELETE", "dMetadataSet", "Legal");
    assertNull(deleted.getLocal("StatusCode"), deleted.getLocal("StatusMessage"));
    // After the delete only Other is left among the archive's export tables.
    assertEquals("Other", zendatra.server.archive.ArchiveUtils.readArchiveFileForCollection("idc", "Arc1", true)
      .getLocal("aExportTables"));
  }
}
