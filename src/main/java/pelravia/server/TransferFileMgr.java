/*
 * Keeps small marker files in a directory that record a transfer for a given date string.
 * createTransferFile writes the source location as the only line of transfer-<date>.txt.
 * readStartTransferFile reads that line back. renameTransferFile moves the file to
 * delete-<date>.txt, where readDeleteFile can read it and deleteTransferFile removes it. Every
 * failure is turned into an ScsLogException that carries a localized message, and every method
 * must be given the same directory and date string to reach the same file.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class TransferFileMgr
{
  /**
   * The three constants build every marker name as prefix plus date plus .txt, so for a date
   * string d the two names are transfer-d.txt and delete-d.txt in the same directory.
   */
  private static final String PREFIX_TRANSFER = "transfer-";
  private static final String PREFIX_DELETE = "delete-";
  private static final String TRANSFER_EXTN = ".txt";

  public TransferFileMgr()
  {
  }

  public static void createTransferFile(File toDir, String fromLoc, String date)
    throws ScsLogException
  {
    PrintWriter thisWriter = null;
    try
    {
      // FileWriter is opened without append, so an existing transfer file for the same date is
      // replaced. The PrintWriter is created with auto-flush, so println pushes the line out
      // before close.
      thisWriter = new PrintWriter(new BufferedWriter(
              new FileWriter(new File(toDir, PREFIX_TRANSFER + date
                                      + TRANSFER_EXTN))), true);
    }
    catch (Exception ex)
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileWrite",
              null, ex.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    try
    {
      thisWriter.println(fromLoc);
      if (thisWriter.checkError())
      {
        throw new IOException("Unable to write transfer file");
      }
    }
    catch (Exception writeEx)
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileWrite",
              null, writeEx.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
    finally
    {
      // The writer is closed even when println fails; open errors never get here because they
      // throw before this try.
      thisWriter.close();
    }
  }

  public static void renameTransferFile(File toDir, String date)
    throws ScsLogException
  {
    File transferFile = new File(toDir, PREFIX_TRANSFER + date + TRANSFER_EXTN);
    // Precondition: the transfer file must already exist, otherwise the error message carries its
    // absolute path.
    if (!transferFile.exists())
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileRenameFNF",
              null, transferFile.getAbsolutePath());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    try
    {
      if (!transferFile.renameTo(new File(toDir,
                                     PREFIX_DELETE + date + TRANSFER_EXTN)))
      {
        throw new IOException("Unable to rename transfer file");
      }
    }
    catch (Exception renameEx)
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileRename",
              null, transferFile.getAbsolutePath(), renameEx.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
  }

  public static void deleteTransferFile(File toDir, String date)
    throws ScsLogException
  {
    File deleteFile = new File(toDir, PREFIX_DELETE + date + TRANSFER_EXTN);
    try
    {
      // A missing delete file is not an error, and the call then does nothing.
      if (deleteFile.exists())
      {
        if (!deleteFile.delete())
        {
          throw new IOException("Unable to delete file");
        }
      }
    }
    catch (Exception ex)
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileRename",
              null, deleteFile.getAbsolutePath(), ex.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
  }

  public static String readStartTransferFile(File toDir, String date)
    throws ScsLogException
  {
    File transferFile = new File(toDir, PREFIX_TRANSFER + date + TRANSFER_EXTN);
    return readFileLine(transferFile);
  }

  public static String readDeleteFile(File toDir, String date)
    throws ScsLogException
  {
    File deleteFile = new File(toDir, PREFIX_DELETE + date + TRANSFER_EXTN);
    return readFileLine(deleteFile);
  }

  /**
   * Returns only the first line, decoded as UTF-8 and without its terminator. The result is null
   * when the path is missing, is a directory, or names an empty file.
   */
  private static String readFileLine(File file)
    throws ScsLogException
  {
    String line = null;
    if (file.exists() && file.isFile())
    {
      BufferedReader thisReader = null;
      try
      {
        thisReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "UTF8"));
      }
      catch (Exception ex)
      {
        String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileRead",
                null, file.getAbsolutePath(), ex.getMessage());
        throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
      }

      try
      {
        line = thisReader.readLine();
      }
      catch (Exception readEx)
      {
        String errMsg = LocaleUtils.encodeMessage("csSctLogErrXferFileRead",
                null, file.getAbsolutePath(), readEx.getMessage());
        throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
      }
      finally
      {
        try
        {
          // Close failures are swallowed so they never replace the line already read or an error
          // thrown above.
          thisReader.close();
        }
        catch(IOException closeEx)
        {
        }
      }
    }

    return line;
  }

  protected static String getTransferPrefix()
  {
    return PREFIX_TRANSFER;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  }
}
