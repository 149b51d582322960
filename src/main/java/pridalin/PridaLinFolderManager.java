/*
 * Creates folder collections and looks them up by running content server services internally. Each
 * call builds a fresh DataBinder and runs a service on it through ServiceManager against the
 * shared Workspace. A looked-up collection's binder is kept in a table under a tag the caller
 * chooses. Later calls name a parent by that tag: addCollection reads the parent's dCollectionID
 * and identifyCollectionByRelativePath reads its dCollectionPath. A parent must therefore be
 * identified or added before any child refers to it. Every registered binder is a
 * COLLECTION_GET_INFO response, and request and response binders are traced only in verbose mode.
 */
package pridalin;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.util.IdcMessage;

import java.util.Enumeration;
import java.util.Hashtable;

/***
 * Creates and identifies folder collections by running the collection services internally
 * against the given Workspace. The binder returned for each identified collection is kept
 * under a caller-chosen tag so it can serve as the parent of later operations.
 * <p>
 * This class includes basic plugin logging (see the trace provided) and detailed developer support 
 * DataBinder and ResultSet logging. 
 * 
 */
public class PridaLinFolderManager {

	/**
	 * Prefix added once per nesting level in trace output, so result sets and their fields show up
	 * indented beneath their binder.
	 */
	private static String INDENT = "  ";

	/**
	 * Every service call this manager makes runs against this one Workspace.
	 */
	private Workspace m_workspace;
	/**
	 * Maps a tag to the binder from the last lookup or add under that tag; registering a tag again
	 * replaces the earlier binder, and a null tag makes Hashtable.put throw NullPointerException.
	 */
	private Hashtable m_ObjectTable;

	/**
	 * Each instance has its own table, so a tag registered in one manager cannot be looked up from
	 * another.
	 */
	public PridaLinFolderManager(Workspace ws)
	{
		m_workspace = ws;
		m_ObjectTable = new Hashtable();
	}

	public String identifyCollectionByMark(String objectTag, String mark)
			throws ServiceException, DataException
			{
		try{
			DataBinder binder = new DataBinder();
			// The binder is given to the service first and filled afterward; because it is the
			// same object, the parameters put below are what the request reads.
			Service service = ServiceManager.getInitializedService("COLLECTION_GET_INFO", binder, m_workspace);
			binder.putLocal("IdcService", "COLLECTION_GET_INFO");
			binder.putLocal("mark", mark);
			logRequest(binder, "identifyCollectionByMark:" + mark);
			// The service writes its response into the same binder, which is why the result fields
			// are read from binder after this call.
			service.doUnsecuredRequestInternal();
			logResponse(binder, "identifyCollectionByMark:" + mark);

			// Registration comes before the ID is read, so the tag holds this binder even if the
			// returned dCollectionID is null or blank.
			this.registerObject(objectTag, binder);

			return binder.getLocal("dCollectionID");

		}
		catch (ServiceException e)
		{
			// Logs the failure with the mark as message argument and rethrows, so the caller still
			// sees the ServiceException; a DataException is neither caught nor logged here.
			Report.error(null, e, new IdcMessage("csPridaLinUnableToIdentifyCollectionByMark", new Object[] { mark }));
			throw e;
		}
			 }

	/**
	 * Resolves a path with VCR_NODE_INFO, but registers nothing from that response; it only takes
	 * the ID from it and reloads the collection by that ID.
	 */
	public void identifyCollectionByPath(String objectTag, String path)
			throws ServiceException, DataException
			{
		DataBinder binder = new DataBinder();
		Service service = ServiceManager.getInitializedService("VCR_NODE_INFO", binder, m_workspace);
		binder.putLocal("IdcService", "VCR_NODE_INFO");
		binder.putLocal("path", path);
		logRequest(binder, "identifyCollectionByPath:" + path);
		service.doUnsecuredRequestInternal();
		logResponse(binder, "identifyCollectionByPath:" + path);

		String cp = binder.getLocal("dCollectionPath");
		// A whitespace-only value counts as missing, and in that case a RuntimeException is thrown
		// and no tag is registered.
		if ((cp == null) || (cp.trim().length() == 0)) {
			throw new RuntimeException("Object found at specified path is not a collection: " + path + "; missing dCollectionPath.");
		}
		String cn = binder.getLocal("dCollectionID");
		if ((cn == null) || (cn.trim().length() == 0)) {
			throw new RuntimeException("Object found at specified path is not a collection: " + path + "; missing dCollectionID.");
		}
		// Reloading by ID means the tag ends up holding a COLLECTION_GET_INFO binder, the same
		// kind of binder that the mark and add paths register.
		this.identifyCollectionById(objectTag, cn);
			 }

	public void identifyCollectionById(String objectTag, String dCollectionID)
			throws ServiceException, DataException
			{
		// Registers the response without checking it, so a lookup that returns no collection
		// fields still replaces whatever the tag held before.
		DataBinder binder = new DataBinder();
		Service service = ServiceManager.getInitializedService("COLLECTION_GET_INFO", binder, m_workspace);
		binder.putLocal("IdcService", "COLLECTION_GET_INFO");
		binder.putLocal("hasCollectionID", "1");
		binder.putLocal("dCollectionID", dCollectionID);
		logRequest(binder, "identifyCollectionById:" + dCollectionID);
		service.doUnsecuredRequestInternal();
		logResponse(binder, "identifyCollectionById:" + dCollectionID);

		this.registerObject(objectTag, binder);
			 }

	/**
	 * Overloads fill each omitted argument with null. addCollection skips null or blank optional
	 * fields, so those fields are not sent to COLLECTION_ADD.
	 */
	public void addCollectionOrIdentify(String objectTag, String parentTag, String dCollectionName)
			throws ServiceException, DataException
			{

		String dCollectionOwner = null;

		this.addCollectionOrIdentify(objectTag, parentTag, dCollectionName, dCollectionOwner);

			 }

	public void addCollectionOrIdentify(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner)
			throws ServiceException, DataException
			{

		String dCollectionMark = null;

		this.addCollectionOrIdentify(objectTag, parentTag, dCollectionName, dCollectionOwner, dCollectionMark);

			 }

	public void addCollectionOrIdentify(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner, String dCollectionMark)
			throws ServiceException, DataException
			{

		String dSecurityGroup = null;
		String xForceFolderSecurity = null;

		this.addCollectionOrIdentify(objectTag, parentTag, dCollectionName, dCollectionOwner, dCollectionMark, dSecurityGroup, xForceFolderSecurity);

			 }


	/**
	 * Tries to add the folder, and if the add fails only because it already exists, finds the
	 * existing one by name under the same parent. Example: a parent tag whose dCollectionPath is
	 * "/Contribution Folders" and the name "Reports" leads to a lookup of "/Contribution
	 * Folders/Reports". Either way, objectTag ends up registered.
	 */
	public void addCollectionOrIdentify(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner, String dCollectionMark, String dSecurityGroup, String xForceFolderSecurity)
			throws ServiceException, DataException
			{

		try	{
			this.addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner, dCollectionMark, dSecurityGroup, xForceFolderSecurity);
			// Reached only when the add did not throw.
			this.log("Folder was provisioned successfully: " + dCollectionName);
		}
		catch (ServiceException se) {
			String msg = se.getMessage();
			// The test is a substring match on the exception message text; any other
			// ServiceException is passed through unchanged.
			if (!msg.contains("csCollectionContentAlreadyExists")) {
				throw se;
			}
			// the folder already exists, so identify it below its parent instead
			this.identifyCollectionByRelativePath(objectTag, parentTag, dCollectionName);
		}

			 }

	/**
	 * Joins the parent's stored path and the relative path with exactly one separator, then looks
	 * up the result by path. Example: "/A" and "B" give "/A/B", and "/A/" and "/B" also give
	 * "/A/B". Only one leading slash is removed, so "//B" gives "/A//B".
	 */
	public void identifyCollectionByRelativePath(String objectTag, String parentTag, String relativePath)
			throws ServiceException, DataException
			{
		DataBinder POBinder = (DataBinder)lookupObject(parentTag);
		String dCollectionPath = POBinder.getLocal("dCollectionPath");
		if ((dCollectionPath == null) || (dCollectionPath.trim().length() == 0)) {
			throw new RuntimeException("Object found at parent tag is not a collection: " + parentTag + "; missing dCollectionPath.");
		}
		// Appends the separator only when it is missing, so a parent path that already ends in "/"
		// does not get a second one.
		if (!dCollectionPath.endsWith("/"))
			dCollectionPath = dCollectionPath + "/";

		String path = dCollectionPath + (relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);
		this.identifyCollectionByPath(objectTag, path);
			 }

	/**
	 * Same overload chain as addCollectionOrIdentify, but with no fallback when the folder already
	 * exists.
	 */
	public void addCollection(String objectTag, String parentTag, String dCollectionName)
			throws ServiceException, DataException
			{

		String dCollectionOwner = null;

		this.addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner);

			 }

	public void addCollection(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner)
			throws ServiceException, DataException
			{

		String dCollectionMark = null;

		this.addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner, dCollectionMark);

			 }

	public void addCollection(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner, String dCollectionMark)
			throws ServiceException, DataException
			{

		String dSecurityGroup = null;
		String xForceFolderSecurity = null;

		this.addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner, dCollectionMark, dSecurityGroup, xForceFolderSecurity);

			 }

	/**
	 * Creates the folder under the parent whose dCollectionID is read from the binder registered
	 * at parentTag. It then reloads the new folder by ID, so objectTag holds a full
	 * COLLECTION_GET_INFO binder rather than the add response.
	 */
	public void addCollection(String objectTag, String parentTag, String dCollectionName, String dCollectionOwner, String dCollectionMark, String dSecurityGroup, String xForceFolderSecurity)
			throws ServiceException, DataException
			{
		DataBinder POBinder = (DataBinder)lookupObject(parentTag);
		String POCollectionID = POBinder.getLocal("dCollectionID");

		if ((POCollectionID == null) || (POCollectionID.trim().length() == 0)) {
			throw new RuntimeException("Object found at parent tag is not a collection: " + parentTag + "; missing POCollectionID.");
		}
		DataBinder binder = new DataBinder();

		Service service = ServiceManager.getInitializedService("COLLECTION_ADD", binder, m_workspace);
		binder.putLocal("IdcService", "COLLECTION_ADD");

		// The flag and the parent ID are sent together to name the parent folder by ID.
		binder.putLocal("hasParentCollectionID", "1"); 
		binder.putLocal("dParentCollectionID", POCollectionID);

		binder.putLocal("dCollectionName", dCollectionName);
		// Optional fields are sent only when non-blank, so passing null and passing "  " have the
		// same effect.
		if ((dCollectionOwner != null) && (dCollectionOwner.trim().length() > 0)) {
			binder.putLocal("dCollectionOwner", dCollectionOwner);
		}
		if ((dCollectionMark != null) && (dCollectionMark.trim().length() > 0)) {
			binder.putLocal("dCollectionMark", dCollectionMark);
		}
		if ((dSecurityGroup != null) && (dSecurityGroup.trim().length() > 0)) {
			binder.putLocal("dSecurityGroup", dSecurityGroup);
		}
		if ((xForceFolderSecurity != null) && (xForceFolderSecurity.trim().length() > 0)) {
			// Normalizes to "TRUE" or "FALSE": "1" or "true" in any case gives "TRUE", and any
			// other non-blank value, such as "yes" or "0", gives "FALSE". The default is never
			// used here because the value was already checked to be non-blank.
			xForceFolderSecurity = this.convertToBoolean(xForceFolderSecurity, false) ? "TRUE" : "FALSE";
			binder.putLocal("xForceFolderSecurity", xForceFolderSecurity);
		}

		logRequest(binder, "addCollection:" + dCollectionName);
		service.doUnsecuredRequestInternal();
		logResponse(binder, "addCollection:" + dCollectionName);

		// The new ID is taken from the add response; if it is blank, a RuntimeException is thrown
		// and nothing is registered under objectTag.
		String cn = binder.getLocal("dCollectionID");
		if ((cn != null) && (cn.trim().length() != 0)) {
			identifyCollectionById(objectTag, cn);
		}
		else {
			throw new RuntimeException("collection missing dCollectionID.");
		}
			 }

	/***************************************************
	 *                                                 +
	 * Development support                             +
	 *                                                 +
	 ***************************************************/
	/**
	 * logRequest
	 * 
	 * @param DataBinder, String - db, prefix
	 * 
	 */
	public void logRequest(DataBinder db, String prefix)
	{
		// Verbose mode gates the whole dump; logDataBinder itself has no such check.
		if (!Report.m_verbose)
			return;
		String service = db.getLocal("IdcService");
		log(prefix + " Request data for service: " + service);
		// The binder's contents are nested one INDENT deeper than the heading line.
		logDataBinder(db, prefix + INDENT);
	}

	/**
	 * logResponse
	 * 
	 * @param DataBinder, String - db, prefix
	 * 
	 */
	public void logResponse(DataBinder db, String prefix)
	{
		if (!Report.m_verbose)
			return;
		String service = db.getLocal("IdcService");
		log(prefix + " Response data for service: " + service);
		logDataBinder(db, prefix + INDENT);
	}

	/**
	 * logDataBinder
	 * 
	 * @param DataBinder, String - db, prefix
	 * 
	 */
	public void logDataBinder(DataBinder db, String prefix)
	{
		// make sure dbinder not null
		if (db == null)
		{
			// A null binder is reported in the trace instead of throwing.
			log(prefix + "** DataBinder is NULL");
			return;
		}

		// dump local data
		log(prefix + "<localdata>");

		// walk through local keys
		Enumeration enumKeys = db.getLocalData().keys();
		// Local keys are written in the order the enumeration returns them, not sorted.
		while (enumKeys.hasMoreElements())
		{
			String key = (String) enumKeys.nextElement();
			String value = db.getLocalData().getProperty(key);
			log(prefix + INDENT + key + ": " + value);
		}
		log(prefix + "</localdata>");

		// walk through result sets
		Enumeration enumRsets = db.getResultSetList();
		// Each result set is wrapped in named tags, and its contents are indented one level
		// deeper.
		while (enumRsets.hasMoreElements())
		{
			String rsName = (String) enumRsets.nextElement();
			log(prefix + "<resultset name='" + rsName + "'>");
			logResultSet(db.getResultSet(rsName), prefix + INDENT);
			log(prefix + "</resultset>");
		}
	}

	/**
	 * logResultSet
	 * 
	 * @param ResultSet, String - rs, prefix
	 * 
	 */
	public void logResultSet(ResultSet rs, String prefix)
	{
		// make sure rset not null
		if (rs == null)
		{
			// A null result set is reported in the trace instead of throwing.
			log(prefix + "** DataResultSet is NULL");
			return;
		}

		// walk through rows
		for (rs.first(); rs.isRowPresent(); rs.next())
		{
			// this is the idiom for walking through a ResultSet
			FieldInfo fi = new FieldInfo();
			// Fields are written per row with no row separator, so the fields of consecutive rows
			// follow one another at the same indentation.
			int numFields = rs.getNumFields();		
			for (int i = 0; i < numFields; i++)
			{
				// Fills the reused FieldInfo with column i's metadata; the name comes from it and
				// the value is read by the same index.
				rs.getIndexFieldInfo(i, fi);		
				String key = fi.m_name;
				String value = rs.getStringValue(i);
				log(prefix + INDENT + key + ": " + value);
			}
		}
	}

	/**
	 * log
	 * 
	 * @param String - message
	 * 
	 */
	public void log(String message)
	{
		// All plugin trace output from this class goes through this one section name.
		Report.trace("pridalin", message, null);
	}

	/**
	 * A null object is reported and skipped, which leaves any earlier binder under the same tag in
	 * place; the callers here always pass the binder they just used.
	 */
	private void registerObject(String tag, Object obj)
	{
		if (obj == null) { 
			Report.error(null, null, new IdcMessage("csPridaLinObjectCouldNotBeRegistered", new Object[] { tag }));
			return;
		}
		this.m_ObjectTable.put(tag, obj);
	}


	/**
	 * Lookup object in table
	 * 
	 */	
	protected Object lookupObject(String tag)
	{
		// An unknown tag is reported as an error and returns null instead of throwing.
		Object obj = this.m_ObjectTable.get(tag);
		if (obj == null)
		{
			Report.error(null, null, new IdcMessage("csPridaLinObjectUnknown", new Object[] { tag }));
			return null;
		}
		return obj;
	}

	/**
	 * convert string to boolean - "1" or "true"
	 * returns defaultValue for a null or empty value
	 * 
	 */	
	protected boolean convertToBoolean(String value, boolean defaultValue)
	{
		boolean booleanValue;

		booleanValue = defaultValue;

		if (value != null && value.trim().length() > 0)
		{
			// "1" must match exactly, while "true" matches in any case. Surrounding spaces are
			// trimmed only for the emptiness check, so " true" gives false.
			booleanValue = "1".equals(value) || "true".equalsIgnoreCase(value);
		}
		return booleanValue;
	}

	/***************************************************
	 *                                                 +
	 * End of Development support                      +
	 *                                                 +
	 ***************************************************/

	/***************************************************
	 *                                                 +
	 * BEGIN setup info                                +
	 *                                                 +
	 ***************************************************/

	/// <summary>
	/// Get Jar file version information
	/// </summary>
	/// <returns>string - version string</returns>

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed string and ignores arg.
		return ("releaseInfo=dev,releaseRevision=$Rev: 145494 $");

	} 			

	/***************************************************
	 *                                                 +
	 * END setup info                                  +
	 *                                                 +
	 ***************************************************/

};
