/*
 * Exports a document's page images into a directory ('D') rendition and then records the result in
 * the conversion cache tables. init must run first. It builds the context, the page export driver
 * and the zip helper, moves dRendition2 into a new directory rendition when no storage exists,
 * switches any other storage model to 'D', and extracts the manifest. run then sets an in-process
 * marker, either records the rendition flag or clears old content, hands the export to
 * PreviewCacheCreator and calls updateCache. A class-wide thread counter guarded by m_syncObj is
 * lowered at the end of every run.
 */
package pelvetec.docimagecache;

import pelvetec.DynConverterUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import branolio.ZipRenditionUtils;
import branolio.BranoLioData;
import branolio.BranoLioHelper;
import branolio.storageimplementors.DirectoryStorage;

/**
 * A runnable that holds the state of all the information needed to export
 * a document's pages into the rendition storage and to update the
 * conversion cache.
 * 
 */
public class ExportDocumentPageThread implements Runnable
{
	/**
	 * Lock for m_currentExportBackgroundsThreads; run changes the counter only while holding it.
	 */
	public static Object m_syncObj = new Object();
	/**
	 * Count of export threads in progress; each run lowers it once, in its finally block, and
	 * clamps it at zero.
	 */
	public static int m_currentExportBackgroundsThreads;

	/** The binder passed into init */
	protected DataBinder m_binder;

	/** True if the rendition storage already existed */
	protected boolean m_wasRenditionPresent;

	/** The execution context for this thread */
	protected ExecutionContext m_context;
	/** The system database workspace */
	protected Workspace m_workspace;

	/** The zip manager we are using */
	protected BranoLioHelper m_zipHelper;

	/** The export driver used to setup, clean and export pages */
	public PagesExportDriver m_pageExportDrv;

	/** True if this thread is done doing work */
	public boolean m_isDone;

	public ExportDocumentPageThread()
	{
	}

	/**
	 * Sets up the context, the export driver and the rendition storage.
	 * Must be invoked before running the thread.
	 */
	public void init( DataBinder binder ) throws ServiceException, DataException
	{
		m_isDone = false;
		m_binder = binder;
		m_context = new ExecutionContextAdaptor();

		// dID is cached in the context as jobId. The same context is later handed to the export
		// driver, the zip helper and the file store calls.
		String dID = m_binder.get( "dID" );
		m_context.setCachedObject( "jobId", dID );

		m_context.setCachedObject( "ConverterLaunchTraceSection", "pelvetec" );
		m_context.setCachedObject( "ConvertLaunchMasterTaskId", "CreatePreview" );

		Provider provider = Providers.getProvider( "SystemDatabase" );
		m_workspace = (Workspace) provider.getProvider();

		String itrImageRule = m_binder.getLocal( "itrImageRule" );

		m_pageExportDrv = new PagesExportDriver( m_context );

		m_pageExportDrv.init( dID );
		m_pageExportDrv.setPageRule( itrImageRule );

		// These keys are removed before the binder reaches the zip helper, so values left over
		// from earlier use of this binder are not seen by it.
		m_binder.removeLocal( "extRenditionName" );
		m_binder.removeLocal( "extRenditionPath" );

		m_zipHelper = ZipRenditionUtils.createZipHelper( m_binder, m_workspace, m_context );

		// 'D' is the directory storage flag. Later steps depend on this model: run and
		// moveRendition2ToDRendition cast the storage model to DirectoryStorage.
		String renditionType = "D";

		// Look up the zip rendition for this content.
		BranoLioData zipParams = new BranoLioData( m_binder, null );
		// The result and the helper's storage model together decide whether a rendition must be
		// created or only converted.
		boolean hasZorD = m_zipHelper.findZipRendition( zipParams, true );

		if ( ( hasZorD == false ) && ( m_zipHelper.m_storageModel == null ) )
		{

			// No storage rendition yet; move dRendition2 into a directory rendition.
			moveRendition2ToDRendition( dID );

		}
		else if ( m_zipHelper.m_storageModel.getRenditionFlag().equals( renditionType ) == false )
		{
			// Switch the storage model to the directory rendition.
			m_zipHelper.changeStorageModel( renditionType, true );
		}
		// Extract the manifest file into the rendition path.
		m_zipHelper.extractManifestFile( m_zipHelper.m_renPath, false, zipParams );

		// Captured after the storage work above. run uses it to choose between writing the
		// rendition flag to Revisions and deleting the cached content.
		m_wasRenditionPresent = m_zipHelper.m_alreadyExists;
	}

	/**
	 * Exports the pages of the document and then updates the conversion
	 * cache information.
	 */
	@Override
	public void run()
	{
		// Read here rather than in init, because moveRendition2ToDRendition may have replaced it
		// with the rendition path.
		String outputDirectory = m_binder.getLocal( "convOutputDirectory" );

		// add a marker file that exists for the duration of the exporting operation.
		File marker = null;

		try
		{
			FileUtils.checkOrCreateDirectory( outputDirectory, 999 );
			// inprocess.dat marks an export in progress. The finally block deletes it whether the
			// export succeeded or failed, and traces if the delete does not succeed.
			String imageCacheInprocMarker = outputDirectory + "/" + "inprocess.dat";
			marker = new File( imageCacheInprocMarker );
			marker.createNewFile();

			// If there is no rendition yet, record the storage rendition flag;
			// otherwise remove the pre-existing content before we
			// export the new pages.
			if ( m_wasRenditionPresent == false )
			{

				// For a new rendition, writes the storage model's flag into the Revisions column
				// the helper selected. parseRevisionId makes a non-numeric dID fail with
				// DataException before the statement runs.
				String query = "update Revisions set " + m_zipHelper.m_selectedRenditionKey + "= '" + m_zipHelper.m_storageModel.getRenditionFlag() + "' where dID = " + parseRevisionId( m_binder.get( "dID" ) );
				m_workspace.executeSQL( query );
			}
			else
			{
				// An existing rendition is emptied before new pages are written. The cast relies
				// on init having left the directory storage model in place.
				DirectoryStorage dirStorage = (DirectoryStorage) m_zipHelper.m_storageModel;
				dirStorage.deleteCachedContent();

				( (BaseFileStore) m_zipHelper.m_fsObj ).closeTransactionListener( 0, m_context );
			}

			// release the workspace connection before exporting the pages.
			m_workspace.releaseConnection();

			// The creator is told whether the rendition already existed, and it shares the zip
			// helper and page driver prepared in init.
			PreviewCacheCreator docPageCache = new PreviewCacheCreator( m_binder, m_context, m_wasRenditionPresent, m_zipHelper, m_pageExportDrv );
			// Main step, export the page images
			docPageCache.createDocPageImages();

			// The last major step, update the cache information in the database.
			updateCache();

		}
		catch ( Exception cacheExp )

		{
			// Failures are only traced and never rethrown. The finally block therefore always
			// releases the connection, removes the marker and lowers the counter.
			Report.trace( null, null, cacheExp );
		}
		finally
		{

			// ensure the workspace connection is released.
			if ( m_workspace != null )
			{
				// The connection is released again because an exception may have skipped the
				// earlier release, and updateCache uses the workspace after that release.
				m_workspace.releaseConnection();
			}

			if ( marker != null )
			{
				boolean	markerDeleted = marker.delete();
				if ( markerDeleted == false)
				{
					DynConverterUtils.TRACE("The in process file was not removed");
				}
			}


			// this should always be executed unless when debugging it is determined to NOT do this.
			boolean doCleanup = DataBinderUtils.getBoolean( m_binder, "DCDoBackgroundThreadCleanup", true );
			// DCDoBackgroundThreadCleanup defaults to true; setting it to false keeps the cloud
			// working directory in place.
			if ( doCleanup )
			{
				cleanup();
			}

			// Set even when the export failed, since it sits in the finally block.
			m_isDone = true;

			synchronized ( m_syncObj )
			{
				--m_currentExportBackgroundsThreads;
				// A negative count is traced and reset to zero so that later changes start from a
				// non-negative value.
				if ( m_currentExportBackgroundsThreads < 0 )
				{
					DynConverterUtils.TRACE( "The background export thread counter was: " + m_currentExportBackgroundsThreads + "; resetting to zero" );
					m_currentExportBackgroundsThreads = 0;
				}
			}
		}

	}
	/**
	 * Moves the dRendition2 file out of the file store into a new directory
	 * ('D') rendition storage, sets dRendition2 to 'D' in the database and
	 * points the conversion output directory at the rendition path.
	 * 
	 * @param dID
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void moveRendition2ToDRendition( String dID ) throws DataException, ServiceException
	{

		JaldeTro fsp = JaldeTroLoader.initFileStore( m_context );
		String dRend1 = m_binder.get( "dRendition1" );
		String dRend2 = m_binder.get( "dRendition2" );

		DynConverterUtils.TRACE( "Not storage for preview; dRendition1; " + dRend1 + "; dRendition2; " + dRend2 + "; moving dRendition2" );

		AdditionalRenditions additionalRens = (AdditionalRenditions) SharedObjects.getTable( "AdditionalRenditions" );
		String rend2Ext = additionalRens.getExtension( dRend2 );

		// Builds the temp file name from docname, rendition and revision label. For example,
		// dDocName DOC1, dRendition2 P, dRevLabel 2 and extension jpg give DOC1@p~2.jpg.
		String extRenditionPath = m_zipHelper.m_branoLioData.get( "dDocName" ) + "@" + dRend2.toLowerCase() + "~" + m_zipHelper.m_branoLioData.get( "dRevLabel" ) + "." + rend2Ext;

		File tempRend = new File( DataBinder.getTemporaryDirectory() + extRenditionPath );
		// RenditionId tells createDescriptor which rendition of the revision to describe.
		m_binder.putLocal( "RenditionId", "rendition:" + dRend2 );
		IdcFileDescriptor renDesc = fsp.createDescriptor( m_binder, null, m_context );
		try
		{
			// Copy the rendition to a local temp file, then remove it from the file store.
			fsp.copyToLocalFile( renDesc, tempRend, null );
			// The delete runs only after the copy returns, so if copying throws, the file store
			// still holds the rendition.
			fsp.deleteFile( renDesc, null, m_context );
			// dRendition2 is marked 'D' both in Revisions and in the binder. The rendition is then
			// looked up again so the helper's storage model reflects the new flag.
			String query = "update Revisions set dRendition2 = 'D' where dID = " + parseRevisionId( dID );
			m_workspace.executeSQL( query );
			m_binder.putLocal( "dRendition2", "D" );

			BranoLioData zipParams = new BranoLioData( m_binder, null );
			m_zipHelper.findZipRendition( zipParams, true );

			// Set up the entries into the manifest file

			String extRenditionName = "rendition:" + dRend2;
			// A single manifest row describes the moved file. Its name and description are both
			// rendition:<dRendition2>, and the remaining columns are empty.
			final String F_MANIFEST_COLUMNS[] =
			{
				"extRenditionName",
				"extRenditionDescription",
				"extRenditionPath",
				"extRenditionOriginalName",
				"extRenditionParams",
				"extRenditionType"
			};
			DataResultSet manifest = new DataResultSet( F_MANIFEST_COLUMNS );
			Vector manifestRow = new IdcVector();
			manifestRow.addElement( extRenditionName );
			manifestRow.addElement( extRenditionName );
			manifestRow.addElement( extRenditionPath );
			manifestRow.addElement( "" );
			manifestRow.addElement( "" );
			manifestRow.addElement( "" );
			manifest.addRow( manifestRow );

			( (DirectoryStorage) m_zipHelper.m_storageModel ).storeRenditionsFromSet( 0, manifest, DataBinder.getTemporaryDirectory(), null );

			// run reads convOutputDirectory, so the pages are exported into the rendition path.
			m_binder.putLocal( "convOutputDirectory", m_zipHelper.m_renPath );

		}
		catch ( IOException e )
		{
			throw new ServiceException( e );
		}

	}

	/**
	 * Parses a revision id into its numeric form for use in a query.
	 */
	private static long parseRevisionId( String dID ) throws DataException
	{
		try
		{
			// For example, "123" gives 123, while "12a" or null raises a DataException that names
			// the value.
			return Long.parseLong( dID );
		}
		catch ( NumberFormatException e )
		{
			throw new DataException( "Invalid dID: " + dID );
		}
	}

	/**
	 * If a cloud call, remove the cloud working directory of this document.
	 *
	 */
	protected void cleanup()
	{
		// Only cloud requests get a per-dID working directory, so only they need this removal.
		// Errors are traced rather than thrown because this runs inside run's finally block.
		boolean isCloudRequest = DataBinderUtils.getBoolean( m_binder, "isCloudPreview", false );

		if ( isCloudRequest == true )
		{
			try
			{
				String dID = m_binder.get( "dID" );
				// getCloudWorkingPath creates the directory if it is missing, so the delete always
				// has a target.
				String dir = getCloudWorkingPath( dID );
				FileUtils.deleteDirectory( new File( dir ), true );
			}
			catch ( Exception e )
			{

				Report.trace( null, null, e );

			}
		}

	}

	/**
	 * At the end of the conversion update the conversion cache tables
	 * with information about the exported document and the size
	 * of its output.
	 */
	protected void updateCache() throws DataException
	{
		// Insert or update the conversion row for this document, with
		// the time stamp of the input file and, if enabled, the size
		// of the output directory.

		String currentDateStr = LocaleUtils.formatODBC( new Date() );
		String inputFilePath = m_binder.getLocal( "inputFilePath" );
		File inFile = new File( inputFilePath );
		// lastModified gives 0 when the input file does not exist, and that 0 is then stored as
		// dVaultTimeStamp.
		long inputTS = inFile.lastModified();// time in milliseconds
		// Calculating the output size is optional, controlled by the "isCalcSizeForOnPremisePreview" flag.
		Boolean isCalcSizeForOnPremisePreview = SharedObjects.getEnvValueAsBoolean( "isCalcSizeForOnPremisePreview", true );
		Report.trace( "pelvetec", "value of isCalcSizeForOnPremisePreview is " + isCalcSizeForOnPremisePreview, null );

		String conversionKey = m_binder.getLocal( "conversionCacheKey" );

		boolean conversionExists = false;
		DataBinder binder = new DataBinder();
		binder.putLocal( "dConversionKey", conversionKey );

		// check if the conversion already exists.
		ResultSet rset = m_workspace.createResultSet( "QhtmlConversions", binder );
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		rset.closeInternals();
		rset = null;

		// Stays "0" when there is no row or dOutputFileSize is empty, so the arithmetic below
		// treats a missing size as zero.
		String oldOutputDirSize = "0";
		try
		{

			if ( drset.isEmpty() == false )
			{
				conversionExists = true;
				String rsOutputFileSize = drset.getStringValueByName( "dOutputFileSize" );
				if ( ( rsOutputFileSize != null ) && ( rsOutputFileSize.length() != 0 ) )
				{
					oldOutputDirSize = rsOutputFileSize;
				}

				Report.trace( "pelvetec", "old conversion exists , outputDirSize = " + oldOutputDirSize, null );

			}
		}
		catch ( Throwable t )
		{
			// When this path is taken, conversionExists may already be true while oldOutputDirSize
			// is still "0".
			Report.trace( "pelvetec", "The outputFileSize for conversion with conversionKey " + conversionKey + " is null", t );
		}

		long currentOutputDirSize = 0;
		// With size calculation off, 0 is stored as the size and is what gets added to the totals.
		if ( isCalcSizeForOnPremisePreview )
		{
			// now get the current output dir size.
			String outputDir = m_binder.getLocal( "convOutputDirectory" );
			currentOutputDirSize = DynConverterUtils.getOutputDirSize( outputDir );
		}

		// create a binder with the requested info.
		DataBinder conversionBinder = new DataBinder();
		conversionBinder.putLocal( "dConversionKey", conversionKey );
		// dOutputFile gets a fixed "---" and every dependency key gets -1 for these page exports.
		conversionBinder.putLocal( "dOutputFile", "---" );
		conversionBinder.putLocal( "dConversionDate", currentDateStr );
		conversionBinder.putLocal( "dVaultTimeStamp", String.valueOf( inputTS ) );
		conversionBinder.putLocal( "dDependencyKey", "-1" );
		conversionBinder.putLocal( "dDependencyKeyLayout", "-1" );
		conversionBinder.putLocal( "dDependencyKeySCD", "-1" );
		conversionBinder.putLocal( "dOutputFileSize", String.valueOf( currentOutputDirSize ) );

		// execute either the update or insert service as needed.
		if ( conversionExists == true )
		{
			// An existing key is updated and a new key is inserted, matching the QhtmlConversions
			// lookup above.
			m_workspace.execute( "UhtmlConversion", conversionBinder );
		}
		else
		{
			m_workspace.execute( "IhtmlConversion", conversionBinder );
		}

		// now get the summary values from the database.
		Properties sumProps = new Properties();
		sumProps = DynConverterUtils.getConversionSumValues( m_workspace );

		// Both sums must be present and numeric, or Long.parseLong throws and the totals are not
		// written.
		long totalCached = Long.parseLong( sumProps.getProperty( "dTotalCached" ) );
		long totalFiles = Long.parseLong( sumProps.getProperty( "dTotalFiles" ) );

		if ( conversionExists == true )
		{
			// Only the size change is added for an existing conversion. For example, an old size
			// of 500 and a new size of 800 add 300 and leave totalFiles unchanged, while a new
			// conversion of 800 adds 800 and one file.
			totalCached += ( currentOutputDirSize - Long.parseLong( oldOutputDirSize ) );
		}
		else
		{
			totalCached += currentOutputDirSize;
			totalFiles += 1;
		}

		// Now update what the overall totals have become.
		sumProps.clear();
		sumProps.put( "dTotalCached", String.valueOf( totalCached ) );
		sumProps.put( "dTotalFiles", String.valueOf( totalFiles ) );
		sumProps.put( "dLastAccessed", currentDateStr );
		sumProps.put( "dLastKey", conversionKey );

		DynConverterUtils.setConversionSumValues( m_workspace, sumProps );

	}

	/**
	 * Scans dir for numFiles page images and their thumbnails and returns a binder with PAGE_INFO
	 * and THUMB_INFO. Each readable image gives one row of page number, rendition name, width and
	 * height. Missing or unreadable files are skipped, so a set can hold fewer than numFiles rows.
	 */
	public static DataBinder buildStatusBinder( int numFiles, String ext, String dir ) throws ServiceException,
																					  DataException
	{
		DataResultSet fullInfo = new DataResultSet( PreviewCacheCreator.F_PREVIEW_INFO_COLUMNS );
		DataResultSet thumbnailInfo = new DataResultSet( PreviewCacheCreator.F_PREVIEW_INFO_COLUMNS );
		dir = FileUtils.directorySlashes( dir );

		final String baseName = "pages";
		for ( int pageNum = 1; pageNum <= numFiles; pageNum++ )
		{
			String fullSizeFileName = null;

			if ( pageNum == 1 )
			{
				fullSizeFileName = ( baseName + "." + ext );
			}
			else
			{
			 	// Pages after the first use a four-digit hex index of pageNum - 1. For example,
			 	// page 2 is pages0001.<ext> and page 17 is pages0010.<ext>.
			 	fullSizeFileName = ( baseName + String.format( "%04x", pageNum - 1 ) + "." + ext );
			}

			String fullSizePath = ( dir + fullSizeFileName );
			// A zero result from checkFile lets the file be read; any other result leaves the page
			// without a PAGE_INFO row.
			if ( FileUtils.checkFile( fullSizePath, 1 ) == 0 )
			{

				Vector fullRow = new IdcVector();
				fullRow.add( "" + pageNum );

				String extRenditionName = computeRenditionName( pageNum, true );
				fullRow.add( extRenditionName );

				ImageDataLoader fullSideData = new ImageDataLoader( fullSizePath );

				boolean loadImageData = fullSideData.readImageData();
				if ( loadImageData == true )
				{
					fullRow.add( fullSideData.getWidth() );
					fullRow.add( fullSideData.getHeight() );

					fullInfo.addRow( fullRow );
				}
			}

			// The thumbnail name extends the full page name; for example, pages0001.png becomes
			// pages0001.png.thumbnail.png.
			String thumbnailName = fullSizeFileName + ".thumbnail." + ext;
			String thumbnailPath = ( dir + thumbnailName );

			if ( FileUtils.checkFile( thumbnailPath, 1 ) == 0 )
			{
				Vector thumbRow = new IdcVector();
				thumbRow.add( "" + pageNum );

				String extRenditionName = computeRenditionName( pageNum, false );
				thumbRow.add( extRenditionName );

				ImageDataLoader thumbnailSideData = new ImageDataLoader( thumbnailPath );
				boolean loadImageData = thumbnailSideData.readImageData();
				if ( loadImageData == true )
				{
					thumbRow.add( thumbnailSideData.getWidth() );
					thumbRow.add( thumbnailSideData.getHeight() );

					thumbnailInfo.addRow( thumbRow );
				}
			}

		}

		DataBinder wrapper = new DataBinder();

		wrapper.addResultSet( "PAGE_INFO", fullInfo );

		wrapper.addResultSet( "THUMB_INFO", thumbnailInfo );

		return wrapper;
	}

	/**
	 * Compute a rendition name from a page number and create a string of the
	 * form
	 * 	(page | thumbnail)%d where %d is the passed in page value
	 * 
	 * @param curPage
	 * @param isFullPage
	 * @return the rendition name
	 */
	public static String computeRenditionName( int curPage, boolean isFullPage )
	{
		// For example, (3, true) gives page3 and (3, false) gives thumbnail3.
		String extRenditionName = "page" + curPage;
		if ( isFullPage == false )
		{
			extRenditionName = "thumbnail" + curPage;
		}

		return extRenditionName;
	}


	/**
	 * Answer with the path used to hold all of the preview files for a particular document
	 * coming through a cloud related request. The isCloud flag is not checked here; if we get
	 * a dID then the path is built for that dID. The directory is created if it is missing.
	 * 
	 * @param dID
	 * @return the working path
	 * @throws ServiceException
	 */
	public static String getCloudWorkingPath( String dID ) throws ServiceException
	{
		// For example, dID 42 gives <temp>~preview/42/, while a null dID yields the shared
		// <temp>~preview/ directory.
		String path = DataBinder.getTemporaryDirectory() + "~preview/";
		if ( dID != null )
		{
			path += dID + "/";
		}

		FileUtils.checkOrCreateDirectory( path, 999 );

		return path;
	}

	/**
	 * Returns a fixed release string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 172895 $";
	}
}
