/*
 * Exercises the link manager through the host's services. Each test starts a host on a fresh
 * temporary folder and checks documents in with CHECKIN_UNIVERSAL. It then has
 * ADD_MANAGED_DOCLINKS extract an HTML page's links and inspects what was stored through
 * LINK_SEARCH, SQL on ManagedLinks, the isReferenced script function and the delete services. The
 * checkin helpers write each file's text into the folder and return the new revision's dID, which
 * the later requests send on.
 */
package linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;

class LinkManagerTest
{
  /**
   * JUnit gives each test method its own new directory, and every test starts the host on it.
   */
  @TempDir
  File dir;

  @Test
  void aPagesLinksAreExtractedStoredAndSearched() throws Exception
  {
    Host.start(dir);
    // PLAN is checked in first so the page's links point at a document that exists, which is why
    // they are later expected to be valid (Y).
    checkin("PLAN", "plan.txt", "plan");
    File page = new File(dir, "page.htm");
    // The page holds two internal links to PLAN (one by web path, one by GET_FILE with dDocName)
    // and the same external URL twice (once as an upper-case tag with single quotes), so the
    // search is expected to return three rows, not four.
    Files.writeString(page.toPath(), "<html><body><a href=\"/cs/groups/public/documents/document/plan.txt\">plan</a>"
      + " <a href=\"/cs/idcplg?IdcService=GET_FILE&dDocName=PLAN\">get</a> <A HREF='http://example.com/x'>out</A> <a href=\"http://example.com/x\">again</a> <p>no link</p></body></html>");
    DataBinder checkin = new DataBinder();
    for (String[] kv : new String[][] {{"dDocName", "PAGE"}, {"dDocTitle", "Page"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}, {"primaryFile", "page.htm"}, {"primaryFile:path", page.getPath()}})
    {
      checkin.putLocal(kv[0], kv[1]);
    }
    // The new revision's dID is what ADD_MANAGED_DOCLINKS is told to read links from.
    String dID = Host.runService("CHECKIN_UNIVERSAL", checkin).getLocal("dID");

    // a request's binder reads the server's settings (HttpWebRoot, the web layout links' prefix)
    DataBinder add = new DataBinder(zendatra.shared.SharedObjects.getEnvironment());
    add.putLocal("dID", dID);
    add.putLocal("dDocName", "PAGE");
    add.putLocal("dFormat", "text/html");
    Host.runService("ADD_MANAGED_DOCLINKS", add);
    // No StatusCode means the service succeeded; the StatusMessage is only the assertion's failure
    // text.
    assertNull(add.getLocal("StatusCode"), add.getLocal("StatusMessage"));

    DataBinder search = new DataBinder();
    ResultSet links = Host.runService("LINK_SEARCH", search).getResultSet("LinkResults");
    Set<String> found = new HashSet<>();
    // first() is false on an empty result, so the loop then adds nothing; each row becomes "type
    // url resource state".
    for (boolean more = links.first(); more; more = links.next())
    {
      found.add(links.getStringValueByName("dLkType") + " " + links.getStringValueByName("dLkOriginalUrl") + " "
        + links.getStringValueByName("dLkResource") + " " + links.getStringValueByName("dLkState"));
    }
    // a link found twice is kept once; a web layout link's resource is the document its path names; a link to a
    // document that exists is valid (Y)
    assertEquals(new HashSet<>(Arrays.asList("internal /cs/groups/public/documents/document/plan.txt plan Y",
      "internal /cs/idcplg?IdcService=GET_FILE&dDocName=PLAN plan Y", "external http://example.com/x  Y")), found);

    // the document a link points to is referenced, the one that holds it is not
    assertEquals("1", String.valueOf(Host.evalScript("isReferenced", Arrays.asList("PLAN"), new DataBinder())));
    // PAGE holds the links but nothing links to it, so it is not referenced.
    assertEquals("0", String.valueOf(Host.evalScript("isReferenced", Arrays.asList("PAGE"), new DataBinder())));

    // the background refresh decodes the links again: it keeps them, updated
    String updated = "SELECT COUNT(*) FROM ManagedLinks WHERE dLkCycle IS NULL AND dLkUpdateTs > '"
      + Host.getWorkspace().createResultSetSQL("SELECT MAX(dLkUpdateTs) FROM ManagedLinks").getStringValue(0) + "'";
    // The short sleep lets refreshed timestamps come out strictly later than the captured maximum.
    Thread.sleep(10);
    DataBinder refresh = Host.runService("LINK_REFRESH", new DataBinder());
    assertNull(refresh.getLocal("StatusMessage"));
    // The refresh is polled for up to 50 times 100 ms, about five seconds, until all three links
    // carry a newer timestamp.
    for (int i = 0; i < 50 && !"3".equals(Host.getWorkspace().createResultSetSQL(updated).getStringValue(0)); i++)
    {
      Thread.sleep(100);
    }
    assertEquals("3", Host.getWorkspace().createResultSetSQL(updated).getStringValue(0));
  }

  @Test
  void aDocumentOthersLinkToIsNotDeleted() throws Exception
  {
    Host.start(dir);
    // PLAN's dID is kept because two of the delete requests send it.
    String plan = checkin("PLAN", "plan.txt", "plan");
    DataBinder add = new DataBinder(zendatra.shared.SharedObjects.getEnvironment());
    add.putLocal("dID", checkin("PAGE", "page.htm", "<html><body><a href=\"/cs/groups/public/documents/document/plan.txt\">plan</a></body></html>"));
    add.putLocal("dDocName", "PAGE");
    add.putLocal("dFormat", "text/html");
    Host.runService("ADD_MANAGED_DOCLINKS", add);
    DataBinder user = new DataBinder();
    user.putLocal("dName", "jdoe");
    // jdoe gets the contributor role, which the existing comment below relies on being no
    // administrator role.
    user.putLocal("AttributeInfo", "role,contributor,15");
    Host.runService("ADD_USER", user);
    // a user who is no administrator may delete neither the linked document nor its revision; the page that links goes
    for (String[] request : new String[][] {{"DELETE_DOC", plan}, {"DELETE_REV", plan}, {"DELETE_DOC", add.getLocal("dID")}})
    {
      DataBinder delete = new DataBinder();
      delete.putLocal("dUser", "jdoe");
      delete.putLocal("dID", request[1]);
      Host.runService(request[0], delete);
      // Both requests on PLAN's dID expect the message "csLkDocIsReferenced PLAN"; deleting the
      // page expects no message.
      assertEquals(request[1].equals(plan) ? "csLkDocIsReferenced PLAN" : null, delete.getLocal("StatusMessage"));
    }
    // One revision is left across both names: PLAN survives, PAGE is gone.
    assertEquals("1", Host.getWorkspace().createResultSetSQL("SELECT COUNT(*) FROM Revisions WHERE dDocName IN ('PLAN', 'PAGE')").getStringValue(0));
  }

  /** A link to the site root is stored, and so are the links after it. */
  @Test
  void aLinkToTheSiteRootKeepsTheLinksAfterIt() throws Exception
  {
    Host.start(dir);
    DataBinder add = new DataBinder(zendatra.shared.SharedObjects.getEnvironment());
    add.putLocal("dID", checkin("HOME", "home.htm", "<html><body><a href=\"http://localhost\">home</a> <a href=\"http://example.com/x\">out</a></body></html>"));
    add.putLocal("dDocName", "HOME");
    add.putLocal("dFormat", "text/html");
    Host.runService("ADD_MANAGED_DOCLINKS", add);
    // Two rows means the site-root link was stored and the scan went on to the external link after
    // it.
    assertEquals("2", Host.getWorkspace().createResultSetSQL("SELECT COUNT(*) FROM ManagedLinks").getStringValue(0));
  }

  /** A link's document is checked for the user who asks for the link, not the document the request names. */
  @Test
  void aLinkToADocumentTheUserMayNotReadIsRefused() throws Exception
  {
    Host.start(dir);
    checkin("PLAN", "plan.txt", "plan");
    // SECRET goes into the Secure group, which the reader role created below never gets.
    checkin("SECRET", "secret.txt", "secret", "Secure");
    DataBinder role = new DataBinder();
    role.putLocal("dRoleName", "reader");
    role.putLocal("dGroupName", "Public");
    role.putLocal("dPrivilege", "1");
    Host.runService("ADD_ROLE", role);
    DataBinder user = new DataBinder();
    user.putLocal("dName", "jdoe");
    user.putLocal("AttributeInfo", "role,reader,1");
    Host.runService("ADD_USER", user);
    // jdoe reads the plan, which links to the secret document and to itself
    for (String target : new String[] {"SECRET", "PLAN"})
    {
      DataBinder check = new DataBinder();
      check.putLocal("dUser", "jdoe");
      check.putLocal("dDocName", "PLAN");
      // LinkInfo carries one target dDocName per row; the binder's dDocName stays PLAN, the
      // document jdoe asks from.
      zendatra.data.DataResultSet info = new zendatra.data.DataResultSet(new String[] {"dDocName"});
      info.addRow(new java.util.Vector<>(Arrays.asList(target)));
      check.addResultSet("LinkInfo", info);
      Host.runService("LINK_CHECK_DOC_ACCESS", check);
      // Only the SECRET target is refused; jdoe may read PLAN, so its own link passes.
      assertEquals(target.equals("SECRET") ? "csUserInsufficientAccess jdoe" : null, check.getLocal("StatusMessage"));
    }
  }

  String checkin(String name, String file, String text) throws Exception
  {
    // Documents default to the Public security group.
    return checkin(name, file, text, "Public");
  }

  String checkin(String name, String file, String text, String group) throws Exception
  {
    // The text is written into the test's folder and primaryFile:path points the check-in at it;
    // the returned value is the new dID.
    File path = new File(dir, file);
    Files.writeString(path.toPath(), text);
    DataBinder checkin = new DataBinder();
    for (String[] kv : new String[][] {{"dDocName", name}, {"dDocTitle", name}, {"dDocType", "Document"},
      {"dSecurityGroup", group}, {"primaryFile", file}, {"primaryFile:path", path.getPath()}})
    {
      checkin.putLocal(kv[0], kv[1]);
    }
    return Host.runService("CHECKIN_UNIVERSAL", checkin).getLocal("dID");
  }
}
