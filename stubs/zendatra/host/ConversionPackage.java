/*
 * Stand-in of the host server core: the conversion package the content server prepares for the
 * refinery. Its file set (name, path) holds the native file of the latest revision of dDocName,
 * when there is one; the alterRefineryPreConversionPackage filters, given the set as the event's
 * first parameter, add theirs. The package is conversiondata.hda of the request's values and the
 * set's files, zipped into DIR/data/conversion/<dDocName>.zip (ConversionPackage); the set is
 * ConversionFiles.
 */
package zendatra.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class ConversionPackage
{
  public static final String EVENT = "alterRefineryPreConversionPackage";

  public static void prepare(H2Workspace ws, DataBinder binder, Service cxt) throws DataException, ServiceException
  {
    DataResultSet fileSet = new DataResultSet(new String[] {"name", "path"});
    String docName = binder.getLocal("dDocName");
    ResultSet latest = ws.createResultSet("QcontentLatestID", binder);
    String dID = latest.isRowPresent() ? latest.getStringValue(0) : null;
    if (dID != null && !dID.isEmpty())
    {
      ResultSet doc = ws.createResultSet("Qdocuments", new MapParameters(Map.of("dID", dID)));
      File file = ContentServices.vaultFile(dID, doc.getStringValueByName("dOriginalName"));
      fileSet.addRow(new Vector<>(java.util.List.of(file.getName().toLowerCase(), file.getPath())));
    }
    cxt.setCachedObject(EVENT + ":parameters", new Object[] {fileSet});
    PluginFilters.filter(EVENT, ws, binder, cxt);

    File zip = new File(SharedObjects.getEnvironmentValue("DataDir") + "conversion/" + docName + ".zip");
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("conversiondata.hda"));
      ResourceUtils.writeDataBinderToStream(out, binder, 0);
      for (boolean more = fileSet.first(); more; more = fileSet.next())
      {
        out.putNextEntry(new ZipEntry(fileSet.getStringValue(0)));
        out.write(Files.readAllBytes(new File(fileSet.getStringValue(1)).toPath()));
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csRefineryPackageError," + docName);
    }
    binder.addResultSet("ConversionFiles", fileSet);
    binder.putLocal("ConversionPackage", zip.getPath());
  }
}
