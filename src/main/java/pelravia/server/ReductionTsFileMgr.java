/*
 * Stores a reduction time for one date as a single line of epoch milliseconds in
 * reduction_ts-<date>.txt, and reads it back as a Date. The file sits inside the log directory
 * that the log file manager gives for a location and date. Writing creates the directory when
 * needed and replaces any earlier file. Reading fails with a localized ScsLogException when the
 * file is missing, unreadable or holds anything other than one whole number.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

// Reads and writes the reduction timestamp file kept for a date.

public class ReductionTsFileMgr
{
  /**
   * Shared by the reader and writer, and exposed through getPrefix, so file names stay identical
   * on both sides.
   */
  protected static final String REDUCTION_TS_PREFIX = "reduction_ts-";

  /**
   * Writes a reduction timestamp in a file with name
   * <code>reduction_ts-{inputDate}.txt</code>
   * in the log directory for the given location and date.
   * @param date timestamp written to the file, in milliseconds
   * @throws ScsLogException if the directory cannot be written or the file
   * cannot be written
   */
  public static void writeReductionTsFile(String inputDate, String location, Date date)
                         throws ServiceException, ScsLogException
  {
    trace(false, "writeReductionTsFile", "Function entry with inputDate = " + inputDate);

    // Milliseconds round-trip exactly: a Date of 1500 ms is written as "1500" and read back as the
    // same instant.
    long timeInMs = date.getTime();

    String dirPath = ScsLogFileMgr.getScsLogDirPath(location, inputDate);

    trace( false, "writeReductionTsFile", "Checking Directory " + dirPath );

    // Missing directories are created first, so only a directory that exists but cannot be written
    // produces the error below.
    FileUtils.checkOrCreateDirectory(dirPath, 2);

    File dateDirectory = new File(dirPath);
    if ( ! dateDirectory.canWrite() )
    {
      String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileWriteDirpath", null, dirPath);
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    final String tsFilePath = dirPath + "/" + REDUCTION_TS_PREFIX + inputDate + ".txt";
    trace(false, "writeReductionTsFile", "Writing to " + tsFilePath);

    PrintWriter tsWriter = null;
    try
    {
      // FileWriter truncates an existing file, so the file always holds just this one value.
      // Autoflush makes println push the line through the buffers.
      tsWriter = new PrintWriter( new BufferedWriter( new FileWriter(tsFilePath) ), true );
    }
    catch( Exception e1)
    {
      final String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileWrite", null,    e1.toString());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    try
    {
      tsWriter.println(Long.toString(timeInMs));
      if ( tsWriter.checkError() )
      {
        throw new IOException("Error writing " + tsFilePath);
      }
    }
    catch(Exception e2 )
    {
      final String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileWrite", null,    e2.toString());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
    finally
    {
      // This is reached only after a successful open, since a failed open has already thrown, so
      // tsWriter is not null here.
      tsWriter.close();
    }

    return;
  }


  /**
   * Reads the timestamp from <code>reduction_ts-{inputDate}.txt</code>
   * in the log directory for the given location and date.
   * @return the date stored in the file
   * @throws ScsLogException if the file doesn't exist or there is any issue
   * reading/processing the timestamp
   */
  public static Date readReductionTsFile(String inputDate, String location)
                         throws ScsLogException
  {
    final String dirPath = ScsLogFileMgr.getScsLogDirPath(location, inputDate);
    final File tsFile  = new File(dirPath + "/" + REDUCTION_TS_PREFIX + inputDate + ".txt");

    // Checked first so that a missing file gets its own message naming the expected path.
    if (!tsFile.exists())
    {
      String errMsg = LocaleUtils.encodeMessage( "csSctLogErrTsFileReadFNF", null, inputDate, tsFile.getPath() );
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    BufferedReader tsReader = null;

    try
    {
      tsReader = new BufferedReader( new InputStreamReader( new FileInputStream(tsFile), "UTF8" ) );
    }
    catch( Exception e1)
    {
      final String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileRead", null, inputDate, e1.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }

    try
    {
      // Only the first line is used. An empty file makes readLine return null, which
      // Long.parseLong rejects with NumberFormatException, so it is reported as bad format, as is
      // text such as "abc".
      final String inline = tsReader.readLine();
      final long   timeInMs = Long.parseLong(inline);
      return new Date(timeInMs);
    }
    catch (NumberFormatException e3)
    {
      final String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileReadBadFormat", null, inputDate);
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
    catch(Exception e2 )
    {
      final String errMsg = LocaleUtils.encodeMessage("csSctLogErrTsFileRead", null, inputDate, e2.getMessage());
      throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
    }
    finally
    {
      try
      {
        // Close errors are ignored so they cannot replace the returned Date or the exception
        // already being thrown.
        tsReader.close();
      }
      catch( IOException e)
      {
      }
    }
  }

  protected static String getPrefix()
  {
    return REDUCTION_TS_PREFIX;
  }

  public static Object idcVersionInfo( Object idcVersion )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
  }



  protected static void trace(boolean bForceStdout, String inCaller, String inMsg)
  {
    // Uses the same trace format and section as DataReducer, but prefixed with ReductionTsFileMgr.
    final String TRACE_CLASS = "ReductionTsFileMgr." + inCaller + "( )";
    final String traceMsg = TRACE_CLASS + " - " + inMsg;

    final String m_ScsLogSection = "pelravia";
    Report.trace(m_ScsLogSection, traceMsg, null);

    if( (bForceStdout) )
    {
      System.out.println(traceMsg);
    }
  }
  protected static void trace(String inCaller, String inMsg)
  {
    trace(false, inCaller, inMsg);
  }

}
