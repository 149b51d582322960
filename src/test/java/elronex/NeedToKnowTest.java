/*
 * Checks need-to-know security for a special security group. A configured read script decides who
 * may read the group's documents, and search can return hit-list documents with some fields
 * hidden. start names Public a special group before the host starts. It then sets the read script,
 * adds a clerk and a guest, and checks DOC1 into Public. Three tests build on that state; the last
 * starts the host alone.
 */
package elronex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class NeedToKnowTest
{
  @TempDir
  File dir;

  /**
   * Puts alternating name and value arguments into a new binder's local data and runs the service
   * on it.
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

  /** A search for the documents DOC1 to DOC3 alone. */
  static final String DOCS = "dDocName <matches> `DOC1` <OR> dDocName <matches> `DOC2` <OR> dDocName <matches> `DOC3`";

  /** The special group Public, whose read script admits clerks; alice is a clerk, bob a guest; DOC1 is in Public. */
  void start() throws Exception
  {
    // The configuration file is written before Host.start, so it is in place when the host starts.
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "SpecialAuthGroups=Public\n");
    Host.start(dir);
    // The script sets isNTKReadAccess to 1 only when uRoles contains clerk. With it, alice (a
    // clerk) is admitted and bob (a guest) is not.
    run("UPDATE_NTK_SECURITY_CONFIG_INFO", "isReadSecurity", "1",
      "readSecurityScript", "<$if uRoles like '*clerk*'$><$isNTKReadAccess=1$><$endif$>");
    run("ADD_USER", "dName", "alice", "AttributeInfo", "role,clerk,15");
    run("ADD_USER", "dName", "bob", "AttributeInfo", "role,guest,1");
    File file = new File(dir, "a.txt");
    Files.writeString(file.toPath(), "text");
    run("CHECKIN_UNIVERSAL", "dDocName", "DOC1", "dDocTitle", "T", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "a.txt", "primaryFile:path", file.getPath());
  }

  @Test
  void theReadScriptDecidesAccessToTheSpecialGroupsDocuments() throws Exception
  {
    start();
    DataBinder alice = run("TEST_NTK_SECURITY_CONFIG_INFO", "userName", "alice", "dDocName", "DOC1", "accessLevel", "1");
    // isUseNTKSecurity of 1 shows that the special-group check was applied to DOC1.
    assertEquals("1", alice.getLocal("isUseNTKSecurity"));
    assertEquals("1", alice.getLocal("isAccess"));
    DataBinder bob = run("TEST_NTK_SECURITY_CONFIG_INFO", "userName", "bob", "dDocName", "DOC1", "accessLevel", "1");
    assertEquals("0", bob.getLocal("isAccess"));
  }

  @Test
  void aReadOfTheDocumentFollowsTheReadScript() throws Exception
  {
    start();
    DataBinder doc = run("DOC_INFO_BY_NAME", "dDocName", "DOC1", "dUser", "alice");
    assertEquals("T", doc.getLocal("dDocTitle"));
    // bob is refused both the info and the file of DOC1, each time with a message key that names
    // him.
    assertEquals("!csUserInsufficientAccess,bob", run("DOC_INFO", "dID", doc.getLocal("dID"), "dUser", "bob").getLocal("StatusMessageKey"));
    assertEquals("!csUserInsufficientAccess,bob", run("GET_FILE", "dDocName", "DOC1", "dUser", "bob").getLocal("StatusMessageKey"));
  }

  @Test
  void aSearchShowsTheHitListRolesDocumentsWithTheFieldsTheScriptHides() throws Exception
  {
    start();
    File file = new File(dir, "b.txt");
    Files.writeString(file.toPath(), "plan");
    for (String[] doc : new String[][] {{"DOC2", "Secure"}, {"DOC3", "Other"}})
    {
      run("CHECKIN_UNIVERSAL", "dDocName", doc[0], "dDocTitle", "Plan", "dDocType", "Document", "dSecurityGroup", doc[1],
        "primaryFile", "b.txt", "primaryFile:path", file.getPath());
    }
    // clerk may read Public and hitlist may read Secure. No role here reads Other.
    run("ADD_ROLE", "dRoleName", "clerk", "dGroupName", "Public", "dPrivilege", "1");
    run("ADD_ROLE", "dRoleName", "hitlist", "dGroupName", "Secure", "dPrivilege", "1");
    // without the hit list role alice finds what she may read
    DataResultSet own = (DataResultSet) run("GET_SEARCH_RESULTS", "dUser", "alice", "QueryText", DOCS)
      .getResultSet("SearchResults");
    // Before a hit-list role is configured, only DOC1 comes back, because DOC2 and DOC3 lie in
    // groups that alice's role does not read.
    assertEquals("1 DOC1", own.getNumRows() + " " + own.getStringValueByName("dDocName"));

    run("UPDATE_NTK_HIT_LIST_ROLES_CONFIG_INFO", "queryHitListRole", "hitlist");
    run("UPDATE_NTK_SEARCH_RESULTS_CONFIG_INFO", "hiddenFieldList", "dDocTitle",
      "searchResultsScript", "<$if not securityCheck(1)$><$hideFields=1$><$docInfo:enabled=0$><$endif$>");
    DataBinder b = run("GET_SEARCH_RESULTS", "dUser", "alice", "QueryText", DOCS);
    assertEquals("1", b.getLocal("IsNTKSearchResults"));
    // the groups alice and the hit list role may read, the fields of the role's documents hidden
    DataResultSet rows = (DataResultSet) b.getResultSet("SearchResults");
    // Two rows: DOC1 through alice's own role and DOC2 through the hit-list role. DOC3, in Other,
    // stays out.
    assertEquals(2, rows.getNumRows());
    rows.first();
    assertEquals("DOC1 T 1", rows.getStringValueByName("dDocName") + " " + rows.getStringValueByName("dDocTitle") + " "
      + rows.getStringValueByName("docInfo:enabled"));
    rows.next();
    // DOC2's title is blank and its docInfo:enabled is 0, while DOC1 kept title T and 1.
    assertEquals("DOC2  0", rows.getStringValueByName("dDocName") + " " + rows.getStringValueByName("dDocTitle") + " "
      + rows.getStringValueByName("docInfo:enabled"));
  }

  @Test
  void theLocalValuesAfterEvalHoldTheDisclosureField() throws Exception
  {
    Host.start(dir);
    run("UPDATE_NTK_SECURITY_CONFIG_INFO", "disclosureField", "xComments");
    // The disclosure field stored by the update is returned among this service's local values.
    assertEquals("xComments", run("NTK_SET_LOCAL_VALUES_AFTER_EVAL").getLocal("disclosureField"));
  }
}
