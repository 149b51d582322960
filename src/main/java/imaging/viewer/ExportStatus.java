/*
 * Wraps a ConversionStatus together with a page count and answers which state an export is in;
 * AllFilesServiceHandler polls a new instance while an export runs.
 */
package imaging.viewer;

import imaging.ipm.ImagingRepositoryUtils.ConversionStatus;

import java.io.Serializable;

/**
 * Tiny class to hold the status of an export operation.
 *
 */
// =============================================================================
public class ExportStatus implements Serializable 
{
  // -----------------------------------------------------------------------------
  private ConversionStatus status;
  private int pageCount;
  
  // -----------------------------------------------------------------------------
  public ExportStatus(ConversionStatus status)
  {
    // The page count defaults to 0 when only a status is given.
    this(status, 0);
  }
  
  // -----------------------------------------------------------------------------
  public ExportStatus(ConversionStatus status, int pageCount)
  {
    this.status = status;
    this.pageCount = pageCount;
  }
  
  // -----------------------------------------------------------------------------
  /**
   * @return true if the conversion has not been started yet
   */
  public boolean isConversionNeeded()
  {
    // Each check calls equals on the constant, so a null status answers false to every question
    // instead of throwing.
    return ConversionStatus.NOT_STARTED.equals(status);
  }
  
  public boolean isInProgress()
  {
    return ConversionStatus.IN_PROGRESS.equals(status);
  }
  
  /**
   * AllFilesServiceHandler goes on to the download only when this is true.
   */
  public boolean isSuccessfullyCompleted()
  {
    return ConversionStatus.COMPLETED.equals(status);
  }
  
  public boolean isUnsuccessful()
  {
    return ConversionStatus.FAILED.equals(status);
  }
  
  public boolean isTimedout()
  {
    return ConversionStatus.TIMED_OUT.equals(status);
  }
  
  // ------------------------------------------------------------------------------
  public int getPageCount()
  {
    return pageCount;
  }
  
  /**
   * The status can be changed after construction, but the page count cannot.
   */
  public void setStatus(ConversionStatus status)
  {
    this.status = status;
  }
  
  public ConversionStatus getStatus()
  {
    return status;
  }

  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 119080 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
