/*
 * Builds file descriptors for content kept on the local filesystem, and answers path, URL and
 * equality questions about them. createDescriptor first resolves the storage rule. It then lets
 * computeLinkage decide whether a web-viewable rendition is linked to a primary or alternate file.
 * Next it evaluates the configured path metadata, the path expression and an optional fallback
 * path, and finally passes the descriptor to an external storage implementor when one is
 * registered. getClientURL and computeLinkage both call back into the file store's
 * createDescriptor with altered parameters, so those nested calls run through this same code. The
 * ExternalStorage object fetched in init is shared by the descriptor and path methods.
 */
package zendatra.filestore.filesystem;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.IdcDescriptorState;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.StorageRule;
import zendatra.provider.Provider;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation specialization for files stored on filesystem.
 */
public class FileSystemDescriptorImplementor
	extends BaseDescriptorImplementor
{
	/**
	 * The provider's "ExternalStorage" object; when it is null, the external hooks in
	 * createDescriptor and getFilesystemPathWithArgs are skipped.
	 */
	public ExternalStorage m_extStorage;

	@Override
	public void init(JaldeTro fs, Provider provider)
	{
		super.init(fs, provider);
		m_extStorage = (ExternalStorage)provider.getProviderObject("ExternalStorage");
	}

	/**
	 * Creates descriptor for file in IDC filesystem.
	 * fileParams - keys are fields of native table, values are values of fields for
	 * specific record.
	 */
	public IdcFileDescriptor createDescriptor(Parameters fileParams, Map args,
			ExecutionContext context)
		throws DataException, ServiceException
	{
		Map errors = new HashMap();
		BasicIdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
		String storageRule = FileSystemUtils.computeStorageRule(fileParams,context,m_fileStore);
		// now map the storage rule to the right case.
		Map storeMap = (Map)m_provider.getProviderObject("StorageRules");
		// The computed rule is matched against the configured rule names without regard to case
		// and replaced by the configured spelling. If several keys match, the last one iterated
		// wins; if none matches, the name stays as computed and the lookup below fails with
		// csFsStorageRuleMissing.
		Set keySet = storeMap.keySet();
		for (Object key : keySet)
		{
			if(key instanceof String && ((String)key).equalsIgnoreCase(storageRule))
			{
				storageRule = (String)key;
			}
		}

		if (SystemUtils.m_verbose)
		{
			Report.trace("filestore","storageRule '"+storageRule+"'", null);
		}
		FileSystemUtils.updateStorageRuleMetaData(descriptor,storageRule,context,m_fileStore);

		StorageRule storeObj = (StorageRule)storeMap.get(storageRule);
		if (storeObj == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csFsStorageRuleMissing", null, storageRule);
			throw new DataException(errMsg);
		}

		// localData is layered in front of fileParams, so values that computeLinkage and the
		// metadata expressions write to it are read through metaData in place of the caller's
		// fields, while fileParams itself is left untouched.
		Map localData = new HashMap();
		Parameters metaData = new MapParameters(localData, fileParams);

		// This handles computing linking.
		computeLinkage(descriptor,localData, fileParams, args, storeObj, context);

		// Holds the rendition that computeLinkage resolved: the RenditionId itself, or primaryFile
		// or alternateFile for a linked web-viewable file.
		descriptor.put("RenditionId.path", localData.get("RenditionId.path"));

		String storageClass = m_fileStore.computeStorageClass(metaData);
		descriptor.put("StorageClass", storageClass);
		// The storage class and rule together pick the "<key>_PathMetaData" config table; a
		// missing table is a hard error naming both.
		String key = m_fileStore.computeStorageKey(storageClass, storageRule);
		DataResultSet metaDataSet = m_fileStore.getConfigResultSet(key + "_PathMetaData");
		if (metaDataSet == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csFsStorageMetaDataMissing", null,
			  storageRule, storageClass);
			throw new DataException(errMsg);
		}

		FileSystemUtils.evaluateMetaDataExpressions(
			metaDataSet, localData, metaData, args, context, m_fileStore);

		Map pathConfig = m_fileStore.determinePathConfig(storageRule, storageClass);
		// With no path configuration the descriptor gets no path or uniqueId. That is fatal unless
		// FileStoreIgnoreSoftErrors is true, in which case the problem is recorded in the
		// OpenErrors cache value instead.
		if (pathConfig == null)
		{
			String ignore = metaData.get("FileStoreIgnoreSoftErrors");
			if (!StringUtils.convertToBool(ignore, false))
			{
				String msg = LocaleUtils.encodeMessage("csFsUnsupportedStorageClass",
					null, storageClass);
				throw new ServiceException(msg);
			}
			descriptor.putCacheValue("OpenErrors", errors);
			// The map was attached as the cache value before this entry was added, so the entry is
			// still visible through the descriptor.
			errors.put("csFsUnsupportedStorageClass", storageClass);
		}
		else
		{
			String pathExpression = (String)pathConfig.get("PathExpression");
			pathExpression = FileSystemUtils.preprocessPathExpression(pathExpression, pathConfig);
			// The layered metadata is cached on the context under FileParameters before the path
			// expression is evaluated, and it stays cached after this call returns.
			context.setCachedObject("FileParameters", metaData);
			String path = FileSystemUtils.evaluatePathEx(
				pathExpression, metaData, context, m_fileStore, args);
			if (SystemUtils.m_verbose)
			{
				Report.trace("filestore","computed path '"+path+"'", null);
			}
			PathUtils.validatePathIsLegal(path);
			// computeFallbackPath rewrites RevisionLabel in metaData, so it must run after the
			// primary path is evaluated; the rewritten value is also what gets stored as
			// originalData below.
			computeFallbackPath(pathExpression, descriptor, (MapParameters)metaData, args, context);
			context.setCachedObject("ComputedPath", path);

			// For container storage, the descriptor's path and uniqueId point to the file's
			// directory rather than to the file.
			boolean isContainer = m_fileStore.getConfigBoolean("isContainer", args, false, false);
			if (isContainer)
			{
				path = FileUtils.getDirectory(path);
			}
			descriptor.put("path", path);
			// The storage rule and path are joined by a slash, e.g. rule "rule1" and path
			// "a/b.pdf" give "rule1/a/b.pdf".
			descriptor.put("uniqueId", storageRule + "/" + path);
		}
		descriptor.put("originalData", metaData);

		// The external storage implementor chosen for this descriptor, if any, may add its own
		// entries after the filesystem fields are set.
		if (m_extStorage != null)
		{
			ExternalStorageImplementor extStore
				= m_extStorage.retrieveImplementorForRule(
				descriptor, args, context);
			if (extStore != null)
			{
				extStore.addDescriptorInfo(descriptor,fileParams,args,context);
			}
		}

		try
		{
			// A dFlag1 of "E", in any case, marks the descriptor to use a surrogate file when the
			// real one is unavailable; a DataException from this lookup is ignored and leaves the
			// mark unset.
			if (metaData.get("dFlag1").equalsIgnoreCase("E"))
			{
				descriptor.put("useSurrogateFileIfUnavailable","true");
			}
		}
		catch (DataException ignore)
		{
		}

		return descriptor;
	}
	/**
	* Compute the fallback file path: if the revision label is empty, use the
	* dRevLabel instead; otherwise drop the revision label.
	*/
	public void computeFallbackPath(String pathExpression, BasicIdcFileDescriptor descriptor,
		MapParameters metaData, Map args, ExecutionContext context)
		throws DataException, ServiceException
	{
		// A fallback path is computed only when args carries a true FileStoreSupportFallbackPath
		// and the metadata has a RevisionLabel; otherwise the descriptor gets no fallbackPath.
		boolean doSupportFallbackPath = false;
		if (args != null)
		{
			doSupportFallbackPath = StringUtils.convertToBool(
					(String)args.get("FileStoreSupportFallbackPath"), false);
		}
		if (doSupportFallbackPath)
		{
			String revisionLabel = metaData.get("RevisionLabel");
			if (revisionLabel != null)
			{
				// The label is toggled. An empty label becomes the separator plus the lowercased
				// dRevLabel: with the default separator and dRevLabel "B" this gives "~b". A
				// non-empty label such as "~b" becomes empty, so the fallback names the other form
				// of the file.
				if (revisionLabel.length() == 0)
				{
					// RevisionSeparator from the provider's local data overrides the "~" default.
					String revSep = m_fileStore.getProviderData().getLocal("RevisionSeparator");
					if (revSep == null)
					{
						revSep = "~";
					}
					String revLabel = metaData.get("dRevLabel");
					metaData.setObject("RevisionLabel", revSep + revLabel.toLowerCase());
				}
				else
				{
					metaData.setObject("RevisionLabel", "");
				}
				// The same expression as the primary path is evaluated against the toggled label,
				// and the result is checked for legality the same way.
				String fallbackPath = FileSystemUtils.evaluatePathEx(
					pathExpression, metaData, context, m_fileStore, args);
				if (SystemUtils.m_verbose)
				{
					Report.trace("filestore", "computed fallback path '" + fallbackPath + "'", null);
				}
				PathUtils.validatePathIsLegal(fallbackPath);
				descriptor.put("fallbackPath", fallbackPath);
			}
		}
	}

	/**
	* This handles any unique computations for linked webpub files.
	*/
	public void computeLinkage(IdcFileDescriptor descriptor,
			Map locals, Parameters fileParams, Map args, StorageRule sRule,
			ExecutionContext context)
	{
		if (SystemUtils.m_verbose)
		{
			Report.trace("filestore","FileSystemDescriptorImplementor.computeLinkage():Method Start ", null);
		}

		// Every failure inside is traced and swallowed. If a failure comes before setIsLinked, the
		// descriptor's linked flag keeps its prior value, and RenditionId.path keeps whatever was
		// last written to locals.
		boolean isLinked = false;
		try
		{
			String rendition = fileParams.getSystem("RenditionId");
			// Written first so that every early return below still leaves the rendition available
			// to createDescriptor.
			locals.put("RenditionId.path", rendition); // This should be set unless there is some problem below.

			BaseFileStore fileStore = m_fileStore;
			// Only the webViewableFile rendition can be linked. Other renditions return here,
			// including the alternateFile descriptors this method creates below, which keeps that
			// nested createDescriptor call from recursing further.
			if (!rendition.equals("webViewableFile"))
			{
				return;
			}

			// This is the case for native folders where there is a distinct column
			// that is set to N when the file is linked.
			String clmn = FileSystemUtils.getWebFlagColumn(m_fileStore);
			String webFlag = fileParams.getSystem(clmn);
			// A web flag column holding "N" marks the file as linked; null or any other value
			// means not linked.
			isLinked = (webFlag != null && webFlag.equals("N"));

			// forceNoLink clears a set web flag through the metadata update and returns without
			// calling setIsLinked.
			boolean isForceNoLink = m_fileStore.getConfigBoolean("forceNoLink", args, false, false);
			if (isForceNoLink)
			{
				if (isLinked)
				{
					FileStoreUtils.updateMetaData(clmn, "", context);
				}
				return;
			}
			// Past this point the file is either already linked or its storage rule is webless.
			if (!(sRule.m_isWebless || isLinked))
			{
				return;
			}

			// HACK check the column to determine whether or not the file is redirected.
			// We might also need other special logic for linked files.
			if (!isLinked)
			{
				// have to check to see if this file is new or have
				// its path changed due to using the reserved directly
				// or updating its checkin date.
				boolean isNew = false;
				// Only a new file (args isNew true) on a webless rule can become linked here. It
				// is linked unless reserveLocation is true, and in that case the DescriptorStates
				// object cached on the context is switched to webless.
				if (args != null)
				{
					BaseFileStore store = m_fileStore;
					isNew = StringUtils.convertToBool((String)args.get("isNew"), false);
				}
				// if not new, coming from data.hda and we not have the cached
				// data file then this surely indicates the files are now not
				// going to be on the web server. Earlier, the files were on
				// the web server and now they are getting moved back over to
				// the check in directory or other repository.
				if (isNew)
				{
					isLinked = !StringUtils.convertToBool(
					fileParams.getSystem("reserveLocation"),
					false);
					// if the file is not linked then we need to update the
					// state to be webless on disk otherwise, every time we
					// have to compute the current state and it will show
					// as unchanged if the web server is not accessed.
					// That messes up being able to purge after resubmit
					// and the published state value.
					if (isLinked)
					{
						IdcDescriptorState state = (IdcDescriptorState)context.getCachedObject("DescriptorStates");
						state.updateToWebless(context);
					}
				}
			}
			if (isLinked)
			{
				boolean altExists = false;

				// Currently we see if the web file is different from the primary
				// file. If this is the case and the file that we would be using
				// and the alternate file both exist then we choose the alternate
				// file and change the locals to use the alternate extension.
				// It might be better to check the checkin date value that was used to
				// create the file in the first place and see if that is consistent
				// with one and not the other. There isn't any special column for
				// checking this though.
				String ext = fileParams.getSystem("dExtension");
				String webExt = fileParams.getSystem("dWebExtension");
				// When the native and web extensions differ, an alternateFile descriptor with the
				// web extension is built only to read its fileExists cache value; a missing or
				// false value counts as the alternate being absent.
				if (ext != null && webExt != null && !ext.equals(webExt))
				{
					Map map = new HashMap();
					// have to check to see if the alternate file exists
					BaseFileStore store = m_fileStore;
					map.put("RenditionId","alternateFile");
					map.put("dExtension", webExt);
					Parameters altParameters = new MapParameters(map,fileParams);
					BasicIdcFileDescriptor desc
							= (BasicIdcFileDescriptor)m_fileStore.createDescriptor(altParameters, null, context);
					altExists = StringUtils.convertToBool(desc.getCacheProperty("fileExists"),false);
				}
				// If the alternate exists, dExtension is overridden in locals so that the later
				// path evaluation in createDescriptor uses the web extension; otherwise the
				// primary file is used.
				if (altExists)
				{
					locals.put("dExtension", webExt);
					BaseFileStore store = m_fileStore;
					locals.put("RenditionId.path", "alternateFile");
				}
				else
				{
					BaseFileStore store = m_fileStore;
					locals.put("RenditionId.path", "primaryFile");
				}
			}
			// Reached only when none of the early returns above was taken.
			descriptor.setIsLinked(isLinked);
		}
		catch (Exception ignore)
		{
			SystemUtils.dumpException("filestore", ignore);
		}

		if (SystemUtils.m_verbose)
		{
			Report.trace("filestore","FileSystemDescriptorImplementor.computeLinkage():Method End ", null);
		}
	}

	public String getFilesystemPathWithArgs(IdcFileDescriptor fileDescriptor,
			Map args, ExecutionContext cxt) throws DataException, ServiceException
	{
		// The path comes from the file helper. The external implementor, looked up here without a
		// context, is only told about the path, and the same string is returned.
		String path = m_fileHelper.getFilesystemPathWithArgs(fileDescriptor, args, cxt);
		if (m_extStorage != null)
		{
			ExternalStorageImplementor extStore
				= m_extStorage.retrieveImplementorForRule(
				fileDescriptor, args, null);
			if (extStore != null)
			{
				extStore.addFilesystemPathInfo(path,fileDescriptor,args,cxt);
			}
		}
		return path;
	}

	/**
	 * Return tmp web client path etc.
	 * Returned path should be saved for further reuse, and be used for
	 * unique identifying of this file instance with this descriptor only.
	 */
	public String getClientURL(IdcFileDescriptor fileDesc, String tmpClientDir, Map args, ExecutionContext context)
		throws DataException, ServiceException
	{
		Properties localData = new Properties();
		String path = null;
		Map keyMetaData = m_fileStore.getKeyMetaData(fileDesc);
		Parameters originalData = (Parameters)fileDesc.get("originalData");
		// Three layers: localData over the descriptor's key metadata over its originalData. Only
		// localData is written, so the descriptor's own data is left untouched.
		MapParameters metaData = new MapParameters(keyMetaData, originalData);
		metaData = new MapParameters(localData, metaData); // local only
		String rendition = "weburl";
		// HACK the rendition is special for partitioned folders.
		String clmn = FileSystemUtils.getWebFlagColumn(m_fileStore);
		String webFlag = metaData.getSystem(clmn);
		boolean isForceNonLink = m_fileStore.getConfigBoolean("forceNoLink", args, false, false);
		// The rendition is "weburl" for a linked file (web flag "N") and "weburl.file" otherwise,
		// and always "weburl.file" under forceNoLink.
		if (isForceNonLink ||
			webFlag == null || !(webFlag.equals("N")))
		{
			rendition += ".file";
		}
		localData.put("RenditionId", rendition);
		// args is written here, so it must be non-null, and the caller's map still holds
		// isUpdateCache "0" after this method returns.
		args.put("isUpdateCache", "0"); // Don't update the cache!
		IdcFileDescriptor targetDescriptor =
			m_fileStore.createDescriptor(
				metaData, args, context);
		path = targetDescriptor.getProperty("path");
		// With no path, a GET_FILE service URL for the web rendition is built from dID, dDocName
		// and dWebExtension, so the request goes through the server instead of a direct file URL.
		if (path == null)
		{
			// For native folders, we might need to mark the path as unknown if
			// we've just moved a web viewable file down to a lower tier due to
			// indication that it wasn't going to be referenced. Provide a URL
			// to a GET_FILE this might fix the view file in any case!
			String dID = metaData.get("dID");
			String name = metaData.get("dDocName");
			String ext = metaData.get("dWebExtension");
			if (SystemUtils.m_verbose)
			{
				Report.trace("filestore", "FileSystemDescriptorImplementor.getClientURL:The file with dID " +
					dID + " didn't exist, so we're using a GET_FILE instead.", null);
			}
			path =  DirectoryLocator.getCgiWebUrl(false) + "?" +
				"IdcService=GET_FILE"+
				"&dID=" + dID +
				"&Rendition=web"+
				"&allowInterrupt=1"+
				"&noSaveAs=1"+
				"&fileName=" + name + "." + ext;
		}
		// Some transports require the location of the file be specified,
		// so the server protocol and address are prepended if absolute is specified.
		boolean useAbsolute = m_fileStore.getConfigBoolean("useAbsolute", args, false, false);
		// Only relative paths are prefixed; a path that already starts with http: or https: is
		// returned as is.
		if (useAbsolute && !(path.startsWith("http:") || path.startsWith("https:")))
		{
			DataBinder binder = null;
			if (context != null)
			{
				binder = (DataBinder)context.getCachedObject("DataBinder");
			}
			if (binder == null)
			{
				binder = new DataBinder();
			}
			String base = (String)context.getCachedObject("HttpServerProtocol");

			// set the server base here as http:// to be default

			if (base == null)
			{
				base = "http://";
			}

			if(SharedObjects.getEnvValueAsBoolean("UseSSL", false))
			{
				base = "https://";
			}

			String serverAddress = (String)context.getCachedObject("HttpServerAddress");
			if (serverAddress == null)
			{
				serverAddress = binder.getAllowMissing("HttpServerAddress");
			}
			if (serverAddress == null)
			{
				serverAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
			}
			path = base + serverAddress + path;
		}

		return path;
	}

	@Override
	public boolean compareDescriptors(IdcFileDescriptor desc1, IdcFileDescriptor desc2,
		Map args, ExecutionContext context)
		throws DataException, ServiceException
	{
		// Descriptors that differ in link state or storage rule are never equal; only when both
		// match does the base comparison decide.
		boolean isLinked1 = desc1.isLinked();
		boolean isLinked2 = desc2.isLinked();
		if (isLinked1 != isLinked2)
		{
			return false;
		}
		String storageRule1 = desc1.getProperty("StorageRule");
		String storageRule2 = desc2.getProperty("StorageRule");
		if (storageRule1.equals(storageRule2))
		{
			return super.compareDescriptors(desc1, desc2, args, context);
		}
		return false;
	}

	/**
	* Returns version information.
	*/
	public static Object idcVersionInfo(Object notUsedParam) {
		// Returns a fixed release-information string and ignores its parameter.
		String result = "releaseInfo=dev,releaseRevision=$Rev: 171102 $";
		return result;
	}
}
