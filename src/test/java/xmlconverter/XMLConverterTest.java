/*
 * Checks how the converter's install changes configuration and how the
 * alterRefineryPreConversionPackage filter fills in a conversion job. A host is started in a fresh
 * directory before each test. The package test seeds a stylesheet revision and its web file, then
 * fires the filter twice. The first time a context carries a file list for the filter to fill. The
 * second time there is no context, so the result is read from the zip named by ConversionPackage.
 */
package xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

/** The XML converter's side in the content server: its install and the job package it prepares. */
class XMLConverterTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  @Test
  void installRaisesAdditionalRenditionsToTwo() throws Exception
  {
    // After a plain start the install has set 2. Restarting with config.cfg saying 3 shows that a
    // configured value wins over the install's.
    assertEquals("2", SharedObjects.getEnvironmentValue("NumAdditionalRenditions"));
    new File(dir, "config").mkdirs();
    Files.write(new File(dir, "config/config.cfg").toPath(), "NumAdditionalRenditions=3\n".getBytes());
    Host.start(dir);
    assertEquals("3", SharedObjects.getEnvironmentValue("NumAdditionalRenditions"));
  }

  /** The package of a document of type Invoice takes the web-viewable of the item Invoice.xsl. */
  @Test
  void packageGetsTheSchemaDirAndTheTypesXsl() throws Exception
  {
    SharedObjects.putEnvironmentValue("XMLConverterSchemaDir", "http://cs/schema");
    // The stylesheet's item name is the document type plus .xsl, here Invoice.xsl. Its web file is
    // written below under the lower-cased group, type and name, where the filter is expected to
    // find it.
    Host.getWorkspace().executeSQL("INSERT INTO Revisions (dID, dDocName, dDocType, dSecurityGroup, dRevisionID)"
      + " VALUES (15, 'Invoice.xsl', 'Stylesheet', 'Public', 1)");
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID) VALUES (15)");
    File xsl = new File(dir, "weblayout/groups/public/documents/stylesheet/invoice.xsl");
    xsl.getParentFile().mkdirs();
    Files.write(xsl.toPath(), "<xsl:stylesheet/>".getBytes());
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("dDocName", "INV1");
    binder.putLocal("dDocType", "Invoice");
    binder.putLocal("dConversion", "XSLTransform");
    binder.putLocal("dSecurityGroup", "Public");
    binder.putLocal("xPartitionId", "");
    Service cxt = Host.createContext(binder);
    DataResultSet fileSet = new DataResultSet(new String[] {"name", "path"});
    // The filter takes its file list from the cached parameters array. fileSet is that array's
    // only element, and a row of name and path is expected for each file added.
    cxt.setCachedObject("alterRefineryPreConversionPackage:parameters", new Object[] {fileSet});
    Host.fireFilter("alterRefineryPreConversionPackage", binder, cxt);
    assertEquals("http://cs/schema/", binder.getLocal("SchemaUrlDir"));
    assertEquals("groups/public/documents/invoice/", binder.getLocal("XmlUnmanagedSubDir"));
    Vector row = fileSet.findRow(0, "invoice.xsl");
    assertEquals(xsl.getPath(), new File((String) row.get(1)).getPath());

    // as the host prepares the package itself: the stylesheet goes into the job's zip
    binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("dDocName", "INV1");
    binder.putLocal("dDocType", "Invoice");
    binder.putLocal("dConversion", "XSLTransform");
    binder.putLocal("dSecurityGroup", "Public");
    binder.putLocal("xPartitionId", "");
    // With a null context there is no cached file list to fill, so the checks below read the zip
    // whose path is left in ConversionPackage.
    Host.fireFilter("alterRefineryPreConversionPackage", binder, null);
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(binder.getLocal("ConversionPackage")))
    {
      assertEquals("<xsl:stylesheet/>", new String(zip.getInputStream(zip.getEntry("invoice.xsl")).readAllBytes()));
      assertEquals(true, zip.getEntry("conversiondata.hda") != null);
    }
  }
}
