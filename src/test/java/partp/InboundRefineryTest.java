package partp;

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

/** Part P: the inbound refinery support (dornenor): providers, resubmits, conversion jobs and their results. */
class InboundRefineryTest
{
  @TempDir
  File dir;

  static DataBinder binder(String... pairs)
  {
    return SmallComponentsTest.binder(pairs);
  }

  @Test
  void changedFieldsResubmitTheConversionAndReturnedJobsAreProcessed() throws Exception
  {
    new File(dir, "data").mkdirs();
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
    Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", update);
    assertEquals("GENWWW", SmallComponentsTest.sql("SELECT dStatus FROM Revisions WHERE dID=1"));
    assertEquals("New", SmallComponentsTest.sql("SELECT dConversionState FROM RefineryJobs WHERE dID=1"));
    // the refinery's result: its conversion data, zipped
    File zip = new File(dir, "job.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("conversion.hda"));
      out.write("@Properties LocalData\ndConvJobID=1\ndDocName=DOC1\ndID=1\n@end\n".getBytes());
    }
    Host.runService("RETIEVE_CONVERTED_WORK", binder("dConvJobID", "1", "downloadzipfile:path", zip.getPath()));
    assertTrue(new File(dir, "data/refinery/convertedjobs/1.hda").isFile());
    Host.runService("CONDITIONALADVANCE_DOCUMENT_STATE", binder("dID", "1"));
    assertEquals("RELEASED", SmallComponentsTest.sql("SELECT dStatus FROM Revisions WHERE dID=1"));
    Host.runService("EXPIRE_JOB", binder("dConvJobID", "1"));
    DataResultSet jobs = (DataResultSet) Host.runService("PREP_CONVERSION_JOBS_TABLE", new DataBinder()).getResultSet("RefineryJobs");
    assertEquals("Expired", jobs.getStringValueByName("dConversionState"));
    DataBinder providers = Host.runService("RETRIEVE_REFINERY_PROVIDER_INFO", new DataBinder());
    assertEquals("ibr1", providers.getResultSet("Providers").getStringValueByName("ProviderName"));
    // a request over JMS needs the broker's address
    zendatra.common.ServiceException e = org.junit.jupiter.api.Assertions.assertThrows(zendatra.common.ServiceException.class,
      () -> Host.fireFilter("submitConversionOverJMS", binder("dConvJobID", "1"), null));
    assertTrue(e.getMessage().contains("csJMSRefineryProviderUrlMissing"));
  }
}
