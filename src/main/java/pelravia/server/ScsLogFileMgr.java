/*
 * Moves raw log files for each dated reduction cycle between the configured "new" data directories
 * and the dated "recent" and "archive" subdirectories of the primary directory, and deletes them
 * on request. All shared state is static: directory paths are set once by initLogDirs, while
 * m_recentDates, m_reservedDates, m_archivesInProgress and m_markedForDelete let moves, listings
 * and deletes on different threads avoid each other. moveToRecentLoc reserves a recent slot,
 * archives the oldest recent dates while the configured maximum would be exceeded, then
 * moveLogsToRecent copies the files under a transfer checkpoint file. checkFiles replays any
 * transfer left unfinished, once, and delete requests are marked first and then carried out on a
 * RawLogDeleter thread.
 */
package pelravia.server;

import pelravia.common.CombStringUtils;
import pelravia.common.ScsLogException;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.Validation;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Everything is static except the delete entry points, which must be instance methods because
 * RawLogDeleter is a non-static inner class.
 */
public class ScsLogFileMgr
{
	//following hashtable holds the list of dates that have been marked for a 
	// delete request. Once a date has been marked for deletion, a new process
	// to check out files to be reduced must check this hashtable and prevent
	// access to dates marked for delete.
	public static Hashtable<String, String> m_markedForDelete = new Hashtable<String, String>();

	/**
	 * Passed as the fallback to getConfigValInt for SctMaxRecentCount in moveToRecentLoc.
	 */
	protected static final int MAX_RECENT_COUNT_DEFAULT = 5;
	/**
	 * Raw semicolon-separated SctLogDir value as read from configuration, kept before parsing.
	 */
	protected static String m_scsLogDirPaths;
	/**
	 * Parsed "new" directories, each ending in a separator; null when SctLogDir is empty, in which
	 * case the three paths below stay null.
	 */
	protected static String[] m_dataDirs;
	/**
	 * The first parsed directory; "new" lookups through getScsLogDirPath return only this one,
	 * never the other data directories.
	 */
	protected static String m_scsPrimaryLogDir;
	protected static String m_scsRecentLogDir;
	protected static String m_scsArchiveLogDir;
	/**
	 * Set even when no directories were configured, so initLogDirs never reads the configuration a
	 * second time.
	 */
	protected static boolean m_initDirsComplete = false;
	/**
	 * Dates that have a recent slot reserved but whose files are still being copied; they count
	 * toward the recent maximum and are guarded by the m_recentDates lock.
	 */
	protected static Vector<String> m_reservedDates = new Vector<String>();
	/**
	 * Dates currently held in recent; the entry with the earliest m_dateFinished is the next one
	 * archived.
	 */
	protected static Vector<LogDate> m_recentDates = new Vector<LogDate>();
	/**
	 * Dates in the middle of a recent-to-archive move; listings and deletes skip them until
	 * moveToRecentLoc removes them.
	 */
	protected static Vector<LogDate> m_archivesInProgress = new Vector<LogDate>();
	/**
	 * Set only after both locations have been replayed, so recovery runs once per class load.
	 */
	private static boolean m_filesChecked = false;

	//------------------------------ Log Dir Functions ----------------------------------//
	/**
	 * Init the fields that point to the log directories.
	 */
	protected static void initLogDirs()
	{
		// After the first call the directory fields are never recomputed, so a later SctLogDir
		// change has no effect.
		if(m_initDirsComplete)
			return;  //already set up

		//set main data dir
		m_scsLogDirPaths = SctConfigInfo.getConfigVal("SctLogDir");
		// parseDirs returns null for an empty string, which leaves every directory field unset.
		m_dataDirs = parseDirs(m_scsLogDirPaths);
		
		if (m_dataDirs != null)
		{
			// A separator is inserted unless the primary path already ends in a backslash, so the
			// subdirectory names are appended to a terminated path.
			m_scsPrimaryLogDir = m_dataDirs[0]; //treat 1st dir as primary
			m_scsRecentLogDir = m_scsPrimaryLogDir + ( m_scsPrimaryLogDir.endsWith("\\")?"":"/" ) + "recent";
			m_scsArchiveLogDir = m_scsPrimaryLogDir + (m_scsPrimaryLogDir.endsWith("\\")?"":"/") + "archive";
		}

		// Marked complete even when m_dataDirs is null, so later callers see null paths instead of
		// retrying.
		m_initDirsComplete = true;
	}	

	/**
	 * Once, check the archive and recent directory contents for anything that may not have
	 * gotten successfully moved or deleted.
	 */
	public static void checkFiles()
		throws ScsLogException
	{
		if(m_filesChecked)
			return;

		// Paths must be set before the per-location scans build their File objects.
		initLogDirs();
		// Archive is replayed before recent; each scan finishes transfers whose checkpoint files
		// remain in that location's dated subdirectories.
		checkFiles("archive");
		checkFiles("recent");

		m_filesChecked = true;
	}

	/**
	 * get the log dir e.g. the ScsLogDir plus e.g. 'recent' or 'archive'
	 * location is "new", "recent" or "archive"
	 */
	protected static String getScsLogDirPath(String location)
		throws ScsLogException
	{
		initLogDirs();
		// "new" resolves to the primary directory alone, not to every configured data directory.
		if (location.equals("new") )
			return m_scsPrimaryLogDir;
		else if (location.equals("recent") )
			return m_scsRecentLogDir;
		else if (location.equals("archive") )
			return m_scsArchiveLogDir;
		else
		{
			// Any other location string throws ScsLogException carrying the localized
			// csSctLogErrBadLocType message.
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrBadLocType", null, location); 
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
	}

	/**
	 * If cycle is "new" ignore date and return ScsLogDir elsewise the dated directory under the cycle's directory.
	 * cycle is "new", "recent" or "archive"
	 */
	protected static String getScsLogDirPath(String cycle, String date)
		throws ScsLogException
	{
		initLogDirs();
		if (cycle.equals("new"))
			return m_scsPrimaryLogDir;
		else
		{
			// For example, cycle "archive" with date "YYYYMMDD" gives the archive path plus
			// "/YYYYMMDD", normalized by directorySlashes.
			return FileUtils.directorySlashes(getScsLogDirPath(cycle) + '/' + date);
		}
	}

	/**
	 * Builds a companion log path by swapping the first "sctLog-" for the prefix, e.g.
	 * ".../sctLog-X.txt" with "networkUserLog-" gives ".../networkUserLog-X.txt"; the path must
	 * contain "sctLog-", or the substring call throws.
	 */
	protected static String getMatchingFilePath(String staticLogPath, String prefix)
	{
		int fpEnds = staticLogPath.indexOf("sctLog-");
		String firstPart = staticLogPath.substring(0, fpEnds);
		int lpStarts = fpEnds + "sctLog-".length();
		String lastPart = staticLogPath.substring(lpStarts);

		return firstPart + prefix + lastPart;
	}

	//------------------------------ ScsLog File Storage Functions ----------------------------------//
	/**
	 * Move raw log files for a date into the recent location, archiving the oldest recent dates
	 * when the maximum recent count would be exceeded.
	 * 
	 * @param date
	 * @param currentLoc : "new" or "recent" or "archive"
	 * @param logFileSummary
	 * @throws ServiceException 
	 */
	protected static void moveToRecentLoc(String date, String currentLoc, SctLogFileSummary logFileSummary)
		throws ServiceException, ScsLogException
	{
		// Flow: write the reduction timestamp, return early for recent or today's dates, otherwise
		// archive until a slot frees, reserve it, and copy the files.
		trace(false, "moveToRecentLoc", "Called for date " + date);

		initLogDirs();
		// One timestamp serves both as the reduction_ts file content and as the finish time of the
		// new or refreshed recent entry.
		Date whenFinished = new Date();

		// write the reduction_ts file
		ReductionTsFileMgr.writeReductionTsFile(date, currentLoc, whenFinished);
		trace(false, "moveToRecentLoc", "Reduction Timestamp written for date " + date);

		// A date already in recent only gets its finish time refreshed, which moves it to the back
		// of the archiving order; if it is not in the list, nothing changes.
		if( currentLoc.equals("recent") )
		{
			// just need to move the times in recentDates
			LogDate recentDate = null;  //found
			synchronized(m_recentDates)
			{
				Enumeration recent = m_recentDates.elements();
				while(recent.hasMoreElements())
				{
					recentDate = (LogDate)recent.nextElement();
					if( recentDate.m_dateCreated.equals(date) )
					{
						recentDate.m_dateFinished = whenFinished;
						break;
					}
				}
			}

			return;
		}

		// today's logs stay where they are
		if( CombStringUtils.isTodaysDate(date) )
		{
			return;
		}

		// The lock is held across every archive move and table archive below, so other moves into
		// recent and recent listings wait until a slot is free.
		synchronized(m_recentDates)  //other logs moving into recent need to wait for recentDates and are synched above
		{
			// Read on every call, so a changed SctMaxRecentCount applies to the next move.
			int maxRecentCount = SctConfigInfo.getConfigValInt("SctMaxRecentCount", MAX_RECENT_COUNT_DEFAULT);
			trace(false, "moveToRecentLoc", "Using maxRecentCount of " + maxRecentCount );

			// Reservations count as occupied slots; with a maximum of 5, four recent dates plus
			// one reservation make 5, so one archive pass runs, while three plus one make 4 and
			// none does.
			while(m_recentDates.size() + m_reservedDates.size() >= maxRecentCount)  //need to free up a reservation before adding to recent
			{
				// Linear scan for the smallest m_dateFinished; when two entries tie, the one found
				// first is kept.
				LogDate dateToArchive = null;  //get oldest
				Enumeration recent = m_recentDates.elements();
				while(recent.hasMoreElements())
				{
					LogDate logDate = (LogDate)recent.nextElement();
					if(dateToArchive == null)
						dateToArchive = logDate;
					else {
						if (logDate.m_dateFinished.before(dateToArchive.m_dateFinished) )
							dateToArchive = logDate;
					}
				}
				if(dateToArchive == null)
					break;  //nothing in recent to archive
				trace(false, "moveToRecentLoc", "Marking for Archive " + dateToArchive.m_dateCreated );
				//move date to archive
				m_archivesInProgress.addElement(dateToArchive);
				m_recentDates.removeElement(dateToArchive);
				if (dateToArchive != null)
				{
					// Moves the dated directory under a checkpoint file, so a crash mid-move is
					// finished by checkFiles.
					moveDateDirectory(dateToArchive.m_dateCreated, "recent", "archive");
					//move dated records to archive and remove from recent
					SctTableWriter tw;
					try {
						tw = new SctTableWriter();
						trace(false, "moveToRecentLoc", "SctTableWriter created - begin archive for date " + dateToArchive.m_dateCreated );	
						// Archives the date's table records; a DataException becomes a
						// ServiceException, and the date then stays in m_archivesInProgress
						// because the removal below is not reached.
						tw.archive(dateToArchive.m_dateCreated);
					}
					catch(DataException de)
					{
						String errMsg = LocaleUtils.encodeMessage("csSctErrUnexErrorArchiving", null, de.toString()); 
						throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
					}

					//Check possibility of get a request to immediately delete rawLogs for a date that is presently in archivesInProgress 
					boolean isMarkedDelete = false;
					// Uses the same lock deleteRawLogsThread checks, so a delete request refused
					// during archiving is noticed here.
					synchronized(m_archivesInProgress)
					{
						m_archivesInProgress.removeElement(dateToArchive);
						isMarkedDelete = (m_markedForDelete.get(dateToArchive.m_dateCreated) != null);
					}

					if (isMarkedDelete)
						doDeleteFiles(dateToArchive.m_dateCreated, "archive"); //delete was requested while archiving
				}
			}

			// The reservation is released by moveLogsToRecent once the date's LogDate is added to
			// recent.
			m_reservedDates.addElement(date);  //reserve spot. Goes in recent when move complete
		}

		trace(false, "moveToRecentLoc", "Calling moveLogsToRecent for date " + date );
		// Called outside the lock so file copying doesn't block other users of m_recentDates.
		moveLogsToRecent(date, currentLoc, whenFinished, logFileSummary);
	}

	/**
	 * Return array of LogDates based on a list of raw file names in the new log directories.
	 *  
	 * 1. Search new log directories for files that begin with sctLog- (or reduction_ts- when event logs are not required).
	 * 2. Only look for the file - some other process is responsible for consistency.
	 * 
	 */
	protected static LogDate[] getAvailNewDates()
	{
		String date = null;
		// For "sctLog-YYYYMMDD.txt" and "reduction_ts-YYYYMMDD.txt" the date is the eight
		// characters after the first '-'.
		int prefixLen;
		int dateLen = 8;
		Vector<LogDate> availDates = new Vector<LogDate>();
		// Keeps each date once across all directories; the first directory that holds it supplies
		// the reduction timestamp lookup.
		Vector<String> alreadyHave = new Vector<String>();  //track dates as possible distill LogDates

		if(m_dataDirs == null)
			initLogDirs();

		trace(false, "getAvailNewDates", "Searching " + m_dataDirs.length + " directory(s)");
		for (int dirIdx = 0; dirIdx < m_dataDirs.length; dirIdx++)
		{
			String dir = m_dataDirs[dirIdx];
			trace(false, "getAvailNewDates", "Trying directory " + dir);
			//prefer sctLog as a date identifier.  No sctLog is fine if reduction_ts exists.
			String[] logFilenames = FileUtils.getMatchingFileNames(dir, "sctLog-*.txt");  //*-YYYYMMDD(-y)?.txt
			if(logFilenames == null || logFilenames.length == 0)
			{
				trace(false, "getAvailNewDates", "Found ZERO files in directory " + dir);

				// The reduction_ts fallback is used only when SctReductionRequireEventLogs is
				// false.
				if( !SctConfigInfo.getConfigValBool("SctReductionRequireEventLogs") )
				{
					logFilenames = FileUtils.getMatchingFileNames(dir, "reduction_ts-*.txt");
				}

				if(logFilenames == null || logFilenames.length == 0)
					continue;  //Some directories won't have any matching files.
			}

			trace(false, "getAvailNewDates", "Found " + logFilenames.length + " files in directory " + dir);
			for(int i=0; i<logFilenames.length; i++)
			{
				trace(false, "getAvailNewDates", "Trying filename " + logFilenames[i]);
				prefixLen = logFilenames[i].indexOf('-') + 1;
				date = logFilenames[i].substring(prefixLen, prefixLen+dateLen);
				trace(false, "getAvailNewDates", "Checking date " + date);
				if(alreadyHave.indexOf(date) == -1)  //then not already here
				{
					// A checkInteger result other than 0 means the extracted text is not a plain
					// integer; such names are skipped and not remembered.
					if(Validation.checkInteger(date) != 0)
						continue;  //date part of filename not pure-integer
					Date reductionTs = null;
					// A missing or unreadable reduction_ts file just leaves the timestamp null.
					try { reductionTs = ReductionTsFileMgr.readReductionTsFile(date, "new"); }
					catch(Exception e) {} //may or may not be there
					availDates.addElement(new LogDate(date, reductionTs));
					trace(false, "getAvailNewDates", "Setting known date " + date);
					alreadyHave.addElement(date);
				}
				else {
					trace(false, "getAvailNewDates", "Already have date " + date);
				}
			}
		}

		// alreadyHave and availDates grow together, so an empty alreadyHave means no usable dates.
		if(alreadyHave.size() == 0)
		{
			trace(false, "getAvailNewDates", "Found ZERO matching files");
			return new LogDate[0];
		}

		trace(false, "getAvailNewDates", "Returning " + availDates.size() + " qualified date(s)");
		LogDate[] datesArr = new LogDate[availDates.size()];
		availDates.copyInto(datesArr);
		return datesArr;
	}

	/**
	 * location is "recent" or "archive".
	 */
	protected static LogDate[] getAvailLogDates(String location)
	{
		trace(false, "getAvailLogDates", "Called for location " + location );

		trace(false, "getAvailLogDates", "Checking log directory " + m_scsPrimaryLogDir+location );
		// Builds on m_scsPrimaryLogDir without calling initLogDirs, so the directory fields must
		// already be set.
		File locDir = new File(m_scsPrimaryLogDir, location);
		if(locDir.exists() && locDir.isDirectory())
		{
			String[] subdirs = locDir.list();
			trace(false, "getAvailLogDates", "Found " + subdirs.length + " sub-directories" );
			File dir, inputLog;
			LogDate thisLogDate;
			Vector<LogDate> dates = new Vector<LogDate>();
			//look in recent or archive date dirs for logs w/ reduced timestamps
			for(int i=0; i<subdirs.length; i++)
			{
				trace(false, "getAvailLogDates", "Trying sub-dir " + subdirs[i] );
				dir = new File(locDir, subdirs[i]);
				// Only subdirectories whose names are plain integers are treated as dated cycle
				// directories.
				if(dir.isDirectory() && Validation.checkInteger(subdirs[i]) == 0)  //then a dated dir
				{
					trace(false, "getAvailLogDates", "Looking for files in dir " + dir +" plus " + "sctLog-"+"*.txt" );
					String thisDir = locDir + "/" + subdirs[i];
					// Same fallback as getAvailNewDates: reduction_ts files count only when event
					// logs are not required.
					String[] logFilenames = FileUtils.getMatchingFileNames(thisDir, "sctLog-*.txt");
					if(logFilenames == null || logFilenames.length == 0)
					{
						if( !SctConfigInfo.getConfigValBool("SctReductionRequireEventLogs") )
						{
							logFilenames = FileUtils.getMatchingFileNames(thisDir, "reduction_ts-*.txt");
						}

						if(logFilenames == null || logFilenames.length == 0)
							continue;
					}

					//Just need to check if anything is here for listing purposes.
					inputLog = new File(dir, logFilenames[0]);
					if(inputLog.exists())
						trace(false, "getAvailLogDates", "Found inputLog " + inputLog.getName() );
					else
						trace(false, "getAvailLogDates", "Found NON-EX inputLog " + inputLog.getName() );

					if(inputLog.exists() && inputLog.isFile())
					{
						trace(false, "getAvailLogDates", "inputLog " + inputLog.getName() + " exists and isFile");
						//need to look for dir and either get its reduction time or get it from reduction_ts file
						if(location.equals("recent"))
						{
							// Locks m_recentDates so the reserved and in-progress checks and the
							// add below are atomic with respect to moveToRecentLoc.
							synchronized(m_recentDates)
							{
								thisLogDate = null;
								// reservedDates holds the dates being moved by moveToRecentLoc() and moveLogsToRecent();
								// skip those so their files are not used while they are being moved.

								if( !m_reservedDates.contains(subdirs[i] ) 
								&& (thisLogDate=getLogDate(m_archivesInProgress, subdirs[i])) == null
								&& (thisLogDate=getLogDate(m_recentDates, subdirs[i])) == null
								&& !m_markedForDelete.contains(subdirs[i] ) )
								{	//skip anything we're already reserved for or currently archiving
									Date reductionTs = null;
									try { reductionTs = ReductionTsFileMgr.readReductionTsFile(subdirs[i], location); }
									catch(ScsLogException e) {}
									// Without a readable reduction_ts the current time is used, so
									// the date counts as the most recently finished and is
									// archived last.
									if(reductionTs == null)
										reductionTs = new Date();
									thisLogDate = new LogDate(subdirs[i], reductionTs);//may not actually have reductionTs, but thats a misreduce issue
									m_recentDates.addElement(thisLogDate); //add if not already there
								}
								else {
									trace(false, "getAvailLogDates", "inputLog " + inputLog.getName() + " is reserved or marked for delete");
								}

								if( thisLogDate != null )
									dates.addElement(thisLogDate);

							}
						}
						else if(location.equals("archive"))
						{
							Date reductionTs = null;
							try { reductionTs = ReductionTsFileMgr.readReductionTsFile(subdirs[i], location); }
							catch(ScsLogException e) {} //should always be there for archive
							// Archive entries are listed even if their timestamp could not be
							// read, in which case it is null.
							dates.addElement(new LogDate(subdirs[i], reductionTs));
						}
					}
				}
			}
			LogDate[] datesArr = new LogDate[dates.size()];
			dates.copyInto(datesArr);
			return datesArr;
		}
		else
		{
			trace(false, "getAvailLogDates", "Log directory does not exist or not a directory");
			// A missing location directory yields an empty array rather than null.
			return new LogDate[0];  //there should always be a recent directory
		}
	}

	/**
	 * Returns array of all dates available for reduction based on Access log table.
	 * Latter dates correspond to latter array indexes unless a lookback limit sorts them descending.
	 * @return the dates, or null if none were found
	 */
	protected static LogDate[] getDynDates(int lookbackLimit)
	{
		// Builds LogDates from the access log table's dates; returns null, not an empty array,
		// when the query fails or has no rows.
		DataResultSet drs = null;
		LogDate[] ld = null;

		try {
			drs = SctTableWriter.getAccessLogDates( );
		} catch (ServiceException se) {
			trace(false, "getDynDates", "Unexpected ServiceException " + se );
			return null;
		}
		if(drs == null || drs.getNumRows() == 0)
			return null;

		int rowCount = drs.getNumRows(); //must be at least 1
		String[] dates = new String[rowCount];
		trace(false, "getDynDates", "Found rows " + rowCount);
		Date d;
		// yyyyMMdd strings sort lexically in calendar order, which sortDescending relies on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		drs.first();  //first will always be the most current
		for(int i=0; i<rowCount; i++)
		{
			d = drs.getDateValue(0);
			trace(false, "getDynDates", "Found date " + d );
			// Rows come newest first and are stored from the end, so rows [D3, D2, D1] give dates
			// [D1, D2, D3], oldest first.
			dates[rowCount-1-i] = sdf.format(d);
			drs.next();
		}

		int dateCount;
		// With 10 rows, a limit of 0 or 11 keeps all 10 oldest first; a limit of 3 sorts
		// descending and keeps the 3 newest; a limit of exactly 10 also sorts descending and keeps
		// all 10.
		if(lookbackLimit == 0)
			dateCount = rowCount;
		else if(lookbackLimit > rowCount)
			dateCount = rowCount;
		else {
			dateCount = lookbackLimit;
			dates = sortDescending(dates);
		}

		ld = new LogDate[dateCount];
		for(int j=0; j<dateCount; j++)
		{
			// Dates from the table carry no finish time.
			ld[j] = new LogDate(dates[j], null);
		}

		return ld;
	}

	/**
	 * Bubble sorts the values into descending order.
	 * @param vals
	 * @return the sorted array
	 */
	protected static String[] sortDescending(String[] vals)
	{
		// Repeated adjacent-swap passes run until one pass makes no swap; the array is sorted in
		// place and the same reference is returned.
		trace(false, "sortDescending", "Function entry to sort " + vals.length + " values");
		String t;
		boolean movedSomething = true;
		while(movedSomething)
		{
			movedSomething = false;
			for(int i=0; i<vals.length-1; i++)
			{
				if(vals[i].compareTo(vals[i+1]) < 0)
				{
					t = vals[i];
					vals[i] = vals[i+1];
					trace(false, "sortDescending", "Moving " + t + " behind " + vals[i]);
					vals[i+1] = t;
					movedSomething = true;
				}
			}
		}
		return vals;
	}

	private static void checkFiles(String location)
		throws ScsLogException
	{
		// Replays one location: each dated subdirectory is checked for a start-transfer file
		// first, then for a delete file.
		File toLocDir = new File( getScsLogDirPath(location) );
		if(toLocDir.exists() && toLocDir.isDirectory())
		{
			String[] subdirs = toLocDir.list();
			File toDir;
			String fromLoc; 
			for(int i=0; i<subdirs.length; i++)
			{
				toDir = new File(toLocDir, subdirs[i]);
				if(toDir.isDirectory() && Validation.checkInteger(subdirs[i]) == 0)  //then a dated dir
				{
					// A start-transfer file means copying began but was never closed, so files are
					// copied again before any source is deleted, because the sources may still be
					// needed.
					fromLoc = TransferFileMgr.readStartTransferFile(toDir, subdirs[i]);
					if(fromLoc != null)  //then we need to re-copy files for the day. BEFORE re-delete in case source files are needed for toLoc
					{
						try {
							recopyFiles(subdirs[i], fromLoc, location, toDir);
						}
						catch(ServiceException e1){
							// The failure names the date, the source location, this location and
							// the underlying message.
							String[] parms = {subdirs[i], fromLoc, location, e1.getMessage() };
							String errMsg = LocaleUtils.encodeMessage("csSctLogErrMoveDirFiles", null, parms); 
							throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
						}
					}
					else {
						// A delete file means the copy was closed but the source cleanup was not
						// finished.
						fromLoc = TransferFileMgr.readDeleteFile(toDir, subdirs[i]);
						if(fromLoc != null)  //then we need to re-delete files for the day
						{
							try {
								reDeleteFiles(subdirs[i], fromLoc, location, toDir);
							}
							catch(ServiceException e1){
								String[] parms = {subdirs[i], fromLoc, location, e1.getMessage() };
								String errMsg = LocaleUtils.encodeMessage("csSctLogErrMoveDirFiles", null, parms);
								throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
							}
						}
					}
				}//else - not a date dir - ignore it
			}
		}
	}

	/**
	 * A "new" source holds loose files matched by date in the primary directory; any other source
	 * is a whole dated directory, moved with recovering true so no new checkpoint is written.
	 */
	private static void recopyFiles(String date, String fromLoc, String toLoc, File toDir)
		throws ServiceException, ScsLogException
	{
		//files were still there before a crash - just recopy
		if(fromLoc.equals("new"))
			moveDateFiles(toDir, fromLoc, date);
		else
			moveDateDirectory(date, fromLoc, toLoc, true);		
	}

	private static void reDeleteFiles(String date, String fromLoc, String toLoc, File toDir)
		throws ScsLogException, ServiceException
	{
		// Finishes an interrupted cleanup: sources are removed and only then is the checkpoint
		// deleted, so a repeated crash replays the delete again.
		String fromDirPath = FileUtils.directorySlashes(getScsLogDirPath(fromLoc, date));
		if(fromDirPath != null)
		{
			if(fromLoc.equals("new"))
			{
				// Date-named files are removed from every data directory, not just the primary
				// one.
				doDeleteFilesByName(date, m_dataDirs);
				TransferFileMgr.deleteTransferFile(toDir, date);
			}
			else
			{
				File fromDir = new File(fromDirPath);
				//delete the dated directory
				if(!fromLoc.equals(toLoc) && fromDir.exists())
					FileUtils.deleteDirectory(fromDir, true);
				TransferFileMgr.deleteTransferFile(toDir, date);		
			}
		}
	}

	/**
	 * Deletes the files of a date at the given location.
	 */
	private static void doDeleteFiles(String dateStr, String location)
		throws ScsLogException, ServiceException
	{
		// For "new" the date's files are removed from every data directory by name; for recent or
		// archive the whole dated directory is removed if it exists.
		String dirPath = FileUtils.directorySlashes(getScsLogDirPath(location, dateStr));
		if(dirPath != null)
		{
			if(location.equals("new"))
				doDeleteFilesByName(dateStr, m_dataDirs);
			else{
				File dir = new File(dirPath);
				if(dir.exists() && dir.isDirectory()) //then a dated dir
					FileUtils.deleteDirectory(dir, true);
			}
		}
	}

	private static void doDeleteFilesByName(String date, String[] dirPaths)
		throws ServiceException
	{	
		// Deletes every .txt file whose name contains the date anywhere, which covers event logs,
		// reduction_ts files and companion logs.
		trace(false, "doDeleteFilesByName", "Called to delete files in " +dirPaths.length+ " directories");
		String thisDirPath, errMsg;
		File[] delFiles;
		String[] delFilenames;
		File thisFile;
		for(int k=0; k<dirPaths.length; k++)
		{
			thisDirPath = dirPaths[k];
			trace(false, "doDeleteFilesByName", "Checking directory " +thisDirPath);
			delFilenames = FileUtils.getMatchingFileNames(thisDirPath, "*" + date+ "*.txt");
			trace(false, "doDeleteFilesByName", "Found " +delFilenames.length+ " matching files in directory " +thisDirPath);
			//collect the files to be deleted
			delFiles = new File[delFilenames.length];
			for(int j=0; j<delFilenames.length; j++)
			{
				trace(false, "doDeleteFilesByName", "Marking for delete file " +thisDirPath+delFilenames[j]);
				// parseDirs ends each path with a separator, so plain concatenation yields a valid
				// file path.
				delFiles[j] = new File(thisDirPath + delFilenames[j]);
			}

			for(int i=0; i<delFiles.length; i++)
			{
				thisFile = delFiles[i];
				if(thisFile.exists())
				{
					// An unwritable file aborts with ServiceException; files already deleted in
					// earlier directories stay deleted.
					if(!thisFile.canWrite())
					{
						errMsg = LocaleUtils.encodeMessage("csSctErrCantDeleteFile", null, delFilenames[i]); 
						throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
					}
					// The result of delete() is not checked, so a file that fails to delete is
					// passed over silently.
					delFiles[i].delete();
				}
			}
		}
	}

	private static void moveDateDirectory(String date, String fromLoc, String toLoc)
		throws ServiceException, ScsLogException
	{
		// Normal moves write their own checkpoint; only recovery passes true.
		moveDateDirectory(date, fromLoc, toLoc, false);
	}

	/**
	 * if recovering, then move procedures are in a call to checkFiles() and the function should not re-create the transfer file
	 */
	private static void moveDateDirectory(String date, String fromLoc, String toLoc, boolean recovering)
		throws ScsLogException
	{
		// Both ends are dated directories under their locations, e.g. recent/YYYYMMDD to
		// archive/YYYYMMDD.
		String fromDirPath = FileUtils.directorySlashes(getScsLogDirPath(fromLoc, date));
		String toDirPath = FileUtils.directorySlashes(getScsLogDirPath(toLoc, date));
		if(fromDirPath != null && toDirPath != null)
		{
			try {
				//create/check dated dir at toDirPath
				FileUtils.checkOrCreateDirectory(toDirPath, 2);
				File fromDir = new File(fromDirPath);
				File toDir = new File(toDirPath);

				//create checkpoint file at the toDir unless recovering
				if( !recovering )
					TransferFileMgr.createTransferFile(toDir, fromLoc, date);

				//copy files from fromDir to toDir
				FileUtils.copyDirectory(fromDir, toDir, 2, false);

				//rename the checkpoint file (effectively closing it)
				TransferFileMgr.renameTransferFile(toDir, date);

				//erase everything in the fromDir
				if(!fromDirPath.equals(toDirPath))
					FileUtils.deleteDirectory(fromDir, true);

				TransferFileMgr.deleteTransferFile(toDir, date);
			}
			catch(ServiceException ex){
				String[] parms = {date, fromLoc, toLoc, ex.getMessage() };
				String errMsg = LocaleUtils.encodeMessage("csSctLogErrMoveDirFiles", null, parms);
				throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
			}
		}
	}

	private static void moveDateFiles(File toDir, String fromLoc, String date)
		throws ScsLogException
	{
		// Used only when recovering from "new"; the start-transfer file already exists, so none is
		// created, and only the primary directory is searched.
		String fromDirPath = getScsLogDirPath(fromLoc);
		String[] logFilenames = FileUtils.getMatchingFileNames(fromDirPath, "*" +date+ "*.txt");

		//transfer the files
		File[] fromFiles = new File[logFilenames.length];
		for(int j=0; j<logFilenames.length; j++)
			fromFiles[j] = new File(fromDirPath + logFilenames[j]);

		//copy to toDir using FileUtils.
		try {
			// directorySlashes output plus "/" lets file names be appended directly.
			String toDirStr = FileUtils.directorySlashes(toDir.getAbsolutePath()) + "/";
			for(int i=0; i<logFilenames.length; i++)
			{
				FileUtils.copyFile(fromDirPath+logFilenames[i], toDirStr+logFilenames[i]);
			}
		}
		catch(ServiceException ex)
		{
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCouldNotCopyRecent", null, ex.getMessage());
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}
		//close toFiles
		TransferFileMgr.renameTransferFile(toDir, date);

		//erase from files
		for(int i=0; i<fromFiles.length; i++)
		{
			// Sources are removed only after the checkpoint has been renamed, so a crash here
			// leads to a re-delete, not a lost copy.
			if(fromFiles[i] != null && fromFiles[i].exists())
				fromFiles[i].delete();
		}
		TransferFileMgr.deleteTransferFile(toDir, date);
	}

	/**
	 * Moves the logs of a date from "new" or "archive" into the recent location and
	 * adds the date to the recent dates, releasing its reservation.
	 */
	private static void moveLogsToRecent(String date, String fromLoc, Date whenFinished, SctLogFileSummary logFileSummary)
		throws ServiceException, ScsLogException
	{
		// Requires a slot already reserved by moveToRecentLoc; the reservation is released at the
		// end, so an exception before then leaves it counted.
		trace(false, "moveLogsToRecent", "Called for date = " + date + "; fromLoc = " + fromLoc);

		if(fromLoc == null) //shouldn't be possible
			throw new ScsLogException(LocaleResources.localizeMessage("!csSctLogErrNoLocType", null) ); 


		LogDate thisLogDate;
		thisLogDate = new LogDate(date, whenFinished);

		//need to move logs and create LogDate
		if(fromLoc.equals("archive"))
		{
			//move date directory from archive to recent
			moveDateDirectory(date, fromLoc, "recent");
		}
		else if(fromLoc.equals("new"))
		{
			//move files to recent and delete old files
			//create/check dated dir at recent/date
			String toDirPath = getScsLogDirPath("recent", date);
			// For "new" the dated recent directory and its start-transfer file must exist before
			// moveCollectedFiles copies into it.
			FileUtils.checkOrCreateDirectory(toDirPath, 2);
			File toDir = new File(toDirPath);
			TransferFileMgr.createTransferFile(toDir, fromLoc, date);
			moveCollectedFiles(toDir, fromLoc, logFileSummary, date);
		}
		else {
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrUnknownSourceCycle", null, fromLoc);
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}

		//Add date to recent, even when "archive"
		synchronized(m_recentDates)
		{
			// Add and release happen together under the lock that the slot count in
			// moveToRecentLoc reads, so the date is always counted exactly once.
			m_recentDates.addElement(thisLogDate); //won't hurt to have different object, but getAvail will return same instance 
			m_reservedDates.removeElement(date);
		}
	}

	/**
	 * Copies the files listed in logFileSummary plus the reduction_ts file of the date from the "new"
	 * location to toDir, renaming duplicate file names, along with any matching security and network
	 * user logs, then deletes the originals.
	 */
	private static void moveCollectedFiles(File toDir, String fromLoc, SctLogFileSummary logFileSummary, String date)
		throws ScsLogException
	{
		trace(false, "moveCollectedFiles", "Called for date = " + date + "; fromLoc = " + fromLoc);
		// The summary's list holds full paths, which can come from any of the data directories.
		Vector filesToCopy = logFileSummary.getList();  //always full file specs (not just names)
		Vector<File> originalsToDelete = new Vector<File>();

		//transfer the files
		String[] logFilenames = new String[ filesToCopy.size() + 1];
		filesToCopy.copyInto(logFilenames);

		String fromDirPath = getScsLogDirPath(fromLoc);	
		// The reduction_ts file always comes from the primary directory, where moveToRecentLoc
		// wrote it.
		logFilenames[logFilenames.length-1] = fromDirPath+ ReductionTsFileMgr.getPrefix() +date+ ".txt";  //don't forget the reductionTs file

		//copy to toDir using FileUtils.
		try {
			File d, sec, net;
			String toDirStr = FileUtils.directorySlashes(toDir.getAbsolutePath()) + "/";
			String fullName, name, type, fileName;
			// Files from different data directories can share a name; e.g. a second
			// "sctLog-YYYYMMDD.txt" is copied as "sctLog-YYYYMMDD-1.txt" with ext 1.
			Hashtable<String, String> alreadyHave = new Hashtable<String, String>();  //avoid name collisions in toDir
			int ext, dotIdx;
			for(int i=0; i<logFilenames.length; i++)
			{
				d = new File(logFilenames[i]);
				originalsToDelete.addElement( d );

				fullName = d.getName();
				name = "";
				type = "";
				// ext records the suffix given to this file so its companion logs receive the same
				// one and stay paired.
				ext = 0; //zero denotes none							
				dotIdx = fullName.lastIndexOf(".");
				if(dotIdx != -1)
				{
					name = fullName.substring(0, dotIdx);
					type = fullName.substring(dotIdx+1);
				}
				else
					name = fullName;

				trace(false, "moveCollectedFiles", "For fullName = " + fullName + " got name = " + name + "; type = " + type);
				// A name without a dot still gets "." appended, since type stays empty.
				fileName = name + "." + type; //the lowest guess
				while(alreadyHave.get( fileName ) != null)
					fileName = name + "-" + (++ext) + "." + type; //increment extention until no match

				alreadyHave.put(fileName, fileName);
				trace(false, "moveCollectedFiles", "Moving " + logFilenames[i] + " to directory " + toDirStr + " as file " + fileName);
				FileUtils.copyFile(logFilenames[i], toDirStr + fileName);

				// The last entry is the reduction_ts file, whose name has no "sctLog-" for
				// getMatchingFilePath to replace, so companion lookup is skipped.
				if(i != logFilenames.length-1)  //proxy for not reductionTs file
				{
					// Security and network companions are copied under the same numeric suffix and
					// queued for deletion with the originals.
					sec = copyIfExists(toDir, logFilenames[i], "sctSecurityLog-", ext);
					if(sec != null)
						originalsToDelete.addElement( sec );

					net = copyIfExists(toDir, logFilenames[i], "networkUserLog-", ext);
					if(net != null)
						originalsToDelete.addElement( net );
				}

			}
		}
		catch(ServiceException ex)
		{
			// Any copy failure stops before the checkpoint is renamed, so no originals are
			// deleted.
			String errMsg = LocaleUtils.encodeMessage("csSctLogErrCouldNotCopyRecent", null, date, ex.getMessage());
			throw new ScsLogException(LocaleResources.localizeMessage(errMsg, null));
		}

		//close toFiles
		TransferFileMgr.renameTransferFile(toDir, date);

		//erase from files
		File[] fromFiles = new File[originalsToDelete.size()];
		originalsToDelete.copyInto( fromFiles );
		for(int i=0; i<fromFiles.length; i++)
		{
			if(fromFiles[i] != null && fromFiles[i].exists())
				fromFiles[i].delete();
		}
		TransferFileMgr.deleteTransferFile(toDir, date);
	}

	private static File copyIfExists(File toDir, String staticLogFilePath, String prefix, int ext)
		throws ServiceException
	{
		// The companion path is the main log path with its "sctLog-" prefix swapped.
		String copyFilePath = getMatchingFilePath(staticLogFilePath, prefix);

		File s = new File(copyFilePath);
		if(s != null && s.exists())
		{
			if(s.isFile() )
			{
				String fullName = s.getName();
				String name = "";
				String type = "";
				int dotIdx = fullName.lastIndexOf(".");
				if(dotIdx != -1)
				{
					name = fullName.substring(0, dotIdx);
					type = fullName.substring(dotIdx+1);
				}
				else
					name = fullName;

				String fileName;
				// ext 0 keeps the companion's own name; e.g. ext 1 turns "sctSecurityLog-X.txt"
				// into "sctSecurityLog-X-1.txt".
				if(ext > 0) //0 denotes none
					fileName = name + "-" + ext + "." + type;
				else
					fileName = name + "." + type;

				String toDirStr = FileUtils.directorySlashes(toDir.getAbsolutePath()) + "/";
				trace(false, "copyIfExists", "Moving " + staticLogFilePath + " to directory " + toDirStr + " as file " + fileName);
				FileUtils.copyFile(copyFilePath, toDirStr + fileName);

				// The source File is returned so moveCollectedFiles deletes it along with the main
				// log; null means no regular file existed.
				return s;  //caller will cleanup
			}
		}

		return null;
	}

	/**
	 * Returns the first entry whose m_dateCreated matches, or null; in this file it is called
	 * while m_recentDates is locked.
	 */
	private static LogDate getLogDate(Vector logDates, String date)
	{
		LogDate logDate = null, result = null;
		Enumeration enumDates = logDates.elements();
		while(enumDates.hasMoreElements())
		{
			logDate = (LogDate)enumDates.nextElement();
			if(date.equals(logDate.m_dateCreated))
			{
				result = logDate;
				break;
			}
		}
		return result;
	}

	private static void removeLogDate(Vector logDates, String date)
	{
		LogDate logDate = null;
		Enumeration enumDates = logDates.elements();
		while(enumDates.hasMoreElements())
		{
			logDate = (LogDate)enumDates.nextElement();
			if(date.equals(logDate.m_dateCreated))
			{
				// Only the first match is removed, and the loop stops right after, so the
				// enumeration is not continued over a changed vector.
				logDates.removeElement(logDate);
				break;
			}
		}
	}

	/**
	 * Deletes all raw log files for the specified date in a separate thread.
	 * @param dateStr: yyyyMMdd
	 * @param location: "new", "recent" or "archive"
	 * @throws ServiceException - if the date is still being reduced
	 */
	public void deleteRawLogs(String dateStr, String location)
		throws ServiceException
	{
		// The mark is recorded before the thread starts; a date currently being reduced is refused
		// with ServiceException and nothing is deleted.
		markDateForDelete(dateStr); //throws if currently being reduced

		// Deletion is asynchronous: this returns before files are removed, and errors on the
		// thread are swallowed.
		RawLogDeleter logDeleter = new RawLogDeleter(dateStr, location);
		logDeleter.start();	
	}

	public void deleteArchive()
	{
		LogDate[] archiveDates;
		// Each listed archive date is marked individually; dates being reduced are left unmarked
		// by catching the exception.
		archiveDates = getAvailLogDates("archive");		
		int deleteCount = 0;
		for(int i = 0; i<archiveDates.length; i++)
		{
			try { 
				markDateForDelete(archiveDates[i].m_dateCreated); 
				deleteCount++;
			} catch (ServiceException err) {}
		}

		// Starts no thread when no date could be marked.
		if(deleteCount < 1)
			return;

		//runs markedForDelete files above as a group, instead of individually as multiple threads
		RawLogDeleter logDeleter = new RawLogDeleter("archive", "archive");
		logDeleter.start();	
	}

	private void markDateForDelete(String dateStr) throws ServiceException
	{
		DataReducer m_dataReducer = DataReducer.m_dataReducer;

	    // The in-use check and the mark happen under one lock, so no other code synchronizing on
	    // m_reductionsInProgress can interleave between them.
	    synchronized(DataReducer.m_reductionsInProgress)
    	{
	    	//a date being reduced can't be deleted
	    	if(DataReducer.m_reductionsInProgress.get(dateStr) != null)
	    		throw new ServiceException(LocaleResources.localizeMessage("!csSctLogErrDelInUse", null));
	    	// mark for delete
	    	m_markedForDelete.put(dateStr, dateStr);
    	}
	}

	/**
	 * Runs a delete on its own thread; a single date is deleted at its location, while the
	 * "archive" sentinel deletes every archive date still marked.
	 */
	private class RawLogDeleter extends Thread
	{
		private String m_dateStr;
		private String m_location;

		RawLogDeleter(String dateStr, String location)
		{
			m_dateStr = dateStr;
			m_location = location;
		}

		public void run()
		{
			// Any exception ends the thread silently; dates not yet reached keep their delete
			// marks.
			try {
				if(m_dateStr.equals("archive")) // Process entire archive
				{
					LogDate[] deleteDates;
					// The archive is listed again at run time, and only dates still marked are
					// deleted and then unmarked.
					deleteDates = getAvailLogDates("archive");
					String oneDate = null;
					for(int i = 0; i<deleteDates.length; i++)
					{
						oneDate = deleteDates[i].m_dateCreated;

						//delete only dates that are still marked for delete
						if( m_markedForDelete.get(oneDate) != null)
						{
							deleteRawLogsThread(oneDate, "archive");
							m_markedForDelete.remove(oneDate);
						}
					}
				}
				else
				{
					deleteRawLogsThread(m_dateStr, m_location);
					// The mark is kept while the date is being archived, so moveToRecentLoc
					// deletes it once archiving ends.
					synchronized(m_archivesInProgress)
					{
						if(getLogDate(m_archivesInProgress, m_dateStr) == null)
							m_markedForDelete.remove(m_dateStr);
					}
				}
			}
			catch(Exception e){}
		}//run

		public void deleteRawLogsThread(String dateStr, String location)
			throws ScsLogException, ServiceException
		{
			//Check possibility of get a request to immediately delete rawLogs for a date that is presently in archivesInProgress 
			synchronized(m_archivesInProgress)
			{
				// A date being archived is skipped here; moveToRecentLoc deletes it once archiving
				// ends if it is still marked.
				if(getLogDate(m_archivesInProgress, dateStr) != null)
				{
					return;
				}
			}

			// if it's recent remove from recent
		    synchronized(m_recentDates)
		    {
		    	// The date leaves the recent list before its files go, so it stops counting toward
		    	// the recent maximum.
		    	removeLogDate(m_recentDates, dateStr);//get rid of recent status
		    }

			//delete the dir without regard for the type
			doDeleteFiles(dateStr, location);

		}//deleteRawLogsThread
	}//RawLogDeleter class

	/**
	 * NOTE: WARNING: dirPaths must have a good separator and be the full path
	 * 
	 * @param dirPaths semicolon separated directory paths
	 * @return array of directory paths. Each path is terminated by "\" or "/". Null if dirPaths is empty.
	 */
	protected static String[] parseDirs(String dirPaths)
	{
		// Splits on semicolons and ensures each entry ends in a separator before directorySlashes;
		// e.g. "A;B/" gives "A/" and "B/".
		trace(false, "parseDirs", "Called with dirPaths = " + dirPaths);
		if(dirPaths.length() == 0)
		{
			trace(false, "parseDirs", "Null dirPaths");
			return null;
		}
			
		Vector<String> dirs = new Vector<String>();
		String s, last;
		int end, st;
		st = 0;

		while( (end = dirPaths.substring(st).indexOf(";")) != -1)
		{
			s = dirPaths.substring(st, st+end);
			trace(false, "parseDirs", "Found substring " + s);
			if(!s.endsWith("/") && !s.endsWith("\\"))
				s = s + "/";
			trace(false, "parseDirs", "Saving element " + s);
			dirs.addElement(FileUtils.directorySlashes(s));  //globals stored with slashes for future use.
			// Moves the start past the semicolon just consumed.
			st += end + 1;
		}
		//get last string (or only element if no semicolons found)
		last = dirPaths.substring(st);
		if(!last.endsWith("/") && !last.endsWith("\\"))
			last = last + "/";
		trace(false, "parseDirs", "Saving element " + last);
		dirs.addElement(FileUtils.directorySlashes(last));  //globals stored with slashes for future use.

		String[] d = new String[ dirs.size() ];
		dirs.copyInto(d);
		return d;
	}

	/**
	 * 1st directory in the list is used as primary for the recent and archive directories.
	 * @return array of the new log directories
	 */
	protected static String[] getNewDirsList()
	{
		// Returns the shared array itself, so changes made by a caller alter m_dataDirs.
		initLogDirs(); //initializes m_dataDirs if necessary
		return m_dataDirs;
	}

	//--------------------------------------------------------------------------------------------//
	public static Object idcVersionInfo (Object params)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 142419 $";
	}

	/**
	 * Writes to the "pelravia" trace section; force also prints to standard output, though
	 * every call in this file passes false.
	 */
	protected static void trace(boolean force, String caller, String msg)
	{
		String origin = "ScsLogFileMgr." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("pelravia", fullMsg, null);
		if(force)
			System.out.println(fullMsg);
	}

	/**
	 * Convenience form that never prints to standard output.
	 */
	protected static void trace(String caller, String msg)
	{
		trace(false, caller, msg);
	}
}
