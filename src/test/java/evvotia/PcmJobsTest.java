/*
 * Checks the physical content jobs: user locations and barcodes, the scheduled off-site batches
 * and the files they exchange, the background storage clean-up, and the transfer methods and
 * shipping of off-site requests. Each test starts the host in a fresh temporary folder and inserts
 * the storage, item and request rows it needs by SQL. It then runs services, fires scheduled
 * events or filters, and reads the database back. The off-site tests share data/evvotia/OffSite:
 * its toplus folder receives the generated files, and its fromplus folder holds the history files
 * the batch reads.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class PcmJobsTest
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

  @Test
  void aUsersLocationIsGivenByItsBarcodeAndItsBarcodeIsItsOwn() throws Exception
  {
    Host.start(dir);
    // Shelf 1 (id 11) sits in Room 1 (id 10), which sits at the root, parent 0.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dBarcode) VALUES"
      + " (10, 'Room 1', 0, 'Room', 'R1'), (11, 'Shelf 1', 10, 'Shelf', 'S1')");
    // The location barcode s1 matches S1 regardless of case, giving location 11. With no uBarcode
    // given, the user's barcode becomes the name in upper case.
    DataBinder bob = run("ADD_USER", "dName", "bob", "uPcmLocation_Barcode", "s1");
    assertEquals("11", bob.getLocal("uPcmLocation"));
    assertEquals("BOB", bob.getLocal("uBarcode"));
    // The path joins Storage and each ancestor down to the location with -->.
    assertEquals("Storage-->Room 1-->Shelf 1", run("GET_USER_INFO", "dUser", "bob").getLocal("uPcmLocation_Path"));
    // carol's barcode bob becomes BOB, which bob already holds, so the add is refused and the
    // message names the clashing barcode.
    assertEquals("csBarcodeAlreadyExits BOB",
      run("ADD_USER", "dName", "carol", "uBarcode", "bob").getLocal("StatusMessage"));
    // a barcode that no location has is a records item's: its location, or none
    Host.getWorkspace().executeSQL("INSERT INTO ExtItems (dID, dDocName, dExtObjectType, dPermLocation, dActualLocation, dBarcode) VALUES (7, 'BOX7', 'Box', 10, 10, 'B7')");
    // b7 matches the item's B7, and the user takes its location, 10, which is both its permanent
    // and its actual location.
    assertEquals("10", run("ADD_USER", "dName", "dave", "uPcmLocation_Barcode", "b7").getLocal("uPcmLocation"));
    // A barcode that matches neither a location nor an item is refused, and the message names the
    // field uPcmLocation.
    assertEquals("csPCMErrorBarcodeLocationInvalid uPcmLocation",
      run("ADD_USER", "dName", "erin", "uPcmLocation_Barcode", "NOPE").getLocal("StatusMessage"));
  }

  @Test
  void theOffSiteBatchesAreScheduledEvents() throws Exception
  {
    Host.start(dir);
    // the off-site batch events end the scheduler's run of their event; another goes on to the other filters
    assertEquals("1", Host.fireScheduledEvent("IrmtGenerateBatch").getLocal("FilterReturn"));
    assertEquals("1", Host.fireScheduledEvent("IrmtFtpProcessBatch").getLocal("FilterReturn"));
    assertEquals("0", Host.fireScheduledEvent("CleanupFeeds").getLocal("FilterReturn"));
  }

  @Test
  void theOffSiteGenerateBatchWritesTheTransferFilesAndReadsTheHistoryFiles() throws Exception
  {
    Host.start(dir);
    // The customer and district ids that appear in the generated files and their names, as checked
    // below.
    zendatra.shared.SharedObjects.putEnvironmentValue("IRMTCustomerID", "C1");
    zendatra.shared.SharedObjects.putEnvironmentValue("IRMTDefaultDistrictID", "D1");
    zendatra.shared.SharedObjects.putEnvironmentValue("RmaEncryptionKey", "test key");
    // Saves dDocName as the customer box number field, so the files carry content ids such as
    // BOX7.
    run("SAVE_IRMT_ENVIRONMENT_CONFIG", "dCustBoxNumber", "dDocName");
    // an approved new box on a shelf, and an approved off-site request for a box already there
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed) VALUES (2, 'Off Site', 0, 'Room', '1', 100), (11, 'Shelf 1', 0, 'Shelf', '1', 20);"
      + " INSERT INTO ExtItems (dID, dDocName, dExtObjectType, dPermLocation, dActualLocation, xdIrmtDistrictID,"
      + " xdIrmtTransferStatus, xdIrmtStatus) VALUES (7, 'BOX7', 'Box', 11, 11, 'D1', 'PendingTransfer', 'A');"
      + " INSERT INTO ExtItems (dID, dDocName, dExtObjectType, dPermLocation, dActualLocation, xdIrmtSkpNumber)"
      + " VALUES (9, 'BOX9', 'Box', 2, 2, 'SKP9');"
      + " INSERT INTO Reservations (dRequestID, dRequestName, dRequestor, dRequestDate, dTransferMethod, dIsIrmtRequest)"
      + " VALUES (1, 'Request 1', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup', '1');"
      + " INSERT INTO ReservationItemMap (dRequestID, dID, dDocName, dRequestStatus, dIsIrmt, dIrmtStatus) VALUES (1, 9, 'BOX9', 'wwPending', '1', 'A')");
    // the company's history file: box 7 is now theirs, under its number SKP7
    File offSite = new File(dir, "data/evvotia/OffSite");
    new File(offSite, "fromplus").mkdirs();
    // A single quoted CSV line: NEW, BOX, the company's number SKP7, an empty field, customer C1
    // and the box number BOX7.
    java.nio.file.Files.writeString(new File(offSite, "fromplus/history1.dat").toPath(), "\"NEW\",\"BOX\",\"SKP7\",\"\",\"C1\",\"BOX7\"\n");
    zendatra.shared.SharedObjects.putEnvironmentValue("PcmEnableIRMT", "1");
    // One run both writes the outgoing files to toplus and reads the history files in fromplus.
    Host.fireScheduledEvent("IrmtGenerateBatch");
    // The .add transfer file is named after district D1, and its line starts with the customer, an
    // empty field and the box number.
    File[] add = new File(offSite, "toplus").listFiles((d, n) -> n.startsWith("D1-EX-TRANS-") && n.endsWith(".add"));
    assertEquals(1, add.length);
    assertEquals(true, java.nio.file.Files.readString(add[0].toPath()).startsWith("\"C1\" \"\" \"BOX7\" "));
    // The .ord order file name starts with the customer id. It holds a line for box 9 under SKP9,
    // with the requestor sysadmin cut to five characters, sysad.
    File[] ord = new File(offSite, "toplus").listFiles((d, n) -> n.startsWith("C1") && n.endsWith(".ord"));
    java.util.List<String> lines = java.nio.file.Files.readAllLines(ord[0].toPath());
    assertEquals(true, lines.contains("\"L\",\"YES\",\"SKP9\",\"BOX9\",\"\",\"\",\"\",\"sysad\",\"\",\"N\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\""));
    // a header and a line for the request, and for the pickup of box 7 at the shelf
    assertEquals("\"F\",\"5\",\"EOF\",\"\"", lines.get(lines.size() - 1));
    // After the history line, box 7 stands in room 2 under SKP7 with an empty status. The only
    // request item row, box 9's, has moved from A to S.
    zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT e.dActualLocation, e.xdIrmtSkpNumber,"
      + " COALESCE(e.xdIrmtStatus, ''), m.dIrmtStatus FROM ExtItems e, ReservationItemMap m WHERE e.dID = 7");
    r.first();
    assertEquals("2 SKP7  S", r.getStringValue(0) + " " + r.getStringValue(1) + " " + r.getStringValue(2) + " " + r.getStringValue(3));
  }

  @Test
  void theOffSiteBatchReturnsACheckedOutBoxItTakesOver() throws Exception
  {
    Host.start(dir);
    zendatra.shared.SharedObjects.putEnvironmentValue("IRMTCustomerID", "C1");
    zendatra.shared.SharedObjects.putEnvironmentValue("RmaEncryptionKey", "test key");
    run("SAVE_IRMT_ENVIRONMENT_CONFIG", "dCustBoxNumber", "dDocName");
    // Box 7 on shelf 21, with its records row in ExtItemsRM.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed) VALUES (2, 'Off Site', 0, 'Room', '1', 100), (21, 'Shelf 21', 0, 'Shelf', '1', 20);"
      + " INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType, dPermLocation, dActualLocation)"
      + " VALUES (7, 'BOX7', 'Physical', 'Public', 'Box', 21, 21); INSERT INTO ExtItemsRM (dID) VALUES (7)");
    run("PCM_SAVE_CHECKIN_DEFAULTS", "dSecurityGroup", "Reservation", "dDocType", "REQUEST");
    // Checks box 7 out with an empty due date, which leaves a request item row for it that the
    // query below reads.
    run("CHECKOUT_EXTERNAL_ITEM", "dID", "7", "dDocName", "BOX7", "dRequestDueDate", "");
    // the company's history line: box 7, checked out, is theirs now; the batch, run by sysadmin, returns it first
    File fromPlus = new File(dir, "data/evvotia/OffSite/fromplus");
    fromPlus.mkdirs();
    java.nio.file.Files.writeString(new File(fromPlus, "history1.dat").toPath(), "\"NEW\",\"BOX\",\"SKP7\",\"\",\"C1\",\"BOX7\"\n");
    zendatra.shared.SharedObjects.putEnvironmentValue("PcmEnableIRMT", "1");
    Host.fireScheduledEvent("IrmtGenerateBatch");
    zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT e.dActualLocation, m.dRequestStatus"
      + " FROM ExtItems e, ReservationItemMap m WHERE e.dID = 7 AND m.dID = 7");
    r.first();
    // The box ends in the off-site room 2, and its request item is marked wwReturned.
    assertEquals("2 wwReturned", r.getStringValue(0) + " " + r.getStringValue(1));
  }

  @Test
  void anItemLeavingItsShelfStartsTheStorageCleanUp() throws Exception
  {
    Host.start(dir);
    // A zero delay lets the lifecycle update run without waiting.
    zendatra.shared.SharedObjects.putEnvironmentValue("DelaySecondsBeforeLifecycleUpdate", "0");
    // Shelf 11 is full: item 5 takes its single space, and the shelf is marked occupied.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dSpacesUsed, dStatus) VALUES (11, 'Shelf 1', 0, 'Shelf', '1', 1, 1, 'wwOccupied');"
      + " INSERT INTO StorageItemMap VALUES (11, 5, '1', '1')");
    // (a clean-up that an earlier test started is let finish: one runs at a time)
    for (int i = 0; i < 100 && PcmProcessWorkThread.isSerializedWorking(); i++)
    {
      // Waits up to ten seconds in 100 ms steps.
      Thread.sleep(100);
    }
    DataBinder b = new DataBinder();
    b.putLocal("tempDID", "5");
    // Fires the filter with item 5's id as tempDID and no context.
    Host.fireFilter("handleDeleteApprovalForPhyiscalItem", b, null);
    // the processing work thread runs CLEAN_UP_STORAGE in the background
    String used = "1";
    // Polls up to 50 times at 100 ms, five seconds in all, until the shelf's used spaces fall to
    // 0.
    for (int i = 0; i < 50 && !used.equals("0"); i++)
    {
      Thread.sleep(100);
      zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT dSpacesUsed FROM Storage WHERE dObjectID = 11");
      r.first();
      used = r.getStringValue(0);
    }
    assertEquals("0", used);
  }

  @Test
  void anOffSiteRequestsTransferMethodsAreItsOwn() throws Exception
  {
    Host.start(dir);
    // an off-site request offers the company's methods instead of email; the next request has email, and not theirs
    run("LOAD_TRANSFER_METHODS_LIST", "dIsIrmtRequest", "1");
    // Each load rewrites the shared TransferMethodList, so the table is looked up again after the
    // second load.
    assertEquals(null, zendatra.shared.SharedObjects.getTable("TransferMethodList").findRow(1, "wwEmail"));
    run("LOAD_TRANSFER_METHODS_LIST");
    zendatra.data.DataResultSet methods = zendatra.shared.SharedObjects.getTable("TransferMethodList");
    assertNotNull(methods.findRow(1, "wwEmail"));
    // wwPermFax, one of the off-site company's methods, is not offered for an ordinary request.
    assertEquals(null, methods.findRow(1, "wwPermFax"));
  }

  @Test
  void anOffSiteRequestsShippingIsUpdatedAndDeletedWithItsRequest() throws Exception
  {
    Host.start(dir);
    // Request 1, with its off-site shipping row holding the ship-to code S1.
    Host.getWorkspace().executeSQL("INSERT INTO Reservations (dRequestID, dRequestName, dRequestor, dRequestDate, dTransferMethod)"
      + " VALUES (1, 'Request 1', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup'); INSERT INTO IrmtRequests (dRequestID, dShipToCode) VALUES (1, 'S1')");
    // With dUseShipToCode set, the code S2 replaces S1.
    run("UPDATE_REQUEST_IRMT", "dRequestID", "1", "dIsIrmtRequest", "1", "dUseShipToCode", "1", "dShipToCode", "S2");
    zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT dShipToCode FROM IrmtRequests");
    assertEquals("S2", r.first() ? r.getStringValue(0) : null);
    // Deleting the request must succeed and remove its IrmtRequests row too, so the two counts
    // below add up to 0.
    assertEquals(null, run("DELETE_REQUEST", "dRequestID", "1").getLocal("StatusMessage"));
    r = Host.getWorkspace().createResultSetSQL("SELECT (SELECT COUNT(*) FROM Reservations) + (SELECT COUNT(*) FROM IrmtRequests)");
    r.first();
    assertEquals("0", r.getStringValue(0));
  }
}
