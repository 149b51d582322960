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

  /** Checks a file in as an imaging document of application 1; its dDocName. */
  String checkin(String securityGroup) throws Exception
  {
    File file = new File(dir, "scan.txt");
    Files.writeString(file.toPath(), "scan");
    DataBinder binder = new DataBinder();
    for (String[] kv : new String[][] {{"dDocTitle", "Scan"}, {"dDocType", "IpmDocument"}, {"dSecurityGroup", securityGroup},
      {"xIpmAppId", "1"}, {"primaryFile", "scan.txt"}, {"primaryFile:path", file.getPath()}})
    {
      binder.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", binder);
    return binder.getLocal("dDocName");
  }

  static DataBinder request(String user, String... kv)
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dUser", user);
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
    DataResultSet documents = new DataResultSet(new String[] {"dDocName", "dRevisionID", "IpmDocId"});
    documents.addRow(new Vector<>(Arrays.asList(name, "-1", "1." + name)));
    documents.addRow(new Vector<>(Arrays.asList(name, "x", "1." + name)));
    DataBinder binder = new DataBinder();
    binder.addResultSet("DOCUMENTS", documents);
    Host.runService("IPM_GET_DOCUMENTS", binder);

    ResultSet answer = binder.getResultSet("DOCUMENTS");
    answer.first();
    assertEquals("DOC_INFO_0", answer.getStringValueByName("rsName"));
    ResultSet info = binder.getResultSet("DOC_INFO_0");
    assertEquals("1", info.getStringValueByName("xIpmAppId"));
    assertEquals("1", info.getStringValueByName("IPMSYS_IS_LATEST"));
    assertEquals("sysadmin", info.getStringValueByName("IPMSYS_MODIFIED_BY"));
    assertEquals("1", info.getStringValueByName("IpmDelete"));
    answer.next();
    assertEquals("", answer.getStringValueByName("rsName"));
    assertTrue(answer.getStringValueByName("rsStatusMessage").contains("\"x\""));
  }

  @Test
  void aDocumentLockedByOneUserIsRefusedToAnotherUntilItsOwnerUnlocksIt() throws Exception
  {
    String name = checkin("IPMSYS_APP_1");
    DataBinder lock = Host.runService("IPM_LOCK_DOCUMENT", request("alice", "dDocName", name));
    assertEquals(null, lock.getLocal("StatusCode"), lock.getLocal("StatusMessage"));

    DataBinder other = Host.runService("IPM_LOCK_DOCUMENT", request("bob", "dDocName", name));
    assertEquals("-901", other.getLocal("IpmStatusCode"));
    assertTrue(other.getLocal("StatusMessageKey").contains("csIpmDocumentIsLocked,alice"), other.getLocal("StatusMessageKey"));
    assertEquals("-901", Host.runService("IPM_UNLOCK_DOCUMENT", request("bob", "dDocName", name)).getLocal("IpmStatusCode"));

    Host.runService("IPM_UNLOCK_DOCUMENT", request("alice", "dDocName", name));
    DataBinder relock = Host.runService("IPM_LOCK_DOCUMENT", request("bob", "dDocName", name));
    assertEquals(null, relock.getLocal("StatusCode"), relock.getLocal("StatusMessage"));

    ResultSet history = Host.getWorkspace().createResultSetSQL("SELECT dAction, dUser FROM DocumentHistory ORDER BY dActionDate, dActionMillis");
    StringBuilder actions = new StringBuilder();
    for (boolean more = history.first(); more; more = history.next())
    {
      actions.append(history.getStringValue(0)).append(':').append(history.getStringValue(1)).append(' ');
    }
    assertEquals("Lock:alice Unlock:alice Lock:bob ", actions.toString());
  }

  @Test
  void aDocumentOutsideTheImagingGroupsIsNotLocked() throws Exception
  {
    String name = checkin("Public");
    DataBinder lock = Host.runService("IPM_LOCK_DOCUMENT", request("alice", "dDocName", name));
    assertTrue(lock.getLocal("StatusMessageKey").contains("csIpmNotAnImagingDocument," + name), lock.getLocal("StatusMessageKey"));
  }
}
