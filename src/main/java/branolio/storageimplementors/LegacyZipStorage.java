/*
 * Rebuilds, reads and serves a zip rendition container whose manifest.hda entry lists each
 * rendition's name and its path inside the zip. storeRenditions writes a fresh temporary zip from
 * the revised manifest rows. It copies each entry either from a changed file on disk or from the
 * existing zip, registers the temp file with the file store, then renames it over the old zip.
 * extractManifest fills the helper's m_extractedManifest, which storeRenditions reuses as the
 * manifest binder, or replaces with an empty binder when it is null. sendRenditionFileResponse
 * streams one entry out of the zip, and the static-path methods map rendition names to files under
 * an export directory.
 */
package branolio.storageimplementors;

import zendatra.common.DataStreamWrapper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import branolio.CloseZipFileFilterInputStream;
import branolio.BranoLioData;
import branolio.BranoLioHandler;

/**
 * Implementor for a physical zip file rendition storage.
 */

public class LegacyZipStorage extends ZipStorageBase implements StorageModel {

	/**
	 * Persists the list of changes to Renditions info and corresponding data into a rebuilt zip file.
	 * @param zipHandler   A handle to the zip handler
	 * @param svcBinder    A service binder to run services
	 * @param renPathFile  The physical rendition path
	 * @param renditionsResultSetToSave  A result set of all the revised renditions list
	 * @param fileSystemPathEntries  A list of all files stored somewhere on the file system (rendition name to physical file location).
	 * @param alreadyExists If true, an existing zip file is the source for unchanged entries
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void storeRenditions (BranoLioHandler zipHandler, DataBinder svcBinder, File renPathFile, DataResultSet renditionsResultSetToSave, Properties fileSystemPathEntries, boolean alreadyExists) 
					throws DataException, ServiceException
	{
		ZipOutputStream zos = null;
		InputStream is = null;
		ZipFile zipFile = null;
		// The temp zip sits in the same root directory as the real one, so the final rename stays
		// within that directory; for a rendition file named x.zip the temp path is the root plus
		// temp~x.zip.
		String tempRenFileName = "temp~" + m_zipHelper.m_renFileName;
		String tempRenPath = m_zipHelper.m_renPathRoot + tempRenFileName;

		int auxType = 0;
		boolean keepTempFile = false;

		try
		{
			// These indexes pick columns from the helper's field list 0; below, fis[0] is read as
			// the rendition name and fis[1] as its path inside the zip.
			int [] saveRenditionsFieldList = {0, 1, 3};
			String [] saveRenditionsFields = m_zipHelper.createFieldList( 0, saveRenditionsFieldList);

			FieldInfo [] fis = ResultSetUtils.createInfoList(renditionsResultSetToSave,saveRenditionsFields,true);

			// Deleted rows are scrubbed before anything is written, so the manifest and the copied
			// entries both come from the same scrubbed row set.
			zipHandler.scrubDeletedRows(0, m_zipHelper, renditionsResultSetToSave, fis);

			// create zip and save manifest
			zos = new ZipOutputStream(new FileOutputStream(tempRenPath));

			// The manifest is always the first entry, under the same name extractManifest looks
			// up.
			ZipEntry entry = new ZipEntry("manifest.hda");
			zos.putNextEntry(entry);

			// Reusing the binder loaded by extractManifest carries its other contents into the new
			// manifest, while the manifest result set is set to the revised rows.
			DataBinder manifestBinder = m_zipHelper.m_extractedManifest;

			//If this is a brand new zip file, m_extractedManifest will be null so create an empty one
			if (manifestBinder == null)
			{
				manifestBinder = new DataBinder();
			}

			//Add the resultset to binder and write into zip file
			manifestBinder.addResultSet("manifest", renditionsResultSetToSave);

			// The manifest is serialized with the JVM system encoding and the helper's context.
			byte [] manifestBuf = manifestBinder.sendBytes(FileUtils.m_javaSystemEncoding,m_zipHelper.m_cxt);
			zos.write(manifestBuf);

			// Need to add all rows that exist in either
			// (1) an existing zip file            or
			// (2) an external rendition file to be added to the zip

			// Existing files can be identified by their physical locations from keys in hash

			// iterate over the  new renditions      and if its not in the the hash , locate it in zip file

			for (int i=0; i < renditionsResultSetToSave.getNumRows(); ++i)
			{
				// getStringValue reads the current row, so the cursor must be moved before each
				// read.
				renditionsResultSetToSave.setCurrentRow(i);

				// Process each row of the manifest in sequence
				// Input streams are only created and copied across if they are found
				String name = renditionsResultSetToSave.getStringValue(fis[0].m_index);
				String pathInZip = renditionsResultSetToSave.getStringValue(fis[1].m_index);

				// Such rows stay in the manifest written above but get no zip entry.
				if (pathInZip.length()==0)
				{
					// skip rows that have no entry in the zip
					continue;
				}

				String realPath = null;

				// With a null map, every row is treated as unchanged and read from the existing
				// zip.
				if (fileSystemPathEntries != null)
				{
					realPath = fileSystemPathEntries.getProperty(name);
				}

				// A name present in the map takes its bytes from disk. A blank mapped path leaves
				// is null, so that entry is left out of the new zip while its manifest row
				// remains; for example, a map of web to an empty string drops the web entry.
				if (realPath!= null)
				{
					// this rendition was changed...get the file from disk
					if (realPath.trim().length() > 0)
					{
						is = new FileInputStream(realPath);
					}

				} else
				{
					// if its not in the hash...get it from source rendition file
					// This rendition has been unchanged but still needs to be copied into new zip

					if (alreadyExists && zipFile == null)
					{
						// open this file only if needed
						zipFile = new ZipFile(renPathFile);
					}

					// zipFile stays null when alreadyExists is false, so an unmapped row in a
					// brand new zip is only traced and gets no entry.
					if (zipFile == null)
					{
						Report.trace("system", "Manifest entry for " + tempRenPath + " has key " + name + " and entry name " + pathInZip + " but there is no source zip file to have that entry.", null); 
					}
					else
					{
						// The source zip is opened at most once, lazily, and reused for every
						// later row.
						ZipEntry curEntry = zipFile.getEntry(pathInZip);

						if (curEntry == null)
						{
							// The entry name may be stored in the zip in the legacy encoded form
							// (StringUtils.encodeHttpHeaderStyle), so look it up under that name and
							// write it back under the decoded name
							String pathInZipEncoded = StringUtils.encodeHttpHeaderStyle(pathInZip, false);
							Report.trace("system", "Manifest entry for " + tempRenPath + " has key " + name + " and entry name " + pathInZip 
								+ " but lacks entry in a source zip file. Checking legacy encoded name: " + pathInZipEncoded, null); 

							curEntry = zipFile.getEntry(pathInZipEncoded);

							if (curEntry == null)
							{
								Report.trace("system", "Manifest entry for " + tempRenPath + " has key " + name + " but lacks entry in a source zip file."
									+ " Entry will be lost.", null); 
							}
							else
							{
								Report.trace("system", "Manifest entry for " + tempRenPath + " has entry " + pathInZipEncoded 
									+ " Entry will updated to " + pathInZip, null); 
							}
						}

						// is can still be null here when neither the plain nor the encoded name
						// was found.
						if (curEntry != null)
						{
							is = zipFile.getInputStream(curEntry);
						}
					}
				}

				// Trace copying the renditions to the new zip file
				String msg = "rebuilding with entry: " + pathInZip;

				if (is != null)
				{
					// Copy bytes from old zip entry to new zip entry
					Report.trace("renditions", msg, null);

					// Bytes are copied through a 10000-byte buffer until read returns 0 or -1.
					byte [] buf = new byte[10000];

					int nread = -1;
					// The new entry always takes the manifest's pathInZip, whatever name the
					// source entry was found under.
					ZipEntry e = new ZipEntry(pathInZip);

					zos.putNextEntry(e);

					while ((nread = is.read(buf)) > 0) {zos.write(buf, 0, nread);}
				}

				// Closing and nulling is at the end of every row means a row that finds no stream
				// cannot re-copy the previous row's stream.
				FileUtils.closeObject(is);
				is=null;

			}

			// Closing the output stream finishes the zip before the file store reads it, and
			// closing the source zip releases the old file before it is deleted. The nulls stop
			// the finally block from closing them again.
			FileUtils.closeObjects(zos, zipFile);
			zos = null;
			zipFile = null;

			// Tell filestore.
			svcBinder.putLocal("fileStore:rendition", "Z");
			svcBinder.putLocal("fileStore:path", tempRenPath);
			svcBinder.putLocal("filestore:isSystemPath", "1");

			zipHandler.updateFileStoreRenditionFromLocal(m_zipHelper, alreadyExists);

			//delete the existing primary and get the temp file to original file name.
			//doing this after data binder values are set to physical zip file
			renPathFile.delete();
			// Once the old zip is gone, the temp zip holds the only copy of the rendition data
			keepTempFile = !renPathFile.exists();
			// Throw if the temporary file could not be renamed
			File renTempPathFile = new File(tempRenPath);
			// The old zip is deleted first so the rename can take its name; the code throws when
			// the temp file still exists or the target is missing afterwards.
			FileUtils.renameFile(tempRenPath, m_zipHelper.m_renPath);
			if (renTempPathFile.exists() || !renPathFile.exists())
			{
				String msg = LocaleUtils.encodeMessage("csZipRenditionUnableToRenameTemp", null, tempRenPath, m_zipHelper.m_renPath);
				throw new DataException(msg);

			}

		    // The changed flag is cleared only after a completed rename; any exception leaves it
		    // set.
		    m_zipHelper.m_manifestFileChanged = false;

		} 
		catch (IOException e)
		{
			// An IOException from any step is wrapped in a ServiceException, while a DataException
			// passes through unchanged.
			throw new ServiceException("!csZipRenditionAssemblingOrWritingZipfile", e);
		}
		finally
		{
			// Explicitly close these, otherwise resources stay referenced that prevent deleting the file
			FileUtils.closeObjects(zos, is, zipFile);

			// free up temporary resources unless the temp zip is the only remaining copy
			if (!keepTempFile)
			{
				FileUtils.deleteFile(tempRenPath);
			}
		}

	}

	/**
	 * Loads the databinder of entries in the manifest.hda of the zip rendition file.
	 * @param throwException
	 * @param zipParams
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException
	 */
	public void extractManifest(boolean throwException, BranoLioData zipParams) throws DataException, ServiceException, IOException
	{
		// Clearing first means a missing entry or an exception leaves the manifest null, which
		// storeRenditions then treats as a brand new manifest.
		m_zipHelper.m_extractedManifest = null;

		File renPathFile = new File(m_zipHelper.m_renPath);

		ZipFile zipFile = null;

		try
		{
			zipFile = new ZipFile(renPathFile);

			ZipEntry entry = zipFile.getEntry("manifest.hda");

			if (entry == null)
			{
				// If reportManifestAccessError returns rather than throws, this returns with
				// m_extractedManifest still null.
				m_zipHelper.reportManifestAccessError("csZipRenditionManifestNotPresentInCurrentZip", m_zipHelper.m_renPath, throwException);
				return;
			}
			m_zipHelper.m_extractedManifest = ZipFunctions.extractFileAsDataBinder(zipFile, entry, null);
			// Validation runs on the binder just stored in the helper, so a failure here leaves
			// that binder in place.
			m_zipHelper.ensureValidManifest();
		}
		catch (IOException ioErr)
		{
			// The IOException is traced and rethrown as is, including when the zip file does not
			// exist.
			Report.trace("renditions", null, ioErr);
			// Pass the error as is, whether its a zip file not found or some other IO error
			throw ioErr;
		}
		finally
		{
			FileUtils.closeObject(zipFile);
		}
	}

	/**
	* Checks for presence of a rendition file on the file system for static access
	* @param binder 
	* @param renditionName 
	* @throws ServiceException 
	* @throws DataException
	* @return   The static export URL of the file, or null if it is not present.
	*/
	public String getFullStaticPath (DataBinder binder, String renditionName) throws ServiceException, DataException
	{
		String phyDir = m_zipHelper.m_staticRenPathRoot;

		String phyName = m_zipHelper.getRenditionFilename(renditionName);
		String exportUrl = null;

		// A zero result from FileUtils.checkFile is taken to mean the file is present; any other
		// result makes the method return null.
		if (FileUtils.checkFile(phyDir+phyName, true, false) == 0) 
		{

			// The URL uses the same file name that was checked on disk, appended to the static
			// export URL prefix.
			exportUrl = m_zipHelper.getStaticExportUrl(binder) + phyName;
		}
		return exportUrl;
	}

	/**
	 * Returns the static export directory of the zip rendition below the given root directory
	 * @param rootDir
	 * @return  The static export directory
	 * @throws DataException
	 */
	public String getStaticExportDir (String rootDir) throws DataException
	{
		// The root passes through FileUtils.directorySlashes before the legacy static subdirectory
		// is appended.
		rootDir = FileUtils.directorySlashes(rootDir);
		String staticExportPath = m_zipHelper.getLegacyStaticExportSubDir();
		return rootDir + staticExportPath;
	}

	/**
	 * This method was facilitating extraction of a single named rendition file from zip container.
	 * @param rendName  The rendition file which need to be extracted.
	 * @return  true if the rendition is available at the static path
	 * @throws ServiceException
	 * @throws DataException
	 */
	@Deprecated
	public boolean extractRenditionByName(String rendName) throws ServiceException, DataException
	{
		Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");

		// Columns 0 and 1 of field map 0 give the name and path columns of
		// m_defaultExtractedRenditionsList.
		FieldInfo[] fieldMaps = m_zipHelper.getFieldInfoMap(0);
		int extRenditionNameIndx = fieldMaps[0].m_index;
		int extRenditionPathIndx = fieldMaps[1].m_index;

		// findRow returns null for a name that is not listed, which falls to the false return
		// below.
		Vector row = m_zipHelper.m_defaultExtractedRenditionsList.findRow(extRenditionNameIndx, rendName);
		String extRenditionPath = null;
		if (row != null)
		{
			extRenditionPath = (String) row.elementAt(extRenditionPathIndx);
			//A blank path means the rendition is not stored in the zip.
			if (extRenditionPath == null || extRenditionPath.length() == 0)
			{
				Report.trace("renditions", "Cannot extract rendition '" + rendName + "' not stored in zip", null);
				return false;
			}
		}
		else
		{
			Report.trace("renditions", "Cannot extract rendition '" + rendName + "' not stored in zip", null);
			return false;
		}

		try
		{
			String exportDir = m_zipHelper.m_staticRenPathRoot;
			// The static root directory is ensured before any extraction, because exportPath lies
			// under it.
			FileUtils.checkOrCreateDirectory(exportDir, 99);
			String exportPath = exportDir + extRenditionPath;
			// Extraction happens only when checkFile reports nonzero, so a file already at the
			// static path is never overwritten.
			if (FileUtils.checkFile(exportPath, true, false) != 0)
			{
				Report.trace("renditions", "Extracting rendition '" + rendName + "' to static path " + exportPath, null);
				ZipFunctions.extractFileFromZip(m_zipHelper.m_renPath, extRenditionPath, exportPath);
			}
			else
			{
				Report.trace("renditions","Rendition '" + rendName + "' already available at  static path " + exportPath, null);
			}
		}

		catch( ServiceException exp)
		{
			Report.trace("renditions", "Error extracting rendition: " + rendName, exp);
			return false;
		}

		return true;

	}

	/**
	 * This method was facilitating extraction of available renditions, which are converted and enabled to be extracted.
	 * This happens during indexing time.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@Deprecated
	public void extractRenditionsDuringIndexingForStaticAccess() throws ServiceException, DataException
	{
			Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");

			// Earlier static copies are deleted first, so afterwards only renditions from the
			// current list exist at the static path.
			deleteRenditionsForStaticAccess();

			FieldInfo[] fieldMaps =  m_zipHelper.getFieldInfoMap(0);

			if (fieldMaps == null) 
			{
				//It is found that this value would be null for newly created rendition
				Report.trace("renditions", "Extracting newly created extra rendition", null);
				fieldMaps = m_zipHelper.getResultSetWithInfoMap(0, null, true);
			}				
			
			int extRenditionNameIndx = fieldMaps[0].m_index;
			int extRenditionPathIndx = fieldMaps[1].m_index;

			// The loop moves the cursor of the shared list and leaves it past the last row.
			m_zipHelper.m_defaultExtractedRenditionsList.first();
			Vector row;
			String extRenditionName;
			String extRenditionPath;
			
			// extract each exportable rendition to the static export location 
			while (m_zipHelper.m_defaultExtractedRenditionsList.isRowPresent()) 
			{
				row = m_zipHelper.m_defaultExtractedRenditionsList.getCurrentRowValues();
				extRenditionName = (String) row.elementAt(extRenditionNameIndx);			
				extRenditionPath = (String) row.elementAt(extRenditionPathIndx);
				// The rendition name is lowercased before it is matched against
				// m_renditionNamesForExport.
				boolean export = StringUtils.match(extRenditionName.toLowerCase(), m_zipHelper.m_renditionNamesForExport, true);
				if (export == true) 
				{
					// Rows with an empty path, or a path containing <not converted>, are traced
					// and skipped rather than extracted.
					if (extRenditionPath.length() != 0 && extRenditionPath.indexOf("<not converted>") < 0) 
					{
						FileUtils.checkOrCreateDirectory(m_zipHelper.m_staticRenPathRoot, 99);
						String exportPath = m_zipHelper.m_staticRenPathRoot + extRenditionPath;
						Report.trace("renditions", "Extracting rendition '" + extRenditionName + "' to static path " + exportPath, null);
						ZipFunctions.extractFileFromZip(m_zipHelper.m_renPath, extRenditionPath, exportPath);
					} 
					else 
					{
						Report.trace("renditions", "Cannot extract rendition '" + extRenditionName + "' not stored in zip", null);
					}
				}
				m_zipHelper.m_defaultExtractedRenditionsList.next();
			}		
	}
	
	/**
	 * Send a rendition file response for a zip file. 
	 * @param binder
	 * @param streamWrapper configured with a file path, an entry name within that file, and optional callbacks
	 * @throws DataException 
	 * @throws IOException 
	 */
	public void sendRenditionFileResponse(DataBinder binder, DataStreamWrapper streamWrapper) throws DataException, IOException
	{
		// The zip is opened here. On success it stays open after this method returns and is closed
		// only through the wrapping stream.
		ZipFile zipFile = new ZipFile(streamWrapper.m_filePath);
		ZipEntry zipEntry = zipFile.getEntry(streamWrapper.m_entryName);
		if (zipEntry == null)
		{
			// legacy: the name may be stored encoded with StringUtils.encodeHttpHeaderStyle
			String encodedEntry = StringUtils.encodeHttpHeaderStyle(streamWrapper.m_entryName, false);
			zipEntry = zipFile.getEntry(encodedEntry);
			if (zipEntry == null)
			{
				// The zip is closed here because no stream will own it on this failure path.
				zipFile.close();
				String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound", null, streamWrapper.m_filePath, streamWrapper.m_entryName);
				throw new DataException(msg);
			}
		}
		// ZipEntry.getSize returns -1 when the size is unknown, and that value is passed on to the
		// wrapper as is.
		long downloadSize = zipEntry.getSize();
		InputStream in = zipFile.getInputStream(zipEntry);
		//We need to close the zip file when we close the stream.
		CloseZipFileFilterInputStream closeZipIn = new CloseZipFileFilterInputStream(in, zipFile);
		streamWrapper.initWithInputStream(closeZipIn, downloadSize);
		Report.trace("renditions","Sending entry " + streamWrapper.m_entryName + " out of zip file " + streamWrapper.m_filePath, null);
	}

	public static Object idcVersionInfo(Object arg)
	{
	  return "releaseInfo=dev,releaseRevision=$Rev: 142967 $";
	}


}
