/*
 * Logs the end of a sub-service action when content tracking is enabled. Unless an earlier step
 * set SctDiscardServiceLogEntry to "true" (in any case), it keeps the execution context as
 * m_service when that context is a Service, then calls the inherited doLogOutput with the "EndSub"
 * tag. Failures there are only traced, and every path returns 0, so the service is never stopped.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

public class PelraViaEndScriptSubServiceActionsFilter extends PelraViaServiceFilter {


    @Override
    public int doFilter ( Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
        trace ( false, "doFilter"
              , (        "Filter event for Service = " + binder.getLocal ( "IdcService" )
                + "; Service Sequence = " + binder.getLocal ( "SctSequence" )
                + "; Event Sequence = " + binder.getLocal ( "SctEventSequenceKey" ) ) );

        // be quick about nothing
        if ( ! SctConfigInfo.isLogEnabled() )
        {
            return ( 0 );

        } // end of if ( ! SctConfigInfo.isLogEnabled() )

        // anyone up the chain said to discard entry
        String discardEntry = binder.getLocal ( "SctDiscardServiceLogEntry" );
        // Integrators can suppress this entry by setting SctDiscardServiceLogEntry in local data;
        // "TRUE" or "True" match too, and any other value is ignored.
        if (    ( discardEntry != null )
             && ( discardEntry . equalsIgnoreCase ( "true" ) )
            )

        {
            trace ( false, "doFilter", "Discarding log entry at integrators request for service " + binder.getLocal ( "IdcService" ) );
            return ( 0 );

        } // end of if ( discardEntry is "true" )

        // Makes the Service available through m_service; when cxt is not a Service, m_service
        // keeps whatever value it already had.
        if ( cxt instanceof Service )
        {
            m_service = (Service)cxt;

        } // end of if ( cxt instanceof Service )

        try {
            trace ( false, "doFilter"
                  , (        "Calling doLogOutput for Service = " + binder.getLocal ( "IdcService" )
                    + "; Service Sequence = " + binder.getLocal ( "SctSequence" )
                    + "; Event Sequence = " + binder.getLocal ( "SctEventSequenceKey" ) ) );
            doLogOutput ( binder, cxt, "EndSub" );
        } catch ( Exception ex ) {
          // we don't fail the service for an unexpected tracker exception
            trace ( false, "doFilter", "Unexpected Exception " + ex );
        }

        return ( 0 );

    } // end of int doFilter ( Workspace ws, DataBinder binder, ExecutionContext cxt )


   /**
    * idcVersionInfo() - returns the release information of this class
    */
    public static Object idcVersionInfo ( Object arg ) {

        return ( "releaseInfo=dev,releaseRevision=$Rev: 79461 $" );

    }


} // end of class PelraViaEndScriptSubServiceActionsFilter
