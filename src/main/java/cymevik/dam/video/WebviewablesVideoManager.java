/*
 * Builds the web-viewable output of a transcoded video job: an .hcsp page, a zip rendition holding
 * the manifest and keyframes, an optional thumbnail, and copies of the media renditions on a media
 * server. buildWebviewables is the entry point and must run first, because it sets the hcsp and
 * zip paths that the later steps read. It then calls buildmediaWebviewables, which adds size data
 * to each manifest row, copies the media files, and builds the zip (promoting one keyframe to a
 * thumbnail while doing so). Last, it writes the hcsp page and recomputes the rendition order.
 * Most failures are recorded on the manager's step result instead of being thrown, and the job's
 * result sets are changed in place.
 */
package cymevik.dam.video;

import cymevik.convert.ExsimpleDriverRefinery;
import cymevik.convert.ThreadWaitManager;
import cymevik.dam.data.MediaServerLocation;
import cymevik.dam.utils.MediaServerUtils;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.data.TimeOutData;
import cymevik.utils.DosFileUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.io.zip.IdcZipFile;
import zendatra.refinery.RefineryUtils;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;
import zendatra.zip.IdcZipFunctions;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * build webviewable rendition for video server
 * 
 */

public class WebviewablesVideoManager
{
  /**
   * Supplies the log, the step result used to record failures, the script evaluator, thumbnail
   * dimensions and conversion data such as dRevLabel.
   */
  protected TranscodeVideoManager      m_manager;
  /**
   * Holds the manifest, key frame, closed caption and media result sets that this class reads and
   * rewrites, plus the job parameters.
   */
  protected BasicVideoJob              m_job;
  /**
   * Conversion properties; dDocName, WebFilePath and DAMMediaSubPath are read from here.
   */
  protected Properties                 m_convProps;
  protected ExecutionContext           m_cxt;
  protected String                     m_contentID;
  /**
   * Normalized with directorySlashes so that relative file names from the result sets can be
   * appended directly.
   */
  protected String                     m_factoryResultDir;
  /**
   * The same object as the job's parameters, read for the KeyFrameHeight and KeyFrameWidth
   * overrides.
   */
  protected Properties                 m_parameters;

  /**
   * Path of the hcsp page, set by buildWebviewables and written by writePrimaryHcspPage; it stays
   * null until the build runs.
   */
  protected String                     m_convertedFile = null;
  /**
   * Set only when thumbnail promotion resolves a rendition for the configured thumbnail format.
   */
  protected String                     m_thumbnailPath = null;
  /**
   * Zip rendition path, resolved from the BRANOLIO production step before any zip is written.
   */
  protected String                     m_zipPath       = null;

  protected boolean                    m_isFatalError  = false;



  /**
   * The job must already carry its parameters, and convProps must be non-null, because both are
   * read here.
   */
  public WebviewablesVideoManager(TranscodeVideoManager manager, BasicVideoJob job, Properties convProps, String factoryResultDir,
      ExecutionContext cxt)
  {
    m_manager = manager;
    m_job = job;
    m_convProps = convProps;
    m_contentID = m_convProps.getProperty("dDocName");
    m_factoryResultDir = FileUtils.directorySlashes(factoryResultDir);
    m_cxt = cxt;
    m_parameters = m_job.m_parameters;
  }


  /**
   * Returns null until buildWebviewables has run.
   */
  public String getWebviewablePath()
  {
    return m_convertedFile;
  }

  public boolean hadfatalError()
  {
    return m_isFatalError;
  }

  /**
   * building the video webviewables
   * 
   * @throws IOException
   * @throws DataException
   */
  protected void buildWebviewables() throws IOException, DataException
  {
    String outPath = m_convProps.getProperty("WebFilePath");

    // manipulate hcsp file
    m_convertedFile = DosFileUtils.changeFileExt(outPath, "hcsp");
    // If the BRANOLIO step is not defined, this is only logged and the build goes on with
    // whatever path getRenditionFilePath then returns.
    AdditionalRenditionUtils rendUtils = new AdditionalRenditionUtils(m_cxt);
    if (!rendUtils.setAdditionRenditionByProdStep("BRANOLIO"))
    {
      m_manager.writeLogEntry(IdcMessageUtils.lc("!csRenditionUndefined", new Object[]
      { "BRANOLIO" }));
    }
    m_zipPath = rendUtils.getRenditionFilePath();

    // add key frame parameters, copy the media and build the zip rendition.
    buildmediaWebviewables();

    // create hcsp file.
    writePrimaryHcspPage();

    // Runs after both the zip and the hcsp file have been produced, so the order covers every
    // rendition added during the build.
    rendUtils.computeRenditionOrder();
  }



  protected void buildmediaWebviewables() throws DataException, IOException
  {
    // Rows are read by explicit index below; first() only resets the cursor.
    m_job.m_manifest.first();
    int numrows = m_job.m_manifest.getNumRows();
    for (int i = 0; i < numrows; i++)
    {
      Vector row = m_job.m_manifest.getRowValues(i);

      // Column 2 is the keyframe file name relative to the factory result directory, and column 4
      // is its comma-separated parameter string.
      String extRenditionPath = (String) row.elementAt(2);
      String extRenditionParams = (String) row.elementAt(4);

      String kfPath = m_factoryResultDir + extRenditionPath;

      // Configured dimensions win; the image is read only when either one is missing or empty.
      String height = m_parameters.getProperty("KeyFrameHeight");
      String width = m_parameters.getProperty("KeyFrameWidth");

      // if height or width is null then get the real keyframe height and widths.
      if (height == null || width == null || height.isEmpty() || width.isEmpty())
      {
        BufferedImage bufImgObj = ImageIO.read(new File(kfPath));

        // When ImageIO cannot decode the file it returns null, and the values keep whatever they
        // held before.
        if (bufImgObj != null)
        {
          int widthInt = bufImgObj.getWidth();
          width = widthInt + "";

          int heightInt = bufImgObj.getHeight();
          height = heightInt + "";
        }
      }

      // Starting from an empty string, the three calls give "height=480,width=640,filesize=12345"
      // for a 640x480 keyframe of 12345 bytes.
      extRenditionParams = insertDataInParameters(extRenditionParams, "height=" + height);
      extRenditionParams = insertDataInParameters(extRenditionParams, "width=" + width);

      String filesize = getFileSize(kfPath);
      extRenditionParams = insertDataInParameters(extRenditionParams, "filesize=" + filesize);

      // Writes the enriched parameters back into the same manifest row, so the zip's manifest.hda
      // carries them.
      row.setElementAt(extRenditionParams, 4);
      m_job.m_manifest.setRowValues(row, i);
    }

    // A 1-based position in the manifest that selects the keyframe to promote (default 4);
    // createWebRendtions clamps and converts it.
    int kfThumbnailNum = SharedObjects.getEnvironmentInt("KeyFrameThumbnail", 4);

    m_manager.writeLogEntry(IdcMessageUtils.lc("csCreatingWebviewables", new Object[0]));
    // Media is copied before the zip is built, so the zip step can be skipped when the copy sets
    // the fatal flag.
    copyMediaRenditions();

    if (!m_isFatalError)
    {
      // create the zip file with all keyframes
      m_manager.writeLogEntry(IdcMessageUtils.lc("csCreatingCompressedRenditions", new Object[0]));
      createWebRendtions(kfThumbnailNum);
    }
  }



  /**
   * Writes the zip rendition with one of two writers chosen by RefineryUtils.m_useIdcZip: a plain
   * java.util.zip stream or an IdcZipFile. Either way the first entry is manifest.hda, followed by
   * each keyframe file that exists.
   */
  protected void createWebRendtions(int kfThumbnailNum)
  {
    ZipOutputStream zos = null;
    InputStream is = null;
    ZipFile zipFile = null;
    IdcZipFile zip = null;

    // create a manifest
    DataResultSet manifest = m_job.m_manifest;

    // The binder serializes the manifest, key frame, closed caption and media result sets together
    // into manifest.hda.
    DataBinder tempBinder = new DataBinder();
    tempBinder.addResultSet("manifest", manifest);
    tempBinder.addResultSet("KeyFrames", m_job.m_keyFramesSet);
    tempBinder.addResultSet("ClosedCaptions", m_job.m_ccSet);
    tempBinder.addResultSet("MediaRenditions", m_job.m_mediaSet);

    try
    {

      if (!RefineryUtils.m_useIdcZip)
      {
        zos = new ZipOutputStream(new FileOutputStream(m_zipPath));

        ZipEntry entry = new ZipEntry("manifest.hda");
        zos.putNextEntry(entry);

        // zip and write the manifest to the output zip file
        byte[] manifestBuf = tempBinder.sendBytes(FileUtils.m_javaSystemEncoding, null);
        zos.write(manifestBuf);
      }
      else
      {
        zip = IdcZipFunctions.newIdcZipFile(m_zipPath);
        IdcZipFunctions.addEntryFromDataBinder(zip, "manifest.hda", tempBinder,
            null);
      }

      
      // create a list of each frame to add to the zip file.
      DataResultSet frames = manifest;
      int numFrames = frames.getNumRows();
      // Clamp, then convert to a 0-based index: with the default 4 and 10 frames the index is 3;
      // with 2 frames it is 1; with 0 frames it is -1, so no row matches.
      if (kfThumbnailNum > numFrames)
      {
        kfThumbnailNum = numFrames;
      }

      kfThumbnailNum--;

      for (int i = 0; i < numFrames; i++)
      {
        Vector v = frames.getRowValues(i);
        String kfFileName = (String) v.elementAt(2);
        String kfFilePath = m_factoryResultDir + kfFileName;

        // A return of 0 means the file exists; a missing keyframe is traced and skipped, not
        // counted as an error.
        int fileExists = FileUtils.checkFile(kfFilePath, true, false);

        if (fileExists == 0)
        {
          // find the thumbnail promote it to the web rendtion and add it to the zip rendition
          if (i == kfThumbnailNum)
          {
            if (SystemUtils.m_verbose)
            {
              Report.trace("refinery", "Promting '" + kfFilePath + "' to the scs thumbnail.", null);
            }

            promoteKeyframeToThumbnail(kfFilePath);
          }

          if (SystemUtils.m_verbose)
          {
            Report.trace("refinery", "Putting '" + kfFilePath + "' in zip rendition", null);
          }

          if (!RefineryUtils.m_useIdcZip)
          {
            is = new FileInputStream(kfFilePath);
            byte[] buf = new byte[10000];
            int nread = -1;

            // Only the stream writer encodes the entry name HTTP-header style; the IdcZip path
            // stores the raw file name.
            String encodedZipEntry = StringUtils.encodeHttpHeaderStyle(kfFileName, false);
            ZipEntry newEntry = new ZipEntry(encodedZipEntry);

            zos.putNextEntry(newEntry);

            // Copies the file in 10000-byte chunks until read returns no more data.
            while ((nread = is.read(buf)) > 0)
            {
              zos.write(buf, 0, nread);
            }

            // Each keyframe stream is closed as soon as it has been copied; the finally block
            // closes the last one again.
            FileUtils.closeObject(is);
          }
          else
          {
            IdcZipFunctions.addEntryFromFile(zip, kfFileName, kfFilePath, null);
          }
        }
        else
        {
          Report.trace("refinery", "the path '" + kfFilePath + "' is not valid and will not be used.", null);
        }
      }

      // Only the IdcZip writer needs finish; the stream writer is closed in the finally block.
      if (zip != null)
      {
        zip.finish(-1);
      }

    }
    catch (Exception exp)
    {
      // Any exception, including a ServiceException from thumbnail promotion, marks the step as
      // failed, and a partly written zip is left on disk.
      m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorBuildingCompressedRenditions", new Object[0]), exp);
      Report.trace("refinery", null, exp);
    }
    finally
    {
      FileUtils.closeObjects(zos, is, zipFile);
    }
  }



  /**
   * Use the export engine to create thumbnail in SCS format
   * @param kfFilePath full path to keyframe source of thumbnail
   * @return false if fails to make webthumbnail
   * @throws ServiceException
   */
  protected boolean promoteKeyframeToThumbnail(String kfFilePath) throws ServiceException
  {
    // check to see if the thumbnails can be created or not.
    boolean createThumbnail = SharedObjects.getEnvValueAsBoolean("CreateThumbnails", true);

    // When CreateThumbnails is false, the method does no work and still returns true.
    if (createThumbnail)
    {
      AdditionalRenditionUtils rendUtils = new AdditionalRenditionUtils(m_cxt);
      // The configured thumbnailformat extension selects both the additional rendition and the
      // export output type.
      String extension = SharedObjects.getEnvironmentValue("thumbnailformat");

      m_manager.writeLogEntry(IdcMessageUtils.lc("csCreateThumbnailFormat", new Object[]
      { extension }));

      if (!rendUtils.setAdditionRenditionByExtension(extension))
      {
        m_manager.writeLogEntry(IdcMessageUtils.lc("csThumbnailErrorSettingRendition", new Object[0]));
        return false;
      }

      m_thumbnailPath = rendUtils.getRenditionFilePath();

      ExsimpleDriverRefinery exportUtils = new ExsimpleDriverRefinery(m_cxt);

      try
      {
        // Index 0 holds the width and index 1 the height.
        String[] thumbnailDem = m_manager.getThumbnailDemensions();
        String height = thumbnailDem[1];
        String width = thumbnailDem[0];
        m_manager.writeLogEntry(IdcMessageUtils.lc("csCreateThumbnailWriteResources", new Object[0]));
        exportUtils.writeIXResourceForConversion(height, width, "1", extension);
      }
      catch (IOException ioExp)
      {
        Report.trace("refinery",null,ioExp);
        m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csThumbnailFailCannotWriteResource",
            new Object[0]),ioExp);
        return false;
      }

      TimeOutData timeout = new TimeOutData("DefaultGraphicTimeOut");

      m_manager.writeLogEntry(IdcMessageUtils.lc("csCreateThumbnailLaunchIX", new Object[0]));

      // A non-zero exit value means the conversion failed; the timeout is taken from
      // DefaultGraphicTimeOut.
      int exitValue = exportUtils.executeEngine(kfFilePath, m_thumbnailPath, "!csStepReportCreateWebViewableThumbnail", timeout);

      // The abort check comes before the exit value check, so an aborted conversion returns false
      // without recording a failure.
      ThreadWaitManager wait = (ThreadWaitManager) m_cxt.getCachedObject("waitManager");

      if (wait.isAborting())
      {
        // the conversion is being aborted
        return false;

      }
      else if (exitValue != 0)
      {
        // exit value is not 0, record an error
        m_manager.m_stepResult.forceFailure("!$" + exportUtils.getProcessStdErr(), null);
        return false;
      }

      // Recomputed only after the thumbnail has been written successfully.
      rendUtils.computeRenditionOrder();
    }

    return true;

  }



  /**
   * for build the primary webviewable hcsp page for the video server
   */
  protected void writePrimaryHcspPage()
  {
    BufferedWriter writer = null;
    try
    {
      // The page body comes entirely from the vidman_primary_webviewable_page resource include,
      // evaluated with the manager's script context.
      String html = m_manager.m_scriptEvaluator.evaluateScript("<$include vidman_primary_webviewable_page$>");

      // m_convertedFile must have been set by buildWebviewables before this is called.
      writer = FileUtils.openDataWriter(m_convertedFile);
      writer.write(html, 0, html.length());
      writer.close();

    }
    catch (IOException ioerr)
    {
      m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorCreatingWebviewable", new Object[0]), ioerr);
      Report.trace("refinery", null, ioerr);
    }
    finally
    {
      FileUtils.closeObject(writer);
    }
  }



  protected void copyMediaRenditions() throws DataException
  {
    // Computed once and shared by every media row.
    String mediaRelativePath = computeMediaRenditionPath();
    DataResultSet mediaSet = m_job.m_mediaSet;
    int numMediaFiles = mediaSet.getNumRows();

    for (int i = 0; i < numMediaFiles; i++)
    {
      Vector row = mediaSet.getRowValues(i);
      
      // Column 0 is the rendition name, column 2 the file name relative to the factory directory,
      // and column 6 the parameter string.
      String mediaRendName = (String) row.elementAt(0);
      String orgMediaFileName = (String) row.elementAt(2);
      String mediaPath = m_factoryResultDir + orgMediaFileName;
      
      // adding filesize and h/w to the parameters
      String mediaRendParams = (String) row.elementAt(6);

      // The helper decides whether the parameters lack values and, if so, runs a command-line tool
      // on the file to fill them in.
      MediaRenditionParamHelper helper = new MediaRenditionParamHelper(mediaPath, mediaRendParams, m_manager);
      boolean useHelper = helper.needMoreParams();

      if (useHelper)
      {
        helper.fireCLITool();
        mediaRendParams = helper.processOutput();
      }

      String mediaFileSize = getFileSize(mediaPath);
      mediaRendParams = insertDataInParameters(mediaRendParams, "filesize=" + mediaFileSize);

      String mediaExt = FileUtils.getExtension(orgMediaFileName);
      String scsManagedMediaFileName = buildMediaRenditionFileName(orgMediaFileName, mediaRendName);

      // Media dispersion
      boolean isMediaLocationDefined = false;
      // The media server location is chosen by file extension; a null ID means no location
      // applies.
      String serverLocationID = MediaServerUtils.getLocationID(mediaExt, m_manager.m_scriptEvaluator);
      MediaServerLocation mediaServer = null;
      String phyMediaRootPath = null;
      if (serverLocationID != null)
      {
        isMediaLocationDefined = true;
        m_manager.writeLogEntry(IdcMessageUtils.lc("csMediaDistibutedTo", new Object[]
        { serverLocationID }));

        mediaServer = MediaServerUtils.getMediaServerLocation(serverLocationID);
        // An unknown location ID stops the whole loop, so the remaining media rows are left
        // unprocessed.
        if (mediaServer == null)
        {
          m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorMediaLocationUndefined",
              new Object[]
              { serverLocationID }), null);
          m_isFatalError = true;
          return;
        }

        phyMediaRootPath = mediaServer.m_rootPath;
        boolean isenabled = StringUtils.convertToBool(m_manager.m_scriptEvaluator.evaluateScript(mediaServer.m_isEnabled), false);
        // A disabled location is only logged here; the else branch below then records the failure
        // and the loop moves to the next row.
        if (isenabled == false)
        {
          m_manager.writeLogEntry(IdcMessageUtils.lc("csFatalErrorMediaLocationDisabled",
              new Object[]
              { serverLocationID }));

          isMediaLocationDefined = false;
        }
      }

      String mediaDestinationPath = null;

      if (isMediaLocationDefined)
      {
        phyMediaRootPath = MediaServerUtils.getPhysicalMediaPath(serverLocationID, m_manager.m_scriptEvaluator);

        if (phyMediaRootPath == null || phyMediaRootPath.length() == 0)
        {
          m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorMediaLocationUndefined",
              new Object[]
              { serverLocationID }), null);
          m_isFatalError = true;
          return;
        }

        phyMediaRootPath = FileUtils.directorySlashes(phyMediaRootPath);

        try
        {
          FileUtils.checkOrCreateDirectory((phyMediaRootPath + mediaRelativePath), 99);
        }
        catch (ServiceException badDir)
        {
          m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorCreateDirOnMediaServer",
              new Object[]
              { phyMediaRootPath, mediaRelativePath }), badDir);
          m_isFatalError = true;
          Report.trace("refinery", null, badDir);
          return;
        }

        // build the new file path and name and copy it no the media server.
        mediaDestinationPath = phyMediaRootPath + mediaRelativePath + scsManagedMediaFileName;

        try
        {
          m_manager.writeLogEntry(IdcMessageUtils.lc("csCopyMedia",
              new Object[]
              { mediaRendName, mediaPath, mediaDestinationPath }));

          FileUtils.copyFile(mediaPath, mediaDestinationPath);
        }
        catch (ServiceException badCopy)
        {
          m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalMediaCopyError",
              new Object[]
              { mediaRendName, mediaPath, mediaDestinationPath }), badCopy);
          m_isFatalError = true;
          Report.trace("refinery", null, badCopy);
          return;
        }

        // it the file exists then change it. this makes sure that copy works.
        int fileExists = FileUtils.checkFile(mediaDestinationPath, true, true);

        if (fileExists == 0)
        {
          // The row then points to the server copy: a relative path in column 2, "false" in column
          // 4, the location ID in column 5 and the enriched parameters in column 6. Rows that fail
          // keep their original values.
          row.set(2, mediaRelativePath + scsManagedMediaFileName);
          row.set(4, "false");
          row.set(5, serverLocationID);
          row.set(6, mediaRendParams);

          mediaSet.setRowValues(row, i);
        }
        else
        {
          m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalMediaCopyError2",
              new Object[]
              { mediaRendName, mediaPath, mediaDestinationPath }), null);
          m_isFatalError = true;
          return;
        }
      }
      else
      {
        // This records a failure but does not return, so the later media rows are still processed.
        m_manager.m_stepResult.forceFailure(IdcMessageUtils.lc("csFatalErrorMediaLocationDisabled",
            new Object[]
            { mediaExt }), null);
      }
    }
  }



  protected String computeMediaRenditionPath() throws DataException
  {
    String mediaRelativePath = null;

    // By default the sub path comes straight from DAMMediaSubPath.
    if (SharedObjects.getEnvValueAsBoolean("RespectContentServerDispersionPathForMedia", true))
    {
      // want to respect Content Server dispersion structure for folder location
      mediaRelativePath = m_convProps.getProperty("DAMMediaSubPath");
    }
    else
    {
      DataBinder binder = new DataBinder(m_convProps);

      // Otherwise the WeblayoutDir prefix is cut by length: with WeblayoutDir "/w/" and web path
      // "/w/groups/public/" the result is "groups/public/". The web path must start with
      // WeblayoutDir.
      String webviewableDir = LegacyDirectoryLocator.computeWebPathDir(binder);
      int relativeTok = SharedObjects.getEnvironmentValue("WeblayoutDir").length();

      mediaRelativePath = webviewableDir.substring(relativeTok);
    }

    return FileUtils.directorySlashes(mediaRelativePath);
  }



  protected String buildMediaRenditionFileName(String orgFileName, String rendName)
  {
    // A rendition name that is not 7-bit clean is replaced by the text between the first '-' and
    // the last '.' of the original name, so "abc-High.mp4" gives "High". A name with no '.' makes
    // substring throw.
    boolean isRendition7bitClean = is7bitClean(rendName);

    if (isRendition7bitClean == false)
    {
      int indx1 = orgFileName.indexOf('-') + 1;
      int indx2 = orgFileName.lastIndexOf('.');

      rendName = orgFileName.substring(indx1, indx2);
    }

    String ext = FileUtils.getExtension(orgFileName);
    String rev = m_manager.getConversionData("dRevLabel");

    // For example, "DOC1", revision "2", rendition "High" and extension "mp4" give
    // "doc1~2~high.mp4" after lower-casing, which also lower-cases the content ID.
    String name = m_contentID + "~" + rev + "~" + rendName + "." + ext;

    return name.toLowerCase();
  }



  protected boolean is7bitClean(String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);

      // Java chars are unsigned, so in effect this accepts characters 0 through 127 inclusive; an
      // empty string counts as clean.
      if (ch < 0 || ch > 127)
      {
        return false;
      }
    }

    return true;
  }



  protected String getFileSize(String path)
  {
    // File.length returns 0 for a missing file, so a missing path yields "0" rather than an error.
    File f = new File(path);

    return f.length() + "";

  }



  public static String insertDataInParameters(String parameterStr, String newData)
  {
    // Joins with commas: "" plus "width=640" gives "width=640", and "a=1" plus "b=2" gives
    // "a=1,b=2". A null parameterStr throws a NullPointerException.
    if (parameterStr.length() > 0)
    {
      parameterStr = parameterStr + ",";
    }

    parameterStr = parameterStr + newData;

    return parameterStr;
  }

  /**
   * @return The version information for this file.
   */
  public static Object idcVersionInfo(Object x)
  {
    // Returns the same fixed string whatever the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 117682 $";
  }
}
