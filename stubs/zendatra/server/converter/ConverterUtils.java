/*
 * Stand-in of the host server core: settings and bookkeeping of the conversion of files. The cache
 * of conversions is the HtmlConversions table (a record a conversion) with its totals in
 * HtmlConversionSums (one row); the formats to convert are the comma list of the setting
 * conversionFormat.
 */
package zendatra.server.converter;

import java.io.File;
import java.util.Properties;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

public class ConverterUtils
{
  /** How old an empty folder must be to be removed: EmptyFolderSkipThresholdInMinutes (default 60). */
  public static long getEmptyFolderSkipThresholdInMillis()
  {
    return SharedObjects.getEnvironmentInt("EmptyFolderSkipThresholdInMinutes", 60) * 60000L;
  }

  /** The bytes of the files under the directory; 0 when it is missing. */
  public static long getOutputDirSize(String dir)
  {
    long size = 0;
    File[] files = (dir == null) ? null : new File(dir).listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      size += files[i].isDirectory() ? getOutputDirSize(files[i].getPath()) : files[i].length();
    }
    return size;
  }

  /** An external search collection's physical root and web prefix: the settings ID_PhysicalPath and ID_RelativeWebPath. */
  public static String[] getExternalCollectionInfo(String collectionID)
  {
    return new String[] {SharedObjects.getEnvironmentValue(collectionID + "_PhysicalPath"),
      SharedObjects.getEnvironmentValue(collectionID + "_RelativeWebPath")};
  }

  public static boolean isConversionFormat(String format)
  {
    return isConversionFormat(format, null);
  }

  /** Whether the format is among the comma list of conversionFormat. */
  public static boolean isConversionFormat(String format, zendatra.common.ExecutionContext cxt)
  {
    String formats = SharedObjects.getEnvironmentValue("conversionFormat");
    if (format == null || formats == null)
    {
      return false;
    }
    for (String f : formats.split(","))
    {
      if (f.trim().equalsIgnoreCase(format.trim()))
      {
        return true;
      }
    }
    return false;
  }

  /** The totals of the conversion cache: dTotalCached, dTotalFiles ("0" when none), dLastAccessed, dLastKey. */
  public static Properties getConversionSumValues(Workspace ws) throws DataException
  {
    Properties props = new Properties();
    props.put("dTotalCached", "0");
    props.put("dTotalFiles", "0");
    ResultSet rset = ws.createResultSet("QhtmlConversionSums", new DataBinder());
    if (rset != null && rset.first())
    {
      for (String name : new String[] {"dTotalCached", "dTotalFiles", "dLastAccessed", "dLastKey"})
      {
        String value = rset.getStringValueByName(name);
        if (value != null && value.length() > 0)
        {
          props.put(name, value);
        }
      }
    }
    return props;
  }

  public static void setConversionSumValues(Workspace ws, Properties props) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.setLocalData(props);
    ws.execute("DhtmlConversionSums", binder);
    ws.execute("IhtmlConversionSums", binder);
  }

  /** Whether a page image export of the directory is running: its marker inprocess.dat is there. */
  public static boolean isPageImageExportInProgress(String dir)
  {
    return dir != null && new File(dir, "inprocess.dat").exists();
  }

  /**
   * Removes the conversions not used for longer than AutoExpireConvertedDocuments allows (11 hours
   * 55 minutes, as the conversion's own check): their records and their output directories under the
   * web layout; the totals are lowered by what was removed.
   */
  public static void deleteExpiredConversions(Workspace ws) throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dConversionDate", LocaleUtils.formatODBC(new java.util.Date(System.currentTimeMillis() - 42900000L)));
    ResultSet rset = ws.createResultSet("QhtmlConversionsByDate", binder);
    long removedBytes = 0;
    int removedFiles = 0;
    java.util.List<String[]> expired = new java.util.ArrayList<>();
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      expired.add(new String[] {rset.getStringValueByName("dConversionKey"), rset.getStringValueByName("dOutputFile"),
        rset.getStringValueByName("dOutputFileSize")});
    }
    for (String[] conversion : expired)
    {
      String outputFile = conversion[1];
      if (outputFile != null && outputFile.length() > 0)
      {
        File dir = new File(DirectoryLocator.getWeblayoutDirectory() + outputFile).getParentFile();
        if (dir != null && dir.isDirectory())
        {
          FileUtils.deleteDirectory(dir, true);
        }
      }
      DataBinder key = new DataBinder();
      key.putLocal("dConversionKey", conversion[0]);
      ws.execute("DhtmlConversion", key);
      removedFiles++;
      try
      {
        removedBytes += Long.parseLong(conversion[2]);
      }
      catch (NumberFormatException ignore)
      {
        // a record without its size
      }
    }
    if (removedFiles > 0)
    {
      Properties sums = getConversionSumValues(ws);
      sums.put("dTotalCached", String.valueOf(Math.max(0, Long.parseLong(sums.getProperty("dTotalCached")) - removedBytes)));
      sums.put("dTotalFiles", String.valueOf(Math.max(0, Long.parseLong(sums.getProperty("dTotalFiles")) - removedFiles)));
      sums.putIfAbsent("dLastKey", "");
      setConversionSumValues(ws, sums);
    }
  }
}
