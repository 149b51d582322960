/*
 * Registers four Idoc script functions and evaluates them. One copies decoded name/value
 * properties into local data or result-set fields, one trims a path to its last segment without
 * its extension, and two resolve a document's rendition to a URL. evaluateFunction checks the
 * argument count against the definition table, gets the running Service and its binder, converts
 * the first two arguments to strings, and dispatches on the function id. Both rendition functions
 * share docGetOrCreateRenditionPath, which may run a DOC_INFO lookup that temporarily overwrites
 * values in the service binder and restores them afterward. Resolved URLs and located zip helpers
 * are kept in the temporary resource cache, keyed by dID.
 */
package branolio;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Idoc script functions for zip renditions.
 */
public class BranoLioScriptExtensions extends ScriptExtensionsAdaptor
{
	/**
	 * Names and definition rows are matched by position, and a row's first entry is the id used in
	 * the switch, so adding a function means appending to both tables in the same order.
	 */
	public BranoLioScriptExtensions()
	{
		m_variableTable = null;     // No service variables
		m_functionTable = new String[]
		{
			"strMapCommaSeparatedProperties",
			"strGetFileNameRoot",
			"docGetRenditionPath",
			"docCreateRenditionPath"
		};

		// Each row holds the id, the parameter count (-1 means any count, left to the switch
		// code), the argument types (0 is a string, -1 is unused) and the return type later passed
		// to computeReturnObject.
		m_functionDefinitionTable = new int[][]
		{
			//    id                                  numParms arg1Type  arg2Type returnType
		    { 	0 /*strMapCommaSeparatedProperties*/, 2,      0,        0,       0 },
		    { 	1 /*strGetFileNameRoot*/,             1,      0,        -1,      0 },
		    { 	2 /*docGetRenditionPath*/, 			  -1,     0,        0,       0 },
		    { 	3 /*docCreateRenditionPath*/,		  -1,     0,        0,       0 }
		};
	}

	/**
	* Process function for the function table.
	* Returns true if the function is handled.
	* @param info The ScriptInfo object containing the scripting environment.
	* @param args The Object array of function arguments.
	* @param context The execution context.
	* @throws ServiceException
	*/
	public boolean evaluateFunction(ScriptInfo info, Object [] args, ExecutionContext context)
	   throws ServiceException
	{
		// m_entry is the definition row of the called function, and m_key is its script name.
		int [] config = (int[]) info.m_entry;
		String function = info.m_key;

		// We have different number of parameters for the function, so we can't easily param check in init();

		int nargs = args.length - 1;
		// args carries one extra trailing slot for the return value, so a two-argument call
		// arrives as a three-element array and nargs is 2. A fixed count must match exactly, while
		// -1 rows skip the check, which lets docGetRenditionPath take an optional third argument.
		int allowedParams = config[1];
		if (allowedParams >= 0 && allowedParams != nargs)
		{
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",null, function, allowedParams+"");
			throw new IllegalArgumentException(msg);
		}

		// error message used if the script is not running in a service
		String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
		Service service = ScriptExtensionUtils.getService(context, msg);

		// This is the live request binder, so local values and result-set fields written below
		// land in the caller's data.
		DataBinder binder = service.getBinder();

		// Determine arguments - treat all as strings
		String sArg1 = null, sArg2 = null;

		// Only arguments typed 0 are converted. strGetFileNameRoot declares its second type as -1,
		// so sArg2 stays null for it, and with no arguments both stay null.
		if (nargs > 0  && config[2] == 0)
		{
			sArg1 = ScriptUtils.getDisplayString(args[0], context);
		}
		if (nargs > 1 && config[3] == 0)
		{
			sArg2 = ScriptUtils.getDisplayString(args[1], context);
		}
		// Every branch below sets only oResult; the other holders keep these defaults and are
		// passed with the row's return type.
		boolean bResult = false;
		int    iResult = 0;
		double dResult = 0.0;
		Object oResult = null;

		// Process function
		switch (config[0])
		{
			/*
			strMapCommaSeparatedProperties(PropertiesEncoded, MapStr)

			"Use case:
				1. Map named properties from a comma-separated list into local data.
				2. Map said properties to resultset fields.
			Parameters:
						PropertiesEncoded is a set of properties, in name value pairs, encoded as
						described by zipHelper.decodeProperties(). In other words,
			            a comma separated string consisting of name,value strings.
						MapStr is a comma separated string consisting of parms to map.
						Each parm to map is a name followed by a target. A target without a '.'
						is stored as a local value; a target of the form resultSet.field sets
						that field in the current row of the result set, adding the field if needed.
						If the result set is missing or has no current row, or the field name
						is empty, an exception is thrown.
			Notes:"
			*/
			case 0:
				{
				Workspace ws  = service.getWorkspace();
				// Get the properties in a comma-separated list
				BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, service);
				// decodeProperties fills props from sArg1, and the true flag decodes the names as
				// well as the values.
				Properties props = new Properties();
				zipHelper.decodeProperties(sArg1, props, true /*decode names*/);

				// The map string is split on commas into a flat list that is read in name/target
				// pairs; for example "a,x,b,RS.f" gives the pairs (a,x) and (b,RS.f).
				Vector vMap = StringUtils.parseArrayEx(sArg2, ',', ',', true);
				// The bound of size minus one drops a trailing name that has no target, and an
				// empty map gives no iterations.
				for (int i = 0; i < (vMap.size() - 1); i += 2)
				{
					String key = (String) vMap.elementAt(i);
					String mappedKey = (String) vMap.elementAt(i+1);
					String val = props.getProperty(key);
					// A name missing from the decoded properties is written as an empty string
					// rather than skipped.
					if (val == null)
						val = "";
					// Only the first '.' splits the target, so "RS.a.b" addresses field "a.b" of
					// result set "RS".
					int index = mappedKey.indexOf(".");
					if (index < 0)
					{
						binder.putLocal(mappedKey, val);
						continue;
					}
					String resultSetKey = mappedKey.substring(0, index);
					String field = mappedKey.substring(index + 1);
					DataResultSet drset = (DataResultSet) binder.getResultSet(resultSetKey);
					String errMsg = null;
					// The checks run in a fixed order: blank field name, then missing result set,
					// then no current row. The first match picks the message, which carries the
					// whole target.
					if (field.trim().length() == 0)
					{
						errMsg = "syStrMapKeyResultSetFieldNameMissing";
					}
					else if (drset == null)
					{
						errMsg = "syStrMapResultSetLookupKeyMissing";
					}
					else if (!drset.isRowPresent())
					{
						errMsg = "syStrMapResultSetEmpty";
					}
					if (errMsg != null)
					{
						String rptMsg = LocaleUtils.encodeMessage(errMsg, null, mappedKey);
						throw new ServiceException(rptMsg);
					}
					FieldInfo fi = new FieldInfo();
					// When the field exists, getFieldInfo fills fi, including m_index. Otherwise
					// fi is named and merged into the result set with flags 3, which adds the
					// column before setCurrentValue uses fi.m_index.
					if (!drset.getFieldInfo(field, fi))
					{
						Vector vfi = new Vector();
						fi.m_name = field;
						vfi.addElement(fi);
						drset.mergeFieldsWithFlags(vfi, 3);
					}
					try
					{
						// Only the current row is written; other rows keep their values.
						drset.setCurrentValue(fi.m_index, val);
					}
					catch (DataException e)
					{
						throw new ServiceException(e);
					}
				}
				break;
				}

			/*
			strRoot = strGetFileNameRoot(strPath) - returns the last path segment, from the last / on,
			without its extension

			"Use case:
				1. Get the portion of the path before the extension from the last part of a path
			Parameters:
				(1). path
			Return values:
				returns text from the last / up to the last .

			Notes:"
			*/
			case 1:
				{
					// Example trace: "C:\dir\report.v2.pdf?x=1" is cut at '?', gets forward
					// slashes, keeps "/report.v2.pdf" (the leading slash stays), then drops ".pdf"
					// to give "/report.v2". A null or empty path is returned unchanged.
					String filePath = sArg1;
					if (filePath != null && filePath.length() > 0)
					{
						// The test is greater than zero, so a '?' at the very start is not
						// stripped.
						int indexQ = filePath.indexOf("?");		// skip everything after a ?
						if (indexQ > 0)
							filePath = filePath.substring(0, indexQ);
						int filePathLen = filePath.length();
						boolean isDir = false;
						if (filePathLen > 0)
							filePath = FileUtils.fileSlashes(filePath);		// replace bkslashes with slashes
						filePathLen = filePath.length();
						// For "a/b/" the trailing slash is removed and isDir is set, so the result
						// is "/b" with no extension trimming; a lone "/" is left as is.
						if (filePathLen > 1 && filePath.charAt(filePathLen-1) == '/')
						{
							filePath = filePath.substring(0, filePathLen-1);		// remove trailing slash
							--filePathLen;
							isDir = true;
						}
						// Paths of one character skip all trimming. For "x.y" there is no slash,
						// so only the extension is removed, giving "x".
						if (filePathLen > 1)
						{
							int indexF = filePath.lastIndexOf('/');		// keep only the last path segment
							if (indexF >= 0)
								filePath = filePath.substring(indexF);
							if (!isDir)
							{
								int indexD = filePath.lastIndexOf(".");		// remove file type
								if (indexD >= 0)
									filePath = filePath.substring(0, indexD);
							}
						}
					}
					oResult = filePath;
					break;
				}

		   /**
			 * docGetRenditionPath - this method converts the information to a path string.
			 * Parameters:
			 * (1) Rendition Name - the name of the rendition
			 * (2) dDocName - if needed
			 * (3) optional flag to schedule an extraction job (not supported, ignored)
			 *
			 * @return the path
			 */
		   case 2:
		   {
			   String rendName = sArg1;
			   String dDocName = sArg2;	 // may be required if DataBinder does not contain the dDocName
			   boolean qJob = false;
			   // The optional third argument is read only when exactly three are given, and is
			   // converted to a boolean that defaults to false.
			   if (nargs == 3)
			   {
				   String argDoQ = ScriptUtils.getDisplayString(args[2], context);
				   qJob = StringUtils.convertToBool(argDoQ, false);
				   // if zip renditions is available, but not extraction jobs, ignore the request
				   if (qJob && !ZipRenditionUtils.m_supportExtractionJobs)
				   {
					  qJob = false;
					  Report.trace("renditions", "docGetRenditionPath() was called to schedule an extraction job, this is not supported.", null);
				   }
			   }
			   // Resolution is shared with docCreateRenditionPath, so both return the same path
			   // for the same arguments.
			   oResult = docGetOrCreateRenditionPath(service, rendName, dDocName);
			   break;
		   }

		   /**
			 * "docCreateRenditionPath - same as docGetRenditionPath($rendName, $dDocName); individual
			 * renditions cannot be extracted, so the request is only traced
			 * Parameters:
			 * (1) Rendition Name - the name of the rendition
			 * (2) dDocName - if needed
			 *
			 * @return the path
			 */
		   case 3:
		   {
			   String rendName = sArg1;
			   String dDocName = sArg2;
			   // Nothing is extracted here; the call is traced and then resolved exactly like
			   // docGetRenditionPath.
			   Report.trace("renditions", "docCreateRenditionPath() was called to extract rendition: " + rendName + "; individual renditions cannot be extracted.", null);
			   oResult = docGetOrCreateRenditionPath(service, rendName, dDocName);
			   break;
		   }


		   default:
				// Returning false tells the caller this extension did not handle the id, and no
				// return slot is written.
				return false;
		}

		// The result is stored in the trailing slot of args that was reserved by the caller.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);
		return true;
	}

	/**
	 * Process value for the value table.
	 * Returns true if the value is handled.
	 * @param info The ScriptInfo object containing the scripting environment.
	 * @param bVal The boolean representation of the value, if bReturnValue is true.
	 * @param sVal The String representation of the value, if bReturnValue is false.
	 * @param context The execution context.
	 * @param isConditional Indicates whether this call is made from a conditional
	 * expression context (such as in !if).
	 * @throws ServiceException
	 */
	public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
		String [] sVal, ExecutionContext context, boolean isConditional)
		throws ServiceException
	{
		// No value table is registered, so every value lookup is declined.
		return false;
	}

   /**
	 * Get the path to the rendition - does not guarantee the rendition is actually present
	 *
	 * @param service     the service object - if dDocName is null its binder provides the document information
	 * @param rendName    the name of the rendition
	 * @param dDocName    a way to pass dDocName in
	 * @return the path to the rendition - if no static path is found, a GET_FILE service url
	 * @throws ServiceException
	 */
   protected String docGetOrCreateRenditionPath(Service service, String rendName, String dDocName) throws ServiceException
   {
	   // This setting is read on every call and defaults to true. When false, only the cache
	   // lookups are skipped; new URL and helper entries are still written.
	   boolean allowCaching = SharedObjects.getEnvValueAsBoolean("AllowZRMCachingRenditionPath", true);

	   DataBinder ambientbinder = service.getBinder();
	   DataBinder binder = null;
	   String url = "";
	   DataResultSet ambientDocInfo = null;
	   String ambientdDocName = null;
	   boolean lookedUpDocInfo = false;

	   boolean buildPath = true;
	   boolean useGetFileSvcUrl = true;
	   try
	   {
		   // When a dDocName is passed, the request's DOC_INFO and dDocName are saved and dDocName
		   // is overwritten, so DOC_INFO_BY_NAME_SIMPLE looks up that document. The finally block
		   // puts the saved values back.
		   if (dDocName != null)
		   {
			   ambientDocInfo = (DataResultSet)ambientbinder.getResultSet("DOC_INFO");
			   ambientdDocName = ambientbinder.getActiveAllowMissing("dDocName");
			   lookedUpDocInfo = true;
			   ambientbinder.putLocal("dDocName", dDocName);

			   try
			   {
				   service.executeSafeServiceInNewContext("DOC_INFO_BY_NAME_SIMPLE", false);
			   }
			   catch (ServiceException baddDocName)
			   {
				   // Give up and return an empty string
				   Report.trace("renditions", "Error executing docGetRenditionPath()/docCreateRenditionPath(): no DOC_INFO for " + dDocName, baddDocName);
				   // The finally block still runs on this early return, so the request binder is
				   // restored.
				   return "";
			   }

			   // Copy over DOC_INFO
			   DataResultSet paramDocInfo = (DataResultSet) ambientbinder.getResultSet("DOC_INFO");
			   binder = new DataBinder();
			   binder.addResultSet("DOC_INFO", paramDocInfo);
		   }
		   else
		   {
			   // Without a dDocName the request binder is used directly, and nothing is saved or
			   // restored.
			   binder = ambientbinder;
		   }

		   DataResultSet docInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
		   if (docInfo == null)
		   {
			   throw new ServiceException("!csZipRenditionMissingDocInfo");
		   }

		   if (dDocName == null || dDocName.length() == 0)
		   {
			   // A null or empty argument falls back to the dDocName held by the working binder.
			   dDocName = binder.get("dDocName");
		   }
		   String dId = binder.get("dID");

		   String dReleaseState = binder.get("dReleaseState");

		   // release state not Y, U or I: use the GET_FILE service
		   if ("YUI".indexOf(dReleaseState) < 0)
		   {
			   // For release states other than Y, U or I, a GET_FILE URL is built without any
			   // cache or zip lookup. For example, dID 42 and rendition "web" give the CGI URL
			   // plus "?IdcService=GET_FILE&dID=42&dDocName=...&Rendition=web". The absolute-path
			   // setting here uses a different key from the fallback below.
			   boolean computeAbsoluteStaticPaths = SharedObjects.getEnvValueAsBoolean("ComputeAbsoluteZipRenditionPaths", false);
			   url = DirectoryLocator.getCgiWebUrl(computeAbsoluteStaticPaths);
			   url += "?IdcService=GET_FILE&dID=" + dId + "&dDocName=" + dDocName + "&Rendition="+rendName;
		   }
		   else
		   {
			   // That is 600000 milliseconds, the lifetime given to cached entries.
			   final long TEN_MINUTES = 10L * 60L * 1000L;
			   long currTime = System.currentTimeMillis();
			   // The key joins dID and rendition name with no separator.
			   String cacheStaticPathId = "rendstaticUrl://" + dId + rendName;
			   if (allowCaching)
			   {
				   ResourceCacheInfo rcinfo = ResourceCacheState.getTemporaryCache(cacheStaticPathId, currTime);
				   // A cache hit supplies the URL and turns off both path building and the
				   // GET_FILE fallback.
				   if (rcinfo != null)
				   {
					   long cachedTs = rcinfo.m_lastLoaded;
					   if (cachedTs < currTime + TEN_MINUTES)
					   {
						   url = (String) rcinfo.m_resourceObj;
						   buildPath = false;
						   useGetFileSvcUrl = false;
					   }
				   }
			   }
			   if (buildPath)
			   {
				  BranoLioData zipParams = new BranoLioData(binder, docInfo);
				  // When caching is allowed, a helper stored for this dID is reused if its zip is
				  // unchanged; otherwise a new helper is built.
				  BranoLioHelper zipHelper = allowCaching ? cacheOrRetrieveHelper(dId, null) : null;
				  if (zipHelper == null)
				  {
					Workspace ws  = service.getWorkspace();
					// The new helper gets its own ExecutionContextAdaptor rather than the service
					// as context.
					ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
				  	zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
				  	// Locate the zip rendition
					if (zipHelper.findZipRendition(zipParams, false))
					{
					    String zipPath = zipHelper.m_renPath;
						// Get manifest file from zip, caching the helper on success
						if (zipHelper.extractManifestFile(zipPath, false, zipParams))
						{
							// A helper is cached only when the zip was found and its manifest
							// extracted; in other cases it is still used for this call.
							cacheOrRetrieveHelper(dId, zipHelper);
						}
					}
				 }

				  // With a manifest list, computeSpecialType may return a file-store client URL
				  // for a "web"-type rendition, or null to fall through to getFullStaticPath.
				  if (zipHelper.m_defaultExtractedRenditionsList != null)
				  {
					url = computeSpecialType(rendName, binder, zipHelper);
				  }
				 if (url == null)
				 {
				  	url = zipHelper.getFullStaticPath(binder, rendName);
				}

				  // Only a non-empty URL suppresses the GET_FILE fallback and is cached, with a
				  // removal time ten minutes ahead and a size equal to its length.
				  if (url != null && url.length() > 0)
				  {
					  useGetFileSvcUrl = false;
					  ResourceCacheInfo rcStatPath = new ResourceCacheInfo(cacheStaticPathId);
					  rcStatPath.m_resourceObj = url;
					  rcStatPath.m_removalTS = currTime + TEN_MINUTES;
					  rcStatPath.m_lastLoaded = currTime;
					  rcStatPath.m_size = url.length();
					  ResourceCacheState.addTemporaryCache(cacheStaticPathId, rcStatPath);
				  }
			   }

			   // When neither the cache nor the zip produced a URL, the GET_FILE service URL is
			   // returned instead of a static path.
			   if (useGetFileSvcUrl)
			   {
				   // .. return full getFile service url
				   boolean computeAbsoluteStaticPaths = SharedObjects.getEnvValueAsBoolean("ZipRenditionComputeAbsolutePaths", false);
				   url = DirectoryLocator.getCgiWebUrl(computeAbsoluteStaticPaths);
				   url += "?IdcService=GET_FILE&dID=" + dId + "&dDocName=" + dDocName + "&Rendition=" + rendName;
			   }
		   }
	   }
	   catch (DataException dataExp)
	   {
		   // A data error is traced under "renditions" and rethrown as a ServiceException after
		   // the finally block restores the binder.
		   Report.trace("renditions", null, dataExp);
		   throw new ServiceException(dataExp);
	   }
	   finally
	   {
		   // The restore runs on every exit, including exceptions. Values that were absent before
		   // the lookup are removed again.
		   if (ambientDocInfo != null)
		   {
			   ambientbinder.addResultSet("DOC_INFO", ambientDocInfo);
		   }
		   else if (lookedUpDocInfo)
		   {
			   ambientbinder.removeResultSet("DOC_INFO");
		   }
		   if (ambientdDocName != null)
		   {
			   ambientbinder.putLocal("dDocName", ambientdDocName);
		   }
		   else if (lookedUpDocInfo)
		   {
			   ambientbinder.removeLocal("dDocName");
		   }
	   }

	   return url;
   }

	protected BranoLioHelper cacheOrRetrieveHelper(String dId, BranoLioHelper helper)
	{
		String cacheZipHelperId = "zrendition://" + dId;
		long currTime = System.currentTimeMillis();
		final long TEN_MINUTES = 60L * 10 * 1000L;

		if (helper != null)
		{
			// cache it
			File	zf = new File(helper.m_renPath);
			ResourceCacheInfo rcinfo = new ResourceCacheInfo(cacheZipHelperId);
			rcinfo.m_resourceObj = helper;
			rcinfo.m_removalTS = currTime + TEN_MINUTES;
			// m_lastLoaded holds the zip file's modification time, not the load time, so a lookup
			// can tell whether the zip changed since caching.
			rcinfo.m_lastLoaded = zf.lastModified();	// use to determine if zip has changed
			// Every helper entry gets the same fixed nominal size.
			rcinfo.m_size = 1000;
			ResourceCacheState.addTemporaryCache(cacheZipHelperId, rcinfo);
		}
		else
		{
		    ResourceCacheInfo rcZhelperinfo = ResourceCacheState.getTemporaryCache(cacheZipHelperId, currTime);
	    	if (rcZhelperinfo != null)
	    	{
	    		BranoLioHelper zipHelper = (BranoLioHelper) rcZhelperinfo.m_resourceObj;
	    		long zCachedMod = rcZhelperinfo.m_lastLoaded;
			    File zf = new File(zipHelper.m_renPath);
			    long zLastMod = zf.lastModified();
			    if (zCachedMod == zLastMod)
			    	return zipHelper;
	    	}
		}
		// On the store path the given helper is returned; on a failed lookup this is null.
		return helper;
	}

	/**
	 * Looks up rendName in the manifest's name column (field map 0, entry 0) and reads the type
	 * column (entry 3), normalized through mapToNormalRenditionName. Only type "web" produces a
	 * URL, taken from the file store for the webViewableFile rendition; any other type, or a
	 * missing row, returns null.
	 */
	protected String computeSpecialType(String rendName, DataBinder binder, BranoLioHelper zipHelper) throws ServiceException, DataException
	{
		String url = null;

		// field map 0: manifest fields; column 0 is the rendition name, column 3 its type
		FieldInfo[] fieldMaps = zipHelper.getFieldInfoMap(0);
		DataResultSet manifest = zipHelper.m_defaultExtractedRenditionsList;
		int extRenditionNameIndx = fieldMaps[0].m_index;
		int extRenditionTypeIndx = fieldMaps[3].m_index;
		Vector row = manifest.findRow(extRenditionNameIndx, rendName);
		if (row != null)
		{
			String extRenditionType = (String) row.elementAt(extRenditionTypeIndx);
			extRenditionType = zipHelper.mapToNormalRenditionName(extRenditionType);
			if (extRenditionType != null && extRenditionType.equals("web"))
			{
				Map args = new HashMap();
				// RenditionId is written into the working binder, which is the request binder
				// unless a dDocName was passed, and it stays there after the call.
				binder.putLocal("RenditionId", "webViewableFile");
				// The helper's absolute-path flag is passed to the file store as "1" or "0".
				args.put("useAbsolute", zipHelper.m_computeAbsoluteStaticPaths ? "1" : "0");
				IdcFileDescriptor descriptor = zipHelper.m_fsObj.createDescriptor(binder, null, zipHelper.m_cxt);
				url = zipHelper.m_fsObj.getClientURL(descriptor, null, args, zipHelper.m_cxt);
			}
		}

		return url;
	}

	public static Object idcVersionInfo(Object param)
	{
		// A constant release-info string is returned, and the parameter is not read.
		return "releaseInfo=dev,releaseRevision=$Rev: 118467 $";
	}

}
