/*
 * Declares what each panel must provide so a parent SccBatchCategorizerFrame can handle them the
 * same way. startUp hands the panel the stand-alone app, the parent frame and an execution
 * context. The parent can then ask whether there are unsaved edits or a live worker thread, have
 * the panel save its configuration, and pass on an exit request. The meaning of the int returned
 * by exitPrompt is left to the implementations.
 */
package renreno;

import zendatra.apps.shared.BasePanel;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.ExecutionContext;

/**
 * This class simply serves as an abstract class for the user custom project to
 * define a few functions. The reason this class was required was so that the
 * project could have in fact two panels - one for the categorizer, and one for
 * the batchloader.
 *
 */
public abstract class SccBatchPanel extends BasePanel
{

  /* ************************************************************************ */
  /* METHODS */
  /* ************************************************************************ */

  /**
   * This function will simply be overridden by a child class. This will take
   * care of setting up the panel's initial list of parameters and setting them
   * up in whatever objects the dervied class sees fit.
   */
  public abstract void startUp(StandAloneApp standAlone,
      SccBatchCategorizerFrame parent, ExecutionContext cxt);

  /**
   * This function will simply be overridden by a child class. This will take
   * care of looking at the list of panel-specific items and saving them out as
   * needed.
   */
  public abstract void doSaveConfig();

  /**
   * This function will simply take care of allowing the parent frame to know if
   * it has any unsaved changes. It should simply look at anything on the panel
   * (such as a text box or list box) and return true if any preconfigured
   * changes have been made (but not saved).
   */
  public abstract boolean haveUnsavedChanges();

  /**
   * This function will simply take care of allowing the parent frame to know if
   * it has any threads currently active. If it does, the parent frame should do
   * one thing to properly close out (i.e. do nothing, alert the user, stop the
   * application, etc.)
   * 
   * @return: true/false - true if there is a thread currently still active.
   */
  public abstract boolean haveThreadActive();

  /** This function simply lets the parent know that the user clicked on exit. */
  public abstract int exitPrompt();

  /**
   * Returns a fixed release-information string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,"
  + "releaseRevision=$Rev: 88053 $";
  }

}
