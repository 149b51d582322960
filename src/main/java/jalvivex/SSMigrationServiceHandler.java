/*
 * Implements service actions for moving site projects between servers through archives. Request
 * handlers check archive names and parameters, build the export query and transfer target from the
 * site's project document, restore saved archive settings, and reshape result sets for the pages;
 * several of them take their arguments from m_currentAction parameters in order. Before an archive
 * export, a site project is committed and the code polls until the project document has a release
 * date. On project check-in, doProjectFileCheckinSwitch reserves the site info map and the
 * projects directory, then copies preserved associations, environment properties and not-ready
 * sections from the server's site DOM into the incoming project. It does this by walking the
 * incoming DOM with three hierarchy callbacks, each of which records in m_bDOMChanged whether the
 * merged file has to be written. Every reserve call is paired with a release carrying the same
 * flag, mostly inside finally blocks.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ArchiveService;
import zendatra.server.archive.ArchiverMonitor;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SSMigrationServiceHandler extends SSWCMServiceHandler
{
	// Verifies the required parameters for adding an import archive.

	/*
		aArchiveName
		aArchiveDescription
		IDC_Name (Migration Collection Name)
	*/
	public void verifyAddImportArchiveParams()
		throws ServiceException
	{
		// The three values go through getRequiredLocal, and the service type is tested afterwards
		// with no action taken on it, so any effect of this method comes from those reads.
		String sIDC_Name = SSCommon.getRequiredLocal(m_binder, "IDC_Name");
		String sName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		String sDesc = SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
		if (m_service instanceof ArchiveService)
		{
		}
	}

	// Verifies the required parameters for adding an export archive and, if a site
	// is given, that its site information can be reserved.

	/*
		siteId
		aArchiveName
		aArchiveDescription
		IDC_Name (Migration Collection Name)
	*/
	public void verifyAddExportArchiveParams()
		throws ServiceException
	{

		String sIDC_Name = SSCommon.getRequiredLocal(m_binder, "IDC_Name");
		String sName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		String sDesc = SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
		String sSiteId = m_binder.getLocal("siteId");
		// A site id is optional, and an empty string is treated the same as an absent one.
		if (sSiteId != null && sSiteId.length() > 0)
		{
			// Reserving the site info and releasing it at once only touches the site. The returned
			// info is not kept. The release flag must match the reserve flag, as it does
			// everywhere in this class.
			SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(sSiteId, false);
			releaseSiteInfo(siteInfo, false);
		}

		if (m_service instanceof ArchiveService)
		{
			ArchiveService as = (ArchiveService)m_service;
			if (m_currentAction.getNumParams() > 0)
			{ 
				
			}
		}
	}

	// Verify that the archive name is valid

	/*
		aArchiveName
	*/
	public void verifyArchiveName()
		throws ServiceException
	{
		String sName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

		String sErrMsg = null;
		// Code 0 leaves sErrMsg null, so no exception is thrown. -1 and -2 each get their own
		// message key, and any other value is reported as illegal characters.
		int nRetVal = Validation.checkUrlFileSegment(sName);
		switch (nRetVal)
		{
		case -1:
			sErrMsg = LocaleResources.getString("apSpecifyArchiveName", m_service);
			break;
			
		case -2:
			sErrMsg = LocaleResources.getString("apSpacesInArchiveName", m_service);
			break;

		case 0:
			
			break;

		default:
			sErrMsg = LocaleResources.getString("apIllegalCharsInArchiveName", m_service);
			break;
		}
		if (sErrMsg != null)
		{
			throw new ServiceException(sErrMsg);
		}
	}

	// Test for "site" query to create query for transfer

	/*
		siteId
		E local:	projectDocName
	*/
	public void buildSiteExportQuery()
		throws ServiceException
	{
		String sSiteId = m_binder.getLocal("siteId");

		// All of the export-query work depends on a site id. Without one, no aExportQuery is set
		// here.
		if (sSiteId != null && sSiteId.length() > 0)
		{
			// get the jalvivex project doc name
			SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(sSiteId, false);
			try
			{
				// projectDocName has to be in the locals before the first resource include runs,
				// so the include can refer to it. It is stored while the site info is still
				// reserved.
				m_binder.putLocal("projectDocName", siteInfo.m_dDocName);
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}
			// get the resource for the fragment of the query
			SSCommon.getResourceInclude("ss_archive_export_query", m_service);

			// escape spaces with %
			String sQuery = SSCommon.getRequiredLocal(m_binder, "ssQueryStr");
			sQuery = StringUtils.addEscapeChars(sQuery, ' ', '%');
			// The escaped copy is stored under a separate key and ssQueryStr stays unchanged. The
			// second include reads ssQueryEscStr, so this put must come before it.
			m_binder.putLocal("ssQueryEscStr", sQuery);

			// build the full export query
			SSCommon.getResourceInclude("ss_full_archive_export_query", m_service);

			// use it as the export query
			sQuery = SSCommon.getRequiredLocal(m_binder, "ssFullQueryStr");
			// The full query produced by the second include becomes the archive's export query.
			m_binder.putLocal("aExportQuery", sQuery);
		}
		else
		{
			// With no site, EditItems is dropped from the request locals.
			m_binder.removeLocal("EditItems");
		}
	}

	/*	Sets up the transfer destination of an export archive
		aTargetCollectionName
		aTargetArchiveName

		IDC_Name (Migration Collection Name)
		o local:	EditItems
	*/
	public void setExportArchiveTransferDestination()
		throws ServiceException
	{
		// EditItems is cleared first, so it is present afterwards only when both target names are
		// non-empty.
		m_binder.removeLocal("EditItems");


		String sCollectionName = m_binder.getLocal("aTargetCollectionName");

		String sArchiveName = m_binder.getLocal("aTargetArchiveName");

		if ((sCollectionName != null && sCollectionName.length() > 0)
			&& (sArchiveName != null && sArchiveName.length() > 0))
		{
			// EditItems lists exactly the two locals set just below.
			m_binder.putLocal("EditItems", "aTargetArchive,aTransferOwner");
			// The transfer owner is the migration collection name held in IDC_Name.
			String sTransferOwner = SSCommon.getRequiredLocal(m_binder, "IDC_Name");
			m_binder.putLocal("aTransferOwner", sTransferOwner);
			// For example, collection "colA" and archive "arch1" give aTargetArchive "colA/arch1".
			String sToken = sCollectionName+"/"+sArchiveName;
			m_binder.putLocal("aTargetArchive", sToken);
		}
	}

	// Restores the parameters for the specified archive.
	// Each value named by an action parameter is copied from the archive's
	// stored data into the local data.

	/*
		aArchiveName
		E tableField:	aArchiveData
			(aArchiveDescription, aArchiveName)
	*/
	public void mapArchiveDataParams()
		throws ServiceException, DataException, IOException
	{
		String sArchive = SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		// If there is no ArchiveData result set, the method returns quietly and no locals are
		// changed.
		ResultSet rsetArchiveData = m_binder.getResultSet("ArchiveData");
		if (rsetArchiveData == null)
		{
			return;
		}
		// aArchiveData holds serialized binder text for the matching archive row. receive parses
		// it into a fresh binder whose locals are then looked up by key.
		String sArchiveData = ResultSetUtils.findValue(rsetArchiveData, "aArchiveName",
				sArchive, "aArchiveData");
		DataBinder binderArchiveData = new DataBinder();
		binderArchiveData.receive(new BufferedReader(new StringReader(sArchiveData)));
		// for each key, set up the mapping
		for (int i = 0; i < m_currentAction.getNumParams(); i++)
		{
			// Only the keys named as action parameters are copied. A key missing from the stored
			// data leaves any existing local of that name as it was.
			String sKey = m_currentAction.getParamAt(i);
			String sValue = binderArchiveData.getLocal(sKey);
			if (sValue != null)
			{
				m_binder.putLocal(sKey, sValue);
			}
		}
	}

	// Creates a result set of archives and archive descriptions
	// from the result set "ArchiveData".
	/*
			ArchiveData
			(aArchiveName, aArchiveDescription, aArchiveData)
		
	*/
	public void buildArchiveDataResultSet()
		throws ServiceException, DataException, IOException
	{
		// A missing or empty ArchiveData returns before any output set is added, so the target
		// result set name is then absent from the binder.
		ResultSet rsetArchiveData = m_binder.getResultSet("ArchiveData");
		if (rsetArchiveData == null || rsetArchiveData.isEmpty())
		{
			return;
		}
		int nArchiveNameIndex = ResultSetUtils.getIndexMustExist(rsetArchiveData, "aArchiveName");
		int nArchiveDescIndex = ResultSetUtils.getIndexMustExist(rsetArchiveData, "aArchiveDescription");
		int nArchiveDataIndex = ResultSetUtils.getIndexMustExist(rsetArchiveData, "aArchiveData");

		String[] rgKeys = {
					"aArchiveName",
				};
		// The output starts with aArchiveName as its only column. mergeFields widens it with every
		// new key found in each archive's stored data, so the final columns are the union over all
		// archives.
		DataResultSet rsetArchiveDataOut = new DataResultSet(rgKeys);

		for (rsetArchiveData.first(); rsetArchiveData.isRowPresent(); rsetArchiveData.next())
		{
			String sArchiveName = rsetArchiveData.getStringValue(nArchiveNameIndex);
			String sArchiveDesc = rsetArchiveData.getStringValue(nArchiveDescIndex);
			String sArchiveData = rsetArchiveData.getStringValue(nArchiveDataIndex);

			DataBinder binderArchiveData = new DataBinder();
			binderArchiveData.receive(new BufferedReader(new StringReader(sArchiveData)));
			// Name and description are put after receive, so they override any values of the same
			// name inside the stored data.
			binderArchiveData.putLocal("aArchiveName", sArchiveName);
			binderArchiveData.putLocal("aArchiveDescription", sArchiveDesc);

			// Each archive's locals become a result set of their own, which is then merged into
			// the output. This is also where stored keys such as ssArchiveSiteId become columns
			// that commitArchiveProject later reads.
			DataResultSet rsetParam = ResultSetUtils.createResultSetFromProperties(
					binderArchiveData.getLocalData());

			rsetArchiveDataOut.mergeFields(rsetParam);
			rsetArchiveDataOut.merge(null, rsetParam, false);
			
		}
		String sResultSetName = "ssArchiveData";
		// The first action parameter names the output set. If it is missing or empty, the default
		// ssArchiveData is used, which is the name commitArchiveProject looks up.
		if (m_currentAction.getNumParams() >= 1)
		{
			sResultSetName = m_currentAction.getParamAt(0);
			if (sResultSetName == null || sResultSetName.length() == 0)
			{
				sResultSetName = "ssArchiveData";
			}
		}
		m_binder.addResultSet(sResultSetName, rsetArchiveDataOut);
	}

	// Sort the supplied result set by fields named via parameters.

	/*	$ ssResultSetToSort ssNameOfFieldTosort1 ssNameOfFieldTosort2 ... 
	*/
	public void ssSortResultSet()
	{
		try
		{
			int nNumParams = m_currentAction.getNumParams();
			// At least a result set name and one field name are needed. With fewer parameters
			// nothing happens.
			if (nNumParams < 2)
			{
				return;
			}

			String sResultSetName = m_currentAction.getParamAt(0);
			DataResultSet rsetSource = null;
			if (sResultSetName != null)
			{
				ResultSet rset = m_binder.getResultSet(sResultSetName);
				// Only a DataResultSet is sorted in place. A set of any other type, or no set at
				// all, ends the method without error.
				if (rset instanceof DataResultSet)
				{
					rsetSource = (DataResultSet)rset;
				}
			}
			if (rsetSource == null)
			{
				return;
			}
			Vector vecFieldList = new Vector();
			for (int i = 1; i < nNumParams; ++i)
			{
				String sFieldName = m_currentAction.getParamAt(i);
				// Field names the set does not have are dropped. For example, parameters "rs",
				// "a", "missing", "b" sort rs by a and then b.
				if (rsetSource.getFieldInfo(sFieldName, new FieldInfo()))
				{
					vecFieldList.addElement(sFieldName);
				}
			}
			if (vecFieldList.size() > 0)
			{
				String[] rgFieldList = new String[vecFieldList.size()];
				for (int i = 0; i < vecFieldList.size(); ++i)
				{
					rgFieldList[i] = (String)vecFieldList.elementAt(i);
				}
				ResultSetUtils.sortResultSet(rsetSource, rgFieldList);
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, so the action never fails the request.
			e.printStackTrace();
		}
	}

	// Iterate over pairs of parameters, looking up values and storing them in new values.

	/*	$ ssNameOfLocal1 ssNameOfDestLocal1 ssNameOfLocal2
		ssNameOfDestLocal2 ...
	*/
	public void ssMapLocalValues()
	{
		try
		{
			int nNumParams = m_currentAction.getNumParams();
			// Parameters are taken in source/destination pairs. With parameters a, b, c the value
			// of a is copied to b, and the unpaired c is ignored.
			for (int i = 0; i + 1 < nNumParams; i += 2)
			{
				String sSourceName = m_currentAction.getParamAt(i);
				String sDestName = m_currentAction.getParamAt(i + 1);
				if (sSourceName == null || sDestName == null)
				{
					continue;
				}
				// If the source local is absent, the destination keeps its old value.
				String sValue = m_binder.getLocal(sSourceName);
				if (sValue != null)
				{
					m_binder.putLocal(sDestName, sValue);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Look up the supplied local value and select the found RS row.
	// If the flag is true, all rows except the selected one are removed.

	/*	$ ssNameOfResultSet ssNameOfFieldTosearch ssNmaeOfLocalToLookup bProjectTransfer
	*/
	public void ssFindResultSetRow()
		throws DataException
	{
		int nNumParams = m_currentAction.getNumParams();
		// With fewer than three parameters the method does nothing, not even the row trimming
		// below.
		if (nNumParams < 3)
		{
			return;
		}
		ResultSet rset = null;
		// get parameters
		String sResultSetName = m_currentAction.getParamAt(0);
		String sFieldName = m_currentAction.getParamAt(1);
		String sLookedForName = m_currentAction.getParamAt(2);

		// find field
		if (sResultSetName != null && sFieldName != null
					&& sLookedForName != null)
		{
			rset = m_binder.getResultSet(sResultSetName);
			String sValue = m_binder.getLocal(sLookedForName);
			FieldInfo fi = new FieldInfo();
			// The search runs only when the looked-up local has a value, the set has rows and the
			// field exists. Otherwise it is skipped silently and the cursor stays where it was.
			if (sValue != null && rset != null && !rset.isEmpty()
						&& rset.getFieldInfo(sFieldName, fi))
			{
				// find value
				boolean bFound = false;
				rset.first();
				while (rset.isRowPresent())
				{
					String sFoundValue = rset.getStringValue(fi.m_index);
					// Values are compared as exact strings and the first match wins. Breaking here
					// leaves the cursor on the matching row, and the trimming below and later
					// readers rely on that current row.
					if (sFoundValue.equals(sValue))
					{
						bFound = true;
						break;
					}
					rset.next();
				}
				// A value that is present but not matched fails the action with the field name and
				// the value.
				if (!bFound)
				{
					String sErrMsg = LocaleUtils.encodeMessage(
								"csSSResultSetRowNotFound", null, sFieldName, sValue);
					throw new DataException(sErrMsg);
				}
			}
		}
		// The optional fourth parameter is a boolean flag. Trimming also runs when the search
		// above was skipped, in which case it keeps whatever row is current.
		if (nNumParams >= 4 && rset != null && rset instanceof DataResultSet)
		{
			boolean bProjectTransfer = StringUtils.convertToBool(
					m_currentAction.getParamAt(3), false);
			if (bProjectTransfer)
			{
				// keep only the current row
				DataResultSet drset = (DataResultSet)rset;
				// The rows before the current one are deleted from the front, then every row after
				// it. For example, with 5 rows and current row 2, row 0 is deleted twice, then row
				// 1 twice, leaving only the found row.
				int nCurrRow = drset.getCurrentRow();
				for (int i = 0; i < nCurrRow; ++i)
				{
					drset.deleteRow(0);
				}
				while (drset.getNumRows() > 1)
				{
					drset.deleteRow(1);
				}
				// After trimming, the single remaining row is made current.
				drset.setCurrentRow(0);
			}
		}
	}

	// Commits the site project associated with the named archive.
	// Failures are only traced.

	/*
		aArchiveName
		E tableField:	ssArchiveData
			(aArchiveName, ssArchiveSiteId)
	*/
	public void commitArchiveProject()
	{
		String sArchiveName = m_binder.getLocal("aArchiveName");
		String sSiteId = null;
		try
		{
			ResultSet rsetArchiveData = m_binder.getResultSet("ssArchiveData");
			// The site id comes from the ssArchiveData set built by buildArchiveDataResultSet. It
			// is the ssArchiveSiteId value stored with the matching archive.
			if (rsetArchiveData != null && !rsetArchiveData.isEmpty()
					&& sArchiveName != null && sArchiveName.length() > 0)
			{
				sSiteId = ResultSetUtils.findValue(rsetArchiveData,
						"aArchiveName", sArchiveName, "ssArchiveSiteId");
				// An empty site id is treated like a missing one, and nothing is committed.
				if (sSiteId == null || sSiteId.length() <= 0)
				{
					sSiteId = null;
				}
			}
			if (sSiteId != null)
			{
				commitSiteProjectForArchiving(sSiteId);
			}
		}
		catch (Exception e)
		{
			// Any failure, including an interrupted wait, is only traced, so the calling archive
			// action still goes on.
			SystemUtils.trace("jalvivex", "Failed to commit project associated with archive" +
					" '" + ((sArchiveName != null) ? sArchiveName : "(null)") + "'.  " +
					e.getMessage());
		}
	}

	// Force the section tree to release the specified project before exporting the data.

	/*
		siteId
	*/
	public void commitSiteProjectForArchiving()
		throws ServiceException
	{
		// Failures after the site id has been read are traced instead of thrown, so this action
		// does not stop the request.
		String sSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		try
		{
			commitSiteProjectForArchiving(sSiteId);
		}
		catch (Exception e)
		{
			// sSiteId cannot be null here because it was read before the try, but the trace keeps
			// a "(null)" guard all the same.
			sSiteId = (sSiteId != null) ? sSiteId : "(null)";
			SystemUtils.trace("jalvivex", "Failed to commit siteId '" + sSiteId + "' for" +
					" archive operation.  " + e.getMessage());
		}
	}

	// Releases the specified site project so the content migration process can work with
	// the latest content.  This routine waits until the 'releaseDate' property is set
	// for the specified project, or until the configured wait time has passed.

	protected void commitSiteProjectForArchiving(String siteId)
		throws ServiceException, InterruptedException
	{
		Object sectionInfo = null;

		// Only the project doc name is taken while the site info is reserved. The reservation is
		// released before commitSiteChanges runs.
		SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		String projectDocName = null;
		try
		{
			projectDocName = siteInfo.m_dDocName;
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}

		// Check-in the latest project data. 
		commitSiteChanges(siteId);

		// Wait for the 'releaseDate' to be set.
		if (projectDocName != null)
		{
			// Both settings are given in seconds and converted to milliseconds for the loop and
			// for sleep. With the defaults, the release date is checked at about 0, 3, 6 … 27
			// seconds, which is about ten checks.
			int maxWaitTimeInSeconds = SharedObjects.getEnvironmentInt("SSProjectReleaseWaitTime", 30);
			maxWaitTimeInSeconds = maxWaitTimeInSeconds * 1000;

			int sleepTimeInSeconds = SharedObjects.getEnvironmentInt("SSProjectReleaseSleepTime", 3);
			sleepTimeInSeconds = sleepTimeInSeconds * 1000;

			long startTime = System.currentTimeMillis();
			long currentTime = startTime;
			// The loop ends as soon as the release date is valid. If it never becomes valid, the
			// method returns normally after the wait time, with no error.
			while ((currentTime - startTime) < maxWaitTimeInSeconds)
			{
				if (checkReleaseDateValidity(projectDocName))
				{
					break;
				}

				Thread.currentThread();

				// An InterruptedException leaves this method; both callers catch it and trace it.
				Thread.sleep(sleepTimeInSeconds);

				currentTime = System.currentTimeMillis();
			}
		}
	}

	// Searches for a document given a doc name and then tests
	// the 'releaseDate' of the document.  Returns true if the
	// release date is valid.

	protected boolean checkReleaseDateValidity(String docName)
	{
		boolean isValid = false;

		try
		{
			// Without a workspace or doc name, the result is false, so the polling loop keeps
			// waiting.
			Workspace ws = m_service.getWorkspace();

			if (ws != null)
			{
				if (docName != null)
				{
					DataBinder binder = new DataBinder();
					binder.putLocal("dDocName", docName);

					// Two queries are run: first the latest dID for the name, then that revision's
					// row, from which dReleaseDate is read.
					ResultSet rs = ws.createResultSet("QlatestIDByName", binder);
					if (rs != null && !rs.isEmpty())
					{
						if (rs.first())
						{
							String dID = ResultSetUtils.getValue(rs, "dID");
							if (dID != null && dID.length() != 0)
							{
								binder.putLocal("dID", dID);
								rs = ws.createResultSet("QdocID", binder);
								if (rs != null && !rs.isEmpty() && rs.first())
								{
									String releaseDate = ResultSetUtils.getValue(rs, "dReleaseDate");
									// A release date of one character or less counts as not
									// released.
									if (releaseDate != null && releaseDate.length() > 1)
									{
										isValid = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Query errors are printed and give false, which the caller treats as not yet
			// released.
			e.printStackTrace();
		}

		return isValid;
	}

	// Set the callback for the archive operation to return progress to the calling client

	public void setArchiveReportProgressCallback()
	{
		// The callback is registered through a static setter on ArchiverMonitor, and its results
		// go into shared environment values rather than into any request binder.
		ArchiverMonitor.setReportProgressCallback(new ReportProgress()
		{
			public void reportProgress(int nProgressStatus, String sMessage, BigDecimal nCurrent, BigDecimal nTotal)
			{
				// assume that we do not update the user until we have data values
				boolean bUpdateUser = false;

				// percentage to display to user
				float nPercentage = 0.0f;

				// Every call is traced and ends by writing ssArchiverMessage, with null stored as
				// empty, even when the status leaves ssArchiverPercentage unchanged.
				SystemUtils.trace("jalvivex-archiverprogress", "Archiver Progress (" + nProgressStatus +
						": " + nCurrent + " of " + nTotal + "): " + sMessage);

				// Statuses other than 0, 1, 2 and 4 do not update the percentage, so the last
				// value written stays in place.
				switch (nProgressStatus)
				{
				case 0:
					// only with a positive total and a non-negative current value
					if (nTotal.compareTo(BigDecimal.ZERO) > 0 && nCurrent.compareTo(BigDecimal.ZERO) >= 0)
					{
						// Calculate the current percentage
						BigDecimal hundred = BigDecimal.valueOf(100);
						// For example, current 37 and total 120 give 3700/120 = 30.83 at scale 2
						// with HALF_EVEN, which Math.round below turns into 31.
						nPercentage = ((nCurrent.multiply(hundred)).divide(nTotal, 2, 
								RoundingMode.HALF_EVEN)).floatValue();
						bUpdateUser = true;
					}
					break;

				// Unlike status 0, this case does not check that current is non-negative. A
				// negative result is clamped to 0 below.
				case 1:
					// if the total is zero, no percentage can be calculated
					if (nTotal.compareTo(BigDecimal.ZERO) > 0)
					{
						// Calculate the current percentage
						BigDecimal hundred = BigDecimal.valueOf(100);
						nPercentage = ((nCurrent.multiply(hundred)).divide(nTotal, 2, 
								RoundingMode.HALF_EVEN)).floatValue();
						bUpdateUser = true;
					}
					break;

				// Completion always shows 100 percent, whatever values were passed.
				case 2:
					// All is done
					bUpdateUser = true;
					nPercentage = 100.0f;
					break;
	
				// Status 4 resets the shown percentage to 0.
				case 4:
					bUpdateUser = true;
					nPercentage = 0.0f;
					break;
				}

				// place the updated information in the environment
				if (bUpdateUser)
				{
					// the reported values may exceed the total, so keep the percentage in range
					if (nPercentage < 0)
					{
						nPercentage = 0.0f;
					}
					else if (nPercentage > 100)
					{
						nPercentage = 100.0f;
					}

					// Math.round rounds half up, so 30.5 is stored as "31".
					int nPercent = Math.round(nPercentage);
					SharedObjects.putEnvironmentValue("ssArchiverPercentage", nPercent + "");
				}

				// set the message
				SharedObjects.putEnvironmentValue("ssArchiverMessage", ((sMessage != null) ? sMessage : ""));
			}
		});
	}

	// Before a project file is checked in, merges the preserved associations, environment
	// properties and not-ready sections into a temporary copy of the project file, and
	// attaches a copy of the temporary project file as the alternate file.
	//
	// The merge code is only executed when one of the 'preserve...' flags is set or
	// ready-to-replicate information is not ignored.

	void doProjectFileCheckinSwitch(DataBinder binderIn, String absoluteFile)
	{
		try
		{
			// An auto check-in returns before any reservation is taken and leaves the binder
			// unchanged.
			if (StringUtils.convertToBool(binderIn.getLocal("ssIsAutoCheckin"), false))
			{
				// Do not do any merge work during an auto-checkin.
				return;
			}

			String currentDocName = binderIn.getLocal("dDocName");

			String primaryFile = binderIn.getLocal("primaryFile"); // short name
			String primaryFilePath = binderIn.getLocal("primaryFile:path"); // absolute name
			// When no absolute path is given, the short name is used as the path to load.
			if (primaryFilePath == null || primaryFilePath.length() == 0)
			{
				primaryFilePath = primaryFile;
			}

			String alternateFile = binderIn.getLocal("alternateFile"); // short name
			String alternateFilePath = binderIn.getLocal("alternateFile:path"); // absolute name

			// new file info
			String newPrimaryFile = null;
			String newPrimaryFilePath = null;

			// Figure out if there is anything to preserve

			try
			{
				// The locks are taken in a fixed order, site info map and then projects directory,
				// and the nested finally blocks release them in reverse.
				reserveSiteInfoMap(true);

				try
				{
					reserveProjectsDirectory();

					boolean bPreserveAssociations = StringUtils.convertToBool(binderIn.getLocal("ssPreserveAssociationsDuringCheckin"), false);
					// Placeholder and template preservation follow the request flag, and each can
					// also be forced by its own "Always" setting.
					boolean bPreservePlaceholderAssociations = bPreserveAssociations;
					boolean bPreserveTemplateAssociations = bPreserveAssociations;
					boolean bPreserveEnvProps = StringUtils.convertToBool(binderIn.getLocal("ssPreserveEnvironmentPropertiesDuringCheckin"), false);
					boolean bAlwaysPreserveAssociations = SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveAssociationsDuringCheckin", false);
					boolean bAlwaysPreservePlaceholderAssociations = SharedObjects.getEnvValueAsBoolean("SSAlwaysPreservePlaceholderAssociationsDuringCheckin", false);
					boolean bAlwaysPreserveTemplateAssociations = SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveTemplateAssociationsDuringCheckin", false);
					boolean bAlwaysPreserveEnvProps = SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveEnvironmentPropertiesDuringCheckin", false);
					boolean bIgnoreReadyToReplicate = SharedObjects.getEnvValueAsBoolean("SSIgnoreReadyToReplicate", false);

					// Because SSIgnoreReadyToReplicate defaults to false, this condition holds on
					// every non-auto check-in unless that setting is on, even when no preserve
					// flag is set.
					if (bPreserveAssociations || bPreserveEnvProps || bAlwaysPreserveAssociations
							|| bAlwaysPreservePlaceholderAssociations || bAlwaysPreserveTemplateAssociations
							|| bAlwaysPreserveEnvProps || !bIgnoreReadyToReplicate)
					{
						// The merge target is registered as a temp file of the request before it
						// is written.
						String mergePath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
						binderIn.addTempFile(mergePath);

						if (mergeProjectChanges(currentDocName, primaryFilePath, mergePath,
								(bPreserveAssociations || bAlwaysPreserveAssociations),
								(bPreservePlaceholderAssociations || bAlwaysPreservePlaceholderAssociations),
								(bPreserveTemplateAssociations || bAlwaysPreserveTemplateAssociations),
								(bPreserveEnvProps || bAlwaysPreserveEnvProps),
								bIgnoreReadyToReplicate))
						{
							// The shown file name becomes merged_project.xml while the content
							// comes from the temporary path. This swap happens only when the merge
							// reported changes.
							newPrimaryFile = "merged_project.xml";
							newPrimaryFilePath = mergePath;
						}
					}

					// Checks the existence of the backup files and then copy them to a local directory.

					String backupPath = null;
					String backupName = null;

					// A backup is attached only when both the temp project file and its
					// initial-change-time file exist, which checkFile reports as 0.
					String tempProjectName = getTempProjectFilePath(absoluteFile);
					String tempProjectInitialChangeTime = getTempProjectInitialChangeTimeFilePath(absoluteFile);

					if ((0 == FileUtils.checkFile(tempProjectName, true, false)) &&
						(0 == FileUtils.checkFile(tempProjectInitialChangeTime, true, false)))
					{
						String tempPath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".bak";
						binderIn.addTempFile(tempPath);

						try
						{
							// A failed copy is only dumped, and backupPath stays null, so the
							// alternate-file locals are left as they were.
							FileUtils.copyFile(new File(tempProjectName), new File(tempPath), true);
							backupPath = tempPath;
						}
						catch(Exception e)
						{
							SystemUtils.dumpException("jalvivex", e);
						}
					}

					if (newPrimaryFilePath != null && newPrimaryFilePath.length() > 0)
					{
						if (newPrimaryFile == null)
						{
							newPrimaryFile = FileUtils.getName(newPrimaryFilePath);
						}

						// dOriginalName is set along with primaryFile, so the stored original name
						// matches the merged file.
						binderIn.putLocal("primaryFile", newPrimaryFile);
						binderIn.putLocal("dOriginalName", newPrimaryFile);
						binderIn.putLocal("primaryFile:path", newPrimaryFilePath);
					}

					if (backupPath != null && backupPath.length() > 0)
					{
						if (backupName == null)
						{
							backupName = FileUtils.getName(backupPath);
						}

						// The copy of the temp project becomes the alternate file of the check-in.
						binderIn.putLocal("alternateFile", backupName);
						binderIn.putLocal("alternateFile:path", backupPath);
					}
				}
				finally
				{
					releaseProjectsDirectory();
				}
			}
			finally
			{
				releaseSiteInfoMap(true);
			}
		}
		catch(Exception e)
		{
			// Any error is printed and the check-in goes on with whatever locals had already been
			// replaced.
			e.printStackTrace();
		}
	}

	// Attempts to merge user changes in a newer version of a project into the current
	// local version.  All new changes will be preserved and the previous user changes
	// will be pushed on top.

	protected boolean mergeProjectChanges(String localDocName, String localProjectPath,
			String mergedProjectPath, boolean bPreserveAssociations,
			boolean bPreservePlaceholderAssociations, boolean bPreserveTemplateAssociations,
			boolean bPreserveEnvProps, boolean bIgnoreReadyToReplicate)
		throws ServiceException
	{
		boolean mergePerformed = false;
		boolean bPreserveNotReady = false;
		Document vers2 = null;

		// Open project changes from checked-in version.
		try
		{
			// The DOM comes from the file being checked in. If it does not parse as a project,
			// vers2 stays null and the method returns false.
			vers2 = loadProjectDomFromFile(localDocName, localProjectPath);

			if (!bIgnoreReadyToReplicate)
			{
				Node projectBranch = getProjectRootNode(vers2);
				if (projectBranch != null)
				{
					// Not-ready handling is enabled only when ready-to-replicate is not ignored
					// and the incoming project's siteAllowReadyToReplicate property is true.
					bPreserveNotReady = StringUtils.convertToBool(getNodePropertyAllowMissing(projectBranch, "siteAllowReadyToReplicate"), false);
				}
			}
		}
		catch(ServiceException e)
		{
			// The file may not be a valid project file.
			SystemUtils.dumpException(null, e);
		}

		// Merge the two project changes.
		if (vers2 != null && (bPreserveAssociations || bPreservePlaceholderAssociations
				|| bPreserveTemplateAssociations || bPreserveEnvProps || bPreserveNotReady))
		{
			// The doc name is mapped to an existing server site. On import there may be no such
			// site.
			SSHierarchyServiceHandler.SiteInfo siteInfo = getSiteInfoForDocName(localDocName);
			// With no site info, only not-ready handling applies. With a null site, the not-ready
			// callback finds no matching server node, so every not-ready section it may remove is
			// removed.
			if (siteInfo != null)
			{
				// The site is reserved with the true flag for the whole merge and is released with
				// the same flag in the finally block.
				SSHierarchyServiceHandler.SiteInfo siteInfo1 = reserveSiteInfo(siteInfo.m_siteId, true);
				try
				{
					// A deep clone of the server's project DOM is passed as vers1, so the merge
					// cannot change the site's own DOM through that argument.
					if (mergeProjectChanges(siteInfo1, (Document)siteInfo1.m_projectDom.cloneNode(true),
							vers2, bPreserveAssociations,
							bPreservePlaceholderAssociations, bPreserveTemplateAssociations,
							bPreserveEnvProps, bPreserveNotReady))
					{
						// DOM changes were made so save the file out.
						saveDomToFile(vers2, mergedProjectPath);
						mergePerformed = true;
					}
				}
				finally
				{
					releaseSiteInfo(siteInfo1, true);
				}
			}
			else
			{
				// On import, there is no site information on the server.  However, the input
				// project data may still have some not-ready data in it that we need to remove
				// before saving.
				if (bPreserveNotReady && preserveNotReadySections(null, vers2))
				{
					// DOM changes were made so save the file out.
					saveDomToFile(vers2, mergedProjectPath);
					mergePerformed = true;
				}
			}
		}

		return mergePerformed;
	}

	// Attempts to merge user changes of the site into the given newer version of a
	// project.  Returns true if the newer version was changed.

	protected boolean mergeProjectChanges(SSHierarchyServiceHandler.SiteInfo serviceSiteInfo,
			Document vers1, Document vers2, boolean bPreserveAssociations,
			boolean bPreservePlaceholderAssociations, boolean bPreserveTemplateAssociations,
			boolean bPreserveEnvProps, boolean bPreserveNotReady)
		throws ServiceException
	{
		boolean mergePerformed = false;

		// Without a project element nothing is merged and the result is false.
		Node projectBranch2 = getFirstChildElementWithName(vers2, "project");
		if (projectBranch2 != null)
		{
			Node masterSectionBranch2 = getFirstChildElementWithName(projectBranch2, "section");

			// Take over the publish offer ID of the site
			String publishOfferId2 = getNodePropertyAllowMissing(projectBranch2, "publishOfferId");
			// The site's publishOfferId is always written into the new project, but only a
			// differing value counts as a change. Two nulls count as equal.
			String publishOfferId1 = getSiteProperty(serviceSiteInfo.m_siteId, "publishOfferId",
					false);

			setNodeProperty(serviceSiteInfo, projectBranch2, "publishOfferId", publishOfferId1);

			boolean sameOfferId = (publishOfferId2 == null && publishOfferId1 == null) ||
					((publishOfferId2 != null && publishOfferId1 != null &&
					publishOfferId2.equals(publishOfferId1)));

			// A differing publish offer ID counts as a change.

			if (!sameOfferId)
			{
				mergePerformed = true;
			}

			// Preserve environment properties.
			if (bPreserveEnvProps)
			{
				Hashtable envPropsVers2 = getEnvironmentPropertyNames(projectBranch2);
				if (envPropsVers2 != null && envPropsVers2.size() > 0)
				{
					// The callback is applied to the project element directly, because the walker
					// below starts at the master section and never visits the project node.
					EnvironmentPropertiesHierarchyCallback envPropsHierarchyCallback =
							new EnvironmentPropertiesHierarchyCallback(serviceSiteInfo,
							envPropsVers2);

					// set site node properties
					envPropsHierarchyCallback.callback(projectBranch2, "", 0, 0);

					// merge the env props from the new project into the site nodes
					SSHierarchyServiceHandler.StandardHierarchyWalker walker =
							new SSHierarchyServiceHandler.StandardHierarchyWalker(
							envPropsHierarchyCallback, false);
					// The walk covers the master section and its descendants. Each visited node
					// has the named properties stripped and then refilled from the matching site
					// node.
					walker.walk(masterSectionBranch2);

					mergePerformed |= envPropsHierarchyCallback.m_bDOMChanged;
				}
			
				// Preserve the existing environment property list of the site
				// if it differs from the one in the new project.
				Hashtable envPropsVers1 = getEnvironmentPropertyNames(
						getProjectRootNode(serviceSiteInfo));
				// The site's own environment property list replaces the new project's list
				// whenever the two name sets differ. This runs even when the new project lists
				// none.
				if (preserveExistingEnvironmentProperties(projectBranch2, envPropsVers1, envPropsVers2))
				{
					mergePerformed = true;
				}
			}

			// Preserve the associations of the site.  The associations are
			// collected into hashtables keyed by nodeId.
			if (bPreserveAssociations || bPreservePlaceholderAssociations ||
					bPreserveTemplateAssociations)
			{
				// With no first section there are no nodes to walk, and associations are left
				// untouched.
				Node firstSection2 = getFirstChildSection(projectBranch2);
				if (firstSection2 != null)
				{
					// Each table is keyed by nodeId, and each value is a table of user changes for
					// that node. Kinds that are not being preserved pass null, which the callback
					// replaces with an empty table so no node ever matches.
					Hashtable primaryAssociations1 = (bPreserveAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("primaryUrl") : null;

					Hashtable secondaryAssociations1 = (bPreserveAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("secondaryUrl") : null;

					Hashtable primaryPlaceholderDefinitionAssociations1 = (bPreservePlaceholderAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("primaryPlaceholderDefinitionUrl") : null;

					Hashtable secondaryPlaceholderDefinitionAssociations1 = (bPreservePlaceholderAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("secondaryPlaceholderDefinitionUrl") : null;

					Hashtable primaryTemplateAssociations1 = (bPreserveTemplateAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("primaryTemplateUrl") : null;

					Hashtable secondaryTemplateAssociations1 = (bPreserveTemplateAssociations) ?
							serviceSiteInfo.m_regionAssociationInfo.getRegionAssociations("secondaryTemplateUrl") : null;

					// Merge the current associations of the site using an enumeration callback.
					ProjectMergeHierarchyCallback projectMergeHierarchyCallback = new ProjectMergeHierarchyCallback(
							serviceSiteInfo,
							primaryAssociations1,
							secondaryAssociations1,
							primaryPlaceholderDefinitionAssociations1,
							secondaryPlaceholderDefinitionAssociations1,
							primaryTemplateAssociations1,
							secondaryTemplateAssociations1);

					SSHierarchyServiceHandler.StandardHierarchyWalker walker = new SSHierarchyServiceHandler.StandardHierarchyWalker(
							projectMergeHierarchyCallback, false);
					// Association merging starts at the first child section. Only nodes that carry
					// a nodeId are processed.
					walker.walk(firstSection2);

					mergePerformed |= projectMergeHierarchyCallback.m_bDOMChanged;
				}
			}

			// Handle the sections that are not ready to replicate.
			if (bPreserveNotReady)
			{
				// Not-ready handling runs last, after the associations and environment properties
				// have been merged into vers2.
				if (preserveNotReadySections(serviceSiteInfo, vers2))
				{
					mergePerformed = true;
				}
			}
		}

		return mergePerformed;
	}

	// Transform the list of parameters to a list of comma separated values and store in the
	// target variable

	/*	$ ssDestVar commaSepListParameter1 ... commaSepListParameterN
	*/
	public void setLocalCommaSeparatedValue()
		throws DataException
	{
		int nNumParams = m_currentAction.getNumParams();
		if (nNumParams < 1)
		{
			return;
		}
		// bFirst becomes true once a value has been added and marks that a comma is needed before
		// the next one. For example, parameters dest, a, b, c store "a,b,c" in dest.
		boolean bFirst = false;
		String sValue = "";
		String sTargetVar = m_currentAction.getParamAt(0);
		// Null parameters are skipped without adding a comma. With only the target parameter, an
		// empty string is stored.
		for (int i = 1; i < nNumParams; ++i)
		{
			String sParam = m_currentAction.getParamAt(i);
			if (sParam != null)
			{
				if (bFirst)
				{
					sValue += ",";
				}
				sValue += sParam;
				bFirst = true;
			}
		}
		if (sTargetVar != null)
		{
			m_binder.putLocal(sTargetVar, sValue);
		}
	}

	// Puts the migration collection name into IDC_Name.

	public void setMigrationCollectionName()
	{
		// Get the currently defined migration collection name.
		String collectionName = getMigrationCollectionNameEx();

		m_binder.putLocal("IDC_Name", collectionName);
	}

	// Returns SSMigrationCollectionName, or IDC_Name if it is not set.

	public static String getMigrationCollectionNameEx()
	{
		// Get the currently defined migration collection name.
		String iDC_Name = SharedObjects.getEnvironmentValue("IDC_Name");
		String collectionName = SharedObjects.getEnvironmentValue("SSMigrationCollectionName");
		// Only a null SSMigrationCollectionName falls back to IDC_Name, so an empty setting still
		// takes precedence.
		if (collectionName == null)
		{
			collectionName = iDC_Name;
		}

		return collectionName;
	}

	// Collects the legal environment property names listed under the given node.

	public Hashtable getEnvironmentPropertyNames(Node projectBranch)
	{
		// The returned table is never null. With no node or no environmentProperties child it is
		// empty.
		Hashtable envPropsVers1 = new Hashtable();

		if (projectBranch != null)
		{
			Node envPropsBranch1 = getFirstChildElementWithName(projectBranch, "environmentProperties");
			if (envPropsBranch1 != null)
			{
				// Child elements become rows, and the first column holds the property name.
				DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);
				populateResultSetFromChildElements(drset, envPropsBranch1);

				drset.first();
				while (drset.isRowPresent())
				{
					String baseProperty = drset.getStringValue(0);
					// Blank names and names that are not legal environment properties are skipped.
					// Each name is used as both key and value, so the table works as a set.
					if (baseProperty.length() > 0)
					{
						// Make sure that the environment property is valid.
						if (SSCustomProperties.isLegalEnvironmentProperty(baseProperty))
						{
							// This should always be true if the input has been checked
							envPropsVers1.put(baseProperty, baseProperty);
						}
					}

					drset.next();
				}
			}
		}

		return envPropsVers1;
	}

	// Rewrites the environment property list of the given node with the existing
	// properties if the two sets differ.  Returns true if the node was changed.

	public boolean preserveExistingEnvironmentProperties(Node projectBranch,
			Hashtable envPropsVers1, Hashtable envPropsVers2)
	{
		boolean bChanged = false;

		DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);

		// enumerate over all of the existing environment properties.
		// If any of the environment properties in this site are different
		// than the ones imported from another installation, then add all
		// of them.

		boolean bEqual = (envPropsVers1.size() == envPropsVers2.size());
		// The sets are equal when they have the same size and every vers1 name is in vers2. For
		// example, {a,b} against {a,c} differ, so the branch is rewritten to a and b. Empty vers1
		// against non-empty vers2 gives an empty branch.
		Enumeration enumOriginal = envPropsVers1.keys();
		while (enumOriginal.hasMoreElements())
		{
			String envProp = (String)enumOriginal.nextElement();
			if (!envPropsVers2.containsKey(envProp))
			{
				bEqual = false;
			}

			// A row is built for every existing name whether or not the sets differ. Row order
			// follows Hashtable enumeration order.
			Vector row = drset.createEmptyRow();
			row.setElementAt(envProp, 0);
			drset.addRow(row);
		}

		// create new set of environment properties if they were not equal
		if (!bEqual)
		{
			// Go ahead and repopulate the environmentProperties branch.
			try
			{
				// If validation or repopulation fails, the error is dumped and the node is
				// reported as unchanged.
				validateEnvironmentPropsResultSet(drset);

				populateElementFromResultSet(projectBranch, drset,
						"environmentProperties", "environmentProperty");

				bChanged = true;
			}
			catch(Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
		}

		return bChanged;
	}

	// Removes the named properties that are not required from the node's attributes.

	public boolean removeNamedEnvironmentProperties(Node node, Hashtable envPropsVers2)
	{
		boolean bChanged = false;
		if (node instanceof Element)
		{
			Element elem = (Element)node;
			// Only named properties are removed, and required properties stay even when listed.
			Properties attr = getNodeAttributesAsProperties(elem);
			if (attr != null)
			{
				Enumeration enumKeys = attr.keys();
				while (enumKeys.hasMoreElements())
				{
					String attrName = (String)enumKeys.nextElement();
					if (envPropsVers2.containsKey(attrName) && !SSCustomProperties.isRequiredProperty(attrName))
					{
						elem.removeAttribute(attrName);
						bChanged = true;
					}
				}
			}
		}

		return bChanged;
	}

	// Traverses the section tree and handles any nodes marked as not ready for replication.
	// Returns true if the document was changed.

	protected boolean preserveNotReadySections(SSHierarchyServiceHandler.SiteInfo siteInfo, Document workingDoc)
		throws ServiceException
	{
		boolean bChanged = false;
		Object sectionInfo = null;

		// The walk starts at the first section under the project root. With no project or no
		// section, the result is false.
		Node projectEl = getProjectRootNode(workingDoc);
		if (projectEl != null)
		{
			Node topSectionEl = getFirstChildElementWithName(projectEl, "section");
			if (topSectionEl != null)
			{
				// siteInfo may be null. The callback then treats every section as unknown to the
				// server.
				NotReadySectionsHierarchyCallback callback = new NotReadySectionsHierarchyCallback(
								siteInfo);
				SSHierarchyServiceHandler.StandardHierarchyWalker walker = new SSHierarchyServiceHandler.StandardHierarchyWalker(callback, false);
				walker.walk(topSectionEl);

				bChanged = callback.m_bDOMChanged;
			}
		}

		return bChanged;
	}

	// Enumerate over the not-ready properties and remove section nodes that are no longer in the
	// target.

	public class NotReadySectionsHierarchyCallback
				implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		/**
		 * The walker sets m_bDOMChanged, and preserveNotReadySections reads it back after the
		 * walk.
		 */
		boolean m_bDOMChanged = false;
		SSHierarchyServiceHandler.SiteInfo m_siteInfo = null;
		final String m_strIsNodeReadyPropertyName = "readyToReplicate";

		public NotReadySectionsHierarchyCallback(SSHierarchyServiceHandler.SiteInfo siteInfo)
		{
			m_siteInfo = siteInfo;
		}

		public int callback(Node node, String pos, int nFlags, int level)
			throws ServiceException
		{
			// A missing readyToReplicate property counts as ready, so only an explicit false-like
			// value marks a node as not ready.
			String readyForReplication = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, m_strIsNodeReadyPropertyName);
			boolean notReadyForReplication = !StringUtils.convertToBool(readyForReplication, true);

			int nRetVal = 0;
			if (notReadyForReplication
				&& node instanceof Element)
			{
				// The readyToReplicate attribute is removed from every not-ready element,
				// including elements that are not sections.
				Element elem = (Element)node;

				// remove the readyForReplication property from this element
				elem.removeAttribute(m_strIsNodeReadyPropertyName);
				m_bDOMChanged = true;

				// Get the nodeId of the replicated section.
				String nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "nodeId");
				// Sections without a nodeId keep their content once the flag has been removed.
				if (nodeId != null && node.getNodeName().equals("section"))
				{
					// We now have to get rid of the entire section from the diff file if it
					// the nodeId doesn't map to a section node in the service site.
					Node nodeInService = (m_siteInfo != null) ?
							(Node)m_siteInfo.m_htNodeIdToNode.get(nodeId) : null;
					// A section whose nodeId is unknown to the server site, or any section when
					// there is no site, is a candidate for removal.
					if (nodeInService == null)
					{
						// This section is not known to the service site, so remove it
						// from the diff sections entirely.
						if (nFlags != 0)
						{
							// The node is removed only when the walker passes a nonzero nFlags.
							// Returning 1 tells the walker that the node was removed.
							Node parentNode = node.getParentNode();
							if (parentNode != null)
							{
								parentNode.removeChild(node);
								nRetVal = 1;
							}
						}
					}
					else
					{
						// Replace every property on the node
						// with the property of the service site node value.
						Properties sitePropsFromNode = SSHierarchyServiceHandler.getNodeAttributesAsProperties(nodeInService);
						Properties originalSectionProps = SSHierarchyServiceHandler.getNodeAttributesAsProperties(node);
						// If the attributes already match the server's node, nothing else is
						// rewritten.
						if (!sitePropsFromNode.equals(originalSectionProps))
						{
							NamedNodeMap attributes = elem.getAttributes();

							Node attr = null;
							// Repeated item(0) is used because a DOM NamedNodeMap is live. Each
							// removal shifts the remaining attributes down until the map is empty.
							while ((attr = attributes.item(0)) != null)
							{
								elem.removeAttribute(attr.getNodeName());
							}

							// After clearing, the element gets exactly the server node's
							// attributes, including any readyToReplicate value the server node
							// has.
							Enumeration enumKeys = sitePropsFromNode.keys();
							while (enumKeys.hasMoreElements())
							{
								String attrName = (String)enumKeys.nextElement();
								elem.setAttribute(attrName, sitePropsFromNode.getProperty(attrName));
							}
						}
					}
				}
			}

			return nRetVal;
		}
		public int finishLevel(int level)
			throws ServiceException
		{
			return 0;
		}
		public void finish()
		{
		}
	};

	/**
	 * Used only for environment properties: for every visited node it strips the property names
	 * listed in the new project and refills them from the matching server site node. It records in
	 * m_bDOMChanged whether anything was touched.
	 */
	class EnvironmentPropertiesHierarchyCallback
				implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		boolean m_bDOMChanged = false;
		SSHierarchyServiceHandler.SiteInfo m_siteInfo = null;
		/**
		 * The empty default is replaced by the constructor argument when that is non-null, so the
		 * table here is never null.
		 */
		public Hashtable m_htEnvironmentPropsFromNewProject = new Hashtable();

		public EnvironmentPropertiesHierarchyCallback(SSHierarchyServiceHandler.SiteInfo siteInfo,
															Hashtable envPropsVers2)
		{
			m_siteInfo = siteInfo;

			if (envPropsVers2 != null)
			{
				m_htEnvironmentPropsFromNewProject = envPropsVers2;
			}
		}

		public int callback(Node node, String pos, int nFlags, int level)
			throws ServiceException
		{
			// Stripping happens first, so afterwards only required properties still have a local
			// value for the names being checked.
			int nRetVal = 0;

			// Remove the environment properties from this node.
			if (removeNamedEnvironmentProperties(node, m_htEnvironmentPropsFromNewProject))
			{
				m_bDOMChanged = true;
			}

			// preserve based properties from the site node

			if (m_htEnvironmentPropsFromNewProject != null
				&& m_htEnvironmentPropsFromNewProject.size() > 0)
			{
				Node nodeFromSite = null;

				// Get the nodeId of the service site section.
				String nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "nodeId");
				// A node with a nodeId is matched through the site's nodeId map. A project element
				// without one is matched to the site root. An unknown nodeId gives no match, and
				// the node keeps its stripped state.
				if (nodeId != null)
				{
					nodeFromSite = (Node)m_siteInfo.m_htNodeIdToNode.get(nodeId);
				}
				else if (node.getNodeName().equals("project"))
				{
					nodeFromSite = getProjectRootNode(m_siteInfo);
				}

				// Look for environment properties from the service site.
				// if present, then set properties in the current project/section element.

				if (nodeFromSite != null)
				{
					// For example, a non-required key "x" with site value "1" was stripped above
					// and is set back to "1". If the site node lacks "x", it stays removed.
					Enumeration enumKeysToSet = m_htEnvironmentPropsFromNewProject.keys();
					while (enumKeysToSet.hasMoreElements())
					{
						String envPropKey = (String)enumKeysToSet.nextElement();
						String envPropValue = SSHierarchyServiceHandler.getNodePropertyAllowMissing(nodeFromSite, envPropKey);
						if (envPropValue != null)
						{
							String localEnvProp = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, envPropKey);
							// Required properties are always overwritten with the site value, and
							// others are filled in only where absent.
							if (localEnvProp == null
								|| SSCustomProperties.isRequiredProperty(envPropKey))
							{
								// Set the property in the destination.
								setNodeProperty(m_siteInfo, node, envPropKey, envPropValue);
								m_bDOMChanged = true;
							}
						}
					}
				}
			}

			return nRetVal;
		}
		public int finishLevel(int level)
			throws ServiceException
		{
			return 0;
		}
		public void finish()
		{
		}
	};

	// Traverse the destination DOM and merge all associated information with the source DOM.
	// This is part of the merge process when importing a new project diff file.

	public class ProjectMergeHierarchyCallback
				implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		/**
		 * siteInfo must not be null, because its site id is read in the constructor.
		 */
		protected SSHierarchyServiceHandler.SiteInfo m_siteInfo = null;
		public String m_srcSiteId = null;
		public Hashtable m_htPrimaryAssoc = null;
		public Hashtable m_htSecondaryAssoc = null;
		public Hashtable m_htPrimaryPlaceholderAssoc = null;
		public Hashtable m_htSecondaryPlaceholderAssoc = null;
		public Hashtable m_htPrimaryTemplateAssoc = null;
		public Hashtable m_htSecondaryTemplateAssoc = null;
		public boolean m_bDOMChanged = false;

		ProjectMergeHierarchyCallback(
					SSHierarchyServiceHandler.SiteInfo siteInfo, Hashtable primaryAssoc, 
					Hashtable secondaryAssoc, Hashtable primaryPlaceholderAssoc,
					Hashtable secondaryPlaceholderAssoc, Hashtable primaryTemplateAssoc,
					Hashtable secondaryTemplateAssoc)
		{
			m_siteInfo = siteInfo;
			m_srcSiteId = siteInfo.m_siteId;

			m_htPrimaryAssoc = primaryAssoc;
			m_htSecondaryAssoc = secondaryAssoc;

			m_htPrimaryPlaceholderAssoc = primaryPlaceholderAssoc;
			m_htSecondaryPlaceholderAssoc = secondaryPlaceholderAssoc;

			m_htPrimaryTemplateAssoc = primaryTemplateAssoc;
			m_htSecondaryTemplateAssoc = secondaryTemplateAssoc;

			// Null tables are replaced by empty ones, so lookups in mergeAssociations never run on
			// null.
			if (m_htPrimaryAssoc == null)
			{
				m_htPrimaryAssoc = new Hashtable();
			}

			if (m_htSecondaryAssoc == null)
			{
				m_htSecondaryAssoc = new Hashtable();
			}

			if (m_htPrimaryPlaceholderAssoc == null)
			{
				m_htPrimaryPlaceholderAssoc = new Hashtable();
			}

			if (m_htSecondaryPlaceholderAssoc == null)
			{
				m_htSecondaryPlaceholderAssoc = new Hashtable();
			}

			if (m_htPrimaryTemplateAssoc == null)
			{
				m_htPrimaryTemplateAssoc = new Hashtable();
			}

			if (m_htSecondaryTemplateAssoc == null)
			{
				m_htSecondaryTemplateAssoc = new Hashtable();
			}
		}

		public int callback(Node node, String pos, int nFlags, int level)
			throws ServiceException
		{
			// Get the nodeId of the service site section.
			String nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "nodeId");
			if (nodeId != null)
			{
				// All six URL properties are merged for every node that has a nodeId. Kinds with
				// empty tables simply never match.
				mergeAssociations(nodeId, node, m_htPrimaryAssoc, "primaryUrl");
				mergeAssociations(nodeId, node, m_htSecondaryAssoc, "secondaryUrl");
				mergeAssociations(nodeId, node, m_htPrimaryPlaceholderAssoc, "primaryPlaceholderDefinitionUrl");
				mergeAssociations(nodeId, node, m_htSecondaryPlaceholderAssoc, "secondaryPlaceholderDefinitionUrl");
				mergeAssociations(nodeId, node, m_htPrimaryTemplateAssoc, "primaryTemplateUrl");
				mergeAssociations(nodeId, node, m_htSecondaryTemplateAssoc, "secondaryTemplateUrl");
			}

			return 0;
		}

		public int finishLevel(int level)
			throws ServiceException
		{
			return 0;
		}

		public void finish()
		{
		}

		protected void mergeAssociations(String nodeId, Node node,
			Hashtable assocHashes, String propertyName)
			throws ServiceException
		{
			// The entry for this node maps query parameter names to the values the user had set.
			Hashtable htUserChanges = (Hashtable)assocHashes.get(nodeId);
			if (htUserChanges != null)
			{
				// Add queries to the link.
				String mainUrlBeforeMerge = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, propertyName);
				// Query escaping is requested only for primaryUrl and secondaryUrl.
				String mergedUrl = mergeUserChangesIntoUrl(
							mainUrlBeforeMerge, htUserChanges,
							propertyName.equals("primaryUrl") ||
							propertyName.equals("secondaryUrl"));
				// A null merged URL means nothing differed, so the property and m_bDOMChanged are
				// left as they were.
				if (mergedUrl != null)
				{
					// Since the merged URL is different than the original, then there is a change that is intended.
					// Merge the changes back into the destination.
					setNodeProperty(m_siteInfo, node, propertyName, mergedUrl);
					m_bDOMChanged = true;
				}
			}
		}

		public String mergeUserChangesIntoUrl(String mainUrl, Hashtable changes, boolean bEscapeQueries)
		{
			// An empty or null changes table always gives null.
			String mergedUrl = null;
			if (changes != null && changes.size() > 0)
			{
				boolean bChangesFound = false;
				Properties parameters = new Properties();
				// parseNodeUrl splits the URL into its base, which is returned, and its query
				// parameters, which are filled into parameters.
				String url = SSCommon.parseNodeUrl(mainUrl, parameters);

				// compare user changes against the current link properties and overwrite values if needed
				Enumeration enumKeys = parameters.keys();
				// Parameters present in both places take the user's value when it differs. For
				// example, link {a=1,b=2} with changes {b=3,c=4} gets b=3 here.
				while (enumKeys.hasMoreElements())
				{
					String key = (String)enumKeys.nextElement();
					String linkPropValue = parameters.getProperty(key);
					String changePropValue = (String)changes.get(key);
					boolean bEqual = (changePropValue != null && linkPropValue != null && changePropValue.equals(linkPropValue));
					if (changePropValue != null && !bEqual)
					{
						// Overwrite the value of the parameter
						parameters.setProperty(key, changePropValue);
						bChangesFound = true;
					}
				}

				// add any changes that are in user hashtable but not yet in link properties
				enumKeys = changes.keys();
				// User parameters that are missing from the link are added, so the example above
				// ends as a=1, b=3, c=4. Link parameters with no user entry are kept.
				while (enumKeys.hasMoreElements())
				{
					String key = (String)enumKeys.nextElement();
					String changePropValue = (String)changes.get(key);
					if (!parameters.containsKey(key))
					{
						parameters.setProperty(key, changePropValue);
						bChangesFound = true;
					}
				}

				// The URL is rebuilt only when something changed. For example, changes {a=1}
				// against link {a=1} give null.
				if (bChangesFound)
				{
					mergedUrl = SSCommon.assembleNodeUrl(url, parameters, bEscapeQueries);
				}
			}

			return mergedUrl;
		}
	};
}
