/*
 * Records a tracking row for a service request that has failed. A deferred DocHistory or WebDAV
 * access event cached on the execution context is handled first. The event is completed with a
 * sequence and parent sequence, written as a service event, and its key is stored in the binder as
 * SctEventSequenceKey. With no deferred event, and unless the request asked to discard its entry,
 * an existing row named by SctEventSequenceKey gets only its status fields updated; otherwise a
 * new row labelled "Error" is written. Write failures are traced and swallowed, so the filter
 * returns 0 unless sequence generation fails.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Filter to log request services activity on error
 */
public class PelraViaServiceRequestErrorFilter extends PelraViaServiceFilter
	{
	
	/**
	 * The checks are ordered and exclusive: a cached DocHistory event wins over a WebDAV one, and
	 * either returns before the discard flag is read, so a deferred event is written even when
	 * SctDiscardServiceLogEntry is true.
	 */
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt )
			throws DataException, ServiceException
		{
		trace( false, "doFilter", "Filter event for Service = " + binder.getLocal( "IdcService" )
						+ "; Service Sequence = " + binder.getLocal( "SctSequence" )
						+ "; Event Sequence = " + binder.getLocal( "SctEventSequenceKey" ) );
		
    String seqKey = "", seq = "" ;

		/*
		 * If we have a saved DocHistory props, this was a deferred DocHistory event
		 * 
		 * See if SctSequence was provided. If not, generate one.
		 * 
		 * If SctParentSequence was not set, set it to SctSequence
		 *  
		 */
    Properties props = ( Properties ) cxt.getCachedObject( "SctDocHistoryProperties" );
		if ( props != null )
			{
			trace( false, "doFilter", "Found deferred DocHistory event" ) ;
			seq = props.getProperty( "SctSequence" ) ;
			// A missing or empty SctSequence is replaced by the next SctServiceCounter value; if
			// that call returns 1500, seq becomes "1500" and, when no parent is set,
			// SctParentSequence also becomes "1500".
			if ( seq == null || seq.length() == 0 )
				{
				try
					{
					seq = "" + SctTableWriter.getAccessLogSeq( "SctServiceCounter" ) ;
					}
				catch ( DataException de )
					{
					// A counter failure is the one error on this path that escapes the filter, as
					// a ServiceException.
					throw new ServiceException( "PelraViaEndServiceRequestFilter.doFilter( ) - "
							+ "Unexpected DataException " + de ) ;
					}
				}
			props.put( "SctSequence", seq ) ;
			
			String parentSeq = props.getProperty( "SctParentSequence" ) ;
			// An event without a parent becomes its own parent, so both sequence columns are
			// always filled before the write.
			if ( parentSeq == null || parentSeq.length() == 0 )
				{
				props.put( "SctParentSequence", seq ) ;
				}

			seqKey = "";
			// The timestamp saved when the event was deferred is used, not the current time; the
			// cast requires a GregorianCalendar under that key.
			GregorianCalendar rightNow = ( GregorianCalendar ) props.get( "SctDocHistoryTimestamp" ) ;
			try
				{
				trace( false, "doFilter", "Calling writeServiceEvent for DocHistory Service = "
						+ binder.getLocal( "IdcService" )
						+ "; Service Sequence = " + binder.getLocal( "SctSequence" )
						+ "; Event Sequence = " + binder.getLocal( "SctEventSequenceKey" ) ) ;
				seqKey = SctTableWriter.writeServiceEvent( "S", props, rightNow );
				}
			catch ( Exception e )
				{
				trace( false, "doFilter", "Unexpected Exception " + e );
				}
			// Overwrites any earlier key in the binder, with an empty string when
			// writeServiceEvent threw.
			binder.putLocal( "SctEventSequenceKey", seqKey );
			trace( false, "doFilter", "Normal deferred exit with seqKey " + seqKey );
			return ( 0 );
			}
		
		/*
		 * If we have a saved WebdavAccess props, this was a deferred Webdav Content Access event
		 * 
		 * See if SctSequence was provided. If not, generate one.
		 * 
		 * If SctParentSequence was not set, set it to SctSequence
		 *  
		 */
    props = ( Properties ) cxt.getCachedObject( "SctWebdavAccessProperties" );
		if ( props != null )
			{
			trace( false, "doFilter", "Found deferred WebdavAccess event" ) ;
			// Unlike the DocHistory path, document id and name are copied from the current binder
			// into the event before it is written.
			props.put( "sc_scs_dID", getLocalAllowMissing( binder, "dID" ) ) ;
			props.put( "sc_scs_dDocName", getLocalAllowMissing( binder, "dDocName" ) ) ;
			seq = props.getProperty( "SctSequence" ) ;
			if ( seq == null || seq.length() == 0 )
				{
				try
					{
					seq = "" + SctTableWriter.getAccessLogSeq( "SctServiceCounter" ) ;
					}
				catch ( DataException de )
					{
					throw new ServiceException( "PelraViaEndServiceRequestFilter.doFilter( ) - "
							+ "Unexpected DataException " + de ) ;
					}
				}
			props.put( "SctSequence", seq ) ;
			
			String parentSeq = props.getProperty( "SctParentSequence" ) ;
			if ( parentSeq == null || parentSeq.length() == 0 )
				{
				props.put( "SctParentSequence", seq ) ;
				}

			seqKey = "";
			GregorianCalendar rightNow = ( GregorianCalendar ) props.get( "SctWebdavAccessTimestamp" ) ;
			try
				{
				trace( false, "doFilter", "Calling writeServiceEvent for Webdav Content Access Service = "
						+ binder.getLocal( "IdcService" )
						+ "; Service Sequence = " + binder.getLocal( "SctSequence" )
						+ "; Event Sequence = " + binder.getLocal( "SctEventSequenceKey" ) ) ;
				seqKey = SctTableWriter.writeServiceEvent( "S", props, rightNow );
				}
			catch ( Exception e )
				{
				trace( false, "doFilter", "Unexpected Exception " + e );
				}
			binder.putLocal( "SctEventSequenceKey", seqKey );
			trace( false, "doFilter", "Normal deferred exit with seqKey " + seqKey );
			return ( 0 );
			}
		
		/*
		 * Do not log the event if SctDiscardServiceLogEntry is true
		 */
		String discardEntry = binder.getLocal( "SctDiscardServiceLogEntry" ) ;
		// Only a case-insensitive "true" discards; null or any other value lets logging continue.
		if ( discardEntry != null && discardEntry.equalsIgnoreCase( "true" ) )
			{
			trace( false, "doFilter", "Discarding log entry at integrators request for service "
					+ binder.getLocal( "IdcService" ) ) ;
			return ( 0 ) ;
			}
		
		/*
		 * If we have a Service property, get it
		 */
		if ( cxt instanceof Service )
			{
			// m_service changes only when the context is a Service; otherwise it keeps whatever
			// value it already held.
			m_service = ( Service ) cxt;
			}
		seqKey = binder.getLocal( "SctEventSequenceKey" ) ;
		try
			{
			// A non-empty key names a row already written, so that row is updated rather than a
			// second row being added.
			if ( seqKey != null && seqKey.length() != 0 )
				{
				trace( false, "doFilter", "Calling doLogUpdate for existing row" ) ;
				doLogUpdate( binder, seqKey) ;
				}
			else
				{
				trace( false, "doFilter", "Calling doLogOutput for new row" ) ;
				doLogOutput( binder, cxt, "Error" ) ;
				}
			}	
		catch ( Exception ex )
			{
			// Logging errors are traced only, so a failed write never changes the outcome of the
			// request being reported.
			trace( false, "doFilter", "Unexpected Exception " + ex );
			}
		
    /* 
     * Return to continue normal processing
     */
		return ( 0 );
		}
	
	/**
	 * On error updates are limited to status code and message
	 */
	private void doLogUpdate( DataBinder binder, String seqKey )
		{
		// Builds at most two columns, sc_scs_status and sc_scs_serviceMsg, from the binder's
		// StatusCode and StatusMessage.
		trace( false, "doLogUpdate", "Function Entry" ) ;
		Properties props = new Properties() ;
		getLocalIfNotNull( binder, "sc_scs_status", "StatusCode", props) ;
		String stsMsg = binder.getLocal( "StatusMessage" ) ;
	  if ( stsMsg != null && stsMsg.length() != 0 )
	  	{
			// The stored message is the localized text, not the encoded key, so the row reads the
			// same in any later context.
			String locMsg = LocaleResources.localizeMessage( stsMsg, null ) ;
			trace( false, "doLogUpdate", "Localized StatusMessage from " + stsMsg
					+ " to " + locMsg ) ;
			props.put( "sc_scs_serviceMsg", locMsg ) ;
	  	}
		/*
		 * If no updates, exit
		 */
		if ( props.size() == 0 )
			{
			// With both StatusCode and StatusMessage absent or empty, no update call is made.
			trace( false, "doLogUpdate", "No fields to update - exiting" ) ;
			return ;
			}
		try
			{
			trace( false, "doLogUpdate", "Updating the row ..." ) ;
			SctTableWriter.updateAccessLogRow( seqKey, props ) ;
			}
		catch ( Exception e )
			{
			// A failed update is only traced; the completion trace below still runs.
			trace( false, "doLogUpdate", "Unexpected Exception " + e ) ;
			}
		trace( false, "doLogUpdate", "Update complete" ) ;
		}
	
	/**
	 * Copies a binder value under a column name only when it is non-empty; for example, StatusCode
	 * "-1" becomes sc_scs_status "-1", while an empty StatusCode adds nothing.
	 */
	private void getLocalIfNotNull( DataBinder binder, String colName, String fieldName, Properties props )
		{
		String val = binder.getLocal( fieldName ) ;
		if ( val != null && val.length() != 0 )
			{
			props.put( colName, val ) ;
			}
		}
	
	public static Object idcVersionInfo( Object arg )
		{
		return ( "releaseInfo=dev,releaseRevision=$Rev: 94033 $" );
		}
	}
