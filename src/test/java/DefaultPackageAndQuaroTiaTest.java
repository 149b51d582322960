/*
 * Tests the FenviLin uninstall filter, QuaroTia's prepareQueryText touch-up and TextFormatter's
 * message lookup, each on its own host started in a temporary directory. The touch-up tests build
 * a SearchService on the host's workspace and pass it as the filter's context. The uninstall test
 * seeds its rows with direct SQL. The formatter test needs no host.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.server.SearchService;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

/** The components of the default package (the FenviLin install filter, TextFormatter) and QuaroTia's search touch-up. */
class DefaultPackageAndQuaroTiaTest
{
  @TempDir
  File dir;

  @Test
  void uninstallHidesTheOcrFieldAndDeletesOnlyItsUpdateRow() throws Exception
  {
    Host.start(dir);
    // Seeds an enabled, searchable xOCRLang definition and two AddonUpdate rows for FenviLin, with
    // values 1 and 2. The reload is called so the field definitions include the row inserted by
    // SQL before the filter runs.
    Host.getWorkspace().executeSQL("INSERT INTO DocMetaDefinition (dName, dIsEnabled, dIsSearchable) VALUES ('xOCRLang', '1', '1')");
    Host.getWorkspace().executeSQL("INSERT INTO Config (dSection, dName, dVersion, dValue) VALUES "
      + "('AddonUpdate', 'FenviLin', '7.0', '1'), ('AddonUpdate', 'FenviLin', '7.0', '2')");
    MetaFieldUtils.reload(Host.getWorkspace());
    Host.fireFilter("FenviLinComponentUninstallFilter", new DataBinder(), null);
    // After the filter, the field's dIsEnabled is 0 and the FenviLin row read back holds 2, so the
    // row with value 1 is the one that went.
    assertEquals("0", Host.getWorkspace().createResultSetSQL(
      "SELECT dIsEnabled FROM DocMetaDefinition WHERE dName='xOCRLang'").getStringValue(0));
    assertEquals("2", Host.getWorkspace().createResultSetSQL(
      "SELECT dValue FROM Config WHERE dName='FenviLin'").getStringValue(0));
  }

  @Test
  void siebelTouchUpTurnsExtraParametersIntoQueryStrings() throws Exception
  {
    Host.start(dir);
    // Account and Region are listed as document parameters and Batch as a scan parameter. Only
    // extraAccount and extraBatch are given values, so Region adds nothing.
    SharedObjects.putEnvironmentValue("extraSiebelDocParams", "Account,Region");
    SharedObjects.putEnvironmentValue("extraSiebelScanParams", "Batch");
    DataBinder b = new DataBinder();
    b.putLocal("extraAccount", "A1");
    b.putLocal("extraBatch", "7");
    SearchService search = new SearchService();
    search.init(Host.getWorkspace(), null, b, null);
    // Each listed name that has a value becomes &name=value in AddExtraParams or ScanExtraParams.
    // PageExtraParams keeps the extra-prefixed names from both lists.
    Host.fireFilter("prepareQueryText", b, search);
    assertEquals("&Account=A1", b.getLocal("AddExtraParams"));
    assertEquals("&Batch=7", b.getLocal("ScanExtraParams"));
    assertEquals("&extraAccount=A1&extraBatch=7", b.getLocal("PageExtraParams"));
    // outside a search nothing is touched
    DataBinder plain = new DataBinder();
    // Passing null as the context is how the test stands for "no search".
    Host.fireFilter("prepareQueryText", plain, null);
    assertFalse(plain.getLocalData().containsKey("PageExtraParams"));
  }

  @Test
  void siebelTouchUpKeepsAnAmpersandInsideItsValue() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("extraSiebelDocParams", "Account");
    DataBinder b = new DataBinder();
    b.putLocal("extraAccount", "R&D");
    SearchService search = new SearchService();
    search.init(Host.getWorkspace(), null, b, null);
    Host.fireFilter("prepareQueryText", b, search);
    // The value R&D comes back URL-encoded as R%26D, so its ampersand can't split the query
    // string.
    assertEquals("&Account=R%26D", b.getLocal("AddExtraParams"));
  }

  @Test
  void textFormatterReadsItsBundleAndLocalizesMessages()
  {
    TextFormatter f = new TextFormatter();
    assertEquals("The server port is not valid.", f.getInvalidServerPort());
    // Each !key segment is looked up in order, and its comma-separated arguments are filled into
    // the text. The results are joined with nothing between them, and an unknown key is returned
    // as written.
    assertEquals("Component Folders is now enabled.The client port is not set.!unknownKey",
      f.localizeUCMMessage("!COMPONENT_STATUS_NOW,Folders,enabled!RIDC_PORT_NOT_SET!unknownKey"));
  }
}
