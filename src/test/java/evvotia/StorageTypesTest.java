/*
 * Tests drive a host's storage, request and barcode services end to end. Every test starts the
 * host on its own temporary directory and seeds tables with SQL through the workspace. It then
 * calls services by name and checks either the locals of the returned binder or single values read
 * back with SQL. The run helper builds each service's binder from key and value pairs. The sql
 * helper reads one value back, or null when no row matches.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class StorageTypesTest
{
  /**
   * JUnit injects a fresh temporary directory for each test; it is the host's root and also holds
   * the scanned barcode file.
   */
  @TempDir
  File dir;

  /**
   * Values are read in pairs, key then value: run("S", "a", "1", "b", "2") puts a=1 and b=2. An
   * odd count throws at values[i + 1]. The binder the service returns is handed back for its
   * locals and result sets.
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
  void storageTypesAreOrderedAndListedAtSchemaCreation() throws Exception
  {
    Host.start(dir);
    // the install's schema step loaded the transfer methods
    assertNotNull(SharedObjects.getTable("TransferMethodList").findRow(0, "wwEmail"));
    run("CREATE_STORAGE_TYPE", "dStorageTypeID", "Room", "dStorageTypeName", "Room", "dStorageTypeDesc", "Rooms",
      "dDefIsContAllowed", "0", "dDefContAllowed", "");
    // The second type created is asserted to get order "1".
    assertEquals("1", run("CREATE_STORAGE_TYPE", "dStorageTypeID", "Shelf", "dStorageTypeName", "Shelf",
      "dStorageTypeDesc", "Shelves", "dDefIsContAllowed", "1", "dDefContAllowed", "20").getLocal("dOrder"));
    // The filter is fired with an empty binder, and the storage types come back as a result set of
    // the returned binder.
    DataResultSet list = (DataResultSet) Host.fireFilter("createSchemaObjects", new DataBinder(), null)
      .getResultSet("StorageTypeList");
    assertEquals(2, list.getNumRows());
    assertEquals("Room", list.getStringValueByName("dValue"));
    // findRow moves the current row to Shelf, so the next read gives Shelf's dDefContAllowed of 20
    // rather than Room's empty value.
    assertNotNull(list.findRow(0, "Shelf"));
    assertEquals("20", list.getStringValueByName("dDefContAllowed"));
  }

  @Test
  void aLocationIsReservedWithItsChildrenAndFreedByItsRequestorOnly() throws Exception
  {
    Host.start(dir);
    // Shelf 11 is a child of Room 10 through dParentID, so reserving the room can be checked on
    // the shelf.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed) VALUES (10, 'Room 1', 0, 'Room', '0', NULL), (11, 'Shelf 1', 10, 'Shelf', '1', 20)");
    run("RESERVE_STORAGE", "dObjectID", "10");
    DataResultSet shelf = (DataResultSet) run("GET_STORAGE_INFO", "dObjectID", "11").getResultSet("STORAGE_INFO");
    assertEquals("wwReserved", shelf.getStringValueByName("dStatus"));
    assertEquals("sysadmin", shelf.getStringValueByName("dRequestor"));
    // bob is not the requestor, so the status message names him and the reservation stays.
    assertEquals("csPCMUnableToUnReserveStorage bob",
      run("UNRESERVE_STORAGE", "dObjectID", "10", "dUser", "bob").getLocal("StatusMessage"));
    // Without dUser the caller is the requestor again, so this call frees the room and its shelf.
    run("UNRESERVE_STORAGE", "dObjectID", "10");
    // The room has one child, Shelf 11, so the current row of the children list is that shelf.
    assertEquals("wwPcmAvailable", ((DataResultSet) run("GET_STORAGE_CHILDREN", "dObjectID", "10", "disableShowContent", "1")
      .getResultSet("STORAGE_CHILDREN")).getStringValueByName("dStatus"));
    // a location that takes content is blocked: no more items go there
    run("BLOCK_STORAGE", "dObjectID", "10");
    // Only the shelf has content allowed, and it reads as occupied after its parent room was
    // blocked.
    assertEquals("wwOccupied", ((DataResultSet) run("GET_STORAGE_INFO", "dObjectID", "11").getResultSet("STORAGE_INFO"))
      .getStringValueByName("dStatus"));
  }

  @Test
  void aDeletedItemLeavesItsShelfAndTheCleanUpFreesIt() throws Exception
  {
    Host.start(dir);
    // The shelf starts with one space used and occupied. Its StorageItemMap row ties storage 11 to
    // item 5, the item whose deletion is approved below.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dSpacesUsed, dStatus) VALUES (11, 'Shelf 1', 0, 'Shelf', '1', 1, 1, 'wwOccupied');"
      + " INSERT INTO StorageItemMap VALUES (11, 5, '1', '1')");
    // The filter takes the deleted item's ID from tempDID.
    DataBinder b = new DataBinder();
    b.putLocal("tempDID", "5");
    Host.fireFilter("handleDeleteApprovalForPhyiscalItem", b, null);
    // The approval takes the item off the shelf, so no spaces are counted, but the status is left
    // for the clean-up.
    assertEquals("0", run("GET_NUMBER_OF_STORAGE_SPACES_USED", "dObjectID", "11").getLocal("numberOfSpacesUsed"));
    // The clean-up frees the emptied shelf: it is available again, with dSpacesUsed stored as 0.
    run("CLEAN_UP_STORAGE");
    DataResultSet shelf = (DataResultSet) run("GET_STORAGE_INFO", "dObjectID", "11").getResultSet("STORAGE_INFO");
    assertEquals("wwPcmAvailable", shelf.getStringValueByName("dStatus"));
    assertEquals("0", shelf.getStringValueByName("dSpacesUsed"));
  }

  @Test
  void aUsersLocationIsShownWithItsBarcodeAndPath() throws Exception
  {
    Host.start(dir);
    // The MERGE keys on dName, so alice's row is created or updated with location 11, which is
    // Shelf 1 under Room 1.
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dBarcode) VALUES"
      + " (10, 'Room 1', 0, 'Room', 'R1'), (11, 'Shelf 1', 10, 'Shelf', 'S1');"
      + " MERGE INTO Users (dName, uPcmLocation) KEY (dName) VALUES ('alice', '11')");
    DataBinder b = run("GET_USER_INFO", "dUser", "alice");
    assertEquals("S1", b.getLocal("uPcmLocation_Barcode"));
    // The path starts at "Storage" and walks down the parents, joined with "-->": Storage, Room 1
    // (10), then Shelf 1 (11).
    assertEquals("Storage-->Room 1-->Shelf 1", b.getLocal("uPcmLocation_Path"));
  }

  @Test
  void aTypeThatAnotherHoldsIsLinked() throws Exception
  {
    Host.start(dir);
    // Box is given Folder as the type it holds.
    run("UPDATE_OBJECT_TYPE_RELATIONSHIPS", "dObjectTypeID", "Box", "SelectListValues", "Folder");
    assertEquals("csPCMObjectTypeLinked",
      run("CHECK_OBJECT_TYPE_RELATIONSHIP_EXISTS", "dObjectTypeID", "Folder").getLocal("StatusMessage"));
    // Box holds Folder but no type holds Box, so the check leaves no status code.
    assertEquals(null, run("CHECK_OBJECT_TYPE_RELATIONSHIP_EXISTS", "dObjectTypeID", "Box").getLocal("StatusCode"));
  }

  /**
   * Returns the first column of the first row, or null when the query matches no row, so tests can
   * tell a missing row from a value.
   */
  String sql(String query) throws Exception
  {
    zendatra.data.ResultSet rset = Host.getWorkspace().createResultSetSQL(query);
    return rset.isRowPresent() ? rset.getStringValue(0) : null;
  }

  @Test
  void aReservedItemIsCheckedOutReturnedAndGoesToTheNextOnItsWaitList() throws Exception
  {
    Host.start(dir);
    // Box 7 sits on Shelf 21, and Folder 8 is inside it through dPermContainer 7. Only the box
    // gets an ExtItemsRM row. Both requests belong to sysadmin.
    Host.getWorkspace().executeSQL("INSERT INTO ExtItems (dID, dDocName, dDocTitle, dSource, dSecurityGroup, dExtObjectType,"
      + " dPermLocation, dActualLocation) VALUES (7, 'BOX7', 'Box 7', 'Physical', 'Public', 'Box', 21, 21);"
      + " INSERT INTO ExtItemsRM (dID) VALUES (7); INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType,"
      + " dPermContainer, dActualContainer, dPermLocation, dActualLocation) VALUES (8, 'FOLDER8', 'Physical', 'Public', 'Folder',"
      + " 7, 7, 21, 21); INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType,"
      + " dIsContentAllowed, dContentAllowed) VALUES (21, 'Shelf 21', 0, 'Shelf', '1', 20);"
      + " INSERT INTO Reservations (dRequestID, dRequestName, dRequestor, dRequestDate, dTransferMethod) VALUES"
      + " (1, 'Request 1', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup'), (2, 'Request 2', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup')");
    assertEquals(null, run("ADD_REQUEST_ITEMS", "dRequestID", "1", "dIDList", "7", "isDelete", "0").getLocal("StatusCode"));
    // The request ID is appended by the caller: status + 1 selects request 1's row for item 7.
    String status = "SELECT dRequestStatus FROM ReservationItemMap WHERE dID = 7 AND dRequestID = ";
    assertEquals("wwPending", sql(status + 1));
    // a second request for the item waits for the first
    run("ADD_REQUEST_ITEMS", "dRequestID", "2", "dIDList", "7", "isDelete", "0");
    assertEquals("wwWaitingList", sql(status + 2));
    // processed: the box and the folder in it go to its requestor, to be processed by the records core
    assertEquals(null, run("UPDATE_REQUEST_ITEM", "dRequestID", "1", "dID", "7", "dDocName", "BOX7", "dRequestStatus",
      "wwCheckedOut").getLocal("StatusCode"));
    assertEquals("wwCheckedOut", sql(status + 1));
    assertEquals("sysadmin", sql("SELECT dCheckedOutUser FROM ExtItems WHERE dID = 7"));
    assertEquals("sysadmin", sql("SELECT dCheckedOutUser FROM ExtItems WHERE dID = 8"));
    assertEquals("O", sql("SELECT dRmaProcessState FROM ExtItems WHERE dID = 8"));
    assertNotNull(sql("SELECT dRequestDueDate FROM ReservationItemMap WHERE dID = 7 AND dRequestID = 1"));
    // past its due date: overdue
    Host.getWorkspace().executeSQL("UPDATE ReservationItemMap SET dRequestDueDate = DATEADD(DAY, -1, CURRENT_TIMESTAMP)");
    run("UPDATE_REQUEST_OVER_DUE_STATUS");
    assertEquals("wwOverDue", sql(status + 1));
    // returned: back on its shelf, and the waiting request's turn
    Host.getWorkspace().executeSQL("UPDATE ExtItems SET dRmaProcessState = NULL");
    assertEquals(null, run("UPDATE_REQUEST_ITEM", "dRequestID", "1", "dID", "7", "dDocName", "BOX7", "dRequestStatus",
      "wwReturned").getLocal("StatusCode"));
    assertEquals("wwReturned", sql(status + 1));
    assertEquals("O", sql("SELECT dRmaProcessState FROM ExtItems WHERE dID = 7"));
    // Both the folder and the box are back at location 21.
    assertEquals("21", sql("SELECT dActualLocation FROM ExtItems WHERE dID = 8"));
    assertEquals("21", sql("SELECT dActualLocation FROM ExtItems WHERE dID = 7"));
    assertEquals("0", sql("SELECT dIsCheckedOut FROM ExtItems WHERE dID = 7"));
    // With item 7 returned, request 2 leaves the waiting list and becomes pending.
    assertEquals("wwPending", sql(status + 2));
    run("CHECK_RESERVATION_COMPLETE", "dRequestID", "1");
    // Request 1 is complete; request 2 still has its item pending and stays incomplete.
    assertEquals("1", sql("SELECT dIsComplete FROM Reservations WHERE dRequestID = 1"));
    assertEquals("0", sql("SELECT dIsComplete FROM Reservations WHERE dRequestID = 2"));
  }

  @Test
  void aCheckedOutItemIsReturnedWhenItLeavesItsRequestAndOnlyAUserWithTheRightIsARequestor() throws Exception
  {
    Host.start(dir);
    // Request 2 belongs to bob and request 1 to sysadmin; box 7 is on location 21.
    Host.getWorkspace().executeSQL("INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType,"
      + " dPermLocation, dActualLocation) VALUES (7, 'BOX7', 'Physical', 'Public', 'Box', 21, 21);"
      + " INSERT INTO ExtItemsRM (dID) VALUES (7); INSERT INTO Reservations (dRequestID, dRequestName, dRequestor, dRequestDate,"
      + " dTransferMethod) VALUES (1, 'Request 1', 'sysadmin', CURRENT_TIMESTAMP, 'wwPickup'),"
      + " (2, 'Request 2', 'bob', CURRENT_TIMESTAMP, 'wwPickup')");
    // bob, the requestor of request 2, has no right to read physical items
    assertEquals("csPCMRequestorMustHaveRight ecm.pcm.physical.read,",
      run("ADD_REQUEST_ITEMS", "dRequestID", "2", "dIDList", "7", "isDelete", "0").getLocal("dMessageList"));
    run("ADD_REQUEST_ITEMS", "dRequestID", "1", "dIDList", "7", "isDelete", "0");
    run("UPDATE_REQUEST_ITEM", "dRequestID", "1", "dID", "7", "dDocName", "BOX7", "dRequestStatus", "wwCheckedOut");
    assertEquals("1", run("DELETE_REQUEST_ITEM", "dRequestID", "1", "dID", "7", "dDocName", "BOX7", "dRequestStatus",
      "wwCheckedOut").getLocal("deletedReservation"));
    assertEquals("21", sql("SELECT dActualLocation FROM ExtItems WHERE dID = 7"));
    assertEquals("0", sql("SELECT dIsCheckedOut FROM ExtItems WHERE dID = 7"));
    assertEquals(null, sql("SELECT dRequestID FROM Reservations WHERE dRequestID = 1"));
  }

  @Test
  void anItemInNoRequestIsCheckedOutOnANewRequestWhoseContentIsCheckedIn() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType,"
      + " dPermLocation, dActualLocation) VALUES (7, 'BOX7', 'Physical', 'Public', 'Box', 21, 21);"
      + " INSERT INTO ExtItemsRM (dID) VALUES (7)");
    // the request content's check-in defaults
    run("PCM_SAVE_CHECKIN_DEFAULTS", "dSecurityGroup", "Reservation", "dDocType", "REQUEST");
    // No request is given. The checkout makes a new request for sysadmin, which is found
    // afterwards by its map row.
    assertEquals(null, run("CHECKOUT_EXTERNAL_ITEM", "dID", "7", "dDocName", "BOX7", "dRequestDueDate", "")
      .getLocal("StatusCode"));
    // The new request's ID is only known from its map row, found here by item and checked-out
    // status.
    String request = sql("SELECT dRequestID FROM ReservationItemMap WHERE dID = 7 AND dRequestStatus = 'wwCheckedOut'");
    assertEquals("sysadmin", sql("SELECT dRequestor FROM Reservations WHERE dRequestID = " + request));
    assertEquals("sysadmin", sql("SELECT dCheckedOutUser FROM ExtItems WHERE dID = 7"));
    // The request's content is named "res" plus the request ID and takes the REQUEST type saved as
    // a check-in default.
    assertEquals("REQUEST", sql("SELECT dDocType FROM Revisions WHERE dDocName = 'res" + request + "'"));
    // its last item deleted: the request goes, and its content with it
    assertEquals("1", run("DELETE_REQUEST_ITEM", "dRequestID", request, "dID", "7", "dDocName", "BOX7", "dRequestStatus",
      "wwCheckedOut").getLocal("deletedReservation"));
    assertEquals(null, sql("SELECT dID FROM Revisions WHERE dDocName = 'res" + request + "'"));
  }

  /**
   * The lines are written to scan.txt, overwriting any earlier scan in the same test. The file is
   * passed both as the upload's path and as a temp file of the binder.
   */
  DataBinder scan(String lines) throws Exception
  {
    File file = new File(dir, "scan.txt");
    java.nio.file.Files.writeString(file.toPath(), lines);
    // the uploaded file, as the request's temporary file
    DataBinder b = new DataBinder();
    b.putLocal("barcodeFile:path", file.getPath());
    b.addTempFile(file.getPath());
    return Host.runService("PROCESS_BARCODE_FILE", b);
  }

  @Test
  void aBarcodeFileMovesItsItemsAndLogsTheLinesItCannotProcess() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dBarcode) VALUES (21, 'Shelf 21', 0, 'Shelf', '1', 20, 'S21'), (22, 'Shelf 22', 0, 'Shelf', '1', 20, 'S22');"
      + " INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType, dPermLocation, dActualLocation, dBarcode)"
      + " VALUES (17, 'BOX17', 'Physical', 'Public', 'Box', 21, 21, 'B17')");
    // Both blocks scan B17, first onto S22 and then onto S9. No storage has barcode S9, so only
    // the first move is made.
    DataResultSet log = (DataResultSet) scan("H scanner\n3000\nwwStorageLocation\nS22\nB17\n1000\nwwStorageLocation\nS9\nB17\nT 000\n")
      .getResultSet("BARCODE_RESULTS");
    assertEquals("22", sql("SELECT dPermLocation FROM ExtItems WHERE dID = 17"));
    assertEquals("22", sql("SELECT dActualLocation FROM ExtItems WHERE dID = 17"));
    // The log holds a row for each of the two blocks, and row 1, the S9 block, carries the error
    // text in column 10.
    assertEquals(2, log.getNumRows());
    assertEquals("csPCMErrorUpdatingLocation2 csPCMErrorStorageNonExistent S9", log.getRowValues(1).get(10));
  }

  @Test
  void aBlankLineInABarcodeFileIsSkipped() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dBarcode) VALUES (21, 'Shelf 21', 0, 'Shelf', '1', 20, 'S21'), (22, 'Shelf 22', 0, 'Shelf', '1', 20, 'S22');"
      + " INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType, dPermLocation, dActualLocation, dBarcode)"
      + " VALUES (17, 'BOX17', 'Physical', 'Public', 'Box', 21, 21, 'B17'), (18, 'BOX18', 'Physical', 'Public', 'Box', 21, 21, 'B18')");
    // The empty line between the two blocks does not stop the second from being read, so B18 moves
    // too.
    scan("3000\nwwStorageLocation\nS22\nB17\n\n3000\nwwStorageLocation\nS22\nB18\n");
    assertEquals("22", sql("SELECT dPermLocation FROM ExtItems WHERE dID = 18"));
  }

  @Test
  void aCheckedOutItemScannedOntoAShelfIsReturnedFromItsRequest() throws Exception
  {
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO Storage (dObjectID, dObjectName, dParentID, dStorageType, dIsContentAllowed,"
      + " dContentAllowed, dBarcode) VALUES (21, 'Shelf 21', 0, 'Shelf', '1', 20, 'S21');"
      + " INSERT INTO ExtItems (dID, dDocName, dSource, dSecurityGroup, dExtObjectType, dPermLocation, dActualLocation, dBarcode)"
      + " VALUES (17, 'BOX17', 'Physical', 'Public', 'Box', 21, 21, 'B17'); INSERT INTO ExtItemsRM (dID) VALUES (17)");
    run("PCM_SAVE_CHECKIN_DEFAULTS", "dSecurityGroup", "Reservation", "dDocType", "REQUEST");
    // The checkout makes a new request for item 17 and takes it off its shelf.
    run("CHECKOUT_EXTERNAL_ITEM", "dID", "17", "dDocName", "BOX17", "dRequestDueDate", "");
    // Scanning the item onto its own shelf S21 marks its request item returned and puts it back at
    // location 21.
    scan("2000\nwwStorageLocation\nS21\nB17\n");
    assertEquals("wwReturned", sql("SELECT dRequestStatus FROM ReservationItemMap WHERE dID = 17"));
    assertEquals("21", sql("SELECT dActualLocation FROM ExtItems WHERE dID = 17"));
  }
}
