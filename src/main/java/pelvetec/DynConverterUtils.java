/*
 * Static helpers for the dynamic converter, built on ConverterUtils. The preview sweep queries
 * preview records older than a cutoff and passes each one to deleteConversionPreview. That method
 * drops the table entry and removes the output's directory, found under either the web layout root
 * or an external collection's physical root. Other helpers find the export executable and run it
 * to read its version. getLatestReleasedDocInfo turns a document name into its released revision
 * info and file paths through the service's FileLocator, keeping the results in a short-lived
 * timed resource cache that all requests share. The rest map template files to type codes, join
 * paths and write verbose trace messages.
 */
package pelvetec;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.server.converter.ConverterUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends ConverterUtils, which supplies the getExternalCollectionInfo that
 * deleteConversionPreview calls without a qualifier.
 */
public class DynConverterUtils extends ConverterUtils
{
  /**
   * Deletes all conversion previews (DHTML only) that were created more than an hour ago or, if client id given, for that client id.
   */
  public static void deleteExpiredConversionPreviews(Workspace ws, String clientId)
    throws DataException, ServiceException
  {
    // True when a client id is given, so that client's previews are removed up to the current
    // instant instead of only those older than an hour.
    boolean bClearNow = true;

    if (clientId == null || clientId.equals(""))
    {
      // Client ID is optional -- will delete expired previews for all clients, if needed.
      bClearNow = false;
      // The "*" value is passed as dClientId to the date query; each row's own client goes to
      // deleteConversionPreview.
      clientId = "*";
    }

    long startTime = System.currentTimeMillis();
    long expiredTime;

    if (bClearNow)
    {
      expiredTime = startTime;
    }
    else
    {
      // Example: a sweep that starts at time T removes entries dated at or before T minus
      // 3,600,000 ms, one hour earlier.
      expiredTime = startTime - 3600000L;  // 1 hour
    }

    Date expiredDate = new Date(expiredTime);

    // Within a reasonable amount of time (10 MINUTES) try to clear the cache of all
    // expired tokens.
    long timeOutInterval = 600000L;

    DataBinder conversionBinder = new DataBinder();
    // One binder serves every query in the sweep, so the cutoff and the client stay fixed for the
    // whole run.
    conversionBinder.putLocal("dConversionDate", LocaleUtils.formatODBC(expiredDate));
    conversionBinder.putLocal("dClientId", clientId);                
        
    // Each pass runs the date query again. The sweep ends when a pass finds no rows, or when a
    // pass starts more than 600,000 ms (ten minutes) after the start; in that case the remaining
    // entries wait for a later call.
    while (true)
    {
      // Get the current time and see if we should exit this procedure.
      long currentTime = System.currentTimeMillis();
      if ((currentTime - startTime) > timeOutInterval)
      {
        return;
      }
      ResultSet rset = ws.createResultSet("QhtmlConversionPreviewsByDate", conversionBinder);
      if (rset == null || !rset.isRowPresent())
      {
        // Didn't get any rows back or reached end of cache for the interval
        break;
      }

      // For each expired conversion, attempt to delete the conversion
      // preview stored on disk, and then delete the resource table entry
      rset.first();
      while (rset.isRowPresent())
      {
        // Finds the four columns by name, so the query's column order does not matter.
        FieldInfo[] currentInfo = ResultSetUtils.createInfoList(rset, new String[] { "dConversionDate", "dOutputFile", "dConversionKey", "dClientId" }, true);
        Date conversionDate = rset.getDateValue(currentInfo[0].m_index);

        // Re-check the cutoff date, which was already done in the query
        if (!conversionDate.after(expiredDate))
        {
          String relativeOutputFilePath = rset.getStringValue(currentInfo[1].m_index);
          String conversionKey = rset.getStringValue(currentInfo[2].m_index);
          String rowClientId = rset.getStringValue(currentInfo[3].m_index);

          // Delete the preview table entry and output path
          try
          {
            // Each preview is deleted in its own transaction, so earlier deletions stay
            // committed if a later one fails.
            ws.beginTran();

            // Delete the preview table entry & output files
            deleteConversionPreview(ws, rowClientId, conversionKey, relativeOutputFilePath);

            ws.commitTran();
          }
          catch (Exception e)
          {
            // A failure rolls back only the current deletion, and rethrowing it as a
            // ServiceException ends the whole sweep.
            ws.rollbackTran();
            throw new ServiceException(e);
          }
        }
        rset.next();
      }
    }
  }

  /**
   * Deletes conversion given by arguments. Also deletes directory containing output
   * and conversion preview html file.
   * <p>
   * Takes care of the main case as well as a special case required for external
   * collection support. Logs an error if the external collection cannot be mapped.
   */
  public static void deleteConversionPreview
    (Workspace ws, String clientId, String conversionKey, String relativeOutputFilePath)
    throws DataException, ServiceException
  {
      // Delete the preview table entry and output path

      DataBinder deleteBinder = new DataBinder();
      deleteBinder.putLocal("dClientId", clientId);
      deleteBinder.putLocal("dConversionKey", conversionKey);
      // This delete of the client's entry for the conversion runs before any path check, so the
      // table entry is gone even when one of the early returns below leaves the files in place.
      ws.execute("DhtmlConversionPreview", deleteBinder);

      // Start preparing for "delete physical file's parent directory".

      // Detect if external collection is involved, then if so, augment relativeOutputFilePath.
      boolean isExternal = false;
      // The key must hold a collection id before a '~'. Without one, the table entry is still
      // removed but no files are touched. conversionKey must not be null.
      int index = conversionKey.indexOf("~");
      if (index < 0)
      {
        return;
      }
      String collectionID = conversionKey.substring(0, index);
      // Any prefix other than "local", compared without regard to case, is treated as an external
      // collection; a key such as "LOCAL~x" resolves under WeblayoutDir.
      if (!collectionID.equalsIgnoreCase("local"))
      {
        isExternal = true;
      }

      String outputDir = null;
      String outputFilePath = null;
      if (isExternal)
      {
        // Get physical path, to map relativeOutputFilePath to an absolute path.
        String[] externalInfo = getExternalCollectionInfo(collectionID);
        // The returned array gives the collection's physical root first and its relative web
        // prefix second.
        String physicalPath = externalInfo[0];
        String relativePath = externalInfo[1];

        // An unmapped collection is logged and skipped, not thrown, so its files stay on disk.
        if (physicalPath == null || physicalPath.equals("") || relativePath == null || relativePath.equals(""))
        {
          String msg = LocaleUtils.encodeMessage("csExternalCollectionInvalid", null, collectionID);
          Log.error(msg);
          return;
        }

        // The prefix test and the join below use these normalized forms, not the raw mapping
        // values.
        physicalPath = FileUtils.directorySlashes(physicalPath);
        relativePath = FileUtils.directorySlashes(relativePath);

        // Verify that relative paths match up: "montreal",  "<montreal><quebec>"
        // require the entire relativePath to be present.
        if(!relativeOutputFilePath.toUpperCase().startsWith(relativePath.toUpperCase()))
        {
          String msg = LocaleUtils.encodeMessage("csExternalCollectionPathsNotMatch", null);
          Log.error(msg);
          return;
        }

        // Map external paths as follows:
        // relativeOutputFilePath = "quebec\\dir\\file.txt"
        // relativePath = "quebec"
        // physicalPath = "c:\\a\\b\\c"
        // producePath = "c:\\a\\b\\c\\dir\\file.txt"

        index = relativePath.length();
        outputFilePath = physicalPath + relativeOutputFilePath.substring(index);
      }
      else
      {
        // assume web path is a subtree under the WeblayoutDir
        outputFilePath = SharedObjects.getEnvironmentValue("WeblayoutDir") + relativeOutputFilePath;
      }

      // Check if we should actually perform 'delete directory', which means the file must exist.
      File file = new File(outputFilePath);
      // If the output file is missing, nothing is deleted, even when its directory still exists.
      if (!file.exists())
      {
        return;
      }

      // Directory normalization and testing.
      outputDir = FileUtils.getDirectory(outputFilePath);
      outputDir = FileUtils.directorySlashes(outputDir);
      File deleteFile = new File(outputDir);
      // Removes the whole directory that holds the output file, together with anything else in it;
      // the deletion is traced first when verbose reporting is on.
      if (deleteFile.exists())
      {
        infoLogThisFileDelete("deleteConversionPreview", deleteFile);
        FileUtils.deleteDirectory(deleteFile, true);
      }
  }

  /**
    * Maps name of template file to an enumerated type. 
    * @param path of template file
    * @return enumerated type indicating specific type of template:
    *   0 none, 1 ttp, 3 unknown, 4 DC xml, 5 null.
    */
  public static int getTemplateType(String path) throws ServiceException
  {
    // Stays 3 for any non-empty path that ends in neither .ttp nor .xml, and for .xml files that
    // have no known marker or cannot be read.
    int templateType = 3;

    if (path == null)
    {
      templateType = 5;
    }
    else if (path.equals(""))
    {
      templateType = 0;
    }
    else if (path.endsWith(".ttp"))
    {
      // The extension test is case sensitive, so "X.TTP" maps to 3.
      templateType = 1;
    }
    else if (path.endsWith(".xml"))
    {
      try
      {
        BufferedReader br = FileUtils.openDataReader(path);

        // Only the first few lines are examined for a template marker
        for (int n = 0; n < 5; n++)
        {
          String line = br.readLine();
          // For a file shorter than five lines, readLine returns null on the remaining passes and
          // they do nothing.
          if (line != null)
          {
            String lowerLine = line.toLowerCase();

            // The first marker found wins; a line that holds both strings gives 1 because
            // iac:template is tested first.
            if (lowerLine.indexOf("iac:template") >= 0)
            {
              templateType = 1;
              break;
            }
            else
            {
              if (lowerLine.indexOf("ccd:exportmap") >= 0)
              {
                templateType = 4;
                break;
              }
            }
          }
        }
        br.close();
      }
      catch (Exception e)
      {
        // Read errors are only traced, and the result stays 3.
        Report.trace("pelvetec", "fail to read template", e);
      }
    }

    TRACE("mapped template: " + path + "; to type: " + templateType);
    return templateType;
  }

  /**
   * get HCExport version information if accessible.
   * @return String containing hcexport version number
   */
  public static String getHCExportVersion()
  {
    // Returned unchanged when the executable cannot be found, prints nothing, or prints no
    // four-part number.
    String version = "unknown";

    Runtime run = Runtime.getRuntime();

    String hcExportExePath = determineHcExportPath();
    Report.trace("pelvetec", "Returned hcExportExePath::" + hcExportExePath, null);

    if (hcExportExePath != null)

    {
      // program -v to get version
      String[] cmdLine =
      {
        hcExportExePath,
        "-v"
      };

      Process hcExport = null;
      try
      {
        hcExport = run.exec(cmdLine);
        // Only one read of at most 500 bytes is taken from standard output, so a version printed
        // after that point is not seen.
        byte[] buf = new byte[500];
        int len = 0;
        BufferedInputStream is = (BufferedInputStream)hcExport.getInputStream();

        // get output
        len = is.read(buf );

        if (len > 0 )
        {
          String output = new String(buf, 0, len);
          Pattern pattern = Pattern.compile("[0-9]+.[0-9]+.[0-9]+.[0-9]+.");
          Matcher matcher = pattern.matcher(output);
          boolean found = matcher.find();
          if (found)
          {
            version = matcher.group().trim();
            Report.trace("pelvetec", "found version  " + version + " in output " + output, null);
          }
        }
      } catch (IOException e)
      {
        // A failure to run the program or read its output is traced, and the default value is
        // kept.
        Report.trace("pelvetec",
            "Exception while reading/executing hcexport", e);
      }
      finally
      {
        if (hcExport != null)
        {
          FileUtils.closeObjects(hcExport.getInputStream(), hcExport.getErrorStream(), hcExport.getOutputStream());
          hcExport.destroy();
        }
      }
    }
    return version;
  }

  /**
   * A HcExportExecutablePath environment setting wins; otherwise the directory locator is asked
   * for the hcexport executable. Returns null when neither gives a path, and getHCExportVersion
   * then reports "unknown".
   */
  public static String determineHcExportPath()
  {
    String exportExePath = null;

    // check environment first
    exportExePath = SharedObjects.getEnvironmentValue("HcExportExecutablePath");
    if (exportExePath == null)
    {
      Map pathArgs = new HashMap();
      try
      {
        pathArgs = LegacyDirectoryLocator.getOitMap(pathArgs, "lib/contentaccess/hcexport", "type_executable");
      }
      catch (ServiceException e)
      {
        // On failure pathArgs is still the map that was passed in, and the path is read from it as
        // it is.
        Report.trace("pelvetec", "Error while calculating OIT path.", null);
      }
      exportExePath = (String)pathArgs.get("path");
      Report.trace("pelvetec", "exportExePath -" + exportExePath, null);

      if (exportExePath == null)
      {
        List attemptedPaths = (List)pathArgs.get("attemptedPaths");
        // The message listing the paths that were tried is only traced; it is not logged or
        // thrown.
        String msg = LocaleUtils.encodeMessage("csHcExportExecutableMissing", null, StringUtils.createStringSimple(attemptedPaths));
        Report.trace("pelvetec", "exportExePath is null - " + msg, null);
      }
    }
    return exportExePath;
  }

  /**
   * Picks the view format from the request's DCViewFormat, then the environment setting, then
   * "native". An empty string at either level is kept, not skipped.
   */
  protected static String getInputType(DataBinder binder)
  {
    String viewFormat = binder.getLocal("DCViewFormat");
    if (viewFormat == null)
    {
      viewFormat = SharedObjects.getEnvironmentValue("DCViewFormat");
    }
    if (viewFormat == null)
    {
      viewFormat = "native";
    }
    return viewFormat;
  }

  /**
   * Gets document info for the latest released revision of dDocName. You can
   * provide a resultset name to store the document info results (using the key
   * rsName), an associated path to a doc for the released revision (using
   * the key pathKey), and/or a time stamp (using the key tsKey).
   * @param docName Docname for the document
   * @param binder Binder to store the results on
   * @param rsName Result set name to store the doc info information as.
   * @param pathKey Binder key to store the associated path of the latest released doc.
   * @param tsKey Vault timestamp of latest released doc to be stored.
   * @param useNativeForPath True if you want to use the native file for the path,
   *   instead of the latest released rendition.
   * @param ws Workspace to use.
   * @param service Service to use (and get file locator off of ..)
   * @return True if latest released docs was found. False if one could not be found.
   * (If one could not be found, binder's certain fields could still be modified)
   * @throws DataException
   * @throws ServiceException
   */
  public static boolean getLatestReleasedDocInfo(String docName, DataBinder binder,
      String rsName, String pathKey, String tsKey,
      boolean useNativeForPath, Workspace ws, Service service)
   throws DataException, ServiceException
  {
    // First, check the cache for info on this docname, then check if it is
    // still valid even if the aged time has ended
    long curTime = System.currentTimeMillis();
    // How long a checked cache entry is trusted without looking at the file again; the default is
    // 1500 ms.
    int timeoutInMillis = SharedObjects.getEnvironmentInt("LatestReleasedTimestampTimeout",
        1500); // Keep information for a default of 1.5 seconds (if checked).
    // One cache key per document name, shared by all requests for that name.
    String id = "infoname://" + docName;
    ResourceCacheInfo cacheInfo = ResourceCacheState.getTemporaryCache(id, curTime);
    String curPath = null;
    String docPath = null;
    String docPathTSStr = null;
    DataResultSet curInfo = null;
    boolean fromCache = false;
    long curCachePathTS = 0;
    long curLastModified = 0;

    // The service must already hold a FileLocator under DCFileLocator; it computes both the web
    // path and the native path below.
    FileLocator fileLocator = (FileLocator)service.getCachedObject("DCFileLocator");
    if (cacheInfo != null)
    {
      // The entry is locked while it is read and while its aged timestamp is moved forward,
      // because other requests can hold the same entry.
      synchronized(cacheInfo)
      {
        if ((cacheInfo.m_resourceObj instanceof DataResultSet) &&
            (cacheInfo.m_associatedInfo instanceof String[]))
        {
          // Get information from resource object and associated info, and
          // get a shallow clone of the result set to avoid someone else
          // overwriting this cached resultset while we use it's data.
          curInfo = (DataResultSet)cacheInfo.m_resourceObj;
          curInfo = curInfo.shallowClone();
          boolean isUpToDate = false;
          String[] pathInfo = (String[])cacheInfo.m_associatedInfo;
          // Inside the aged window the cached web timestamp is trusted without checking the disk.
          if (cacheInfo.m_agedTS >= curTime)
          {
            isUpToDate = true;
            curCachePathTS = cacheInfo.m_lastLoaded;
          }
          curPath = pathInfo[0];

          if (!isUpToDate)
          {
            // If they don't match, then get the actual value and check it
            File f = new File(curPath);
            // Once the window has passed, the web file is checked on disk, and an unchanged
            // timestamp renews the entry for another timeout. Example: cached at T with a 1500 ms
            // timeout, a call at T+2000 checks the file and, if it matches, trusts the entry until
            // T+3500.
            curCachePathTS = f.lastModified();
            if (curCachePathTS == cacheInfo.m_lastLoaded)
            {
              isUpToDate = true;
              cacheInfo.m_agedTS = curTime + timeoutInMillis;
            }
          }
          // A stale entry falls through to the database lookup below, which replaces the clone in
          // curInfo.
          if (isUpToDate)
          {
            // Add all of the information we found to the binder as it was cached
            docPath = pathInfo[1];
            docPathTSStr = pathInfo[2];
            fromCache = true;
          }
        }
      }
    }
    if (!fromCache)
    {
      // check for a QdocInfoCurrentIndexed to get the result set of stuff for
      // the dDocName
      DataBinder params = new DataBinder();
      params.putLocal("dDocName", docName);
      // The currently indexed revision is tried first. It is used and cached only when its web
      // rendition exists on disk, that is, when lastModified is above zero.
      ResultSet rset = ws.createResultSet("QdocInfoCurrentIndexed", params);
      boolean currentIsValid = false;

      // Create a document info resultset to process, and use it for the
      // latest released when we don't use QdocInfoCurrentIndexed data and
      // then cache it.
      // If not, get the latest released ID for it
      boolean putInCache = false;
      curInfo = new DataResultSet();
      String newPath = null;
      if ((rset != null) && !rset.isEmpty())
      {
        curInfo.copy(rset);
        // DOC_INFO is set on params before each path call, and params is the binder those calls
        // receive.
        params.addResultSet("DOC_INFO", curInfo);

        newPath = fileLocator.computeCurrentReleaseWebPath(
            params, service);

        File f = new File(newPath);
        curLastModified = f.lastModified();

        // If the time stamp doesn't exist, fall back to the latest
        // released revision to see if this truly exists.
        if (curLastModified > 0)
        {
          currentIsValid = true;
          putInCache = true;
        }
      }
      if (!currentIsValid)
      {
        // Fallback: look up the latest released dID by name, then its full QdocInfo row. This
        // result is never cached, so each call repeats these queries.
        rset = ws.createResultSet("QlatestReleasedIDByName", params);
        if ((rset == null) || !rset.isRowPresent())
        {
          // No version was ever previously released
          return false;
        }
        // Get information for latest released document we could find for name
        int docIDIndex = ResultSetUtils.getIndexMustExist(rset, "dID");
        String docID = rset.getStringValue(docIDIndex);
        params.putLocal("dID", docID);
        rset = ws.createResultSet("QdocInfo", params);
        curInfo.copy(rset);
        params.addResultSet("DOC_INFO", curInfo);
        newPath = fileLocator.computeCurrentReleaseWebPath(params, service);
        // The web file is checked here only when a timestamp was asked for; otherwise
        // curLastModified keeps its earlier value.
        if (tsKey != null)
        {
          // See if the file exists using the same parameters. If it does,
          // then add the actual timestamp and check it with the date
          File f = new File(newPath);
          curLastModified = f.lastModified();
        }
      }
      curPath = newPath;
      docPath = fileLocator.computeNative(params, service);
      File f = new File(docPath);
      long docPathTS = f.lastModified();
      // A missing native file gives lastModified 0, which is stored as "0".
      docPathTSStr = "" + docPathTS;

      // Only the indexed-revision case is cached.
      if (putInCache)
      {
        // Cache all of this info properly with a unique id.
        cacheInfo = new ResourceCacheInfo(id, "DataRecord", curPath);
        cacheInfo.m_lastLoaded = curLastModified; // Lie a bit and use the timestamp of the web/rendered file -- changes cache entry if that changes.
        cacheInfo.m_size = 2000L ;
        cacheInfo.m_resourceObj = curInfo;
        cacheInfo.m_associatedInfo = new String[]{newPath, docPath, docPathTSStr};
        ResourceCacheState.addTimedTemporaryCache(id, cacheInfo, curTime);
        // The aged timestamp is set after the entry is added, which gives the same window as a
        // renewed entry.
        cacheInfo.m_agedTS = curTime + timeoutInMillis;
      }
    }
    if (fromCache)
    {
      // On a cache hit, the web timestamp comes from the entry or from the disk check made above.
      curLastModified = curCachePathTS;
    }
    // Provide information requested to the original binder
    if (tsKey != null)
    {
      // A zero web timestamp, or a native timestamp string of two characters or fewer, counts as
      // missing; a missing native file gives "0", which has length 1. Returning here leaves rsName
      // and pathKey unset.
      if (curLastModified <= 0L || docPathTSStr.length() <= 2) // invalid
      {
        return false;
      }
      else
      {
        // useNativeForPath also chooses which timestamp is reported: the native file's or the web
        // rendition's.
        String tsStr = useNativeForPath ? docPathTSStr : ""+curLastModified;
        binder.putLocal(tsKey, tsStr);
      }
    }
    if (rsName != null)
    {
      binder.addResultSet(rsName, curInfo);
    }
    if (pathKey != null)
    {
      String path = useNativeForPath ? docPath : curPath;
      binder.putLocal(pathKey, path);
    }
    // Worked if we have at least one bit of information that they care about.
    return true;
  }

  /**
   * Debug trace for the pelvetec section.
   * @param msg
   */
  public static void TRACE(String msg)
  {
    // Writes through Report.debug under the pelvetec section, while the other messages in
    // this class use Report.trace.
    Report.debug("pelvetec", msg, null);
  }

  static void infoLog(String caller, String msg)
  {
    // Messages are dropped unless verbose reporting is on.
    if (Report.m_verbose)
    {
      TRACE(caller + ": " + msg);
    }
  }

  static void infoLog(String caller, String msg, File f)
  {
    // The absolute path follows msg directly, with no separator added.
    infoLog(caller, msg + f.getAbsolutePath());
  }

  static void infoLogThisFileDelete(String caller, String pathname)
  {
    infoLog(caller, "Deleting " + pathname);
  }

  static void infoLogThisFileDelete(String caller, File f)
  {
    infoLogThisFileDelete(caller, f.getAbsolutePath());
  }

  /**
   * Special string cat, that concatenates strings representing file system paths.
   * <br>Essentially, s + t if the last character in s is a slash or backslash,
   * otherwise s + '/' + t. Returns an empty string if s is null or empty, or t is null.
   * @param s path prefix
   * @param t path suffix
   * @return specially concatenated string s + t.
   */
  public static String catPaths(String s, String t)
  {
    // Example: ("a/", "b") and ("a", "b") both give "a/b"; ("a\", "b") gives "a\b"; ("a", "")
    // gives "a/"; a null or empty s, or a null t, gives "".
    String result = "";
    if (s != null && t != null && s.length() > 0)
    {
      char c = s.charAt(s.length()-1);
      if ('/' == c)
      {
        result = s + t;
      }
      else
      if ('\\' == c)
      {
        result = s + t;
      }
      else
      {
        result = s + '/' + t;
      }
    }
    return result;
  }

  /**
  * Returns version info.
  */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release-info string and ignores arg.
    return "releaseInfo=dev,releaseRevision=$Rev: 160591 $";
  }

}
