/*
 * Imports one configuration file into the RunTimeConfigData table as a Callable run by an
 * executor. call() gets a fresh connection from the host tool and tries an UPDATE of the row keyed
 * by the source's file ID, streaming the file content as a CLOB. When no row matches, it falls
 * back to an INSERT and then returns an ImportResponse holding the identifier, the task number,
 * the file ID and the elapsed whole seconds. Any failure inside the main try is logged and
 * rethrown as an ImportException carrying the identifier and task number, so the caller can tell
 * which task failed. The connection is closed on every path.
 */
package oracle.ucm.dbconfig.bulk;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import oracle.ucm.dbconfig.AbstractTool;
import oracle.ucm.dbconfig.i18n.ClientMessages;
import oracle.ucm.dbconfig.model.ImportResponse;
import oracle.ucm.dbconfig.model.ImportSource;
import oracle.ucm.dbconfig.utils.LogUtils;

/**
 * Thread class to perform asynchronous import (i.e. Callable's call method returns a result)
 */
public class ImportThread implements Callable<ImportResponse>{

	private int 						    m_taskNumber; // Number of the task
	private AbstractTool						m_tool; // Host tool
	private ImportSource 					m_importSource; // Import source referenced by this thread
	
	/**
	 * Construct a thread to import given import source
	 * @param taskNumber
	 * @param tool
	 * @param importSource
	 */
	public ImportThread(int taskNumber, AbstractTool tool, ImportSource importSource) {
		super();
        this.m_taskNumber = taskNumber;
        this.m_tool = tool;
        this.m_importSource = importSource;
	}

	/**
	 * Thread call() method
	 * @return ImportResponse
	 * @throws Exception
	 */
	@Override
	public ImportResponse call() throws Exception {
	    
		ImportResponse importResponse = null;
		// The connection is taken before the try, so a failure here escapes as the raw exception
		// rather than an ImportException, and there is nothing to close.
		Connection connection = m_tool.getNewConnection();
		ImportSource source = getImportSource();
		String identifier = source.getIdentifier();

		try {
			// Local variables
			String dRTFileID = source.getDRTFileID(); 
			String srcFileAbsolutePath = source.getSrcFileAbsolutePath();
			// Start time for the duration reported in the response.
			long initial = System.currentTimeMillis();

			// Update RunTimeConfigData table with contents of file
			if (! isSilent() && ! isQuiet() )
                log(ClientMessages.dbconfig_performing_import().toString()) ;

			PreparedStatement pstmt = null;
			Reader reader = null;
			try {
				// FileReader reads with the platform default charset. A missing file raises an
				// IOException, which is not caught as an SQLException just below and goes straight
				// to the outer catch.
				reader = new FileReader(srcFileAbsolutePath);
				
				// First try updating the existing row for this file
				String updateQuerySQL = "UPDATE RunTimeConfigData SET DRTFEATURE = ?, DRTROOT = ?, DRTDIR = ?," +
                    " DRTFILENAME = ?, DRTTEXTOBJECT = ?, DRTLASTMODIFIED = SYSDATE WHERE DRTFILEID = ?";
                pstmt = connection.prepareStatement(updateQuerySQL);
                pstmt.setString(1, source.getDRTFeature());
                pstmt.setString(2, source.getDRTRoot());
                pstmt.setString(3 ,source.getDRTDir());
                pstmt.setString(4, source.getDRTFileName());
                // The file is streamed through the Reader as the CLOB value rather than read into
                // memory first.
                pstmt.setClob(5, reader);
                pstmt.setString(6, dRTFileID);
                // Zero rows means no row with this DRTFILEID exists yet, so the file is new to the
                // table.
                int rowCount = pstmt.executeUpdate();
                
                // If no row was found to update, then insert a new row
                if (rowCount == 0) {
                    // The update statement is closed before pstmt is reassigned, because the
                    // finally block can only close whichever statement pstmt holds last.
                    pstmt.close();
                    // The insert must stream the file from its beginning, so a new reader is
                    // opened instead of reusing one the update has already read from.
                    reader.close(); // Re-open the file reader for the insert
                    reader = new FileReader(srcFileAbsolutePath);
                    String insertQuerySQL = "INSERT INTO RunTimeConfigData (DRTFEATURE, DRTROOT, DRTDIR, DRTFILENAME, " +
                            "DRTTEXTOBJECT, DRTCREATEDATE, DRTLASTMODIFIED, DRTFILEID) VALUES (?,?,?,?,?,SYSDATE,SYSDATE,?)";
                    pstmt = connection.prepareStatement(insertQuerySQL);
                    pstmt.setString(1, source.getDRTFeature());
                    pstmt.setString(2, source.getDRTRoot());
                    pstmt.setString(3 ,source.getDRTDir());
                    pstmt.setString(4, source.getDRTFileName());
                    pstmt.setClob(5, reader);
                    pstmt.setString(6, dRTFileID);
                    rowCount = pstmt.executeUpdate();
                    // An insert keyed by one file ID must affect exactly one row; any other count
                    // is treated as a failed import.
                    if (rowCount != 1) { // Throw exception if there is still trouble updating the database
                        throw new IllegalStateException(ClientMessages.dbconfig_import_response_invalid_error().toExceptionString());
                    }
                }

			} catch (SQLException e) {
				// The SQL error is rethrown with the localized key and text, and the outer catch
				// then wraps it again as an ImportException.
				throw new IllegalStateException(ClientMessages.dbconfig_sql_exception().toExceptionString(), e);
			} finally {
				// Failures while closing the reader or statement are swallowed, so they cannot
				// replace the import's real outcome or exception.
				try {
					if (reader!=null) {
						reader.close();
						reader = null;
						}
					} catch (IOException e) {
						// Ignore exception if error closing stream
					}

					try {
						if (pstmt!=null) {
							pstmt.close();
							pstmt = null;
						}
					} catch (SQLException e) {
						// Ignore exception if error closing prepared statement
					}
			} 

			// Import is assumed to be successful - create a successful response
			long duration = (System.currentTimeMillis() - initial)/1000;
			importResponse = new ImportResponse(identifier, m_taskNumber, dRTFileID, duration); 
			if (! isSilent() && ! isQuiet() )
                log(ClientMessages.dbconfig_import_successful().toString() + " [dRTFileID=" + dRTFileID + "]") ;
			
		} catch (Exception e) {
			// Error when executing import call
			log(String.format("ERROR - \"%s\" ; Error occurred importing file \"%s\" with dRTFileID \"%s\" and checkin identifier \"%s\".", 
					e.getMessage(), source.getSrcFileAbsolutePath(), source.getDRTFileID(), identifier));
			// The full exception detail is logged only in verbose mode; the one-line summary above
			// is always logged.
			if (m_tool.isVerbose())
				log(e);
			// The cause, identifier and task number all travel with the exception, so whoever
			// collects the futures can report the failing task.
			throw new ImportException(String.format("ERROR - \"%s\" ; Error occurred for task %d importing file \"%s\" with dRTFileID \"%s\" and import identifier \"%s\".", 
					e.getMessage(), m_taskNumber, source.getSrcFileAbsolutePath(), source.getDRTFileID(), identifier), e, identifier, m_taskNumber);
			
        } finally {
        	// Runs on success and on failure, so each task always gives back its own connection.
        	if (connection != null) {
        		try {
        			connection.close();
        		} catch (SQLException e) {
        			// Ignore if error closing connection
        		}
        	}
        }
	
		// Reaching this line means the import succeeded, because every failure above throws, so
		// the value returned is never null.
		return importResponse;
	}
	
	// Determine if tool is verbose
	protected boolean isVerbose() {
		return m_tool.isVerbose();
	}
	
	// Determine if tool is silent
	protected boolean isSilent() {
	    return m_tool.isSilent();
	}
	
	// Determine if tool is quiet
	protected boolean isQuiet() {
	    return m_tool.isQuiet();
	}

	// Get the Logger for this class
	protected LogUtils getLogger() {
		return m_tool.getLogger();	
	}

	// Helper method to log an empty line
	protected void log() {
		getLogger().log();
	}
	
	// Helper method to log
	protected void log(String message) {
		// The thread name and task number start each line, so output from tasks running at the
		// same time can be told apart in one log.
		getLogger().log(Thread.currentThread().getName() + " task:" + m_taskNumber + " - " + message);
	}
		
	// Helper method to log an exception
	protected void log(Exception e) {
	    getLogger().log(Thread.currentThread().getName() + " task:" + m_taskNumber + " - Exception: " + e.getMessage());
	    getLogger().logException(e);
	}

	// Helper method to get the import source
	protected ImportSource getImportSource() {
		return m_importSource;	
	}
	
	// IDC Version Information
	public static Object idcVersionInfo(Object isReleaseInfoMode) {
		return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";
	}

}
