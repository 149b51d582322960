/*
 * Static helpers for the desktop tag properties: property name prefixes with fallbacks, a cached
 * feature check for extended user attributes, tracing gated by a request flag, resource include
 * evaluation, comma-separated settings split into lists, and a configured timeout. Values come
 * from SharedObjects environment settings. Two request binder fields, xxxTestForceLog and
 * xxxTestMode, change logging and list results for a single request.
 */
package pellaro;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.server.Service;
import zendatra.shared.Features;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PellaRoUtils
{
    
    /**
     * The three prefixes fall back to DIS, DISC and DISX when their setting is missing or empty.
     * Binder field names are appended to them, so field dID becomes DISdID.
     */
    public static String getPrefix()
    {
        String prefix = SharedObjects.getEnvironmentValue("PellaRoPrefix");
        if(prefix==null || prefix.length()==0)
            prefix="DIS";
        return prefix;
    }
    
    public static String getCustomPrefix()
    {
        String prefix = SharedObjects.getEnvironmentValue("PellaRoPrefixCustom");
        if(prefix==null || prefix.length()==0)
            prefix="DISC";
        return prefix;
    }
    
    public static String getExtendedPrefix()
    {
        String prefix = SharedObjects.getEnvironmentValue("PellaRoPrefixExtended");
        if(prefix==null || prefix.length()==0)
            prefix="DISX";
        return prefix;
    }
    
    // used to check if Extended Attributes are installed
    private static boolean s_checkedEllaVo = false;
    /**
     * The feature check runs once, on the first call, and its result is kept for the life of the
     * class.
     */
    private static boolean s_hasEllaVo = false;
    public static boolean ellaVoInstalled(){
        if(!s_checkedEllaVo) {
            s_hasEllaVo = Features.checkLevel("EllaVo","1.1.1.8");
            s_checkedEllaVo = true;
        }
        return s_hasEllaVo;
    }
    
    /**
     * Logging is on by default. A binder local xxxTestForceLog of true or false, in any letter
     * case, sets it; any other value keeps it on. With no service or no binder the default
     * applies.
     */
    static boolean xxxTestForceLog(Service service) {
        boolean xxxTraceForceLog = true;
        if(service!=null) {
            Object obj = null;
            DataBinder binder = service.getBinder();
            if(binder!=null) {
                String testForceLog = binder.getLocal("xxxTestForceLog");
                if(testForceLog!=null) {
                    if(testForceLog.compareToIgnoreCase("true")==0) {
                        xxxTraceForceLog = true;
                    } else if(testForceLog.compareToIgnoreCase("false")==0) {
                        xxxTraceForceLog = false;
                    }
                }
            }
        }
        return xxxTraceForceLog;
    }
    
    /**
     * p1 and p2 are encoded into the message with LocaleUtils before tracing under the pellaro
     * section.
     */
    public static void logInfo(Service service, String traceMessage, String p1, String p2 ) {
        if(!xxxTestForceLog( service))
            return;
       Report.trace("pellaro", LocaleUtils.encodeMessage(traceMessage,null,p1,p2), null);
    }
    
    public static void logDebug(Service service, String traceMessage) {
        // Debug output is written when verbose reporting is on, and otherwise unless the request
        // sets xxxTestForceLog to false.
        boolean traceDebug = Boolean.valueOf(Report.m_verbose);
        traceDebug |= Boolean.valueOf(xxxTestForceLog( service)); // testing
        if(!traceDebug)
            return;
       Report.debug("pellaro", traceMessage, null);
    }

    public static void dumpException(String msg, Throwable t) {
        // msg is passed as the trace section, not as message text.
        Report.trace(msg, null, t);
    }

    /**
     * Callers rely mainly on what the include leaves in the service binder. The returned text is
     * empty when evaluation fails or yields null. service must be non-null.
     */
    public static String getResourceInclude(String ri_name, Service service)
    {
        String ret = "";
        try {
            ret = service.getPageMerger().evaluateResourceInclude(ri_name);
        } catch (IOException e) {
            SystemUtils.dumpException(null, e);
        } catch (IllegalArgumentException e) {
            SystemUtils.dumpException(null, e);
        }
        if(ret==null)
            ret = "";
        
        return ret;
    }

    
    /**
     * Returns the comma separated environment value as a list, or the default if it is not set.
     * 
     * @param fieldsEnvName
     * @param defaultIfNull
     * @param service
     * @return
     */
    public static List getDTEnvValueAsList(String fieldsEnvName, 
        String defaultIfNull, Service service)
    {
        // extra system prop for test purpose only
        String xxxTestMode = null;
        // service must be non-null, since its binder is read unconditionally.
        DataBinder binder = service.getBinder();
        if(binder!=null) {
            xxxTestMode = binder.getLocal("xxxTestMode");
        }
        if(xxxTestMode!=null && xxxTestMode.length()!=0){
            logInfo(service,"Test mode is: " + xxxTestMode, "", "");
            // Test mode alt1 replaces the PellaRoFields list with dID and cgiUrl, whatever is
            // configured.
            if(xxxTestMode.compareToIgnoreCase("alt1")==0 && fieldsEnvName.equals("PellaRoFields"))   {
                List fl = new java.util.ArrayList();
                fl.add("dID");
                fl.add("cgiUrl");
                return fl;
            }
        }
        
        // A set but empty setting is used as is rather than falling back to the default. Null is
        // returned only when both the setting and the default are null, and callers then add
        // nothing.
        String envVal = SharedObjects.getEnvironmentValue(fieldsEnvName);
        if(envVal==null)
            envVal=defaultIfNull;
        
        ArrayList<String> names = null;
        if(envVal!=null) {
            names = new java.util.ArrayList<String>();
            StringUtils.appendListFromSequence(names, envVal, 0, envVal.length(),
                ',', '^', 32);
        }
        return names;
    }
    
    // default to be used
    static int DEFAULT_TIMEOUT = 2 * 60 * 1000;
    
    /**
     * PellaRoTimeout overrides the default of 2 * 60 * 1000, that is 120000.
     */
    public static int getTimeout(){
        return SharedObjects.getEnvironmentInt("PellaRoTimeout", DEFAULT_TIMEOUT);
    }
    
}
