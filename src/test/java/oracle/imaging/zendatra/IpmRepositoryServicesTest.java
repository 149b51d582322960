/*
 * Runs the imaging component's repository services through the host, as a request would, on a new
 * host for each test. checkin files a small text file into a security group and returns the
 * dDocName the server assigns. request builds a binder for a user from key and value pairs, and
 * IpmAdministrationServicesTest uses it too. The tests cover document info lookups, locking and
 * its history, status and annotation queries, system data and the ipmIsImagingDoc script. They
 * also cover per-application rights with deletion, and documents outside the imaging groups.
 */
package oracle.imaging.zendatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** The imaging component's services in the content server, run through the host as a request runs them. */
class IpmRepositoryServicesTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  /** Checks a file in to the security group (IPMSYS_APP_1: application 1's); its dDocName. */
  String checkin(String securityGroup) throws Exception
  {
    // Each call rewrites the same scan.txt before checking it in.
    File file = new File(dir, "scan.txt");
    Files.writeString(file.toPath(), "scan");
    DataBinder binder = new DataBinder();
    for (String[] kv : new String[][] {{"dDocTitle", "Scan"}, {"dDocType", "IpmDocument"}, {"dSecurityGroup", securityGroup},
      {"primaryFile", "scan.txt"}, {"primaryFile:path", file.getPath()}})
    {
      binder.putLocal(kv[0], kv[1]);
    }
    // The service puts the generated dDocName into the binder it was given.
    Host.runService("CHECKIN_UNIVERSAL", binder);
    return binder.getLocal("dDocName");
  }

  /** A request of the user (the administrator sysadmin when null) with the values. */
  static DataBinder request(String user, String... kv)
  {
    DataBinder binder = new DataBinder();
    // With no user, no dUser is put in the binder.
    if (user != null)
    {
      binder.putLocal("dUser", user);
    }
    // Keys and values alternate; with an odd count, kv[i + 1] runs past the end and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < kv.length; i += 2)
    {
      binder.putLocal(kv[i], kv[i + 1]);
    }
    return binder;
  }

  @Test
  void getDocumentsAnswersEachDocumentsInfoWithItsStateAndTheUsersRights() throws Exception
  {
    String name = checkin("IPMSYS_APP_1");
    // Each request row names a document, a revision and an IpmDocId; the first row asks for
    // revision -1 and the second for "x".
    DataResultSet documents = new DataResultSet(new String[] {"dDocName", "dRevisionID", "IpmDocId"});
    documents.addRow(new Vector<>(Arrays.asList(name, "-1", "1." + name)));
    documents.addRow(new Vector<>(Arrays.asList(name, "x", "1." + name)));
    DataBinder binder = new DataBinder();
    binder.addResultSet("DOCUMENTS", documents);
    // The answer comes back in the same binder: DOCUMENTS gains each row's rsName, and each
    // document found gets its own DOC_INFO_n result set.
    Host.runService("IPM_GET_DOCUMENTS", binder);

    // Documents checked in to an imaging group get names that begin with IPM_.
    assertTrue(name.startsWith("IPM_"), name);
    ResultSet answer = binder.getResultSet("DOCUMENTS");
    answer.first();
    assertEquals("DOC_INFO_0", answer.getStringValueByName("rsName"));
    ResultSet info = binder.getResultSet("DOC_INFO_0");
    assertEquals("1", info.getStringValueByName("xIpmAppId"));
    assertEquals("1", info.getStringValueByName("IPMSYS_IS_LATEST"));
    assertEquals("sysadmin", info.getStringValueByName("IPMSYS_MODIFIED_BY"));
    // sysadmin may delete, so IpmDelete reads "1".
    assertEquals("1", info.getStringValueByName("IpmDelete"));
    answer.next();
    // The row with revision "x" gets no result set name and a status message that quotes the bad
    // value.
    assertEquals("", answer.getStringValueByName("rsName"));
    assertTrue(answer.getStringValueByName("rsStatusMessage").contains("\"x\""));
  }

  @Test
  void aDocumentLockedByOneUserIsRefusedToAnotherUntilItsOwnerUnlocksIt() throws Exception
  {
    String name = checkin("IPMSYS_APP_1");
    DataBinder lock = Host.runService("IPM_LOCK_DOCUMENT", request("alice", "dDocName", name));
    // The message argument shows the service's StatusMessage if the lock fails.
    assertEquals(null, lock.getLocal("StatusCode"), lock.getLocal("StatusMessage"));

    DataBinder other = Host.runService("IPM_LOCK_DOCUMENT", request("bob", "dDocName", name));
    assertEquals("-901", other.getLocal("IpmStatusCode"));
    // The refusal's message key names the lock holder, alice.
    assertTrue(other.getLocal("StatusMessageKey").contains("csIpmDocumentIsLocked,alice"), other.getLocal("StatusMessageKey"));
    // A user who does not hold the lock cannot unlock it either.
    assertEquals("-901", Host.runService("IPM_UNLOCK_DOCUMENT", request("bob", "dDocName", name)).getLocal("IpmStatusCode"));

    Host.runService("IPM_UNLOCK_DOCUMENT", request("alice", "dDocName", name));
    DataBinder relock = Host.runService("IPM_LOCK_DOCUMENT", request("bob", "dDocName", name));
    assertEquals(null, relock.getLocal("StatusCode"), relock.getLocal("StatusMessage"));

    // The audit service records an arbitrary action under the user given in ipmUser.
    Host.runService("IPM_DOC_HISTORY_AUDIT", request(null, "dDocName", name, "ipmAction", "Content Access", "ipmUser", "carol"));
    ResultSet history = Host.runService("IPM_DOCUMENT_HISTORY", request(null, "dDocName", name)).getResultSet("DOC_HISTORY");
    StringBuilder actions = new StringBuilder();
    // first() and next() return whether a row is current, so the loop visits every history row in
    // order.
    for (boolean more = history.first(); more; more = history.next())
    {
      actions.append(history.getStringValueByName("ipmAction")).append(':').append(history.getStringValueByName("ipmUser")).append(' ');
    }
    // then the requests the content tracker logged
    assertTrue(actions.toString().startsWith("Lock:alice Unlock:alice Lock:bob Content Access:carol "), actions.toString());
  }

  @Test
  void theStatusAndAnnotationsOfADocumentAreAnsweredFromItsRow() throws Exception
  {
    String name = checkin("IPMSYS_APP_1");
    DataBinder info = Host.runService("IPM_DOC_INFO_SIMPLE_BY_NAME", request(null, "dDocName", name));
    String status = info.getResultSet("DOC_INFO").getStringValueByName("xIpmDocStatus");
    // The stored status is a string of digits.
    assertTrue(status.matches("\\d+"), status);
    // Reporting the stored status again answers 0, while reporting "1" answers 1.
    assertEquals("0", Host.runService("IPM_DOC_STATUS_CHANGED", request(null, "dDocName", name, "ipmDocStatus", status))
      .getLocal("IpmDocStatusResult"));
    assertEquals("1", Host.runService("IPM_DOC_STATUS_CHANGED", request(null, "dDocName", name, "ipmDocStatus", "1"))
      .getLocal("IpmDocStatusResult"));

    DataBinder annotations = Host.runService("IPM_GET_ANNOTATION_INFO", request(null, "ipmParentName", name));
    assertEquals(info.getResultSet("DOC_INFO").getStringValueByName("dID"), annotations.getLocal("ipmParentId"));
    // ipmParentId is the revision's dID, and an empty dID shows that no annotations have been
    // saved for it yet.
    assertEquals("", annotations.getLocal("dID"));
  }

  @Test
  void theSystemDataIsForAdministratorsAndScriptsTellImagingDocuments() throws Exception
  {
    DataBinder system = Host.runService("IPM_GET_SYSTEM_DATA", request(null));
    // System data names the supporting security group and the repository status, and it is refused
    // to a non-administrator with -991.
    assertEquals("IPMSYS_SPPTCNT", system.getLocal("IpmSecGrpSupporting"));
    assertEquals("Open", system.getLocal("IpmRepositoryStatus"));
    assertEquals("-991", Host.runService("IPM_GET_SYSTEM_DATA", request("dave")).getLocal("IpmStatusCode"));

    // The script is evaluated with no arguments against the binder's security group and dDocName;
    // IPM_1 in IPMSYS_APP_1 answers 1.
    assertEquals("1", String.valueOf(Host.evalScript("ipmIsImagingDoc", Arrays.asList(),
      request(null, "dSecurityGroup", "IPMSYS_APP_1", "dDocName", "IPM_1"))));
    // a discussion document is not an imaging document
    assertEquals("0", String.valueOf(Host.evalScript("ipmIsImagingDoc", Arrays.asList(),
      request(null, "dSecurityGroup", "IPMSYS_APP_1", "dDocName", "IPM_1_D"))));
  }

  @Test
  void aUsersRightsOnAnApplicationAreItsRolesPrivilegesOnTheApplicationsGroup() throws Exception
  {
    String name = checkin("IPMSYS_APP_1");
    Host.runService("ADD_GROUP", request(null, "dGroupName", "IPMSYS_APP_1", "dDescription", "Invoices"));
    // The clerk role gets privilege 3 on the application's group, and dave is given that role by a
    // direct insert into UserSecurityAttributes.
    Host.runService("ADD_ROLE", request(null, "dRoleName", "clerk", "dGroupName", "IPMSYS_APP_1", "dPrivilege", "3"));
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('dave', 'clerk', 'role', 15)");

    DataBinder rights = Host.runService("IPM_APPLICATION_DOCUMENT_PERMISSIONS", request("dave", "ipmAppId", "1"));
    // With privilege 3, dave may read and write but not delete, which reads as 1/1/0.
    assertEquals("1/1/0", rights.getLocal("IpmRead") + "/" + rights.getLocal("IpmWrite") + "/" + rights.getLocal("IpmDelete"));
    // Filtered by permission, the application list holds one application for write and none for
    // delete.
    assertEquals(1, ((DataResultSet) Host.runService("IPM_GET_APPLICATION_LIST", request("dave", "ipmPermission", "write"))
      .getResultSet("IpmApplications")).getNumRows());
    assertEquals(0, ((DataResultSet) Host.runService("IPM_GET_APPLICATION_LIST", request("dave", "ipmPermission", "delete"))
      .getResultSet("IpmApplications")).getNumRows());

    // a document is deleted only by a user who may delete in its group
    DataResultSet deleted = new DataResultSet(new String[] {"dDocName"});
    deleted.addRow(new Vector<>(Arrays.asList(name)));
    DataBinder refused = request("dave");
    refused.addResultSet("DeletedDocIds", deleted);
    // dave, who may not delete in the group, is refused with -905.
    assertEquals("-905", Host.runService("IPM_DELETE_DOCUMENTS", refused).getLocal("IpmStatusCode"));
    // nor while another user holds its lock
    Host.runService("ADD_ROLE", request(null, "dRoleName", "manager", "dGroupName", "IPMSYS_APP_1", "dPrivilege", "15"));
    Host.getWorkspace().executeSQL("INSERT INTO UserSecurityAttributes VALUES ('erin', 'manager', 'role', 15)");
    // While dave holds the lock, erin, whose manager role has privilege 15, fails with -901
    // instead.
    Host.runService("IPM_LOCK_DOCUMENT", request("dave", "dDocName", name));
    DataBinder locked = request("erin");
    locked.addResultSet("DeletedDocIds", deleted);
    assertEquals("-901", Host.runService("IPM_DELETE_DOCUMENTS", locked).getLocal("IpmStatusCode"));
    DataBinder delete = request(null);
    delete.addResultSet("DeletedDocIds", deleted);
    // The administrator's delete succeeds while dave's lock is still held, and the document's info
    // then comes back empty.
    assertEquals(null, Host.runService("IPM_DELETE_DOCUMENTS", delete).getLocal("StatusCode"), delete.getLocal("StatusMessage"));
    assertTrue(Host.runService("IPM_DOC_INFO_SIMPLE_BY_NAME", request(null, "dDocName", name)).getResultSet("DOC_INFO").isEmpty());
  }

  @Test
  void aDocumentOutsideTheImagingGroupsIsNotLocked() throws Exception
  {
    String name = checkin("Public");
    // A document in Public is answered with csIpmNotAnImagingDocument and its name.
    DataBinder lock = Host.runService("IPM_LOCK_DOCUMENT", request("alice", "dDocName", name));
    assertTrue(lock.getLocal("StatusMessageKey").contains("csIpmNotAnImagingDocument," + name), lock.getLocal("StatusMessageKey"));
  }
}
