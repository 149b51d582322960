/*
 * On each run, loads PdfwCustomFonts.hda from the instance's data/pdfwatermark/ directory into a
 * fresh binder and registers its PdfwCustomFonts result set as a shared table. It returns CONTINUE
 * on every path, including a missing result set or a ServiceException while reading, so the filter
 * chain always proceeds.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class PdfwLoginFilter
	implements FilterImplementor
{
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt )
		throws DataException, ServiceException
	{
		trace( false, "doFilter", "Function Entry" );
    	String idcDir = SharedObjects.getEnvironmentValue( "ZendatraDir" );
    	trace( false, "doFilter", "Instance root directory is " + idcDir );
    	// The path is joined by plain concatenation, so the ZendatraDir value needs a trailing
    	// separator.
    	String compDataDir = idcDir+"data/pdfwatermark/";
    	DataBinder db = new DataBinder();
    	try
    	{
	    	ResourceUtils.serializeDataBinder( compDataDir, "PdfwCustomFonts.hda", db, false, false );
			if ( db == null )
			{
				return CONTINUE;
			}
			DataResultSet drsCF = (DataResultSet) db.getResultSet( "PdfwCustomFonts" );
	        if ( drsCF == null )
			{
				return CONTINUE;
			}
			// The table is registered under the same name as the result set, so later lookups of
			// PdfwCustomFonts find the loaded rows.
			SharedObjects.putTable( "PdfwCustomFonts", drsCF );
    	}
    	catch ( ServiceException se )
    	{
	    	trace( false, "doFilter", "Semi-Unexpected Service Exception " + se );
    	}
		return CONTINUE;
	}
	
	/*
	** Version Information
	*/

	public static Object idcVersionInfo( Object arg )
	{
		// set by source configuration management on check-in
		return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
	}
	
	/*
	** Logging Support
	*/
	
	protected void trace( boolean force, String caller, String msg )
	{
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace( "pdfwatermark", fullMsg, null );
		if ( force )
		{
			System.out.println( fullMsg );
		}
	}

	@SuppressWarnings( { "unused" } )
	protected void trace( String caller, String msg )
	{
		trace( false, caller, msg );
	}
}
