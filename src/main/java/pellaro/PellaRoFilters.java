/*
 * Handles the postValidateCheckinData filter event: it strips previously tagged custom properties
 * from the uploaded primary file and records the server-side property set in the request binder.
 * doFilter passes Service contexts to validateCheckinData. That method returns early for
 * VALIDATE_DOCINFO requests, the skip condition, a nonzero pellaRoCheckinFilter status, or a
 * format that fails the include or exclude lists. removeOfficeProperties then makes two
 * SecureRequest passes: an analysis pass reads the DISProperties list through PropertyListHandler,
 * and a scrub pass writes a cleaned copy that is swapped into place by renames.
 * addPropertiesToBinder finally serializes the gathered properties as HDA text into
 * DISPropertiesHDA.
 */
package pellaro;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.bitform.api.elements.BaseElementHandler;
import net.bitform.api.elements.StringPropertyElement;
import net.bitform.api.elements.TextPropertyElement;
import net.bitform.api.options.ScrubOption;
import net.bitform.api.secure.SecureOptions;
import net.bitform.api.secure.SecureRequest;

public class PellaRoFilters implements FilterImplementor
{
	public static final Object m_syncObject = new Object();
	
	/**
	 * Trace section name passed to dumpException when check-in tagging fails.
	 */
	public static final String STR_PELLARO_TRACE_SECTION = "pellaro";
	
	/**
	 * Set to the binder of each postValidateCheckinData call; the methods below take the binder as
	 * a parameter instead of reading this field.
	 */
	protected DataBinder m_binder = null;
	
	public PellaRoFilters() {}
	

	/**
	 * This is the central method of the filter interface that gets called
	 * by the server when the filter event occurs. Only the
	 * "postValidateCheckinData" filter parameter is handled.
	 *
	 * @param ws	Connected {@link zendatra.data.Workspace}.
	 * @param binder	Data binder of the event that is being filtered.
	 * @param context	Extra information available for some filter events.
	 * @return Always returns 0.
	 * @throws DataException
	 * @throws ServiceException
	 * @see zendatra.shared.PluginFilters
	 */
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext context )
		throws DataException, ServiceException
	{
		// Every path returns 0, so this filter never changes the status it hands back to the
		// server.
		if ( context == null )
		{
			System.out.println( "PellaRo: Plugin filter called without a context." );
			return 0;
		}

		Object paramObj = context.getCachedObject( "filterParameter" );

		if ( paramObj == null || !( paramObj instanceof String ) )
		{
			System.out.println( "PellaRo: Plugin filter called without filter parameter." );
			return 0;
		}

		String paramName = (String) paramObj;
		// Only this event is handled, and only when the context is a Service, since
		// validateCheckinData needs it for configuration, logging and user data.
		if ( paramName.equals( "postValidateCheckinData" ) )
		{
			if ( context instanceof Service )
			{
				Service service = (Service) context;
				m_binder = binder;
				validateCheckinData( ws, binder, service );
			}
		}

		return 0;
	}

	protected void validateCheckinData( Workspace ws, DataBinder binder, Service service )
	{
		String idcService = binder.getLocal( "IdcService" );
		if ( idcService != null && idcService.equals( "VALIDATE_DOCINFO" ) )
		{
			PellaRoUtils.logInfo(service, "csPellaRoCheckinNotApplicable", binder.getLocal("primaryFile"), idcService);
			return;
		}

		if ( service.isConditionVarTrue( "IsSkipDocumentSpecificValidation" ) )
		{
			return;
		}

		int status = 0;
		try
		{
			// Runs the pellaRoCheckinFilter hook; an exception leaves status at 0 so tagging
			// continues, while any nonzero status stops it.
			status = PluginFilters.filter( "pellaRoCheckinFilter", ws, binder, service );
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
			PellaRoUtils.logInfo(service, "csPellaRoCheckinStoppedFilter", binder.getLocal("primaryFile"), null);
			return;
		}

		String dataType = binder.getLocal( "dFormat" );
		// With no dFormat there is no format to compare against the lists, so nothing is done.
		if ( dataType == null || dataType.length() == 0 )
		{
			return;
		}

		List includedList = PellaRoUtils.getDTEnvValueAsList( "PellaRoFormats",
		    	"application/msword,application/vnd.ms-excel,application/vnd.ms-powerpoint,"+
		    	"application/doc,application/docx,application/xls,application/xlsx,application/ppt,application/pptx,"+
		    	"application/vnd.openxmlformats-officedocument.wordprocessingml.document,"+
		    	"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,"+
		    	"application/vnd.openxmlformats-officedocument.presentationml.presentation", service );
		// A null or empty include list skips the check; otherwise the comparison ignores case, so
		// a dFormat of Application/MSWord matches application/msword.
		if ( includedList != null && includedList.size() > 0 )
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
				PellaRoUtils.logInfo(service, "csPellaRoNotIncludedFormat", binder.getLocal("primaryFile"), dataType);
				return;
			}
		}

		// The exclude list defaults to empty and is checked after the include list, so a format in
		// both lists is still skipped.
		List excludedList = PellaRoUtils.getDTEnvValueAsList( "PellaRoFormatsExclude", "", service );
		if ( excludedList != null && excludedList.size() > 0 )
		{
			for ( int i = 0; i < excludedList.size(); i++ )
			{
				String format = (String) excludedList.get(i);
				if ( format.equalsIgnoreCase( dataType ) )
				{
					PellaRoUtils.logInfo(service, "csPellaRoExcludedFormat", binder.getLocal("primaryFile"), dataType);
					return;
				}
			}
		}

		try
		{
			String clientFileName = binder.getLocal( "primaryFile" );
			String dataFileName = binder.getLocal( "primaryFile:path" );
			// Both the client name and the uploaded path must be present to scrub the file, but
			// properties are added to the binder even when no file is present.
			if ( clientFileName != null && dataFileName != null )
			{
				removeOfficeProperties( service, dataFileName );
				PellaRoUtils.logInfo(service, "csPellaRoCheckinRemovedProperties", binder.getLocal("primaryFile"), null);
			}
			addPropertiesToBinder( binder, ws, service.getUserData(), service );
			PellaRoUtils.logInfo(service, "csPellaRoCheckinAddedToResponse", binder.getLocal("primaryFile"), null);
		}
		catch ( Exception exc )
		{
			// Any failure is only traced; the check-in itself is not stopped.
			PellaRoUtils.dumpException( STR_PELLARO_TRACE_SECTION, exc );
		}
	}

	private void removeOfficeProperties( Service service, String sourceFile )
		throws IOException
	{
    	// The first pass only analyzes properties and sends elements to the handler, so it writes
    	// no output file.
    	SecureRequest scrubProps = new SecureRequest();
    	scrubProps.setOption(SecureOptions.JustAnalyze, true);
    	scrubProps.setOption(SecureOptions.SourceDocument, new File(sourceFile));
    	scrubProps.setOption(SecureOptions.OutputType, SecureOptions.OutputTypeOption.ToHandler);
    	scrubProps.setOption(SecureOptions.PropertiesOnly, true); 
    	int timeout = PellaRoUtils.getTimeout();
    	scrubProps.setOption(SecureOptions.RequestTimeout, timeout);
    	PropertyListHandler elemHandler = new PropertyListHandler();
    	scrubProps.setOption(SecureOptions.ElementHandler, elemHandler);
    	String[] propList = null;
		try
		{
    		scrubProps.execute();
    		boolean bProcessed = scrubProps.getResponse().getResult(SecureOptions.WasProcessed);
    		if ( bProcessed )
    		{
    			propList = elemHandler.getPropertiesList();
    		}
		}
		catch ( IOException e )
		{
			PellaRoUtils.dumpException( STR_PELLARO_TRACE_SECTION, e );
		}
		if ( propList == null || propList.length == 0 )
		{
			return;
		}

		// The scrubbed copy goes into the source file's own directory so that the later renames
		// stay within that directory.
		String tmpFile = getRenamableTempFileName( sourceFile );
    	SecureRequest scrubContent = new SecureRequest();
    	scrubContent.setOption(SecureOptions.SourceDocument, new File(sourceFile));
    	scrubContent.setOption(SecureOptions.ScrubbedDocument, new File(tmpFile));
    	// Analyze-by-default plus a properties default of None means only the properties named
    	// below are changed.
    	scrubContent.setOption(SecureOptions.DefaultScrubBehavior, ScrubOption.Action.ANALYZE);
    	scrubContent.setOption(SecureOptions.Properties.defaultAction, SecureOptions.Properties.Action.None);
    	scrubContent.setOption(SecureOptions.PropertiesOnly, true); 
    	scrubContent.setOption(SecureOptions.RequestTimeout, timeout);

    	// For example a DISProperties value of dDocName,dRevLabel scrubs dDocName and dRevLabel,
    	// and the line after also scrubs DISProperties itself so the list does not survive.
    	for ( int i = 0; i < propList.length; i++ )
    	{
    		removeStringProperty( scrubContent, propList[i] );
    	}

    	removeStringProperty( scrubContent, "DISProperties" );

    	// An IOException thrown here propagates to validateCheckinData, which traces it.
    	scrubContent.execute();
    	boolean bProcessed = scrubContent.getResponse().getResult(SecureOptions.WasProcessed);
		
    	if ( bProcessed )
    	{
    		// The original is moved aside first and the scrubbed copy moved into its name; if the
    		// second rename fails the original is moved back, and the aside copy is deleted in
    		// finally only once the source name is occupied again.
    		String tmpFile2 = getRenamableTempFileName( sourceFile );
    		try
    		{
    			FileUtils.renameFile( sourceFile, tmpFile2 );
    			FileUtils.renameFile( tmpFile, sourceFile );
    			PellaRoUtils.logInfo(service, "csPellaRoCheckinSuccess", sourceFile, null);
    		}
    		catch ( ServiceException ex )
    		{
    			FileUtils.deleteFile( tmpFile );
    			if ( !new File( sourceFile ).exists() )
    			{
    				try
    				{
    					FileUtils.renameFile( tmpFile2, sourceFile );
    				}
    				catch ( ServiceException ex2 )
    				{
    					PellaRoUtils.dumpException( STR_PELLARO_TRACE_SECTION, ex2 );
    				}
    			}
    			PellaRoUtils.logInfo(service, "csPellaRoCheckinRenameFailed", sourceFile, null);
    		}
    		finally
    		{
    			if ( new File( sourceFile ).exists() )
    			{
    				FileUtils.deleteFile( tmpFile2 );
    			}
    		}
    	}
    	else
    	{
			// If the format was not processed, the scrubbed copy is discarded and the uploaded
			// file is left as it was.
			FileUtils.deleteFile( tmpFile );
			PellaRoUtils.logInfo(service, "csPellaRoCheckinUnsupported", sourceFile, null);
    	}
		return;
	}
	
    /**
     * Collects the DISProperties value, which can arrive as a string property in one piece or as a
     * text property delivered in chunks through text() between its start and end events.
     */
    class PropertyListHandler extends BaseElementHandler
    {
    	private boolean m_collectingText;
    	private String m_properties;

    	public PropertyListHandler()
    	{
    		m_collectingText = false;
    		m_properties = null;
    	}

    	public String[] getPropertiesList()
    	{
    		if ( m_properties == null )
    		{
    			return null;
    		}
    		// Splits on commas without trimming, so a b, c value yields the entries a and " c"
    		// with the leading space kept.
    		return m_properties.split( "," );
    	}

    	@Override
    	public void startStringProperty(StringPropertyElement element)
    		throws IOException
    	{
    		if ( element.name.equals( "DISProperties" ) )
    		{
    			m_properties = element.value;
    		}
    	}

    	@Override
    	public void startTextProperty(TextPropertyElement element)
    		throws IOException
    	{
    		if ( element.name.equals( "DISProperties" ) )
    		{
    			m_collectingText = true;
    			// Starts from an empty string so the chunks passed to text() can be appended.
    			m_properties = "";
    		}
    		else
    		{
    			// Any other text property turns collection off so its text is not appended.
    			m_collectingText = false;
    		}
    	}

    	@Override
    	public void endTextProperty(TextPropertyElement element)
    		throws IOException
    	{
    		if ( element.name.equals( "DISProperties" ) )
    		{
    			m_collectingText = false;
    		}
    	}

    	@Override
    	public void text(CharBuffer buff)
    	{
    		if ( m_collectingText )
    		{
    			m_properties = m_properties + buff.toString();
    		}
    	}
    }

	private void removeStringProperty( SecureRequest scrubRequest, String propertyName )
	{
    	SecureOptions.Properties.StringProperty strProp = 
    			SecureOptions.Properties.newStringProperty( propertyName, "na" );
    	// The Scrub action makes the scrub request remove this property by name.
    	scrubRequest.setOption( strProp.action, SecureOptions.Properties.Action.Scrub );
	}

	@SuppressWarnings("unchecked")
	private void addPropertiesToBinder( DataBinder binder, Workspace ws, UserData uData, Service service )
		throws IOException
	{
		PellaRoPropertiesList propList = new PellaRoPropertiesList( binder, ws, uData, service );
		propList.gather();
		// With no gathered properties, DISPropertiesHDA is never set.
		if ( propList.size() == 0 )
		{
			return;
		}

		// Builds one name/value row per gathered property, for example the row dDocName plus its
		// value.
		DataResultSet props = new DataResultSet( new String[] { "name", "value" } );
		for ( String key : (Set<String>) propList.keySet() )
		{
			String value = (String) propList.get( key );
			Vector v = new Vector( 2 );
			v.add( 0, key );
			v.add( 1, value );
			props.addRow( v );
		}
		DataBinder hdaBinder = new DataBinder();
		hdaBinder.addResultSet( "DISPROPERTIES", props );
		StringWriter buff = new StringWriter();
		hdaBinder.sendEx( buff, true );
		// The binder, serialized as HDA text, is stored as a single local value so it travels back
		// in the check-in response.
		binder.putLocal( "DISPropertiesHDA", buff.toString() );
	}

	private String getRenamableTempFileName( String sourceFilePath )
	{
		String dir = FileUtils.getDirectory( sourceFilePath );
		// The counter makes each name unique within the process; with a counter of 12 the path
		// ends in /DISTagIn12.tmp.
		return dir + "/DISTagIn" + DataBinder.getNextFileCounter() + ".tmp";
	}

	public static String getFileNameWithoutExtension( String fileName )
	{
		String name = FileUtils.getName( fileName );
		// Only the last dot is cut, so report.v2.docx gives report.v2, a name with no dot is
		// returned unchanged, and .profile gives an empty string.
		int idx = name.lastIndexOf( '.' );
		if ( idx >= 0 )
		{
			name = name.substring( 0, idx );
		}
		return name;
	}
}
