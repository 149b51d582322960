/*
 * Records Content Tracker application events for service requests. When logging is enabled and the
 * cached filter parameter names a configured event, doFilter draws a sequence number and stamps
 * it, plus a parent sequence, into the binder. doLogOutput then collects request environment
 * values, local data, configured defaults and mapped extra fields into a Properties set. It passes
 * that set, with a GMT-shifted timestamp, to SctTableWriter. The binder is the shared state: the
 * SctEventSequenceKey written after each write makes later doLogOutput calls on that binder return
 * at once. dumpBinder and dumpCtx are debugging helpers.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.UserData;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Implements the server filter interface; each doFilter call receives the request binder and an
 * execution context whose cached filterParameter selects the event to log.
 */
public class PelraViaApplicationFilter implements FilterImplementor {

    protected static final String SCT_SVCE_LOG_EVENT = "SCT_LOG_EVENT";

    protected static final String SCT_PROP_API_SERVICE         = "SctIdcService";
    /**
     * Binder local key holding the sequence number drawn for the current event, copied into the
     * log record as its service sequence.
     */
    protected static final String SCT_SERVICE_SEQUENCE_KEY     = "SctSequence";
    /**
     * Binder local key set at the end of doLogOutput; while it is non-empty, doLogOutput returns
     * without writing, so one binder yields at most one application event.
     */
    protected static final String SCT_EVENT_SEQUENCE_KEY       = "SctEventSequenceKey";


    /**
     * Service whose UserData is findUser's last source for a username; code in this class never
     * assigns it, so that fallback is skipped while it stays null.
     */
    protected Service m_service = null;


    public PelraViaApplicationFilter ()
    {
        super ();

    } // end of PelraViaApplicationFilter() constructor


    /**
     * Always returns 0 so processing continues. The only exception it raises is a ServiceException
     * when no sequence number can be obtained; failures inside doLogOutput are only traced.
     */
    public int doFilter ( Workspace ws, DataBinder binder, ExecutionContext cxt )
        throws DataException, ServiceException
    {
        trace ( false, "doFilter" , "Filter entry ..." );

        // be quick about nothing
        if ( ! SctConfigInfo.isLogEnabled() )
        {
            trace ( false, "doFilter" , "SctLogEnabled is false - exiting" );
            return ( 0 );
        } // end of if ( ! SctConfigInfo.isLogEnabled() )

        String filterEventName = null;

        // The filter registration supplies the event name as the cached filterParameter; a null or
        // non-String value falls to the else branch and nothing is logged.
        Object paramObj = cxt.getCachedObject ( "filterParameter" );
        if ( paramObj != null && paramObj instanceof String )
        {
            filterEventName = (String)paramObj;
            trace ( false, "doFilter" , "Called for Filter event " + filterEventName );

            // A null result means no logging configuration exists for this event name, so the
            // request passes untouched; otherwise aei supplies default field values and an
            // optional field map.
            SctApplicationExtraInfo aei = SctApplicationFilter.getApplicationInfo ( filterEventName );
            if ( aei == null ) {
                // this event is not being logged
              trace ( false, "doFilter" , "Not logging this event" );
                return ( 0 );

            }

            trace ( false, "doFilter" , "Calling for Service Sequence" );
            BigInteger seq;

            try {
              // A DataException from the counter becomes a localized ServiceException, so unlike a
              // failed log write, a failure here does fail the request.
              seq = SctTableWriter.getAccessLogSeq ( "SctServiceCounter" );
            } catch ( DataException de ) {
                String errMsg = LocaleUtils.encodeMessage ( "csSctErrUnexExceptionObtainingSequenceNumber", null, de );
                throw new ServiceException ( LocaleResources.localizeMessage ( errMsg, null ) );
            }

            trace ( false, "doFilter" , "Assigning Event Sequence " + seq );
            // Stored as a decimal string; doLogOutput reads it back from the binder for the log
            // record.
            binder.putLocal ( SCT_SERVICE_SEQUENCE_KEY, ( "" + seq ) );

            String ps = binder.getLocal ( "SctParentSequence" );
            // Only the first event on a binder gets a parent sequence, and later ones keep it: if
            // the first draw returns 41, SctSequence and SctParentSequence both become 41, and a
            // later draw of 42 on the same binder leaves the parent at 41.
            if ( ps == null || ps.length() == 0 )
            {
              // this is a top level service request so assign a parent sequence
                trace ( false, "doFilter" , "This Event is Top Level - Assigning Parent Sequence " + seq );
              binder.putLocal ( "SctParentSequence", ( "" + seq ) );
            } // end of if ( ps == null || ps.length() == 0 )

            try {
                trace ( false, "doFilter", "Calling doLogOutput for Sequence " + seq );
                doLogOutput ( filterEventName, binder, aei );
            } catch ( Exception ex ) {
              // we don't fail the service for an unexpected tracker exception
                trace ( false, "doFilter", "Unexpected Exception " + ex );
            }

            return ( 0 );

        } // end of if ( paramObj != null && paramObj instanceof String )
        else
        {
            trace ( false, "doFilter" , "Unrecognized filterParameter " + paramObj + " - exiting" );
            return ( 0 );
        }

    } // end of int doFilter ( Workspace ws, DataBinder binder, ExecutionContext cxt )


    /**
     * Collects the fields for the event and writes the application event log entry,
     * unless the binder already carries an event sequence key.
     */
    protected void doLogOutput ( String filterEventName, DataBinder binder, SctApplicationExtraInfo aei )
        throws ServiceException
    {
        trace ( false, "doLogOutput"
              , (        "Function Entry for Filter Event = " + filterEventName
                + "; Service Sequence = " + binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY )
                + "; Event Sequence = " + binder.getLocal ( SCT_EVENT_SEQUENCE_KEY ) ) );

        // check for pre-existing credentials
        String seqKey = binder.getLocal ( SCT_EVENT_SEQUENCE_KEY );
        // A non-empty key means this binder already produced an event, so returning here keeps the
        // same request from being written twice.
        if ( seqKey != null && seqKey.length() != 0 )
        {
            trace ( false, "doLogOutput", "Found pre-existing sequence key " + seqKey );
            return;
        } // end of if ( seqKey != null && seqKey.length() != 0 )


        // need to collect all fields for write of this event,
        // including the raw query string

        GregorianCalendar rightNow = new GregorianCalendar();
        // Keys of props are log column names; the AllowMissing helpers substitute "-" for missing
        // or empty sources, so most columns get a placeholder rather than being left out.
        Properties props = new Properties();

        // standard fields first

        trace ( false, "doLogOutput"
              , (        "Collecting standard fields for Filter Event = " + filterEventName
                + "; Service Sequence = " + binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY )
                + "; Event Sequence = " + binder.getLocal ( SCT_EVENT_SEQUENCE_KEY ) ) );

        // Both sequence fields come straight from the binder, where doFilter set them before
        // calling this method.
        props.put ( SCT_SERVICE_SEQUENCE_KEY, binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY ) );
        props.put ( "SctParentSequence", binder.getLocal ( "SctParentSequence" ) );

        // HTTP request variables are read from the binder environment; each missing or empty one
        // becomes "-".
        props.put ( "c_ip", getEnvAllowMissing ( binder, "REMOTE_HOST" ) );
        props.put ( "cs_username", getEnvAllowMissing ( binder, "HTTP_INTERNETUSER" ) );
        props.put ( "cs_method", getEnvAllowMissing ( binder, "REQUEST_METHOD" ) );
        props.put ( "cs_uriStem", getEnvAllowMissing ( binder, "HTTP_CGIPATHROOT" ) );
        props.put ( "cs_uriQuery", getEnvAllowMissing ( binder, "QUERY_STRING" ) );
        props.put ( "cs_host", getEnvAllowMissing ( binder, "SERVER_NAME" ) );
        // Only the user agent and cookie pass through replaceSpaces, which turns each space into
        // '+', so "Mozilla/5.0 (X11)" is stored as "Mozilla/5.0+(X11)".
        props.put ( "cs_userAgent", replaceSpaces ( getEnvAllowMissing ( binder, "HTTP_USER_AGENT" ) ) );
        props.put ( "cs_cookie", replaceSpaces ( getEnvAllowMissing ( binder, "HTTP_COOKIE" ) ) );
        props.put ( "cs_referer", getEnvAllowMissing ( binder, "HTTP_REFERER" ) );

        // Document and status fields come from binder local data with the same "-" substitution;
        // IdcService is read directly, without it.
        props.put ( "sc_scs_dID", getLocalAllowMissing ( binder, "dID" ) );
        props.put ( "sc_scs_dUser", getLocalAllowMissing ( binder, "dUser" ) );
        props.put ( "sc_scs_dDocName", getLocalAllowMissing ( binder, "dDocName" ) );
        props.put ( "sc_scs_idcService", binder.getLocal ( "IdcService" ) );
        props.put ( "sc_scs_status", getLocalAllowMissing ( binder, "StatusCode" ) );

        // localize the service message for the log

        String sts = binder.getLocal ( "StatusMessage" );
        // The message is passed through LocaleResources.localizeMessage with no context, and the
        // column is left out entirely when the binder has no StatusMessage.
        if ( sts != null && sts.length() != 0 )
        {
            String localMsg = LocaleResources.localizeMessage ( sts, null );
            trace ( false, "doLogOutput", "Localized StatusMessage from " + sts + " to " + localMsg );
            props.put ( "sc_scs_serviceMsg", localMsg );
        } // end of if ( sts != null && sts.length() != 0 )

        trace ( false, "doLogOutput"
              , (        "Collecting special/custom fields for Filter Event = " + filterEventName
                + "; Service Sequence = " + binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY )
                + "; Event Sequence = " + binder.getLocal ( SCT_EVENT_SEQUENCE_KEY ) ) );

        // special/custom fields

        props.put ( "sc_scs_callingProduct", takeBestOf ( binder, "sctCallingProduct", aei.m_callingProduct ) );
        // For each of these three columns, a non-empty binder value set by the caller
        // (sctCallingProduct, sctEventType, sctReference) wins over the configured default in aei.
        props.put ( "sc_scs_eventType", takeBestOf ( binder, "sctEventType", aei.m_eventType ) );
        props.put ( "sc_scs_reference", takeBestOf ( binder, "sctReference", aei.m_reference ) );

        // log tracking is separated into routines to make this task a little more managable

        trace ( false, "doLogOutput", "Calling findReference for Filter Event " + filterEventName );
        // Order matters: findReference may overwrite the sc_scs_reference chosen just above, and
        // mapExtendedFields runs last, so configured mappings can replace any standard column.
        findReference ( props );

        trace ( false, "doLogOutput", "Calling findUser for Filter Event " + filterEventName );
        findUser ( binder, props );

        trace ( false, "doLogOutput", "Calling findValidRef for Filter Event " + filterEventName );
        findValidRef ( binder, props );

        trace ( false, "doLogOutput", "Checking for expanded API support for Filter Event " + filterEventName );
        mapExtendedFields ( aei, binder, props );

        trace ( false, "doLogOutput", "Compute GMT timestamp for Service Filter Event " + filterEventName );

        TimeZone z = rightNow.getTimeZone();
        // The GMT shift is the zone's raw offset plus one hour whenever the current instant is in
        // daylight time. In a UTC+1 zone in summer, gmtOffset is 3600000 + 3600000 = 7200000 ms,
        // so 14:00 local becomes 12:00.
        int gmtOffset = z.getRawOffset();

        // check for Daylight Saving Time
        if (z.inDaylightTime(rightNow.getTime()) && z.useDaylightTime()) {
                // add an hour to the currentTime
                gmtOffset += 3600000;
        }
        Date d = rightNow.getTime();
        d.setTime(d.getTime() - gmtOffset);
        // rightNow keeps the local time zone but now holds the shifted instant, so its local field
        // values read as the GMT wall-clock time passed to the writer.
        rightNow.setTime(d);

        try {
            trace ( false, "doLogOutput"
                  , (        "Calling writeApplicationEvent for Filter Event = " + filterEventName
                    + "; Service Sequence = " + binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY )
                    + "; Event Sequence = " + binder.getLocal ( SCT_EVENT_SEQUENCE_KEY ) ) );
            // "S" and the collected fields go to writeApplicationEvent; any exception is traced
            // and swallowed, so the service itself still completes.
            seqKey = SctTableWriter.writeApplicationEvent ( "S", props, rightNow );
        } catch ( Exception e ) {
          // bury to not disturb service processing
          trace ( false, "doLogOutput", "Unexpected Exception " + e );
        }

        trace ( false, "doLogOutput", "Output complete - tagging event binder with seqKey " + seqKey );
        // Tagging the binder with the returned key is what triggers the early return above on any
        // later call with this binder.
        binder.putLocal ( SCT_EVENT_SEQUENCE_KEY, seqKey );

    } // end of void doLogOutput ( String, DataBinder, . . .)


    /**
     * Returns the binder local value when non-empty; otherwise it returns secondChoice unchanged,
     * which may itself be null or empty. For example, sctEventType="Download" in the binder
     * overrides the configured event type.
     */
    protected String takeBestOf ( DataBinder binder, String propName, String secondChoice )
    {
        String val = binder.getLocal ( propName );
        if ( val != null && val.length() != 0 )
        {
            return ( val );
        } // end of if ( val != null && val.length() != 0 )
        else
        {
            return ( secondChoice );
        }

    } // end of String takeBestOf ( DataBinder binder, String propName, String secondChoice )


    /**
     * Decides whether the request targets a native file or a dynamic conversion and, if so,
     * overwrites sc_scs_reference with "native" or "sdc_url"; otherwise the earlier value stays.
     */
    protected void findReference ( Properties props )
    {
        // first pick apart the HTTP_CGIPATHROOT because that
        // will really clinch whether we are a native or sdc_url

        String stem = props.getProperty ( "cs_uriStem" );
        // A stem ending in .jsp, or whose first ".hcs" starts exactly five characters from the
        // end, counts as a dynamic page and keeps the existing reference. For "/idc/page.hcsp"
        // (length 14), indexOf(".hcs") is 9, which equals 14 - 5.
        if  ( ( stem != null && ( stem.endsWith(".jsp") || ( stem.length() >= 5 && stem.indexOf(".hcs")==(stem.length() - 5) )) ) )
        { // a dynamic page request
            trace ( false, "findReference", "Found isDynPage true" );
            return;

        } // end of if ( dynamic page )

        Properties queryParms = null;
        String query = props.getProperty ( "cs_uriQuery" );
        if ( query != null )
        {
            // Query string parameters win over binder values; getQueryParms parses the raw string
            // recorded in cs_uriQuery, which is "-" when the request had none.
            queryParms = SctStringUtils . getQueryParms ( query );

        } // end of if ( query != null )

        String ref = null;

        String svcName = "";
        String dID = "";
        String dDocName = "";
        if ( queryParms != null )
        {
            svcName = queryParms.getProperty ( "IdcService", "" );
            dID = queryParms.getProperty ( "dID", "" );
            dDocName = queryParms.getProperty ( "dDocName", "" );

        } // end of if ( queryParms != null )

        // fall back to the fields collected from the binder
        if ( svcName.length() == 0 )
        {
            svcName = props.getProperty ( "sc_scs_idcService", "" );

        } // end of if ( svcName.length() == 0 )

        if ( dID.length() == 0 )
        {
            // Values taken from props carry the "-" placeholder when the binder lacked them, so
            // that placeholder is treated as empty for the checks below.
            dID = props.getProperty ( "sc_scs_dID", "" );
            if ( dID.equals ( "-" ) )
            {
                dID = "";
            }

        } // end of if ( dID.length() == 0 )

        if ( dDocName.length() == 0 )
        {
            dDocName = props.getProperty ( "sc_scs_dDocName", "" );
            if ( dDocName.equals ( "-" ) )
            {
                dDocName = "";
            }

        } // end of if ( dDocName.length() == 0 )

        // GET_FILE or COLLECTION_GET_FILE with a dID or dDocName gives "native";
        // GET_DYNAMIC_CONVERSION or GET_EXTERNAL_DYNAMIC_CONVERSION with either gives "sdc_url".
        // For example, IdcService=GET_FILE&dDocName=ABC yields native.
        if ( svcName.equals ( "GET_FILE" ) && ( dID.length() != 0 || dDocName.length() != 0 ) )
        {
            ref = "native";
            trace ( false, "findReference", "Selected NATIVE Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
        }
        else if ( svcName.equals ( "COLLECTION_GET_FILE" ) && ( dID.length() != 0 || dDocName.length() != 0 ) )
        {
          ref = "native";
          trace ( false, "findReference", "Selected NATIVE Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
        }
        else if (   ( svcName.equals ( "GET_DYNAMIC_CONVERSION" ) || svcName.equals ( "GET_EXTERNAL_DYNAMIC_CONVERSION" ) )
                 && ( dID.length() != 0 || dDocName.length() != 0 )
                )
        {
            ref = "sdc_url";
            trace ( false, "findReference", "Selected SDC_URL Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
        }

        // When no rule matched, sc_scs_reference keeps the value set through takeBestOf in
        // doLogOutput.
        if ( ref != null )
        {
            props.put ( "sc_scs_reference", ref );

        } // end of if ( ref != null )

    } // end of void findReference ( Properties props )


    /**
     * Takes the first non-empty username from, in order, environment HTTP_INTERNETUSER,
     * environment REMOTE_USER, local dUser and the service's UserData name, and stores it as
     * comp_username; if none is found the column is not set.
     */
    protected void findUser ( DataBinder binder, Properties props )
    {
        String user = null;

        trace ( false, "findUser", "Try for username from binder environment field HTTP_INTERNETUSER" );

        String hiu = binder.getEnvironmentValue ( "HTTP_INTERNETUSER" );
        if ( hiu != null && !hiu.equals ( "" ) )
        {
            trace ( false, "findUser" , "Selecting username " + hiu + " from binder LocalData HTTP_INTERNETUSER");
            user = hiu;

        } // end of if ( hiu != null )

        if ( user == null )
        {
            trace ( false, "findUser", "Try for username from DataBinder field REMOTE_USER" );

            String ru = binder.getEnvironmentValue ( "REMOTE_USER" );
            if ( ru != null&& !ru.equals ( "" ) )
            {
                trace ( false, "findUser" , "Selecting username " + ru + " from binder environment field REMOTE_USER");
                user = ru;

            } // end of if ( ru != null )

        } // end of if ( user == null )

        if ( user == null )
        {
            trace ( false, "findUser", "Try for username from DataBinder field dUser" );

            String du = binder.getLocal ( "dUser" );
            if ( du != null && !du.equals ( "" ) )
            {
                trace ( false, "findUser" , "Selecting username " + du + " from binder LocalData dUser");
                user = du;

            } // end of if ( du != null )

        } // end of if ( user == null )

        if ( user == null )
        {
            trace ( false, "findUser", "Try for username from UserData object" );

            if ( ( m_service != null ) )
            {
                UserData ud = m_service.getUserData ();
                if
                    ( // there really are times where we don't get a UserData object!
                        ( ud != null )
                        )
                {
                    String n = ud . m_name;
                    if ( n != null && !n.equals ( "" ) )
                    {
                        trace ( false, "findUser" , "Selecting username " + n + " from attached UserData object");
                        user = n;

                    } // end of if ( n != null )

                } // end of if ( ud != null )

            } // end of if ( m_service != null )

        } // end of if ( user == null )

        // set this back to the properties

        if ( user != null )
        {
            props.put ( "comp_username", user );

        } // end of if ( user != null )

    } // end of void findUser ( DataBinder binder, Properties props )


    /**
     * Sets comp_validRef to "1" only when the status column is null, empty or "-". Because
     * sc_scs_status becomes "-" when the binder has no StatusCode, a request without a status code
     * is marked valid, and any status code leaves the column unset.
     */
    protected void findValidRef ( DataBinder binder, Properties props )
    {
        trace ( false, "findValidRef", "Checking Service Status" );

        // look for data from property space
        String sts = (String)props.get ( "sc_scs_status" );

        if ( sts == null || sts.equals ( "" ) || sts.equals ( "-" ) )
        {
            trace ( false, "findValidRef", "Found NULL Service Status - setting comp_validRef = 1" );

            props.put ( "comp_validRef", "1" );
        } // end of if ( sts == null || sts.equals ( "" ) || sts.equals ( "-" ) )

    } // end of void findValidRef ( DataBinder binder, Properties props )


    /**
     * Applies the event's optional field map. Each row gives a source field name (column 0), where
     * to read it (column 1: LocalData, Environment or BinderResultSet) and the log column to fill
     * (column 2).
     */
    protected void mapExtendedFields ( SctApplicationExtraInfo aei, DataBinder binder, Properties props )
    {
        trace ( false, "mapExtendedFields", "Testing for Extended FieldMap" );

        DataResultSet drsFM = aei.m_drsFieldMap;

        if (  drsFM == null )
        {
          // Nope
          trace ( false, "mapExtendedFields", "No Extended FieldMap found" );
            return;

        } // end of if ( drsFM == null )

        // The loop moves the map's own row cursor, so it always restarts from first() and leaves
        // the cursor past the last row.
        for ( drsFM.first(); drsFM.isRowPresent(); drsFM.next() )
        {
            String dataFieldName = drsFM.getStringValue ( 0 );
            String dataLocation = drsFM.getStringValue ( 1 );
            String accessLogColumnName = drsFM.getStringValue ( 2 );

            trace ( false, "mapExtendedFields", "Mapping Binder field " + dataFieldName + " from " + dataLocation + " to column " + accessLogColumnName );

            String val = "";

            if ( dataLocation.equals ( "LocalData" ) )
            {
                val = getLocalAllowMissing ( binder, dataFieldName );

            }  // end of if ( dataLocation.equals ( "LocalData" ) )
            else if ( dataLocation.equals ( "Environment" ) )
            {
                val = getEnvAllowMissing ( binder, dataFieldName );

            }  // end of if ( dataLocation.equals ( "Environment" ) )

            else
            if ( dataLocation.equals ( "BinderResultSet" )  )
            {
                // serialize all rows of the named ResultSet into one field
                val = getSerializedResultSet ( binder, dataFieldName );

            }  // end of if ( dataLocation.equals ( "BinderResultSet" )  )
            else
            {
                trace ( false, "mapExtendedFields", "Unknown dataLocation " + dataLocation );
                // Rows with any other location are skipped without touching props.
                continue;

            }  // end of if ( ... )

            // Only a missing binder result set yields null here; LocalData and Environment lookups
            // return "-" instead, so those rows always write their column, replacing any earlier
            // value for it.
            if ( val != null )
            {
                trace ( false, "mapExtendedFields", "Saving value " + val + " to column " + accessLogColumnName );
                props.put ( accessLogColumnName, val );

            } // end of if ( val != null )
            else
            {
                trace ( false, "mapExtendedFields", "No value found for dataFieldName " + dataFieldName );

            } // end of if ( val == null )

        } // end of for ()

    } // end of void mapExtendedFields ( SctApplicationExtraInfo aei, DataBinder binder, Properties props )


    /**
     * Flattens every row of the named result set into one comma-separated string, row after row
     * with no row marker: rows (a,b) and (c,d) give "a,b,c,d". Returns null when the result set is
     * absent and "-" when nothing was appended.
     */
    protected String getSerializedResultSet ( DataBinder binder, String rsName )
    {
        StringBuffer sbResult = new StringBuffer();
        ResultSet rs = binder.getResultSet ( rsName );
        if ( rs == null )
        {
            return ( null );

        } // end of if ( rs == null )

        // The field count is read once, and each row contributes that many values.
        int rc = rs.getNumFields();

        for ( rs.first (); rs.isRowPresent (); rs.next () )
        {
            for ( int idx = 0; idx < rc; idx ++ )
            {
                String val = rs.getStringValue ( idx );

                // A comma is added only once the buffer is non-empty, so empty leading values
                // leave nothing behind: the values "" and "x" give "x".
                if ( sbResult.length() > 0 )
                {
                    sbResult.append ( "," );

                } // end of if ( sbResult.length() > 0 )
                sbResult.append ( val );

            } // end of for ( int idx = 0; idx < rc; idx ++ )

        } // end of for ( rs.first (); rs.isRowPresent (); rs.next () )

        if ( sbResult.length() > 0 )
        {
            return ( sbResult.toString() );

        } // end of if ( sbResult.length() > 0 )

        // default
        return ( "-" );

    } // end of String getSerializedResultSet ( DataBinder binder, String rsName )


    /**
     * Returns the environment value, or "-" when it is null or empty, so callers never receive
     * null.
     */
    protected String getEnvAllowMissing ( DataBinder binder, String key )
    {
        String val = binder.getEnvironmentValue ( key );
        if ( val != null && val.length() != 0 )
        {
            return ( val );

        } // end of if ( val != null && val.length() != 0 )
        else
        {
            return ( "-" );

        } // end of if ( val == null || val.length() == 0 )

    } // end of String getEnvAllowMissing ( DataBinder binder, String key )


    /**
     * Same rule as getEnvAllowMissing but for binder local data: null or empty becomes "-".
     */
    protected String getLocalAllowMissing ( DataBinder binder, String key )
    {
        String val = binder.getLocal ( key );
        if ( val != null && val.length() != 0 )
        {
            return ( val );

        } // end of if ( val != null && val.length() != 0 )
        else
        {
            return ( "-" );

        } // end of if ( val == null || val.length() == 0 )

    } // end of String getLocalAllowMissing ( DataBinder binder, String key )


    /**
     * Returns a copy of data with each space changed to '+'; data must not be null, which holds
     * for the callers here because getEnvAllowMissing never returns null.
     */
    protected String replaceSpaces ( String data )
    {
        // replace string delimiters with '+'

        StringBuffer buf = new StringBuffer ( data );

        for ( int idx = 0; idx < buf.length (); idx ++ )
        {
            if ( buf.charAt ( idx ) == ' ' )
            {
                buf.setCharAt ( idx, '+' );

            } // end of if ( buf.charAt ( idx ) == ' ' )

        } // end of for ( int idx = 0; idx < buf.length (); idx ++ )

        return ( buf.toString() );

    } // end of String replaceSpaces ( String data )


   /**
    * idcVersionInfo() - returns the release information of this class
    */
    public static Object idcVersionInfo ( Object arg ) {

        return ( "releaseInfo=dev,releaseRevision=$Rev: 172252 $" );

    }


    /**
     * Sends msg, prefixed with the runtime class name and the caller, to the pelravia trace
     * section, for example "pelravia.server.PelraViaApplicationFilter.doFilter( ) -
     * msg"; force also prints it to standard output. Because getClass() is used, calls from a
     * subclass carry the subclass name.
     */
    protected void trace ( boolean force, String caller, String msg )
    {
        String origin = getClass() . getName() + "." + caller + "( )";
        String fullMsg = origin + " - " + msg;
        Report . trace ( "pelravia", fullMsg, null );

        // optionally echo to standard output as well
        if ( force )
        {
            System.out.println ( fullMsg );

        } // end of if ( force )

    } // end of void trace ( boolean force, String caller, String msg )


    protected void trace ( String caller, String msg )
    {
        trace ( false, caller, msg );

    } // end of void trace ( String caller, String msg )


    /**
     * Traces every local and environment entry and each result set name, then serializes the whole
     * binder to a .hda file in the DEBUG_endServiceRequest directory under the component log path,
     * for example CT_BinderDump_GET_FILE_7.hda when the file counter returns 7.
     */
    protected void dumpBinder ( DataBinder binder, ExecutionContext cxt )
        throws    DataException
                , ServiceException
    {
        final String DBG_PO_KEY = "SCT_DEBUG_CONTROLLING_OBJECT";

        if ( binder != null )
        {
            trace ( false, "dumpBinder", "Sequence = " + binder.getLocal ( SCT_SERVICE_SEQUENCE_KEY ) );

            Enumeration propKeys = binder.getLocalData() . keys ();

            trace ( false, "dumpBinder", "Dumping Binder LocalData ..." );
            trace ( false, "dumpBinder", "============================" );

            while ( propKeys. hasMoreElements () )
            {
                String k = (String)propKeys . nextElement ();
                trace ( false, "dumpBinder", k + " = " + binder.getLocal ( k ) );

            } // end of while ( propKeys. hasMoreElements () )

            trace ( false, "dumpBinder", "=======================" );
            trace ( false, "dumpBinder", "End of Binder LocalData" );
            trace ( false, "dumpBinder", "" );

            Enumeration envKeys = binder.getEnvironment() . keys ();

            trace ( false, "dumpBinder", "Dumping Binder Environment ..." );
            trace ( false, "dumpBinder", "============================" );

            while ( envKeys. hasMoreElements () )
            {
                String k = (String)envKeys . nextElement ();
                trace ( false, "dumpBinder", k + " = " + binder.getEnvironmentValue ( k ) );

            } // end of while ( envKeys. hasMoreElements () )
            trace ( false, "dumpBinder", "=======================" );
            trace ( false, "dumpBinder", "End of Binder Environment" );
            trace ( false, "dumpBinder", "" );

            Enumeration rs_list = binder.getResultSetList ();
            if ( rs_list . hasMoreElements () )
            {
                // the ResultSets themselves get written with the serialized binder

                trace ( false, "dumpBinder", "Dumping Binder ResultSet names ..." );
                while ( rs_list. hasMoreElements () )
                {
                    String k = (String)rs_list . nextElement ();
                    trace ( false, "dumpBinder", "Have Resultset = " + k );

                } // end of while ( rs_list. hasMoreElements () )

                trace ( false, "dumpBinder", "End of Binder ResultSet names" );
                trace ( false, "dumpBinder", "" );

            } // end of if ( rs_list . hasMoreElements () )
            else
            {
                trace ( false, "dumpBinder", "No ResultSets in binder" );
                trace ( false, "dumpBinder", "" );

            } // end of if ( ! rs_list . hasMoreElements () )

            String svc = binder.getLocal ( "IdcService" );

            Object o = cxt.getControllingObject ();
            String co_name = null;
            if ( o != null )
            {
                Class c = o . getClass ();
                co_name = c.getName ();
                trace ( false, "dumpBinder", "ControllingObject " + co_name );
            } // end of if ( o != null )
            else
            {
                co_name = "NULL";
                trace ( false, "dumpBinder", "NULL ControllingObject???" );
            }

            // The controlling object's class name is placed in local data so it appears in the
            // dump file, and it is removed again after serialization.
            binder . putLocal ( DBG_PO_KEY, co_name );

            String binderDump = "CT_BinderDump_" + svc + "_" + DataBinder.getNextFileCounter() + ".hda";

            String dir = FileUtils . fileSlashes ( SctConfigInfo . getComponentLogPath() + "DEBUG_endServiceRequest" + File . separator );

            trace ( false, "dumpBinder", "For IdcService " + svc + "; Controlled by " + co_name + " - Dumping binder to " + binderDump + " in directory " + dir );

            FileUtils . checkOrCreateDirectory ( dir, 255 );

            // this will try to serialize ResultSets too
            ResourceUtils . serializeDataBinder ( dir, binderDump, binder, true, false );

            binder . removeLocal ( DBG_PO_KEY );

        } // end of if ( binder != null )
        else
        {
            trace ( false, "dumpBinder", "NULL binder" );

        } // end of if ( binder == null )

    } // end of void dumpBinder ( DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException


    /**
     * cxt is checked for null first, but binder is then read directly, so binder must be non-null
     * whenever cxt is non-null.
     */
    protected void dumpCtx ( DataBinder binder, ExecutionContext cxt )
        throws    DataException
                , ServiceException
    {
        // only the class of the controlling object is traced;
        // nothing is written to the dump file yet

        if ( cxt == null )
        {
            trace ( false, "dumpCtx", "NULL ExecutionContext???" );
            return;

        } // end of if ( cxt == null )

        String svc = binder.getLocal ( "IdcService" );

        // The name uses only the file counter, for example CT_ContextDump_8.hda, and appears just
        // in the trace message.
        String ctxDump = "CT_ContextDump_" + DataBinder.getNextFileCounter() + ".hda";

        String dir = FileUtils . fileSlashes ( SctConfigInfo . getComponentLogPath() + "DEBUG_endServiceRequest" + File . separator );

        trace ( false, "dumpBinder", "For IdcService " + svc + " - Dumping binder to " + ctxDump + " in directory " + dir );

        FileUtils . checkOrCreateDirectory ( dir, 255 );

        Object o = cxt.getControllingObject ();
        {
            if ( o != null )
            {
                Class c = o . getClass ();
                String n = c . getName ();
                trace ( false, "dumpCtx", "Cached object has class name = " + n );
            } // end of if ( o != null )
            else
            {
                trace ( false, "dumpCtx", "NULL ControllingObject???" );
            }

        }

    } // end of void dumpCtx ( DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException


} // end of class PelraViaApplicationFilter
