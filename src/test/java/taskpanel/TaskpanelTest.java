/*
 * Starts the host for each test and checks the task panel's services and script functions. These
 * cover saving and reading a user's home page, the home-page remove option list, loading the task
 * panel editor for a new folio or an existing revision, saving panel updates, splitList, and
 * pushing and popping binders. The run helper turns alternating key/value strings into a binder
 * and returns the binder the service hands back.
 */
package taskpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class TaskpanelTest
{
  @TempDir
  File dir;

  /**
   * An odd count of values throws ArrayIndexOutOfBoundsException at values[i + 1].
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
  void aUsersHomePageIsSavedAndReadBack() throws Exception
  {
    Host.start(dir);
    // saved is 1 here, whereas the remove case in the next test gives 2.
    assertEquals("1", run("SET_USER_HOME_PAGE", "dDocName", "HOME1").getLocal("saved"));
    assertEquals("HOME1", run("GET_USER_HOME_PAGE").getLocal("dDocName"));
  }

  @Test
  void aUserWhoseHomePageIsRemovedKeepsTheDefaultOne() throws Exception
  {
    Host.start(dir);
    // The list offers No, then Yes.
    assertEquals(java.util.Arrays.asList("No", "Yes"),
      run("TASKPANEL_OPTION_LISTS_UPDATE").getOptionList("Users_TaskpanelHomePageRemoveList"));
    // the install added the user field uTaskpanelHomePageRemove to Users
    Host.getWorkspace().executeSQL("INSERT INTO Users (dName, uTaskpanelHomePageRemove) VALUES ('alice', 'Yes')");
    // The inserted user has uTaskpanelHomePageRemove set to Yes, and the save reports 2.
    assertEquals("2", run("SET_USER_HOME_PAGE", "dUser", "alice", "dDocName", "HOME1").getLocal("saved"));
  }

  @Test
  void theTaskPanelEditorLoadsANewFolioOrTheOneOfARevision() throws Exception
  {
    Host.start(dir);
    // With no dID, a new folio is built and its RootNode returned, with no error status.
    DataBinder created = run("EDIT_TASKPANEL");
    assertEquals(null, created.getLocal("StatusCode"), created.getLocal("StatusMessage"));
    assertNotNull(created.getLocal("RootNode"));
    DataBinder folio = run("UPDATE_NEW_FOLIO", "dDocTitle", "Panel", "dDocType", "Document", "dSecurityGroup", "Public");
    // Given the saved folio's dID, the editor loads the same RootNode.
    DataBinder edited = run("EDIT_TASKPANEL", "dID", folio.getLocal("dID"));
    assertEquals(null, edited.getLocal("StatusCode"), edited.getLocal("StatusMessage"));
    assertEquals(folio.getLocal("RootNode"), edited.getLocal("RootNode"));
  }

  /** An update saves the panel's next revision; one that cannot be saved (no revision named) fails the service. */
  @Test
  void anUpdatedPanelIsSavedOrTheServiceFails() throws Exception
  {
    Host.start(dir);
    DataBinder panel = run("EXECUTE_UPDATE_TASKPANEL", "dDocTitle", "Panel", "dDocType", "Document", "dSecurityGroup", "Public");
    // Updating by name and dID saves the next revision, whose dID is one higher.
    DataBinder updated = run("EXECUTE_UPDATE_TASKPANEL", "dDocName", panel.getLocal("dDocName"), "dID", panel.getLocal("dID"));
    assertEquals(null, updated.getLocal("StatusCode"), updated.getLocal("StatusMessage"));
    assertEquals(Integer.parseInt(panel.getLocal("dID")) + 1, Integer.parseInt(updated.getLocal("dID")));
    // GHOST1 names no revision, and the failure shows up in Host.m_responseError rather than in a
    // returned status.
    run("EXECUTE_UPDATE_TASKPANEL", "dDocName", "GHOST1");
    assertNotNull(Host.m_responseError.get());
  }

  /** splitList leaves out a pair without its comma, and the script goes on. */
  @Test
  void splitListLeavesOutAPairWithoutAComma() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    // The list splits into pairs on ':' and each pair on ','. b has no comma and is left out, so
    // a,1 and c,2 give two rows.
    Host.evalScript("splitList", java.util.Arrays.asList("a,1:b:c,2", "Pairs"), b);
    assertEquals(2, ((zendatra.data.DataResultSet) b.getResultSet("Pairs")).getNumRows());
  }

  /** popBinder keeps the values setBinderPreservation's second argument names and the result sets its third names. */
  @Test
  void popBinderKeepsTheValuesAndResultSetsSetBinderPreservationNames() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    zendatra.server.Service cxt = Host.createContext(b);
    // pushBinder is given a one-slot argument array that holds null.
    Host.evalFunction("pushBinder", new Object[1], cxt);
    b.putLocal("kept", "1");
    b.addResultSet("Kept", new zendatra.data.DataResultSet(new String[] {"a"}));
    // The second argument names the local kept, and the third names the result set Kept.
    Host.evalFunction("setBinderPreservation", new Object[] {"", "kept", "Kept", null}, cxt);
    // After the pop, both the local and the result set are still in b.
    Host.evalFunction("popBinder", new Object[1], cxt);
    assertEquals("1", b.getLocal("kept"));
    assertNotNull(b.getResultSet("Kept"));
  }
}
