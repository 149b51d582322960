/*
 * Reads the log files for one date, line by line, and turns each non-empty line into a
 * ScsStaticLogEntry. init lists the files in one directory and opens the first; getNextEntry then
 * reads lines and moves through the files in list order, closing each when it is used up. It adds
 * the characters read to the shared SctLogFileSummary, whose total size seekAndSizeFiles computes
 * beforehand over several directories. Parse errors on a line go to the combined error log, and
 * reading continues.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ScsStaticLogReader
{
	
	private BufferedReader  m_scsLogReader 	= null;
	private String 			m_logPath 		= "";
	private CombErrorLog 	m_combErrorLog;
	
	/**
	 * m_logDir is joined directly to each file name, so it must end with a path separator.
	 */
	String		m_logDir;
	String[]	m_logFilenames;
	int			m_logFileIdx = 0;
	private long m_fileLength = 0;
	private SctLogFileSummary m_logFileSummary;

	protected ScsAccessCache   m_accessCache    = null;	

	// Find the log files for the date and open the first one.
	protected boolean init (String logDir, String logDate, CombErrorLog combErrorLog, SctLogFileSummary lfs)  throws ScsLogException
	{
		
		m_logDir = logDir;
		m_combErrorLog = combErrorLog;
		m_logFileSummary = lfs;
		
		trace(false, "init", "Entry");
		try
		{
			m_logFilenames = FileUtils.getMatchingFileNames(logDir, "sctLog-" + logDate + "*.txt");
			if ((m_logFilenames == null) || (m_logFilenames.length == 0))
				return false;
			//open the first file
			m_logFileIdx = 0;
			trace(false, "init", "Calling openNextFile( )");
			openNextFile();
			return true;
		}
		catch (Exception ex)
		{
			trace(false, "init", "Unexpected Exception " + ex + " from openNextFile( )");
			String errMsg = LocaleUtils.encodeMessage( "csSctLogErrCantReadLogFile", null,
						m_logPath, ex.getMessage());
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
	}
	
	// Open the log file at the current index.
	
	protected void openNextFile() throws ScsLogException
	{
		trace(false, "openNextFile", "Entry");
		try
		{
			m_logPath =  m_logDir + m_logFilenames[m_logFileIdx];
			trace(false, "openNextFile", "Considering file " + m_logPath);
			File scsFile = new File(m_logPath);
			if ((!scsFile.exists()) || (!scsFile.isFile()))
				throw new ScsLogException("Data Engine log file " + m_logPath + " not found.");
			//open the next file
			trace(false, "openNextFile", "Creating BufferedReader for " + m_logPath);

			m_scsLogReader = new BufferedReader(
							new InputStreamReader(
							new FileInputStream(m_logPath) , ("UTF8") )
			);
			
			m_fileLength = scsFile.length();
			
		}
		catch (Exception ex)
		{
			trace(false, "openNextFile", "Unexpected Exception " + ex + "while opening " + m_logPath);
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantReadLogFile", null,
						m_logPath, ex.getMessage());
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
		trace(false, "openNextFile", "Normal exit");
	}

	// This gets the next entry to be evaluated in the external environment
	
	public ScsStaticLogEntry getEntry() throws ScsLogException
	{
		trace(false, "getEntry", "Considering file " + m_logPath);
		ScsStaticLogEntry scsLogEntry = getNextEntry();
		while ((scsLogEntry != null) && !scsLogEntry.isUseable())
		{
			trace(false, "getEntry", "getNextEntry returned NULL or not usable");
			scsLogEntry = getNextEntry();
		}
		if (scsLogEntry != null)
			trace(false, "getEntry", "Normal return with sequence " + scsLogEntry.getSequence());
		else
			trace(false, "getEntry", "Normal return with NULL scsLogEntry ");
		return scsLogEntry;
	}
	
	/**
	 * Returns null at once after the last file is closed, because close sets the reader to null;
	 * callers can keep calling until they get null.
	 */
	public ScsStaticLogEntry getNextEntry() throws ScsLogException
	{
		trace(false, "getNextEntry", "Function entry");
		String inLine = null;
		ScsStaticLogEntry scsLogEntry = null;
		
		if (m_scsLogReader == null)
			return null;
		
		try
		{
			trace(false, "getNextEntry", "Checking m_scsLogReader.ready( )");
			while ((inLine == null) || (inLine.equals("")))
			{
				// An exhausted reader closes the current file and opens the next one in the list;
				// the loop then reads from the new file in the same pass.
				if (!m_scsLogReader.ready())
				{
					trace(false, "getEntry", "Done with file " + m_logPath + " - opening next");
					close();
					//advance to next file
					m_logFileIdx++;
					if (m_logFileIdx >= m_logFilenames.length)
					{
						trace(false, "getEntry", "Last file used - normal exit");
						// Leaving here with no entry ends the read: the reader is already closed,
						// so this call and every later one return null.
						break;
					}
					openNextFile();
					if (m_scsLogReader == null)
					{
						//got an empty or nonexistent file
						trace(false, "getEntry", "openNextFile returned NULL");
						continue;
					}
					trace(false, "getEntry", "openNextFile returned " + m_logPath);
				}

				trace(false, "getNextEntry", "Calling m_scsLogReader.readLine( )");
				inLine = m_scsLogReader.readLine();
				trace(false, "getNextEntry", "Got inLine " + inLine);

				// Progress counts two characters for each line ending plus the line length, so a
				// 40-character line adds 42. These are characters, while m_totalBytesToRead is
				// summed from file sizes in bytes.
				m_logFileSummary.m_totalReadSoFar+=2; // record the newline

				if ((inLine != null) && (!inLine.equals("")))
				{
					trace(false, "getNextEntry", "Read inLine = " + inLine);

					m_logFileSummary.m_totalReadSoFar+=inLine.length(); // record the entire line length

					try
					{
							trace(false, "getNextEntry", "Creating a new scsLogEntry");
							scsLogEntry = new ScsStaticLogEntry(inLine, m_combErrorLog);
							trace(false, "getNextEntry", "Have a new scsLogEntry");
					}
					catch (ScsLogException ex)
					{
						trace(false, "getNextEntry", "Unexpected Exception " + ex);
						m_combErrorLog.logError(ex.getMessage());
						// Clearing inLine keeps the loop going, so a bad line is logged and
						// skipped instead of ending the read.
						inLine = null;
					}
				}
			}
		}
		catch (IOException ex)
		{
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantReadLogFile", null,
						m_logPath, ex.getMessage());
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
		if (scsLogEntry != null)
		{
			trace(false, "getNextEntry", "Calling scsLogEntry.resolveData( ) for sequence " + scsLogEntry.getSequence());
		}

		if (scsLogEntry != null)
			trace(false, "getNextEntry", "Normal return with sequence " + scsLogEntry.getSequence());
		else
			trace(false, "getNextEntry", "Normal return with NULL scsLogEntry ");
		return scsLogEntry;
	}

	
	/**
	 * Exceptions from closing are ignored; after a normal close the reader is null, so
	 * getLogFilePath returns null.
	 */
	protected void close()
	{
		if (m_scsLogReader == null)
			return;
		
		try
		{
			m_scsLogReader.close();
			m_scsLogReader = null;
		}
		catch (Exception ex)
		{
		}
	}

	
	protected String getLogFilePath()
	{
		if (m_scsLogReader != null)
			return (m_logPath);
		else
			return (null);
	}

	/**
	 * Sums the sizes of all matching files across the given directories, in directory order and
	 * then in the order the file names are returned, to give the total that read progress is
	 * measured against. Returns null for a null directory list; an empty list or no matches gives
	 * an empty summary.
	 */
	static SctLogFileSummary seekAndSizeFiles(String logDate, String[] dirsToSearch)
		throws ScsLogException
	{
	    SctLogFileSummary logFileSummary = new SctLogFileSummary();

		String logPath = null;

		// No directories to search
		if ( dirsToSearch == null )
		{
			trace(false, "seekAndSizeFiles", "Unexpected zero length directory list - Premature exit");
			return( null );
		}

		//Find out all the files -
		for ( int dirIdx = 0; dirIdx < dirsToSearch.length; dirIdx++ )
		{
			String logDir = dirsToSearch[dirIdx];

			String[] logFilenames;
			try
			{
				logFilenames = FileUtils.getMatchingFileNames(logDir, "sctLog-" + logDate + "*.txt");
				if ((logFilenames == null) || (logFilenames.length == 0))
					continue;
				//Now go through file list and add them to the summary in order.
				for (int fileIdx = 0; fileIdx < logFilenames.length; fileIdx++)
				{
					logPath =  logDir + logFilenames[fileIdx];
					trace(false, "seekAndSizeFiles", "Considering file " + logPath);
					File logFile = new File(logPath);
					if ((logFile.exists()) && (logFile.isFile()))
					{
						trace(false, "seekAndSizeFiles", "Adding file " + logPath);
						logFileSummary.m_filesList.addElement(logPath);
						trace(false, "seekAndSizeFiles", "Adding file length " + logFile.length( ));
						logFileSummary.m_totalBytesToRead += logFile.length();
					}
					else
					{
						trace(false, "seekAndSizeFiles", "Nonconforming log file " + logPath);
					}
				}
			}
			catch (Exception ex)
			{
				trace(false, "seekAndSizeFiles", "Unexpected Exception " + ex + " from openNextFile( )");
				String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantReadLogFile", null,
							logPath, ex.getMessage());
				// Any failure aborts the whole scan; the message names the last path built, which
				// may belong to an earlier file or be null if none was reached.
				throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
			}
		}

		return logFileSummary;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}
	
		
	protected static void trace(boolean force, String caller, String msg)
	{
		String origin = "ScsStaticLogReader." + caller + "( )";
		String fullMsg = origin + " - " + msg;
	    Report.trace("pelravia", fullMsg, null);
	    if (force == true)
	    	System.out.println(fullMsg);
	}
	
	protected static void trace(String caller, String msg)
	{
		trace(false, caller, msg);
	}
	
}
