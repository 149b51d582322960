/*
 * Fills metadata fields from an uploaded email file when a content item is checked in. The server
 * calls doFilter with a "filterParameter" value. On "extraAfterServicesLoadInit" it merges the
 * custom conversion tables and records which folder services exist. On "validateCheckinData" it
 * looks up an extractor class by the primary file's extension, runs it, and copies the extracted
 * properties into empty binder fields. It may also set dDocTitle from the subject and rename the
 * primary file, adding "(n)" until the name is free in the target folder or collection. Static
 * state holds the cached extension map and the two folder flags.
 */
package evdatec;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Every branch of doFilter returns CONTINUE, so the filter never stops the server's filter chain,
 * even when it is called without a context or a parameter.
 */
public class EvdaTecFilters implements FilterImplementor
{
	/**
	 * Lock object for the first build of m_extractionInfo in loadExtractionInfo.
	 */
	public static final Object m_syncObject = new Object();
	/**
	 * Cached map from lowercase file extension to extractor class name. It stays null until
	 * EvdaTecExtractionInfo yields at least one row, so an empty table is read again on
	 * every call.
	 */
	public static Properties m_extractionInfo = null;
	/**
	 * Set once in doFilter during extraAfterServicesLoadInit and read by renamePrimaryFile. When
	 * true, framework folders take precedence over the collection-based renaming.
	 */
	public static boolean m_hasFrameworkFolders;	// True if the FLD_BROWSE service exists
	/**
	 * Used only when m_hasFrameworkFolders is false.
	 */
	public static boolean m_hasFolders_g; // True if the COLLECTION_SEARCH_CONTENT service exists
	public static final String STR_EMAIL_METADATA_TRACE_SECTION = "evdatec";

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		if (cxt == null)
		{
			System.out.println("EvdaTec: Plugin filter called without a context.");
			return CONTINUE;
		}

		// The server passes the filter event name as a cached String, and this value selects the
		// branch below. Any other value falls through and does nothing.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if ((paramObj == null) || !(paramObj instanceof String))
		{
			System.out.println("EvdaTec: Plugin filter called without filter parameter.");
			return CONTINUE;
		}

		String param = (String)paramObj;

		if (param.equals("validateCheckinData"))
		{
			// Extraction needs a Service so it can hand cached objects to the nested filters, so
			// other context types are skipped.
			if (cxt instanceof Service)
			{
				Service service = (Service)cxt;
				this.validateCheckinData(ws, binder, service);
			}
		}
		else if (param.equals("extraAfterServicesLoadInit"))
		{
			// Merge the custom (optional) SCS tables 
			DataResultSet drset =  SharedObjects.getTable("EvdaTecEMLConversionMap");
			DataResultSet drsetCustom =  SharedObjects.getTable("EvdaTecEMLConversionMapCustom");
			// Each base table is merged with its custom counterpart, matching rows on the given
			// key column, and then stored back under the base name. Code that reads the base table
			// afterwards sees the combined rows.
			drset.merge("HeaderName", drsetCustom, false);
			SharedObjects.putTable("EvdaTecEMLConversionMap", drset);
			drset =  SharedObjects.getTable("EvdaTecConversionMap");
			drsetCustom =  SharedObjects.getTable("EvdaTecConversionMapCustom");
			drset.merge("StreamName", drsetCustom, false);
			SharedObjects.putTable("EvdaTecConversionMap", drset);
			drset =  SharedObjects.getTable("EvdaTecPropertiesMap");
			drsetCustom =  SharedObjects.getTable("EvdaTecPropertiesMapCustom");
			drset.merge("PropertyName", drsetCustom, false);
			SharedObjects.putTable("EvdaTecPropertiesMap", drset);
			
			// Test if folder services are installed at startup (assume this doesn't change during server lifetime)
			m_hasFrameworkFolders = ((ServiceManager.getService("FLD_BROWSE") != null));
			m_hasFolders_g   = ((ServiceManager.getService("COLLECTION_SEARCH_CONTENT") != null));
		}
		return CONTINUE;
	}

	protected void validateCheckinData(Workspace ws, DataBinder binder, Service service)
	{
		// Every failure, including the ServiceException from the extractor, is only traced here,
		// so the checkin goes on without email metadata instead of failing.
		try
		{
			Properties extractionInfo = loadExtractionInfo();
			if (extractionInfo != null)
			{
				// check file type and decide on where to continue the filter
				String primaryFile = binder.getLocal("primaryFile");
				String primaryFilePath = binder.getLocal("primaryFile:path");

				if (primaryFile != null && primaryFilePath != null)
				{
					// The extension is lowercased because loadExtractionInfo stores its keys in
					// lowercase. For example, "Note.MSG" looks up "msg".
					String ext = FileUtils.getExtension(primaryFile).toLowerCase();
					if (ext != null)
					{
						String extractorClass = extractionInfo.getProperty(ext);
						// A missing or empty class for the extension means the file is not an
						// email type, and the binder is left unchanged.
						if (extractorClass != null && extractorClass.length() != 0)
						{
							populateMetadataFields(ws, extractorClass, primaryFilePath, binder, service);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			EvdaTecUtils.dumpException(STR_EMAIL_METADATA_TRACE_SECTION, e);
		}
	}

	protected Properties loadExtractionInfo()
	{
		if (m_extractionInfo == null)
		{
			synchronized (m_syncObject)
			{
				try
				{
					// The map is filled in a local object and assigned to the shared field only
					// after every row has been read.
					Properties extractionInfo = new Properties();

					ResultSet rs = SharedObjects.getTable("EvdaTecExtractionInfo");
					if (rs != null && !rs.isEmpty())				
					{
						if(rs.first())
						{
							// Both columns are required. If one is missing, the lookup throws and
							// the catch below leaves the cache null.
							int iExt = ResultSetUtils.getIndexMustExist(rs, "Extension");
							int iClass = ResultSetUtils.getIndexMustExist(rs, "Class");
							
							rs.first();
							while (rs.isRowPresent())
							{
								String ext   = rs.getStringValue(iExt);
								String theClass = rs.getStringValue(iClass);
								// Rows with an empty extension or an empty class are skipped
								// rather than cached.
								if (ext != null && ext.length() != 0 &&
									theClass != null && theClass.length() != 0)
								{
									extractionInfo.setProperty(ext.toLowerCase(), theClass);
								}
	
								rs.next();
							}
						
							m_extractionInfo = extractionInfo;
						}
					}
				}
				catch (Exception e)
				{
					EvdaTecUtils.dumpException(STR_EMAIL_METADATA_TRACE_SECTION, e);
				}
			}
		}
		
		return m_extractionInfo;
	}

	protected void populateMetadataFields(Workspace ws, String extractorClass, String primaryFilePath, DataBinder binder, Service service) throws ServiceException, DataException
	{
		// Runs the extractor, exposes its properties, fills empty fields, then adjusts the title
		// and the file name, with a filter hook before and after.
		Properties msgProps = new Properties();
		extractMessageProperties(extractorClass, primaryFilePath, msgProps);		
		// The cached object is the same Properties instance used below, so any
		// evdaTecPrePopulate filter can add, change or remove entries before they reach the
		// binder.
		service.setCachedObject("evdaTecProperties", msgProps);
		PluginFilters.filter("evdaTecPrePopulate", ws, binder, service);
		
		// Both decisions are made before the copy loop because each one compares the current
		// dDocTitle with the file name. Copying first could fill dDocTitle from msgProps and
		// change the outcome.
		boolean bSetMetadataDocTitle = shouldSetMetadataDocTitle(binder);
		boolean bRenamePrimaryFile = shouldRenamePrimaryFile(binder);
		
		Enumeration enumer = msgProps.keys();
		while (enumer.hasMoreElements())
		{
			String field = (String)enumer.nextElement();
			String value = msgProps.getProperty(field);

			// Assign msg properties to metadata fields, but
			// don't do it if metadata property is already set

			String existingValue = binder.getLocal(field);
			// A value already in the binder, for example one the user typed, wins over the
			// extracted one. Only null or empty fields are filled.
			if (existingValue != null && existingValue.length() != 0)
			{
				continue;
			}
			binder.putLocal(field, value);
		}
		
		if (bSetMetadataDocTitle)
		{
			// This runs after the copy loop and replaces dDocTitle even when the loop or the user
			// already set it.
			setMetadataDocTitle(msgProps, binder);
		}
		
		if (bRenamePrimaryFile)
		{
			// The rename runs after the title step, so renaming based on dDocTitle uses the
			// subject-based title when one was just set.
			renamePrimaryFile(msgProps,binder,ws,service.getUserData());
		}
		
		PluginFilters.filter("evdaTecPostPopulate", ws, binder, service);
	}

	protected void extractMessageProperties(String extractorClass, String primaryFilePath, Properties msgProps) throws ServiceException
	{
		try
		{
			// ClassHelper loads the class by name and calls methods on it by name. "initialize"
			// takes no arguments, then "extractMetadata" receives the file path and fills msgProps
			// in place.
			ClassHelper helper = new ClassHelper();

			helper.init(extractorClass);
			helper.invoke("initialize");
			Object[] params = { primaryFilePath, msgProps };
			helper.invoke("extractMetadata", params);
			
			if (EvdaTecUtils.isVerboseTracing(STR_EMAIL_METADATA_TRACE_SECTION))
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Extracted Properties:");
				Enumeration enumer = msgProps.keys();
				while (enumer.hasMoreElements())
				{
					String key = (String)enumer.nextElement();
					String val = msgProps.getProperty(key);
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, key + "=" + val);
				}
			}
		}
		catch (Exception e)
		{
			EvdaTecUtils.dumpException(STR_EMAIL_METADATA_TRACE_SECTION, e);
			// Any reflection or extraction failure is rethrown as a ServiceException.
			// validateCheckinData catches it and traces it.
			throw new ServiceException(e);
		}
	}
	
	protected boolean shouldSetMetadataDocTitle(DataBinder binder)
	{
		// EvdaTecAlwaysSetTitle (default false) forces the title. The conditional check
		// below can only turn the result on, never off.
		boolean bSetTitle = SharedObjects.getEnvValueAsBoolean("EvdaTecAlwaysSetTitle", false);
		
		boolean bConditionalSetTitle = SharedObjects.getEnvValueAsBoolean("EvdaTecSetTitleIfMessageId", true);
		if (bConditionalSetTitle)
		{
			String primaryFile = binder.getLocal("primaryFile");
			String strBaseName = getFileName(primaryFile);
			String strFileNameOnly = removeFileExtension(strBaseName);
			String dDocTitle;
			
			// If the message title doesn't already exist,
			// or matches the message filename,
			// then set the title to the email subject as for a new document.

			dDocTitle = binder.getLocal("dDocTitle");
			// The title counts as unset when it is empty or equals the file name, ignoring case,
			// with or without the extension. For example, with primaryFile "/up/Re_Budget.msg" and
			// dDocTitle "re_budget", the title is replaced.
			if (dDocTitle == null || dDocTitle.length() == 0 ||
				dDocTitle.equalsIgnoreCase(strFileNameOnly) ||
				dDocTitle.equalsIgnoreCase(strBaseName))
			{
				bSetTitle = true;
			}
			else
			{
			    EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Email dDocTitle (" + dDocTitle + ") does not match filename (" + strFileNameOnly + ")");
			}
		}
		else
		{
			EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Not setting dDocTitle to email subject because of config");
		}
		
		return bSetTitle;
	}
	
	protected void setMetadataDocTitle(Properties msgProps, DataBinder binder)
	{
		// Title is based on the email subject
		
		String xEmailSubject = msgProps.getProperty("xEmailSubjectForDocTitle");
		if (xEmailSubject != null && xEmailSubject.length() != 0)
		{
			EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Setting dDocTitle to email subject: " + xEmailSubject);
			binder.putLocal("dDocTitle", xEmailSubject);
		}
		else
		{
			EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Not setting dDocTitle to email subject because of empty subject");
		}
	}
	
	protected boolean shouldRenamePrimaryFile(DataBinder binder)
	{
		// The order of checks is: a client flag of "1" forces the rename; any other flag value
		// blocks it only when DISEMMForceRenameFileBypassAllowed is set; otherwise the config
		// variables decide.
		boolean bSetName = false; 
		
		// DISEMMForceRenameFile forces a rename of the primary file.
		// It can be ON ("1"), OFF (any other value), or unset. This flag can be set by a client.
		// When it is set to ON, the rename of primary file takes place
		// regardless of the config variables.

		String opForce = binder.getLocal("DISEMMForceRenameFile");
		if (opForce != null && opForce.equals("1"))
		{
		    EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Message rename forced ON by client flag");
			bSetName = true;
		}
		else if (opForce != null && !opForce.equals("1") && SharedObjects.getEnvValueAsBoolean("DISEMMForceRenameFileBypassAllowed", false))
		{
		    EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Message rename forced OFF by client flag and DISEMMForceRenameFileBypassAllowed is true.");
		}
		else
		{
		    boolean bAlwaysRenameFile = SharedObjects.getEnvValueAsBoolean("EvdaTecAlwaysRenameFile", false);
		    if (bAlwaysRenameFile)
		    {
			// Rename regardless
			
			EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Message rename forced by EvdaTecAlwaysRenameFile config");
			bSetName = true;
		    }
		    else
		    {
			// EvdaTecRenameFileIfMessageId defaults to true. It uses the same "title unset
			// or equal to the file name" test as shouldSetMetadataDocTitle.
			boolean bConditionalRenameFile = SharedObjects.getEnvValueAsBoolean("EvdaTecRenameFileIfMessageId", true);
			if (bConditionalRenameFile)
			{
				String primaryFile = binder.getLocal("primaryFile");
				String strBaseName = getFileName(primaryFile);
				String strFileNameOnly = removeFileExtension(strBaseName);
				String dDocTitle;
				
				// If the message title doesn't already exist,
				// or matches the message filename,
				// then rename the file as for a new document.

				dDocTitle = binder.getLocal("dDocTitle");
				if (dDocTitle == null || dDocTitle.length() == 0 ||
					dDocTitle.equalsIgnoreCase(strFileNameOnly) ||
					dDocTitle.equalsIgnoreCase(strBaseName))
				{
					bSetName = true;
				}
				else
				{
				    EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Email dDocTitle (" + dDocTitle + ") does not match filename (" + strFileNameOnly + ")");
				}
			}
			else
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Not setting primary file to email subject because of config");
			}
		    }
		}
		
		return bSetName;
	}
	
	protected void renamePrimaryFile(Properties msgProps, DataBinder binder, Workspace ws, UserData ud)
	{
		// Title is based on the email subject
		String xEmailSubject = msgProps.getProperty("xEmailSubjectForDocTitle");
		// The subject is the default base. The client flag may replace it with dDocTitle or with
		// another binder variable.
		String strBase = xEmailSubject;
		
		String isNew = binder.getLocal("isNew");
		// Only new checkins (isNew "1") get a subject-based name. Revisions take the existing
		// item's original name in the else branch.
		if (isNew != null && isNew.equals("1"))
		{
			// New checkin
			
			String opForce = binder.getLocal("DISEMMForceRenameFile");
			if (opForce != null && opForce.equals("1"))
			{
				// Client flag is set to force renaming the primary file.
				// Determine the title used for renaming.
				// Default: dDocTitle
				// Optional: specific binder variable,
				//           subject
						
				// DISEMMUseTitle can be "", subject, or the name of a binder variable
				// whose value the file is renamed after.
				
				String strUseTitle = binder.getLocal("DISEMMUseTitle");
				if (strUseTitle == null || strUseTitle.length() == 0)
				{
					// Default: dDocTitle
					
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Rename file is based on dDocTitle (by default)");
					strBase = binder.getLocal("dDocTitle");
				}
				else if (strUseTitle.equalsIgnoreCase("subject"))
				{
					// By request
					
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Rename file is based on email subject (by request)");
				}
				else
				{
					// Rename file based on binder variable strUseTitle
					
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Rename file is based on binder variable '" + strUseTitle + "'");
					// DISEMMUseTitle holds the name of a binder variable. If that variable is
					// unset, strBase becomes null and no rename happens.
					strBase = binder.getLocal(strUseTitle);
				}
			}
			else
			{
				// Use default: Email Subject
				
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Rename file is based on email subject (by default)");
			}
			
			// If there is no subject to use as a base name for the file name, get out.
			
			if (strBase != null && strBase.length() != 0)
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Attempting to rename primary file based on " + strBase);
				
				// rename to <Email Subject>.<extension>
				
				int maxPathLen = 250;
				String newName;
				String primaryFile = binder.getLocal("primaryFile");
				// The extension is kept from the uploaded file name.
				String strExtension = FileUtils.getExtension(primaryFile);

				// Clean up specific Windows file name reserved characters from the base name
				strBase = strBase.replaceAll("[\\\\/:*?\"<>|]", " ");
			
				// Remove additional characters set via config variable 
				// EvdaTecRemoveSpecialCharacters
				// and remove tabulations as the resulting filename is not accepted
			
				String strRemoveAdditionalChars = SharedObjects.getEnvironmentValue("EvdaTecRemoveSpecialCharacters");
				if (strRemoveAdditionalChars != null && strRemoveAdditionalChars.length() != 0)
				{
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Remove additional characters set via config variable " +
										   strRemoveAdditionalChars + " From " + strBase);
					// The config value is used as a regular expression in replaceAll, so
					// characters such as "." or "[" must be escaped to match literally.
					strBase = strBase.replaceAll(strRemoveAdditionalChars, " ");
				}
				
				strBase = strBase.replaceAll("\t", " ");

				// Get rid of leading and trailing spaces
				
				strBase = strBase.trim();

				// Set the new primary file name
			
				newName = strBase + "." + strExtension;
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Updated primary file name to " + newName);
				
				// If the name is too long, let's try to shorten
				
				if (newName.length() > maxPathLen)
				{
					int newLen = maxPathLen - (strExtension.length() + 1);
					strBase = strBase.substring(0, newLen);
					newName = strBase + "." + strExtension;
				}
				
				// If neither folder service was detected at startup, nothing is written back and
				// primaryFile keeps its uploaded name.
				if (m_hasFrameworkFolders)
				{
					computeNewNameFrameworkFolders(newName,strBase,strExtension,maxPathLen,binder,ws,ud);
				}
				else if (m_hasFolders_g)
				{
					computeNewNameFolder_g(newName,strBase,strExtension,maxPathLen,binder,ws,ud);
				}
			}
			else
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Not setting primaryfile to email subject because of empty subject");
			}
		}
		else
		{
			try
			{
				//Get dOriginalName
				String dDocName = binder.getLocal("dDocName");
				// A separate binder runs the lookup in-process, so the checkin binder is not
				// affected by the nested service's output.
				DataBinder db = new DataBinder();
				db.putLocal("IdcService", "DOC_INFO_BY_NAME");
				db.putLocal("dDocName", dDocName);

				executeService(db, ws, ud, false);

				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "DOC_INFO_BY_NAME binder:"+db.toString());
				
				ResultSet rs = db.getResultSet("DOC_INFO");
				if (rs != null && !rs.isEmpty())
				{				
					if(rs.first())
					{
						int idIndex = ResultSetUtils.getIndexMustExist(rs, "dOriginalName");
						String dOriginalName = rs.getStringValue(idIndex);
						// The revision keeps the original name of the existing item from the first
						// DOC_INFO row.
						binder.putLocal("primaryFile", dOriginalName);
						EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file set to original name " + dOriginalName);			
					}
				}

			}			
			catch (ServiceException se )
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to service exception (no DOC_INFO)");
			}
			catch (DataException se )
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to data exception (no dOriginalName)");
			}	
		}
	}
	
	protected boolean computeNewNameFrameworkFolders(String newName, 
								String strBase, String strExtension, int maxPathLen,
								DataBinder binder, Workspace ws, UserData ud)
	{
		// The target folder comes from fFolderGUID, or from fParentGUID when that is empty. With
		// neither, the method returns false without changing the binder.
		String fFolderGUID = binder.getLocal("fFolderGUID");
		
		// Did the folder plugin set the folder GUID ? 
		if (fFolderGUID == null || (fFolderGUID.length() == 0))
		{
			fFolderGUID = binder.getLocal("fParentGUID");
			
			if (fFolderGUID == null || (fFolderGUID.length() == 0))
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "computeNewNameFrameworkFolders no fParentGUID");
				return false;
			}
		}
		
		// Search the child files whose names contain the requested name base,
		// but only filter by name if the base name is short enough.
		// Using the 'substring' search has the nice side effect to forcing the like
		// statement on the search to: <name> like "%blah%"
		
		String filesFilterQuery = null;
		// The filter is used only for bases shorter than 237 characters. Longer bases send no
		// filter, so every child file of the folder is listed.
		if (strBase.length() < 237)
		{
			// The value is quoted with backticks, so backticks inside the base are escaped with a
			// backslash. A substring match also returns "base(n).ext" variants, which the
			// collision loop needs to see.
			filesFilterQuery = "fFileName<substring>`" + strBase.replace("`", "\\`") + "`";
		}
		
		ArrayList<String> names = new ArrayList<String>();
		
		boolean bDone = false;
		int firstFile = 0; // Get files in groups of 50 files
		int runningChildFilesCount = 0; // How many child files did we examine so far
		int TotalChildFilesCount = 0; // The real total count of child files in folder (that matched the filter)
		int fldBrowseCount = 0; // How many times did we call FLD_BROWSE to get the list of child files
		// The above value is used to avoid looping in FLD_BROWSE
		// Eventually the next iteration will return no data,
		// and we will get out of this loop
		int loopLimit = 20000; // This the max # of times we call FLD_BROWSE
		
		// The folder is read 50 rows at a time, starting at fileStartRow, until the service, the
		// counts, the call limit or an empty page says to stop.
		while (!bDone)
		{
			DataBinder db = new DataBinder();
			db.putLocal("IdcService", "FLD_BROWSE");
			db.putLocal("fFolderGUID", fFolderGUID);
			db.putLocal("fileCount", "50");
			db.putLocal("fileStartRow", Integer.toString(firstFile));
			if (filesFilterQuery != null)
			{
				db.putLocal("filesFilterQuery", filesFilterQuery);
			}

			fldBrowseCount++;
			try
			{
				executeService(db, ws, ud, false);
			}
			catch (ServiceException e)
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to service exception");
				EvdaTecUtils.dumpException(STR_EMAIL_METADATA_TRACE_SECTION, e);
				return false;
			}
			
			// Is there more data to be processed?
			String strHasMoreChildFiles = db.getLocal("hasMoreChildFiles");
			// Only the explicit value "0" ends the loop here. A missing flag leaves the decision
			// to the checks below.
			if ((strHasMoreChildFiles != null) && strHasMoreChildFiles.equals("0"))
			{
				bDone = true;
			}
			
			// What is the total count of files to be examined
			if (fldBrowseCount == 1) // Do we have the total count yet?
			{
				String strTotalChildFilesCount = db.getLocal("TotalChildFilesCount");
				if (strTotalChildFilesCount != null && !strTotalChildFilesCount.isEmpty())
				{
					TotalChildFilesCount = Integer.parseInt(strTotalChildFilesCount);
				}	
			}
			
			// Track how many files were matched and examined so far
			String strNumFiles = db.getLocal("numFiles");
			if (strNumFiles != null && !strNumFiles.isEmpty())
			{
				int numFiles = Integer.parseInt(strNumFiles);
				runningChildFilesCount += numFiles;
			}

			// Check if we have matched and examined all files already
			if (runningChildFilesCount >= TotalChildFilesCount)
			{
				bDone = true;
			}
			
			// Make sure we stop processing at some point
			if (fldBrowseCount > loopLimit)
			{
				bDone = true;
			}
			
			// Process data
			ResultSet rs = db.getResultSet("ChildFiles");
			if (rs != null && !rs.isEmpty())				
			{
				try
				{
					int idIndex = ResultSetUtils.getIndexMustExist(rs, "fDisplayName");

					rs.first();
					
					int numAdded = 0;
					while (rs.isRowPresent())
					{
						String value = rs.getStringValue(idIndex);
						names.add(value);
						numAdded++;
						rs.next();
					}
					
					// If no name was added, we need to get out of here
					if (numAdded == 0)
					{
						bDone = true;
					}
				}
				catch (DataException e)
				{
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to data exception");
					EvdaTecUtils.dumpException(STR_EMAIL_METADATA_TRACE_SECTION, e);
					return false;
				}
			}
			else
			{
				bDone = true;
			}
			
			// This moves the start row to the next page of 50.
			firstFile += 50;
		}
		
		// Now we have the names of all matches files, we need to see if 'newName' is present
		boolean bCollision = true;
		int renameIndex = 1;
		String lastNewName = "";
		// The loop also stops when a pass leaves newName unchanged, which prevents an endless
		// loop.
		while (bCollision && !newName.equals(lastNewName))
		{
			lastNewName = newName;
			boolean bFound = false;
			int nameIndex = 0;
			while (!bFound && nameIndex < names.size())
			{
				String name = names.get(nameIndex);
				if (name.compareToIgnoreCase(newName) == 0)
				{
					bFound = true;
					
					// newName exists. Let's compute a new name by appending (<#>) to it
					String newExtension = "(" + renameIndex + ")." + strExtension;
					newName = strBase + newExtension;
					
					// Again, if the new name appears too long, let's try to shorten it
					if (newName.length() > maxPathLen)
					{
						// The suffix "(n)." plus the extension is kept whole, and only the base is
						// cut so the name fits maxPathLen.
						int newLen = maxPathLen - (newExtension.length());
						
						// Shorten the new name base;
						if (newLen > 0 && newLen < strBase.length())
						{
							strBase = strBase.substring(0, newLen);
							newName = strBase + newExtension;
						}
					}
					
					renameIndex++;
				}
				
				nameIndex++;
			}
			
			// If parsed all file names and nothing was found, then we found our new name
			if (!bFound) 
			{
				bCollision = false;
			}
		}
		
		// Set the names into the binder
		binder.putLocal("primaryFile", newName);
		binder.putLocal("fDisplayName", newName);
		binder.putLocal("fFileName", newName);
		binder.putLocal("fPublishedFileName", newName);
		EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: primaryFile=fDisplayName=fFileName=fPublishedFileName='" + newName + "'");		
		return true;	
	}
	

	// computeNewNameFolder_g gets the list of items already in the target collection
	// and appends (<#>) to the new name until it no longer collides with one of them.
	// The resulting name is set as the primary file.
	protected void computeNewNameFolder_g(String newName, 
								String strBase, String strExtension, int maxPathLen,
								DataBinder binder, Workspace ws, UserData ud)
	{
		String strCollectionID = binder.getLocal("xCollectionID");
		// An xCollectionID of exactly "0" counts as no collection.
		boolean hasCollectionID = ((strCollectionID != null) && (strCollectionID.length() != 0) && !strCollectionID.matches("0"));
		
		// try to get the collection path from either dCollectionPath or xCollectionIDPath
		
		EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: xCollectionID=" + strCollectionID);
		String strCollectionPath = binder.getLocal("dCollectionPath");
		if ((strCollectionPath == null) || (strCollectionPath.length() == 0))
		{
			strCollectionPath = binder.getLocal("xCollectionIDPath");
		}
		EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: xCollectionIDPath=" + strCollectionPath);
		
		boolean hasCollectionPath = ((strCollectionPath != null) && (strCollectionPath.length() != 0));
		if (!hasCollectionID && !hasCollectionPath)
		{
			if (!hasCollectionPath)
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: No dCollectionPath and no xCollectionIDPath");
			}
			if (!hasCollectionID)
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: No xCollectionID");
			}
		}
		else
		{
			try
			{
				DataBinder db = new DataBinder();
				// The ID is preferred. The path, taken from dCollectionPath or else
				// xCollectionIDPath, is sent only when there is no ID.
				if (hasCollectionID)
				{
					db.putLocal("xCollectionID", strCollectionID);
				}
				else if (hasCollectionPath)
				{
					db.putLocal("dCollectionPath", strCollectionPath);
					db.putLocal("hasCollectionPath", "true");
				}
				// COLLECTION_SEARCH_CONTENT runs in-process with the checkin user, and its
				// "content" rows give the dOriginalName values that are compared.
				db.putLocal("current", "true");
				db.putLocal("IdcService", "COLLECTION_SEARCH_CONTENT");

				executeService(db, ws, ud, false);

				ResultSet rs = db.getResultSet("content");
				if (rs != null && !rs.isEmpty() && rs.first())
				{
					int idIndex = ResultSetUtils.getIndexMustExist(rs, "dOriginalName");
					rs.first();

					int renameIndex = 1;
					boolean bCollision = true;
					String lastNewName = null;
					while (bCollision && !newName.equals(lastNewName))
					{
						lastNewName = newName;
						bCollision = false;
						// The result set is rewound on each pass, so a changed name is checked
						// again against every row.
						rs.first();
					
						while (!bCollision && rs.isRowPresent())
						{
							String value = rs.getStringValue(idIndex);
							if (value.compareToIgnoreCase(newName) == 0)
							{
								bCollision = true;
							
								// Name exists. Let's compute a new name by appending (<#>) to it
								String newExtension = "(" + renameIndex + ")." + strExtension;
								newName = strBase + newExtension;
							
								// Again, if the new name is too long, let's try to shorten it
								if (newName.length() > maxPathLen)
								{
									int newLen = maxPathLen - (newExtension.length());
								
									// Shorten the new name base;
									if (newLen > 0 && newLen < strBase.length())
									{
										strBase = strBase.substring(0, newLen);
										newName = strBase + newExtension;
									}
								}
								
								renameIndex++;
							}
						
							rs.next();
						}
					}
				}
				else
				{
					EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "renamePrimaryFile: Collection is empty");
				}
			}
			catch (ServiceException se )
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to service exception");
			}
			catch (DataException de )
			{
				EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file rename failed due to data exception");
			}
		}		

		// Have a new name
		binder.putLocal("primaryFile", newName);
		EvdaTecUtils.trace(STR_EMAIL_METADATA_TRACE_SECTION, "Primary file set to " + newName);
	}
	
	private static void executeService(DataBinder dataBinder, Workspace ws, UserData userData, boolean bTraceException) throws ServiceException
	{
		// The service to run is named by the binder's IdcService value. Its results are written
		// into the same binder, where callers read them.
		String serviceName = dataBinder.getLocal("IdcService");
		Service colservice = null;

		Service service = null;
		try
		{
			ServiceData serviceData = ServiceManager.getService(serviceName);

			colservice = ServiceManager.createService(serviceData.m_classID, ws, null, dataBinder, serviceData);
			colservice.setSendFlags(true, true);

			colservice.initDelegatedObjects();
			// The user is set before globalSecurityCheck, so the nested call is checked against
			// the checkin user's rights.
			colservice.setUserData(userData);

			colservice.globalSecurityCheck();

			// The pre, do and post action steps run in this order, as a normal request would.
			colservice.preActions();
			colservice.doActions();
			colservice.postActions();
		}
		catch (Exception e)
		{
			if (bTraceException)
			{
				e.printStackTrace();
			}
			// Any failure in lookup, creation, the security check or the actions is rethrown as a
			// ServiceException that carries only the message. All callers in this class pass
			// false, so no stack trace is printed.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			if (colservice != null)
			{
				colservice.cleanUp(true);
			}
		}
	}

	/**
	 * FileUtils.fileSlashes and getName reduce a path to its final segment. For example,
	 * "/up/a/Re.msg" gives "Re.msg".
	 */
	public static String getFileName(String path)
	{
		String name = FileUtils.fileSlashes(path);
		name = FileUtils.getName(name);
		
		return name;
	}
	
	public static String removeFileExtension(String name)
	{
		String baseName = name;
		
		// Everything before the last occurrence of character code 46 is kept. If that character is
		// absent, the name is returned unchanged.
		int index = name.lastIndexOf(46);
		if (index >= 0)
		{
			baseName = baseName.substring(0, index);
		}
		
		return baseName;
	}
	
	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release descriptor string, and the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 168820 $";
	}
}
