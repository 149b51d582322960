/*
 * Checks the query text security setting. A saved configuration makes the prepareQueryText filter
 * refuse fields outside the allowed set, and a save naming an unknown table changes nothing. query
 * builds a search request binder holding only the service name and the query text.
 */
package zendatra.advsecurityconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class AdvancedSecurityConfigTest
{
  @TempDir
  File dir;

  static DataBinder query(String text)
  {
    DataBinder b = new DataBinder();
    b.putLocal("IdcService", "GET_SEARCH_RESULTS");
    b.putLocal("QueryText", text);
    return b;
  }

  @Test
  void savedConfigurationTurnsOnQueryTextCheckOfTheTablesFields() throws Exception
  {
    Host.start(dir);
    // off by default: any field passes
    Host.fireFilter("prepareQueryText", query("xSecret <matches> `a`"), null);

    DataBinder save = new DataBinder();
    save.putLocal("IsCoreQueryTextSecurityEdit", "1");
    save.putLocal("CORE_QUERYTEXT_SECURITY_ENABLED", "1");
    save.putLocal("CORE_CUSTOM_FIELDS", "xExtra");
    // CORE_CUSTOM_FIELDS adds xExtra to the allowed fields. dDocTitle and xExtra are then expected
    // to pass, while xSecret, which is not listed, is refused with csASCInvalidFieldName.
    Host.runService("SAVE_ASC_SECURITY_CONFIGURATIONS", save);
    assertEquals("wwASCCoreQTSecurityConfigUpdated", save.getLocal("ascCoreQTUpdateResultMsg"));
    assertEquals("1", SharedObjects.getEnvironmentValue("CORE_QUERYTEXT_SECURITY_ENABLED"));

    Host.fireFilter("prepareQueryText", query("dDocTitle <substring> `x` <AND> xExtra <matches> `y`"), null);
    // the text of a full-text tag is no field name, whatever the tag's case
    Host.fireFilter("prepareQueryText", query("<QSCH>report</QSCH>"), null);
    ServiceException e = assertThrows(ServiceException.class,
      () -> Host.fireFilter("prepareQueryText", query("xSecret <matches> `a`"), null));
    assertTrue(e.getMessage().contains("csASCInvalidFieldName"));

    DataBinder load = Host.runService("LOAD_ASC_SECURITY_CONFIGURATIONS", new DataBinder());
    // The loaded configuration is expected to hold five rows.
    assertEquals(5, ((zendatra.data.DataResultSet) load.getResultSet("CoreQueryTextSecurityConfig")).getNumRows());
  }

  @Test
  void unknownCustomTableLeavesTheConfigurationAsItWas() throws Exception
  {
    Host.start(dir);
    DataBinder save = new DataBinder();
    save.putLocal("IsCoreQueryTextSecurityEdit", "1");
    save.putLocal("CORE_QUERYTEXT_SECURITY_ENABLED", "1");
    // One known and one unknown table, separated by a semicolon. The unknown one is expected to
    // fail the whole save, so the stored flag stays 0 instead of taking the 1 sent here.
    save.putLocal("CORE_CUSTOM_TABLES", "Revisions;NoSuchTable");
    Host.runService("SAVE_ASC_SECURITY_CONFIGURATIONS", save);
    assertEquals("wwASCCoreQTSecurityConfigFailed", save.getLocal("ascCoreQTUpdateResultMsg"));
    assertEquals("0", Host.getWorkspace().createResultSetSQL("SELECT dValue FROM AdvancedSecurityConfig"
      + " WHERE dName='CORE_QUERYTEXT_SECURITY_ENABLED'").getStringValue(0));
  }
}
