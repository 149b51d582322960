/*
 * Declares the contract that each rendition storage backend fulfils: writing a revised manifest
 * and its data, loading the manifest, resolving static export paths and URLs, deleting renditions,
 * merging conversion results, streaming one rendition out, and converting an existing file into
 * the model. State is shared through the helper. extractManifest loads m_extractedManifest, and
 * the zip implementation's storeRenditions reuses it as the binder it writes, so loading normally
 * comes before storing. The rendition flag identifies the storage type; the zip implementation
 * writes Z to the file store binder. IDC_VERSION_INFO repeats the string returned by the
 * implementation's idcVersionInfo.
 */
package branolio.storageimplementors;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.filestore.IdcFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import branolio.BranoLioData;
import branolio.BranoLioHandler;
import branolio.BranoLioHelper;

/**
 * All current (and future) storage type implementations must implement the methods in this interface.
 */

public interface StorageModel
{
	/**
	 * Receives the BranoLioHelper an implementation works against. No other method declared
	 * here takes the helper, while the zip implementation reads all of its paths, field maps and
	 * manifest state from a helper field, so callers supply it before the other calls.
	 */
	void init(BranoLioHelper helper);
	
	/**
	 * Type of storage, such as Z for zip
	 * @return  The storage flag
	 */
	String getRenditionFlag ();

	/**
	 * Returns the appropriate extension for the rendition
	 * @return  The rendition extension as stored in the manifest
	 */
	String getRenditionExtension ();

	/**
	 * Stores the revised list of renditions and their data.
	 * @param  zipHandler    A handle to the current zipHandler
	 * @param  svcBinder     A binder holding the manifest info etc
	 * @param  renPathFile   A handle to the current rendition file
	 * @param  rset          The renditionsResultSet containing the complete info
	 * @param  fileSystemPathEntries  A hash containing a list of rendition names that have been changed and their temporary file system locations, may be null
	 * @param  renPathExists  True if you reference an existing zip file, false if a new one is being created
	 * @throws DataException
	 * @throws ServiceException
	 */
	void storeRenditions (BranoLioHandler zipHandler, DataBinder svcBinder, File renPathFile, DataResultSet rset, Properties fileSystemPathEntries, boolean renPathExists) 
					throws DataException, ServiceException;

	/**
	 * Loads the databinder of entries in the manifest into m_extractedManifest
	 * @param reportMessage Whether a failed manifest load is reported as an error
	 * @param zipRendData   An object containing information about the zip renditions data.
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException
	 */
	void extractManifest(boolean reportMessage, BranoLioData zipRendData) throws DataException,ServiceException, IOException ;

	/**
	 * Returns the full URL to the rendition including all paths
	 * @param binder   A binder with info used in the call
	 * @param renditionName  The rendition name (primary, web, opt etc)
	 * @return  The web path to the named rendition
	 * @throws ServiceException
	 * @throws DataException
	 */
	String getFullStaticPath(DataBinder binder, String renditionName) throws ServiceException, DataException;

	/**
	 * Returns the full physical directory to the export directory of the rendition
	 * @param rootDir     The root physical folder
	 * @return            The rendition export folder below the root folder
	 * @throws DataException
	 */
	String getStaticExportDir (String rootDir) throws DataException;

	/**
	 * Extracts a specific named rendition.
	 * @param  rendName    name(type) of rendition to extract
	 * @return             true if rendition was extracted
	 * @throws ServiceException
	 * @throws DataException
	 * @deprecated
	 */
	@Deprecated
	boolean extractRenditionByName(String rendName) throws ServiceException, DataException;

	/**
	 * Extracts each of the renditions in the list of enabled renditions that can be exported.
	 * @throws ServiceException
	 * @throws DataException
	 * @deprecated
	 */
	@Deprecated
	void extractRenditionsDuringIndexingForStaticAccess() throws ServiceException, DataException;

	/**
	 * Deletes the renditions stored on the file system for static access.
	 * @throws DataException
	 * @throws ServiceException
	 */
	void deleteRenditionsForStaticAccess() throws ServiceException, DataException;

	/**
	 * Deletes a rendition.
	 * @param renditionName    The rendition to delete - primary, web, opt etc
	 * @param deleteFlags      Various possible delete flags of converted, enabled and backup.
	 * @param binder           A map with all the values we need for deleting
	 * @throws ServiceException
	 * @throws DataException
	 * @return                 A list of paths to the persisted physical resources of converted files
	 */
	List deleteRendition(String renditionName, int deleteFlags, Map binder) throws ServiceException, DataException;

	/**
	 * Merges the result of a conversion into the current rendition.
	 * @param cxt  The execution context
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException
	 */
	void mergeConversionResultWithCurrentRendition (ExecutionContext cxt) throws ServiceException, DataException, IOException;

	/**
	 * Send a rendition file response for a zip file. 
	 * @param binder
	 * @param streamWrapper configured with a file path, an entry name within that file, and optional callbacks
	 * @throws DataException 
	 * @throws IOException 
	 */
	void sendRenditionFileResponse(DataBinder binder, DataStreamWrapper streamWrapper) throws ServiceException, DataException, IOException;

	/**
	 * Converts a rendition to this storage model.
	 * @param oldPath
	 * @param entry
	 * @param binder
	 * @throws ServiceException
	 */
	void convertToStorageModel (String oldPath, IdcFileDescriptor entry, Map binder) throws ServiceException;

	/**
	 * Deletes the manifest file
	 * @throws DataException
	 * @throws ServiceException
	 */
	void deleteManifest() throws DataException, ServiceException;

	/**
	 * releaseInfo=dev,releaseRevision=$Rev: 142967 $
	 *
	 */
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 142967 $";

}
