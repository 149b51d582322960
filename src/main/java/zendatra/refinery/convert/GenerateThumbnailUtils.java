/*
 * Generates a server-side thumbnail rendition for a stored document. generateThumbnail sets the
 * request flags and asks canCreateThumbnail whether the item qualifies. It then resolves the
 * source file with getInputPathForConversion and passes it to doThumbnail. doThumbnail runs an
 * ExsimpleDriver conversion in a per-dID working directory, stores the image in the file store as
 * an additional rendition and writes the conversion state back through a workspace query. Settings
 * come from SharedObjects environment values, and one DataBinder carries inputs such as dID,
 * dDocName, formats and renditions, and outputs such as dRendition1, dRendition2, dMessage and
 * dProcessingState, between the steps.
 */
package zendatra.refinery.convert;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroHelper;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.DocIndexerUtils;
import zendatra.server.Service;
import zendatra.server.WebViewableConverterOutput;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Has only static methods, so instances hold no state.
 */
public class GenerateThumbnailUtils
{
  public GenerateThumbnailUtils()
  {
  }

  /**
   * Handles an explicit thumbnail request. If the item is refused, it throws a ServiceException
   * carrying csGenerateThumbnailShortdMessageErr. Otherwise it marks the document for indexing
   * once doThumbnail returns, whether the conversion stored an image or only recorded a failed
   * state.
   */
  public static void generateThumbnail(DataBinder binder, Workspace ws, Service service) throws DataException, ServiceException
  {
    // These flags make canCreateThumbnail accept the item even when EnableServerSideThumbnails is
    // off, cancel any skip request and bypass the extension, security group, format and size
    // checks. Only the metafile, sealed and two-rendition checks can still refuse the item.
    binder.putLocal("CreateServerSideThumbnail", "1");
    binder.putLocal("SkipServerSideThumbnail", "0");
    binder.putLocal("IgnoreThumbnailGenerationCriteria", "1");

    boolean canCreateThumbnail = canCreateThumbnail(ws, binder);
    Report.trace("thumbnailgenerator", "Can Create Thumbnail? -> " + canCreateThumbnail, null);

    if (canCreateThumbnail)
    {
      // Also records AlternateFormat on the binder when an alternate file is chosen as the source.
      String inputFile = getInputPathForConversion(binder, ws, service);
      WebViewableConverterOutput converterOutput = new WebViewableConverterOutput();
      // doThumbnail reads m_isResubmit from this object and sets its m_processingState to "I" when
      // the engine fails.
      converterOutput.init(null, service, true, false, true, null);

      doThumbnail(inputFile, converterOutput, true, ws, binder, service);
      if (Report.m_verbose)
      {
        Report.trace("thumbnailgenerator", "Marking document for indexing" + binder.getLocal("dDocName"), null);
      }
      DocIndexerUtils.markDocForIndexing(binder.getLocal("dDocName"), ws);
    }
    else
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csGenerateThumbnailShortdMessageErr", null, null));
    }
  }

  /**
   * Decides from binder values and environment settings whether a thumbnail should be made, and
   * the order of the checks matters. Metafiles return false at once. Next, the enable setting and
   * the item's own request set the starting answer, and sealing or a skip request then turns it
   * off. The rendition, list and size checks run only if the answer is still true.
   */
  public static boolean canCreateThumbnail(Workspace ws, DataBinder binder)
  {
    String dDocName = binder.getAllowMissing("dDocName");
    String dID = binder.getAllowMissing("dID");
    if (SystemUtils.m_verbose)
    {
      Report.trace("thumbnailgenerator", "Checking if thumbnail can be created : " + dDocName + " dID: " + dID + ".", null);
    }

    boolean primaryMeta = DataBinderUtils.getBoolean(binder, "createPrimaryMetaFile", false);
    boolean alternateMeta = DataBinderUtils.getBoolean(binder, "createAlternateMetaFile", false);

    if (primaryMeta || alternateMeta)
    {
      Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: "
          + dID + "; document is metafile.", null);
      return false;
    }

    boolean enableServerSideThumbnails = SharedObjects.getEnvValueAsBoolean("EnableServerSideThumbnails", false);
    boolean itemRequestedThumbnail = DataBinderUtils.getBoolean(binder, "CreateServerSideThumbnail", false);
    boolean docIsSealed = DataBinderUtils.getBoolean(binder, "DocIsSealed", false);
    boolean itemSkipThumbnail = DataBinderUtils.getBoolean(binder, "SkipServerSideThumbnail", false);
    boolean ignoreThumbnailGenerationCriteria = DataBinderUtils.getBoolean(binder, "IgnoreThumbnailGenerationCriteria", false);
    String maxThumbnailableFileSize = SharedObjects.getEnvironmentValue("MaxThumbnailableFileSize");
    // Each exclusive list can be extended by an Additional setting of the same name. The merged
    // string is used only for the emptiness test and tracing, because matching reads each setting
    // by name through parseListFindMatch.
    String exlusiveIncludeExtList = SharedObjects.getEnvironmentValue("ServerSideThumbnailExclusiveIncludeExtensionList");
    String exlusiveIncludeSGList = SharedObjects.getEnvironmentValue("ServerSideThumbnailExclusiveIncludeSecurityGroupList");
    String exlusiveIncludeFormatList = SharedObjects.getEnvironmentValue("ServerSideThumbnailExclusiveIncludeFormatList");

    if (null != SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeExtensionList"))
    {
      exlusiveIncludeExtList += "," + SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeExtensionList");
    }

    if (null != SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeSecurityGroupList"))
    {
      exlusiveIncludeSGList += "," + SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeSecurityGroupList");
    }

    if (null != SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeFormatList"))
    {
      exlusiveIncludeFormatList += "," + SharedObjects.getEnvironmentValue("AdditionalServerSideThumbnailExclusiveIncludeFormatList");
    }
    if (SystemUtils.m_verbose)
    {
      IdcStringBuilder msg = new IdcStringBuilder("ThumbnailGenerator item: " + dDocName + " dID: "
        + dID + "; booleans:");
      msg.append("\nenableServerSideThumbnails: " + enableServerSideThumbnails);
      msg.append("\nitemRequestedThumbnail: " + itemRequestedThumbnail);
      msg.append("\ndocIsSealed: " + docIsSealed);
      msg.append("\nitemSkipThumbnail: " + itemSkipThumbnail);
      msg.append("\nmaxThumbnailableFileSize: " + maxThumbnailableFileSize);
      msg.append("\nignoreThumbnailGenerationCriteria: " + ignoreThumbnailGenerationCriteria);
      msg.append("\nServerSideThumbnailExclusiveIncludeExtensionList:" + exlusiveIncludeExtList);
      msg.append("\nServerSideThumbnailExclusiveIncludeSecurityGroupList:" + exlusiveIncludeSGList);
      msg.append("\nServerSideThumbnailExclusiveIncludeFormatList:" + exlusiveIncludeFormatList);
      Report.trace("thumbnailgenerator", msg.toString(), null);
    }

    boolean createThumbnail = true;
    if (!enableServerSideThumbnails)
    {
      createThumbnail = false;
    }

    // An explicit CreateServerSideThumbnail request turns thumbnails on even when
    // EnableServerSideThumbnails is false.
    if (itemRequestedThumbnail && !createThumbnail)
    {
      createThumbnail = true;
      if (itemRequestedThumbnail)
      {
        Report.trace("thumbnailgenerator", "Creating thumbnail. The binder has CreateServerSideThumbnail: "
          + itemRequestedThumbnail, null);
      }
    }

    // The sealed and skip checks run after the request override, so they win over it.
    if (docIsSealed)
    {
      Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: " + dID + "; document is sealed.", null);
      createThumbnail = false;
    }
    if (itemSkipThumbnail)
    {
      Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: " + dID
        + "; by request; 'SkipServerSideThumbnail' set to true.", null);
      createThumbnail = false;
    }

    String format = null;
    if (createThumbnail)
    {
      // When an alternate format has been recorded, it takes precedence over dFormat in the format
      // checks below.
      format = binder.getLocal("AlternateFormat");
      if (format == null || format.length() == 0)
      {
        format = binder.getLocal("dFormat");
      }

      String dRendition1 = binder.getActiveAllowMissing("dRendition1");
      String dRendition2 = binder.getActiveAllowMissing("dRendition2");

      // Refuses the item when both rendition fields are non-empty and the first holds none of the
      // letters T, G or P. For example, dRendition1 "X" with dRendition2 "Y" returns false, but a
      // "T" in dRendition1 lets the checks continue.
      if (dRendition1!=null && dRendition2!=null
          && dRendition1.length() > 0 && dRendition2.length() > 0 
          && !dRendition1.contains("T")
          && !dRendition1.contains("G")
          && !dRendition1.contains("P"))
      {
        Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: "
            + dID + "; document has 2 renditions: dRendition1: " + dRendition1
            + "; dRendition2: " + dRendition2, null);
        return false;
      }

      // Returns before the lists and the size limit are read, so a forced request is limited only
      // by the checks above.
      if (ignoreThumbnailGenerationCriteria)
      {
        Report.trace("thumbnailgenerator", "ThumbnailGenerator format: " + format + "; create thumbnail: " + createThumbnail + " ThumbnailGenerationCriteria ignored.", null);
        return true;
      }

      // If any exclusive list is set, the item must match every list that is set, and a list left
      // empty counts as passed. The size limit is checked only on this path, and
      // ThumbnailFormatsExcluded is not consulted here.
      if ((null != exlusiveIncludeExtList && exlusiveIncludeExtList.length() > 0) ||
          (null != exlusiveIncludeSGList && exlusiveIncludeSGList.length() > 0)   ||
          (null != exlusiveIncludeFormatList && exlusiveIncludeFormatList.length() > 0))
      {
        boolean validExt = true;
        boolean validSG  = true;
        boolean validFormat = true;
        boolean validSize = true;

        if (null != exlusiveIncludeExtList && exlusiveIncludeExtList.length() > 0)
        {
          String extension = binder.getLocal("dExtension");
          validExt = parseListFindMatch("ServerSideThumbnailExclusiveIncludeExtensionList", extension)
              || parseListFindMatch("AdditionalServerSideThumbnailExclusiveIncludeExtensionList", extension);
        }
        if (null != exlusiveIncludeSGList && exlusiveIncludeSGList.length() > 0)
        {
          String securityGroup = binder.getLocal("dSecurityGroup");
          validSG =   parseListFindMatch("ServerSideThumbnailExclusiveIncludeSecurityGroupList", securityGroup)
              || parseListFindMatch("AdditionalServerSideThumbnailExclusiveIncludeSecurityGroupList", securityGroup);
        }
        if (null != exlusiveIncludeFormatList && exlusiveIncludeFormatList.length() > 0)
        {
          validFormat = parseListFindMatch("ServerSideThumbnailExclusiveIncludeFormatList", format)
            || parseListFindMatch("AdditionalServerSideThumbnailExclusiveIncludeFormatList", format);
        } 

        String fileSize = binder.getLocal("dFileSize");
        // Compares the two values as longs. For example, a dFileSize of 5000000 against a limit of
        // 2000000 sets validSize to false. The limit applies only when MaxThumbnailableFileSize is
        // non-empty.
        if (maxThumbnailableFileSize != null && maxThumbnailableFileSize.length() != 0 && Long.valueOf(fileSize) > Long.valueOf(maxThumbnailableFileSize))
        {
          Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: "
            + dID + "; file size (" + fileSize + ") exceeds MaxThumbnailableFileSize (" + String.valueOf(maxThumbnailableFileSize) + ").", null);
          validSize = false;
        }

        createThumbnail = validExt && validSG && validFormat && validSize;
        if (!createThumbnail)
        {
          Report.trace("thumbnailgenerator", "ThumbnailGenerator skipping item: " + dDocName + " dID: "
            + dID + "; validExtension=" + validExt + " validSecurityGroup=" + validSG + " validFormat=" + validFormat + " validSize = " + validSize, null);
        }
      }
      else
      {
        // When no exclusive list is set, the item is refused only if its format matches an entry
        // in ThumbnailFormatsExcluded.
        createThumbnail = !parseListFindMatch("ThumbnailFormatsExcluded", format);
      }
    }
    Report.trace("thumbnailgenerator", "ThumbnailGenerator format: " + format + "; create thumbnail: " + createThumbnail, null);
    return createThumbnail;
  }

   /**
    * Runs the conversion and records its outcome. If the configured thumbnailformat has no
    * rendition flag, the method logs an error and returns before any conversion or database
    * update. On success the image is stored as a rendition and dProcessingState becomes Y. On a
    * nonzero engine code the failure is logged and the state becomes I. An IOException propagates
    * as a ServiceException after cleanup and skips the state query.
    */
   public static void doThumbnail(String inputPath, WebViewableConverterOutput webOutput,
      boolean existingDoc, Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    String dID = binder.get("dID");
    String dDocName = binder.get("dDocName");
    String thumbnailType = SharedObjects.getEnvironmentValue("thumbnailformat");

    AdditionalRenditions additionRend = (AdditionalRenditions) SharedObjects.getTable("AdditionalRenditions");
    String renFlag = additionRend.getFlag(thumbnailType);
    binder.putLocal("RenditionFlag", renFlag);

    if (renFlag == null)
    {
      IdcMessage msg = IdcMessageFactory.lc("csGenerateThumbnailRenditionUndefined",
          dDocName, dID, thumbnailType);
      Log.errorEx2(LocaleUtils.encodeMessage(msg), null, new StackTrace());
      return;
    }

    long timeout = SharedObjects.getTypedEnvironmentInt("ThumbnailTimeoutInSeconds",
        120000, 18, 24);

    // The driver is built from this context, so these cached values must be set before it is
    // created.
    cxt.setCachedObject("jobId", dID);
    cxt.setCachedObject("ConverterLaunchTraceSection", "thumbnailgenerator");
    cxt.setCachedObject("ConvertLaunchMasterTaskId", "ThumbnailExport");

    ExsimpleDriver driver = new ExsimpleDriver(cxt);
    // init gives the driver its working directory, which receives the thumbnail and is deleted in
    // the finally block.
    driver.init(dID);
    String thumbnailPath = driver.m_workingDir + "thumbnail." + thumbnailType;
    boolean isResubmit = (webOutput == null) ? false : webOutput.m_isResubmit;

    String olddRendition1 = null;
    // On resubmit, the current first rendition is kept so it can move to dRendition2 afterwards.
    // It is dropped if it already contains T, G or P, and the new flag then simply replaces it.
    if (isResubmit)
    {
      olddRendition1 = binder.get("dRendition1");
      if (olddRendition1.contains("T")
          || olddRendition1.contains("G")
          || olddRendition1.contains("P"))
      {
        olddRendition1 = null;
      }
    }

    try
    {
      // Width and height default to "100" and the start page to "1" when they are not set. All
      // three are passed to the driver as strings.
      String thumbnailWidth = SharedObjects.getEnvironmentValue("ThumbnailWidth");
      if (thumbnailWidth == null)
      {
        thumbnailWidth = "100";
      }
      String thumbnailHeight = SharedObjects.getEnvironmentValue("ThumbnailHeight");
      if (thumbnailHeight == null)
      {
        thumbnailHeight = "100";
      }
      String pageSource = SharedObjects.getEnvironmentValue("exportstartpage");
      if (pageSource == null || pageSource.length() == 0)
      {
        pageSource = "1";
      }

      driver.writeIXResourceForConversion(thumbnailHeight, thumbnailWidth, pageSource, thumbnailType);
      int retCode = driver.executeEngine(inputPath, thumbnailPath, timeout);
      // Only a return code of zero is treated as success; any other code takes the failure branch.
      if (retCode == 0) // success
      {
        JaldeTro filestore = JaldeTroLoader.initFileStore(cxt);

        // createDescriptor reads the binder, so RenditionId must hold "rendition:" plus the flag
        // before the descriptor is built.
        binder.putLocal("RenditionId", "rendition:" + renFlag);
        
        IdcFileDescriptor renDesc = filestore.createDescriptor(binder, null, cxt);
        HashMap args = new HashMap();
        args.put("isNew", "1");
        args.put("isRetainMetadata", "1");

        filestore.storeFromLocalFile(renDesc, new File(thumbnailPath), args, cxt);

        binder.putLocal("dRendition1", renFlag);
        binder.putLocal("dMessage", "!csSuccess");
        binder.putLocal("dProcessingState", "Y");
      }
      else
      {
        // The process's error output is both traced and put into the logged message, so the reason
        // for the failure is kept.
        String stderr = driver.getProcessStdErr();
        Report.trace("thumbnailgenerator", "Thumbnail was not created for Content ID: " + dDocName
            + ". Process reported: " + stderr, null);
        IdcMessage msg = IdcMessageFactory.lc("csGenerateThumbnailProcessErr", dDocName, dID, stderr);
        Log.errorEx2(LocaleUtils.encodeMessage(msg), null, new StackTrace());
        // Clearing dRendition1 means the state query records no thumbnail for this revision.
        binder.putLocal("dRendition1", "");
        binder.putLocal("dMessage", "!csGenerateThumbnailShortdMessageErr");
        binder.putLocal("dProcessingState", "I");
        if (webOutput != null)
        {
          webOutput.m_processingState = "I";
        }
      }
    }
    catch (IOException ioExp)
    {
      Report.trace("thumbnailgenerator", null, ioExp);
      throw new ServiceException(ioExp);
    }
    finally
    {
      // Runs after success, failure or an IOException. The working directory is removed unless
      // GenerateThumbnailDoCleanup is set to false, in which case it is kept.
      boolean doCleanup = SharedObjects.getEnvValueAsBoolean("GenerateThumbnailDoCleanup", true);
      if (doCleanup)
      {
        FileUtils.deleteDirectory(new File(driver.m_workingDir), true);
      }
    }
    // On resubmit, a kept earlier rendition moves to dRendition2; otherwise dRendition2 stays as
    // the binder already has it. A first submission always clears dRendition2.
    if (isResubmit)
    {
      if (olddRendition1 != null)
      {
        binder.putLocal("dRendition2", olddRendition1);
      }
    }
    else
    {
      binder.putLocal("dRendition2", "");
    }

    // Whichever query runs takes this binder, so the rendition, message and state values must be
    // set before this point.
    if (existingDoc)
    {
      ws.execute("UdocConversionState2", binder);
    }
    else
    {
      ws.execute("UdocConversionState", binder);
    }
  }

  /**
   * Reads the named environment setting, splits it on commas and trims each entry. It returns true
   * on the first entry that StringUtils.match finds matching the key, and false if none does. For
   * example, the list "pdf, docx" with key "docx" matches on the second entry after trimming.
   */
  public static boolean parseListFindMatch(String listName, String key)
  {
    String str = SharedObjects.getEnvironmentValue(listName);
    Vector<String> v = StringUtils.parseArray(str, ',', '^');
    int size = v.size();
    for (int i = 0; i < size; ++i)
    {
      String pattern = v.elementAt(i).trim();
      boolean isMatch = StringUtils.match(key, pattern, false);
      if (isMatch)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the file the thumbnail is made from. It reads the QdocInfos rows for the binder's
   * dDocName and dID and keeps the primary row and any non-primary row that is not the
   * web-viewable file. The alternate is preferred when present, and a null path throws a
   * ServiceException.
   */
  public static String getInputPathForConversion(DataBinder binder, Workspace ws, Service service)
      throws DataException, ServiceException
  {
    String inputFile = null;
    DataBinder params = new DataBinder();
    params.putLocal("dDocName",binder.getLocal("dDocName"));
    params.putLocal("dID",binder.getLocal("dID"));

    ResultSet rset = ws.createResultSet("QdocInfos", params);

    DataResultSet docInfos = new DataResultSet();
    // Copied into a DataResultSet so the rows can be walked with first and next and read by column
    // index.
    docInfos.copy(rset);

    Properties primProps = null;
    Properties altProps = null;
    boolean hasAlternate = false;

    int isPrimaryIndex = ResultSetUtils.getIndexMustExist(docInfos, "dIsPrimary");
    int isWebIndex = ResultSetUtils.getIndexMustExist(docInfos, "dIsWebFormat");

    docInfos.first();

    // When several non-primary, non-web rows exist, each overwrites altProps, so the last one read
    // is used.
    while (docInfos.isRowPresent())
    {
      boolean isPrimary = StringUtils.convertToBool(docInfos
          .getStringValue(isPrimaryIndex), false);
      boolean isWeb = StringUtils.convertToBool(docInfos
          .getStringValue(isWebIndex), false);

      if (isPrimary)
      {
        primProps = ResultSetUtils.getCurrentRowProps(docInfos);
      }
      else
      {
        if (!isWeb)
        {
          altProps = ResultSetUtils.getCurrentRowProps(docInfos);
          hasAlternate = true;
        }
      }
      docInfos.next();
    }

    JaldeTro fileStore = JaldeTroLoader.initFileStore(service);
    JaldeTroHelper utils = JaldeTroHelper.getJaldeTroUtils(fileStore, service);

    if (hasAlternate)
    {
      params.setLocalData(altProps);
      params.putLocal("isProvisionalPathOnly", "1");
      inputFile = utils.computeRenditionPath(params, "alternateFile", service);
      // Records the alternate's format on the caller's binder. canCreateThumbnail reads
      // AlternateFormat ahead of dFormat whenever it is later called with the same binder.
      binder.putLocal("AlternateFormat", params.get("dFormat"));
    }
    else
    {
      params.setLocalData(primProps);
      params.putLocal("isProvisionalPathOnly", "1");
      inputFile = utils.computeRenditionPath(params, "primaryFile", service);
    }

    Report.trace("thumbnailgenerator", "hasAlternate -> " + hasAlternate + ";Input File for thumbnail generation -> "
      + inputFile, null);
    // A missing path is reported with the same short message that generateThumbnail uses when it
    // refuses an item.
    if (inputFile == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csGenerateThumbnailShortdMessageErr", null, null));
    }
    return inputFile;
  }

  /**
   * Returns version information.
   */
  public static Object idcVersionInfo(Object dummy)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172978 $";
  }
  
}
