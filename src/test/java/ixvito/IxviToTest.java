/*
 * Runs the crawler-facing component on one server started once for the whole class. The tests
 * cover security services for attributes and authentication, a full export and the feeds the
 * crawler lists, an export cancelled after its first feed, and status feeds that clean up a feed
 * or mark a source corrupt. They also cover incremental feeds from a check-in and the publish
 * report. Documents and feed files written by one test stay on the shared server and its directory
 * for the tests after it. binder builds request locals and value reads a name, value pair from a
 * result set.
 */
package ixvito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class IxviToTest
{
  // the component keeps its configuration and feed location for the life of the server: one server for the tests
  @TempDir
  static File dir;

  @BeforeAll
  static void start() throws Exception
  {
    // Runs once before all tests, which is why dir is static.
    Host.start(dir);
  }

  /**
   * Reads its arguments as name, value pairs into locals. An odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  static DataBinder binder(String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  /**
   * Scans the named result set's rows in order and returns column 1 of the first row whose column
   * 0 equals name. It returns null when no row matches or the set is empty.
   */
  static String value(DataBinder b, String rs, String name)
  {
    DataResultSet values = (DataResultSet) b.getResultSet(rs);
    for (boolean more = values.first(); more; more = values.next())
    {
      if (values.getStringValue(0).equals(name))
      {
        return values.getStringValue(1);
      }
    }
    return null;
  }

  /** The crawler's security services: a user's attributes for the admin, a user's authentication. */
  @Test
  void crawlerSecurityServicesAnswerAttributesAndAuthentication() throws Exception
  {
    DataBinder b = Host.runService("SES_GET_USER_ATTRIBUTES",
      binder("adminname", "sysadmin", "adminpassword", "x", "username", "sysadmin", "attribute", "collab"));
    // The collab value is a comma list that starts with the user's own entry and includes the
    // admin role.
    String collab = value(b, "securityValues", "attributeValue");
    assertTrue(collab.startsWith("user:sysadmin,idcnull") && collab.contains(",idcall,role:admin"), collab);
    b = Host.runService("SES_GET_USER_ATTRIBUTES", binder("adminname", "sysadmin", "adminpassword", "x", "username",
      "sysadmin", "attribute", "color"));
    // An unsupported attribute is reported as StatusCode -1 inside the result set, not in the
    // locals.
    assertEquals("-1", value(b, "securityValues", "StatusCode"));
    b = Host.runService("SES_AUTHENTICATE", binder("adminname", "sysadmin", "adminpassword", "x", "username", "nobody",
      "password", "y"));
    // An unknown user is not validated.
    assertEquals("false", value(b, "securityValues", "validated"));
    Host.runService("ADD_USER", binder("dName", "crawler"));
    b = Host.runService("SES_AUTHENTICATE", binder("adminname", "sysadmin", "adminpassword", "x", "username", "crawler",
      "password", "y"));
    // With the user now added, the same request validates.
    assertEquals("true", value(b, "securityValues", "validated"));
    // without the admin's credentials the crawler is refused
    b = Host.runService("SES_AUTHENTICATE", binder("username", "sysadmin", "password", "y"));
    assertEquals("-1", value(b, "securityValues", "StatusCode"));
    // and so is a user whose role only has admin in its name
    Host.runService("ADD_USER", binder("dName", "docadmin", "AttributeInfo", "role,docadmin,15"));
    // A user whose role is not admin cannot act as the admin caller, so the request is refused.
    b = Host.runService("SES_AUTHENTICATE", binder("adminname", "docadmin", "adminpassword", "x", "username", "crawler",
      "password", "y"));
    assertEquals("-1", value(b, "securityValues", "StatusCode"));
  }

  /** The export writes the released documents into a data feed that the control feed lists and the crawler downloads. */
  @Test
  void exportWritesFeedsThatTheCrawlerDownloadsAndTheScheduledEventCleansUp() throws Exception
  {
    File file = new File(dir, "hello.txt");
    Files.writeString(file.toPath(), "hello");
    Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "DOC1", "dDocTitle", "Hello", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "hello.txt", "primaryFile:path", file.getPath()));
    // StatusCode 0 means the export was accepted.
    assertEquals("0", Host.runService("EXPORT_CONTENT", binder("snapshotSource", "all")).getLocal("StatusCode"));
    // Polls up to 100 times, 100 ms apart (about 10 seconds), until progress reports 100. If it
    // never does, the loop just falls through.
    for (int i = 0; i < 100 && !"100".equals(Host.runService("REPORT_PROGRESS", binder()).getLocal("progress")); i++)
    {
      Thread.sleep(100);
    }
    DataBinder b = Host.runService("SES_CRAWLER_DOWNLOAD_CONTROL", binder("adminname", "sysadmin", "adminpassword", "x",
      "source", "default"));
    DataResultSet feeds = (DataResultSet) b.getResultSet("feeds");
    // the full export's feed, beside the incremental feeds of the check-ins
    String feed = null;
    // Keeps the last listed feed whose text declares a full feed. If none does, feed stays null
    // and the file read below fails.
    for (boolean more = feeds.first(); more; more = feeds.next())
    {
      // Feed names in the control feed are relative to the source's directory.
      String text = Files.readString(new File(dir, "data/ixvito/datafeeds/default/" + feeds.getStringValue(0)).toPath());
      feed = text.contains("<feedType>full</feedType>") ? feeds.getStringValue(0) : feed;
    }
    File feedFile = new File(dir, "data/ixvito/datafeeds/default/" + feed);
    assertTrue(Files.readString(feedFile.toPath()).contains("<docName>DOC1</docName>"));

    // the crawler reports the feed processed; the scheduled event then removes it
    Host.runService("PROCESS_STATUS", binder("statusFeed", "<rss><channel><link>" + feed
      + "</link><channelDesc><sourceName>default</sourceName><feedType>status</feedType></channelDesc></channel></rss>"));
    // The cleanup event removes feeds that a status feed has reported processed.
    Host.fireScheduledEvent("CleanupFeeds");
    assertFalse(feedFile.exists());
  }

  /** An export cancelled after its first feed (one item a feed) deletes the item and feed files it wrote. */
  @Test
  void aCancelledExportDeletesTheFilesItWrote() throws Exception
  {
    for (String name : new String[] { "CANCEL1", "CANCEL2" })
    {
      File file = new File(dir, name + ".txt");
      Files.writeString(file.toPath(), name);
      Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", name, "dDocTitle", name, "dDocType", "Document",
        "dSecurityGroup", "Public", "primaryFile", file.getName(), "primaryFile:path", file.getPath()));
    }
    Host.runService("REPORT_PROGRESS", binder());
    // Feeds of the default source are written under the component's feed location.
    File feeds = new File(IxviToUtils.m_feedLoc, "default");
    java.util.List<java.nio.file.Path> before;
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(feeds.toPath()))
    {
      // A snapshot of the files taken before the export, to compare with afterwards.
      before = files.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList());
    }
    IxviToThread export = new IxviToThread()
    {
      // Counts getNextBatch calls on this instance.
      int m_batches;

      @Override
      protected zendatra.data.ResultSet getNextBatch(int dRevClassID, int numItems)
        throws zendatra.data.DataException, zendatra.common.ServiceException
      {
        // The second request comes after the first feed is written, since a feed holds one item.
        // Cancelling there leaves files for the export to delete.
        if (++m_batches == 2)
        {
          cancel();
        }
        // The batch is still returned, so the export itself has to notice the cancellation.
        return super.getNextBatch(dRevClassID, numItems);
      }
    };
    DataBinder request = binder();
    export.init(Host.getWorkspace(), Host.createContext(request), "default", true);
    // Set after init, giving one item a feed.
    export.m_maxItemsPerFeed = 1;
    // Called directly rather than started as a thread, so the export has finished before the check
    // below.
    export.executeAction();
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(feeds.toPath()))
    {
      // The same files remain as before, so nothing the export wrote is left behind.
      assertEquals(before, files.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList()));
    }
  }

  /** A status feed that reports an error of the source itself, not of an item: the error view shows the source corrupt. */
  @Test
  void aSourceTheCrawlerReportsInErrorIsShownCorrupt() throws Exception
  {
    // A feedType of Error, with an item that describes the source's own error.
    Host.runService("PROCESS_STATUS", binder("statusFeed", "<rss><channel><link>status1.xml</link><channelDesc><sourceName>"
      + "default</sourceName><feedType>Error</feedType></channelDesc><item><link>feed</link><description>Feed unreadable"
      + "</description></item></channel></rss>"));
    DataBinder b = Host.runService("VIEW_ERRORS", binder("selectedSource", "default"));
    assertEquals("true", b.getLocal("sourceCorrupt"));
    assertEquals("Feed unreadable", b.getLocal("sourceCorruptError"));
  }

  /** A document checked in after the export reaches an incremental feed: the indexer's events of its release. */
  @Test
  void aCheckedInDocumentReachesAnIncrementalFeed() throws Exception
  {
    File file = new File(dir, "memo.txt");
    Files.writeString(file.toPath(), "memo");
    Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "MEMO2", "dDocTitle", "Memo", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "memo.txt", "primaryFile:path", file.getPath()));
    // Lists every feed of the default source, including any written by earlier tests.
    DataResultSet feeds = (DataResultSet) Host.runService("SES_CRAWLER_DOWNLOAD_CONTROL", binder("adminname", "sysadmin",
      "adminpassword", "x", "source", "default")).getResultSet("feeds");
    String found = "";
    for (boolean more = feeds.first(); more; more = feeds.next())
    {
      // Concatenates all feed texts, so the match below can find the item in any of them.
      found += Files.readString(new File(dir, "data/ixvito/datafeeds/default/" + feeds.getStringValue(0)).toPath());
    }
    // (?s) lets the dots span line breaks. The item's link ends in the lowercased document name,
    // memo2.txt.
    assertTrue(found.matches("(?s).*<feedType>incremental</feedType><item><link>[^<]*memo2.txt</link>.*<docName>MEMO2<.*"), found);
  }

  /** The publish report lists each site's web feed item. */
  @Test
  void publishReportListsTheSites() throws Exception
  {
    File project = new File(dir, "proj1.xml");
    // A site project with siteId site1 and one section.
    Files.writeString(project.toPath(), "<project xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
      + " xsi:noNamespaceSchemaLocation=\"http://www.miredex.com/jalvivex/ss_project_schema.xsd\" siteId=\"site1\">"
      + "<section nodeId=\"1\" label=\"Home\" active=\"TRUE\" urlDirName=\"home\"/></project>");
    // xWebsiteObjectType Project marks the document as a site project for the report.
    Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "PROJ1", "dDocTitle", "Site", "dDocType", "Document",
      "dSecurityGroup", "Public", "xWebsiteObjectType", "Project", "primaryFile", "proj1.xml", "primaryFile:path", project.getPath()));
    String feeds = Host.runService("GET_PUBLISH_REPORT", binder()).getLocal("webFeeds");
    assertTrue(feeds.contains("<siteId>site1</siteId>"), feeds);
  }
}
