/*
 * Checks electronic signatures on checked-in revisions. Signing requires either the signer's
 * password or the signing form's own session. Signatures are listed for one revision or across all
 * revisions, and check-in records the file's checksum with its algorithm. Most tests start the
 * host, give jdoe the password secret, check in a file and sign it with ESIG_SIGN_CONTENT. One
 * test defines a user-defined signature field and removes it at the end; the last fires the
 * check-in filters directly.
 */
package esig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class ElectronicSignaturesTest
{
  @TempDir
  File dir;

  @AfterEach
  void clearUsers()
  {
    // Tests set weblogic.users to the pair jdoe/secret, so clearing it keeps one test's users out
    // of the next.
    System.clearProperty("weblogic.users");
  }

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

  /** Adds the user jdoe and checks in the text file PLAN; the check-in's answer. */
  DataBinder checkInPlan() throws Exception
  {
    // jdoe gets role admin at 15 and the full name John Doe, which the signature listing shows
    // later.
    run("ADD_USER", "dName", "jdoe", "dFullName", "John Doe", "AttributeInfo", "role,admin,15");
    File file = new File(dir, "plan.txt");
    Files.writeString(file.toPath(), "the plan");
    return run("CHECKIN_UNIVERSAL", "dDocName", "PLAN", "dDocTitle", "Plan", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "plan.txt", "primaryFile:path", file.getPath());
  }

  @Test
  void aSignatureNeedsTheSignersPasswordAndIsListedWithTheRevision() throws Exception
  {
    Host.start(dir);
    System.setProperty("weblogic.users", "jdoe/secret");
    DataBinder checkin = checkInPlan();
    String dID = checkin.getLocal("dID");
    // the check-in keeps the uploaded file's digest
    assertEquals(java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
      .digest("the plan".getBytes())) + "/SHA-256", checkin.getLocal("xChecksum"));

    DataBinder wrong = run("ESIG_SIGN_CONTENT", "dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName",
      "PLAN", "ESigSignContentDocRevisionID", "1", "ESigSignContentPassword", "guess");
    // A wrong password fails the request with -1 and sets ESigInvalidPassword to 1.
    assertEquals("-1", wrong.getLocal("StatusCode"));
    assertEquals("1", wrong.getLocal("ESigInvalidPassword"));

    DataBinder signed = run("ESIG_SIGN_CONTENT", "dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName",
      "PLAN", "ESigSignContentDocRevisionID", "1", "ESigSignContentPassword", "secret");
    // If the status is not OK, the StatusMessage becomes the failure text.
    assertEquals("OK", signed.getLocal("ESigSignContentStatus"), signed.getLocal("StatusMessage"));

    DataBinder list = run("ESIG_GET_SIGNATURES", "dUser", "jdoe", "ESigViewSignaturesDocID", dID,
      "ESigViewSignaturesDocName", "PLAN", "ESigViewSignaturesRevisionID", "1");
    assertEquals("OK", list.getLocal("ESigViewSignaturesStatus"), list.getLocal("StatusMessage"));
    zendatra.data.ResultSet sigs = list.getResultSet("ESigViewSignaturesResultSet");
    assertTrue(sigs.first());
    assertEquals("John Doe", sigs.getStringValueByName("esigSignerFullName"));
    assertEquals("OK", sigs.getStringValueByName("esigStatus"));
    // Exactly one signature: a first row exists and there is no second.
    assertTrue(!sigs.next());
  }

  @Test
  void aSignatureIsKeptUnderTheSignedRevisionsOwnNameAndRevision() throws Exception
  {
    Host.start(dir);
    System.setProperty("weblogic.users", "jdoe/secret");
    String dID = checkInPlan().getLocal("dID");
    // the name and revision sent with the dID are another document's
    run("ESIG_SIGN_CONTENT", "dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName", "OTHER",
      "ESigSignContentDocRevisionID", "3", "ESigSignContentPassword", "secret");
    DataBinder list = run("ESIG_GET_SIGNATURES", "dUser", "jdoe", "ESigViewSignaturesDocID", dID,
      "ESigViewSignaturesDocName", "PLAN", "ESigViewSignaturesRevisionID", "1");
    // The listing for PLAN at revision 1 is OK, so the signature was stored under the revision
    // that the dID names.
    assertEquals("OK", list.getLocal("ESigViewSignaturesStatus"), list.getLocal("StatusMessage"));
  }

  @Test
  void anOlderRevisionWithoutAChecksumIsListedAgainstItsOwnFile() throws Exception
  {
    Host.start(dir);
    System.setProperty("weblogic.users", "jdoe/secret");
    String dID = checkInPlan().getLocal("dID");
    run("ESIG_SIGN_CONTENT", "dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName", "PLAN",
      "ESigSignContentDocRevisionID", "1", "ESigSignContentPassword", "secret");
    // the first revision keeps no checksum; a second revision holds another file
    Host.getWorkspace().executeSQL("UPDATE DocMeta SET xChecksum = '' WHERE dID = " + dID);
    File file = new File(dir, "plan.txt");
    // Rewriting the same file with other text gives the second revision different content and a
    // different digest.
    Files.writeString(file.toPath(), "the plan, revised");
    String dID2 = run("CHECKIN_UNIVERSAL", "dDocName", "PLAN", "dDocTitle", "Plan", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "plan.txt", "primaryFile:path", file.getPath()).getLocal("dID");
    // The listing starts from the second revision's dID, yet its first row is the signature on
    // revision 1, which must still be OK.
    zendatra.data.ResultSet sigs = run("ESIG_GET_SIGNATURES_ALL_REVISIONS", "dUser", "jdoe", "ESigViewSignaturesDocID", dID2,
      "ESigViewSignaturesDocName", "PLAN", "ESigViewSignaturesRevisionID", "2").getResultSet("ESigViewSignaturesResultSet");
    assertTrue(sigs.first());
    assertEquals("OK", sigs.getStringValueByName("esigStatus"));
  }

  @Test
  void aSigningFormsRequestSignsOnlyWithItsOwnSessionsCookie() throws Exception
  {
    // weblogic.users is not set here; this signing relies on the form's session cookie, not a
    // password.
    Host.start(dir);
    String dID = checkInPlan().getLocal("dID");
    // The sign flags come with no password. The last two entries are isESigSignAction and its
    // value.
    String[] sign = {"dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName", "PLAN",
      "ESigSignContentDocRevisionID", "1", "isESigUIAction", "1", "isESigSignAction", "1"};
    // the form's request without its sign flag, then with a cookie of another session, then its own
    assertEquals("-1", run("ESIG_SIGN_CONTENT", java.util.Arrays.copyOf(sign, sign.length - 2)).getLocal("StatusCode"));
    // Cookie S2 does not match the session id S1, so no signing status is set.
    assertEquals(null, formRequest(sign, "S2").getLocal("ESigSignContentStatus"));
    assertEquals("OK", formRequest(sign, "S1").getLocal("ESigSignContentStatus"));
  }

  /** The signing form's request in the HTTP session S1, with the signing cookie's value. */
  DataBinder formRequest(String[] values, String cookie)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    // A session proxy whose getId answers S1; every other method answers null.
    Object session = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] {javax.servlet.http.HttpSession.class}, (p, m, a) -> m.getName().equals("getId") ? "S1" : null);
    // Backs getAttribute and setAttribute, so a value the service sets on the request can be read
    // back during the same call.
    java.util.Map<Object, Object> attributes = new java.util.HashMap<>();
    // The request proxy answers getCookies with one ESIG-JSESSIONID cookie holding the given
    // value, getSession with the session above, and every other method with null.
    Object request = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] {javax.servlet.http.HttpServletRequest.class}, (p, m, a) ->
        m.getName().equals("getCookies") ? new javax.servlet.http.Cookie[] {new javax.servlet.http.Cookie("ESIG-JSESSIONID", cookie)}
        : m.getName().equals("getSession") ? session
        : m.getName().equals("getAttribute") ? attributes.get(a[0])
        : m.getName().equals("setAttribute") ? attributes.put(a[0], a[1]) : null);
    // The request is wrapped in the host's request context, so the service sees a servlet request
    // with its session and cookies.
    return Host.runService("ESIG_SIGN_CONTENT", b, new zendatra.idcwls.CalvoNorRequestContextWrapper(
      new calvonor.CalvoNorRequest(null, (javax.servlet.ServletRequest) request, null), null));
  }

  @Test
  void aTextFieldTooLongForItsColumnIsCutAtTheColumnsEnd() throws Exception
  {
    Host.start(dir);
    System.setProperty("weblogic.users", "jdoe/secret");
    run("ADD_USER", "dName", "jdoe", "dFullName", "John Doe", "AttributeInfo", "role,admin,15");
    // Defines a single user-defined signature field, Reason, of type TEXT, at index 0.
    run("ESIG_SET_CONFIG", "fieldName_0", "Reason", "displayLabel_0", "Reason", "dataType_0", "TEXT");
    try
    {
      File file = new File(dir, "plan.txt");
      Files.writeString(file.toPath(), "the plan");
      String dID = run("CHECKIN_UNIVERSAL", "dDocName", "PLAN", "dDocTitle", "Plan", "dDocType", "Document",
        "dSecurityGroup", "Public", "primaryFile", "plan.txt", "primaryFile:path", file.getPath()).getLocal("dID");
      run("ESIG_SIGN_CONTENT", "dUser", "jdoe", "ESigSignContentDocID", dID, "ESigSignContentDocName", "PLAN",
        "ESigSignContentDocRevisionID", "1", "ESigSignContentPassword", "secret",
        "esigReason", "Approved: it's the final plan for the year");
      zendatra.data.ResultSet sigs = run("ESIG_GET_SIGNATURES", "dUser", "jdoe", "ESigViewSignaturesDocID", dID,
        "ESigViewSignaturesDocName", "PLAN", "ESigViewSignaturesRevisionID", "1").getResultSet("ESigViewSignaturesResultSet");
      assertTrue(sigs.first());
      zendatra.data.ResultSet fields = run("ESIG_GET_SIGNATURE_DETAILS", "dUser", "jdoe", "ESigSignatureSequence",
        sigs.getStringValueByName("esigSequence")).getResultSet("ESigUserDefinedFieldValues");
      assertTrue(fields.first());
      // the quoted value (its apostrophe doubled) is cut to the column's 30 characters
      assertEquals("Approved: it's the final plan", fields.getStringValue(3));
    }
    finally
    {
      // the table's columns are cached for the life of the server: the field goes again
      run("ESIG_SET_CONFIG");
    }
  }

  @Test
  void aCheckinKeepsItsFilesChecksumWithTheAlgorithm() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("isCheckin", "1");
    b.putLocal("primaryFile:checksum", "abc123");
    // the records component's check-in wants a folder
    b.putLocal("xFolderID", "F1");
    // The filters run on the binder alone, with no service context, validation first and
    // post-validation second, as in a check-in.
    Host.fireFilter("validateCheckinData", b, null);
    Host.fireFilter("postValidateCheckinData", b, null);
    // A new check-in has no signatures yet, and the supplied checksum gains the algorithm suffix
    // /SHA-256.
    assertEquals("0", b.getLocal("xESigHasElectronicSignatures"));
    assertEquals("abc123/SHA-256", b.getLocal("xChecksum"));
  }
}
