/*
 * Serves as the batch loader's frame without keeping its own display: it owns an
 * SccBatchLoaderApp, forwards configuration calls and counter queries to it, and routes progress
 * and thread activity to an SccBatchReportThreadProgress. init must run first, because it creates
 * the loader and stores the reporter that nearly every other method dereferences. Progress
 * callbacks are reduced to a title, a message and an integer amount. Batch file errors are handed
 * to the loader, while other errors go only to the log and standard error. The loader holds a
 * reference back to this frame, set during init.
 */
package renreno;

import zendatra.apps.shared.StandAloneApp;
import zendatra.apputilities.batchloader.BatchLoaderFrame;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;

import java.math.BigDecimal;

/**
 * This customized class is a spin on
 * zendatra.apputilities.batchloader.BatchLoaderFrame. It delegates most of its
 * work to a customized batch loader object and reports progress back through
 * the supplied progress reporter.
 */
public class SccBatchLoaderFrame extends BatchLoaderFrame {

  /* ************************************************************************ */
  /* DATA */
  /* ************************************************************************ */

  /** The class that will report progress during the thread. */
  protected SccBatchReportThreadProgress m_reportProgress = null;

  /** The Scc customized batch loader object. */
  protected SccBatchLoaderApp m_bla = null;

  /** This flag describes if the batch loader is running in the background. */
  protected boolean m_doBackground = false;

  /** This string is used to report the proper title. */
  protected String m_reportProgressTitle = null;

  /* ************************************************************************ */
  /* FUNCTIONS */
  /* ************************************************************************ */

  /** Creates a new instance of SccBatchLoaderFrame. */
  public SccBatchLoaderFrame() {
    // All fields stay null or false until init is called.
    super();
  }

  /*
   * This function simply intitializes the class. The function will be called
   * explicitly by a parent class.
   */
  public void init(StandAloneApp standAlone, boolean doBackground,
      SccBatchReportThreadProgress reportProgress, String title)
    throws ServiceException
  {
    // First setup variables that will be used throughout.
    m_reportProgress = reportProgress;
    // Traced without forcing, so the title appears only in the trace log, not on standard output.
    trace(false, "init", "Found title " + title);
    m_reportProgressTitle = title;
    m_doBackground = doBackground;

    // Replace the load button with the dummy, then set up the batch loader
    // object.
    m_loadBtn = new SccDummyButton(this);
    // The same background flag is kept here and given to the loader, which uses it to choose
    // between printing and the summary dialog.
    m_bla = new SccBatchLoaderApp(standAlone, doBackground);
    // The back-link is set before the loader's init so the loader already knows this frame when it
    // is initialized.
    m_bla.setParentFrame(this);
    m_bla.init(m_reportProgress);
  }

  /*
   * This function is simply a call through to the batch loader object to
   * load the batch loader properties.
   */
  public void loadBatchLoader()
    throws ServiceException
  {
    // Like the other call-throughs, this throws a NullPointerException if init has not created the
    // loader.
    m_bla.loadBatchLoader();
  }

  /*
   * This function is simply a call through to the batch loader object to read
   * in the proper information from the zendatra cfg file.
   */
  public void readZendatraCfgFile()
    throws ServiceException
  {
    m_bla.readZendatraCfgFile();
  }

  /*
   * This function is simply a call through to the batch loader object to set
   * the batch loader path.
   */
  public void setBatchLoaderPath(String path) {
    // The path is stored on the loader, which uses it in its done message.
    m_bla.setBatchLoaderPath(path);
  }

  /*
   * This function is simply a call through to the batch loader object to
   * enable or disable the error file.
   */
  public void setEnableErrorFile(boolean flag) {
    // With the flag on and at least one error, the loader's done message names the error file.
    m_bla.setEnableErrorFile(flag);
  }

  /*
   * This function reports that the batch loader thread is no longer active.
   */
  public void setBatchLoaderDone() {
    // Only the reporter is told; the loader's own state is not changed.
    m_reportProgress.showBatchLoaderThreadActive(false);
  }

  /*
   * This function is simply a call through to the batch loader object to set
   * some needed properties for the batch loader.
   */
  public void putProperties(String prop, String val) {
    // Properties set here override same-named values in the loader's property table.
    m_bla.putProperties(prop, val);
  }

  /** This function simply sets the flag indicating if it is exiting. */
  public void setIsExiting(boolean ie) {
    // Changes only the loader's exiting flag, which displayDone also sets.
    m_bla.setIsExiting(ie);
  }

  /*
   * This function is called when the batch loader is exiting. It is assumed
   * that the function will handle cleaning up any resources used.
   */
  public void dispose() {
    // Only reports the batch loader thread as inactive; the superclass dispose is not called.
    m_reportProgress.showBatchLoaderThreadActive(false);
  }

  /** This function takes care of the callback initiated by the batch loader. */
  public void reportProgress(int type, String msg, BigDecimal amtDone,
      BigDecimal max)
  {
    // The type and max arguments are ignored, and amtDone is cut to an int with its fraction
    // dropped, e.g. 42.7 becomes 42, while -1 passes through unchanged; a null amtDone would
    // throw. The title is always the one given to init.
    m_reportProgress.reportProgess(m_reportProgressTitle, msg, amtDone
        .toBigInteger().intValue());
  }

  /*
   * Rather than displaying the information in a text window, this function
   * hands the error on to the batch loader object.
   */
  protected void displayBatchFileError(String msg) {
    // The loader passes the message to its inherited displayBatchFileError, so this override shows
    // no text window.
    m_bla.doDisplayBatchFileError(msg);
  }

  /**
   * Errors are written only to the logs and the error stream rather than
   * being displayed.
   */
  protected void displayError(String msg) {
    trace(false, "displayError", "Function entry for msg = " + msg);
    // Logged to the system log with no execution context, then printed, localized, to standard
    // error.
    SystemUtils.err(null, msg);
    System.err.println(LocaleResources.localizeMessage(msg, null));
  }

  /**
   * This function simply returns the number of total records to process. This
   * is the total number of files in the directory being processed.
   */
  public int getTotalRecords() {
    // Simple call to the object.
    return m_bla.getTotalRecords();
  }

  /**
   * This function simply returns the number of records already processed.
   */
  public int getNumRdsProcessed() {
    // Simple call to the object.
    return m_bla.getNumRdsProcessed();
  }

  /** This function simply returns the number of errors. */
  public int getNumErrors() {
    // Simple call to the object.
    return m_bla.getNumErrors();
  }

  /**
   * This function simply returns the number of records successfully processed.
   */
  public int getNumSucceeded() {
    // Simple call to the object.
    return m_bla.getNumSucceeded();
  }

  /**
   * This function simply returns true or false depending on whether displayDone
   * has been called.
   */
  public boolean getDisplayDoneCalled() {
    // Simple call to the object.
    return m_bla.getDisplayDoneCalled();
  }

  /**
   * Returns a fixed release-information string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,"
+ "releaseRevision=$Rev: 172256 $";
  }

  /** Helper function that does a trace. */
  protected void trace(boolean force, String caller, String msg) {
    // Define variables.
    String origin = this.getClass().getName() + "." + caller + "( )";

    // Trace the message.
    String fullMsg = origin + " - " + msg;
    // The runtime class name is used, so a subclass shows its own name, e.g.
    // "renreno.SccBatchLoaderFrame.init( ) - Found title X"; the message always goes to
    // the renreno trace section and goes to standard output too only when force is
    // true.
    Report.trace("renreno", fullMsg, null);
    if (force) {
      System.out.println(fullMsg);
    }
  }

  /** Prints a prefixed message to standard output. */
  private void trace(String msg) {
    // Unlike the other overload, this prints to standard output only and writes nothing to the
    // trace log.
    System.out.println("BatchCategorizer: " + msg);
  }
}
