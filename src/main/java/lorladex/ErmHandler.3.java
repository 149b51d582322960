/*
 * Service handler methods for external sources and their items. They copy a named source's row,
 * custom metadata definitions and option lists from shared tables into the request binder, copy
 * mapped external field values into local fields with optional length trimming, check custom
 * rights, build external item IDs and record step timings. The source comes from the local value
 * dSource, which getExternalSourceInfo defaults to Physical and checks for existence and activity;
 * its row values become externalSource: locals that later steps such as generateExternalItemID
 * read. A separate log helper keeps a shared table from log IDs to directory names and rewrites a
 * directory's HTML index page.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.LogDirInfo;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.ServiceHandler;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The suppression covers the raw Vector, Map, HashMap and Enumeration types used throughout the
 * class.
 */
@SuppressWarnings("unchecked")
public class ErmHandler extends ServiceHandler
{
	/**
	 * Returns the directory name for a log ID from the shared ExternalLogDirectoryMap table. On a
	 * miss it adds a row whose name is the ID encoded by StringUtils.encodeUrlStyle with '$' as
	 * the escape character, and flags the directory as new.
	 */
	public String getDirectoryNameForLogs(String logID, DataBinder binder) throws DataException, ServiceException
	{
		// Get resultset
		DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalLogDirectoryMap");
		// Get field descriptors
		String[] keys = {"logID", "logDirName"};
		// fi[0] and fi[1] follow the order of keys, so fi[0] is the logID column and fi[1] the
		// logDirName column.
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);

		// Attempt to find log ID in table
		String dir = "";
		// An exact match on logID returns the stored name, so an ID already in the table always
		// maps to the same directory.
		Vector row = drset.findRow(fi[0].m_index, logID);
		if (row != null)
		{
			return (String)row.elementAt(fi[1].m_index);
		}

		// Need to create a new directory
		dir = StringUtils.encodeUrlStyle(logID, '$', true);	
		
		// Fill
		Vector newRow = new Vector();
		// Values are added in the same order as the keys array, logID first and then logDirName,
		// to line up with the table's columns.
		newRow.add(logID);
		newRow.add(dir);
		drset.addRow(newRow);
		
		// Add it to list of log dir names
		addLogFileForLogID(logID, dir);
		// The flag goes into the handler's own binder m_binder, while the updated table goes into
		// the binder passed in; these may be different objects.
		m_binder.putLocal("isNewLogDir", "1");

		// Add table to binder
		binder.addResultSet("ExternalLogDirectoryMap", drset);

		return dir;
	}

	/**
	 * Writes the whole page to temp.htm in the log directory, copies it over the index page and
	 * then deletes the temp file, so the index page is replaced only once the new content is
	 * complete.
	 */
	public void updateLogsIndexFile(LogDirInfo logDirInfo, DataResultSet newLogFileRS) throws ServiceException
	{
		// Begin page creation
		try
		{
			String tempfile = "temp.htm";

			Writer dataOut = FileUtils.openDataWriter(logDirInfo.m_dir, tempfile, FileUtils.m_javaSystemEncoding);

			String linkHeader = generateLinkPageHeader(logDirInfo);
			dataOut.write(linkHeader);

			// Add links page entries for each log file
			int numOfFiles = newLogFileRS.getNumRows();
			// The loop reads the current row before calling next, so newLogFileRS must already be
			// positioned on its first row when passed in.
			for (int i = 0; i < numOfFiles; ++i)
			{
				String name = ResultSetUtils.getValue(newLogFileRS, "filename");
				// The date column holds ODBC-format text; parseODBC turns it into a Date so it can
				// be localized for display.
				Date date = LocaleUtils.parseODBC(ResultSetUtils.getValue(newLogFileRS, "date"));
				String linkItem = generateLinkPageEntry(name, date);
				dataOut.write(linkItem);
				newLogFileRS.next();
			}

			// Closes the table, body and html elements that the header left open.
			dataOut.write("</table></body></html>");
			dataOut.close();

			// Overwrite the existing file
			String to = logDirInfo.m_dir + logDirInfo.m_indexPage;
			String from = logDirInfo.m_dir + tempfile;
			FileUtils.copyFile(from, to);

			// Delete temp file
			File temp = new File(from);
			if (temp.exists())
			{
				temp.delete();
			}
		}
		catch (IOException e)
		{
			// Any IOException from opening, writing, closing or copying is reported as a
			// ServiceException that names the source header.
			String errmsg = LocaleResources.getString("wwCannotCreateLogFileForSource", null, logDirInfo.m_header);
			throw new ServiceException(errmsg);
		}
	}

	protected String generateLinkPageHeader(LogDirInfo logDirInfo)
	{
		// The title and the centered h3 both use csLogHeaderDesc with the source header as its
		// argument. The table and its first row are left open so that entries can follow.
		String logLinkHeader = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n<html><head>\n" + getMetaTag() + "\n<title>" +
			LocaleResources.getString("csLogHeaderDesc", null, logDirInfo.m_header) + "</title>\n<script>var isUserPage = false;</script></head><body>\n<table width = 100%><tr><td><h3 align=center><strong>\n" +
			LocaleResources.getString("csLogHeaderDesc", null, logDirInfo.m_header) + "</strong></h3>\n";

		return logLinkHeader;
	}

	protected String generateLinkPageEntry(String name, Date date)
	{
		String dateStr = LocaleResources.localizeDate(date, null);
		// The link target is the bare file name, so it resolves relative to the index page's own
		// directory. The link text is csLogDate with the localized date.
		String linkItem = "<tr><td><a href=\"" + name + "\">" + LocaleResources.getString("csLogDate", null, dateStr) + "</a>\n";
		
		return linkItem;
	}

	protected String getMetaTag()
	{
		// Without an ISO encoding name, no meta tag is emitted and the page header holds an empty
		// string in its place.
		if (FileUtils.m_isoSystemEncoding == null)
		{
			return "";
		}

		String metaTag = LocaleResources.getString("csHtmlMetaTag", null, FileUtils.m_isoSystemEncoding);
		return metaTag;
	}

	/**
	 * The field is static, so it is shared by every handler instance; once cleared,
	 * cacheExternalSources does no further loading while the class stays loaded.
	 */
	public static boolean m_isCacheFirstTime = true;

	public void cacheExternalSources() throws DataException, ServiceException
	{
		Report.trace("erm", "Caching external sources mappings, queries and datasources", null);
		Report.trace("erm.performance", "Cache External Sources - Start", null);

		// Only the first call loads anything. The two start traces above still print on every
		// call, and later calls skip the end trace.
		if(!m_isCacheFirstTime)
		{
			return;
		}
		// The flag is cleared before any loading, so every later call returns here whether or not
		// this load completed.
		m_isCacheFirstTime = false;
		createDynamicExternalQueriesAndDataSources(m_workspace, true);

		DataBinder binder = loadExternalDataBinder();

		// Each result set in the loaded binder is published as a shared table under the same name
		// it has in the binder.
		Map mapList = binder.getResultSets();
		Iterator it = mapList.keySet().iterator();
		while(it.hasNext())
		{
			String rsetName = (String)it.next();
			DataResultSet drset = (DataResultSet) binder.getResultSet(rsetName);
			SharedObjects.putTable(rsetName, drset);
		}

		Report.trace("erm.performance", "Cache External Sources - End", null);
	}

	/**
	 * Fills the request binder for one source: defaults and validates dSource, copies the source
	 * row into externalSource: locals, checks that the source is active, then loads its custom
	 * metadata and, for sources other than Physical, its field map.
	 */
	public void getExternalSourceInfo() throws DataException, ServiceException
	{
		Report.trace("erm", "Retrieve external source information", null);
                Report.trace("erm.performance", "Retrieve external source information - Start", null);

	    String sourceName = m_binder.getLocal("dSource");
		if (sourceName == null)
		{
			// If no source has been specified, it is defaulted to the value 'Physical'.
			sourceName = "Physical";
			m_binder.putLocal("dSource", sourceName);
		}
		boolean isExternalDefault = false;
		// Physical requests set the IsExternalDefault condition and fail unless
		// IsEvvoTiaInstalled is true.
		if (sourceName.equals("Physical"))
	        {
			// We have a request from the physical record manager.
	           isExternalDefault = true;
	           m_service.setConditionVar("IsExternalDefault", true);

			// Make sure the physical content manager is installed.
			boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", true);
			if (!isPcmInstalled)
			{
				throw new ServiceException(LocaleResources.getString("csErmPCMNotInstalled", m_service));
			}
        	}

		// Retrieve the source information from the shared object.
		DataResultSet sourceSet = (DataResultSet)SharedObjects.getTable("ExternalSource");
		if(sourceSet == null)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceTableNotExist", null, "ExternalSource"));
		}

		// getIndexMustExist requires a sourceName column in the ExternalSource table.
		int sourceIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");

		// Check to make sure the source actually exists.
		if(sourceSet.findRow(sourceIndex, sourceName) == null)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, sourceName));
        }

		// Insert the properties from external sources as local data.
		Properties sourceProps = sourceSet.getCurrentRowProps();
		Enumeration en = sourceProps.keys();
		while(en.hasMoreElements())
		{
			String fieldName = (String)en.nextElement();
			String fieldValue = (String)sourceProps.getProperty(fieldName);
			// Each column becomes a local value named externalSource:<column>; for example, column
			// sourceID becomes externalSource:sourceID, which generateExternalItemID parses.
			String fieldKey = "externalSource:" + fieldName;
			m_binder.putLocal(fieldKey, fieldValue);
		}

		// Now verify that this external source is active.
		boolean isActive = StringUtils.convertToBool((String)sourceProps.getProperty("isActive"), false);
		if(!isActive && !isExternalDefault)
        {
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotActive", null, sourceName));
		}

		// Passing null selects the default binder name CustomMetaDefinition.
		cacheExternalSourceCustomMetaValues(sourceName, null);

		// Physical skips the map, so its fields keep their own values, hidden flags and captions.
		if(!isExternalDefault)
        {
			cacheExternalSourceMapValues(sourceName);
        }
                
                Report.trace("erm.performance", "Retrieve external source information - End", null);
	}

	/**
	 * Cache values for external source custom meta fields from shared objects into
	 * databinder
	 * @param sourceName
	 * @param customCacheName
	 * @throws DataException
	 */
	public void cacheExternalSourceCustomMetaValues(String sourceName,
			String customCacheName) throws DataException {
		Report.trace("erm", "Loading external source custom meta values", null);
		Report.trace("erm.performance", "Loading external source custom meta values - Start", null);

		String metaSetName = null;

		// The table name is the source name plus CustomMetaDefinition; for example, source Archive
		// reads ArchiveCustomMetaDefinition. A missing table returns without adding anything to
		// the binder.
		metaSetName = sourceName;
		metaSetName += "CustomMetaDefinition";
		DataResultSet metaSet = (DataResultSet) SharedObjects
				.getTable(metaSetName);
		if (metaSet == null) {
			return;
		}
		if (customCacheName == null) {
			customCacheName = "CustomMetaDefinition";
		}
		// The definition table is added under customCacheName, so a caller can keep different
		// sources' definitions under separate names.
		m_binder.addResultSet(customCacheName, metaSet);
		FieldInfo[] fi = ResultSetUtils.createInfoList(metaSet, new String[] {
				"dIsOptionList", "dOptionListKey" }, true);

		// cache the external source option list resultSets
		for (metaSet.first(); metaSet.isRowPresent(); metaSet.next()) {
			boolean isOptionList = StringUtils.convertToBool(metaSet
					.getStringValue(fi[0].m_index), false);
			if (isOptionList) {
				String optionListKey = metaSet.getStringValue(fi[1].m_index);
				DataResultSet optionListSet = (DataResultSet) SharedObjects
						.getTable(optionListKey);
				if (optionListSet != null) {
					m_binder.addResultSet(optionListKey, optionListSet);
				}
			}
		}
                Report.trace("erm.performance", "Loading external source custom meta values - End", null);
	}

	/**
	 * Batch counterpart of getExternalSourceInfo. It has no Physical default, every source must be
	 * active, failures are DataException, and mapped fields are only copied and are not unhidden
	 * or captioned. Its own elapsed time is then recorded.
	 */
	public void getExternalSourceBatchInfo() throws DataException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		
	    String sourceName = m_binder.getLocal("dSource");
		// Retrieve the source information from the shared object.
		DataResultSet sourceSet = (DataResultSet)SharedObjects.getTable("ExternalSource");
		if(sourceSet == null)
		{
			throw new DataException(LocaleResources.getString("csErmExternalSourceTableNotExist", null, "ExternalSource"));
		}

		int sourceIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");

		// Check to make sure the source actually exists.
		if(sourceSet.findRow(sourceIndex, sourceName) == null)
        {
			throw new DataException(LocaleResources.getString("csErmExternalSourceNotExist", null, sourceName));
        }

		// Insert the properties from external sources as local data.
		Properties sourceProps = sourceSet.getCurrentRowProps();
		Enumeration en = sourceProps.keys();
		while(en.hasMoreElements())
		{
			String fieldName = (String)en.nextElement();
			String fieldValue = (String)sourceProps.getProperty(fieldName);
			String fieldKey = "externalSource:" + fieldName;
			m_binder.putLocal(fieldKey, fieldValue);
		}

		// Now verify that this external source is active.
		boolean isActive = StringUtils.convertToBool((String)sourceProps.getProperty("isActive"), false);
		if(!isActive)
        {
			throw new DataException(LocaleResources.getString("csErmExternalSourceNotActive", null, sourceName));
		}

		convertMappedFields(sourceName);
		cacheExternalSourceCustomMetaValues(sourceName, null);

		timerInterval.stop();
		// The timing is stored only when the service cache holds an itemBatchTaskTimer map, and it
		// replaces any earlier value under the method name.
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			timerHash.put("getExternalSourceBatchInfo", new Long(timerInterval.getInterval()));
		}
	}

/**
 * Convert the values between externally mapped field and the local fields based upon the "Map" table of the external source.
 * @param sourceName
 * @throws DataException
 */
public void convertMappedFields(String sourceName) throws DataException
{
	// Copies mapped values only; hidden flags and captions of local fields are left untouched.
	convertMappedFieldsEx(sourceName, true);
}

	/**
	 * Update external source map fields into local variables, and cache them
	 * @param sourceName
	 * @throws DataException
	 */
	public void cacheExternalSourceMapValues(String sourceName) throws DataException
	{
		// Besides copying mapped values, also shows the mapped local fields and applies the
		// external captions.
		convertMappedFieldsEx(sourceName, false);
	}

	/**
	 * Converts the map fields.  If convertOnly is true, just converts the mapped fields.
	 * If convertOnly is false, also clears the hidden flag and sets the caption of the mapped fields.
	 * @param sourceName
	 * @param convertOnly
	 * @throws DataException
	 */
	public void convertMappedFieldsEx(String sourceName, boolean convertOnly) throws DataException
{
	// Build the map table name based on the source name.
	String mapSetName = sourceName + "Map";
	DataResultSet mapSet = (DataResultSet)SharedObjects.getTable(mapSetName);
	if(mapSet != null)
    {
		// The first four keys give, in order, the local field name, the external field name, the
		// caption and the truncate flag.
		FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, AdapterConstants.m_mapColumnKeys, true);
		
		// Iterate through the map rows and convert the external values to local values.
		for(mapSet.first(); mapSet.isRowPresent(); mapSet.next())
		{
			String fieldName = mapSet.getStringValue(fi[0].m_index);
			String extFieldName = mapSet.getStringValue(fi[1].m_index);
			String extFieldCaption = mapSet.getStringValue(fi[2].m_index);
			String isTruncate = mapSet.getStringValue(fi[3].m_index);
			
			// Rows lacking either name are skipped entirely, including the hidden-flag and caption
			// handling below.
			if (fieldName.equals("") || extFieldName.equals("") )
			{
				continue;
			}
			
			// Set the external value into the local field.
			String fieldValue = m_binder.getLocal(extFieldName);
			if(fieldValue != null)
			{
				// Truncation applies only when the flag is exactly "1".
				if (isTruncate.equals("1"))
				{
					String lengthStr = null;
					
					// first check the items table to get the length
					DataResultSet createTableDetailsRS = (DataResultSet)SharedObjects.getTable("ExternalRetentionManager.ExtItems");
					Vector fieldRow = AdapterUtils.findRowFromDataResultSet(createTableDetailsRS, "dColumnName", fieldName);
					if (fieldRow == null)
					{
						// try the items RM table
						createTableDetailsRS = (DataResultSet)SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
						fieldRow = AdapterUtils.findRowFromDataResultSet(createTableDetailsRS, "dColumnName", fieldName);
						if (fieldRow != null)
						{
							lengthStr = ResultSetUtils.getValue(createTableDetailsRS, "dFieldLength");
						}
					}
					else
					{
						lengthStr = ResultSetUtils.getValue(createTableDetailsRS, "dFieldLength");
					}
					
					if (lengthStr != null)
					{
						try
						{
							// A limit above 5 is cut to 95 percent, rounded down by the int cast:
							// 40 gives 38, and 21 gives 19 from 19.95. A limit of 5 or less is
							// used as is. A non-numeric length leaves the value unchanged.
							int stripLength = Integer.parseInt(lengthStr);
							if (stripLength > 5)
							{
								// Give ourselves some fudge-room
								stripLength = (int)(((double)stripLength)*0.95);
							}
							// A value longer than the limit keeps only its first stripLength
							// characters; shorter values are copied unchanged.
							if (fieldValue.length() > stripLength)
							{
								// Only if we have too long, let's shorten it!
								fieldValue = fieldValue.substring(0, stripLength);
							}
						}
						catch (NumberFormatException e)
						{
							// we won't have a problem since we will just not strip out
						}
					}
				}
				m_binder.putLocal(fieldName, fieldValue);
			}

			// In cache mode the field is shown again by removing <field>:isHidden, and a non-empty
			// caption is stored in <field>:fieldCaption.
			if (!convertOnly)
			{
				// Clear the hidden flag of the local field.
				String hiddenKey = fieldName + ":isHidden";
	
				m_binder.removeLocal(hiddenKey);
	
				// Set the caption of the local field to the corresponding value from the map row.
				if(!extFieldCaption.equals(""))
				{
				String captionKey = fieldName + ":fieldCaption";
				m_binder.putLocal(captionKey, extFieldCaption);
				}
			}
		}
	}
}

	public void hasExternalItemRights() throws DataException, ServiceException
	{
		// The action comes from the first parameter of the current service action; with no
		// parameters, no rights check is made.
		if (m_currentAction.getNumParams() == 0)
		{
			return;
		}

		String action = m_currentAction.getParamAt(0);
		hasExternalItemRightsEx(action);
	}

	public void hasExternalItemRightsEx(String action) throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		// Only a dSource of exactly Physical selects the physical right family; any other source
		// name uses the external family.
		boolean isPhysical = (sourceName.equals("Physical"));

		hasExternalItemRightsEx(action, isPhysical);
	}

	/**
	 * This function verifies that the user has the custom right for the
	 * specified action.  If the user does have the right, then the
	 * execution continues, otherwise an exception is thrown.
	 * @param action
	 * @param isPhysical
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void hasExternalItemRightsEx(String action, boolean isPhysical) throws DataException, ServiceException
	{
		// With isForceLogin true, checkForceLogin runs before any rights lookup.
		boolean isForceLogin = StringUtils.convertToBool(m_binder.getLocal("isForceLogin"), false);
		if (isForceLogin)
			m_service.checkForceLogin();
	
		String right = null;
		if (isPhysical)
		{
			right = "ecm.pcm.physical.";
		}
		else
		{
			right = "ecm.erm.external.";
		}
		// The right is the prefix plus the lowercased action; for example, action Delete on a
		// non-Physical source needs ecm.erm.external.delete.
		right += action.toLowerCase();
		
		// Get current user info.
		UserData userData = m_service.getUserData();
		
		// Determine if user has the appropriate right.
		if(!CustomSecurityRightsData.hasCustomRights(userData, right))
		{
			// The thrown message is encoded with the name of the missing right.
			String errorMsg = LocaleUtils.encodeMessage("csCustomMustHaveRight", null, right);
			throw new ServiceException(errorMsg);
		}
	}

	/**
	 * Sets dID to an external item ID that ends in the three-digit source ID. It either keeps an
	 * imported ID or builds one from a random number, and records the time taken.
	 */
	public void generateExternalItemID() throws DataException, ServiceException
	{
		Report.trace("erm", "Generating external item ID", null);
		Report.trace("erm.performance", "Generating external item ID - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		String sourceName = m_binder.getLocal("dSource");
		String query = sourceName + "QexternalItem";
		String dID = m_binder.getLocal("dID");
		String sourceID = m_binder.getLocal("externalSource:sourceID");

		// The source ID comes from externalSource:sourceID, which is set by getExternalSourceInfo
		// or getExternalSourceBatchInfo, and must parse as an int. It is padded to three digits: 7
		// gives 007, 42 gives 042, and 123 stays 123. Values of 1000 or more keep all their
		// digits.
		int sourceIDInt = Integer.parseInt(sourceID);
		if (sourceIDInt < 10)
		{
			sourceID = "00" + sourceIDInt;
		}
		else if (sourceIDInt < 100)
		{
			sourceID = "0" + sourceIDInt;
		}
		else
		{
			sourceID = "" + sourceIDInt;
		}

		// During an import with a non-empty dID, the supplied ID is kept and only gets the source
		// suffix if it lacks one.
		if (m_service.isConditionVarTrue("isRmaImporting") && dID.length() > 0)
		{
			int length = dID.length();
			// The last three characters are compared with the padded source ID, so dID needs at
			// least three characters here.
			String extsourceID = dID.substring(length-3); // last 3
			if (!extsourceID.equals(sourceID))
			{
				// concat the sourceID
				String externalID = "";
				// got to make sure it will fit in the dID field
				if (dID.length() > 16)
				{
					String errorMsg = LocaleResources.getString("csErmExternalItemImportFailedSourceSuffix",
						null, dID, extsourceID + ":" + sourceID);
					throw new ServiceException(errorMsg);
				}
				else
				{
					// For example, dID 12345 with source 007 becomes 12345007. IDs longer than 16
					// characters are rejected above, so the result is at most 19 characters.
					externalID = dID + sourceID;
					m_binder.putLocal("dID", externalID);
				}
			}

			// external item is being imported.  Verify that it is not already in system
			ResultSet rset = m_workspace.createResultSet(query, m_binder);
			if (!rset.isEmpty())
			{
				// This external item ID already exists.  The external import has failed.
				String docName = m_binder.getLocal("dDocName");
				String docID = m_binder.getLocal("dID");
				String errorMsg = LocaleResources.getString("csErmExternalItemImportFailed", null, docID, docName);
				throw new ServiceException(errorMsg);
			}
		}
		else
		{
			// Get a random long and drop its last 3 digits
			long random = NumberUtils.getRandomLong(true);
			// The ID is the random number's decimal string minus its last three characters plus
			// the source ID. For example, 9876543210 with source 007 gives 9876543007, the same
			// length as the random string.
			String randomStr = "" + random;
			int length = randomStr.length();

			// The sourceID must be concatenated to this string
			String externalID = randomStr.substring(0, length-3) + sourceID;

			// Set this value into the binder.  This becomes the external item ID for the request.
			m_binder.putLocal("dID", externalID);
		}

		timerInterval.stop();
		// The elapsed time is stored only when the service cache holds an itemBatchTaskTimer map.
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			timerHash.put("generateExternalItemID", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Generating external item ID - End", null);
	}

	public void validateExternalItem() throws DataException, ServiceException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		
		// Validation receives the first action parameter, or NoAction when the action has none.
		String action = "NoAction";
		if (m_currentAction.getNumParams() > 0)
		{
			action = m_currentAction.getParamAt(0);
		}

		// May need to update the metadata from the docProfile
		boolean useProfile = SharedObjects.getEnvValueAsBoolean("UseProfileForCheckin", true);
		if (useProfile)
		{
			// We have a profile checkin, and we need to load the profile
			String sourceName = m_binder.getLocal("dSource");
			if(sourceName != null)
			{
				// Verify that doc profile actually exists for this source
				DataResultSet drset = (DataResultSet)SharedObjects.getTable("SPMetadataSets");
				
				int nameIndex = ResultSetUtils.getIndexMustExist(drset, "spmName");
				if (drset.findRow(nameIndex, sourceName) != null)
				{
					// Doc profile exists for this source.  Go ahead and load the metadata from the profile definition
					DocProfileManager.loadDocumentProfile(sourceName, m_binder, m_service, true);
				}
			}
		}

		validateExternalItemEx(action);
		
		timerInterval.stop();
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			// itemBatchTaskTimer keeps only this call's time, under the key validate-ExternalItem.
			timerHash.put("validate-" + "ExternalItem", new Long(timerInterval.getInterval()));
		}
		timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if(timerHash != null)
		{
			long previousTime = 0;
			if (timerHash.containsKey("validate-ExternalItem"))
			{
				previousTime = ((Long)timerHash.get("validate-ExternalItem")).longValue();
			}
			// rmaPerformanceMonitor accumulates across calls; for example, a stored 120 plus this
			// call's 30 becomes 150.
			timerHash.put("validate-ExternalItem", new Long(previousTime + timerInterval.getInterval()));
		}
	}

}
