package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dBarcode) VALUES"
      + " (10, 'Room 1', 0, 'Room', 'R1'), (11, 'Shelf 1', 10, 'Shelf', 'S1')");
    DataBinder bob = run("ADD_USER", "dName", "bob", "uPcmLocation_Barcode", "s1");
    assertEquals("11", bob.getLocal("uPcmLocation"));
    assertEquals("BOB", bob.getLocal("uBarcode"));
    assertEquals("Storage-->Room 1-->Shelf 1", run("GET_USER_INFO", "dUser", "bob").getLocal("uPcmLocation_Path"));
    assertEquals("csBarcodeAlreadyExits BOB",
      run("ADD_USER", "dName", "carol", "uBarcode", "bob").getLocal("StatusMessage"));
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
  void anItemLeavingItsShelfStartsTheStorageCleanUp() throws Exception
  {
    Host.start(dir);
    zendatra.shared.SharedObjects.putEnvironmentValue("DelaySecondsBeforeLifecycleUpdate", "0");
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dSpacesUsed, dStatus) VALUES (11, 'Shelf 1', 0, 'Shelf', '1', 1, 1, 'wwOccupied');"
      + " INSERT INTO StorageItemMap VALUES (11, 5, '1', '1')");
    // (a clean-up that an earlier test started is let finish: one runs at a time)
    for (int i = 0; i < 100 && PcmProcessWorkThread.isSerializedWorking(); i++)
    {
      Thread.sleep(100);
    }
    DataBinder b = new DataBinder();
    b.putLocal("tempDID", "5");
    Host.fireFilter("handleDeleteApprovalForPhyiscalItem", b, null);
    // the processing work thread runs CLEAN_UP_STORAGE in the background
    String used = "1";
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
  void anOffSiteRequestsShippingIsUpdatedAndDeletedWithItsRequest() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO Reservations (dRequestID, dRequestName, dRequestor, dRequestDate, dTransferMethod)"
      + " VALUES (1, 'Request 1', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup'); INSERT INTO IrmtRequests (dRequestID, dShipToCode) VALUES (1, 'S1')");
    run("UPDATE_REQUEST_IRMT", "dRequestID", "1", "dIsIrmtRequest", "1", "dUseShipToCode", "1", "dShipToCode", "S2");
    zendatra.data.ResultSet r = Host.getWorkspace().createResultSetSQL("SELECT dShipToCode FROM IrmtRequests");
    assertEquals("S2", r.first() ? r.getStringValue(0) : null);
    assertEquals(null, run("DELETE_REQUEST", "dRequestID", "1").getLocal("StatusMessage"));
    r = Host.getWorkspace().createResultSetSQL("SELECT (SELECT COUNT(*) FROM Reservations) + (SELECT COUNT(*) FROM IrmtRequests)");
    r.first();
    assertEquals("0", r.getStringValue(0));
  }
}
