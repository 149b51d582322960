/*
 * Exercises the inbound refinery support on a host over a temporary directory. Before start, the
 * test writes either a providers file or a JMS config. A document is checked in, and
 * CONDITIONALADVANCE_DOCUMENT_STATE submits or resubmits its conversion. A zip whose
 * conversion.hda names the job plays the refinery's returned package. Job states are read back
 * from RefineryJobs with SmallComponentsTest.sql, and the JMS tests share an in-JVM ActiveMQ
 * broker between the host and the test through one url.
 */
package smallcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

/** The inbound refinery support (dornenor): providers, resubmits, conversion jobs and their results. */
class InboundRefineryTest
{
  @TempDir
  File dir;

  /**
   * Delegates to the shared helper, which takes alternating key and value pairs.
   */
  static DataBinder binder(String... pairs)
  {
    return SmallComponentsTest.binder(pairs);
  }

  @Test
  void changedFieldsResubmitTheConversionAndReturnedJobsAreProcessed() throws Exception
  {
    new File(dir, "data").mkdirs();
    // One provider, ibr1, flagged as a refinery, written before start so the start can set
    // HasInboundRefineryProvider.
    Files.write(new File(dir, "data/providers.hda").toPath(), ("@Properties LocalData\n@end\n@ResultSet Providers\n3\n"
      + "pName\nProviderType\nIsRefinery\nibr1\noutgoing\n1\n@end\n").getBytes());
    Host.start(dir);
    assertEquals("1", SharedObjects.getEnvironmentValue("HasInboundRefineryProvider"));
    File file = new File(dir, "a.txt");
    Files.write(file.toPath(), "a".getBytes());
    Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "DOC1", "dDocTitle", "A", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "a.txt", "primaryFile:path", file.getPath()));
    // a new document type asks for the conversion again
    DataBinder update = Host.runService("UPDATE_DOCINFO", binder("dID", "1", "dDocType", "Drawing"));
    assertEquals("1", update.getLocal("doUpdateResubmit"));
    // Reusing the update's binder carries doUpdateResubmit into the advance, which puts the
    // revision in GENWWW and a New job in RefineryJobs.
    Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", update);
    assertEquals("GENWWW", SmallComponentsTest.sql("SELECT dStatus FROM Revisions WHERE dID=1"));
    assertEquals("New", SmallComponentsTest.sql("SELECT dConversionState FROM RefineryJobs WHERE dID=1"));
    // the refinery's result: its conversion data, zipped
    File zip = new File(dir, "job.zip");
    // Closing the stream in try-with-resources writes the zip's central directory, so the service
    // can read a complete archive.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("conversion.hda"));
      out.write("@Properties LocalData\ndConvJobID=1\ndDocName=DOC1\ndID=1\n@end\n".getBytes());
    }
    // The retrieve service stores the job's hda under data/refinery/convertedjobs, named by the
    // job ID.
    Host.runService("RETIEVE_CONVERTED_WORK", binder("dConvJobID", "1", "downloadzipfile:path", zip.getPath()));
    assertTrue(new File(dir, "data/refinery/convertedjobs/1.hda").isFile());
    // With the converted job stored, the next advance releases the revision.
    Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", binder("dID", "1"));
    assertEquals("RELEASED", SmallComponentsTest.sql("SELECT dStatus FROM Revisions WHERE dID=1"));
    Host.runService("EXPIRE_JOB", binder("dConvJobID", "1"));
    DataResultSet jobs = (DataResultSet) Host.runService("PREP_CONVERSION_JOBS_TABLE", new DataBinder()).getResultSet("RefineryJobs");
    assertEquals("Expired", jobs.getStringValueByName("dConversionState"));
    DataBinder providers = Host.runService("RETRIEVE_REFINERY_PROVIDER_INFO", new DataBinder());
    // The provider file's pName is reported under ProviderName.
    assertEquals("ibr1", providers.getResultSet("Providers").getStringValueByName("ProviderName"));
    // a request over JMS needs the broker's address
    zendatra.common.ServiceException e = org.junit.jupiter.api.Assertions.assertThrows(zendatra.common.ServiceException.class,
      () -> Host.fireFilter("submitConversionOverJMS", binder("dConvJobID", "1"), null));
    assertTrue(e.getMessage().contains("csJMSRefineryProviderUrlMissing"));
  }

  /** A conversion response over JMS is signed off to the refinery's request queue as the map message its request bean reads. */
  @Test
  void aJobProcessedOverJmsIsSignedOffToTheRefinery() throws Exception
  {
    // ActiveMQ's vm transport starts a broker inside this JVM on first connect, with no
    // persistence and no JMX, so the host and the test talk through it.
    String url = "vm://signoff?broker.persistent=false&broker.useJmx=false";
    new File(dir, "config").mkdirs();
    Files.write(new File(dir, "config/config.cfg").toPath(), ("EnableIBROverJMS=1\nIBRJmsProviderUrl=" + url + "\n").getBytes());
    Host.start(dir);
    File file = new File(dir, "a.txt");
    Files.write(file.toPath(), "a".getBytes());
    String dID = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "DOC1", "dDocTitle", "A", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "a.txt", "primaryFile:path", file.getPath())).getLocal("dID");
    // A forced resubmit creates a job and returns its ID for the package below.
    String job = Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", binder("dID", dID, "doUpdateResubmit", "1")).getLocal("dConvJobID");
    File zip = new File(dir, "job.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("conversion.hda"));
      out.write(("@Properties LocalData\ndConvJobID=" + job + "\ndDocName=DOC1\ndID=" + dID + "\n@end\n").getBytes());
    }
    // Closing the connection in try-with-resources also closes its session and consumer.
    try (javax.jms.Connection connection = new org.apache.activemq.ActiveMQConnectionFactory(url).createConnection())
    {
      // JMS delivers nothing to the consumer until the connection is started.
      connection.start();
      javax.jms.MessageConsumer requests = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
        .createConsumer(new org.apache.activemq.command.ActiveMQQueue("jms/cs/IBRRequestQueue"));
      // requestData is hda text carrying the agent name, the job ID and the package path.
      Host.runService("PROCESS_CONVERSION_RESPONSE", binder("requestData", "@Properties LocalData\nAgent_Name=agent1\ndConvJobID="
        + job + "\ndownloadzipfile:path=" + zip.getPath() + "\n@end\n"));
      // receive waits up to ten seconds and returns null on timeout, which then fails the test on
      // the next line.
      javax.jms.MapMessage signOff = (javax.jms.MapMessage) requests.receive(10000);
      assertEquals("SIGN_OFF_COMPLETED_JOB_OVER_JMS", signOff.getStringProperty("IdcService"));
      String requestData = signOff.getStringProperty("requestData");
      assertTrue(requestData.contains("Agent_Name=agent1") && requestData.contains("dConvJobID=" + job), requestData);
    }
  }

  /** A returned package that can't be read fails its job and the request, rather than leaving the job in Processing. */
  @Test
  void aJobWhosePackageCannotBeReadFails() throws Exception
  {
    String url = "vm://badpackage?broker.persistent=false&broker.useJmx=false";
    new File(dir, "config").mkdirs();
    Files.write(new File(dir, "config/config.cfg").toPath(), ("EnableIBROverJMS=1\nIBRJmsProviderUrl=" + url + "\n").getBytes());
    Host.start(dir);
    File file = new File(dir, "a.txt");
    Files.write(file.toPath(), "a".getBytes());
    String dID = Host.runService("CHECKIN_UNIVERSAL", binder("dDocName", "DOC1", "dDocTitle", "A", "dDocType", "Document",
      "dSecurityGroup", "Public", "primaryFile", "a.txt", "primaryFile:path", file.getPath())).getLocal("dID");
    String job = Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", binder("dID", dID, "doUpdateResubmit", "1")).getLocal("dConvJobID");
    // a package without its conversion.hda
    File zip = new File(dir, "job.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      // The only entry is a.txt, so the package has no conversion.hda to read.
      out.putNextEntry(new ZipEntry("a.txt"));
      out.write("a".getBytes());
    }
    DataBinder response = Host.runService("PROCESS_CONVERSION_RESPONSE", binder("requestData", "@Properties LocalData\nAgent_Name=agent1\ndConvJobID="
      + job + "\ndownloadzipfile:path=" + zip.getPath() + "\n@end\n"));
    // Both the request and the job fail: StatusCode -1 here, and the job is marked Failed in
    // RefineryJobs.
    assertEquals("-1", response.getLocal("StatusCode"));
    assertEquals("Failed", SmallComponentsTest.sql("SELECT dConversionState FROM RefineryJobs WHERE dConvJobID=" + job));
  }
}
