/*
 * Tests that validation makes a field required because of another field's value, on a freshly
 * started host with rows inserted straight into its database.
 */
package garroria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class FormTemplateTest
{
  @TempDir
  File dir;

  /**
   * Pairs the arguments as name, value, name, value and runs the service, so values must come in
   * pairs.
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
  void aFieldsValueMakesTheFieldsItRequiresRequired() throws Exception
  {
    Host.start(dir);
    // The row ties dDocType Invoice to xComments. Invoice without xComments fails naming that
    // field, Invoice with it passes, and Memo passes.
    Host.getWorkspace().executeSQL("INSERT INTO UieFormFields VALUES ('UieCheckinForm', 'dDocType', 'Invoice', 'xComments')");
    assertEquals("!apValueRequired,xComments",
      run("VALIDATE_WITH_FORM_TEMPLATE", "dDocType", "Invoice").getLocal("StatusMessageKey"));
    assertNull(run("VALIDATE_WITH_FORM_TEMPLATE", "dDocType", "Invoice", "xComments", "paid").getLocal("StatusCode"));
    assertNull(run("VALIDATE_WITH_FORM_TEMPLATE", "dDocType", "Memo").getLocal("StatusCode"));
  }

  @Test
  void aCheckedCheckboxMakesTheFieldsItRequiresRequired() throws Exception
  {
    Host.start(dir);
    // The added dRequires column lets a field list the fields it requires. UPDATE_META_TABLE runs
    // before validation so the new rows are loaded.
    Host.getWorkspace().executeSQL("ALTER TABLE DocMetaDefinition ADD COLUMN dRequires VARCHAR(255)");
    Host.getWorkspace().executeSQL("INSERT INTO DocMetaDefinition (dName, dCaption, dType, dIsRequired, dIsEnabled, dOrder, dRequires)"
      + " VALUES ('xApproved', 'Approved', 'Checkbox', '0', '1', 20, 'xApprover'), ('xApprover', 'Approver', 'Text', '0', '1', 21, '')");
    run("UPDATE_META_TABLE");
    // Checking xApproved without xApprover fails with -1, and adding an approver passes.
    assertEquals("-1", run("VALIDATE_WITH_METADEF", "dDocType", "Document", "dSecurityGroup", "Public", "xApproved", "1").getLocal("StatusCode"));
    assertNull(run("VALIDATE_WITH_METADEF", "dDocType", "Document", "dSecurityGroup", "Public", "xApproved", "1", "xApprover", "ann")
      .getLocal("StatusCode"));
  }
}
