/*
 * Wraps the createFileName service step so that, after the normal handling, a downloaded Office
 * file can be replaced by a copy carrying document properties. allowProcessing applies a chain of
 * vetoes: the pellaRoGetFilter hook, the noPellaRo binder value, a service exclude list, and
 * format include and exclude lists. addOfficeProperties then materializes the download as a file
 * through getSourceFileName and allocates a temp output through getDestFileName. It sets each
 * gathered property on a SecureRequest and, if the file was processed, points the service's
 * download stream at the output. Failures while adding properties are logged only, so the original
 * download is still served.
 */
package pellaro;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.filestore.FileStoreUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.bitform.api.options.ScrubOption;
import net.bitform.api.secure.SecureOptions;
import net.bitform.api.secure.SecureRequest;

/**
 * Service handler that adds document properties to downloaded Office files.
 */
public class PellaRoHandlers extends ServiceHandler
{

	public PellaRoHandlers() {}

	/**
	 * Runs the normal createFileName handling and then, if allowed,
	 * replaces the download stream with a copy carrying the gathered properties.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 * @throws Exception
	 */
	public void createFileName()
		throws DataException, ServiceException, Exception
	{
    	PellaRoUtils.logDebug(m_service, "Calling createFileName service");

		try
		{
			// Run the normal service handling.
			m_service.doCodeEx( "createFileName", this );
		}
		catch ( Exception exc )
		{
	    	PellaRoUtils.logDebug(m_service, "createFileName doCodeEx threw exception");
			// Failures in the base step are rethrown so the request still fails and no tagging is
			// attempted.
			throw exc;
		}

		if ( false == allowProcessing() )
		{
	    	PellaRoUtils.logDebug(m_service, "allowProcessing returned false");
			return; // leave unchanged
		}

		// Attempt to add our information to the file.
		try
		{
			// Exceptions are swallowed here, so any failure leaves the download stream as the base
			// step set it.
			addOfficeProperties();
		}
		catch ( Exception exc )
		{
	    	PellaRoUtils.logDebug(m_service, "addOfficeProperties threw exception");
		}
	}

	private boolean allowProcessing()
	{
		int status = 0;
		try
		{
			// An exception leaves status at 0 and processing continues; any nonzero status vetoes
			// tagging.
			status = PluginFilters.filter( "pellaRoGetFilter", m_workspace, m_binder, m_service );
		}
		catch ( DataException exc )
		{
			// ignore
		}
		catch ( ServiceException exc )
		{
			// ignore
		}

		if ( status != 0 )
		{
			logFileInfo( "csPellaRoGetStoppedFilter", null );
			return false;
		}

		String noTag = m_binder.getLocal("noPellaRo");
		// Any non-empty value, such as 1, disables tagging for this request.
		if ( null != noTag && noTag.length() > 0 )
		{
			logFileInfo( "csPellaRoGetStoppedBinder", null );
			return false;
		}

		List serviceExcludeList = PellaRoUtils.getDTEnvValueAsList( "PellaRoGetServiceExclude",
				"FOLDERSLOCAL.GET_PRIMARY_CONTENT_STREAM_SUB", m_service );
		// By default one service is excluded; the current service name is compared to each entry
		// ignoring case.
		if ( null != serviceExcludeList && serviceExcludeList.size() > 0 )
		{
			String ourService = m_service.getServiceData().m_name;
			// An empty service name skips the exclude check.
			if ( null != ourService && ourService.length() > 0 )
			{
				boolean found = false;
				for ( int i = 0; found == false && i < serviceExcludeList.size(); i++ )
				{
					String service = (String) serviceExcludeList.get( i );
					if ( service.equalsIgnoreCase( ourService ) )
					{
						found = true;
					}
				}
				if ( found )
				{
					// This service is in the exclude list so return a failure.
					logFileInfo( "csPellaRoExcludedService", ourService );
					return false;
				}
			}
		}

		List includedList = PellaRoUtils.getDTEnvValueAsList( "PellaRoFormats", 
				"application/msword,application/vnd.ms-excel,application/vnd.ms-powerpoint,"+
				"application/doc,application/docx,application/xls,application/xlsx,application/ppt,application/pptx,"+
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document,"+
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,"+
				"application/vnd.openxmlformats-officedocument.presentationml.presentation", m_service );
		if ( null != includedList && includedList.size() > 0 )
		{
			DataStreamWrapper inputStream = m_service.getDownloadStream(false);
			String dataType = inputStream.m_dataType;
			// A download with no data type skips the include check and is allowed through.
			if ( null != dataType && dataType.length() > 0 )
			{
				boolean bFound = false;
				for ( int i = 0; bFound == false && i < includedList.size(); i++ )
				{
					String format = (String) includedList.get(i);
					if ( format.equalsIgnoreCase( dataType ) )
					{
						bFound = true;
					}
				}
				if ( bFound == false )
				{
					logFileInfo( "csPellaRoNotIncludedFormat", dataType );
					return false;
				}
			}
		}

		List excludedList = PellaRoUtils.getDTEnvValueAsList( "PellaRoFormatsExclude", "", m_service );
		if ( null != excludedList && excludedList.size() > 0 )
		{
			DataStreamWrapper inputStream = m_service.getDownloadStream(false);
			String dataType = inputStream.m_dataType;
			// Exclusion is checked after inclusion, so a type in both lists is rejected.
			if ( null != dataType && dataType.length() > 0 )
			{
				for ( int i = 0; i < excludedList.size(); i++ )
				{
					String format = (String) excludedList.get(i);
					if ( format.equalsIgnoreCase( dataType ) )
					{
						logFileInfo( "csPellaRoExcludedFormat", dataType );
						return false;
					}
				}
			}
		}

		// Only reached when no hook, binder value, service or format check vetoed tagging.
		return true;
	}

	@SuppressWarnings("unchecked")
	private void addOfficeProperties()
		throws IOException
	{
    	PellaRoUtils.logDebug(m_service, "addOfficeProperties starting");

    	// The source must exist as a plain file path because the request reads it as a File.
    	String sourceFile = getSourceFileName();

    	PellaRoUtils.logDebug(m_service, "addOfficeProperties got source filename: " + sourceFile);

    	String tmpOutputFile = getDestFileName();

    	PellaRoUtils.logDebug(m_service, "addOfficeProperties got destination filename: " + tmpOutputFile);

		PellaRoUtils.logDebug(m_service, "addOfficeProperties creating new clean content request object");
		SecureRequest scrubRequest = new SecureRequest();

		PellaRoUtils.logDebug(m_service, "addOfficeProperties setting clean content request options");
		scrubRequest.setOption(SecureOptions.SourceDocument, new File(sourceFile));
		scrubRequest.setOption(SecureOptions.ScrubbedDocument, new File(tmpOutputFile));
		// Analyze-by-default with a properties default of None means only the properties added
		// below are changed.
		scrubRequest.setOption(SecureOptions.DefaultScrubBehavior, ScrubOption.Action.ANALYZE);
		scrubRequest.setOption(SecureOptions.Properties.defaultAction, SecureOptions.Properties.Action.None);
		scrubRequest.setOption(SecureOptions.PropertiesOnly, true); 
		scrubRequest.setOption(SecureOptions.RequestTimeout, PellaRoUtils.getTimeout());

		PellaRoUtils.logDebug(m_service, "addOfficeProperties creating new properties list object");
		PellaRoPropertiesList propList = 
				new PellaRoPropertiesList( m_binder, m_workspace, m_service.getUserData(), m_service );

		PellaRoUtils.logDebug(m_service, "addOfficeProperties gathering properties");
		propList.gather();

		PellaRoUtils.logDebug(m_service, "addOfficeProperties adding properties list");
		// Each gathered property becomes a per-property action on the request before it runs.
		addPropertiesList( scrubRequest, propList );

		PellaRoUtils.logDebug(m_service, "addOfficeProperties executing request");
		scrubRequest.execute();
        
		DataStreamWrapper inputStream = m_service.getDownloadStream(false);
		boolean wasOLEProcessed = scrubRequest.getResponse().getResult(SecureOptions.WasProcessed);
		if ( wasOLEProcessed )
		{
			// The new stream serves the tagged temp file but keeps the original client file name
			// and data type, so the user receives the same name and type.
			DataStreamWrapper wrapper = new DataStreamWrapper( tmpOutputFile, inputStream.m_clientFileName, inputStream.m_dataType );
			wrapper.m_useStream = true;
			m_service.setDownloadStream( wrapper );
			logFileInfo( "csPellaRoGetSuccess", inputStream.m_dataType );
		}
		else
		{
			// When the format is unsupported the download stream is not replaced, so the original
			// file is sent.
			logFileInfo( "csPellaRoUnsupportedFormat", inputStream.m_dataType );
		}
		PellaRoUtils.logDebug(m_service, "addOfficeProperties complete");
	}

	@SuppressWarnings("unchecked")
	private void addPropertiesList( SecureRequest scrubRequest, Hashtable propList )
	{
		Set<String> entrySet = (Set<String>) propList.keySet();
		Iterator<String> iter = entrySet.iterator();
		while ( iter.hasNext() )
		{
			String key = iter.next();
			String value = (String) propList.get( key );
			// The property list is a Hashtable of names to values, so each name is set once.
			setStringProperty( scrubRequest, key, value );
		}
	}

	private void setStringProperty( SecureRequest scrubRequest, String propertyName, String propertyValue )
	{
		SecureOptions.Properties.StringProperty strProp = SecureOptions.Properties.newStringProperty(propertyName, "Oracle UCM Desktop Tag");
		// A null value removes the property from the file; otherwise, for example dDocName with
		// value ABC, it is added or overwritten.
		if ( propertyValue == null )
		{
			scrubRequest.setOption(strProp.action, SecureOptions.Properties.Action.Scrub);
		}
		else
		{
			scrubRequest.setOption(strProp.action, SecureOptions.Properties.Action.AddOrReplace);
			scrubRequest.setOption(strProp.newValue, propertyValue);
		}
	}

	private String getSourceFileName()
		throws FileNotFoundException, IOException
	{
		PellaRoUtils.logDebug(m_service, "getSourceFileName getting the download stream");
		// Streams that are not simple files are forced down to a file path, and any failure
		// becomes an IOException that createFileName catches.
		DataStreamWrapper inputStream = m_service.getDownloadStream(true);
		if ( inputStream == null )
		{
			PellaRoUtils.logDebug(m_service, "getSourceFileName input stream is null");
			throw new IOException();
		}
		if ( inputStream.m_isSimpleFileStream == false )
		{
			try
			{
				PellaRoUtils.logDebug(m_service, "getSourceFileName forcing download of stream to file");
				FileStoreUtils.forceDownloadStreamToFilePath( inputStream, m_service.m_fileStore, m_service );
				PellaRoUtils.logDebug(m_service, "getSourceFileName finished download of stream to file");
			}
			catch ( Exception ex )
			{
				PellaRoUtils.logDebug(m_service, "getSourceFileName stream wrapper conversion failed");
				IOException ioex = new IOException();
				throw ioex;
			}
		}
		PellaRoUtils.logDebug(m_service, "getSourceFileName stream wrapper is a simple file stream");
		return inputStream.m_filePath;
	}

	private String getDestFileName()
	{
		// The counter is appended directly to the temporary directory string with no separator
		// added, for example DISTagOut7.tmp for a counter of 7.
		String tempFile = DataBinder.getTemporaryDirectory() + "DISTagOut" + DataBinder.getNextFileCounter() + ".tmp";
		// The path is registered in the binder's temporary-file list.
		m_binder.addTempFile( tempFile );	// Just in case
		return tempFile;
	}

	private void logFileInfo( String configKey, String addlInfo )
	{
		DataStreamWrapper inputStream = m_service.getDownloadStream(false);
		// Log entries name the file by the client file name of the current download stream.
		String primaryFile = inputStream.m_clientFileName;
		PellaRoUtils.logInfo(m_service, configKey, primaryFile, addlInfo );
	}
}
