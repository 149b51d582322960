/*
 * Checks charge-back invoices and storage charge transactions through the host's services,
 * inserting by SQL the rows no service makes. The invoice test relies on invoice 1 being the first
 * id generated, because both the inserted rows and invoiceAmount use that id.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class ChargeBacksTest
{
  @TempDir
  File dir;

  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /**
   * Reads invoice 1's stored amount as a string, so the amount keeps its two decimal places, as in
   * 19.75.
   */
  String invoiceAmount() throws Exception
  {
    return Host.getWorkspace().createResultSetSQL("SELECT dInvoiceAmount FROM ChargeInvoices WHERE dInvoiceID = 1")
      .getStringValue(0);
  }

  @Test
  void anInvoiceSumsItsTransactionsAndKeepsThemOncePaid() throws Exception
  {
    Host.start(dir);
    assertEquals("1", run("GENERATE_CHARGE_INVOICE_ID").getLocal("dInvoiceID"));
    assertEquals("2", run("GENERATE_CHARGE_INVOICE_ID").getLocal("dInvoiceID"));
    Host.getWorkspace().executeSQL("INSERT INTO ChargeInvoices (dInvoiceID, dPaymentType) VALUES (1, 'Check');"
      + " INSERT INTO ChargeTransactions VALUES (1, 5, 'Retrieval', 'Retrieval', 12.50, 1), (2, 6, 'Retrieval', 'Retrieval', 7.25, 1);"
      + " INSERT INTO ChargeGroups VALUES ('Standard', 'Retrieval,Storage')");
    run("UPDATE_INVOICE_AMOUNT", "dInvoiceID", "1");
    // The two inserted transactions, 12.50 and 7.25, add up to 19.75.
    assertEquals("19.75", invoiceAmount());
    // The Standard group lists Retrieval, so the charge type is reported as linked.
    assertEquals("csCBCChargeTypeLinked", run("CHECK_CHARGE_TYPE_EXISTS", "dChargeTypeID", "Retrieval").getLocal("StatusMessage"));
    run("DELETE_CHARGE_TRANSACTION", "dTransactionID", "2");
    // Deleting transaction 2 recomputes the amount to 12.50.
    assertEquals("12.50", invoiceAmount());
    Host.getWorkspace().executeSQL("UPDATE ChargeInvoices SET dIsPaid = '1'");
    // Once the invoice is paid, its transactions can no longer be deleted.
    assertEquals("csCBCErrorTransactionPaid", run("DELETE_CHARGE_TRANSACTION", "dTransactionID", "1").getLocal("StatusMessage"));
  }

  @Test
  void storageChargesTakeARecordsQueryWhoseValuesHoldConjunctionsOrLists() throws Exception
  {
    Host.start(dir);
    String[] queries = {"dDocTitle = 'Black and White'", "dDocName IN ('BOX5', 'BOX6')",
      "dLastModifiedDate BETWEEN {ts '2025-01-01'} AND {ts '2025-01-07'}"};
    for (String query : queries)
    {
      // Each query must pass with no status message, whether it has AND inside a quoted value, a
      // list in IN, or the AND of BETWEEN.
      DataBinder b = run("GENERATE_STORAGE_CHARGE_TRANSACTION", "dIncludeRecords", "1", "QueryText", query);
      assertEquals(null, b.getLocal("StatusMessage"), query);
    }
  }
}
