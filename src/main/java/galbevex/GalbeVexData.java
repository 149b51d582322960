/*
 * Holds per-run state for archive exception handling: the archive and its exceptions archive, four
 * integer flag sets, the current error, and the service and binder captured with it. Its only
 * behaviour is writing a debug summary of that state, which toString returns.
 */
package galbevex;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.server.archive.ArchiveHandler;
import zendatra.server.archive.ArchiveImportStateInformation;
import zendatra.shared.CollectionData;

public class GalbeVexData
{
  public boolean m_notInUse;
  public boolean m_throwMaximumNumberOfConsecutiveErrorsException;
  public ExecutionContext m_cxt;
  public ArchiveHandler m_archiveHandler;
  public CollectionData m_collection;
  public ArchiveImportStateInformation m_importState;
  public DataBinder m_binder;
  public String m_archiveName;
  public String m_archiveDir;
  public boolean m_isAuto;
  public boolean m_capturingExceptions;
  public String m_exceptionsArchiveName;
  public String m_exceptionsArchiveDir;
  public int m_maxConsecutiveErrors;
  public int m_sendEmailErrorLevelFlags;
  public int m_captureExceptionErrorLevelFlags;
  public int m_manualImportSendEmailErrorLevelFlags;
  public int m_manualImportCaptureExceptionErrorLevelFlags;
  public String[] m_emailNotifyUsers;
  public String m_fieldsToInheritListStr;
  public boolean m_isActiveError;
  public Exception m_exception;
  public String m_msg;
  public DataResultSet m_conflictDocInfo;
  public String m_curBatchIdcName;
  public boolean m_inExecuteCommand;
  public Service m_capturedService;
  public DataBinder m_capturedBinder;
  public String m_capturedArchiveId;
  public int m_errorFlagLevel;
  public String m_lastFilterEvent;

  /**
   * Always writes isAuto first. Archive name, directory, optional exceptions archive, level, the
   * four flags in field order and the captured dDocName and dRevLabel appear only when both
   * archive name and directory are set; the name and label pair also requires both values.
   * Bracketed state markers follow in every case. "[no associated archive]" is appended with no
   * space before it.
   */
  public void appendDebugReport(StringBuffer appendable)
  {
    appendable.append("isAuto=" + this.m_isAuto);
    if ((this.m_archiveName == null) || (this.m_archiveDir == null))
    {
      appendable.append("[no associated archive]");
    }
    else
    {
      appendable.append(" archiveName=").append(this.m_archiveName);
      appendable.append(" archiveDir=").append(this.m_archiveDir);
      if (this.m_exceptionsArchiveName != null)
      {
        appendable.append(" exceptionsArchive=").append(this.m_exceptionsArchiveName);
      }

      // The line break separates archive identity from the error level and flags.
      appendable.append("\n");
      appendable.append("level=" + this.m_errorFlagLevel);

      appendable.append(" flags=(" + this.m_sendEmailErrorLevelFlags + "," + this.m_captureExceptionErrorLevelFlags + "," + this.m_manualImportSendEmailErrorLevelFlags + "," + this.m_manualImportCaptureExceptionErrorLevelFlags).append(") ");

      // Document identity comes from the captured binder, not from m_binder.
      if (this.m_capturedBinder != null)
      {
        String docName = this.m_capturedBinder.getLocal("dDocName");
        String dRevLabel = this.m_capturedBinder.getLocal("dRevLabel");
        if ((docName != null) && (dRevLabel != null))
        {
          appendable.append("dDocName=").append(docName);
          appendable.append(" dRevLabel=").append(dRevLabel);
          appendable.append(" ");
        }
      }
    }
    if (this.m_isActiveError)
    {
      appendable.append("[Error is being examined]");
    }
    if (!this.m_capturingExceptions)
    {
      appendable.append("[Not capturing exceptions]");
    }
    if (this.m_notInUse)
    {
      appendable.append("[Not in use]");
    }
    if (this.m_throwMaximumNumberOfConsecutiveErrorsException)
    {
      appendable.append("[Maximum Consecutive Errors Reached]");
    }
  }

  @Override
  public String toString()
  {
    // 128 is only the starting capacity; the buffer grows as needed.
    StringBuffer builder = new StringBuffer(128);
    appendDebugReport(builder);
    return builder.toString();
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97157 $";
  }
}
