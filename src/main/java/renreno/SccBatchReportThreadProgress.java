/*
 * Callback contract through which the batch loader and categorizer workers report back to the GUI.
 * Each worker reports whether it is active so the GUI can enable or disable work for it, and
 * reportProgess carries incremental progress, where -1 means only a sign of life. reportFinalStats
 * carries the end-of-run summary, and reportWarning and reportError raise dialogs, with
 * reportWarning returning the user's yes or no answer. In this code SccBatchLoaderApp and
 * SccBatchLoaderFrame call showBatchLoaderThreadActive, reportProgess and reportFinalStats.
 */
package renreno;

/**
 * This class is needed so that both threads (both batchloader and categorizer
 * for this project) can take care of reporting progress back to the main GUI.
 * It's also needed so that the GUI can take care of enabling/disabling the
 * right threads based on their active states.
 *
 */
public interface SccBatchReportThreadProgress
{

  /* ************************************************************************ */
  /* METHODS */
  /* ************************************************************************ */

  /** This function simply sets the state variable that indiates if it is active. */
  public void showCategorizerThreadActive(boolean active);

  /** This function simply sets the state variable that indiates if it is active. */
  public void showBatchLoaderThreadActive(boolean active);

  /**
   * This function simply updates progress from the batch loader. It really only
   * displays that amount of progress passed in without much more intelligence.
   * 
   * @param amtDone
   *          - if -1, just flip between the two progress messages to indicate
   *          life. If 0-100, show progress indicator with amount.
   * 
   */
  public void reportProgess(String title, String msg, int amtDone);

  /**
   * Stop show progress and fill in the other panel(s) with statistics. Also,
   * display a dialog with a summary of the error result.
   */
  public void reportFinalStats(String title, String msg);

  /**
   * Report a configuration warning to the user via a dialog. The user can
   * choose (Y)es or (N)o; the result tells what the user wanted.
   */
  public boolean reportWarning(String title, String msg);

  /** Report a configuration error to the user via a dialog. */
  public void reportError(String title, String msg);

  /** This function simply sets the state of the categorizer. */
  public void setCategorizerState(short state);

  /**
   * As an interface field this is implicitly public, static and final; it holds the same kind of
   * release string that the classes return from idcVersionInfo.
   */
  public static final String IDC_VERSION_INFO =
      "releaseInfo=dev,"
          + "releaseRevision=$Rev: 88053 $";

}
