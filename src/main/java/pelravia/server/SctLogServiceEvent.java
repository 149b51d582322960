/*
 * Records one content-tracking row for each qualifying service request. sctLogService filters the
 * request by the ExtraInfo that SctServiceFilter holds for the service name, assigns a service
 * sequence and a parent sequence in the binder, and hands off to doLogOutput. doLogOutput may dump
 * the binder to disk, then gathers HTTP environment values, binder LocalData, ExtraInfo defaults
 * and mapped fields into a Properties object. It passes these, with a timestamp, to
 * SctTableWriter. The binder is the shared state: SctSequence must be set before doLogOutput runs,
 * and the SctEventSequenceKey written back marks the event as logged, so a repeat call writes
 * nothing.
 */
package pelravia.server;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class SctLogServiceEvent extends Service
{

/**
 * Only writes an entry trace; it reads and changes nothing in the binder.
 */
public void sctLogEvent() throws ServiceException
  {
  trace(false, "sctLogEvent", "Function Entry");
  }

/**
 * Every early return here leaves SctSequence unset, so doLogOutput is never reached and no row is
 * written.
 */
public void sctLogService() throws ServiceException
  {
  trace(false, "sctLogService", "Logging call" +
    " for Service = "         + m_binder.getLocal("IdcService") +
    "; Service Sequence = "   + m_binder.getLocal("SctSequence") +
    "; Event Sequence = "     + m_binder.getLocal("SctEventSequenceKey"));
  if (!SctConfigInfo.isLogEnabled())
    {
    trace(false, "sctLogService", "CT Logging Disabled - exiting ...");
    return;
    }
  String svcName = m_binder.getLocal("IdcService");
  trace(false, "sctLogService", "Called for Service " + svcName);
  // Do not log services without ExtraInfo
  SctServiceExtraInfo sei = SctServiceFilter.getServiceInfo(svcName);
  if (sei == null)
    {
    trace(false, "sctLogService", "Not logging Service " + svcName);
    return;
    }
  // Do not log substitution services without ExtraInfo
  trace(false, "sctLogService", "Checking secondary name for service " + svcName);
  // A non-empty SctIdcService names a substituted service; both the requested and the substituted
  // name need ExtraInfo, otherwise the call is dropped without logging.
  String realName = m_binder.getLocal("SctIdcService");
  if (realName != null && ! realName.equals(""))
    {
    SctServiceExtraInfo seix = SctServiceFilter.getServiceInfo(realName);
    if (seix == null)
      {
      trace(false, "doFilter", "Not logging Real Service " + realName);
      return;
      }
    }
  BigInteger seq = null;
  trace(false, "sctLogService", "Calling for Service Sequence");
  try
    {
    // The number comes from the counter named SctServiceCounter; a DataException is traced and
    // rethrown as a localized ServiceException, so the call fails rather than logging a row
    // without a sequence.
    seq = SctTableWriter.getAccessLogSeq("SctServiceCounter");
    }
  catch (DataException de)
    {
    trace(false, "sctLogService", "Unexpected DataException " + de);
    String errMsg = LocaleUtils.encodeMessage("csSctErrUnexExceptionObtainingSequenceNumber", null, de);
    throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
    }
  trace(false, "sctLogService", "Assigning Service Sequence " + seq);
  m_binder.putLocal("SctSequence", "" + seq);
  String ps = m_binder.getLocal("SctParentSequence");
  // A request with no parent sequence is treated as top level and becomes its own parent, e.g.
  // sequence 120 gives SctParentSequence 120; a nested call that already carries a parent keeps
  // it.
  if (ps == null || ps.length() == 0)
    {
    trace(false, "sctLogService", "This Service is Top Level - " +
                                    "Assigning Parent Sequence " + seq);
    m_binder.putLocal("SctParentSequence", "" + seq);
    }
  doLogOutput(m_binder);
  }

/**
 * Any exception from writing the row is traced and swallowed, but a ServiceException from
 * dumpBinder leaves this method, because only DataException is caught around that call.
 */
protected void doLogOutput(DataBinder binder) throws ServiceException
  {
  trace(false, "doLogOutput", "Function Entry" +
    " for Service = "        + binder.getLocal("IdcService") +
    "; Service Sequence = "  + binder.getLocal("SctSequence") +
    "; Event Sequence = "    + binder.getLocal("SctEventSequenceKey"));
  String seq = binder.getLocal("SctSequence");
  String parentSeq = binder.getLocal("SctParentSequence");
  String seqKey;
  // Both values are set by sctLogService; without them the row would lack its keys, so the method
  // returns before dumping or writing anything.
  if (seq ==null || parentSeq == null)
    {
    trace(false, "doLogOutput", "PREMATURE EXIT - No SCT sequence number for service " + binder.getLocal("IdcService"));
    return;
    }
  String svcName = binder.getLocal("IdcService");
  if (svcName == null || svcName.length() == 0)
    {
    trace(false, "doLogOutput", "PREMATURE EXIT - No IdcService value for service " + binder.getLocal("IdcService"));
    return;
    }
  trace(false, "doLogOutput", "Found Service Name " + svcName);
  try
    {
    // The dump happens before the sequence key test, so with dumping enabled a binder is written
    // to disk even when its event was already logged.
    dumpBinder(binder);
    }
  catch (DataException de)
    {
    trace(false, "doLogOutput", "Unexpected DataException " + de + " returned from dumpBinder( )");
    }
  // Skip the event if it has already been written and tagged with a sequence key.
  seqKey = binder.getLocal("SctEventSequenceKey");
  // A non-empty key means an earlier call already wrote this binder's row; returning here keeps
  // repeated calls on the same binder from writing duplicates.
  if (seqKey != null && seqKey.length() != 0)
    {
    trace(false, "doLogOutput", "Found pre-existing sequence key " + seqKey);
    return;
    }

  SctServiceExtraInfo xi = SctServiceFilter.getServiceInfo(svcName);
  if (xi == null)
    {
    trace(false, "doLogOutput", "Service " + svcName  + " not in qualified list");
    return;
    }

  // Prefer the substitution service when it has its own ExtraInfo
  String realName = binder.getLocal("SctIdcService");
  trace(false, "doLogOutput", "Found substitution service " + realName);
  // When the SctIdcService lookup finds ExtraInfo, the substituted name and its ExtraInfo replace
  // the requested ones for the rest of the method, so the row's service name and defaults describe
  // the substituted service.
  SctServiceExtraInfo seix = SctServiceFilter.getServiceInfo(realName);
  if (seix != null)
    {
    trace(false, "doLogOutput", "Found ExtraInfo for substitution service " + realName);
    svcName = realName;
    xi = seix;
    }
  else
    {
    trace(false, "doLogOutput", "No ExtraInfo for substitution service " + realName);
    }

  // The calendar is taken before any fields are collected, so the row's time is when collection
  // started, not when it was written.
  GregorianCalendar rightNow = new GregorianCalendar();
  Properties props = new Properties();

  //-------Capture all standard HTTP fields -------

  trace(false, "doLogOutput", "Collecting standard fields"  +
    " for Service = "        + binder.getLocal("IdcService") +
    "; Service Sequence = "  + binder.getLocal("SctSequence") +
    "; Event Sequence = "    + binder.getLocal("SctEventSequenceKey"));
  props.put("SctSequence",        seq);
  props.put("SctParentSequence",  parentSeq);
  // Every environment value passes through getEnvAllowMissing, so a missing or empty one is stored
  // as "-" and each standard column always has a value.
  props.put("c_ip",         getEnvAllowMissing(binder,    "REMOTE_HOST"));
  props.put("cs_username",  getEnvAllowMissing(binder,    "HTTP_INTERNETUSER"));
  props.put("cs_method",    getEnvAllowMissing(binder,    "REQUEST_METHOD"));
  props.put("cs_uriStem",   getEnvAllowMissing(binder,    "HTTP_CGIPATHROOT"));
  props.put("cs_uriQuery",  getEnvAllowMissing(binder,    "QUERY_STRING"));
  props.put("cs_host",      getEnvAllowMissing(binder,    "SERVER_NAME"));
  // User agent and cookie have their spaces turned into '+', e.g. "a b c" becomes "a+b+c".
  props.put("cs_userAgent", replaceSpaces(getEnvAllowMissing(binder,   "HTTP_USER_AGENT")));
  props.put("cs_cookie",    replaceSpaces(getEnvAllowMissing(binder,   "HTTP_COOKIE")));
  props.put("cs_referer",   getEnvAllowMissing(binder,    "HTTP_REFERER"));

  //-------Capture useful Database fields (where present)-------
  props.put("sc_scs_dID",           getLocalAllowMissing(binder,  "dID"));
  props.put("sc_scs_dUser",         getLocalAllowMissing(binder,  "dUser"));
  props.put("sc_scs_dDocName",      getLocalAllowMissing(binder,  "dDocName"));

  //-------Capture Service and Status fields -------
  props.put("sc_scs_idcService",    svcName);
  // A missing StatusCode becomes "-", which findValidRef later reads as no status.
  props.put("sc_scs_status",        getLocalAllowMissing(binder,  "StatusCode"));
  // Localize the StatusMessage before logging it
  String stsMsg = binder.getLocal("StatusMessage");
  // Without a StatusMessage the sc_scs_serviceMsg key is left out of props rather than set to "-".
  if (stsMsg != null && stsMsg.length() != 0)
    {
    String locMsg = LocaleResources.localizeMessage(stsMsg, null);
    trace(false, "doLogOutput", "Localized StatusMessage from " + stsMsg + " to " + locMsg);
    props.put("sc_scs_serviceMsg",  locMsg);
    }

  // ---------Capture Calling Product, Event Type and Reference ------

  trace(false, "doLogOutput", "Collecting special/custom fields" +
    " for Service = "        + binder.getLocal("IdcService") +
    "; Service Sequence = "  + binder.getLocal("SctSequence") +
    "; Event Sequence = "    + binder.getLocal("SctEventSequenceKey"));
  // Each of these three values prefers a non-empty binder value and falls back to the ExtraInfo
  // default, so a request carrying sctEventType overrides xi.m_eventType.
  String callingProduct = takeBestOf(binder, "sctCallingProduct", xi.m_callingProduct);
  props.put("sc_scs_callingProduct", callingProduct);
  String eventType      = takeBestOf(binder, "sctEventType",      xi.m_eventType);
  props.put("sc_scs_eventType", eventType);
  String reference      = takeBestOf(binder, "sctReference",      xi.m_reference);
  props.put("sc_scs_reference", reference);

  // ---- Refine the reference column from the request details

  trace(false, "doLogOutput", "Calling findReference for Service " + svcName);
  // Order matters here: findReference may overwrite the sc_scs_reference just stored, and
  // mapExtendedFields runs last, so a mapped column can replace any earlier value, since
  // Properties.put keeps only the latest value per key.
  findReference(props);
  // ---- Find User - several locations are checked for this piece of info ----
  trace(false, "doLogOutput", "Calling findUser for Service " + svcName);
  findUser(binder, props);
  // Flag whether the event represents a valid reference
  trace(false, "doLogOutput", "Calling findValidRef for Service " + svcName);
  findValidRef(binder, props);
  // Pass the info to an optional Derived Input field Map
  trace(false, "doLogOutput", "Checking for expanded API support for Service " + svcName);
  mapExtendedFields(xi, binder, props);

  Date d = rightNow.getTime();
  // Convert time to GMT when configured
  if (SctConfigInfo.getConfigValBool("SctUseGMT"))
    {
    trace(false, "doLogOutput", "Compute GMT timestamp for Service " + svcName);
    TimeZone z = rightNow.getTimeZone();
    int gmtOffset = z.getRawOffset();
    if (z.inDaylightTime(rightNow.getTime()) && z.useDaylightTime())
      gmtOffset += (60 * 60 * 1000);
    d.setTime(d.getTime() - gmtOffset);
    }
  // The adjusted instant is written back into the calendar because writeServiceEvent receives the
  // calendar, not d.
  rightNow.setTime(d);

  try
    {
    trace(false, "doLogOutput", "Calling writeServiceEvent" +
      " for Service = "        + binder.getLocal("IdcService") +
      "; Service Sequence = "  + binder.getLocal("SctSequence") +
      "; Event Sequence = "    + binder.getLocal("SctEventSequenceKey"));
    // Rows are written with type "S". If writing throws, the exception is only traced, and seqKey
    // keeps the null or empty value read earlier before it is stored back into the binder.
    seqKey = SctTableWriter.writeServiceEvent("S", props, rightNow);
    }
  catch (Exception e)
    {
    trace(false, "doLogOutput", "Unexpected Exception " + e);
    }
  trace(false, "doLogOutput", "Output complete - tagging event binder with seqKey " + seqKey);
  binder.putLocal("SctEventSequenceKey", seqKey);
  }

/**
 * Returns the binder's LocalData value for propName when it is non-empty, otherwise secondChoice,
 * which may itself be null.
 */
protected String takeBestOf (DataBinder binder, String propName, String secondChoice)
  {
  String val = binder.getLocal(propName);
  if (val == null || val.length() == 0)
    {
    return secondChoice;
    }
  else
    {
    return val;
    }
  }

protected void findReference(Properties props)
  {
  /*
  This method sets the reference to "native" or "sdc_url" for file retrieval
  services that name a document, unless the "cs_uriStem" points to a dynamic page.
  */
  String stem = props.getProperty("cs_uriStem");
  // A stem ending in ".jsp", or whose first ".hcs" starts five characters from the end, such as
  // "page.hcsp", counts as a dynamic page and keeps the reference already in props.
  if (stem != null && (stem.endsWith(".jsp") || (stem.indexOf(".hcs") >= 0 && stem.indexOf(".hcs") == stem.length() - 5)))
    {
    trace(false, "findReference", "Found isDynPage true");
    return;
    }
  Properties queryParms = null;
  // Values parsed from the query string win; the sc_scs_ fields copied from the binder only fill
  // those left empty.
  String query = props.getProperty("cs_uriQuery");
  if (query != null)
    {
    queryParms = SctStringUtils.getQueryParms(query);
    }
  String ref = null;
  String svcName  = "";
  String dID      = "";
  String dDocName = "";
  if (queryParms != null)
    {
    svcName   =  queryParms.getProperty("IdcService",   "");
    dID       =  queryParms.getProperty("dID",          "");
    dDocName  =  queryParms.getProperty("dDocName",     "");
    }
  //See if we can fill in some of the blanks maybe
  if (svcName.length() == 0)
    {
    svcName = props.getProperty("sc_scs_idcService",  "");
    }
  if (dID.length() == 0)
    {
    dID = props.getProperty("sc_scs_dID",  "");
    if (dID.equals("-"))
      {
      dID = "";
      }
    }
  if (dDocName.length() == 0)
    {
    dDocName = props.getProperty("sc_scs_dDocName",  "");
    if (dDocName.equals("-"))
      {
      dDocName = "";
      }
    }
  // Example: if the query yields IdcService GET_FILE and dID 42, the reference becomes "native";
  // the same service with neither dID nor dDocName from either source matches no rule.
  if (svcName.equals("GET_FILE") && (dID.length() != 0 || dDocName.length() != 0))
    {
    ref = "native";
    trace(false, "findReference", "Selected NATIVE Svc/dID/dDocName = "
                                     + svcName + "/" + dID + "/" + dDocName);
    }
  else if (svcName.equals("COLLECTION_GET_FILE") && (dID.length() != 0 || dDocName.length() != 0))
    {
    ref = "native";
    trace(false, "findReference", "Selected NATIVE Svc/dID/dDocName = "
                                     + svcName + "/" + dID + "/" + dDocName);
    }
  else if ((svcName.equals("GET_DYNAMIC_CONVERSION") || svcName.equals("GET_EXTERNAL_DYNAMIC_CONVERSION")) && (dID.length() != 0 || dDocName.length() != 0))
    {
    ref = "sdc_url";
    trace(false, "findReference", "Selected SDC_URL Svc/dID/dDocName = "
                                     + svcName + "/" + dID + "/" + dDocName);
    }
  // When no rule matches, the reference chosen by takeBestOf stays as it was.
  if (ref != null)
    {
    props.put("sc_scs_reference", ref);
    }
  }

/**
 * The first non-empty name wins, checked as HTTP_INTERNETUSER and then REMOTE_USER from the
 * environment, then dUser from LocalData, then m_userData.m_name; when none is found,
 * comp_username is not set at all.
 */
protected void findUser(DataBinder binder, Properties props)
  {
  /*
  This method looks for the user name in the binder environment, the binder
  LocalData and the attached UserData object, in that order, and stores the
  first one found as comp_username.
  */
  String user = null;
  trace(false, "findUser", "Try for username from binder environment field HTTP_INTERNETUSER");
  String hiu = binder.getEnvironmentValue("HTTP_INTERNETUSER");
  if (hiu != null && ! hiu.equals(""))
    {
    trace(false, "findUser", "Selecting username " + hiu + " from binder LocalData HTTP_INTERNETUSER");
    user = hiu;
    }
  if (user == null)
    {
    trace(false, "findUser", "Try for username from DataBinder field REMOTE_USER");
    String ru = binder.getEnvironmentValue("REMOTE_USER");
    if (ru != null && ! ru.equals(""))
      {
      trace(false, "findUser", "Selecting username " + ru + " from binder environment field REMOTE_USER");
      user = ru;
      }
    }
  if (user == null)
    {
    trace(false, "findUser", "Try for username from DataBinder field dUser");
    String du = binder.getLocal("dUser");
    if (du != null && ! du.equals(""))
      {
      trace(false, "findUser", "Selecting username " + du + " from binder LocalData dUser");
      user = du;
      }
    }
  if (user == null)
    {
    trace(false, "findUser", "Try for username from UserData object");
    if (m_userData != null)
      {
      String n = m_userData.m_name;
      if (n != null && ! n.equals(""))
        {
        trace(false, "findUser", "Selecting username " + n + " from attached UserData object");
        user = n;
        }
      }
    }
  if (user != null)
    {
    props.put("comp_username", user);
    }
  }
  
/**
 * comp_validRef is only ever set to "1"; a missing StatusCode reaches here as "-" and sets the
 * flag, while a row with any real status has no comp_validRef key.
 */
protected void findValidRef(DataBinder binder, Properties props)
  {
  /*
  This method sets the comp_validRef flag when no service status is present.
  */
  trace (false, "findValidRef", "Checking Service Status");
  String sts = (String) props.get("sc_scs_status");
  if (sts == null || sts.equals("") || sts.equals("-"))
    {
    trace(false, "findValidRef", "Found NULL Service Status - setting comp_validRef = 1");
    props.put("comp_validRef", "1");
    }
  }
  
protected void mapExtendedFields(SctServiceExtraInfo xi, DataBinder binder, Properties props)
  {
  /*
  This method walks the optional field map from the service's ExtraInfo
  and copies each mapped binder value into the props object under the
  mapped column name.
  */
  trace(false, "mapExtendedFields", "Testing for Extended FieldMap");
  // Each field map row gives the binder field name in column 0, where to read it (LocalData,
  // Environment or BinderResultSet) in column 1, and the target column in column 2.
  DataResultSet drsFM = xi.m_drsFieldMap;
  if (drsFM == null)
    {
    trace(false, "mapExtendedFields", "No Extended FieldMap found");
    return;
    }
  drsFM.first();
  while (drsFM.isRowPresent())
    {
    String dataFieldName        = drsFM.getStringValue(0);
    String dataLocation         = drsFM.getStringValue(1);
    String accessLogColumnName  = drsFM.getStringValue(2);
    trace(false, "mapExtendedFields", "Mapping Binder field " + dataFieldName +
                                  " from " + dataLocation +
                                  " to column " + accessLogColumnName);

    String val = null;
    // LocalData and Environment lookups fall back to "-", so they are always stored; only a
    // missing result set yields null and leaves the column out.
    if (dataLocation.equals("LocalData"))
      {
      val = getLocalAllowMissing(binder, dataFieldName);
      }
    else if (dataLocation.equals("Environment"))
      {
      val = getEnvAllowMissing(binder, dataFieldName);
      }
    else if (dataLocation.equals("BinderResultSet"))
      {
      val = getSerializedResultSet(binder, dataFieldName);
      }
    else
      {
      trace(false, "mapExtendedFields", "Unknown dataLocation " + dataLocation);
      // The cursor must be advanced before continue, otherwise the loop would keep reading the
      // same row.
      drsFM.next();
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
    drsFM.next();
    }
  }

/**
 * Flattens every field of every row into one comma-separated string, e.g. two rows of two fields
 * give "a,b,c,d"; a missing result set returns null and one with no rows returns "-".
 */
protected String getSerializedResultSet(DataBinder binder, String rsName)
  {
  StringBuffer sbResult = new StringBuffer();
  ResultSet rs = binder.getResultSet(rsName);
  if (rs ==null) return null;
  int rc = rs.getNumFields();
  rs.first();
  while (rs.isRowPresent())
    {
    for (int idx = 0; idx < rc; idx++)
      {
      String val = rs.getStringValue(idx);
      // The comma is added only between values, so the result has no leading separator.
      if (sbResult.length() > 0) sbResult.append(",");
      sbResult.append(val);
      }
    rs.next();
    }
  if (sbResult.length() > 0) return sbResult.toString();
  return "-";
  }

/**
 * Null and empty are treated alike; both come back as "-", so callers never receive null from
 * here.
 */
protected String getEnvAllowMissing(DataBinder binder, String key)
  {
  String val = binder.getEnvironmentValue(key);
  if (val != null && val.length() != 0) return val;
  return "-";
  }

/**
 * Same rule as getEnvAllowMissing but reading LocalData: null or empty gives "-".
 */
protected String getLocalAllowMissing(DataBinder binder, String key)
  {
  String val = binder.getLocal(key);
  if (val != null && val.length() != 0) return val;
  return "-";
  }

  /** Replace spaces with + signs
   *
   */
protected String replaceSpaces(String data)
  {
  // Both callers here pass results of getEnvAllowMissing, which are never null, so the buffer
  // always starts from a real string.
  StringBuffer buf = new StringBuffer(data);

  for (int idx = 0; idx < buf.length(); idx++)
    {
    if (buf.charAt(idx) == ' ')
      {
      buf.setCharAt(idx, '+');
      }
    }
  return buf.toString();
  }

  /** Dump the DataBinder and its environment to a debug directory
   * when SctDebugServiceBinderDumpEnabled is true.
   *
   */
protected void dumpBinder(DataBinder binder) throws DataException, ServiceException
  {
  String EOL = "\n";

  String enabled = SharedObjects.getEnvironmentValue("SctDebugServiceBinderDumpEnabled");
  trace(false, "dumpBinder", "Found SctDebugServiceBinderDumpEnabled = " + enabled);
  // Dumping runs only when the shared environment value is "true" in any letter case; any other
  // value, or none, skips it.
  if (enabled == null || ! enabled.equalsIgnoreCase("true")) return;

  if (binder == null)
    {
    trace(false, "dumpBinder", "NULL binder");
    return;
    }

  trace(false, "dumpBinder", "Sequence = " + binder.getLocal("SctSequence"));
  // Gather info about service type (Mainly for development/debug)
  String svc = binder.getLocal("IdcService");
  Object o = m_controllingObject;
  String co_name;
  if (o != null)
    {
    Class c = o.getClass();
    co_name = c.getName();
    trace(false, "dumpBinder", "ControllingObject " + co_name);
    }
  else
    {
    co_name = "NULL";
    trace(false, "dumpBinder", "NULL ControllingObject???");
    }

  // The file name joins the service name and the binder file counter, e.g. GET_FILE_7.hda, and is
  // placed in a DEBUG_BINDERDUMP folder under the configured SctComponentDir.
  String binderDump = svc + "_" + DataBinder.getNextFileCounter() + ".hda";
  String dir = SctConfigInfo.getConfigVal("SctComponentDir") + "DEBUG_BINDERDUMP" + File.separator;
  dir = FileUtils.fileSlashes(dir);
  trace(false, "dumpBinder", "For IdcService " + svc + "; Controlled by " +
          co_name + " - Dumping binder to " + binderDump + " in directory " + dir);

  FileUtils.checkOrCreateDirectory(dir, 0x00ff);
  // Failures creating the directory or serializing the binder propagate to the caller; only the
  // environment append below is caught here.
  ResourceUtils.serializeDataBinder(dir, binderDump, binder, true, false);

  /* Add a dump of the binders environment */
  FileOutputStream fos;
  OutputStreamWriter osw;
  try
    {
    // Opening in append mode places the environment listing after the serialized binder in the
    // same file.
    fos = new FileOutputStream(dir + binderDump, true);
    osw = new OutputStreamWriter(fos);
    Enumeration envKeys =  binder.getEnvironment().keys();
    osw.write("Dumping Binder Environment ..." + EOL);
    osw.write("============================" + EOL);
    while (envKeys.hasMoreElements())
      {
      String k = (String) envKeys.nextElement();
      osw.write(k + " = " + binder.getEnvironmentValue(k) + EOL);
      }
    osw.write("=======================" + EOL);
    osw.write("End of Binder Environment" + EOL);
    osw.write(EOL);
    osw.flush();
    osw.close();
    }
  catch (Exception ex)
    {
    trace(false, "dumpBinder", "Unexpected Exception " + ex + " writing to binder dump file " + dir + binderDump);
    }
  }

  /** Returns version information for this component
   *
   */
public static Object idcVersionInfo(Object arg)
  {
  // Returns a fixed string; the argument is not used.
  return "releaseInfo=dev,releaseRevision=$Rev: 172252 $";
  }

/** Writes a message to the pelravia trace section,
   * and also to standard output when forced.
   *
   */
  protected void trace(boolean force, String caller, String msg)
  {
  // getClass() gives the runtime class, so a subclass's traces carry its own class name.
  final String origin = this.getClass().getName() + "." + caller + "( )";
  final String fullMsg = origin + " - " + msg;

  // Every message goes to the pelravia trace section; all calls in this class pass force as
  // false, so none of them also reach standard output.
  Report.trace("pelravia", fullMsg, null);

  if (force)
    {
    System.out.println(fullMsg);
    }
  }

  /** Writes a message to the trace section without forcing output.
   *
   */
  protected void trace(String caller, String msg)
  {
  // Delegates with force set to false.
  trace(false, caller, msg);
  }
}
