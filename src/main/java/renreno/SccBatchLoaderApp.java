/*
 * Extends the platform batch loader so that completion and thread activity are reported through an
 * SccBatchReportThreadProgress, and exposes its inherited counters, paths and flags through plain
 * getters and setters. init must be given a non-null reporter before dispose or displayDone run,
 * since both use it without a null check. When displayDone runs it records the finish in
 * m_displayDoneCalled and marks the loader as exiting, and callers can poll that through
 * getDisplayDoneCalled. setParentFrame links it to an SccBatchLoaderFrame, which forwards its own
 * calls here.
 */
package renreno;

import zendatra.apps.shared.StandAloneApp;
import zendatra.apputilities.batchloader.BatchLoaderApp;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;

/**
 * This customized class is a spin on
 * zendatra.apputilities.batchloader.BatchLoaderApp. It exposes a few
 * variables of the superclass to allow simpler access. It also wraps one
 * function to allow access from the parent class (in case it needs to display
 * an error outside of the email error file parameters).
 */
public class SccBatchLoaderApp extends BatchLoaderApp {

  /** This class is used to report progress during a thread. */
  protected SccBatchReportThreadProgress m_reportProgress = null;

  /**
   * This flag is set once displayDone has been called.
   */
  protected boolean m_displayDoneCalled;

  /** Creates a new instance of SccBatchLoaderApp. */
  public SccBatchLoaderApp(StandAloneApp standAlone, boolean doBackground) {
    super(standAlone, doBackground);
    // The reporter stays null until init, so calling dispose or displayDone before init throws a
    // NullPointerException.
    m_reportProgress = null;
    m_displayDoneCalled = false;
  }

  /** This function simply initializes the application. */
  public void init(SccBatchReportThreadProgress reportProgress)
    throws ServiceException
  {
    m_reportProgress = reportProgress;
    // Only the reporter is stored and the loader is marked initialized; no other setup happens
    // here.
    m_initialized = true;
  }

  /**
   * This function simply sets an IDC property. This is primarily used to
   * override the generic properties file.
   */
  public void setProp(String prop, String val) {
    // Values written here replace any same-named value already loaded, because put overwrites;
    // putProperties does the same thing.
    m_idcProperties.put(prop, val);
  }

  /** This function simply sets the flag indicating if it is exiting. */
  public void setIsExiting(boolean ie) {
    m_isExiting = ie;
  }

  /*
   * This function is called when the batch loader exits. It should be
   * responsible for cleaning things up.
   */
  public void dispose() {
    // Only reports the batch loader thread as inactive; nothing else is released here.
    m_reportProgress.showBatchLoaderThreadActive(false);
  }

  /*
   * This function reports that the batch loader has finished processing.
   */
  protected void displayDone() {
    String msg = null;
    Object[] args = null;
    // The error-file message is chosen only when the error file is enabled and at least one record
    // failed. For example, 10 processed, 8 succeeded and 2 errors with the error file on selects
    // csBatchLoaderDoneErrors, whose fifth argument is the error file's directory joined to its
    // name.
    if (m_enableErrorFile && m_numErrors > 0) {
      // The counts are turned into strings by concatenating them with an empty string, so the
      // message arguments are all text.
      args =
          new Object[] { m_batchLoaderPath, "" + m_numRdsProcessed,
            "" + m_numSucceeded, "" + m_numErrors,
            FileUtils.directorySlashes(m_errorFilePath) + m_errorFileName };
      msg = LocaleUtils.encodeMessage("csBatchLoaderDoneErrors", null, args);
    } else {
      args =
          new Object[] { m_batchLoaderPath, "" + m_numRdsProcessed,
            "" + m_numSucceeded, "" + m_numErrors };
      msg = LocaleUtils.encodeMessage("csBatchLoaderDone", null, args);
    }
    // Clearing the started flag together with setting the exiting flag leaves the loader in its
    // finished state before anything is reported.
    m_batchLoaderStarted = false;

    // This flag must be set here, because the call to display done happens
    // behind the scenes.
    m_displayDoneCalled = true;
    m_isExiting = true;

    // The summary is always logged. In background mode it is then printed, localized, to standard
    // error; otherwise it goes to the reporter as a dialog.
    SystemUtils.info(msg);
    if (m_doBackground == true) {
      System.err.println(LocaleResources.localizeMessage(msg, null));
    } else {
      String titleBL =
          LocaleUtils.encodeMessage("csBatchLoaderTitle", null, args);
      m_reportProgress.reportFinalStats(titleBL, msg); // This displays the
                                                       // summary dialog.
    }
    // Runs in both modes, so the GUI always sees the thread as inactive once the run is done.
    m_reportProgress.showBatchLoaderThreadActive(false);
  }

  /**
   * This function simply returns the number of total records to process. This
   * is the total number of files in the directory being processed.
   */
  public int getTotalRecords() {
    return m_totalRecords;
  }

  /**
   * This function simply returns the number of records already processed.
   */
  public int getNumRdsProcessed() {
    return m_numRdsProcessed;
  }

  /** This function simply returns the number of errors. */
  public int getNumErrors() {
    return m_numErrors;
  }

  /**
   * This function simply returns the number of records successfully processed.
   */
  public int getNumSucceeded() {
    return m_numSucceeded;
  }

  /**
   * This function simply returns the path to the batch loader to use.
   */
  public String getBatchLoaderPath() {
    return m_batchLoaderPath;
  }

  /**
   * This function simply returns the path to the error file.
   */
  public String getErrorFilePath() {
    return m_errorFilePath;
  }

  /** This function simply returns the value of the enableErrorFile flag. */
  public boolean getEnableErrorFile() {
    return m_enableErrorFile;
  }

  /**
   * This function simply returns the error file name.
   */
  public String getErrorFileName() {
    return m_errorFileName;
  }

  /**
   * This function simply returns true or false depending on whether displayDone
   * has been called.
   */
  public boolean getDisplayDoneCalled() {
    return m_displayDoneCalled;
  }

  /**
   * Lets the caller reset the done flag before starting another run and polling again.
   */
  public void setDisplayDoneCalled(boolean b) {
    m_displayDoneCalled = b;
  }

  public void setBatchLoaderStarted(boolean b) {
    m_batchLoaderStarted = b;
  }

  /**
   * Writes to the same property table as setProp.
   */
  public void putProperties(String prop, String val) {
    m_idcProperties.put(prop, val);
  }

  /**
   * Makes the inherited protected displayBatchFileError reachable from SccBatchLoaderFrame, whose
   * own override forwards here.
   */
  public void doDisplayBatchFileError(String msg) {
    displayBatchFileError(msg);
  }

  public void setParentFrame(SccBatchLoaderFrame pf) {
    // Stores the customized frame in the inherited m_frame field.
    m_frame = pf;
  }

  /**
   * Returns a fixed release-information string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,"
+ "releaseRevision=$Rev: 88053 $";
  }
}
