/*
 * Gathers request, document and user details from a DataBinder into a Properties record for the
 * content tracker, hooked at the "postDocHistoryInfo" filter point. doFilter checks the hook name,
 * the SctConfigInfo switches, whether SctServiceFilter already logs the service, and whether a
 * service sequence exists; only then does it call getLogOutput and cache the result in the
 * ExecutionContext as "SctDocHistoryProperties". getLogOutput and doLogOutput run the same
 * collection steps: environment and local values through the AllowMissing helpers, which store "-"
 * for absent values, then findReference, findUser and findValidRef, then an optional shift of the
 * timestamp to GMT. doLogOutput also requires both sequence numbers and skips binders that already
 * carry an event key. It writes the record through SctTableWriter.writeServiceEvent and stores the
 * returned key back in the binder. Both paths may first dump the binder to a debug file.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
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
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Filter registered with the content server; doFilter is the entry point, and the remaining
 * methods build one Properties record per call from the binder it is given.
 */
public class PelraViaDocHistoryFilter implements FilterImplementor
{
   /*
    * Constants used as metadata binder property/field names and/or internal method keys.
    */
   protected static final String SCT_SVCE_LOG_EVENT = "SCT_LOG_EVENT";
   /**
    * Environment flag read by dumpBinder; only the value "true", in any letter case, turns binder
    * dumps on.
    */
   protected static final String SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED = "SctDebugServiceBinderDumpEnabled";
   protected static final String SCT_PROP_DOC_INFO_FILTER_ENABLED = "SctDocInfoFilterEnabled";
   /**
    * Binder local key holding the current service name; every collection path returns early when
    * it is missing or empty.
    */
   protected static final String SCT_PROP_SERVICE = "IdcService";
   protected static final String SCT_PROP_API_SERVICE = "SctIdcService";
   /**
    * Service sequence key: doFilter treats its mere presence, even as an empty string, as a repeat
    * callback, getLogOutput copies it when non-empty, and doLogOutput will not log without it.
    */
   protected static final String SCT_SERVICE_SEQUENCE_KEY = "SctSequence";
   /**
    * Event sequence key: doLogOutput stores the key returned by the table write here, and a
    * non-empty value makes later doLogOutput calls on the same binder return without writing.
    */
   protected static final String SCT_EVENT_SEQUENCE_KEY = "SctEventSequenceKey";

   protected static final String SCT_DISCARD_SVC_LOG_ENTRY_KEY = "SctDiscardServiceLogEntry";
   protected static final String PROP_LOG_ENABLED = "SctLogEnabled";

   /*
    * Service whose UserData is used as the last resort when looking for a user name.
    */
   protected Service m_service = null;

   /**
    * Every path returns CONTINUE, so this filter never stops the host's processing; its only
    * effect is the cached Properties object.
    */
   public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
   {
      // The host names the hook being run in this cached object; anything other than a String is
      // traced and ignored.
      Object paramObj = cxt.getCachedObject("filterParameter"); 
      if (paramObj == null || !(paramObj instanceof String) )
      {
         trace(false, "doFilter", "Unexpected or missing filterParameter");
         return CONTINUE;
      }

      String param = (String)paramObj;
      trace(false, "doFilter", "Function entry with param = " + param);
         
      // Only the doc history hook is handled; all other hooks pass straight through.
      if ( !param.equals("postDocHistoryInfo")) {
         return CONTINUE;
      }

      // Both configuration switches must be on; global logging is checked before the doc history
      // switch.
      if ( !(SctConfigInfo.isLogEnabled())) {
         trace(false, "doFilter", "Logging disabled. Get Out Now.");
         return CONTINUE;
      }
         
      if ( !(SctConfigInfo.isDocHistoryEnabled())) {
         trace(false, "doFilter", "DocHistoryFilter disabled. Get Out Now.");
         return CONTINUE;
      }

      String svcName = binder.getLocal(SCT_PROP_SERVICE);
      trace(false, "doFilter", "Called for Service " + svcName);

      /*
       * If the current service has its own service logging information, it is
       * logged through the normal service path. Ignore it here.
       */

      SctServiceExtraInfo sei = SctServiceFilter.getServiceInfo(svcName);
      // A service with its own SctServiceExtraInfo is logged by the normal service path, so
      // returning here keeps it from being recorded twice.
      if ( sei != null) {
         trace(false, "doFilter", "Logging service " + svcName + " normally. Get Out Now.");
         return CONTINUE;
      }
        
      // getLocal returns non-null once any earlier pass has assigned a sequence, so an empty value
      // still counts as a repeat.
      String got_seq = binder.getLocal( SCT_SERVICE_SEQUENCE_KEY );        
      if ( got_seq != null ) {
         trace(false, "doFilter", "Duplicate Filter Callback. Get Out Now.");
         return CONTINUE;
      }
         
      /*
       * Build properties to use to output the log entry.
       */
          
      Properties p = getLogOutput(binder, cxt, "postDocHistoryInfo");
      // getLogOutput returns null for a missing service name or the SCT logging service, and in
      // that case nothing is cached.
      if (p != null) {
         trace(false, "doFilter", "Saving cached event details.");
         cxt.setCachedObject("SctDocHistoryProperties", p);
      }

      return CONTINUE;
   }
      
   /**
    * Build up the Properties that we will use to output the log entry.
    */
   protected Properties getLogOutput(DataBinder binder, ExecutionContext cxt, String filter) throws ServiceException
   {
      // Builds the record without writing it; the caller decides what to do with the returned
      // Properties, and null means the service must not be logged.
      trace(false, "getLogOutput", "Function Entry for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 

      String svcName = binder.getLocal(SCT_PROP_SERVICE);
      if (svcName == null || svcName.length() == 0)
      {
         /*
          * The filter can be run with an empty binder.
          */
         trace(false, "getLogOutput", "PREMATURE EXIT - No IdcService value for service " + binder.getLocal(SCT_PROP_SERVICE));
         // Returning null here means doFilter caches nothing.
         return null;
      }

      trace(false, "getLogOutput", "Found Service Name " + svcName);
          
      /*
       * Exclude the special SCT logging service.
       */

      if (svcName.equals("SCT_LOG_SERVICE"))
      {
         trace(false, "getLogOutput", "Disregard special SCT logging service service " + svcName);
         return null;
      }
         
      /*
       * Dump the binder
       */
      
      try
      {
         // A DataException from the dump is traced and swallowed so the record is still built,
         // while a ServiceException still propagates to the caller.
         dumpBinder(binder, cxt, filter);
      }
      catch(DataException de)
      {
         trace(false, "getLogOutput", "Unexpected DataException " + de + " returned from dumpBinder( )");
      }
          
      /*
       * Save standard information
       */
          
      GregorianCalendar rightNow = new GregorianCalendar();
      // The calendar is taken before any field is gathered, so the timestamp marks the start of
      // collection, not the end.
      Properties props = new Properties();

      trace(false, "getLogOutput", "Collecting standard fields for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          

      /*
       * Reuse assigned Sequence value for this service, if present
       */

      String seq = binder.getLocal(SCT_SERVICE_SEQUENCE_KEY );
      // When called from doFilter the sequence is always absent, because doFilter returns earlier
      // if it is set, so the record then carries no sequence key.
      if (seq != null)
      {
         if (seq.length() > 0)
         {
            trace(false, "doFilter", "Reusing previously assigned Sequence " + seq);
            props.put(SCT_SERVICE_SEQUENCE_KEY, seq );
         }
      }

      /*
       * Reuse assigned Parent Sequence value for this service, if present
       */

      String ps = binder.getLocal("SctParentSequence");
      // An empty parent sequence is treated the same as a missing one, and no key is added.
      if (ps != null)
      {
         if (ps.length() > 0)
         {
            trace(false, "doFilter", "Reusing previously assigned Parent Sequence " + ps);
            props.put("SctParentSequence", ps);
         }
      }

      // Environment values are saved under access-log style column names; an absent or empty value
      // becomes "-", so these keys are always present.
      props.put("c_ip", getEnvAllowMissing(binder, "REMOTE_HOST"));

      props.put("cs_username", getEnvAllowMissing(binder, "HTTP_INTERNETUSER"));

      props.put("cs_method", getEnvAllowMissing(binder, "REQUEST_METHOD"));

      props.put("cs_uriStem", getEnvAllowMissing(binder, "HTTP_CGIPATHROOT"));

      props.put("cs_uriQuery", getEnvAllowMissing(binder, "QUERY_STRING"));

      props.put("cs_host", getEnvAllowMissing(binder, "SERVER_NAME"));

      /*
       * Handle UserAgent here. If simplifyUserAgent is enabled, the set anything except a native
       * Java UA to "browser".
       */

      String ua = replaceSpaces(getEnvAllowMissing(binder, "HTTP_USER_AGENT"));
      // SctSimplifyUserAgent defaults to true when unset. Since the helper never returns null, a
      // missing agent arrives as "-" and becomes "browser". An agent "Java; x" becomes "Java;+x"
      // after space replacement, still starts with "Java;" and is kept, while "Mozilla/5.0 (X11)"
      // becomes "browser".
      boolean simple_ua = SharedObjects.getEnvValueAsBoolean("SctSimplifyUserAgent", true );
      if ( simple_ua ) {
         trace(false, "getLogOutput", "Found Simplify User Agent enabled for ua = " + ua);
         if ( ua == null) {
            ua = "browser";
         } else if ( !ua.startsWith("Java;") )
         {
            ua = "browser";
         }
      }

      props.put("cs_userAgent", ua );

      // Spaces in the cookie become '+', so the value stays a single space-free token like the
      // user agent.
      props.put("cs_cookie", replaceSpaces(getEnvAllowMissing(binder, "HTTP_COOKIE")));

      props.put("cs_referer", getEnvAllowMissing(binder, "HTTP_REFERER"));

      // Document fields come from binder local data, with "-" standing for a missing value.
      props.put("sc_scs_dID", getLocalAllowMissing(binder, "dID"));

      props.put("sc_scs_dUser", getLocalAllowMissing(binder, "dUser"));

      props.put("sc_scs_dDocName", getLocalAllowMissing(binder, "dDocName"));

      // svcName has already been checked to be non-empty and not the SCT logging service.
      props.put("sc_scs_idcService", svcName);

      // A missing StatusCode is stored as "-", which findValidRef later treats as a valid
      // reference.
      props.put("sc_scs_status", getLocalAllowMissing(binder, "StatusCode"));

      // Unlike the other fields, a missing or empty StatusMessage adds no sc_scs_serviceMsg key at
      // all rather than "-".
      String stsMsg = binder.getLocal("StatusMessage");
      if (stsMsg != null && stsMsg.length() != 0) 
      {
         String locMsg = LocaleResources.localizeMessage(stsMsg, null);
         trace(false, "getLogOutput", "Localized StatusMessage from " + stsMsg + " to " + locMsg);
         props.put("sc_scs_serviceMsg", locMsg );
      }
          
      /*
       * Save SCT internal fields
       */
          
      trace(false, "getLogOutput", "Collecting special/custom fields for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          

      /*
       * Save special/custom information
       */

      props.put("sc_scs_callingProduct","Core Server");

      // The document action from local data is recorded as the event type.
      props.put("sc_scs_eventType", getLocalAllowMissing(binder, "dAction"));

      trace(false, "getLogOutput", "Calling findReference for Service " + svcName);
      // These three helpers read values already placed in props, so they must run after the fields
      // above are stored; findValidRef in particular depends on sc_scs_status.
      findReference(props);

      trace(false, "getLogOutput", "Calling findUser for Service " + svcName);
      findUser(binder, props);

      trace(false, "getLogOutput", "Calling findValidRef for Service " + svcName);
      findValidRef(binder, props);         

      /*
       * Optionally adjust the timestamp to GMT.
       */

      Date d = rightNow.getTime( );
      // Only the text "true", in any letter case, enables the GMT shift; an unset value leaves
      // local time.
      String sctUseGMT = SharedObjects.getEnvironmentValue("SctUseGMT");

      if ( "true".equalsIgnoreCase(sctUseGMT) ) {

         trace(false, "getLogOutput", "Compute GMT timestamp for Service " + svcName);

         TimeZone z = rightNow.getTimeZone( );

         /*
          * All the TimeZone* values. including rawOffset, are in milliseconds.
          */
         
         int gmtOffset = z.getRawOffset( );
         
         // Daylight time is always counted as exactly one hour, whatever the zone's real daylight
         // saving amount is.
         if ( z.inDaylightTime( rightNow.getTime() ) && z.useDaylightTime( ) ) {
            gmtOffset = gmtOffset + 3600000;
         }
         
         d.setTime( d.getTime() - gmtOffset );
      }

      // The shifted Date is written back into the calendar, since d is the value the shift was
      // applied to.
      rightNow.setTime(d); 

      // The timestamp is stored as a GregorianCalendar object rather than text, so whoever reads
      // the cached record must handle that type.
      props.put("SctDocHistoryTimestamp", rightNow );

      trace(false, "getLogOutput", "Normal exit.");

      return props;

   }

   /**
    * Build the log entry for the current service and write it as a service event.
    */
   protected void doLogOutput(DataBinder binder, ExecutionContext cxt, String filter) throws ServiceException
   {
      // Unlike getLogOutput, this method writes the record itself and marks the binder with the
      // resulting event key, so each binder is written at most once.
      trace(false, "doLogOutput", "Function Entry for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          
      /*
       * Without both sequence numbers there is nothing to log.
       */
      
      String seq = binder.getLocal( SCT_SERVICE_SEQUENCE_KEY );     
      String parentSeq = binder.getLocal("SctParentSequence");     
      // Only null is checked, so empty sequence strings still pass and are written as they are.
      if (seq == null || parentSeq == null)
      {
         trace(false, "doLogOutput", "PREMATURE EXIT - No SCT sequence number for service " + binder.getLocal("IdcService"));
         return;
      }
          
      String svcName = binder.getLocal(SCT_PROP_SERVICE);
      if (svcName == null || svcName.length() == 0)
      {
         /*
          * The filter can be run with an empty binder.
          */
         trace(false, "doLogOutput", "PREMATURE EXIT - No IdcService value for service " + binder.getLocal(SCT_PROP_SERVICE));
         return;
      }

      trace(false, "doLogOutput", "Found Service Name " + svcName);
          
      /*
       * Exclude the special SCT logging service.
       */

      if (svcName.equals("SCT_LOG_SERVICE"))
      {
         trace(false, "doLogOutput", "Disregard special SCT logging service service " + svcName);
         return;
      }
         
      /*
       * Dump the binder
       */
      
      try
      {
         // Dump failures of type DataException are traced and ignored so that the log write still
         // happens.
         dumpBinder(binder, cxt, filter);
      }
      catch(DataException de)
      {
         trace(false, "doLogOutput", "Unexpected DataException " + de + " returned from dumpBinder( )");
      }
          
      /*
       * Check if we've done it already (are running a sub-service).
       */
          
      String seqKey = binder.getLocal( SCT_EVENT_SEQUENCE_KEY );
      // A non-empty event key means this binder has already been written, for example by the
      // parent service of a sub-service, so nothing more is logged.
      if ( seqKey != null && seqKey.length() != 0 )
      {
         trace(false, "doLogOutput", "Found pre-existing sequence key " + seqKey);
         return;
      }
          
      /*
       * Save standard information
       */
          
      GregorianCalendar rightNow = new GregorianCalendar();
      Properties props = new Properties();

      trace(false, "doLogOutput", "Collecting standard fields for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          

      /*
       * Record the Sequence of this service and the Sequence of its parent.
       */

      props.put(SCT_SERVICE_SEQUENCE_KEY, seq );

      props.put("SctParentSequence", parentSeq);

      props.put("c_ip", getEnvAllowMissing(binder, "REMOTE_HOST"));

      props.put("cs_username", getEnvAllowMissing(binder, "HTTP_INTERNETUSER"));

      props.put("cs_method", getEnvAllowMissing(binder, "REQUEST_METHOD"));

      props.put("cs_uriStem", getEnvAllowMissing(binder, "HTTP_CGIPATHROOT"));

      props.put("cs_uriQuery", getEnvAllowMissing(binder, "QUERY_STRING"));

      props.put("cs_host", getEnvAllowMissing(binder, "SERVER_NAME"));

      /*
       * Handle User Agent here. If enabled, the set anything except a native
       * Java UA to be "browser".
       * 
       */

      String ua = replaceSpaces(getEnvAllowMissing(binder, "HTTP_USER_AGENT"));
      // Same simplification as in getLogOutput: with the default true, every agent not starting
      // with "Java;" is logged as "browser".
      boolean simple_ua = SharedObjects.getEnvValueAsBoolean("SctSimplifyUserAgent", true );
      if ( simple_ua ) {
         trace(false, "doLogOutput", "Found Simplify User Agent enabled for ua = " + ua);
         if ( ua == null) {
            ua = "browser";
         } else if (! ua.startsWith("Java;") )
         {
            ua = "browser";
         } 
      }


      props.put("cs_userAgent", ua );

      props.put("cs_cookie", replaceSpaces(getEnvAllowMissing(binder, "HTTP_COOKIE")));

      props.put("cs_referer", getEnvAllowMissing(binder, "HTTP_REFERER"));

      props.put("sc_scs_dID", getLocalAllowMissing(binder, "dID"));

      props.put("sc_scs_dUser", getLocalAllowMissing(binder, "dUser"));

      props.put("sc_scs_dDocName", getLocalAllowMissing(binder, "dDocName"));

      props.put("sc_scs_idcService", svcName);

      props.put("sc_scs_status", getLocalAllowMissing(binder, "StatusCode"));

      // An empty or missing StatusMessage adds no key at all, while the other fields fall back to
      // "-".
      String stsMsg = binder.getLocal("StatusMessage");
      if (stsMsg != null && stsMsg.length() != 0) 
      {
         String locMsg = LocaleResources.localizeMessage(stsMsg, null);
         trace(false, "doLogOutput", "Localized StatusMessage from " + stsMsg + " to " + locMsg);
         props.put("sc_scs_serviceMsg", locMsg );
      }
          
      /*
       * Save SCT internal fields
       */
          
      trace(false, "doLogOutput", "Collecting special/custom fields for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          

      /*
       * Save special/custom information
       */


      trace(false, "doLogOutput", "Calling findReference for Service " + svcName);
      // These helpers must run after the fields they read from props have been stored above.
      findReference(props);

      trace(false, "doLogOutput", "Calling findUser for Service " + svcName);
      findUser(binder, props);

      trace(false, "doLogOutput", "Calling findValidRef for Service " + svcName);
      findValidRef(binder, props);         

      /*
       * Optionally adjust the timestamp to GMT.
       */

      Date d = rightNow.getTime( );
      String sctUseGMT = SharedObjects.getEnvironmentValue("SctUseGMT");

      if ( "true".equalsIgnoreCase(sctUseGMT) ) {

         trace(false, "doLogOutput", "Compute GMT timestamp for Service " + svcName);

         TimeZone z = rightNow.getTimeZone( );

         /*
          * All the TimeZone* values. including rawOffset, are in milliseconds.
          */
         
         int gmtOffset = z.getRawOffset( );
         
         // Daylight time always adds exactly one hour; see the worked example in getLogOutput.
         if ( z.inDaylightTime( rightNow.getTime() ) && z.useDaylightTime( ) ) {
            gmtOffset = gmtOffset + 3600000;
         }
         
         d.setTime( d.getTime() - gmtOffset );
      }

      rightNow.setTime(d); 

      /*
       * Finally, send the log table write.
       */
          
      try {         
         trace(false, "doLogOutput", "Calling writeServiceEvent for Service = " + binder.getLocal("IdcService") +
            "; Service Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY) +
            "; Event Sequence = " + binder.getLocal( SCT_EVENT_SEQUENCE_KEY )); 
          
         // If the write throws, the exception is traced and seqKey keeps the value read from the
         // binder earlier, which the check above limits to null or empty.
         seqKey = SctTableWriter.writeServiceEvent( "S", props, rightNow );
         
      } catch (Exception e ) {
         trace(false, "doLogOutput", "Unexpected Exception " + e);
      } 
          
      // Storing the key makes any later call on this binder stop at the pre-existing key check.
      binder.putLocal( SCT_EVENT_SEQUENCE_KEY, seqKey );

      trace(false, "doLogOutput", "Normal exit with seqKey " + seqKey);
   }

   /**
    * Returns the binder local value when it is non-empty, otherwise secondChoice unchanged.
    */
   protected String takeBestOf(DataBinder binder, String propName, String secondChoice)
   {
      String val = binder.getLocal( propName );

      if (val != null && val.length() != 0) {
         return val;
      }

      /*
       * If not, return the secondChoice, which may legitimately be null.
       */
          
      return secondChoice;
   }

      
   /**
    * Sets sc_scs_reference to "native" for file fetches and to "sdc_url" for dynamic conversions,
    * but only when a dID or dDocName is known; every other case leaves the key unset.
    */
   protected void findReference(Properties props)
   {
         /*
          * Heuristic: if the Stem ends with .jsp or names an .hcs page, the item
          * was served as a dynamic page and gets no reference type.
          */

      String stem = props.getProperty( "cs_uriStem" );
      // The .hcs test matches when the first ".hcs" starts five characters from the end, leaving
      // one trailing character; for example "page.hcsp" has length 9 and index 4, so it counts as
      // a dynamic page.
      if (stem != null && (stem.endsWith( ".jsp" ) || (stem.indexOf( ".hcs" ) >= 0 && stem.indexOf( ".hcs" ) == (stem.length() - 5)))){
         trace(false, "findReference", "Found isDynPage true");
         return; 
      }

      Properties queryParms = null;
      String query = props.getProperty( "cs_uriQuery" );
      if (query != null) { 
         // Values in the request query take priority over those from binder local data.
         queryParms = SctStringUtils.getQueryParms (query);
      }

      String ref = null;
      String svcName = "";
      String dID = "";
      String dDocName = "";

      /*
       * If we have query parms, set the service Name and any dID or 
       * dDocName values. If not, grep the ones from the binder.
       * Note that we use a default of "" to handle the eventuality 
       * that the element isn't present.
       */

      if (queryParms != null) {
         svcName = queryParms.getProperty( "IdcService", "" );

         dID = queryParms.getProperty( "dID", "" );

         dDocName = queryParms.getProperty( "dDocName", "" );

      }
      // Each fallback reads from props, so it picks up the value stored by the AllowMissing
      // helpers, which is "-" when the binder lacked the field.
      if (svcName.length() == 0) {
         svcName = props.getProperty("sc_scs_idcService", "");
      }

      if (dID.length() == 0){ 
         dID = props.getProperty("sc_scs_dID", "");
         if (dID.equals("-")) {
            dID = "";
         }
      }

      if (dDocName.length() == 0){
         dDocName = props.getProperty("sc_scs_dDocName", "");
         if (dDocName.equals("-")) {
            dDocName = "";
         }
      }

      /*
       * Now determine the type of call.
       */

      if (svcName.equals( "GET_FILE" ))
      {
         if (dID.length() != 0 || dDocName.length() != 0)
         {
            ref = "native";
            trace(false, "findReference", "Selected NATIVE Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
         }
      }
      else if (svcName.equals( "COLLECTION_GET_FILE" ))
      {
         if (dID.length() != 0 || dDocName.length() != 0)
         {
            ref = "native";
            trace(false, "findReference", "Selected NATIVE Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
         }
      }
      else if (svcName.equals( "GET_DYNAMIC_CONVERSION" ) || 
         svcName.equals( "GET_EXTERNAL_DYNAMIC_CONVERSION" ) ) 
      {
         if (dID.length() != 0 || dDocName.length() != 0)
         {
            ref = "sdc_url";
            trace(false, "findReference", "Selected SDC_URL Svc/dID/dDocName = " + svcName + "/" + dID + "/" + dDocName );
         }
      }

      // No reference key is written when none of the cases matched.
      if (ref != null)
      {
         props.put("sc_scs_reference", ref );
      }
   }
      
   /*
    * The order of searching for the user value is environment field HTTP_INTERNETUSER, 
    * environment field REMOTE_USER, the metadata binder dUser value, then the
    * m_name of the service object's associated UserData object.
    */
      
   protected void findUser(DataBinder binder, Properties props)
   {
      // The first non-empty candidate wins, and later sources are only tried while user is still
      // null.
      String user = null;

      trace(false, "findUser", "Try for username from binder environment field HTTP_INTERNETUSER");
      // This is the same environment field already stored as cs_username, but here an empty value
      // is skipped instead of being turned into "-".
      String hiu = binder.getEnvironmentValue("HTTP_INTERNETUSER");
      if (hiu != null)
      {
         if (!hiu.equals(""))
         {
            trace(false, "findUser", "Selecting username " + hiu + " from binder LocalData HTTP_INTERNETUSER");
            user = hiu;
         }
      }          

      /*
       * If no user from the first shot, try the REMOTE_USER field. 
       */
          
      if ( user == null) {
         trace(false, "findUser", "Try for username from DataBinder field REMOTE_USER");
         String ru = binder.getEnvironmentValue("REMOTE_USER");
         if (ru != null) {
            if (!ru.equals("")){ 
               trace(false, "findUser", "Selecting username " + ru + " from binder environment field REMOTE_USER");
               user = ru;
            }
         }
      }
           
      /*
       * If no user from these two shots, then try the metadata field "dUser,"
       */
          
      if ( user == null ) {
         trace(false, "findUser", "Try for username from DataBinder field dUser");
         String du = binder.getLocal("dUser");
         if (du != null) {
            if (!du.equals("")) { 
               trace(false, "findUser", "Selecting username " + du + " from binder LocalData dUser");
               user = du;
            }
         }
      }

      /*
       * If there is no user from the first three cases, try to use the UserData object
       *  m_name value from the current service. 
       */
          
      if ( user == null ) {
         trace(false, "findUser", "Try for username from UserData object");
         // Without a service object, or a UserData with a non-empty name, this last fallback adds
         // nothing.
         if (m_service != null){
            UserData ud = m_service.getUserData();
            if (ud != null ) {
               String n = ud.m_name;
               if (n != null) {
                  if (!n.equals("") ){
                     trace(false, "findUser", "Selecting username " + n + " from attached UserData object");
                     user = n;
                  }
               }
            }
         }
      }       

      /*
       * If we found a user value save it.
       */
          
      if (user != null)
      {
         props.put("comp_username", user);
      }      
   }
      
   /*
    * If there is no status field or it's null, blank or "-", then set comp_validRef to "1".
    */
      
   protected void findValidRef(DataBinder binder, Properties props)
   {
      trace(false, "findValidRef", "Checking Service Status");
      // The status is read from props, not from the binder, so "-" here usually comes from
      // getLocalAllowMissing on a missing StatusCode; any other status, including "0", leaves
      // comp_validRef unset.
      String sts = (String)props.get("sc_scs_status");
      if (sts == null || sts.equals("") || sts.equals("-"))
      {
         trace(false, "findValidRef", "Found NULL Service Status - setting comp_validRef = 1");
         props.put("comp_validRef", "1");
      }          
   }
      
   /*
    * Use the extractedInfo FieldMap. For each entry in it, grab the value listed in dataLocation 
    * and dataFieldName, and save it under accessLogColumnName.
    */
      
   protected void mapExtendedFields(SctServiceExtraInfo xi, DataBinder binder, Properties props)
   {
      trace(false, "mapExtendedFields", "Testing for Extended FieldMap");
          
      // Columns are read by position: 0 is the binder field name, 1 its location, and 2 the target
      // log column.
      DataResultSet drsFM = xi.m_drsFieldMap;
      if (drsFM == null)
      {
         trace(false, "mapExtendedFields", "No Extended FieldMap found");
         return;
      }
      
      /*
       * If we found an Extended FieldMap, use it to pick up any additional 
       * data we need.
       */
      
      for (drsFM.first(); drsFM.isRowPresent(); drsFM.next())
      {
         String dataFieldName = drsFM.getStringValue(0);
         String dataLocation  = drsFM.getStringValue(1);
         String accessLogColumnName = drsFM.getStringValue(2);

         trace(false, "mapExtendedFields", "Mapping Binder field " + dataFieldName + " from " + dataLocation + " to column " + accessLogColumnName);

         String val = "";
         // LocalData and Environment lookups never return null because they fall back to "-"; only
         // a missing BinderResultSet gives null.
         if (dataLocation.equals( "LocalData" ))
         {
            val = getLocalAllowMissing(binder, dataFieldName );
         }
         else if (dataLocation.equals( "Environment" ))
         {
            val = getEnvAllowMissing(binder, dataFieldName );
         }
         else if (dataLocation.equals( "BinderResultSet" ))
         {
            val = getSerializedResultSet(binder, dataFieldName);
         }
         else 
         {
            // Rows with an unrecognised location are skipped, and the loop goes on with the next
            // row.
            trace(false, "mapExtendedFields", "Unknown dataLocation " + dataLocation);
            continue;
         }
         
         if (val != null)
         {
            trace(false, "mapExtendedFields", "Saving value " + val + " to column " + accessLogColumnName);
            props.put(accessLogColumnName, val);
         }
         else
         {
            trace(false, "mapExtendedFields", "No value found for dataFieldName " + dataFieldName);
         }
      }
   }
      
   protected String getSerializedResultSet(DataBinder binder, String rsName)
   {
      StringBuffer sbResult = new StringBuffer();

      // Every value of every row is joined with commas in row order, so row boundaries are lost;
      // two rows "a","b" and "c","d" give "a,b,c,d". An existing result set with no rows gives
      // "-".
      ResultSet rs = binder.getResultSet(rsName);
      if (rs == null) {
         return null;
      }

      int rc = rs.getNumFields();
      for (rs.first(); rs.isRowPresent(); rs.next()) {
         for (int idx=0; idx<rc; idx++) {
            String val = rs.getStringValue(idx);
            if (sbResult.length() > 0) {
               sbResult.append( "," );
            }
            sbResult.append( val );
         }
      }
      if (sbResult.length() > 0)
      {
         return sbResult.toString();
      }
      return "-";
   }

   /**
    * Turns a null or empty environment value into "-" so that log columns are never blank.
    */
   protected String getEnvAllowMissing(DataBinder binder, String key)
   {
      String val = binder.getEnvironmentValue( key );
      if (val == null || val.length() == 0)
      {
         val = "-";
      }
      return val;
   }

   /**
    * Same "-" fallback as getEnvAllowMissing, but applied to binder local data.
    */
   protected String getLocalAllowMissing(DataBinder binder, String key)
   {
      String val = binder.getLocal( key );
      if (val == null || val.length() == 0)
      {
         val = "-";
      }
      return val;
   }

   protected String replaceSpaces(String data)
   {
      // Passing null would throw NullPointerException from the StringBuffer constructor; callers
      // here pass only AllowMissing results, which are never null.
      StringBuffer buf = new StringBuffer(data);
      for(int idx=0; idx<buf.length( ); idx++)
      {
         if (buf.charAt( idx ) == ' ')
         {
            buf.setCharAt( idx, '+' );
         }
      }
      return buf.toString();
   }

   /*
    * This function allows for the automatic collection and display 
    * of version information.
    */

   public static Object idcVersionInfo(Object arg) 
   {
      // Returns a fixed key=value string whatever arg is.
      return 
         "releaseInfo=dev," + 
         "releaseRevision=$Rev: 81516 $";
   }
   
   protected void trace(boolean force, String caller, String msg)
   {
      // getClass gives the runtime class, so a subclass's name appears in the origin; for example
      // doFilter traces "pelravia.server.PelraViaDocHistoryFilter.doFilter( ) - msg".
      String origin = getClass().getName() + "." + caller + "( )";
      String fullMsg = origin + " - " + msg;
      Report.trace("pelravia", fullMsg, null);

      // Every call in this class passes false, so output goes only to the "pelravia" trace
      // section.
      if (force) {
         System.out.println(fullMsg);
      }
   }

   /**
    * Shorthand for a trace that is never forced to standard output.
    */
   protected void trace(String caller, String msg)
   {
      this.trace(false, caller, msg);
   }


   /**
    * Writes the binder and then its environment to one .hda file in the component log path under
    * DEBUG_BINDERDUMP; the file is named from the service, the filter name and DataBinder's next
    * file counter, for example "GET_FILE_postDocHistoryInfo_12.hda".
    */
   protected void dumpBinder(DataBinder binder, ExecutionContext cxt, String filter)  throws DataException, ServiceException
   {
      /*
       * Constants
       */

      final String EOL = "\n";

      /*
       * Dump binder if enabled.
       */

      String enabled = SharedObjects.getEnvironmentValue( 
         SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED);

      trace(false, "dumpBinder", "Found " + SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED + " = " + enabled);

      // Any value other than "true" in some letter case, including unset, skips the dump entirely.
      if (enabled == null || !(enabled.equalsIgnoreCase("true")))
      {
         return;
      }

      if (binder == null)
      {
         trace(false, "dumpBinder", "NULL binder");
         return;
      }

      trace(false, "dumpBinder", "Sequence = " + binder.getLocal( SCT_SERVICE_SEQUENCE_KEY ));

      /*
       * Generate the name of the output file before pulling innards of binder
       */

      String svc = binder.getLocal( SCT_PROP_SERVICE );
      // The controlling object's class name is used only in the trace message, not in the file
      // name.
      Object o = cxt.getControllingObject();
      String co_name;
      if (o != null) {
         java.lang.Class c = o.getClass();
         co_name = c.getName();
         trace(false, "dumpBinder", "ControllingObject " + co_name);
      } else {
         co_name = "NULL";
         trace(false, "dumpBinder", "NULL ControllingObject???");
      }

      String binderDump = svc  + "_" + filter + "_" + DataBinder.getNextFileCounter() + ".hda";

      // The directory path ends with a separator char.
      String dir = FileUtils.fileSlashes(SctConfigInfo.getComponentLogPath() + File.separator + "DEBUG_BINDERDUMP" + File.separator );

      trace(false, "dumpBinder", "For IdcService " + svc + "; Controlled by " + co_name + " - Dumping binder to " + binderDump + " in directory " + dir);

      // The directory is created if needed before serializing, since the file is written there
      // directly.
      FileUtils.checkOrCreateDirectory(dir, 255 );

      // The serialized binder is written first; the environment listing below is then appended to
      // the same file.
      ResourceUtils.serializeDataBinder(dir, binderDump, binder, true, false );

      // Dump the environment.
      FileOutputStream fos = null;
      try
      {
         // Append mode, so the environment goes after the serialized binder instead of replacing
         // it.
         fos = new FileOutputStream(dir + binderDump, true  );
         OutputStreamWriter osw = new OutputStreamWriter( fos );

         Enumeration envKeys = binder.getEnvironment().keys();

         osw.write("Dumping Binder Environment ..." + EOL );
         osw.write("============================" + EOL );
         // Keys are listed in the order the environment's keys() enumeration gives them, one "key
         // = value" per line.
         while (envKeys.hasMoreElements())
         {
            String k = (String)(envKeys.nextElement());
            osw.write(k + " = " + binder.getEnvironmentValue( k ) + EOL );
         }
         osw.write("=======================" + EOL );
         osw.write("End of Binder Environment" + EOL );
         osw.write(EOL);
         osw.flush( );
         osw.close();
      }
      catch (Exception ex)
      {
         // Failures while writing the environment are traced only, so a failed dump never stops
         // the logging path.
         trace(false, "dumpBinder", "Unexpected Exception " + ex + " writing to binder dump file " + dir + binderDump);
         // Continue
      }
      finally
      {
         FileUtils.closeObject( fos );
      }
   }

} // PelraViaDocHistoryFilter
