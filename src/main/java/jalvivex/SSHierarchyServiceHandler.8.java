/*
 * Keeps Site Studio project hierarchies on disk and answers hierarchy services for them: it saves
 * the in-memory project DOM held in a SiteInfo, reports per-project and stopped-site state as
 * result sets, and adds new section nodes. Saving writes the DOM to a ".tmp" sibling, renames it
 * over the project file, records the new timestamp, recomputes a checksum-based change monitor
 * token, touches the change files and runs the JalviVexProjectChange filter. Adding a node
 * reserves the site info twice, first read-only to check rights and pick an id source, then for
 * writing to append the section. Every reserve call is paired with its release in a finally block,
 * and saving requires the "projectsDirReserve" lock to be held.
 */
package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Update Site Studio supporting services.
 *
 **/
public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Shared by all handler instances and keyed by site id with StoppedSiteInfo values;
	 * getStoppedSitesResultSet reads it only between reserveSiteInfoMap(false) and
	 * releaseSiteInfoMap(false).
	 */
	static Hashtable m_htStoppedSiteIdToStoppedSiteInfo;

	/**
	 * Describes one stopped site; getStoppedSitesResultSet copies m_siteId, m_siteLabel and
	 * m_dDocName into the siteId, siteLabel and projectDocName columns of its rows.
	 */
	static public class StoppedSiteInfo
	{
		String		m_siteId				= null;
		String		m_siteLabel			= null;
		String		m_dDocName			= null;
		String		m_stoppedErrorPageDocName = null;
	}

	////////////////////////////////////////////////////////////////
	// Utility Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Save cached project to temp file.
	 */
	protected void saveTempProjectFile(SiteInfo siteInfo)
	throws ServiceException
	{
		// See if hierarchy file is being overwritten.
		assertLock("projectsDirReserve");
		String filePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File projectFile = new File(filePath);
		long currentWriteTime = projectFile.lastModified();
		// File.lastModified returns 0 for a missing file, so the first save of a new project never
		// counts as a write fault; otherwise the file must still carry the timestamp this SiteInfo
		// recorded after its own last save.
		if ((currentWriteTime != 0) &&
		    (siteInfo.m_lastWriteTime != currentWriteTime))
		{
			SystemUtils.trace("jalvivex", "Write Fault - Project: " +
				siteInfo.m_dDocName + " Current: " +
				siteInfo.m_lastWriteTime + " Found: " +
				currentWriteTime + ".");

			// Save environment to help with diagnosing the problem.
			generateWriteFaultInfo(siteInfo);

			// Alert the monitor of the write fault.
			SubjectManager.notifyChanged("ss_projectchange");

			// Abort the operation.
			String msg = LocaleUtils.encodeMessage("csSSProjectWriteFault", null, siteInfo.m_siteId, siteInfo.m_dDocName);
			m_service.createServiceException(null, msg);
		}


		// Save cached DOM to temp file.
		String tempProjectsDirPath = getTempProjectsPath();
		// The DOM is written in full to "<dDocName>.tmp" in the temp projects directory and only
		// then renamed over the project file, so the project file is replaced as a whole rather
		// than written in place.
		String zipName = tempProjectsDirPath + siteInfo.m_dDocName;
		String tempProjectFile = zipName + ".tmp";

		// The outer loop repeats the save while the file timestamp is unchanged, because on a
		// coarse clock a second save in the same tick would leave the write-fault check unable to
		// tell the saves apart. It stops once the timestamp differs, when no file existed before
		// (previousWriteTime 0), or after 5000 ms. Example: on a 1 s clock the previous time is
		// 10000 and a save at 10400 still reads 10000, so the loop sleeps 1000 ms and saves again,
		// reading 11000 and ending.
		long endTimeMillis = System.currentTimeMillis();
		long startTimeMillis = endTimeMillis;
		long previousWriteTime = projectFile.lastModified();
		boolean firstLoop = true;
		do
		{
			// If not the first time through the loop, wait until the resolution
			// of the time stamp updates.
			if (!firstLoop)
			{
				// Setting SSIgnoreProjectTimestampResolutionCheck makes the loop end after the
				// first save even when the timestamp did not move.
				boolean ignoreProjectResolutionCheck = SharedObjects.getEnvValueAsBoolean("SSIgnoreProjectTimestampResolutionCheck", false);
				if (ignoreProjectResolutionCheck)
				{
					// This check can be disabled.
					SystemUtils.trace("jalvivex-projects", "Ignoring project timestamp resolution check for: " + filePath);
					break;
				}
				threadSleep(1000l);
			}

			boolean retrySave = true;
			int saveRetries = 0;
			// The inner loop allows four attempts in all: failures 1 to 3 sleep 500 ms and retry,
			// and the fourth failure (saveRetries 4 > 3) is rethrown as a ServiceException.
			while (retrySave)
			{
				retrySave = false;
				++saveRetries;
				try
				{
					// Times are taken only in verbose mode; the trace shows total time, then DOM
					// write, rename and timestamp read in that order.
					long tempTime = 0;
					long fileWriteTime = 0;
					long doneTime = 0;
					if (SystemUtils.m_verbose)
					{
						tempTime = System.currentTimeMillis();
					}
					saveDomToFile(siteInfo.m_projectDom, tempProjectFile);
					if (SystemUtils.m_verbose)
					{
						fileWriteTime = System.currentTimeMillis();
					}
					FileUtils.renameFileEx(
								new File(tempProjectFile),
								projectFile,
								true);
					if (SystemUtils.m_verbose)
					{
						doneTime = System.currentTimeMillis();
					}
					// This timestamp is what the write-fault check at the start of the next save
					// compares against, and what the outer loop compares with previousWriteTime.
					siteInfo.m_lastWriteTime = projectFile.lastModified();


					if (SystemUtils.m_verbose)
					{
						long endTime = System.currentTimeMillis();
						SystemUtils.trace("jalvivex-projects",
										  "Project write time: " +
										  (endTime - tempTime) + ", " +
										  (fileWriteTime - tempTime) + ":" +
										  (doneTime - fileWriteTime) + ":" +
										  (endTime - doneTime));
					}
				}
				catch (Exception e)
				{
					SystemUtils.trace("jalvivex-projects",
									"Caught exception " + saveRetries + " writing project to disk: " + e.getMessage());
					if (saveRetries <= 3)
					{
						retrySave = true;
						threadSleep(500l);
					}
					else
					{
						throw new ServiceException(e);
					}
				}
			}

			endTimeMillis = System.currentTimeMillis();
			firstLoop = false;
		}
		// The loop runs again only if the file existed before, its timestamp did not change and
		// less than five seconds have passed since the first attempt.
		while ((previousWriteTime > 0) &&
			   (previousWriteTime == siteInfo.m_lastWriteTime) &&
			   ((endTimeMillis - startTimeMillis) < 5000l));

		// Remember the old change monitor token.
		String oldChangeMonitorToken = siteInfo.m_changeMonitorToken;
		// Handle case in which multiple updates are done via a
		// single service request.
		if (m_binder.getLocal("ssOldChangeMonitorToken") == null)
		{
			// The first save in a request records the token from before any change; a later save
			// replaces it only when the binder's ssChangeMonitorToken no longer matches this
			// site's current token.
			m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
		}
		else
		{
			String lastToken = m_binder.getLocal("ssChangeMonitorToken");
			if (lastToken != null && !lastToken.equals(siteInfo.m_changeMonitorToken))
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}

		// Compute the new change monitor token for the project.
		long changeMonitorToken = computeChangeMonitorToken(filePath);
		siteInfo.m_changeMonitorToken = "" + changeMonitorToken;
		if (!oldChangeMonitorToken.equals(siteInfo.m_changeMonitorToken))
		{
		}

		// The new token goes into the binder before the change files are touched and the filter
		// runs.
		addSiteChangeTokenToBinder(siteInfo);

		// Change the modification time of the supporting files to indicate
		// that something has changed.
		setInitialChangeFile(siteInfo.m_dDocName);
		updateProjectChangeCounter(true);

		if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
		{
			String changeFilePath = getChangeFilePath();
			SystemUtils.trace("jalvivex-timestamps",
							  "Updating time stamp for '" + changeFilePath + "' to " + (new File(changeFilePath)).lastModified());
		}

		// Perform PluginFilters filtering of successful project updates.
		try
		{
			// These values are passed to the JalviVexProjectChange filter; any filter failure is
			// only logged, so the save itself still succeeds. JalviVex_projectFilePath is
			// removed in finally, while siteId and dDocName stay in the binder.
			m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
			m_binder.putLocal("JalviVex_dDocName", siteInfo.m_dDocName);
			m_binder.putLocal("JalviVex_projectFilePath", filePath);

			// The project root's "external" property is passed on only when the root has one.
			String externalProps = getNodePropertyAllowMissing(getProjectRootNode(siteInfo), "external");
			if (externalProps != null)
			{
				m_binder.putLocal("JalviVex_external", externalProps);
			}

			PluginFilters.filter("JalviVexProjectChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			m_binder.removeLocal("JalviVex_projectFilePath");
		}
	}

	/**
	 * Suspend thread, handling exception.
	 */
	public static void threadSleep(long duration)
    {
	    // An interrupt or other exception is logged and swallowed, so the sleep can end early; the
	    // timed loops in saveTempProjectFile still bound their total wait.
	    try
        {
	        Thread.sleep(duration);
        }
        catch (Exception e)
        {
	        SystemUtils.dumpException(null, e);
        }
    }

	/**
	 * Compute the change monitor token for a given file.
	 */
	protected long computeChangeMonitorToken(String filePath)
    {
        // A failed checksum falls back to a random long seeded with the current time, so the token
        // still almost surely differs from the last one and monitors see a change rather than a
        // stale value.
        long changeMonitorToken = 0;

		try
		{
			changeMonitorToken = SSCommon.computeFileChecksum(filePath);
		}
		catch (Exception e)
		{
			// Couldn't compute change monitor token. Just make up a new
			// token so that monitors won't be confused by a bad value.
			e.printStackTrace();

			Random rng = new Random(System.currentTimeMillis());
			changeMonitorToken = rng.nextLong();
		}

		return(changeMonitorToken);
    }

	/**
	 * Set project initial change token file.
	 */
	void setInitialChangeFile(String dDocName)
	throws ServiceException
	{
		// Create the change token file if it does not exist yet.
		String changeTokenPath = getTempProjectInitialChangeTimeFilePath(dDocName);
		File changeTokenFile = new File(changeTokenPath);
		// Because an existing file is left alone, its timestamp shows when it first appeared, not
		// the time of the latest save.
		if (!changeTokenFile.exists())
		{
			FileUtils.touchFile(changeTokenPath);

			if (SystemUtils.isActiveTrace("jalvivex-timestamps"))
			{
				SystemUtils.trace("jalvivex-timestamps",
								  "Updated time stamp for '" + changeTokenPath + "' to " + changeTokenFile.lastModified());
			}
		}
	}

	/**
	 * Save a DOM to a temp file.
	 */
	public static void saveDomToFile(Document dom, String filePath)
		throws ServiceException
	{
		// Writes the DOM with its XML declaration through saveDom; the stream is closed in
		// finally, and a failure to close is logged but not thrown.
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(filePath);
			saveDom(dom, new StreamResult(os));
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				os = null;
			}
		}
	}

	/**
	 * Save DOM to specified result.
	 */
	public static void saveDom(Node rootNode, StreamResult result)
		throws ServiceException
	{
		// Keeps the XML declaration and indentation.
		saveDom(rootNode, result, false);
	}

	/**
	 * Save DOM to specified result.
	 */
	public static void saveDom(Node rootNode, StreamResult result, boolean omitXmlDecl)
		throws ServiceException
	{
		// Save out the DOM.
		Transformer xformer = null;
		try
		{
			TransformerFactory xformFactory = TransformerFactory.newInstance();

			// Specify the transforms.
			xformer =  xformFactory.newTransformer();
			// Output is indented by default; when the declaration is omitted, indentation is
			// turned off and the method is set to xml, which overrides this line.
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (omitXmlDecl)
			{
				xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				xformer.setOutputProperty(OutputKeys.METHOD, "xml");
				xformer.setOutputProperty(OutputKeys.INDENT, "no");
			}
			try
			{
				// Sets a two-space indent amount through a processor-specific key; transformers
				// that reject the key are ignored and keep their default.
				xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			catch (IllegalArgumentException e)
			{
				// Ignore transformers that do not support this property.
			}

			// Do the transform.
			xformer.transform(new DOMSource(rootNode), result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

/////////////////////////////////////////////////////////////////////
// Service Handlers
/////////////////////////////////////////////////////////////////////

	/**
	 * Return result set for each project state information.
	 */
	public void getProjectsStatesResultSet()
	throws ServiceException, DataException
	{
		// The action's first parameter names the result set; with no parameters, or a null name,
		// nothing is added to the binder.
		int numParams = m_currentAction.getNumParams();
		if (numParams > 0)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(0);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				ResultSet projectsState = getProjectsStatesResultSetEx();
				m_binder.addResultSet(resultSetName, projectsState);
			}
		}
	}

	/**
	 * Gets the stopped sites result set.
	 */
	public void getStoppedSitesResultSet()
	throws ServiceException, DataException
	{
		// Parameter 0 names a set built from the in-memory stopped-site map, and parameter 1 names
		// a set loaded from disk while the projects directory is reserved; each is built only when
		// its name is present.
		int numParams = m_currentAction.getNumParams();
		if (numParams >= 1)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(0);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				DataResultSet resultSet = new DataResultSet(new String[] { "siteId", "siteLabel", "projectDocName" });

				reserveSiteInfoMap(false);
				try
				{
					Enumeration enumeration = m_htStoppedSiteIdToStoppedSiteInfo.elements();
					while (enumeration != null && enumeration.hasMoreElements())
					{
						StoppedSiteInfo info = (StoppedSiteInfo) enumeration.nextElement();

						Vector row = resultSet.createEmptyRow();
						row.setElementAt(info.m_siteId, 0);
						row.setElementAt(info.m_siteLabel, 1);
						row.setElementAt(info.m_dDocName, 2);
						resultSet.addRow(row);
					}
				}
				finally
				{
					releaseSiteInfoMap(false);
				}

				m_binder.addResultSet(resultSetName, resultSet);
			}
		}

		if (numParams >= 2)
		{
			// Get the name of result set argument.
			String resultSetName = m_currentAction.getParamAt(1);

			// Skip if no result set specified.
			if (resultSetName != null)
			{
				DataResultSet stoppedSites = null;
				reserveProjectsDirectory();
				try
				{
					stoppedSites = loadStoppedSites();
				}
				finally
				{
					releaseProjectsDirectory();
				}

				// A null result from loadStoppedSites adds no result set.
				if (stoppedSites != null)
				{
					m_binder.addResultSet(resultSetName, stoppedSites);
				}
			}
		}
	}

	/**
	 * Save environment to file to help diagnose a write fault.
	 */
	public void generateWriteFaultInfo(SiteInfo writeFaultSiteInfo)
	{
		try
		{
			// Only the faulting project's row is added to the otherwise empty set, so the dump
			// does not reserve any other site. Any failure is logged and never thrown, so
			// saveTempProjectFile still goes on to abort.
			DataResultSet projectsState = getProjectStatesResultSet(); // Create ResultSet.

			// Add in the problem project.
			projectsState.addRow(getProjectStateResultSetRow(writeFaultSiteInfo, projectsState));

			// Update the binder.
			DataBinder binder = new DataBinder();
			// The request binder is merged into a new binder, so the dump holds the request values
			// plus the ProjectsState set without changing m_binder.
			binder.merge(m_binder);
			binder.addResultSet("ProjectsState", projectsState);


			// Serialize it to disk.
			if (SharedObjects.getEnvValueAsBoolean("SSSaveWriteFaultInfo", true))
			{
				try
				{
					// Saved as writeFault.dat in the site config directory when
					// SSSaveWriteFaultInfo is true, which is the default.
					ResourceUtils.serializeDataBinder(getSiteConfigDir(), "writeFault.dat", binder, true, true);
				}
				catch (ServiceException e)
				{
					SystemUtils.errorEx(
					          e,
					          LocaleUtils.encodeMessage("csSSErrorSavingWriteFaultInfo", null),
					          "jalvivex");
				}
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Builds the state result set for all projects.
	 */
	public ResultSet getProjectsStatesResultSetEx()
		throws ServiceException
	{
		// Each site is reserved read-only just long enough to build its row; a ServiceException
		// for one site is logged and that site is left out, so the set can have fewer rows than
		// getAllSiteIds returned.
		DataResultSet result = getProjectStatesResultSet(); // Create ResultSet.

		// Walk through the projects adding rows to ResultSet.
		Vector allSiteIds = getAllSiteIds();
		for (int i = 0; i < allSiteIds.size(); ++i)
		{
			String siteName = (String)allSiteIds.elementAt(i);
			try
			{
				SiteInfo projectsSiteInfo = reserveSiteInfo(siteName, false, m_workspace, true);
				try
				{
					result.addRow(getProjectStateResultSetRow(
							projectsSiteInfo,
							result));
				}
				finally
				{
					releaseSiteInfo(projectsSiteInfo, false);
				}
			}
			catch (ServiceException e)
			{
				String msg = LocaleUtils.encodeMessage("csSSErrorGeneratingWriteFaultInfo", null, siteName);
				SystemUtils.errorEx(
						e,
						msg,
				        "jalvivex");
			}
		}

		return(result);
	}

	/**
	 * Creates a new ResultSet for "ProjectsState"
	 */
	public DataResultSet getProjectStatesResultSet()
	{
		// Column order must match the indexes 0 to 18 that getProjectStateResultSetRow writes.
		DataResultSet result = new DataResultSet(
							new String[] {
								"siteId",
								"siteLabel",
								"dDocName",
								"dRevClassID",
								"nodeCount",
								"nextNodeId",
								"lastWriteTime",	// in ms, as a long
								"lastWriteTime2",	// formatted
								"xmlFileExists",
								"xmlFileTimestamp",	// in ms, as a long
								"xmlFileTimestamp2",// formatted
								"oodFileExists",
								"oodFileTimestamp",	// in ms, as a long
								"oodFileTimestamp2",// formatted
								"currentTime",		// in ms, as a long
								"currentTime2",		// formatted
								"ssChangeMonitorToken",
								"isOnDemand",
								"external"
							});

		return(result);
	}

	public Vector getProjectStateResultSetRow(SiteInfo siteInfo, DataResultSet projectsState)
	{
		// Any exception is logged and the row is returned as far as it was filled. The label,
		// dRevClassID and external columns stay empty when their source is missing.
		Vector row = projectsState.createEmptyRow();
		try
		{
			row.setElementAt(siteInfo.m_siteId, 0);

			String siteLabel = getSiteLabelAllowMissing(siteInfo);
			if (siteLabel != null)
			{
				row.setElementAt(siteLabel, 1);
			}
			row.setElementAt(siteInfo.m_dDocName, 2);
			if (siteInfo.m_dRevClassID != null)
			{
				row.setElementAt(siteInfo.m_dRevClassID, 3);
			}
			row.setElementAt("" + siteInfo.m_htNodeIdToNode.size(), 4); // nodeCount
			row.setElementAt("" + siteInfo.m_nextNodeId, 5);	// nextNodeId
			row.setElementAt("" + siteInfo.m_lastWriteTime, 6);
			row.setElementAt(LocaleUtils.formatODBC(new Date(siteInfo.m_lastWriteTime)), 7);

			String xmlFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
			// A checkFile result of 0 is stored as "1", any other result as "0".
			row.setElementAt(((FileUtils.checkFile(xmlFilePath, true, false) == 0) ? "1" : "0"), 8);
			// A missing file gives lastModified 0, so the timestamp columns show 0 and the
			// formatted epoch start.
			long xmlFileTimestamp = (new File(xmlFilePath)).lastModified();
			row.setElementAt("" + xmlFileTimestamp, 9);
			row.setElementAt(LocaleUtils.formatODBC(new Date(xmlFileTimestamp)), 10);

			String oodFilePath = getTempProjectInitialChangeTimeFilePath(siteInfo.m_dDocName);
			row.setElementAt(((FileUtils.checkFile(oodFilePath, true, false) == 0) ? "1" : "0"), 11);
			long oodFileTimestamp = (new File(oodFilePath)).lastModified();
			row.setElementAt("" + oodFileTimestamp, 12);
			row.setElementAt(LocaleUtils.formatODBC(new Date(oodFileTimestamp)), 13);

			long currentTime = System.currentTimeMillis();
			row.setElementAt("" + currentTime, 14);
			row.setElementAt(LocaleUtils.formatODBC(new Date(currentTime)), 15);

			row.setElementAt(siteInfo.m_changeMonitorToken, 16);
			row.setElementAt(siteInfo.m_isOnDemand ? "1" : "0", 17);

			Node root = getProjectRootNode(siteInfo);
			if (root != null)
			{
				String external = getNodePropertyAllowMissing(root, "external");
				boolean isExternal = StringUtils.convertToBool(external, false);
				// Stored as "true" or "false", while the other flag columns use "1" and "0".
				row.setElementAt(isExternal ? "true" : "false", 18);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}

		return(row);
	}

	/**
	 * Add new section with specified parent node id, new node id, and label.
	 */
	public void addNode()
		throws ServiceException, DataException
	{
		// finishDelayedWrite runs even when adding the node fails.
		try
		{
			addNodeEx();
		}
		finally
		{
			finishDelayedWrite();
		}
	}

	public void addNodeEx()
		throws ServiceException, DataException
	{
		// Get virtual site id.
		String virtualSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");

		// Get parent node id.
		String parentSectionId = SSCommon.getRequiredLocal(m_binder, "nodeId");

		// See if nodeid was given in the request.
		String newNodeId = m_binder.getLocal("newNodeId");
		// Get the sections label.
		String newNodeLabel = m_binder.getLocal("newNodeName");
		// A missing or empty newNodeName is replaced by the localized default section name.
		if (newNodeLabel == null || newNodeLabel.length() == 0)
		{
			newNodeLabel = LocaleResources.getString("wwSSDefaultNewSectionName", m_service);
		}

		// Check permissions and initially allocate the nodeid if using the
		// global counter.

		if (newNodeId == null)
		{
			// The first reservation is read-only: it checks level 2 security on the parent and
			// decides whether ids come from the global counter, which is then read after the site
			// info is released.
			boolean useGlobalCounter = false;
			SiteInfo siteInfo = reserveSiteInfo(virtualSiteId, false);
			try
			{
				Node parentNode = getNode(siteInfo, parentSectionId);
				verifyNodeSecurity(parentNode, 2);
				useGlobalCounter = useGlobalNodeIdCounter(siteInfo);
			}
			finally
			{
				releaseSiteInfo(siteInfo, false);
			}

			if (useGlobalCounter)
			{
				newNodeId = getNextNodeId();
			}
		}

		// Security is checked again under the write reservation because the hierarchy can change
		// between the two reservations.
		SiteInfo siteInfo = reserveSiteInfo(virtualSiteId, true);
		try
		{
			// Get the node that this section should be created under.
			Node parentNode = getNode(siteInfo, parentSectionId);
			verifyNodeSecurity(parentNode, 2);

			// Create a new node
			Document dom = getProjectDom(siteInfo);
			if (dom != null)
			{
				// See if nodeid given in the request.
				if (newNodeId == null)
				{
					// Get a new nodeid from the project file.
					newNodeId = generateProjectBasedNodeId(siteInfo);
				}

				// Verify that the nodeid is valid.
				validateCustomNodePropertyValue("nodeId", newNodeId);

				// See whether global counter or project counter is being used.
				String nodeCounter = getSiteNodeCounter(siteInfo);
				// With a project counter the id only has to be new within this site's node map;
				// without one, isNodeIdUnique must confirm it is unique globally.
				if (nodeCounter != null)
				{
					// Verify that this id is not already in use.
					if (siteInfo.m_htNodeIdToNode.containsKey(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}
				else
				{
					// Verify that the nodeId is globally unique.
					if (!isNodeIdUnique(newNodeId))
					{
						String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, newNodeId);
						throw new ServiceException(msg);
					}
				}

				SystemUtils.trace("jalvivex",
								  "Adding node: " + newNodeId + " to site: " +
								  virtualSiteId);

				// Create the new section.
				Element newSection = dom.createElement("section");
				newSection.setAttribute("nodeId", newNodeId);

				// Set the section label.
				newSection.setAttribute("label", newNodeLabel);

				// Add defaultUrlPageName if requested.
				Node projectRoot = getProjectRootNode(siteInfo);
				if (projectRoot != null)
				{
					String urlPageName = getNodePropertyAllowMissing(projectRoot, "defaultUrlPageName");
					if (urlPageName != null && urlPageName.length() != 0)
					{
						newSection.setAttribute("urlPageName", urlPageName);
						m_binder.putLocal("urlPageName", urlPageName);
					}

					// Add Manual Posting attribute if requested.
					String siteAllowReadyToReplicate = getNodePropertyAllowMissing(projectRoot, "siteAllowReadyToReplicate");
					if (StringUtils.convertToBool(siteAllowReadyToReplicate, false))
					{
						newSection.setAttribute("readyToReplicate", "false");
					}
				}

				// Add properties to the node.
				List clearRegionAssociations = new ArrayList();
				boolean useMultiPropertyWrites = SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false);
				// By default properties are set after the write reservation is released, and the
				// JalviVexDelayProjectWrite condition follows SSAllowDelayedProjectWrites. With
				// SSUseMultiPropertyWrites they are set directly on the new element before it is
				// appended.
				if (!useMultiPropertyWrites)
				{
					// Properties are set after the site info is released.
					m_service.setConditionVar("JalviVexDelayProjectWrite", SharedObjects.getEnvValueAsBoolean("SSAllowDelayedProjectWrites", false));
				}
				else
				{
					// Set the properties directly on the new section.
					setAddedNodeProperties(newSection, clearRegionAssociations);
				}

				// Add the section to the project.
				Node newSectionNode = parentNode.appendChild(newSection);
				// Registering the new node in the map lets later getNode calls, including the
				// deferred property writes, find it.
				siteInfo.m_htNodeIdToNode.put(newNodeId, newSectionNode);

				// Mark the project as out of date so that
				// the new project will be saved.
				setProjectOutOfDate(siteInfo);

				// Update region associations for those properties that refer to files.
				for (String property : (List<String>)clearRegionAssociations)
				{
					siteInfo.m_regionAssociationInfo.clearEntries(newNodeId, property);
				}

				// Reports the id actually used, whether given, globally counted or generated from
				// the project, and the label after the default was applied.
				m_binder.putLocal("newNodeId", newNodeId);
				m_binder.putLocal("newNodeName", newNodeLabel);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}

		// Make sure that the JavaScript timestamps are updated.
		setJSOutOfDateFlag(virtualSiteId, true);

		// Send JalviVexAddNode notification.
		PluginFilters.filter("JalviVexAddNode", m_service.getWorkspace(), m_binder, m_service);

		// Set the node properties outside of the site info reservation.
		if (newNodeId != null && !SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false))
		{
			// Each request property is applied to the new node through setNodePropertyEx, after
			// the reservation has been released.
			setAddedNodeProperties(virtualSiteId, newNodeId);
		}
	}

	protected void setAddedNodeProperties(Node newSection, List<String> clearRegionAssociations)
		throws ServiceException
	{
		// Reads property0/value0, property1/value1 and so on until the first missing propertyN, so
		// a gap ends the list. An empty name or "id" is rejected, "nodeId" is skipped because the
		// id is already set, and URL, placeholder-definition and template names are collected for
		// region association clearing. Example: property0=label, property1=nodeId and no property2
		// gives rowsProcessed 2.
		int pos = 0;
		String propertyName = null, propertyValue = null;

		try
		{
			while ((propertyName = m_binder.getLocal("property" + pos)) != null)
			{
				propertyValue = m_binder.getLocal("value" + pos);

				if (propertyName == null || propertyName.equals("") ||
					propertyName.equals("id"))
				{
					String msg = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, propertyName);
					m_service.createServiceException(null, msg);
				}

				// Skip node id property as it is already done.
				if ("nodeId".equals(propertyName))
				{
					++pos;
					continue;
				}

				// Set the property for the new section.
				setNodeProperty(null, newSection, propertyName, propertyValue);

				// Update region associations for those properties that refer to files.
				if (propertyName.equals("primaryUrl") || propertyName.equals("secondaryUrl") ||
					propertyName.equals("primaryPlaceholderDefinitionUrl") || propertyName.equals("secondaryPlaceholderDefinitionUrl") ||
					propertyName.equals("primaryTemplateUrl") || propertyName.equals("secondaryTemplateUrl"))
				{
					clearRegionAssociations.add(propertyName);
				}

				++pos;
			}
		}
		finally
		{
			// Return the number of processed rows.
			m_binder.putLocal("rowsProcessed", "" + pos);
		}
	}

	/*
	 * Adds the given parameters as node properties of the given section.
	 */
	protected void setAddedNodeProperties(String virtualSiteId, String parentSectionId)
		throws ServiceException
	{
		// Reads the same propertyN/valueN pairs, but passes each one, including nodeId, to
		// setNodePropertyEx in its own binder holding siteId, nodeId, property and, if present,
		// value. In addNodeEx the parentSectionId argument is the new node's id. rowsProcessed
		// counts the pairs consumed, even when one of them fails.
		int pos = 0;
		String propertyName = null, propertyValue = null;
		// Saves made during these calls can replace ssOldChangeMonitorToken (see
		// saveTempProjectFile), so the value from before the loop is put back in finally and the
		// request keeps reporting the token from before the node was added.
		String oldChangeMonitorToken = m_binder.getLocal("ssOldChangeMonitorToken");
		try
		{
			while ((propertyName = m_binder.getLocal("property" + pos)) != null)
			{
				propertyValue = m_binder.getLocal("value" + pos);
				DataBinder copy = new DataBinder();
				copy.putLocal("siteId", virtualSiteId);
				copy.putLocal("nodeId", parentSectionId);
				copy.putLocal("property", propertyName);
				if (propertyValue != null)
				{
					copy.putLocal("value", propertyValue);
				}
				setNodePropertyEx(copy);

				++pos;
			}
		}
		finally
		{
			// Return the number of processed rows.
			m_binder.putLocal("rowsProcessed", "" + pos);
			// Restore the old change monitor token.
			if (oldChangeMonitorToken != null)
			{
				m_binder.putLocal("ssOldChangeMonitorToken", oldChangeMonitorToken);
			}
		}
	}

}
