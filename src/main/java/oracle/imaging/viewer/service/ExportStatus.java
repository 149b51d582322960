/*
 * How far the content server's export of a document into page images has come (its
 * GET_EXPORT_STATUS: ExportStatus, PageCount): in progress, completed, or failed, timed out, too large,
 * of a type it does not convert, or conflicting with the HTML rendering of office files.
 */
package oracle.imaging.viewer.service;

import java.io.Serializable;

public class ExportStatus implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum Status
  {
    NOT_STARTED, IN_PROGRESS, COMPLETED, TIMED_OUT, FAILED, FILE_TOO_LARGE, FILE_TYPE_NOT_SUPPORTED, CONFLICTING_MSHTML
  }

  private final Status status;
  private final int pageCount;

  public ExportStatus(Status status, int pageCount)
  {
    this.status = status;
    this.pageCount = pageCount;
  }

  public int getPageCount()
  {
    return pageCount;
  }

  public boolean isInProgress()
  {
    return status == Status.IN_PROGRESS || status == Status.NOT_STARTED;
  }

  /** Ended without pages: failed, timed out, too large, unsupported or conflicting. */
  public boolean isUnsuccessful()
  {
    return !isInProgress() && status != Status.COMPLETED;
  }

  public boolean isConversionFailed()
  {
    return status == Status.FAILED;
  }

  public boolean isTimedout()
  {
    return status == Status.TIMED_OUT;
  }

  public boolean isFileTooLarge()
  {
    return status == Status.FILE_TOO_LARGE;
  }

  public boolean isFileTypeNotSupported()
  {
    return status == Status.FILE_TYPE_NOT_SUPPORTED;
  }

  public boolean isConflictingMsHtmlRendering()
  {
    return status == Status.CONFLICTING_MSHTML;
  }
}
