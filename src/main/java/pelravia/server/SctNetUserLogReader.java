/*
 * Reads the network user log files for one date from a list of directories and builds a lookup of
 * roles and accounts for each user. readEntries must run first. It scans each directory for
 * matching files and passes every non-empty line to handleInputLine, which keeps the latest raw
 * info text for each user in m_netUsers. Afterwards readEntries splits each info text into a
 * two-slot array stored in m_netUsersParsed. hasData and getUserData only report on that parsed
 * table, so before readEntries they see it empty. Non-regular files are reported to the shared
 * CombErrorLog, while read failures abort the run with ScsLogException.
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
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class SctNetUserLogReader
{
  /**
   * Holds the reader for whichever file is being read; it is reassigned for each file and closed
   * after that file's lines are consumed.
   */
  private BufferedReader m_userLogReader = null;
  private CombErrorLog m_combErrorLog;
  private String[] m_inputDirs;
  private String m_logDate;
  /**
   * Raw info text keyed by user name, filled line by line; a later line for the same user replaces
   * an earlier one, across all files and directories.
   */
  private Hashtable<String, String> m_netUsers = new Hashtable<String, String>( );
  /**
   * Final result: each user maps to a String[2] with roles at index 0 and accounts at index 1, and
   * either slot may be null.
   */
  private Hashtable<String, String[]> m_netUsersParsed = new Hashtable<String, String[]>( );
  private final static String NET_USER_LOG_PREFIX = "networkUserLog-";
  private final static char USER_INFO_DELIM = ':';

  //  Calculate the minimum length of a valid log line
  private final static int MIN_LINE_LENGTH = new String ("n:serverresponse:u\\d:g:").length( );

  /******************************************************************************************************
   * This is the constructor
   *****************************************************************************************************/
  public SctNetUserLogReader (
    String[] inputDirs,
    String logDate,
    CombErrorLog combErrorLog )
  {
    m_combErrorLog = combErrorLog;
    m_inputDirs = inputDirs;
    m_logDate = logDate;
  } // end of constructor

  /******************************************************************************************************
   * This is the method to determine if there is any result data
   *****************************************************************************************************/
  public boolean hasData( )
  {
    // Only the parsed table counts, and it is filled at the end of readEntries, so this stays
    // false until a run has found at least one user.
    return !m_netUsersParsed.isEmpty( );
  } // end of hasData method

  /******************************************************************************************************
   * This function returns lookup data.
   *****************************************************************************************************/
  public Hashtable getUserData( )
  {
    // Hands back the live table rather than a copy, so changes made by the caller alter this
    // reader's result.
    return m_netUsersParsed;
  } // end of getUserData method

  /******************************************************************************************************
   * This is the main method in the class. It reads and processes all inputs
   *****************************************************************************************************/
  public void readEntries( ) throws ScsLogException
  {
    trace (false, "readEntries", "Function entry with " + m_inputDirs.length + " directories");
    String[] inputFiles = null;
    String filePath = null;

    //  Loop through the folders to get any file that matches
    for (int dirIdx = 0; dirIdx < m_inputDirs.length; dirIdx++)
    {
      trace (false, "readEntries", "Checking directory " + m_inputDirs[dirIdx]);
      try
      {
        // Only names made of the prefix, the exact date text and a .txt ending are taken; for a
        // date value D both networkUserLog-D.txt and networkUserLog-Dx.txt match.
        inputFiles = FileUtils.getMatchingFileNames (m_inputDirs[dirIdx], NET_USER_LOG_PREFIX + m_logDate + "*.txt");
        if ((null == inputFiles) || (0 == inputFiles.length))
        {
          trace (false, "readEntries", "No qualifying files found in " + m_inputDirs[dirIdx]);
        }
        else // if ((null == inputFiles)
        {
          //  Read all the inputs in this folder, if they start with NET_USER_LOG_PREFIX
          for (int fileIdx = 0; fileIdx < inputFiles.length; fileIdx++)
          {
            // The directory is joined to the file name with no separator added, so each input
            // directory must already end with one.
            filePath = m_inputDirs[dirIdx] + inputFiles[fileIdx];
            trace (false, "readEntries", "Checking file " + filePath);
            File userFile = new File (filePath);
            if (!userFile.exists( ))
            {
              trace (false, "readEntries", "File " + filePath + " does not exist - continuing ...");
            } // if (!userFile.exists( ))
            else if (!userFile.isFile( )) // if (!userFile.exist( ))
            {
              trace (false, "readEntries", "File " + filePath + " is not a file - continuing ...");
              String errMsg = LocaleUtils.encodeMessage("csSctLogErrFileNotAFile", null, filePath);
              // A path that exists but is not a regular file is reported and skipped; the
              // remaining files in the directory are still read.
              m_combErrorLog.logError (LocaleResources.localizeMessage(errMsg, null));
            } // if (!userFile.isFile( ))
            else // if (!userFile.isFile( ))
            {
              //  Now do the reading
              m_userLogReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"));
              if ( null == m_userLogReader )
              {
                trace (false, "readEntries", "NULL BufferedReader for file " + filePath);
              } // if ( null == m_userLogReader )
              else // if ( null == m_userLogReader )
              {
                String inLine = null;
                while (m_userLogReader.ready( ))
                {
                  inLine = m_userLogReader.readLine( );
                  // Blank lines are skipped here; every other line goes to handleInputLine, which
                  // silently drops lines it cannot parse.
                  if ((null != inLine) && (!inLine.equals ("")))
                  {
                    handleInputLine (inLine);
                  } // if (inLine != null)
                } // while (m_userLogReader.ready( ))

                //  Done with the input file - clean it up
                try
                {
                  trace (false, "readEntries", "Closing " + filePath);
                  m_userLogReader.close( );
                } // try
                catch (Exception e)
                {} // catch (Exception e)
              } // else if ( null != m_userLogReader )
            } // else if (!userFile.isFile( ))
          } // for (int fileIdx = 0; fileIdx < inputFiles.length; fileIdx++)
        } // else // if ((null == inputFiles)
      } // try
      catch (Exception ex)
      {
        // Any failure in this directory, whether listing, opening or reading, ends the whole run
        // here, so later directories are not read and no parsed table is built.
        trace (false, "readEntries", "Unexpected Exception " + ex + " reading file " + filePath);
        FileUtils.closeObject (m_userLogReader);
        String errMsg = LocaleUtils.encodeMessage("csSctLogErrCantReadLogFile", filePath, "XXX", ex);
        throw new ScsLogException (LocaleResources.localizeMessage(errMsg, null));
      } // catch (Exception ex)
    } // for (int dirIdx = 0; dirIdx < m_inputDirs.length; dirIdx++)

    //  All done with log files
    trace (false, "readEntries", "Done with log files");
    // With no users collected, the parsed table stays empty and hasData reports false.
    if (m_netUsers.isEmpty( ))
    {
      trace (false, "readEntries", "No users found - exiting");
      return;
    } // if (m_netUsers.isEmpty( ))

    //  Now, break out the users
    trace (false, "readEntries", "Begin massage for " + m_netUsers.size( ) + " user entries");
    Enumeration userEnum = m_netUsers.keys( );
    while (userEnum.hasMoreElements( ))
    {
      String user = (String) userEnum.nextElement( );
      String info = m_netUsers.get (user);
      // The info text is split at its first colon. For example, 'admin,guest:acct1' gives roles
      // 'admin,guest' and accounts 'acct1', 'a:b:c' gives 'a' and 'b:c', ':acct1' gives null
      // roles, 'admin:' gives null accounts, and text with no colon leaves both null.
      int idx = info.indexOf( USER_INFO_DELIM );
      String[] rolesAndAccts = new String[2];
      if (idx > -1)
      {
        if (idx > 0)
        {
          rolesAndAccts[0] = info.substring (0, idx);
          // The marker #none in either part is stored as null, the same as an empty part.
          if (rolesAndAccts[0].equals("#none"))
          {
            rolesAndAccts[0] = null;
          } // if (rolesAndAccts[0].equals("#none"))
        } // if (idx > 0)
        if (idx < info.length( ) - 1)
        {
          rolesAndAccts[1] = info.substring (idx+1);
          if (rolesAndAccts[1].equals("#none"))
          {
            rolesAndAccts[1] = null;
          } // if (rolesAndAccts[1].equals("#none"))
        } // if (idx < info.length( ) - 1)
      } // if (idx > -1)
      m_netUsersParsed.put( user, rolesAndAccts );
    } // while (userEnum.hasMoreElements( ))

    //  Done with function, return successful
    trace (false, "readEntries", "Function complete");
  } // end of readEntries method

  /******************************************************************************************************
   * This method processes one input line
   *****************************************************************************************************/
  private void handleInputLine( String line )
  {
    trace (false, "handleInputLine", "Called to process log line " + line);

    //  Drop invaling lines
    int idx1 = line.indexOf(':');
    // MIN_LINE_LENGTH is the length of its template text, 23 characters, so shorter lines are
    // dropped even when they hold enough colons.
    if ((0 > idx1) || (line.length( ) < MIN_LINE_LENGTH))
    {
      return;
    } // if ((0 > idx1) || (line.length( ) < MIN_LINE_LENGTH))

    //  Find the colons to split the string into its components
    int idx2 = line.indexOf(':', idx1 + 1);
    // A line needs at least three colons; the text before the second colon only serves to locate
    // them and is never stored.
    if (0 > idx2)
    {
      return;
    } // if (0 > idx2)

    // The third colon ends the user name and the info is everything after it, so 'a:b:jdoe:r:x'
    // yields user 'jdoe' and info 'r:x'.
    int idx3 = line.indexOf(':', idx2 + 1);
    if (0 > idx3)
    {
      return;
    } // if (0 > idx3)

    //  Pull out the username and userinfo
    String username = line.substring (idx2 + 1, idx3);
    String info = line.substring (idx3 + 1);
    // Entries with an empty user name or empty info are ignored rather than stored.
    if ((null != username) && (!username.equals("")) && (null != info) && (!info.equals("")))
    {
      //  Save the information
      m_netUsers.put (username, info);
    } // if ((null != username) && (!username.equals("")) ...
  } // end of handleInputLine( )



  /******************************************************************************************************
   * This method returns the Version Info for this function
   *****************************************************************************************************/
  static public Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
  } // end of idcVersionInfo( ) static method
  
    
  /******************************************************************************************************
   * This method writes a log record when the trace option is set
   * 
   * Parameters:
   * Boolean: True = also write to System.out
   * String: the routine name
   * String: the log text
   *****************************************************************************************************/
  protected void trace (boolean force, String caller, String msg)
  {
    // Each message is prefixed with the runtime class name and the caller and always goes to the
    // pelravia trace section; force also echoes it to standard output, though every call in
    // this class passes false.
    String origin = getClass ().getName () + "." + caller + "( )";
    String fullMsg = origin + " - " + msg;
    Report.trace ("pelravia", fullMsg, null);
    if (force)
    {
      System.out.println (fullMsg);
    } // if (force)
  } // end of trace( ) (with 'force' parm
  
  /******************************************************************************************************
   * This method calls the base method with the default of 'force' = false
   * 
   * Parameters:
   * String: the routine name
   * String: the log text
   *****************************************************************************************************/
  protected void trace (String caller, String msg)
  {
    trace (false, caller, msg);
  } // end of trace( ) (with 'force' parm

    
} // end of SctNetUserLogReader class
