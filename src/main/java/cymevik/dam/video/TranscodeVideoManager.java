/*
 * Runs one video conversion step from start to finish. convert picks one of four transcode routes
 * from environment settings and builds the matching job with its input, staging and result
 * directories. It then submits the job, blocks on waitOnFactory, and turns the returned status
 * code into step results or a forced failure. On status 0 the job's result sets are traced and
 * handed to WebviewablesVideoManager, whose webviewable path becomes the converted file. initStep
 * must run first: it creates the rendition processor and reads the cleanup settings that
 * loadResults later uses to prune saved completed jobs by age.
 */
package cymevik.dam.video;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.dam.data.MediaServerLocation;
import cymevik.dam.image.ProcessExtraRenditions;
import cymevik.dam.utils.DamRenditionProcessor;
import cymevik.dam.utils.MediaServerUtils;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

public class TranscodeVideoManager extends BaseCodeStep
{
  /**
   * Keep period in days, stored as a negative offset that cleanupOldJobs adds to the current date;
   * zero means saved job data is deleted as soon as cleanup of that job fails.
   */
  protected int m_oldJobKeepPeriod;  
  protected final int JOB_SAVE_NONE = 0;
  protected final int JOB_SAVE_DAY = -1;
  protected final int JOB_SAVE_WEEK = -7;
  protected final int JOB_SAVE_MONTH = -30;

  protected TransCodeType m_transcodeType;
  /**
   * Chosen in convert in this order: CUSTOMFACTORY whenever a "<factory>-Command" environment
   * value exists, then CLI when the rendition set validates, then WATCHEDWORKFLOW only if its root
   * directory exists, else FLIPFACTORY.
   */
  protected enum TransCodeType
  {
    FLIPFACTORY,
    WATCHEDWORKFLOW,
    CLI,
    CUSTOMFACTORY
  }

  protected DataResultSet m_renditionData = new DataResultSet(DamRenditionProcessor.MANIFEST_COLUMNS);
  protected DamRenditionProcessor m_renditionProcessor;
  protected boolean m_doCleanUp;
  
  /**
   * Must run before convert, which dereferences m_renditionProcessor on every non-custom route;
   * MediaServerUtils.init also precedes the loadMediaServerData call in
   * sanityCheckNamedMediaLocations.
   */
  public void initStep()
  {
    m_renditionProcessor = new DamRenditionProcessor(this, DamRenditionProcessor.RENDITION_TYPE.video);
    MediaServerUtils.init();
  
    // Defaults to true and only gates the old-job sweep in loadResults.
    m_doCleanUp = SharedObjects.getEnvValueAsBoolean("CleanUpAfterFlipFactory", true);
    
    // How long completed jobs that could not be cleaned up are kept; defaults to one day
    String keepOldJobs = SharedObjects.getEnvironmentValue("KeepFlipFactoryOldJobPeriod");
    m_oldJobKeepPeriod = JOB_SAVE_DAY;
    // Matching ignores case, so "Week" gives -7; a missing or unrecognised value keeps the one-day
    // default.
    if (keepOldJobs != null)
    {
      if (keepOldJobs.equalsIgnoreCase("none"))
      {
        m_oldJobKeepPeriod = JOB_SAVE_NONE;
      }
      else if (keepOldJobs.equalsIgnoreCase("day"))
      {
        m_oldJobKeepPeriod = JOB_SAVE_DAY;
      }
      else if (keepOldJobs.equalsIgnoreCase("week"))
      {
        m_oldJobKeepPeriod = JOB_SAVE_WEEK;
      }
      else if (keepOldJobs.equalsIgnoreCase("month"))
      {
        m_oldJobKeepPeriod = JOB_SAVE_MONTH;
      }
    }
  }

  public void convert() throws Exception
  {
    String factoryOutDir = null;
    updateStatusMsg(IdcMessageUtils.lc("csConvertingMediaProgressBar"));

    // The factory name serves both as an environment key prefix and as a path segment in the watch
    // directories.
    String factory = m_convProps.getProperty("xVideoRenditions");

    DataResultSet renditionSet = null;
    
    // For example, factory "hd" looks up "hd-Command".
    String factoryCmd = SharedObjects.getEnvironmentValue(factory + "-Command");
    
    if (factoryCmd != null)
    {
      m_transcodeType = TranscodeVideoManager.TransCodeType.CUSTOMFACTORY;
      // Registers this manager in the shared context under "FactoryManager" so other code using
      // the same context can reach it.
      m_cxt.setCachedObject("FactoryManager", this);
    }
    else
    {
      // On failure convert returns at once and leaves m_stepResult as init left it.
      if (!m_renditionProcessor.m_extraRenditionData.init())
      {
        return;
      }
      // A non-null set means the factory name matches a rendition set run through the command-line
      // route.
      renditionSet = m_renditionProcessor.validateRenditionSet(factory, true);
      
      if (renditionSet != null)
      {
        m_transcodeType = TranscodeVideoManager.TransCodeType.CLI;
      }
      else
      {
        String watchedWorkflowRootDir = SharedObjects.getEnvironmentValue("WatchedWorkflowRootDir");
        if ((watchedWorkflowRootDir == null) || (!FileUtils.checkPathExists(watchedWorkflowRootDir)))
        {
          m_transcodeType = TranscodeVideoManager.TransCodeType.FLIPFACTORY;
        }
        else
        {
          m_transcodeType = TranscodeVideoManager.TransCodeType.WATCHEDWORKFLOW;
        }
      }
    }
    // Each early return below relies on the callee having already forced a failure on
    // m_stepResult.
    if (!sanityCheckNamedMediaLocations())
    {
      return;
    }

    String dID = m_convProps.getProperty("dID");
  
    String nativeFile = loadNativeFile();
    if (nativeFile == null)
    {
      return;
    }
    BasicVideoJob job = null;
    if (m_transcodeType == TransCodeType.FLIPFACTORY)
    {
      String videoStagingDir = SharedObjects.getEnvironmentValue("VideoStagingDir");
      // Staging is resolved and validated from the refinery's own view of the file system.
      videoStagingDir = validateDir(videoStagingDir, true, "!csStageDirNotValidError");
      if (videoStagingDir == null)
      {
        return;
      }
      
      String videoStagingDirFactoryContext = SharedObjects.getEnvironmentValue("VideoStagingDirFactoryContext");
      // The factory-context variants describe the same directories as the factory sees them; an
      // empty value is treated as absent, so the job receives null.
      if ((videoStagingDirFactoryContext != null) && (videoStagingDirFactoryContext.length() > 0))
      {
        videoStagingDirFactoryContext = FileUtils.directorySlashes(videoStagingDirFactoryContext);
      }
      else
      {
        videoStagingDirFactoryContext = null;
      }
      
      String factoryInDir;
      factoryInDir = loadWatchDir(factory, true, true);
      if (factoryInDir == null)
      {
        return;
      }
      
      factoryOutDir = loadWatchDir(factory, false, true);
      if (factoryOutDir == null)
      {
        return;
      }

      writeLogEntry(IdcMessageUtils.lc("csWatchFactoryDirsNotice", new Object[]{factoryInDir, factoryOutDir}));
      
      // Passing false for refineryContext gives the factory's view of the output directory, which
      // loadWatchDir neither creates nor validates.
      String factoryOutDirFactoryContext = loadWatchDir(factory, false, false);
      
      // Create a job and initialize it
      job = new FlipFactoryJob(this, dID, nativeFile, factory, factoryInDir);
      job.init();
      
      // The name joins dID and the job's creation time; for example dID 42 gives "42-" followed by
      // that time.
      job.setJobName(dID + "-" + job.m_jobCreateTime);
      job.setStagingPathWithContext(videoStagingDir, videoStagingDirFactoryContext);
      job.setResultDirWithContext(factoryOutDir, factoryOutDirFactoryContext);
    }
    else if (m_transcodeType == TransCodeType.CUSTOMFACTORY)
    {
      // This route works entirely inside the step's working directory, which also becomes
      // factoryOutDir for the webviewables builder.
      job = new TranscodeVideoJob(this, dID, nativeFile, factory, m_workingDir);
      
      job.init();
      job.setJobName(m_jobId);
      job.setStagingPathWithContext(m_workingDir, null);
      job.setResultDirWithContext(m_workingDir, null);
      factoryOutDir = m_workingDir;
    }
    else if ((m_transcodeType == TransCodeType.CLI) && (renditionSet != null))
    {
      // The CLI job gets no watch directory; its results are read from the "vidoutput/" subfolder
      // of the working directory, and that path is what the webviewables builder receives.
      job = new CommandLineInterfaceVideoJob(this, dID, nativeFile, factory, null);
      job.setJobName(m_jobId);
      ((CommandLineInterfaceVideoJob)job).setRenditionSet(renditionSet);
      
      factoryOutDir = m_workingDir + "vidoutput" + "/";
    }
    else if (m_transcodeType == TransCodeType.WATCHEDWORKFLOW)
    {
      String factoryInDir;

      factoryInDir = loadWatchDir(factory, true, true);
      if (factoryInDir == null)
      {
        return;
      }
      factoryOutDir = loadWatchDir(factory, false, true);
      if (factoryOutDir == null)
      {
        return;
      }
      
      // Only the result directory is set here; no staging path is given for this route.
      job = new WatchedVideoJob(this, dID, nativeFile, factory, factoryInDir);
      job.setJobName(m_jobId);
      
      job.setResultDirWithContext(factoryOutDir, null);
    }

    boolean isSubmitted = job.sumbitJobToFactory();
    if (!isSubmitted)
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csUnableToSubmitFactory", new Object[]{factory}), new StackTrace());
      return;
    }

    Report.trace("refinery", "waiting on factory", null);

    IdcMessage msg = IdcMessageUtils.lc("csSumbittedToFactoryProgress");
    writeLogEntry(msg);
    updateStatusMsg(msg);

    // Status codes: 0 success, -1 timeout, -2 monitor error, -3 abort, -5 no output; any other
    // value is reported as unexpected.
    int flipSuccess = job.waitOnFactory();
    // While the wait is aborting, the thread pauses 20 seconds and returns before any result
    // handling, so the job is neither marked complete nor cleaned up.
    if ((m_wait != null) && (m_wait.isAborting()))
    {
      SystemUtils.sleep(20000L);

      return;
    }

    // Both default to true, so every outcome except timeout marks the job complete and cleans it
    // up, whether it succeeded or failed.
    boolean markJobcomplete = true;
    boolean cleanupJob = true;
    if (flipSuccess == 0)
    {
      writeLogEntry(IdcMessageUtils.lc("csFactoryCompleteNotice"));

      Report.trace("refinery", "loading results", null);
      writeLogEntry(IdcMessageUtils.lc("csLoadingFactoryResults"));

      // The result is false when the factory output was incomplete; the webviewables are still
      // built from whatever was read.
      boolean allSuccess = job.readFactoryResults();

      dumpDataToTracer(job.m_manifest, "manifest");
      dumpDataToTracer(job.m_keyFramesSet, "keyFrames");
      dumpDataToTracer(job.m_ccSet, "ClosedCaptions");
      dumpDataToTracer(job.m_mediaSet, "mediaSet");

      Report.trace("refinery", "creating webviewables", null);

      updateStatusMsg(IdcMessageUtils.lc("csCreatingWebViewablesProgressBar"));

      WebviewablesVideoManager webviewables = new WebviewablesVideoManager(this, job, m_convProps, factoryOutDir, m_cxt);

      webviewables.buildWebviewables();

      // Additional renditions already registered are cleared so no partial set is kept, then the
      // step fails.
      if (webviewables.hadfatalError())
      {
        // Remove all the additional renditions.
        AdditionalRenditionUtils rendUtils = new AdditionalRenditionUtils(m_cxt);
        
        rendUtils.clearAdditionalRenditions();
        
        m_stepResult.forceFailure(IdcMessageUtils.lc("csVideoManagerGeneralFatalError"), new StackTrace());

        return;
      }

      m_convertedFile = webviewables.getWebviewablePath();

      String ext = FileUtils.getExtension(m_convertedFile);

      // The format is always text/html whatever the extension; result code 1 marks full success
      // and 5 marks an incomplete conversion.
      m_format = "text/html";
      if (allSuccess)
      {
        m_stepResult.setResults("!csStepSuccess", ext, m_format, m_convertedFile, 1, m_additionalData);
      }
      else
      {
        m_stepResult.setResults("!csConversionIncomplete", ext, m_format, m_convertedFile, 5, m_additionalData);
      }
    }
    else if (flipSuccess == -1)
    {
      markJobcomplete = false;
      // A timed-out job is never marked complete and is cleaned up only when
      // CleanupFlipFactoryJobAfterTimeout is true; it defaults to false.
      cleanupJob = SharedObjects.getEnvValueAsBoolean("CleanupFlipFactoryJobAfterTimeout", false);

      m_stepResult.forceFailure(IdcMessageUtils.lc("csFactoryTimeOutError"), new StackTrace());
    }
    else if (flipSuccess == -5)
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csVideoWatchJobNoOutput", new Object[]{job.m_jobFactory}),
                                new StackTrace());
    }
    else if (flipSuccess == -2)
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csFactoryMonitorError", new Object[]{job.m_currentFactoryMsg}),
                                new StackTrace());
    }
    else if (flipSuccess == -3)
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csFactoryAbortError", new Object[]{job.m_currentFactoryMsg}),
                                new StackTrace());
    }
    else
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csFactoryUnexpectedError"), new StackTrace());
    }
    
    if (markJobcomplete)
    {
      job.markJobComplete();
    }
    if (cleanupJob)
    {
      job.cleanupJob();
    }
  }

  public void loadResults()
  {
    if (m_doCleanUp)
    {
      cleanupOldJobs();
    }
  }

  protected String getConversionData(String key)
  {
    return m_convProps.getProperty(key);
  }

  /**
   * Loads media server data and exposes AgentName to the script evaluator. Then, for each location
   * whose m_isEnabled script evaluates true, it resolves the physical path and fails the step on
   * the first path FileUtils.checkFile rejects. Returns true when the check is switched off or
   * every enabled path passes.
   */
  protected boolean sanityCheckNamedMediaLocations()
  {
    if ( !MediaServerUtils.loadMediaServerData(m_scriptEvaluator))
    {
      m_stepResult.forceFailure(IdcMessageUtils.lc("csCannotLoadRemoteMediaServerDataError", new Object[0]), new StackTrace());
      return false;
    }

    Properties props = new Properties();
    
    props.put("AgentName", m_agentData.getAgentName());
    // Merged before any evaluation so location scripts can reference AgentName.
    m_scriptEvaluator.mergerToBinder(props);

    boolean sanityCheckMediaServerPaths = SharedObjects.getEnvValueAsBoolean("SanityCheckMediaServerPaths", true);
    if (sanityCheckMediaServerPaths)
    {
      Enumeration e = MediaServerUtils.m_mediaServerLocations.keys();
      while (e.hasMoreElements())
      {
        String name = (String)e.nextElement();

        MediaServerLocation msl = (MediaServerLocation)MediaServerUtils.m_mediaServerLocations.get(name);

        String isEnabledStr = m_scriptEvaluator.evaluateScriptEx(msl.m_isEnabled, true);

        boolean isenabled = StringUtils.convertToBool(isEnabledStr, false);
        if (isenabled)
        {
          String path = MediaServerUtils.getPhysicalMediaPath(name, m_scriptEvaluator);
          // Resolving the physical path can leave deprecatedMsg and sanityTestParent in the script
          // binder, so they are read only after that call.
          DataBinder script = m_scriptEvaluator.getScriptBinder();
          String deprecatedMsg = script.getAllowMissing("deprecatedMsg");
          if ((deprecatedMsg != null) && (deprecatedMsg.length() > 0))
          {
            Report.deprecatedUsage(deprecatedMsg);
          }

          boolean sanityTestParent = DataBinderUtils.getBoolean(script, "sanityTestParent", false);
          if (sanityTestParent)
          {
            // For example, a path of "/media/out" is tested as "/media".
            path = FileUtils.getParent(path);
          }
          if (FileUtils.checkFile(path, false, true) != 0)
          {
            m_stepResult.forceFailure(IdcMessageUtils.lc("csMediaServerRootDirNotValidError", new Object[] { name,
                                                                                                             m_agentData.getAgentName(),
                                                                                                             path }), new StackTrace());

            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns InFilePath, or the single file extracted from it when it is a zip, then swaps in the
   * result of extractDataFromMacFile when that is non-null; returns null only after forcing a
   * failure.
   */
  protected String loadNativeFile()
  {
    String nativeFile = m_convProps.getProperty("InFilePath");
    String extractedDir = m_workingDir + "extracted/";

    String nativeExt = DosFileUtils.getFileExtension(nativeFile);
    if (nativeExt.equals("zip"))
    {
      try
      {
        // The extraction folder is deleted first so leftovers from an earlier run cannot be
        // counted in the single-file check below.
        FileUtils.deleteDirectory(new File(extractedDir), false);
        ZipFunctions.extractZipFiles(nativeFile, extractedDir);
      }
      catch (ServiceException badZip)
      {
        Report.trace("refinery", null, badZip);
        m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinCorruptZipErr", new Object[0]), new StackTrace());

        return null;
      }
      String[] resultList = FileUtils.getMatchingFileNames(extractedDir, "*.*");
      int numResults = resultList.length;
      // Both an empty archive and one holding several files fail the step.
      if (numResults != 1)
      {
        m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinMulitpleFilesInZipErr", new Object[0]), new StackTrace());

        return null;
      }
      nativeFile = extractedDir + resultList[0];
    }

    String macDataFile = null;
    try
    {
      macDataFile = ProcessExtraRenditions.extractDataFromMacFile(nativeFile);
    }
    catch (Exception badMacExtract)
    {
      Report.trace("refinery", null, badMacExtract);
      m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinExtractErr", new Object[0]), badMacExtract);

      return null;
    }

    if (macDataFile != null)
    {
      nativeFile = macDataFile;
    }
    return nativeFile;
  }

  /**
   * getInDir picks the "in" or "out" folder. refineryContext true gives the path as the refinery
   * sees it, created and validated; false gives the factory's view, left unchecked. For example,
   * with factory "hd" and out in refinery context, key "FactoryoutDir#hd" is tried first; if it is
   * unset and the root is "/watch", the result is "/watch/hd/out/".
   */
  protected String loadWatchDir(String factory, boolean getInDir, boolean refineryContext)
    throws ServiceException
  {
    String inout = "out";
    if (getInDir)
    {
      inout = "in";
    }
    String key = null;

    String watchDir = null;
    if (m_transcodeType == TransCodeType.FLIPFACTORY)
    {
      String factoryContext = "";
      if (!refineryContext)
      {
        factoryContext = "FactoryContext";
      }
      key = "Factory" + inout + "Dir#" + factory + factoryContext;
      watchDir = SharedObjects.getEnvironmentValue(key);
      if (watchDir == null)
      {
        key = "RefineryFlipFactoryWatchRootDir";
        if (!refineryContext)
        {
          key = "RefineryFlipFactoryWatchRootDirFactoryContext";
        }
        String rootFFMonitorDir = SharedObjects.getEnvironmentValue(key);
        // In factory context, the plain refinery root is used when no factory-context root is
        // configured.
        if ((!refineryContext) && (rootFFMonitorDir == null))
        {
          rootFFMonitorDir = SharedObjects.getEnvironmentValue("RefineryFlipFactoryWatchRootDir");
        }
        if (rootFFMonitorDir == null)
        {
          m_stepResult.forceFailure(IdcMessageUtils.lc("csWatchDirRootMissing", new Object[0]), new StackTrace());

          return null;
        }
        rootFFMonitorDir = validateDir(rootFFMonitorDir, refineryContext, "!csWatchRootDirNotValidError");
        watchDir = rootFFMonitorDir + "/" + factory + "/" + inout + "/";
      }
    }
    else if (m_transcodeType == TransCodeType.WATCHEDWORKFLOW)
    {
      // The workflow root is always validated, while refineryContext still decides whether the
      // final folder is created and validated.
      String watchedWorkflowRootDir = SharedObjects.getEnvironmentValue("WatchedWorkflowRootDir");
      watchedWorkflowRootDir = validateDir(watchedWorkflowRootDir, true, "!csWatchRootDirNotValidError");
      watchDir = watchedWorkflowRootDir + "/" + factory + "/" + inout + "/";
    }

    watchDir = FileUtils.directorySlashes(watchDir);
    if (refineryContext)
    {
      // The directory is created when missing only for the refinery's own view.
      FileUtils.checkOrCreateDirectory(watchDir, 99);
    }
    watchDir = validateDir(watchDir, refineryContext, "csWatchDirNotValidError");

    return watchDir;
  }

  /**
   * Always normalises trailing slashes; validation through FileUtils.validateDirectory with
   * failErrMsg happens only when doValidation is true.
   */
  protected String validateDir(String dir, boolean doValidation, String failErrMsg)
    throws ServiceException
  {
    dir = FileUtils.directorySlashes(dir);
    if (doValidation)
    {
      FileUtils.validateDirectory(dir, failErrMsg);

    }
    return dir;
  }
    
  /**
   * Deletes jobs that are past a certain date to keep the user space clean.
   */
  protected void cleanupOldJobs()
  {
    // Each saved job's data file is deleted when cleanupJob succeeds, when the keep period is
    // none, or when the file was last modified before now plus the (negative) period. With a week
    // setting, cut is seven days back: a file modified ten days ago is deleted, and one modified
    // three days ago is kept.
    IdcVector oldJobs = FlipFactoryJob.loadCompletedSavedJobs();
    int numOldJobs = oldJobs.size();

    Report.trace("refinery", "Number old jobs: " + numOldJobs + "; save period: " + m_oldJobKeepPeriod, null);
    for (int i = 0; i < numOldJobs; i++)
    {
      FlipFactoryJob job = (FlipFactoryJob)oldJobs.elementAt(i);

      boolean cleaned = job.cleanupJob();

      boolean deleteJobData = cleaned;
      if (!cleaned)
      {
        if (m_oldJobKeepPeriod == JOB_SAVE_NONE)
        {
          deleteJobData = true;
        }
        else
        {
          Calendar now = Calendar.getInstance();
          Calendar cut = (Calendar)now.clone();
          // Field 5 is Calendar.DATE; adding a negative day count rolls back across month and year
          // boundaries.
          cut.add(5, m_oldJobKeepPeriod);
          
          // The clone only supplies a calendar in the same zone; its time is replaced with the
          // file's modification time.
          Calendar fileCal = (Calendar)now.clone();
          File jobDataFile = new File(job.m_completedJobDataFile);
          fileCal.setTimeInMillis(jobDataFile.lastModified());
          
          deleteJobData = cut.after(fileCal);
        }
      }
      if (deleteJobData)
      {
        FileUtils.deleteFile(job.m_completedJobDataFile);
      }
    }
  }

  /**
   * Tracing happens only in verbose mode; it walks from the current row to the end, then calls
   * first() so callers can read the set again from its first row.
   */
  protected void dumpDataToTracer(DataResultSet rset, String rname)
  {
    if (SystemUtils.m_verbose)
    {
      IdcStringBuilder msg = new IdcStringBuilder("Dump data: " + rname + "; rows: " + rset.getNumRows() + "\n");

      while (rset.isRowPresent())
      {
        msg.append("row: " + rset.getCurrentRow() + "; data: " + rset.getCurrentRowValues() + "\n");
        rset.next();
      }

      Report.trace("refinery", msg.toString(), null);
      rset.first();
    }
  }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }
}
