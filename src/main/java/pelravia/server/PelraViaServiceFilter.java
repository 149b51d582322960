/*
 * Collects request, user and document details from a concluded service's binder into one flat
 * property set and hands it to SctTableWriter as a single service event. doLogOutput drives the
 * work. It first checks the sequence numbers, the service name and whether SctServiceFilter lists
 * the service. It then gathers the standard fields through the missing-value helpers, and
 * findReference, findUser, findValidRef and mapExtendedFields refine or add fields in that order.
 * The written event's sequence key is stored back on the binder, so a later call on the same
 * binder returns before writing again, and dumpBinder can write the binder to a debug file before
 * that check.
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

/** Service filter base that assembles event data for a concluded
 * Service and writes it out as a service event via SctTableWriter.
 */
public class PelraViaServiceFilter implements FilterImplementor
{
    /* Fall back service alias */
    protected static final String SCT_SVCE_LOG_EVENT      = "SCT_LOG_EVENT";

    /* Property that indicates the service name */
    protected static final String SCT_PROP_SERVICE    = "IdcService";

    /* Property that indicates the actual service if SvcName = SCT_LOG_EVENT */
    protected static final String SCT_PROP_API_SERVICE    = "SctIdcService";

    /* Locators for the current SCT sequence number for a page flow */
    protected static final String SCT_SERVICE_SEQUENCE_KEY  = "SctSequence";

    /* Key under which the sequence key of the written event is tagged on the binder */
    protected static final String SCT_EVENT_SEQUENCE_KEY    = "SctEventSequenceKey";

    /* Indicator to tell the Controlled Service not to log this call */
    protected static final String SCT_DISCARD_SVC_LOG_ENTRY_KEY    = "SctDiscardServiceLogEntry";

    /** Member variable/pointer to Service object for which this filter is installed */
    protected Service m_service = null;


    /** Default filter entry point; does nothing and lets processing continue.
     */

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
     throws DataException, ServiceException {
        // Returns CONTINUE so the service keeps running; nothing in this method calls doLogOutput,
        // which has to be invoked on its own.
        return CONTINUE;
    }

    /** The actual output sequence that occurs once a Service is
     * concluded.
     */
    protected void doLogOutput(DataBinder binder, ExecutionContext cxt, String filter) throws ServiceException {
        trace(false,"doLogOutput","Function Entry for Service = "+binder.getLocal(SCT_PROP_SERVICE)+"; Service Sequence = "+binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)+"; Event Sequence = "+binder.getLocal(SCT_EVENT_SEQUENCE_KEY));

        // Both sequence values are copied into the event further down, so a call that lacks either
        // one writes nothing at all.
        String seq = binder.getLocal(SCT_SERVICE_SEQUENCE_KEY);
        String parentSeq = binder.getLocal("SctParentSequence");

        if ((seq==null)||(parentSeq==null)){
            trace(false,"doLogOutput","PREMATURE EXIT - No SCT sequence number for service "+binder.getLocal(SCT_PROP_SERVICE));
            return;
        }

        String svcName = binder.getLocal(SCT_PROP_SERVICE);
        if ((svcName==null)||(svcName.length()==0)){
            trace(false,"doLogOutput","PREMATURE EXIT - No "+SCT_PROP_SERVICE+" value for service "+binder.getLocal(SCT_PROP_SERVICE));
            return;
        }

        trace(false,"doLogOutput","Found Service Name "+svcName);

        // Calls to SCT_LOG_SERVICE are never logged as events themselves.
        if (svcName.equals("SCT_LOG_SERVICE")){
            trace(false,"doLogOutput","Disregard special SCT logging service service "+svcName);
            return;
        }

        // The dump runs on every call that gets this far, including repeat calls that the key
        // check below ends early. A DataException from the dump is only traced, but a
        // ServiceException from it still propagates out of this method.
        try {
            dumpBinder(binder, cxt, filter);
        } catch (DataException de) {
            trace(false,"doLogOutput","Unexpected DataException "+de+" returned from dumpBinder( )");
        }

        // A non-empty key means an earlier call already wrote this binder's event, since the last
        // step below stores it. Returning here keeps one binder from producing two events.
        String seqKey = binder.getLocal(SCT_EVENT_SEQUENCE_KEY);
        if ((seqKey != null) && (seqKey.length() != 0)){
            trace(false,"doLogOutput","Found pre-existing sequence key "+seqKey);
            return;
        }

        // Only services that have extra info are logged. xi also supplies the fallback calling
        // product, event type and reference, and the field map used by mapExtendedFields.
        SctServiceExtraInfo xi = SctServiceFilter.getServiceInfo(svcName);
        if (xi==null){
            trace(false,"doLogOutput","Service "+svcName+" not in qualified list");
            return;
        }

        trace(false,"doLogOutput","Checking for substitute service");
        // For the generic SCT_LOG_EVENT service, the real name is read from SctIdcService. If that
        // name has its own extra info, both svcName and xi switch to it; otherwise the event is
        // logged under SCT_LOG_EVENT with that service's info.
        if (svcName.equals(SCT_SVCE_LOG_EVENT)){
            // Means that we have a subsitute service ...
            String realName = binder.getLocal(SCT_PROP_API_SERVICE);
            trace(false,"doLogOutput","Found substitution service "+realName);

            SctServiceExtraInfo seix = SctServiceFilter.getServiceInfo(realName);
            if (seix != null){
                trace(false,"doLogOutput","Found ExtraInfo for substitution service "+realName);
                svcName = realName;
                xi = seix;
            }
            else {
                trace(false,"doLogOutput","No ExtraInfo for substitution service "+realName);
            }
        }

        // The calendar is captured after all the early exits and before field collection, and it
        // later supplies the event time.
        GregorianCalendar rightNow = new GregorianCalendar( );
        Properties props = new Properties( );

        trace(false,"doLogOutput","Collecting standard fields for Service = "+binder.getLocal(SCT_PROP_SERVICE)+"; Service Sequence = "+binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)+"; Event Sequence = "+binder.getLocal(SCT_EVENT_SEQUENCE_KEY));

        props.put(SCT_SERVICE_SEQUENCE_KEY, seq);
        props.put("SctParentSequence", parentSeq);

        // Environment and local values go through the AllowMissing helpers, so absent or empty
        // values become "-" rather than null, which Properties.put would reject with a
        // NullPointerException.
        props.put("c_ip", getEnvAllowMissing(binder,"REMOTE_ADDR"));
        props.put("cs_username", getLocalAllowMissing(binder,"dUser"));

        props.put("cs_method", getEnvAllowMissing(binder,"REQUEST_METHOD"));
        props.put("cs_uriStem", getEnvAllowMissing(binder,"HTTP_CGIPATHROOT"));
        props.put("cs_uriQuery", getEnvAllowMissing(binder,"QUERY_STRING"));
        props.put("cs_host", getEnvAllowMissing(binder,"SERVER_NAME"));

        // getEnvAllowMissing never returns null, so replaceSpaces always gets a string, and spaces
        // become plus signs before the prefix test. With simplification on, which is the default,
        // "Mozilla/5.0 (X11)" and a missing agent "-" both become "browser", while "Java; x"
        // becomes "Java;+x" and is kept.
        String ua = replaceSpaces(getEnvAllowMissing(binder,"HTTP_USER_AGENT"));
        boolean simple_ua = SharedObjects.getEnvValueAsBoolean("SctSimplifyUserAgent",true);
        if (simple_ua){
            trace(false,"doLogOutput","Found Simplify User Agent enabled for ua = "+ua);
            if ((ua == null) || (!ua.startsWith("Java;"))){
                ua = "browser";
            }
        }

        props.put("cs_userAgent", ua);
        props.put("cs_cookie", replaceSpaces(getEnvAllowMissing(binder,"HTTP_COOKIE")));
        props.put("cs_referer", getEnvAllowMissing(binder,"HTTP_REFERER"));

        props.put("sc_scs_dID", getLocalAllowMissing(binder,"dID"));

        // cxt must be a Service, or this cast throws ClassCastException. When the service carries
        // user data, its dName wins over the binder's dUser for sc_scs_dUser.
        UserData ud = ((Service) cxt).getUserData( );
        if (ud != null){
            trace(false,"doLogOutput","Got live UserData with dName = "+ud.getProperty("dName"));
            props.put("sc_scs_dUser", ud.getProperty("dName"));
        }
        else {
            props.put("sc_scs_dUser", getLocalAllowMissing(binder,"dUser"));
        }

        props.put("sc_scs_dDocName", getLocalAllowMissing(binder,"dDocName"));
        props.put("sc_scs_idcService", svcName);
        props.put("sc_scs_status", getLocalAllowMissing(binder,"StatusCode"));

        // The message is added only when present and non-empty, so sc_scs_serviceMsg can be absent
        // from the event, unlike the fields that fall back to "-".
        String stsMsg = binder.getLocal("StatusMessage");
        if ((stsMsg != null) && (stsMsg.length() != 0)){
            String locMsg = LocaleResources.localizeMessage(stsMsg,null);
            trace(false,"doLogOutput","Localized StatusMessage from "+stsMsg+" to "+locMsg);
            props.put("sc_scs_serviceMsg", locMsg);
        }

        trace(false,"doLogOutput","Collecting special/custom fields for Service = "+binder.getLocal(SCT_PROP_SERVICE)+"; Service Sequence = "+binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)+"; Event Sequence = "+binder.getLocal(SCT_EVENT_SEQUENCE_KEY));

        // Get the CallingProduct/EventType/Reference trio ...
        props.put("sc_scs_callingProduct", takeBestOf(binder,"sctCallingProduct",xi.m_callingProduct));
        // For each of the three fields, a non-empty binder value (sctCallingProduct, sctEventType,
        // sctReference) overrides the default configured in the service's extra info.
        props.put("sc_scs_eventType", takeBestOf(binder,"sctEventType",xi.m_eventType));
        props.put("sc_scs_reference", takeBestOf(binder,"sctReference",xi.m_reference));

        // Order matters here. findReference may replace the reference just set, findUser adds
        // comp_username, and findValidRef reads the status stored above. mapExtendedFields runs
        // last, so a mapped column with the same name as an earlier field overwrites it.
        trace(false,"doLogOutput","Calling findReference for Service "+svcName);

        // Add the remaining values that are derivable from event data fields or are fixed ...
        findReference(props);

        trace(false,"doLogOutput","Calling findUser for Service "+svcName);
        findUser(binder,props);

        trace(false,"doLogOutput","Calling findValidRef for Service "+svcName);
        findValidRef(binder,props);

        trace(false,"doLogOutput","Checking for expanded API support for Service "+svcName);
        mapExtendedFields(xi, binder, props);

        // Setup the timestamp GMT if required
        Date d = rightNow.getTime();
        // When SctUseGMT is set, the local offset is subtracted from the time. For example, a raw
        // offset of -18000000 during daylight time becomes -14400000, and subtracting that moves
        // the time four hours later.
        if (SctConfigInfo.getConfigValBool("SctUseGMT")){
            trace(false,"doLogOutput","Compute GMT timestamp for Service "+svcName);

            TimeZone z = rightNow.getTimeZone();
            int gmtOffset = z.getRawOffset();
            if (z.inDaylightTime(rightNow.getTime(  )) && z.useDaylightTime()){
                // One hour in milliseconds
                gmtOffset += 3600000;
            }

            d.setTime(d.getTime() - gmtOffset);
        }

        // The shifted Date is put back into rightNow because the writer receives the calendar;
        // without GMT this sets the same time again.
        rightNow.setTime(d);

        try {
            trace(false,"doLogOutput","Calling writeServiceEvent for Service = "+binder.getLocal(SCT_PROP_SERVICE)+"; Service Sequence = "+binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)+"; Event Sequence = "+binder.getLocal(SCT_EVENT_SEQUENCE_KEY));
            // Any exception from the writer is traced and does not propagate, and seqKey then
            // keeps the value read before the write.
            seqKey = SctTableWriter.writeServiceEvent("S", props, rightNow);
        }
        catch (Exception e){
            trace(false,"doLogOutput","Unexpected Exception "+e);
        }

        trace(false,"doLogOutput","Output complete - tagging event binder with seqKey "+seqKey);
        // Tagging the binder is what makes a later call on the same binder stop at the
        // pre-existing key check.
        binder.putLocal(SCT_EVENT_SEQUENCE_KEY, seqKey);
    }

    /** Helper to check if a value has come from binder, or from config defaults */
    protected String takeBestOf(DataBinder binder, String propName, String secondChoice){
        // An empty binder value counts as missing. For example, sctEventType="" falls back to the
        // configured event type.
        String val = binder.getLocal(propName);
        if ((val == null) || (val.length() == 0)){
            val = secondChoice;
        }
        return val;
    }

    /** The Reference property gives some indication of how this content
     * was accessed. Dynamic pages (.jsp, .hcs*) are left alone; otherwise
     * the following values are generated:
     *  "native" - accessed via GET_FILE or COLLECTION_GET_FILE service
     *  "sdc_url" - accessed via GET_DYNAMIC_CONVERSION or
     *              GET_EXTERNAL_DYNAMIC_CONVERSION service
     */
    protected void findReference(Properties props){
        // A stem ending in ".jsp" counts as a dynamic page, and so does one whose first ".hcs"
        // starts five characters from the end, as in "page.hcsp" (length 9, index 4). Either keeps
        // the reference it already has.
        String stem = props.getProperty("cs_uriStem");

        if ((stem != null) && 
            ((stem.endsWith(".jsp"))||((stem.length() >= 5)&&(stem.indexOf(".hcs")==stem.length()-5)))){
            trace(false,"findReference","Found isDynPage true");
            return;
        }

        Properties queryParms = null;
        String query = props.getProperty("cs_uriQuery");

        if (query != null){
            queryParms = SctStringUtils.getQueryParms(query);
        }

        String ref = null;
        String svcName = "";
        String dID = "";
        String dDocName = "";

        // Service name, dID and dDocName parsed from the query string take precedence. Each one
        // that is empty falls back to the event's own field gathered earlier.
        if (queryParms != null) {
            svcName = queryParms.getProperty("IdcService","");
            dID = queryParms.getProperty("dID","");
            dDocName = queryParms.getProperty("dDocName","");
        }

        if (svcName.length() == 0){
            svcName = props.getProperty("sc_scs_idcService","");
        }

        if (dID.length() == 0){
            dID = props.getProperty("sc_scs_dID","");
            if (dID.equals("-")){
                dID = "";
            }
        }

        if (dDocName.length() == 0){
            dDocName = props.getProperty("sc_scs_dDocName","");
            if (dDocName.equals("-")){
                dDocName = "";
            }
        }

        // For example, a query naming GET_FILE with a dDocName gives "native", and
        // GET_DYNAMIC_CONVERSION with a dID gives "sdc_url". Any other service leaves ref null.
        if ((svcName.equals("GET_FILE")) &&
            ((dID.length() != 0)||(dDocName.length() != 0))){
            // This is straight native access via GET_FILE service
            ref = "native";
            trace(false,"findReference","Selected NATIVE Svc/dID/dDocName = "+svcName+"/"+dID+"/"+dDocName);
        }
        else if ((svcName.equals("COLLECTION_GET_FILE")) &&
                 ((dID.length() != 0)||(dDocName.length() != 0))){
            // This is straight native access via COLLECTION_GET_FILE service
            ref = "native";
            trace(false,"findReference","Selected NATIVE Svc/dID/dDocName = "+svcName+"/"+dID+"/"+dDocName);
        }
        else if ((svcName.equals("GET_DYNAMIC_CONVERSION")||
                 svcName.equals("GET_EXTERNAL_DYNAMIC_CONVERSION")) &&
                 ((dID.length() != 0)||(dDocName.length() != 0))){
            // This is Dynamic Converted file access
            ref = "sdc_url";
            trace(false,"findReference","Selected SDC_URL Svc/dID/dDocName = "+svcName+"/"+dID+"/"+dDocName);
        }

        // Only a chosen ref replaces sc_scs_reference; otherwise the value picked by takeBestOf
        // stays.
        if (ref != null ){
            props.put("sc_scs_reference", ref);
        }
    }

    /** Try to get the best userID available ...
     */
    protected void findUser(DataBinder binder, Properties props){
        /** Preference order is: HTTP_INTERNETUSER, REMOTE_USER, dUser,
         * then the UserData attached to the Service.
         */

        String user = null;

        // Use HTTP_INTERNETUSER if passed in DataBinder

        trace(false,"findUser","Try for username from binder environment field HTTP_INTERNETUSER");

        // Each later source is tried only while user is still null, and empty strings count as
        // missing. If no source gives a name, comp_username is left out of the event.
        String hiu = binder.getEnvironmentValue("HTTP_INTERNETUSER");
        if ((hiu != null) && (!hiu.equals(""))){
            trace(false,"findUser","Selecting username "+hiu+" from binder LocalData HTTP_INTERNETUSER");
            user = hiu;
        }

        // Try to find who was passed in via REMOTE_USER environment
        // variable in DataBinder...

        if (user == null){
            trace(false,"findUser","Try for username from DataBinder field REMOTE_USER");

            String ru = binder.getEnvironmentValue("REMOTE_USER");
            if ((ru != null) && (!ru.equals(""))){
                trace(false,"findUser","Selecting username "+ru+" from binder environment field REMOTE_USER");
                user = ru;
            }
        }

        // Try to find who was passed in via dUser LocalData field in DataBinder...

        if (user == null){
            trace(false,"findUser","Try for username from DataBinder field dUser");
            String du = binder.getLocal("dUser");
            if ((du != null) && (!du.equals(""))){
                trace(false,"findUser","Selecting username "+du+" from binder LocalData dUser");
                user = du;
            }
        }

        // Finally try to get who is logged on from the UserData object
        // attached to the Service, if any

        if (user == null){
            trace(false,"findUser","Try for username from UserData object");
            // The last source needs m_service to be set; when it is null, this step is skipped.
            if (m_service != null){
                UserData ud = m_service.getUserData(  );
                if (ud != null){
                    String n = ud.m_name;
                    if ((n != null)&&(!n.equals(""))){
                        trace(false,"findUser","Selecting username "+n+" from attached UserData object");
                        user = n;
                    }
                }
            }
        }

        if (user != null){
            props.put("comp_username", user);
        }
    }

    /** Sets comp_validRef to 1 when no service status was recorded.
     */
    protected void findValidRef(DataBinder binder, Properties props){
        trace(false,"findValidRef","Checking Service Status");

        // "-" is what getLocalAllowMissing stores for a missing StatusCode, so a status absent
        // from the binder sets comp_validRef to "1". Any real status, such as "-1", leaves the
        // field unset.
        String sts = (String) props.get("sc_scs_status");
        if ((sts == null)||(sts.equals(""))||(sts.equals("-"))){
            trace(false,"findValidRef","Found NULL Service Status - setting comp_validRef = 1");
            props.put("comp_validRef", "1");
        }
    }

    /** Adds extra output fields for a service, as described by the
     * field map of its extra info. Each map row names a binder field,
     * where to read it from (LocalData, Environment or BinderResultSet)
     * and the column it is written to.
     */
    protected void mapExtendedFields(SctServiceExtraInfo xi, 
        DataBinder binder, Properties props){
        trace(false,"mapExtendedFields","Testing for Extended FieldMap");

        DataResultSet drsFM = xi.m_drsFieldMap;
        if (drsFM == null){
            trace(false,"mapExtendedFields","No Extended FieldMap found");
            return;
        }

        // Map columns are read by position: 0 is the binder field name, 1 is its location, 2 is
        // the output column. first() resets the cursor, which each pass leaves past the last row.
        drsFM.first();
        while (drsFM.isRowPresent()){
            String dataFieldName = drsFM.getStringValue(0);
            String dataLocation = drsFM.getStringValue(1);
            String accessLogColumnName = drsFM.getStringValue(2);

            trace(false,"mapExtendedFields","Mapping Binder field "+dataFieldName+" from "+dataLocation+" to column "+accessLogColumnName);

            String val = "";
            if (dataLocation.equals("LocalData")) {
                val = getLocalAllowMissing(binder, dataFieldName);
            }
            else if (dataLocation.equals("Environment")){
                val = getEnvAllowMissing(binder, dataFieldName);
            }
            else if (dataLocation.equals("BinderResultSet")) {
                val = getSerializedResultSet(binder,dataFieldName);
            }
            else {
                // A row with an unknown location must advance the cursor before continue, or the
                // loop would read the same row forever.
                trace(false,"mapExtendedFields","Unknown dataLocation "+dataLocation);
                drsFM.next(  );
                continue;
            }

            // Only the BinderResultSet case can yield null, when the named result set is missing;
            // the other two helpers give "-".
            if (val != null){
                trace(false,"mapExtendedFields","Saving value "+val+" to column "+accessLogColumnName);
                props.put(accessLogColumnName, val);
            }
            else {
                trace(false,"mapExtendedFields","No value found for dataFieldName "+dataFieldName);
            }

            drsFM.next(  );
        }
    }

    /** This is used to express a multi-row resultSet in the form of a
     * comma-delimited list.
     *
     */
    protected String getSerializedResultSet(DataBinder binder, String rsName) {
        StringBuffer sbResult = new StringBuffer();

        // A missing result set gives null and an empty one gives "-". Rows (a,b) and (c,d) give
        // "a,b,c,d", with nothing marking where one row ends.
        ResultSet rs = binder.getResultSet(rsName);
        if (rs == null){
            return null;
        }

        int rc = rs.getNumFields( );

        rs.first();
        while (rs.isRowPresent()) {

            for (int idx = 0; idx < rc; idx++){
                String val = rs.getStringValue(idx);

                if (sbResult.length() > 0){
                    sbResult.append(",");
                }

                sbResult.append(val);
            }

            rs.next();
        }

        if (sbResult.length() > 0){
            return sbResult.toString();
        }

        return "-";
    }

    /** Helper routine that reads a value from the Environment and
     * leaves "-" string if can't find anything for destination of
     * ACCESS_LOG entry.
     *
     */
    protected String getEnvAllowMissing(DataBinder binder, String key){
        // "-" is the placeholder for missing values throughout the event, so no field written
        // through this helper is null or empty.
        String val = binder.getEnvironmentValue(key);
        if ((val == null) || (val.length() == 0)){
            val = "-";
        }

        return val;
    }

    protected String getLocalAllowMissing(DataBinder binder, String key){
        // Same rule as getEnvAllowMissing, applied to LocalData: null or empty becomes "-".
        String val = binder.getLocal(key);
        if ((val == null) || (val.length() == 0)){
            val = "-";
        }

        return val;
    }

    /** Helper that replaces spaces by plus signs.
     */
    protected String replaceSpaces(String data){
        // data must be non-null, since a StringBuffer cannot be built from null. For example,
        // "Mozilla 5.0" becomes "Mozilla+5.0".
        StringBuffer buf = new StringBuffer(data); 

        for (int idx = 0; idx < buf.length(); idx++){
            if (buf.charAt(idx) == ' '){
                buf.setCharAt(idx,'+');
            }
        }

        return buf.toString(  );
    }

    /** Returns version info. */
    public static Object idcVersionInfo(Object arg) {
        String versionDisplayString = null;
        versionDisplayString = "releaseInfo=dev,releaseRevision=$Rev: 96042 $";

        return versionDisplayString;
    }

    /** Module spec. trace routine - traces to the pelravia section ...
     */
    protected void trace(boolean force, String caller, String msg){
        // Messages go to the pelravia trace section, prefixed with the runtime class and
        // method, so a subclass shows its own name. force also echoes the message to standard
        // output; every call in this class passes false.
        String origin = this.getClass(  ).getName( ) + "." + caller + "( )";
        String fullMsg = origin + " - " + msg;
        Report.trace("pelravia",fullMsg,null);
        if (force){
            System.out.println(fullMsg);
        }
    }

    /** Overload of trace for routine that doesn't force output ...
     */
    protected void trace(String caller, String msg){
        // Same as calling trace with force false.
        trace(false,caller,msg);
    }

    /** Debug method to dump the current binder to a file for analysis ...
     */
    protected void dumpBinder(DataBinder binder, ExecutionContext cxt, String filter) throws DataException,ServiceException {

        String EOL = "\n";

        // Does nothing unless SctDebugServiceBinderDumpEnabled is set, so the file work below is
        // skipped by default.
        if (!SctConfigInfo.getConfigValBool("SctDebugServiceBinderDumpEnabled")) {
            return;
        }

        if (binder != null){
            trace(false,"dumpBinder","Sequence = "+binder.getLocal(SCT_SERVICE_SEQUENCE_KEY));

            String svc = binder.getLocal(SCT_PROP_SERVICE);
            String co_name;
            // The controlling object's class name is used only in trace output.
            Object o = cxt.getControllingObject();
            if (o != null){
                Class c = o.getClass();
                co_name = c.getName();
                trace(false,"dumpBinder","ControllingObject "+co_name);
            }
            else {
                co_name = "NULL";
                trace(false,"dumpBinder","NULL ControllingObject???");
            }

            // The file name joins the service, the filter label and the binder file counter. For
            // example, service GET_FILE, filter "x" and counter 12 give "GET_FILE_x_12.hda".
            String binderDump = svc+"_"+filter+"_"+DataBinder.getNextFileCounter( )+".hda";
            String dir = FileUtils.fileSlashes(SctConfigInfo.getComponentLogPath() + "DEBUG_BINDERDUMP" + File.separator);

            trace(false,"dumpBinder","For IdcService "+svc+"; Controlled by "+co_name+" - Dumping binder to "+binderDump+" in directory "+dir);

            // The directory is checked or created before serialization writes into it.
            FileUtils.checkOrCreateDirectory(dir, 0xff);
            ResourceUtils.serializeDataBinder(dir,binderDump,binder,true,false);

            try {
                // The file is opened in append mode, so the environment listing follows the
                // serialized binder in the same file rather than replacing it. Write failures are
                // only traced.
                FileOutputStream fos = new FileOutputStream(dir+binderDump, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                Enumeration envKeys = binder.getEnvironment( ).keys();

                osw.write("Dumping Binder Environment ..." + EOL);
                osw.write("============================" + EOL);

                while (envKeys.hasMoreElements( )){
                    String k = (String) envKeys.nextElement( );
                    osw.write(k+" = "+binder.getEnvironmentValue(k) + EOL);
                }

                osw.write("=======================" + EOL);
                osw.write("End of Binder Environment" + EOL);
                osw.write(EOL);

                osw.flush( );
                osw.close( );
            }
            catch (Exception ex){
                trace(false,"dumpBinder","Unexpected Exception "+ex+" writing to binder dump file "+dir+binderDump);
            }
        }
        else {
            trace(false,"dumpBinder","NULL binder");
        }
    }
}
