/*
 * Finds a content item's additional-rendition container, which is a ZIP archive or a directory,
 * loads its manifest and answers questions about the renditions listed in it. findZipRendition is
 * the entry point: it scans the dRendition slots, picks a StorageModel through
 * getStorageImplementor and calls locateZipRendition, which resolves the physical path, container
 * root and client URL through the file store provider. extractResultSetByType then asks the
 * storage model to load the manifest binder, selects one result set and caches its FieldInfo map,
 * which the lookup, indexing, relocation, deletion and conversion methods all read. The many
 * public m_ fields are shared working state between these calls and the storage models, so the
 * order is find, then extract, then query or change.
 */
package branolio;

import zendatra.common.ClassHelper;
import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcAppendableStringBuffer;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.IndexerConfig;
import zendatra.indexer.IndexerInfo;
import zendatra.indexer.IndexerWorkObject;
import zendatra.server.DataLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import branolio.storageimplementors.DirectoryStorage;
import branolio.storageimplementors.StorageModel;

/**
 * Holds working state for one content item at a time: findZipRendition clears most fields and
 * extractResultSetByType replaces the cached manifest, so values left by a previous item do not
 * carry over once those calls run.
 */
public class BranoLioHelper {
	/** Universal field indices for the m_fieldIndexes arrays. */
	public static final int NAME_INDEX = 0;
	public static final int PATH_INDEX = 1;
	public static final int ORIGINAL_NAME_INDEX = 2;
	public static final int TYPE_INDEX = 3;
	/**
	 * IS_LOCAL, LOCATION_ID and EXTENSION map to real column names only in the media set; in the
	 * default and system sets they map to notUsed names, so lookups through them find no column
	 * there.
	 */
	public static final int IS_LOCAL_INDEX = 4;
	public static final int LOCATION_ID_INDEX = 5;
	public static final int EXTENSION_INDEX = 6;
	public static final int DESCRIPTION_INDEX = 7;
	public static final int PARAMETERS_INDEX = 8;
	public static final int LOCAL_PATH_INDEX = 9;
	/**
	 * ACTION_INDEX is the last universal index, so every row of m_fieldIndexes must hold at least
	 * eleven names for createFieldList and getFieldName to stay in range.
	 */
	public static final int ACTION_INDEX = 10;

	/** Result set buffer index values */
	public static final int F_DEFAULT_INTERNAL_RESULTSET_INDEX = 0;
	/**
	 * These values are row positions in both m_resultSetKeys and m_fieldIndexes, so the two arrays
	 * must keep the same row order: manifest, media, system.
	 */
	public static final int F_MEDIA_RESULTSET_INDEX = 1;
	public static final int F_SYSTEM_RESULTSET_INDEX = 2;

	/** List of available name of result sets that can be accessed.  The first 
	 * array entry is the internal identifier and the second entry is the name 
	 * that is stored in a rendition file. */
	public String[][] m_resultSetKeys = 
	{ { "manifest", "manifest" }, 
	  { "media", "MediaRenditions" }, 
	  { "system", "SystemRenditions" } 
	};

	/** Prefixes of archived auxiliary rendition paths */
	public static final String F_ARCHIVE_AUX_RENDITION_PREFIX = "[archivedvidrenditions]/";
	/**
	 * isAuxRenditionPacked treats a path beginning with either this prefix or the one above as an
	 * archived auxiliary rendition.
	 */
	public static final String F_ARCHIVE_LEGACY_AUX_RENDITION_PREFIX = "vidrenditions/";

	/**
	 * determineAuxillaryRenditionFilePath compares location IDs against this name
	 * case-insensitively and uses the partition root when the location table yields no root path.
	 */
	public static final String F_INTERNAL_AUX_LOCATION_NAME = "DefaultLocation";
	
	/**
	 * Field name info to be read or written from a manifest file.  This array 
	 * will hold on to 3 list of field names (each corresponding to a different 
	 * result set of metadata) in a rendition manifest file.
	 */
	public String[][] m_fieldIndexes = {
		// Default values
		{ "extRenditionName",
		  "extRenditionPath",
		  "extRenditionOriginalName",
		  "extRenditionType",
		  "notUsedIsLocal",
		  "notUsedLocationID",
		  "notUsedExtension",
		  "extRenditionDescription",
		  "extRenditionParams",
		  "localPath",
		  "action"
		},
		// Media based additional renditions
		{ "mediaRendName",
		  "mediaRendRelativeFileName",
		  "mediaRendOriginalName",
		  "mediaRendType",
		  "mediaRendIsLocal",
		  "mediaRendLocationID",
		  "mediaRendExtension",
		  "mediaRendDescription",
		  "mediaRendParams",
		  "localPath",
		  "action"
		},
		// System based additional renditions
		{ "extRenditionName",
		  "extRenditionPath",
		  "extRenditionOriginalName",
		  "extRenditionType",
		  "notUsedIsLocal",
		  "notUsedLocationID",
		  "notUsedExtension",
		  "extRenditionDescription",
		  "extRenditionParams",
		  "localPath",
		  "action"
		}		
		};

	// Used for caching field info objects.
	public FieldInfo[][] m_fieldMap;

	/** Index of the last core field mapped into the field info list */
	public int m_lastCoreFieldIndex = LOCATION_ID_INDEX;

	/** The minimum set of core fields that are always merged into a result set */
	public int[] m_defaultResultSetStorageKeys = {
		NAME_INDEX, 
		DESCRIPTION_INDEX,
		PATH_INDEX,
		ORIGINAL_NAME_INDEX,
		PARAMETERS_INDEX,
		TYPE_INDEX
	};
	
	/** File store vehicle used for file management */
	public StorageModel m_storageModel = null;

	/** Currently selected rendition key name */
	public String m_selectedRenditionKey = null;
	
	/** Data binder index of the selected rendition key String constant */
	public int m_selectedRenCount = -1;

	/** Hint used to indicate that we already looked up order */
	public FieldInfo[] m_selectedFieldInfoMap = null;

	/** Hint used to reuse field outside of object scope */
	public FieldInfo m_selectedRenditionsList = null;

	/** Currently selected rendition by number extension */
	public String m_zipRenditionExtension = null;

	/** Non OS-specific root directory that contains the rendition */
	public String m_renPathRoot = null;

	/** Name of the rendition */
	public String m_renFileName = null;

	/** Fully qualified path to the rendition */
	public String m_renPath = null;

	/** URL of the rendition if it was to be extracted (after making sure 
	 * we are using the proper web HTTP server URL */
	public String m_rendUrl = null;

	/** Try to optimize calls by caching if rendition exits */
	public boolean m_alreadyExists = false;
	
	// TODO: replace extract code and remove this
	public boolean m_manifestFileChanged = false;
	
	/** File store provider reference object */
	public JaldeTro m_fsObj = null;

	/** Filestore descriptor object */
	public IdcFileDescriptor m_descObj = null;

	/** Hint to optimize filestore calls */
	public DataBinder m_fspDataBndr = null;

	/** Data binder to hold an extracted manifest file. */
	public DataBinder m_extractedManifest = null;

	/** Result set to hold the internal content server ZIP file rendition list.
	 * Can hold data from other result sets */
	public DataResultSet m_defaultExtractedRenditionsList = null;

	/** Identifier of a rendition result set, see index values above. */
	public int m_auxType = F_DEFAULT_INTERNAL_RESULTSET_INDEX;

	/** Temporaraly use metadata to calculate relative path */
	public boolean m_calculateRelativePathUsingMetadata = false;

	//
	// LOCAL inter-method work variables.	
	//

	/** Name of rendtion file name */
	public String m_renName = null;

	/** Temporary holder of manifest file path */
	public String m_path = null;

	/** Temporary copy of manifest field info array */
	public FieldInfo[] m_infoFi = null;

	/** Temporary result set */
	public DataResultSet m_renList = null;

	/** Indicator that a web index filter calculated likely no index data */
	public boolean m_hasNoTextToIndex = false;

	/** Has done the extraction test */
	public boolean m_didStandardMediaExtractionTest = false;

	/** Has created the native format text to index */
	public boolean m_didCreateMediaTextOutputString = false;

	/** Has written the extracted media index data to a physical file */
	public boolean m_didCreateMediaIndexFile = false;

	/** String of text to use for alternate text content to index */
	public String m_mediaTextOutputString = null;

	/** Directory to cleanup at end of service call collection */
	public String m_mediaOutputDir = null;

	/**
	 * Full path of the alternate index file; set only after prepareIndexExtractedRenditionData has
	 * written the file, and cleared together with m_mediaOutputDir by
	 * cleanupExtractedRenditionIndexFiles.
	 */
	public String m_mediaIndexFile = null;

	/** Root of existing file */
	public String m_rootRenditionPath = null;
	
	/** Existing relative path */
	public String m_renditionPath = null;

	/** Relative path that content should relocate to */
	public String m_newRelativePath = null;

	/** Full relative path that a rendition should relocate to */
	public String m_newRenditionPath = null;

	/** Flag that indicates the rendition set the external path */
	public boolean m_renditionPathChanging = false;

	/** Result set holding the specified labels */
	public DataResultSet m_mediaServerLocations = null;

	/** Used to access the additional renditions set of data */
	public BranoLioData m_branoLioData = null;

	/** Execution context used for filters and cached objects */
	public ExecutionContext m_cxt;
	
	/** Database workspace vehicle used for database calls */
	public Workspace m_workspace = null;

	/**
	 * @deprecated ZRM No longer supports an extracted static rendition.
	 */
	@Deprecated
	public String m_renditionNamesForExport;	

	/** Root of the static rendition export path */
	public String m_staticRenPathRoot; // static export by rendition type - x.rendName
		
	/** Label used in the legacy static export directory name */
	public String m_staticDirLabel = "staticrendition";

	/**
	 * Reloaded from ZipRenditionComputeAbsolutePaths on every findZipRendition call;
	 * getStaticExportUrl passes it to the file store as useAbsolute "1" or "0".
	 */
	public boolean m_computeAbsoluteStaticPaths;
	/**
	 * Allow derived classes to pass an internal buffers index values.
	 */
	public int determineAuxTypeIndex(String auxTypeStr) throws DataException
	{
		// A null or empty type means the default manifest set, so callers that never set an
		// auxiliary type get index 0.
		if( auxTypeStr == null || auxTypeStr.length()==0)
		{
			return F_DEFAULT_INTERNAL_RESULTSET_INDEX;
		} else if( auxTypeStr.equalsIgnoreCase("standard") 
			|| auxTypeStr.equalsIgnoreCase("attachment")
			|| auxTypeStr.equalsIgnoreCase("core") )
		{
			// These three aliases also map to the default set, although none of them appears in
			// m_resultSetKeys.
			return F_DEFAULT_INTERNAL_RESULTSET_INDEX;
		} else
		{
			boolean foundIt = false;
			int index = -1;
			// Only column 0 (the internal identifier) is compared, because NAME_INDEX is 0. For
			// example "media" gives 1 and "SYSTEM" gives 2, but the stored name "MediaRenditions"
			// is not found.
			for( int i = 0; i < m_resultSetKeys.length; i++ )
			{
				if( m_resultSetKeys[ i ][ NAME_INDEX ].equalsIgnoreCase( auxTypeStr) )
				{
					foundIt = true;
					index = i;
					break;
				}
			}
			// An unmatched name is an error rather than a fallback, so callers such as
			// isPreviewRendition must catch DataException.
			if( !foundIt )
			{
				String msg = LocaleUtils.encodeMessage( "csZipRenditionAuxillaryRenditionTypeNotFound", null, auxTypeStr );
				throw new DataException( msg );
			}
			return index;
		}
	}

	/**
	 * Returns the result set key name for a given index value.
	 */
	public String getResultSetName(int auxType)
	{
		// PATH_INDEX is 1, so this reads the stored-name column. For example auxType 1 gives
		// "MediaRenditions", which is the result set name looked up in the manifest binder.
		return m_resultSetKeys[ auxType ][ PATH_INDEX ];
	}

	/**
	 * Returns the field name for a given result set index and universal field index.
	 */
	public String getFieldName(int auxType, int universalFieldIndex )
	{
		// Example: getFieldName(1, PATH_INDEX) gives "mediaRendRelativeFileName" and
		// getFieldName(0, PATH_INDEX) gives "extRenditionPath".
		return m_fieldIndexes[ auxType ][ universalFieldIndex ];
	}

	/**
	 * Returns the field info map for a give auxiliary rendition type index
	 */
	public FieldInfo[] getFieldInfoMap(int auxType)
	{
		// m_fieldMap is allocated only in findZipRendition, and its slots stay null until
		// extractResultSetByType or getResultSetWithInfoMap fills them.
		return m_fieldMap[ auxType ];
	}
	
	/**
	 * Puts the field info map and its associated type identifier 
	 * into the field info cache.
	 */
	public void putFieldInfoMap(int auxType, FieldInfo[] fi)
	{
		// Replaces any cached map for that type; getResultSetWithInfoMap stores null here when the
		// result set is absent and not required.
		m_fieldMap[ auxType ] = fi; 
	}

	/**
	 * Maps a universal set of numeric field indexes for a given result 
	 * set identifier. Returns null if the provided <code>indexList</code> 
	 * is null.
	 */
	public String[] createFieldList(int auxType, int[] indexList)
	{
		// A null index list yields null, and getResultSetWithInfoMap then skips building the
		// FieldInfo map.
		if( indexList == null )
		{
			return null;
		}
		String[] retList = new String[ indexList.length ];
		String[] mapList = m_fieldIndexes[ auxType ];
		// Output order follows indexList, not field order. For example auxType 1 with {TYPE_INDEX,
		// NAME_INDEX} gives {"mediaRendType", "mediaRendName"}.
		for( int i=0; i < indexList.length; i++ )
		{
			retList[ i ] = mapList[ indexList[ i ] ];
		}
		return retList;
	}

	/**
	 * Maps a storage flag to a component-overridable class: "Z" loads the legacy ZIP storage and
	 * "D" the directory storage. The match is case-sensitive and renditionType must not be null,
	 * because equals is called on it.
	 */
	public static StorageModel getStorageImplementor(String renditionType, BranoLioHelper zipHelper) throws ServiceException
	{
		StorageModel model = null;
		if( renditionType.equals("Z") )
		{
			// Legacy rendition mode	
			model = (StorageModel)ComponentClassFactory.createClassInstance(
					"LegacyZipStorage",
					"branolio.storageimplementors.LegacyZipStorage",
					"!csStepClassLoadError,BranoLio");
		} else if( renditionType.equals("D") )
		{
			// Directory rendition mode
			model = (StorageModel)ComponentClassFactory.createClassInstance(
					"DirectoryStorage",
					"branolio.storageimplementors.DirectoryStorage",
					"!csStepClassLoadError,BranoLio");
		}
		if( model!= null )
		{
			// init hands this helper to the model, which then reads and writes the helper's public
			// fields such as m_extractedManifest and m_renPath.
			model.init(zipHelper);
		} else
		{
			// Any other flag, such as "z" or "", only produces a trace with a stack trace, and the
			// method returns null.
			Report.trace(null, "ZRM Requested an unknown storage type: "+renditionType, new StackTrace());
		}
		return model;
	}
	/**
	 * Locates and verifies that the ZIP rendition exists.
	 * @param zipParams	the additional renditions data wrapper
	 * @param findMissingSlot	<b>true</b> if you want to create a new zip 
	 *		rendition, or <b>false</b> if you want the first found zip rendition.
	 * @throws ServiceException 	for any internal system error
	 * @throws DataException 		for any IO (access) problem
	 * @return	<b>true</b> if a rendition slot was selected, or 
	 *			<b>false</b> otherwise.
	 */
	public boolean findZipRendition(BranoLioData zipParams, boolean findMissingSlot) 
		throws DataException, ServiceException
	{

		// clear out all values first
		m_selectedRenditionKey = null;
		// Clears the selection, path and indexing flags before scanning, so a previous content
		// item's values cannot leak into this lookup.
		m_selectedRenCount = -1;
		m_alreadyExists = false;
		m_storageModel = null;
		m_zipRenditionExtension = null;
		m_renPathRoot = null;
		m_renFileName = null;
		m_renPath = null;

		m_calculateRelativePathUsingMetadata = false;
		m_hasNoTextToIndex = false;
		m_didStandardMediaExtractionTest = false;
		m_didCreateMediaTextOutputString = false;
		m_didCreateMediaIndexFile = false;
		m_mediaTextOutputString = null;

		m_staticRenPathRoot = null;
		
		// Check whether static paths are computed as absolute URLs
		m_computeAbsoluteStaticPaths = SharedObjects.getEnvValueAsBoolean("ZipRenditionComputeAbsolutePaths", false);

		// Stored for later calls such as computeStaticExportPhysicalRoot,
		// getLegacyStaticExportSubDir and changeStorageModel, which read their metadata from here.
		m_branoLioData = zipParams;

		// Allocates one cache slot per result set key, which drops every FieldInfo map cached for
		// the previous item.
		m_fieldMap = new FieldInfo[ m_resultSetKeys.length ][];

		// Forces createFSPBinder to rebuild its binder from these parameters instead of reusing
		// the previous item's binder.
		m_fspDataBndr = null;

		Report.trace("renditions", 
			"Looking for rendition for dID: " + zipParams.get("dID",false) + "; dRevClassID:" + zipParams.get("dRevClassID",false) + "; dRevLabel: " + zipParams.get("dRevLabel",false), null);

		// Get the number of defined additional renditions
		AdditionalRenditions renSetConfig = (AdditionalRenditions)SharedObjects.getTable("AdditionalRenditions");
		// Slots are numbered from 1 to NumAdditionalRenditions; when that setting is 0 no slot is
		// checked and the method returns false.
		int numRenditions = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
		for( int i = 0; i < numRenditions; i++ )
		{
			// For example i = 2 inspects the field "dRendition3".
			int curRenCount = ( i+1 );
			String key = "dRendition" + String.valueOf( curRenCount );
			String value = zipParams.get( key );
			if( value != null && value.trim().length() > 0 )
			{
				// The first slot already holding "Z" or "D" (any case) wins and ends the scan, and
				// marks the rendition as existing. Slots with other non-blank values are skipped.
				if( value.equalsIgnoreCase( "Z" ) )
				{
					m_selectedRenditionKey = key;
					m_selectedRenCount = curRenCount;
					m_alreadyExists = true;
					m_storageModel = getStorageImplementor(value,this);
					break;
				} else if( value.equalsIgnoreCase( "D" ) )
				{
					m_selectedRenditionKey = key;
					m_selectedRenCount = curRenCount;
					m_alreadyExists = true;
					m_storageModel = getStorageImplementor(value,this);
					break;
				}	
			} else if( findMissingSlot && m_selectedRenditionKey == null )
			{
				// The first empty slot is remembered but the loop goes on, so a later "Z" or "D"
				// slot still replaces it. For example with dRendition1 empty and dRendition2 "D",
				// the key becomes dRendition2.
				m_selectedRenditionKey = key;
				m_selectedRenCount = curRenCount;
				// don't break
			}
		}

		boolean retVal = false;
		if( m_selectedRenditionKey != null )
		{
			// When no model was chosen from an existing slot, the type comes from
			// renditionCreateType, then from ZipRenditionUtils.m_forceNewRenditionCreateType, and
			// otherwise defaults to "D".
			if( m_storageModel == null )
			{
				String renditionType = zipParams.get( "renditionCreateType" );
				if( renditionType == null || renditionType.length() == 0 )
				{
					if( ZipRenditionUtils.m_forceNewRenditionCreateType == null )
					{
						renditionType = "D";
					} else
					{
						renditionType = ZipRenditionUtils.m_forceNewRenditionCreateType;
					}
				}
				m_storageModel = getStorageImplementor(renditionType, this);
			}
			// Writes the model's flag into the chosen slot, so a newly selected empty slot now
			// carries the storage type for later file store and database calls.
			zipParams.putAndOverrideWithLocal( m_selectedRenditionKey, m_storageModel.getRenditionFlag() );
			// The extension comes from the AdditionalRenditions table entry for the flag; without
			// one the rendition cannot be addressed, so this is an error.
			m_zipRenditionExtension = renSetConfig.getExtension(m_storageModel.getRenditionFlag());
			if( m_zipRenditionExtension == null || m_zipRenditionExtension.trim().length() == 0)
			{
				throw new DataException("!csZipRenditionNoZipRenditionDefined");
			}
			// Uses the same slot number, for example renExtension3 for dRendition3.
			zipParams.putAndOverrideWithLocal( "renExtension" + m_selectedRenCount, m_zipRenditionExtension );
			zipParams.m_mustExist = true;

			// Uses m_cxt, which must have been set on the helper beforehand, because the file
			// store is initialised from it.
			locateZipRendition(zipParams, m_cxt);

			Report.trace("renditions", "rendition found at location "+m_renPath, null);
			
			// The static export root is computed, with the legacy-path cleanup, only when a path
			// was resolved.
			if( m_renPath != null )
			{
				// Check to see if renditions are getting a static export during indexing
				m_renditionNamesForExport = SharedObjects.getEnvironmentValue("RenditionListExportedForStaticAccess");
				// The setting is read only to report it as deprecated; nothing is extracted.
				if( m_renditionNamesForExport != null )
				{
					Report.deprecatedUsage("ZRM No longer supports extracted static rendition. The setting 'RenditionListExportedForStaticAccess' will be ingored");
					m_renditionNamesForExport = m_renditionNamesForExport.toLowerCase();
					if (Report.m_verbose)
					{
						Report.trace("renditions", "Renditions NO LONGER extracted during indexing: " + m_renditionNamesForExport, null);
					}
				}
				computeStaticExportPhysicalRoot(true, null);
			}
			// True whenever a slot was selected, including a brand-new empty slot when
			// findMissingSlot is set, so true does not mean the container exists.
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Given the currently set selected rendition, see if we can locate
	 * the rendition below to either a physical path or a retrieval link.
	 * @param zipParams	the additional renditions data wrapper
	 * @param cxt	the current executing context
	 * @throws ServiceException 	for any internal system error
	 * @throws DataException 		for any IO (access) problem
	 */
	public void locateZipRendition(BranoLioData zipParams, ExecutionContext cxt) 
		throws DataException, ServiceException
	{
		// Remembered so that the cached manifest is dropped below only when the resolved location
		// differs.
		String oldRenPath = m_renPath;
		// RenditionId "rendition:D" or "rendition:Z" tells the file store which rendition the
		// descriptor addresses.
		zipParams.putAndOverrideWithLocal("RenditionId", "rendition:"+m_storageModel.getRenditionFlag());
		DataBinder binder = createFSPBinder( zipParams );
		m_fsObj = JaldeTroLoader.initFileStore(cxt);

		// For directory storage the file store is asked only to locate manifest.hda. Its directory
		// becomes m_renPath, that directory's parent (with a trailing slash) becomes
		// m_renPathRoot, and the directory's own name becomes m_renFileName.
		if (m_storageModel.getRenditionFlag().equals("D"))
		{
			String dExtension = binder.getAllowMissing("dExtension");
			// A blank dExtension is supplied when absent, presumably so the file store path rules
			// have a value to read.
			if(dExtension == null)
			{
				binder.putLocal("dExtension", "");
			}
			binder.putLocal("extRenditionName", "manifest");
			binder.putLocal("extRenditionPath", "manifest.hda");
			binder.putLocal("RenditionId", "rendition:D");
			m_descObj = m_fsObj.createDescriptor(binder, null, cxt);
			Map<String,String> args = new HashMap<String,String>();
			args.put("isLocateOnly", "1");
			String manifestPath = m_fsObj.getFilesystemPathWithArgs(m_descObj, args, cxt);
			m_renPath = FileUtils.getDirectory(manifestPath);
			m_renPathRoot = FileUtils.directorySlashes(FileUtils.getParent(m_renPath));
			m_renFileName = FileUtils.getName(m_renPath);
		} else if (m_storageModel.getRenditionFlag().equals("Z"))
		{
			// For ZIP storage m_renPath is the archive file itself, and m_renPathRoot is its
			// container path; containers are created only when isAddOrEditRenditions is true.
			m_descObj = m_fsObj.createDescriptor( binder, null, cxt );
			m_renPath = m_fsObj.getFilesystemPathWithArgs(m_descObj, null, cxt);
			m_renFileName = FileUtils.getName( m_renPath );
			Map mp = new HashMap();
			mp.put("doContainerPath", "1");
			boolean isCreateContainer = DataBinderUtils.getBoolean(binder, "isAddOrEditRenditions", false);
			mp.put("doCreateContainers", "" + isCreateContainer);
			m_renPathRoot = m_fsObj.getFilesystemPathWithArgs( m_descObj, mp, cxt );
		}
		// useAbsolute "0" requests a relative client URL for the rendition.
		Map getClientArgs = new HashMap();
		getClientArgs.put("useAbsolute", "0");
		m_rendUrl = m_fsObj.getClientURL(m_descObj, null, getClientArgs, cxt);

		// The cached manifest and list are discarded on the first location, when the path changed,
		// or when the slot was not pre-existing, so a stale manifest is never reused for another
		// container.
		if( oldRenPath == null
			|| !m_renPath.equals(oldRenPath)
			|| !m_alreadyExists )
		{
			m_extractedManifest = null;
			m_defaultExtractedRenditionsList = null;
		}
	}

	/**
	 * Convert parameters into binder usable by FSP/BFS API.
	 */
	public DataBinder createFSPBinder( BranoLioData zipParams )
	{
		// The cached binder is reused until findZipRendition clears it; extRenditionPath is
		// blanked every time so a file path left by an earlier call cannot redirect the
		// descriptor.
		if( m_fspDataBndr != null )
		{
			// always reset
			m_fspDataBndr.putLocal( "extRenditionPath", "" );
			return m_fspDataBndr;
		}
		m_fspDataBndr = new DataBinder();
		// Starts from a merged copy of the caller's binder, so the FSP-specific values set later
		// do not go into zipParams.m_binder.
		m_fspDataBndr.merge( zipParams.m_binder );
		Properties localData = m_fspDataBndr.getLocalData();
		// Result set columns are promoted only when m_useResultSet is set and only where local
		// data has no value. For example a local dID of 10 stays 10 even if the row holds 12.
		if( zipParams.m_rset != null && zipParams.m_useResultSet )
		{
			ResultSet rset = zipParams.m_rset;
			int num = rset.getNumFields();
			for( int i=0; i < num; i++ )
			{
				String field = rset.getFieldName( i );
				// overwrite non-existent values only
				String val = localData.getProperty( field );
				if( val == null )
				{
					val = rset.getStringValue( i );
					if(SystemUtils.m_verbose )
					{
						Report.trace("renditions", "promoting '" + field + "' to local data for FSP calls", null);
					}
					localData.put( field, val );
				}
			}
		}
		m_fspDataBndr.putLocal( "extRenditionPath", "" );
		return m_fspDataBndr;
	}

	/**
	 * Extract the manifest file.
	 * @param renPath temp collection
	 * @param throwException	true if we do not want to munch exections
	 * @param zipParams   the additional renditions data wrapper
	 * @return <b>true</b> if operation was a success, or <b>false</b> if not sucessful.
	 * @throws ServiceException if argument leads to a bad file
	 * @throws DataException for any IO (access) problems
	 */
	public boolean extractManifestFile( String renPath, boolean throwException, BranoLioData zipParams )
		throws DataException, ServiceException
	{
		// Default action is to extract the zip manifest file
		int auxType = F_DEFAULT_INTERNAL_RESULTSET_INDEX;
		// Delegates with index 0, so the "manifest" result set becomes
		// m_defaultExtractedRenditionsList.
		return extractResultSetByType(renPath, auxType, throwException, zipParams);
	}

	/**
	 * Extract the manifest file.
	 * @param renPath temp collection
	 * @param auxType the index of the rendition type rsult set to retrive
	 * @param throwException	true if we do not want to munch exections
	 * @param zipParams   the additional renditions data wrapper
	 * @return <b>true</b> if operation was a success, or <b>false</b> if not sucessful.
	 * @throws ServiceException if argument leads to a bad file
	 * @throws DataException for any IO (access) problems
	 */
	public boolean extractResultSetByType( String renPath, 
										   int auxType,
										   boolean throwException,
										   BranoLioData zipParams )
		throws DataException, ServiceException
	{
		// Cleared first so that any early return leaves no manifest from an earlier extraction.
		m_extractedManifest = null;
		m_defaultExtractedRenditionsList = null;
		if(m_cxt!=null)
		{
		    // The throwException choice is published in the context for code reached through the
		    // filter and the storage model.
		    m_cxt.setCachedObject("throwException", new Boolean(throwException));
		}
		String resultSetName = getResultSetName(auxType);
		Report.trace("renditions", "Extracting set from rendition: " + resultSetName, null);

		// use data for additional renditions
		m_branoLioData = zipParams;
		// A filter returning -1 takes over: its Boolean return value in m_cxt becomes the result,
		// and any other return value counts as failure.
		if( PluginFilters.filter("extractManifestFile", m_workspace, zipParams.m_binder, m_cxt ) == -1 )
		{
			// can get the return value
			Object o = m_cxt.getReturnValue();
			if( o instanceof Boolean )
			{
				Boolean b = (Boolean)o;
				return b.booleanValue();
			}
			return false;
		}

		// Used only to name the file in the error message.
		File renPathFile = new File(renPath);

		try
		{
			// The storage model is expected to set m_extractedManifest; if it stays null, the
			// method reports failure without an exception.
			m_storageModel.extractManifest(throwException, zipParams);
			if(m_extractedManifest == null)
			{
				return false;
			}
		} catch( IOException manifestExp )
		{
			// With throwException false, IO failures are only traced and the method returns false.
			if( throwException )
			{
				String msg = LocaleUtils.encodeMessage( "csZipRenditionErrorAccessingFile", null, renPathFile );
				throw new ServiceException( msg, manifestExp );
			} else
			{
				Report.trace("renditions", null, manifestExp);
				return false;
			}
		}
		// Reset because the manifest now matches what is stored.
		m_manifestFileChanged = false;
		
		// retrieve metadata
		m_defaultExtractedRenditionsList = (DataResultSet)m_extractedManifest.getResultSet(resultSetName);
		// A manifest without the requested set throws or traces according to throwException, and
		// the method returns false in the tracing case.
		if( m_defaultExtractedRenditionsList == null )
		{
			reportManifestAccessError( "csZipRenditionManifestDoesNotContainRenditionsListing", renPath, throwException );
			return false;
		}

		FieldInfo fi = new FieldInfo();
		String primaryKey = getFieldName(auxType,NAME_INDEX);
		// A missing primary key column always throws, even when throwException is false.
		if( !m_defaultExtractedRenditionsList.getFieldInfo( primaryKey, fi ) )
		{
			throw new DataException( "!csZipRenditionListingDoesNotContainPrimaryKey" );
		}

		// TODO: confirm that we should always use default values
		// from simple rendition listing
		String[] fieldList = createFieldList( auxType, m_defaultResultSetStorageKeys );
		DataResultSet templateResultSet = new DataResultSet( fieldList );

		// mustExist is true, so a missing set or a missing name or path column throws
		// DataException here.
		FieldInfo[] infoFi = getResultSetWithInfoMap( auxType, null, true );
		// The same map was already cached inside getResultSetWithInfoMap; this assigns it again.
		m_fieldMap[ auxType ] = infoFi;

		m_defaultExtractedRenditionsList.mergeFields( templateResultSet );
		return true;
	}

	/**
	 * Prepares the text extracted from the rendition manifest for indexing,
	 * optionally writing it to an alternate index file and registering that
	 * file with the indexer.
	 * @param indexerBinder the indexer data binder
	 * @param callFilter true to set up the binder and page merger and call the filter
	 * @param createOutput true to create the text output from the template
	 * @param writeFile true to write the text output to a file
	 * @param addEntry true to register the written file with the indexer
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void prepareIndexExtractedRenditionData(
		DataBinder indexerBinder,
		boolean callFilter,
		boolean createOutput,
		boolean writeFile,
		boolean addEntry )
	throws DataException, ServiceException
	{
		// The three work flags on the helper make each stage run once per findZipRendition, so
		// this method can be called repeatedly with different stage switches.
		DataBinder binder = null;
		PageMerger pageMerger = null;
		String javaEncoding = null;

		if( callFilter )
		{
			// Builds a working binder from a shallow copy of the manifest plus the indexer binder
			// and a copy of the safe environment, then caches it and its PageMerger in the context
			// for later calls made with callFilter false.
			binder = m_extractedManifest.createShallowCopy();
			binder.setEnvironment( new Properties( SharedObjects.getSafeEnvironment() ) );
			binder.merge( indexerBinder );
			// The template name can be changed by the filter or by later merges before the
			// template is rendered.
			binder.putLocal("MediaFullTextTemplateName","MEDIA_TEXT_INDEX_FILE");
			m_cxt.setCachedObject("DataBinder",binder);

			pageMerger = new PageMerger( binder, m_cxt );
			m_cxt.setCachedObject("PageMerger",pageMerger);

			// Encoding priority: IndexerEncoding from a cached IndexerConfig, otherwise one
			// derived from the binder. When an ISO name exists for it, that name becomes
			// PageCharset.
			IndexerConfig config = null;
			Object configO = m_cxt.getCachedObject("indexerConfig");
			javaEncoding = null;
			if( configO != null && configO instanceof IndexerConfig)
			{
				config = (IndexerConfig) configO;
				javaEncoding = config.getValue("IndexerEncoding");
			}
			if( javaEncoding == null )
			{
				javaEncoding = DataSerializeUtils.determineEncoding(binder, null);
			}

			String isoEncoding = null;
			if( javaEncoding != null )
			{
				binder.setEnvironmentValue("ClientEncoding", javaEncoding);
				isoEncoding = DataSerializeUtils.getIsoEncoding(javaEncoding);
			}
			if( isoEncoding != null )
			{
				binder.setEnvironmentValue("PageCharset", isoEncoding);
			}

			// A filter returning -1 stops all further indexing work for this call.
			if( PluginFilters.filter( "extractRenditionInfoToIndex", m_workspace, indexerBinder, m_cxt ) == -1 )
			{
				return;
			}
		} else
		{
			// Relies on an earlier call with callFilter true having cached both objects; otherwise
			// both are null here.
			binder = (DataBinder)m_cxt.getCachedObject("DataBinder");
			pageMerger = (PageMerger)m_cxt.getCachedObject("PageMerger");
		}

		// if we have nothing to index mark binder with no output
		if (m_hasNoTextToIndex)
		{
			// nothing to do
			return;
		}
		
		// do this test one time
		if( !m_didStandardMediaExtractionTest )
		{
			// Check for some blank content
			DataResultSet captionsRset = (DataResultSet)binder.getResultSet("ClosedCaptions");
			// No ClosedCaptions rows means nothing to index; the flag then makes every later call
			// return at once.
			if( captionsRset == null || captionsRset.isEmpty() )
			{
				// no point in indexing blank text file
				m_hasNoTextToIndex = true;
				return;
			}

			// Everything is passed initial tests
			m_didStandardMediaExtractionTest = true;
		}

		// Rendered only once per item. A template that cannot be found leaves the writer empty,
		// which the blank check below then flags.
		if( !m_didCreateMediaTextOutputString
			&& createOutput )
		{
			String templateName = binder.getLocal("MediaFullTextTemplateName");
			DataLoader.checkCachedPage(templateName, m_cxt);
			DynamicHtml dynHtml = SharedObjects.getHtmlPage(templateName);

			StringWriter sw = new StringWriter();
			if( dynHtml != null )
			{
				try {
					dynHtml.outputHtml( sw, pageMerger );
					sw.close();
				} catch( IOException e )
				{
					throw new ServiceException(e);
				} catch( ParseSyntaxException e )
				{
					throw new ServiceException(e);
				}
			} else
			{
				Report.trace("renditions", "Could not find template "+templateName, null);
			}

			m_mediaTextOutputString = sw.toString();
			// Output with fewer than four characters after trimming, for example "abc", or a
			// noTextAvailable flag, marks the item as having no text to index.
			if( m_mediaTextOutputString.trim().length() < 4
				|| DataBinderUtils.getLocalBoolean( binder, "noTextAvailable", false) )
			{
				// no point in indexing blank text file
				m_hasNoTextToIndex = true;
			}
			m_didCreateMediaTextOutputString = true;
		}

		String fileExtension = null;
		String fileFormat = null;
		if (!m_hasNoTextToIndex)
		{
			// Write new file to disk
			// resolve target file extension
			fileExtension = binder.getAllowMissing("fileExtension");
			// The extension defaults to "txt" and the format to "text/plain"; the format is also
			// stored in the binder so the template and the indexer see the same value.
			if( fileExtension == null || fileExtension.length() == 0 )
			{
				fileExtension = "txt";
			}
			// resolve target file format
			fileFormat = binder.getAllowMissing("fileFormat");
			if( fileFormat == null || fileFormat.length() == 0 )
			{
				// ensure that we send through the text format even
				// if we have html text on the inside - using just "text/" pre-pended
				// to the file emxtension is too dangerous
				fileFormat = "text/plain";
				binder.putLocal("fileFormat", fileFormat);
			}
		}

		// Stays 0 on calls that do not write the file, which matters for the size set on
		// IndexerInfo below.
		long filesize = 0;
		// Try to use the native format list
		if( !m_didCreateMediaIndexFile
		    && !m_hasNoTextToIndex
			&& m_mediaTextOutputString != null
			&& writeFile )
		{				
			javaEncoding = binder.getAllowMissing("ClientEncoding");

			// Requires an IndexerInfo cached under "indexerInfo"; its m_indexKey names the output
			// file.
			IndexerInfo ii = (IndexerInfo)m_cxt.getCachedObject("indexerInfo");
			if( m_mediaOutputDir ==  null )
			{
				// The output directory under the search directory is created once and then reused
				// until cleanup resets it.
				m_mediaOutputDir = DirectoryLocator.getSearchDirectory()+"bulkload/~mediatext/";
				FileUtils.checkOrCreateDirectory(m_mediaOutputDir,2);
			}

			// With Use7BitOutputFilePath the index key is hex-encoded for the file name; if
			// encoding fails, the unencoded key is kept.
			boolean use7BitOutputFilePath = SharedObjects.getEnvValueAsBoolean("Use7BitOutputFilePath", false);
			String indexKey = ii.m_indexKey;
			if (use7BitOutputFilePath)
			{
				IdcAppendableStringBuffer tempBuf = new IdcAppendableStringBuffer(new StringBuffer());
				try
				{
					StringUtils.appendAsHex(tempBuf, indexKey);
					indexKey = tempBuf.toString();
				}
				catch (Exception ignore)
				{
					if (SystemUtils.m_verbose)
					{
						Report.trace("system", null, ignore);
					}
				}
			}
			// For example key "A1" with extension "txt" gives
			// <searchDir>bulkload/~mediatext/A1.txt.
			String outputFilePath = m_mediaOutputDir + indexKey;
			outputFilePath = outputFilePath + "." + fileExtension;
			File f = new File(outputFilePath);
			try
			{
				// Written with the binder's ClientEncoding; any IO failure is raised as a
				// ServiceException and the file is not marked as created.
				Writer w = FileUtils.openDataWriter(f, javaEncoding );
				try
				{
					w.write( m_mediaTextOutputString );
				} finally
				{
					w.close();
				}
				filesize = f.length();
			} catch( IOException e )
			{
				throw new ServiceException(e);
			}
			// done and will not need to recreate
			m_didCreateMediaIndexFile = true;
			m_mediaIndexFile = outputFilePath;
		}
		
		// Registers the written file with the indexer only when a file exists, there is text, and
		// addEntry is set.
		if (m_didCreateMediaIndexFile	&& !m_hasNoTextToIndex && addEntry )
		{
			Object indexerInfoO = m_cxt.getCachedObject("indexerInfo");

			// The length guard rejects very short paths before the indexer is pointed at the file.
			if( m_mediaIndexFile != null
				&& m_mediaIndexFile.length() > 3
				&& indexerInfoO != null
				&& indexerInfoO instanceof IndexerInfo )
			{
				Report.trace("renditions", "Creating alternate indexing file "+m_mediaIndexFile
					+ " using java encoding "+javaEncoding+" and specified format "+fileFormat, null);

				IndexerInfo ii = (IndexerInfo)indexerInfoO;

				// Some managed site renditions only used vary basic attributes,
				// so pass a filter to set this value
				if( !DataBinderUtils.getBoolean( binder, "UseActualWebRenditionForFileSize", false) )
				{
					ii.m_size = filesize;
				}
				ii.m_indexWebFile = true;

				// Put the logical extension that will remap to the physical
				// index extension.  This seems to only be needed here!
				indexerBinder.putLocal("DOC_FN", m_mediaIndexFile);
				// TODO: refactor out alternate index key string
				String alternateFieldName = binder.getAllowMissing("AlternateIndexFormatFieldName");
				// The format field defaults to xAlternateIndexingFormat and is written only if the
				// indexer binder already has a local value for it.
				if( alternateFieldName == null || alternateFieldName.length() == 0 )
				{
					alternateFieldName = "xAlternateIndexingFormat";
				}
				if(indexerBinder.getLocal(alternateFieldName) != null)
				{
					indexerBinder.putLocal(alternateFieldName, fileFormat);
				}
			}
		}
	}

	/**
	 * Deletes the index file used for full text indexing if it exits.
	 */
	public void cleanupExtractedRenditionIndexFiles(DataBinder binder)
		throws DataException, ServiceException
	{
		// The length guard keeps very short paths from being deleted.
		if( m_mediaOutputDir != null 
			&& m_mediaOutputDir.length() > 3 )
		{
			// Delete the output directory if we created one
			if (m_cxt instanceof IndexerWorkObject )
			{
				IndexerWorkObject workObject = (IndexerWorkObject)m_cxt;
				// Files are kept when the indexer debug level is "all" or the cleanup filter
				// returns -1; contexts that are not IndexerWorkObject never delete.
				if( !workObject.m_debugLevel.equalsIgnoreCase("all")
					&& PluginFilters.filter( "cleanupExtractedRenditionIndexFiles", m_workspace, binder, m_cxt ) != -1 )
				{
					File f = new File(m_mediaOutputDir);
					FileUtils.deleteDirectory(f, false);
				}
			}
			// reset the temporary values
			m_mediaOutputDir = null;
			m_mediaIndexFile = null;
		}	
	}

	/**
	 * Extract the result set from the extracted manifest file binder.
	 * Items names of fields to create meta data info list that is obtain
	 * from the configured names in the query.txt resource include file.
	 * @param auxType	the index flag of the metadata to store for the rendition
	 * @param drset passes out the building result set
	 * @param mustExist	true if we can ignore an error
	 * @return the ordered entry position meta data
	 * @throws DataException if we a save value missing
	 * @throws ServiceException  if a serious error occcurs
	 */
	public FieldInfo[] getResultSetWithInfoMap( int auxType, DataResultSet[] drset, boolean mustExist )
		throws DataException, ServiceException
	{
		DataResultSet returnSet = null;
		
		String resultSetName = getResultSetName( auxType );
		// Covers universal indexes 0 through m_lastCoreFieldIndex; with the default of
		// LOCATION_ID_INDEX that is six fields, name through location ID.
		int[] infoFieldIndexes = new int[ m_lastCoreFieldIndex+1 ];
		for( int i = 0; i < infoFieldIndexes.length; i++ )
		{
			infoFieldIndexes[i] = i;
		}
		
		// get coplete set of field names to merge
		String[] fieldMapList = createFieldList( auxType, infoFieldIndexes );

		//TODO: Change this to work for the default and media manifest type
		if(auxType == F_DEFAULT_INTERNAL_RESULTSET_INDEX)
		{
			// The default set is read from the list extractResultSetByType already selected; other
			// types are read from the manifest binder by their stored name.
			returnSet = m_defaultExtractedRenditionsList;
		} else
		{
			returnSet = (DataResultSet)m_extractedManifest.getResultSet(resultSetName);
		}

		FieldInfo[] fieldMaps = null;
		if( returnSet == null )
		{
			// An absent set throws only when mustExist is true; otherwise a null map is cached and
			// returned.
			if( mustExist )
			{
				String msg = LocaleUtils.encodeMessage( "csZipRenditionListingDoesNotHaveResultSet", 
					null, resultSetName );
				throw new DataException( msg );
			}
		} else if( fieldMapList != null )
		{
			// Missing fields get a negative m_index rather than an error; only the name and path
			// columns are required.
			fieldMaps = ResultSetUtils.createInfoList(returnSet, fieldMapList, false);
			// only verify fields that are REQUIRED
			if( fieldMaps[ NAME_INDEX ].m_index < 0
				|| fieldMaps[ PATH_INDEX ].m_index < 0 )
			{
				String msg = LocaleUtils.encodeMessage( "csZipRenditionListingDoesNotHaveRequiredFields", 
					null, resultSetName );
				throw new DataException( msg );
			}
		}

		// drset is an optional out parameter that receives the set, or null when the set is
		// absent.
		if( drset != null && drset.length > 0 )
		{
			drset[ 0 ] = returnSet;
		}
		putFieldInfoMap(auxType,fieldMaps);
		return fieldMaps;
	}

	/**
	 * Given a description value for a rendition test for a standard name.
	 */
	public String mapToNormalRenditionName( String revisionType )
	{
		// The input must not be null. Matching is by substring and in order, so "Primary Web"
		// gives "web", "Native File" gives "primary", and anything without these words gives null.
		revisionType = revisionType.toLowerCase();                      
		if( revisionType.indexOf("web") >= 0
			|| revisionType.indexOf("primary") >= 0 )
		{
			return "web";
		} else if( revisionType.indexOf("native") >= 0 )
		{
			return "primary";
		} else if( revisionType.indexOf("alternate") >= 0 )
		{
			return "alternate";
		}
		return null;
	}


	/**
	 * Return a result set that current contains a listing of default directories to
	 * use for external rendition access.
	 * @param binder
	 * @return
	 */
	public DataResultSet getMediaServerLocations(DataBinder binder)
	{
		// The table is looked up once and cached on the helper; later calls ignore the binder's
		// MediaServerLocationsResultSetName unless the first lookup found nothing.
		if( m_mediaServerLocations == null )
		{
			String key = binder.getAllowMissing("MediaServerLocationsResultSetName");
			if( key == null )
			{
				key = "MediaServerLocations";
			}
			m_mediaServerLocations = SharedObjects.getTable(key);
		}
		return m_mediaServerLocations;
	}


	/**
	 * Computes the absolute path where a given rendition exists and, when
	 * requested, the new path it should be relocated to.  The current
	 * manifest entry should already define the existing location identifier
	 * as well as the relative rendition path.
	 * @param zipParams contains the metadata to be saved in the manifest
	 * @param calculateUsingNewPotentialPath retrieve only the new path
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void determineAuxillaryRenditionFilePath(
		BranoLioData zipParams,
		boolean calculateUsingNewPotentialPath )
		throws DataException, ServiceException
	{
		// reset old values
		m_rootRenditionPath = null;
		// Results from any earlier call are cleared, so a filter or early return leaves no stale
		// paths.
		m_renditionPath =  null;

		m_newRelativePath = null;
		m_newRenditionPath = null;
		m_renditionPathChanging = false;

		// hold on to original values
		boolean useResultSetOld = zipParams.m_useResultSet;
		// Both flags are saved here and restored in finally, because this method changes them only
		// for the length of the calculation.
		boolean oldCalculate = m_calculateRelativePathUsingMetadata;
		try
		{
			m_calculateRelativePathUsingMetadata = calculateUsingNewPotentialPath;

			// Only use non-referenced resultset columns if we want to calcuate
			// a path.
			zipParams.m_useResultSet = !calculateUsingNewPotentialPath;

			// use data for additional renditions
			m_branoLioData = zipParams;
			// A filter returning -1 can set the paths itself; the early return still restores the
			// saved flags.
			if( PluginFilters.filter("determineAuxillaryRenditionFilePath", m_workspace, zipParams.m_binder, m_cxt ) == -1 )
			{
				return;
			}
	
			// determine the current path
			if( m_renditionPath == null && m_rootRenditionPath == null )
			{
				// Requires m_infoFi and m_renList to be set and positioned on the manifest row of
				// the rendition being moved.
				int locationIndex = m_infoFi[ LOCATION_ID_INDEX ].m_index;
				if( locationIndex < 0 )
				{
					// Dead End - can not determine path
					Report.trace("renditions", "MediaLocations result set is not configured correctly", null);
				}
	
				String locationID = m_renList.getStringValue( locationIndex );
				// The location ID is read from the row's location column before looking up its
				// root directory.
				boolean isUcmLocation
					= locationID.equalsIgnoreCase(F_INTERNAL_AUX_LOCATION_NAME);

				// move rendition if the location definition has a non null root
				// directory specified
				calculateAuxRootDirAtLocation(locationID);
				
				if( m_rootRenditionPath == null
					|| m_rootRenditionPath.length() == 0 )
				{
					// Only the internal DefaultLocation falls back to the partition root; other
					// locations without a root are traced and leave the path undetermined.
					if( isUcmLocation )
					{
						m_rootRenditionPath = getPartitionRootPath(m_branoLioData);
					} else
					{
						// Dead End - can not determine path
						Report.trace("renditions", "No root was calculate for location: "+locationID, null);
					}
				}
			}
		
			if( m_rootRenditionPath != null )
			{		
				if( m_calculateRelativePathUsingMetadata
					&& m_newRelativePath == null )
				{
					// get current files partition path
					String tempPath = FileUtils.fileSlashes( m_path );
					String dir = FileUtils.directorySlashes( FileUtils.getDirectory(tempPath) );
					String name = FileUtils.getName( tempPath );
		
					// The destination helper and parameters must already be cached in the context
					// under these keys by the caller.
					BranoLioHelper destZipHelper 
						= (BranoLioHelper)m_cxt.getCachedObject("auxRenditionsDestHelper");
					BranoLioData destZipData
						= (BranoLioData)m_cxt.getCachedObject("auxRenditionDestParams");
		
					String destZipPath = destZipHelper.m_renPathRoot;
					String curPartition = m_branoLioData.get("xPartitionId");
					String destPartition = destZipData.get("xPartitionId");
					// Across partitions the new relative directory is the destination root minus
					// the current partition root. For example root "/w/" and destination
					// "/w/p2/x/" give "p2/x/", and name "a.mp4" gives "p2/x/a.mp4".
					if( !curPartition.equalsIgnoreCase(destPartition) )
					{
						// compute relative location to old root
						String root = getPartitionRootPath(m_branoLioData);
						int indx = root.length();
						String newRelativeDir = destZipPath.substring(indx);
						if( newRelativeDir.startsWith("/") )
						{
							newRelativeDir = newRelativeDir.substring(1);
						}
						m_renditionPathChanging = true;
						m_newRelativePath = newRelativeDir + name;
						// Across partitions the current file is addressed from this container's
						// root rather than from the location root.
						m_renditionPath = m_renPathRoot + name;
					} else
					{
						// compute relative location to old root
						String root = getPartitionRootPath(m_branoLioData);
						int indx = root.length();
						String newRelativeDir = destZipPath.substring(indx);
						// Within one partition a move is needed only when the relative directory
						// differs from the file's current directory.
						if( !newRelativeDir.equals(dir) )
						{
							m_renditionPathChanging = true;
							m_newRelativePath = newRelativeDir + name;
						}
					}
				}
		
				// default case
				if( m_renditionPath == null )
				{
					// The default current path is the location root joined to the manifest's
					// relative path.
					m_renditionPath =  m_rootRenditionPath + m_path;
				}
		
				// definitely using a different partition
				if( m_renditionPathChanging )
				{
					m_newRenditionPath = m_rootRenditionPath + m_newRelativePath;
		
					File curFile = new File(m_renditionPath);
					File newFile = new File(m_newRenditionPath);
					// File.equals compares abstract pathnames, so two strings naming the same
					// normalized path cancel the move.
					if( curFile.equals(newFile) )
					{
						// no move needed
						m_renditionPathChanging = false;
						Report.trace("renditions", "new rendition path was calulated, but paths "+m_renditionPath+" and "+m_newRenditionPath+" are the same", null);
					} else
					{
						// Ensure that directory exists
						Report.trace("renditions", "relocating rendition to: "+m_newRenditionPath, null);
						// Creates the destination subdirectories under the root so the storage
						// model can move the file there.
						FileUtils.checkOrCreateSubDirectory( m_rootRenditionPath, m_newRelativePath );
					}
				}
			}
		} catch( Exception reportExp )  
		{
			// This is an unusual error, report through system
			Report.trace("renditions", null, reportExp);
			// Every exception, including DataException and ServiceException, is traced and then
			// wrapped in a new ServiceException.
			throw new ServiceException(reportExp);
		} finally {
			m_calculateRelativePathUsingMetadata = oldCalculate;
			zipParams.m_useResultSet = useResultSetOld;
		}
	}

	/**
	 * Evaluate the location root path for the specified location.
	 * This work method could be reused elsewhere.
	 * @param locationID
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void calculateAuxRootDirAtLocation(String locationID)
		throws ServiceException, DataException
	{
		// Cleared first so callers can treat null as "no root found".
		m_rootRenditionPath = null;
		// The manifest binder is passed only to choose the table name on the first lookup, because
		// getMediaServerLocations caches its result.
		DataResultSet mediaLocations = getMediaServerLocations(m_extractedManifest);
		if( mediaLocations != null
			&& locationID != null
			&& locationID.length() > 0 )
		{
			Report.trace("renditions", "Finding media location using locationID "+locationID, null);
			// Needs the PageMerger cached in the context, as prepareIndexExtractedRenditionData
			// does when callFilter is true.
			PageMerger merger = (PageMerger)m_cxt.getCachedObject("PageMerger");
			// Look up root location if available and not UCM location
			String idocRootPathScript = ResultSetUtils.findValue(
				mediaLocations, "mslLocationID", locationID, "mslRootPath");
			// The location row must define mslRootPath; a location ID missing from the table, or a
			// missing value, is a ServiceException.
			if( idocRootPathScript == null )
			{
				Report.trace("renditions", "Did not find value mslRootPath in result set\n"+mediaLocations.toString(), null);
				String msg = LocaleUtils.encodeMessage( "csZipRenditionRenditionIsMissingMediaRootPathEntry", null, locationID );
				throw new ServiceException(msg);
			}
			try {
				// The root path is an Idoc script evaluated against the current merger; an empty
				// result leaves m_rootRenditionPath null and only traces.
				String rootPath = merger.evaluateScript(idocRootPathScript);
				if( rootPath != null
					&& rootPath.length() > 0 )
				{
					m_rootRenditionPath = FileUtils.directorySlashes(rootPath);
				} else
				{
					Report.trace("renditions", "Script "+idocRootPathScript+" did not evaluate to a path", null);
				}
			} catch (IOException e) {
				Report.trace("renditions", null, e);
				throw new ServiceException(e);
			}
		} else if( mediaLocations == null )
		{
			// With no locations table at all the root stays null and only a trace is written.
			Report.trace("renditions", "Did not find media locations for "+m_path, null);
		}
	}
	
	/**
	 * Computes the root path of the partition that holds the content item,
	 * falling back to the weblayout directory.
	 *  
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected String getPartitionRootPath( BranoLioData zipData )
		throws ServiceException, DataException
	{
		// WeblayoutDir is the fallback root whenever the item has no partition ID or the partition
		// path is not accepted below.
		String xPartitionId = zipData.get( "xPartitionId" );
		String root = SharedObjects.getEnvironmentValue( "WeblayoutDir" );
		if( xPartitionId != null
			&& xPartitionId.length() > 0 )
		{
			// Asks the Partitioner file store info object, through reflection, for the partition's
			// data, then evaluates its PartitionRoot against the item's binder.
			Object fsInfoObj = SharedObjects.getObject( "FileStoreSystemInfo", "Partitioner" );
			ClassHelper helper = new ClassHelper();
			helper.m_obj = fsInfoObj;
			helper.m_class = fsInfoObj.getClass();
			Properties partitionData = (Properties)helper.invoke("getPartitionData", new Object[]{xPartitionId,(BaseFileStore)m_fsObj} );
			String partitionRoot = partitionData.getProperty("PartitionRoot");
	
			helper = new ClassHelper();
			helper.init("zendatra.filestore.filesystem.FileSystemUtils");
			String pathOnPartition = (String)helper.invoke("evaluatePath", new Object[]{partitionRoot,zipData.m_binder,m_cxt,m_fsObj} );
			// The partition path is used only when this container's root lies under it; otherwise
			// the weblayout root is kept.
			if( m_renPathRoot.startsWith( pathOnPartition ) )
			{
				// Assume that identifiers can be used to correctly make assumptions about paths
				root = pathOnPartition;
			}
		}
		if( root != null )
		{
			// Returned with a trailing directory slash so callers can append relative paths
			// directly.
			root = FileUtils.directorySlashes(root);
		}
		return root;
	}

	/**
	 * Reports a manifest access error, either by throwing it or by tracing it.
	 * @param msgKey
	 * @param filePath
	 * @param throwException
	 * @throws DataException
	 */
	public void reportManifestAccessError( String msgKey, String filePath, boolean throwException )
		throws DataException
	{
		// The message is encoded with the file path; it is thrown as a DataException or, when
		// tracing, localized and written to the system trace.
		String msg = LocaleUtils.encodeMessage(msgKey, null, filePath);
		if (throwException)
		{
			throw new DataException(msg);
		} else
		{
			msg = LocaleResources.localizeMessage(msg, null);
			Report.trace("system", msg, null);
		}
	}

	/**
	 * Encode all name&#61;value pair parameters into a comma separated string
	 */
	public void encodeProperties( Properties props, StringBuffer buf )
	{
		// A null map leaves the buffer unchanged.
		if( props == null )
		{
			return;
		}
		Enumeration enumObj = props.keys();
		while( enumObj.hasMoreElements() )
		{
			String key = (String)enumObj.nextElement();
			String val = props.getProperty( key );
			// The separator depends on the buffer's current length, so existing content in buf
			// also gets a comma before the first pair. Pair order follows the Properties
			// enumeration, for example "a=1,b=2".
			if( buf.length() > 0 )
			{
				buf.append( ',' );
			}
			buf.append( key );
			buf.append( '=' );
			buf.append( val );
		}
	}

	/**
	 * Extended the rendtion attribute data with the provided set of
	 * property pairs.
	 */
	public void decodeProperties( String str, Properties props, boolean override )
	{
		// Splits on commas, then each entry at its first '='. For example "a=1,b=x=y" gives a=1
		// and b=x=y.
		Vector v = StringUtils.parseArrayEx( str, ',', ',', true );
		for( int i=0; i < v.size(); i++ )
		{
			String s = (String)v.elementAt( i );
			int index = s.indexOf('=');
			// Entries with no '=' or beginning with '=' are skipped. Without override, existing
			// keys keep their values.
			if( index > 0 )
			{
				String key = s.substring(0,index);
				String val = s.substring(index+1);
				if( override || props.get( key ) == null )
				{
					props.put( key, val );
				}
			}
		}
	}

	/**
	 * Retrieves the filename of a specific rendition.
	 * @param renditionName
	 * @return the filename for a given rendition, or
	 * <b>null</b> if the rendition does not exist.
	 */
	public String getRenditionFilename( String renditionName )
		throws ServiceException, DataException
	{
		// Requires that the default set's FieldInfo map and list were built by
		// extractResultSetByType; the row is found by the name column.
		FieldInfo[] fieldMaps = getFieldInfoMap(0);
		int extRenditionNameIndx = fieldMaps[ NAME_INDEX ].m_index;
		Vector row = m_defaultExtractedRenditionsList.findRow( extRenditionNameIndx, renditionName );
		if( row != null )
		{
			// Returns the value at position 2 of the matched row; null means no row has that
			// rendition name.
			String extRenditionPath = (String)row.elementAt(2);
			return extRenditionPath;
		}
		return null;
	}

	/**
	 * Computes the physical root of the static rendition export directory
	 * and saves it in a cached member variable so that it can be accessed.
	 * @param doLegacyPathCheck check the legacy path and remove any static
	 * renditions found there
	 * @param staticDirLabel deafult rendition export label
	 */
	public void computeStaticExportPhysicalRoot( boolean doLegacyPathCheck, String staticDirLabel )
		throws ServiceException, DataException	
	{
		// With RenditionStaticAccessPhysicalRoot set, the root becomes that directory plus the
		// lowercased dDocType and is created. For example "/s" with type "Document" gives
		// "/s/document/". Otherwise the container root is used.
		String baseDir = SharedObjects.getEnvironmentValue("RenditionStaticAccessPhysicalRoot");
		if( baseDir == null
			|| baseDir.length() == 0 )
		{
			baseDir = m_renPathRoot;
		} else
		{
			String dDocType = m_branoLioData.get( "dDocType" );
			baseDir = FileUtils.directorySlashes( baseDir ) + dDocType.toLowerCase() + "/";
			FileUtils.checkOrCreateDirectory( baseDir, 99 );
		}

		// A null label keeps the current m_staticDirLabel.
		if( staticDirLabel != null )
		{
			m_staticDirLabel = staticDirLabel;
		}
		
		// The storage model appends its own static subdirectory to the chosen base.
		m_staticRenPathRoot = getStaticExportDir( baseDir );
		if( Report.m_verbose )
		{
			Report.trace("renditions", "Legacy static rendition path: " + m_staticRenPathRoot, null);
		}
		
		if( doLegacyPathCheck )
		{
			// Remove static renditions left in the legacy location
			boolean allowLegacyStaticRenditionCheck = SharedObjects.getEnvValueAsBoolean("AllowLegacyStaticRenditionCheck", true);
			if( allowLegacyStaticRenditionCheck )
			{
				cleanupLegacyStaticPath(baseDir);				
			} else
			{
				Report.trace("renditions", "Skipping legacy static rendition check", null);
			}			
		}
	}

	/**
	 * Retrieve the static web rendition path
	 * @param binder
	 * @param renditionName
	 * @return web path of rendition including rendition file name
	 * @throws ServiceException
	 * @throws DataException
	 */
	public String getFullStaticPath( DataBinder binder, String renditionName )
		throws ServiceException, DataException
	{
		// Returns null when the rendition is not listed in the manifest.
		String phyName = getRenditionFilename( renditionName );
		if( phyName == null )
		{
			return null;
		}
		String url = getStaticExportUrl(binder) + phyName;
		// The whole URL is lowercased, so mixed-case directory and file names are returned in
		// lower case.
		return url.toLowerCase();
	}

	/**
	 * Only reports deprecated usage.
	 * @param isForce	unused
	 * @deprecated ZRM No longer supports an extracted static rendition.
	 */
	@Deprecated
	public void extractRenditionsDuringIndexingForStaticAccess( boolean isForce )
		throws ServiceException, DataException
	{
		// Reports deprecated usage and does nothing else.
		Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");
	}

	/**
	 * Only reports deprecated usage.
	 * @param rendName
	 * @return always <b>false</b>
	 * @throws ServiceException
	 * @throws DataException
	 * @deprecated ZRM No longer supports an extracted static rendition.
	 */
	@Deprecated
	public boolean extractRendition( String rendName )
		throws ServiceException, DataException
	{
		// Reports deprecated usage and always returns false.
		Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");
		return false;
	}

	/**
	 * Assumes that a static path for renditions has been calculated. Deletes all 
	 * extracted rendition files from the static rendition directory.
	 * @throws ServiceException
	 * @throws DataException
	 * @deprecated ZRM No longer supports an extracted static rendition.
	 */
	@Deprecated
	public void deleteStaticRenditions() 
		throws ServiceException, DataException
	{
		Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");
		// Reports deprecated usage, then still asks the storage model to delete its static
		// rendition files.
		m_storageModel.deleteRenditionsForStaticAccess();
	}
	/**
	 * Delete a given set of plugin renditions from the server.  This includes
	 * delete external files AND items from manifest file.
	 */
	public List deleteRenditions(String renditionsToDelete, int auxType)
	throws ServiceException, DataException
	{
		// The list is passed through unchanged to the storage model with no extra arguments.
		return m_storageModel.deleteRendition(renditionsToDelete, auxType, null);		
	}

	/**
	 * Given a content record, compute the web path to this location.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public String getStaticExportUrl(DataBinder docInfo) 
		throws DataException, ServiceException
	{
		// Without RenditionStaticAccessUrlRoot the file store supplies the container URL of
		// webViewableFile; this sets RenditionId in the caller's binder as a side effect.
		String webUrl = SharedObjects.getEnvironmentValue( "RenditionStaticAccessUrlRoot" );
		if( webUrl == null 
			|| webUrl.length() == 0 )
		{
			Map args = new HashMap();
			docInfo.putLocal("RenditionId", "webViewableFile");
			args.put("isLocationOnly", "1");
			args.put("isContainer", "1");
			args.put("useAbsolute", m_computeAbsoluteStaticPaths ? "1" : "0" );
			// Ask the file store for the container URL
			IdcFileDescriptor descriptor = m_fsObj.createDescriptor(docInfo, null, m_cxt);
			webUrl = m_fsObj.getClientURL(descriptor, null, args, m_cxt);
		} else
		{
			String dDocType = docInfo.get( "dDocType" );
			// With a URL root set, the URL is the root plus the lowercased dDocType and a slash.
			webUrl = FileUtils.directorySlashes( webUrl ) + dDocType.toLowerCase() + "/";			
		}

		// Both branches pass through the storage model so URLs match the physical export layout.
		return getStaticExportDir( webUrl );
	}

	/**
	 * Appends the appropriate static extraction path to the given root.
	 * @param rootDir
	 * @return
	 */
	public String getStaticExportDir( String rootDir )
		throws DataException
	{ 
		// Requires a storage model, so findZipRendition must have selected one first.
		return m_storageModel.getStaticExportDir( rootDir );
	}

	/**
	 * Compute the legacy static export sub directory.
	 * @return
	 * @throws DataException
	 */
	public String getLegacyStaticExportSubDir()
		throws DataException
	{
		// Calculate the legacy path
		String dDocName = m_branoLioData.get("dDocName");
		String dRevLabel = m_branoLioData.get("dRevLabel");
		// For example dDocName "ABC", dRevLabel "1" and the default label give
		// "~extract/ABC~1~staticrendition/".
		String staticExportPath = "~extract/" + dDocName + "~" + dRevLabel + "~" + m_staticDirLabel + "/";
		return staticExportPath;
	}
	/**
	 * Remove any traces of static renditions from the legacy location.
	 * @param rootDir
	 * @throws ServiceException
	 */
	protected void cleanupLegacyStaticPath(String rootDir) throws ServiceException
	{
		// Only ZIP storage has a legacy extracted directory to remove.
		if (m_storageModel.getRenditionFlag().equals("Z"))
		{
			StringBuffer dir = new StringBuffer(FileUtils.getName(m_renPath));
            int renLblIndx = dir.indexOf("@z");
			String ext = ".zip";
            // Without a ".zip" in the archive name there is no legacy directory name to derive, so
            // removal is skipped with a trace.
            int extIndx = dir.lastIndexOf(ext);
			if( extIndx < 0 )
			{
				Report.trace("renditions",
					"removing legacy static files; path: " + dir + "; did not contain extension: " + ext + "; skipping removal", null);
				return;
			}
            StringBuffer legacyDirName = dir.delete(extIndx,dir.length());

			// ensure that the new path construct is used
			StringBuffer newLegacyDirName = legacyDirName.insert(
				renLblIndx+2,"_extracted");
            String legacyPath = rootDir + newLegacyDirName + "/";
			// The directory is deleted only when FileUtils.checkFile returns 0 for it.
			if( FileUtils.checkFile(legacyPath, 0) == 0 )
			{
				File legacyDir = new File( legacyPath );
				IdcStringBuilder msg = new IdcStringBuilder( "Static renditions found in legacy path: " + legacyPath );
				msg.append("\ndeleting renditions");
				FileUtils.deleteDirectory( legacyDir, true );
				Report.trace("renditions", msg.toString(), null);
			}
		}
	}
	
	public boolean isAuxRenditionPacked(String auxPath)
	{
	   // The path must not be null. Matching is case-sensitive, so "[archivedvidrenditions]/a.mp4"
	   // and "vidrenditions/a" return true and "VidRenditions/a" returns false.
	   if((!auxPath.startsWith(F_ARCHIVE_AUX_RENDITION_PREFIX)) && (!auxPath.startsWith(F_ARCHIVE_LEGACY_AUX_RENDITION_PREFIX)))
	   {
	       return false;
	   }
	   return true;
	}

	/**
	 * Helper method to test rendition names against a known list of
	 * renditions types
	 */
	public static boolean isCoreRendition( String rendition, boolean forceAttachmentRendition )
	{
		// forceAttachmentRendition makes the result false. A null name counts as core, and the
		// null check stops the later calls before they are made.
		boolean isNativeRendition = !forceAttachmentRendition 
			&& (rendition == null
				|| rendition.equalsIgnoreCase("primary")
				|| rendition.equalsIgnoreCase("alternate")
				|| rendition.startsWith("primaryFile")
				|| rendition.startsWith("alternateFile"));
		// Exact names ignore case but prefixes do not. For example "WEB" and "primaryFile2" are
		// core, while "PrimaryFile2" and "thumbnail" are not.
		return !forceAttachmentRendition 
			&& (isNativeRendition
				|| rendition.equalsIgnoreCase("web")
				|| rendition.startsWith("webViewableFile"));
	}
	
	/**
	 * Utility method for checking resources for a preview file
	 */
	public static boolean isPreviewRendition(DataBinder binder, BranoLioHelper zipHelper)
	{
		try
		{
			String rendition = binder.getLocal("Rendition");
			String auxTypeStr = binder.getLocal("AuxRenditionType");
			// A missing AuxRenditionType resolves to the default set and therefore returns false;
			// an unknown type is caught below and also returns false.
			int auxType = zipHelper.determineAuxTypeIndex(auxTypeStr);
			if (auxType != BranoLioHelper.F_SYSTEM_RESULTSET_INDEX)
			{
				// Only look for thumbnails and pages for system renditions
				return false;
			}
			// Only system renditions whose names start with "page" or "thumbnail" count as
			// previews.
			return (rendition.startsWith("page") || rendition.startsWith("thumbnail"));
		} catch (DataException e)
		{
			// unknown auxiliary rendition type
		}
		return false;
	}
	
	/** 
	 * public method that will work with external formats from multiple sources.
	 */
	public void storeFilesInDirRendition(String manifestType, DataResultSet set, String extractDir, Map args) 
		throws ServiceException, DataException, IOException
	{
		// Storage models other than directory storage ignore the call entirely.
		if (m_storageModel instanceof DirectoryStorage)
		{
			int auxType = 0;
			for (int i = 0; i < m_resultSetKeys.length; i++)
			{
				// manifestType is matched against stored names. For example "MediaRenditions"
				// selects 1, and an unmatched name falls back to 0, the default manifest set.
				if (manifestType.equals(m_resultSetKeys[i][PATH_INDEX]))
				{
					auxType = i;
					break;
				}
			}
			((DirectoryStorage)m_storageModel).storeRenditionsFromSet(auxType, set, FileUtils.directorySlashes(extractDir), args);
		}
	}

	public static boolean convertStorageToDirectoryRendition(
		DataBinder svcBinder,
		DataResultSet docInfo,
		Workspace ws,
		ExecutionContext cxt )
	throws ServiceException, DataException {

		// Ensure that we support the change
		int numRenditions = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
		boolean convert = false;
		boolean hasDRendition = false;
		for (int i = 0; i < numRenditions; i++)
		{
			int curRenCount = (i + 1);
			String key = "dRendition" + String.valueOf(curRenCount);
			String value = docInfo.getStringValueByName(key);
			if (value != null && value.trim().length() > 0)
			{
				if (value.equalsIgnoreCase("Z"))
				{
					convert = true;
					break;
				} else if (value.equalsIgnoreCase("D"))
				{
					hasDRendition = true;
				}
			}
		}

		// Wraps the row as DOC_INFO in a new binder so the helper and its parameters read the same
		// content metadata.
		DataBinder zBindr = new DataBinder();
		zBindr.addResultSet("DOC_INFO", docInfo);
		BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(zBindr, ws, cxt);
		BranoLioData zipParams = new BranoLioData(zBindr, docInfo);
		// Returns false when no existing rendition slot is found; findMissingSlot is false, so no
		// new slot is chosen.
		if( !zipHelper.findZipRendition(zipParams,false))
		{
			return false;
		}
		
		// throwException is true here, so an unreadable manifest raises an exception instead of
		// returning false.
		if (!zipHelper.extractManifestFile(zipHelper.m_renPath, true, zipParams))
		{
			return false;
		}
		
		// not sure that this should happen here
		// Probably need a switch
		if (convert)
		{
			// Applies the change for real: the storage is converted, the old static files are
			// removed and the Revisions row is updated.
			zipHelper.changeStorageModel("D",true);
			hasDRendition = true;
		}
		
		// URLs are listed only for directory storage and when a service binder is supplied. Each
		// row pairs a rendition name with the export URL plus its relative path, for example base
		// "/d/" and path "a.mp4" give "/d/a.mp4".
		if( hasDRendition && svcBinder!= null)
		{
		    String[] attFlds = { "rendName", "rendUrl"};
		    DataResultSet attachmentURLs = new DataResultSet(attFlds);		     
		    
		    String baseUrl = zipHelper.getStaticExportUrl(zBindr);
		    
			zipHelper.m_defaultExtractedRenditionsList.first();
			while( zipHelper.m_defaultExtractedRenditionsList.isRowPresent() )
			{			    
				Map<String,String> mRow = zipHelper.m_defaultExtractedRenditionsList.getCurrentRowMap();
				String extRenditionName = mRow.get("extRenditionName");
				String extRenditionPath = mRow.get("extRenditionPath");
				String attUrl = baseUrl + extRenditionPath;
			
				Vector attRow = new Vector( attFlds.length );
				attRow.add( extRenditionName );		        
				attRow.add( attUrl );
		        
				attachmentURLs.addRow( attRow );			    
				zipHelper.m_defaultExtractedRenditionsList.next();
			}
			svcBinder.addResultSet("AttachmentUrls", attachmentURLs);
		}
		// True only when a conversion ran; an item already in directory storage still gets its URL
		// listing but returns false.
		return convert;
	}
	
	/**
	 * Determine if a content item is locked for renditions, either because
	 * the manifest marks it as locked or because it holds a MSOffice-to-HTML
	 * conversion.
	 */
	public boolean isRenditionLocked()
	{
		if( m_extractedManifest == null ) 
		{
			try
			{
				// Extracts lazily without throwing; a failed extraction is treated as not locked.
				extractManifestFile(m_renPath, false, m_branoLioData);
				if(m_extractedManifest == null)
				{
					// we cannot determine anything about the locked state
					// exception logged previously
					return false;
				}
			} catch(Exception ignore)
			{
				Report.trace("renditions", null, ignore);
			}
		}
			
		// A LockedAsZipRendition flag in the manifest locks the item.
		boolean isLockedAsZipRendition = DataBinderUtils.getBoolean(m_extractedManifest, "LockedAsZipRendition", false);
		if( isLockedAsZipRendition )
		{
			Report.trace("renditions", "zip rendition is marked locked as a zip rendition. no action taken", null);
			return true;
		}
		
		// A row whose value at position 1 equals idcMSOfficeHtmlRoot also locks the item.
		Vector msoHtmlRow = m_defaultExtractedRenditionsList.findRow(1, "idcMSOfficeHtmlRoot");
		if (msoHtmlRow != null)
		{
		    // Htlm rendition depends on entire Zip file
		    // Make sure we do not break the link
		    Report.trace("renditions", "zip rendition is special conversion and locked as a zip rendition. no action taken", null);
			return true;
		}		
		return false;
	}


	/**
	 * Change the storage format of the additional renditions field.
	 * @param newModelFlag	field value corresponding to identifier from AdditionalRenditions table
	 * @param doChange	flag indicates if the change is actually be applied. if this value is false,
	 * turn this into a simulateainteractive dry run.
	 * @throws ServiceException indicates a processing error
	 * @throws DataException indicates a data I/O exception
	 */
	public void changeStorageModel(
		String newModelFlag,
		boolean doChange )
	throws ServiceException, DataException 
	{

		// Locked renditions must not be converted
		if( isRenditionLocked() )
		{
			// A locked item cannot change storage, so the request fails before any state is
			// touched.
			throw new ServiceException("!csDirRenditionCannotConvertToDirectory");		
		}

		// The flag, static path, a copy of the manifest result sets and the descriptor are
		// captured now, because findZipRendition below replaces all of them.
		String orgFlag = m_storageModel.getRenditionFlag();
		String orgStaticPath = m_staticRenPathRoot;
		DataBinder orgextractedManifest = new DataBinder();
		m_extractedManifest.cloneResultSets(orgextractedManifest);
		IdcFileDescriptor orgDesc = m_descObj;
		
		Report.trace("renditions", "Changing storage rule: "+orgFlag+" => "+newModelFlag+" ; do change: "+doChange, null);

		// Putting the new flag in the slot makes findZipRendition select that slot as existing and
		// load the new model, which resolves the new paths.
		m_branoLioData.putAndOverrideWithLocal(m_selectedRenditionKey, newModelFlag);
		findZipRendition(m_branoLioData,false);

		if( doChange )
		{
			Map<String,Object> convterArgs = new HashMap<String,Object>();
			convterArgs.put("originalManifest", orgextractedManifest);
			// The new model converts from the previous flag and descriptor, using the copied
			// manifest as its source.
			m_storageModel.convertToStorageModel(orgFlag, orgDesc, convterArgs);

			Report.trace("renditions", "Removing legacy static renditions from " + orgStaticPath, null);
			// The static directory computed for the previous storage is deleted together with its
			// contents.
			FileUtils.deleteDirectory(new File(orgStaticPath), true);

			// only numeric ids and quote-escaped flags may reach the statement
			String dID = m_branoLioData.get("dID");
			// dID must consist only of digits or a DataException is thrown, and single quotes in
			// the flag are doubled before the value goes into the statement.
			if( dID != null && !dID.matches("[0-9]+") )
			{
				throw new DataException("Invalid dID for rendition storage update: " + dID);
			}
			String safeFlag = newModelFlag == null ? null : newModelFlag.replace("'", "''");
			// The slot key is the column name. For example dRendition2 and flag "D" give: update
			// Revisions set dRendition2= 'D' where dID = 42.
			String query = "update Revisions set "+m_selectedRenditionKey+"= '"+safeFlag+"' where dID = "+dID;
			m_workspace.executeSQL(query);
		} else
		{
			// just reset values
			m_branoLioData.putAndOverrideWithLocal(m_selectedRenditionKey, orgFlag);
		}
	}

	/**
	 * Delete all renditions in a given content record entirly - this means
	 * BOTH manifest entries and renditions.
	 */
	public void deleteRenditionEntirly()
	throws DataException, ServiceException
	{
		// DeleteAllRenditions tells the service to remove every rendition; the service runs as
		// sysadmin with the item's result set.
		m_branoLioData.m_binder.putLocal("DeleteAllRenditions", "1");
		Service service = ServiceManager.getInitializedService("DELETE_RENDITIONS", 
			m_branoLioData.m_binder, m_workspace);
		service.fillUserData("sysadmin");
		BranoLioFilter.executeServiceMethod(service,
			m_branoLioData.m_binder, "deleteAuxRenditions", 
			true, (DataResultSet)m_branoLioData.m_rset, true);
	}

	/**
	 * Ensure that the given data binder has a valid default extracted rendition list.
	 */
	public void ensureValidManifest()
	{
		String resultSetName = getResultSetName(F_DEFAULT_INTERNAL_RESULTSET_INDEX);
		// Requires a loaded manifest binder; when it has no "manifest" set, an empty one with all
		// eleven default field names is added.
		DataResultSet manifest = (DataResultSet)m_extractedManifest.getResultSet(resultSetName);
		if( manifest == null )
		{
			String[] rows = m_fieldIndexes[F_DEFAULT_INTERNAL_RESULTSET_INDEX];
			manifest = new DataResultSet(rows);
			m_extractedManifest.addResultSetDirect(resultSetName, manifest);
		}
	}
	
	/**
	 * Delete all the stored renditions of a given rendition type, optionally
	 * keeping the renditions added by the server.
	 */
	public void deleteAllStoredRenditions( int auxType, Map args )
	throws DataException, ServiceException, IOException
	{
		// Extraction does not throw here; if it fails, the manifest stays null and nothing is
		// deleted.
		extractResultSetByType(m_renPath, auxType, false, m_branoLioData);

		if(m_extractedManifest != null)
		{
			// Server-added renditions are kept only when the args map says so; a null map is
			// replaced with a new one so the flag below can be set.
			boolean keepServerAddedRenditions = false;
			if (args!= null )
			{
				String str = (String)args.get("keepServerAddedRenditions");
				keepServerAddedRenditions = StringUtils.convertToBool(str, false);
			} else
			{
				args = new HashMap<String,String>();
			}

			// Not safe to alter manifest
			args.put("ExtractManifest", "0");

			// The set is chosen by stored name, for example "SystemRenditions" for auxType 2; an
			// absent or empty set means nothing to delete.
			String setName = getResultSetName(auxType);
			DataResultSet set = (DataResultSet)m_extractedManifest.getResultSet(setName);
			if( set != null && !set.isEmpty() )
			{
				String renditionsToDelete = "";
				set.first();
				while( set.isRowPresent() )
				{
					Map<String,String> row = set.getCurrentRowMap();
					String extRenditionName = row.get("extRenditionName");

					if( !keepServerAddedRenditions )
					{
						renditionsToDelete += extRenditionName + ",";
					} else
					{
						// only delete renditions that were not added by the server
						String extRenditionParams = row.get("extRenditionParams");
						// A rendition counts as server-added when its parameter string contains
						// "serverAdded=1", for example "a=b,serverAdded=1".
						boolean serverAdded = extRenditionParams.contains("serverAdded=1");
						if( !serverAdded )
						{
							// delete rendition
							renditionsToDelete += extRenditionName + ",";
						}
					}
					set.next();
				}
				if( renditionsToDelete.length() > 0 )
				{
					// cut trailing comma
					renditionsToDelete = renditionsToDelete.substring(0, renditionsToDelete.length()-1);
					m_storageModel.deleteRendition(renditionsToDelete, auxType, args);
				}
			}
		}		
	}
	
	/** Version info */
	public static Object idcVersionInfo(Object arg)
	{
		// Returns the same release-information string whatever argument is passed.
		return( "releaseInfo=dev,releaseRevision=$Rev: 173969 $" );
	}		
}
