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

  static final String FIELDS = "{\"ResultSets\":{\"METADATASET\":{\"fields\":[{\"name\":\"dName\"},{\"name\":\"dType\"},"
    + "{\"name\":\"dCaption\"},{\"name\":\"dIsRequired\"},{\"name\":\"dIsEnabled\"},{\"name\":\"dIsSearchable\"},"
    + "{\"name\":\"dIsOptionList\"},{\"name\":\"dOptionListKey\"},{\"name\":\"dOptionListType\"},{\"name\":\"dDefaultValue\"},"
    + "{\"name\":\"dOrder\"},{\"name\":\"dIsPlaceholderField\"},{\"name\":\"fieldStatus\"}],"
    + "\"rows\":[[\"Note\",\"Text\",\"Note\",\"0\",\"1\",\"1\",\"0\",\"\",\"\",\"\",\"1\",\"0\",\"new\"]]}}}";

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
    assertEquals("Note", columns.getFieldName(2));

    DataBinder again = run("AUXILIARY_METADATA_OBJECT_CREATE", "dMetadataSet", "Legal", "dTable", "OtherMeta",
      "dPrefix", "ot", "fieldListText", FIELDS);
    assertEquals("-1", again.getLocal("StatusCode"));
  }

  @Test
  void theUpdateFormTakesTheRevisionsAuxiliarySets() throws Exception
  {
    Host.start(dir);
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
}
