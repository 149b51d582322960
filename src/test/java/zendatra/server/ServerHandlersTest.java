package zendatra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.idcwls.CalvoNorRequestContextWrapper;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

class ServerHandlersTest
{
  @TempDir
  File dir;

  @Test
  void jnlpIsRefusedUnlessUnblockedAndNamesTheRequestedApp() throws Exception
  {
    Host.start(dir);
    DataBinder b = Host.runService("GET_JNLP", new DataBinder());
    assertEquals("!csJNLPUsageBlocked", b.getLocal("StatusMessageKey"));

    SharedObjects.putEnvironmentValue("BlockJNLPUsage", "false");
    SharedObjects.putEnvironmentValue("HttpRelativeWebRoot", "/cs/");
    b = new DataBinder();
    b.putLocal("IdcService", "GET_JNLP");
    Service cxt = Host.createContext(b);
    cxt.setCachedObject("CalvoNorRequestContext",
      new CalvoNorRequestContextWrapper(new Object(), "IdcService=GET_JNLP&App=UserAdmin&x=1"));
    Host.fireFilter("preProcessRequest", b, cxt);
    cxt.m_serviceData = ServiceManager.getService("GET_JNLP");
    cxt.createHandlersForService();
    cxt.initHandlers();
    cxt.doActions();
    boolean hasRequestClass = Thread.currentThread().getContextClassLoader().getResource("calvonor/CalvoNorRequest.class") != null;
    assertEquals(hasRequestClass ? "UserAdmin" : null, b.getLocal("appletAppName"));
  }

  @Test
  void desktopClientRedirectsToTheInstallerOfTheClientsSystem() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("HttpAbsoluteCommonRoot", "http://cs.example/cs/common/");
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.setEnvironmentValue("HTTP_USER_AGENT", "Mozilla/5.0 (Macintosh)");
    b.setEnvironmentValue("HTTP_HOST", "host.example:16200");
    b.putLocal("IS_HTTPS", "0");
    b.putLocal("Action", "Download");
    Host.runService("GET_DESKTOP_CLIENT", b);
    assertEquals("http://host.example:16200/cs/common/wccadmin-installer.dmg", b.getLocal("RedirectUrl"));

    b.putLocal("Action", "Launch");
    b.setEnvironmentValue("HTTP_ACCEPT_LANGUAGE", "de;q=0.9,en-US");
    b.setEnvironmentValue("HTTP_COOKIE", "a=1");
    Host.runService("GET_DESKTOP_CLIENT", b);
    assertEquals("wccadmin://http%3A%2F%2Fhost.example%3A16200/cs/idcplg;a=1;CurrentLanguageId=de;RelativeWebRoot=/cs/",
      b.getLocal("RedirectUrl"));

    b.putLocal("Action", "Other");
    Host.runService("GET_DESKTOP_CLIENT", b);
    assertEquals("!csInvalidInputParam,Action", b.getLocal("StatusMessageKey"));
  }

  @Test
  void profileViewMappingsAreKeptInTheUsersTopicAndSanitizedOnOutput() throws Exception
  {
    Host.start(dir);
    DataBinder profile = new DataBinder();
    profile.putLocal("dpName", "Invoice");
    Host.runService("ADD_DOCPROFILE", profile);
    DataBinder topic = new DataBinder();
    DataResultSet templates = new DataResultSet(new String[] {"listTemplateId", "baseTemplateId"});
    templates.addRow(new java.util.Vector<>(java.util.List.of("T1", "Headline")));
    topic.addResultSet("CustomListTemplates", templates);
    ResourceUtils.serializeDataBinder(dir + "/data/users/profiles/sysadmin", "pne_portal.hda", topic, true, false);

    DataBinder b = new DataBinder();
    b.putLocal("dpName", "Invoice");
    b.putLocal("listTemplateId", "T1");
    Host.runService("ADD_PROFILE_VIEW_MAPPING", b);
    assertNull(b.getLocal("StatusCode"));
    Host.runService("ADD_PROFILE_VIEW_MAPPING", b);
    assertEquals("!csDpNameAlreadyMapped,Invoice,T1", b.getLocal("StatusMessageKey"));

    DataBinder get = new DataBinder();
    get.putLocal("dpName", "Invoice");
    get.putLocal("Unexpected", "x");
    Host.runService("GET_PROFILE_VIEW_MAPPING", get);
    DataResultSet view = (DataResultSet) get.getResultSet("ViewForProfile");
    view.first();
    assertEquals("Headline", view.getStringValueByName("baseTemplateId"));
    assertNull(get.getLocal("Unexpected"));

    DataBinder del = new DataBinder();
    del.putLocal("listTemplateId", "T1");
    Host.runService("DELETE_PROFILE_VIEW_MAPPINGS_FOR_LIST_TEMPLATE", del);
    get = new DataBinder();
    get.putLocal("dpName", "Invoice");
    Host.runService("GET_PROFILE_VIEW_MAPPING", get);
    assertTrue(get.getLocal("StatusMessageKey").startsWith("!csDpProfileDoesNotExist,Invoice"));
  }

  @Test
  void matchingETagAnswersNotModifiedAndBadRangeUnsatisfiable() throws Exception
  {
    Host.start(dir);
    zendatra.host.HostListener.listen(0).stop(0);
    java.io.File file = new java.io.File(dir, "a.txt");
    java.nio.file.Files.writeString(file.toPath(), "0123456789");
    DataBinder in = new DataBinder();
    in.putLocal("primaryFile", "a.txt");
    in.putLocal("primaryFile:path", file.getPath());
    for (String[] kv : new String[][] {{"dDocName", "TAG1"}, {"dDocTitle", "Tag"}, {"dDocType", "Document"},
      {"dSecurityGroup", "Public"}})
    {
      in.putLocal(kv[0], kv[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", in);

    DataBinder get = request(null);
    Host.runService("GET_FILE", get);
    assertTrue(get.getLocal("DownloadFilePath").endsWith("a.txt"));
    String etag = HTTPHeaderValidator.createETag(null, request(null));
    get = request(etag);
    Host.runService("GET_FILE", get);
    assertNull(get.getLocal("DownloadFilePath"));
    assertEquals("HTTP/1.1 304 Not Modified", get.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER"));

    get = request(null);
    get.setEnvironmentValue("HTTP_RANGE", "bytes=5-50");
    get.putLocal("dFileSize", "10");
    Host.runService("GET_FILE", get);
    assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable", get.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER"));
  }

  static DataBinder request(String ifNoneMatch)
  {
    DataBinder b = new DataBinder(new java.util.Properties(SharedObjects.getEnvironment()));
    b.putLocal("dDocName", "TAG1");
    b.putLocal("dID", "1");
    b.setEnvironmentValue("REQUEST_METHOD", "GET");
    if (ifNoneMatch != null)
    {
      b.setEnvironmentValue("HTTP_IF_NONE_MATCH", ifNoneMatch);
    }
    return b;
  }
}
