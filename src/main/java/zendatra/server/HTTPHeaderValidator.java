/*
 * Loads the header-validation settings once and then checks the conditional and range HTTP request
 * headers (If-Match, If-None-Match, Range) for the services configured to need them. init fills
 * the static maps from the EarlyHeaderValidation, DefaultHeaderValidation and
 * DefaultHeaderFieldValue tables, and every other entry point does nothing until it has finished.
 * earlyHeaderValidation caches the service's header list, validateHeader runs each check once per
 * service, and the checks set the response status line, the skip-actions and header-only condition
 * vars, and the Content-Range and ETag headers. ETags are built from binder metadata in the sorted
 * field order of m_ETagFieldMap, prefixed with a version tag and uuencoded; parseETag reverses
 * this, including a pattern-and-position recovery for version 1 tags.
 */
package zendatra.server;

import zendatra.common.CommonDataConversion;
import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.serialize.HttpProtocolUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * All state is static, filled by init and then only read by the per-request methods.
 */
public class HTTPHeaderValidator {
  /**
   * Field name to default value from the DefaultHeaderFieldValue table; createETagMap uses it when
   * the binder has no usable value for a field.
   */
  public static Map<String, String> m_ETagFieldValues = null;
  /**
   * Field name to qualifier (null when none), inserted in sorted name order, so its iteration
   * order fixes both the value order in createETag and the position-to-field mapping when parsing
   * version 2 tags.
   */
  public static LinkedHashMap<String, String> m_ETagFieldMap = null;
  /**
   * Service name to the list of header check names ("ifNoneMatch", "ifMatch", "range") read from
   * the EarlyHeaderValidation table.
   */
  public static HashMap m_EarlyValidationMap = null;
  /**
   * Set only as the last step of init; while false, every validation method returns its pass or
   * null result without looking at the request.
   */
  public static boolean m_isInitialized = false;

  /**
   * Written into the "[ev2]" prefix of every generated ETag; parseETag treats tags without such a
   * prefix as version 1.
   */
  public static final int s_ETagVersion = 2;

  // v1 ETag fields: field name, pattern its value must match, and whether the field is always expected
  public static Object[][] s_ETagVersion1Structure = new Object[][] {
      { "dID", Pattern.compile("\\d+"), Boolean.TRUE },
      { "fFileGUID", Pattern.compile("D[0-9a-fA-F]{43}"), Boolean.TRUE },
      { "dDocName", Pattern.compile("(ID|SOMETHING)\\d+"), Boolean.FALSE },
      { "Rendition", Pattern.compile("primary"), Boolean.FALSE },
  };
  // Field orders tried for v1 ETags whose fields could not all be identified through pattern matching
  public static String[][] s_ETagVersion1FallbackOrder = new String[][] {
    { "dDocName", "Rendition", "fFileGUID", "dID" },
    { "dID", "fFileGUID", "dDocName", "Rendition" },
  };

  /**
   * Must run before any other method; it returns early, leaving all maps null and m_isInitialized
   * false, when EnableHeaderValidation is false, and any exception part way through also leaves
   * m_isInitialized false.
   */
  public static void init() throws DataException, ServiceException {
    if (SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) != true) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to false. Skipping validation", null);
      return;
    }

    DataResultSet earlyHeaderValidation = SharedObjects.getTable("EarlyHeaderValidation");
    String[] colNames = { "serviceName", "headerFields" };
    FieldInfo[] fields = ResultSetUtils.createInfoList(earlyHeaderValidation, colNames, true);
    int serviceIndex = fields[0].m_index;
    int headerIndex = fields[1].m_index;
    m_EarlyValidationMap = new HashMap();
    String field, value;
    List headerList;
    // One row per service; if a service name appears twice, the later row's list replaces the
    // earlier one.
    for (earlyHeaderValidation.first(); earlyHeaderValidation.isRowPresent();) {
      field = earlyHeaderValidation.getStringValue(serviceIndex);
      value = earlyHeaderValidation.getStringValue(headerIndex);
      headerList = StringUtils.makeListFromSequenceSimple(value);
      m_EarlyValidationMap.put(field, headerList);
      earlyHeaderValidation.next();
    }

    DataResultSet defaultHeaderValidation = SharedObjects.getTable("DefaultHeaderValidation");
    // Reads column index 1 of the table's current row as the semicolon-separated ETag field
    // format.
    String ETagFormatString = defaultHeaderValidation.getStringValue(1);

    ExecutionContext cxt = new ExecutionContextAdaptor();
    cxt.setCachedObject("ETagFormat", ETagFormatString);
    // A plugin may replace the format through the "ETagFormat" cached object; its value is used
    // unless the filter returns -1.
    int qstatus = PluginFilters.filter("eTagFormatExtensionFilter", null, null, cxt);
    if (qstatus != -1) {
      ETagFormatString = (String) cxt.getCachedObject("ETagFormat");
    }

    List eTagFields = new ArrayList();

    if (ETagFormatString != null) {
      StringUtils.appendListFromSequence(eTagFields, ETagFormatString, 0, ETagFormatString.length(), ';', '^', 0);
    }
    Map fieldMap = new HashMap();
    for (Iterator iter = eTagFields.iterator(); iter.hasNext();) {
      String eTagFieldName = (String) iter.next();
      // The qualifier is whatever follows the last colon, so "dID:Required;dDocName" gives dID
      // mapped to "Required" and dDocName mapped to null; a repeated name keeps its last
      // qualifier.
      int index = eTagFieldName.lastIndexOf(":");
      if (index < 0) {
        fieldMap.put(eTagFieldName, null);
      } else {
        fieldMap.put(eTagFieldName.substring(0,  index), eTagFieldName.substring(index + 1, eTagFieldName.length()));
      }
    }

    // Sorting makes the field order independent of hash order, so ETags built at different times
    // compare equal; for example dDocName sorts before dID because 'D' is less than 'I'.
    List<String> keys = new ArrayList<String>(fieldMap.keySet());
    Collections.sort(keys);

    m_ETagFieldMap = new LinkedHashMap<String, String>();
    for (String key : keys) {
      m_ETagFieldMap.put(key, (String)fieldMap.get(key));
    }

    Report.trace("httpheadervalidation", "Populated maps with DefaultHeaderValidation table", null);

    m_ETagFieldValues = new HashMap<String, String>();

    DataResultSet defaultValuesTable = SharedObjects.getTable("DefaultHeaderFieldValue");
    String[] defColNames = { "fieldName", "default" };
    FieldInfo[] defFields = ResultSetUtils.createInfoList(defaultValuesTable, defColNames, true);
    int defField = defFields[0].m_index;
    int defValues = defFields[1].m_index;
    // A repeated fieldName keeps the default from its last row.
    for (defaultValuesTable.first(); defaultValuesTable.isRowPresent();) {
      field = defaultValuesTable.getStringValue(defField);
      value = defaultValuesTable.getStringValue(defValues);
      m_ETagFieldValues.put(field, value);
      if (Report.m_verbose) {
        Report.trace("httpheadervalidation", "field : " + field + "; default value : " + value, null);
      }
      defaultValuesTable.next();
    }
    m_isInitialized = true;
    Report.trace("httpheadervalidation", "Populated DefaultHeaderFieldValue table", null);
  }

  // checks which headers are to be validated and returns false if any of the
  // validations failed. This method is called before actual service begins.
  public static boolean earlyHeaderValidation(Service service, DataBinder binder) throws DataException, ServiceException {
    // Passes every request while validation is disabled or init has not completed.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) != true) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to false. Skipping validation", null);
      return true;
    }
    String serviceName = service.getServiceData().m_name;
    List headerList = (List) m_EarlyValidationMap.get(serviceName);
    if (headerList != null) {
      // validateHeader reads the list back from this cached object, so services without an entry
      // in the early map are never checked there.
      service.setCachedObject("headerFieldsList", headerList);
      return (validateHeader(service, binder));
    }
    return true;
  }

  // validates header. returns true if successful.
  public static boolean validateHeader(Service service, DataBinder binder) throws DataException, ServiceException {
    // The headersValidated condition var makes the checks run at most once per service, however
    // many times this is called.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) != true) || (binder == null) || (service.isConditionVarTrue("headersValidated")) || m_isInitialized != true) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) + ", HeadersValidated is set to "
          + service.isConditionVarTrue("headersValidated") + " and isHeaderValidation initialized = " + m_isInitialized + ". Skipping validation", null);
      return true;
    }

    // Null when earlyHeaderValidation found no header list for this service, in which case nothing
    // is checked.
    List headerFields = (List) service.getCachedObject("headerFieldsList");
    if (headerFields == null) {
      return true;
    }
    // Set before the loop, so a later call is a no-op even if this call returns false part way
    // through.
    service.setConditionVar("headersValidated", true);

    // Checks run in list order and the first failing check ends the loop with false; names other
    // than the three recognized ones are ignored.
    for (int i = 0; i < headerFields.size(); i++) {
      String headerField = (String) headerFields.get(i);

      try {
        Report.trace("httpheadervalidation", ".......Starting http header validation .........", null);

        if (headerField.equals("ifNoneMatch")) {
          Report.trace("httpheadervalidation", "doing ifnonematch validation for service: " + service.getServiceData().m_name, null);
          if (validateIfNoneMatch(service, binder) == false) {
            return false;
          }
        } else if (headerField.equals("ifMatch")) {
          Report.trace("httpheadervalidation", "doing ifmatch validation for service: " + service.getServiceData().m_name, null);

          boolean isValid = validateIfMatchHeader(service, binder);
          if (isValid == true) {
            Report.trace("httpheadervalidation", "ifmatch validation for service: " + service.getServiceData().m_name + " returned true", null);
          } else {
            // A failed If-Match answers 412 and the remaining service actions are skipped.
            binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 412 " + HttpProtocolUtils.getMessageForStatusCode(412));
            service.setConditionVar("isSkipNextActions", true);

            // Defaults to header-only; the in-trash path of validateIfMatchHeader stores "false"
            // here, so that reply keeps its hda body.
            if (StringUtils.convertToBool(binder.getLocal("IsHeaderOnlyResponse"), true)) {
              service.setConditionVar("IsHeaderOnlyResponse", true);
            }
            Report.trace("httpheadervalidation", "ifmatch validation for service: " + service.getServiceData().m_name + " returned false", null);
            Report.trace("httpheadervalidation", "HTTP_DEFAULT_RESPONSE_HEADER set to HTTP/1.1 412 " + HttpProtocolUtils.getMessageForStatusCode(412), null);
            return false;
          }
        } else if (headerField.equals("range")) {
          boolean isValid = validateRangeHeader(service, binder);
          if (isValid == false) {
            return false;
          }
        }

      } catch (Exception e) {
        // An exception from any check is only logged, and the loop moves on as if that check had
        // passed.
        Report.error("httpheadervalidation", "Unable to validate header field", e);
      }
    }
    return true;
  }

  /**
   * Returns false only after deciding on a 416 or when a plugin cannot give a rendition size; a
   * valid range configures the download stream for a 206 reply and stores RangeLength in the
   * binder.
   */
  public static boolean validateRangeHeader(Service service, DataBinder binder) throws DataException, ServiceException, UnsupportedEncodingException {
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) != true) || (binder == null) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", true) + " and isHeaderValidation initialized = "
          + m_isInitialized + ", Skipping validation", null);
      return true;
    }
    ServiceHttpImplementor serviceImpl = (ServiceHttpImplementor) service.getHttpImplementor();
    // Accept-Ranges is advertised whenever this runs, even when the request has no Range header.
    serviceImpl.m_customHttpHeaders.setHeader("Accept-Ranges", "bytes");
    String range = binder.getEnvironmentValue("HTTP_RANGE");
    Report.trace("httpheadervalidation", "Range sent : " + range, null);
    boolean isSuccess = true;
    // No Range header means a full response, so the check passes.
    if (!isValidString(range)) {
      return isSuccess;
    }
    int i = range.indexOf("=");
    int sep = range.indexOf("-");
    // Both '=' and '-' must be present, otherwise the range is answered with 416 in the else
    // branch below.
    if ((i >= 0) && (sep >= 0)) {
      long fileSize = 0;
      // The size comes from FILE_DOC_INFO when present, else from the dFileSize local; it stays -1
      // when neither exists, which later makes any range unsatisfiable because start >= fileSize.
      DataResultSet rset = (DataResultSet) binder.m_resultSets.get("FILE_DOC_INFO");
      String rendition = binder.getAllowMissing("Rendition");
      if (rset != null) {
        fileSize = Long.parseLong(rset.getStringValueByName("dFileSize"));
      } else {
        fileSize = DataBinderUtils.getLocalLong(binder, "dFileSize", -1);
      }
      // Renditions outside the core set get their size from the getRenditionSizeForRangeRequest
      // filter, which must return 0 and leave a positive number string as the service return
      // value.
      if ((rendition != null) && (rendition.trim().length() > 0) && (isCoreRendition(rendition, false) == false)) {
        fileSize = -1;
        int qstatus = PluginFilters.filter("getRenditionSizeForRangeRequest", service.getWorkspace(), binder, service);
        if (qstatus != 0) {
          // These early false returns set no 416 status; only the caller's result reflects the
          // failure.
          return false;
        }
        Object ret = service.getReturnValue();
        if ((ret == null) || !(ret instanceof String)) {
          return false;
        }
        fileSize = NumberUtils.parseLong((String) ret, -1);
        if (fileSize <= 0) {
          return false;
        }
      } else if ((rendition != null) && (rendition.trim().length() > 0) && !rendition.equalsIgnoreCase("primary")) {
        ResultSet resultset = WorkspaceUtils.createResultSet("Qdocuments", binder);
        DataResultSet dataResultSet = new DataResultSet();
        dataResultSet.copy(resultset);
        int numrows = dataResultSet.getNumRows();

        for (int j = 0; j < numrows; j++) {
          dataResultSet.setCurrentRow(j);
          String isWebDoc = ResultSetUtils.getValue(dataResultSet, "dIsWebFormat");
          String isPrimary = ResultSetUtils.getValue(dataResultSet, "dIsPrimary");
          // The web row is the one flagged dIsWebFormat = 1; the alternate row is neither web nor
          // primary; if no row matches, the size from above is kept.
          if (((rendition.equalsIgnoreCase("web")) || (rendition.startsWith("webViewableFile"))) && (isWebDoc.equals("1"))) {
            fileSize = Long.parseLong(dataResultSet.getStringValueByName("dFileSize"));
            break;
          } else if (((rendition.equalsIgnoreCase("alternate")) || (rendition.startsWith("alternateFile"))) && (isWebDoc.equals("0") && isPrimary.equals("0"))) {
            fileSize = Long.parseLong(dataResultSet.getStringValueByName("dFileSize"));
            break;
          }
        }
      }
      long start = 0;
      long end = 0;
      long rangeLength = end - start;
      // Suffix form: with fileSize 1000, "bytes=-500" gives length 500, start 500 and end 999.
      if (sep == i + 1) {
        rangeLength = Long.parseLong(range.substring(sep + 1));
        start = fileSize - rangeLength;
        end = fileSize - 1;
      } else if (sep == (range.length() - 1)) {
        start = Long.parseLong(range.substring(i + 1, sep));
        end = fileSize - 1;
        rangeLength = fileSize - start;
      } else {
        start = Long.parseLong(range.substring(i + 1, sep));
        end = Long.parseLong(range.substring(sep + 1));
        rangeLength = end - start + 1;
      }
      if (Report.m_verbose) {
        Report.trace("httpheadervalidation", "Range start : " + start + "\nRange end : " + end + "\nRange length : " + rangeLength, null);
      }
      // Any of these gives 416; with fileSize 1000, "bytes=-2000" fails because the length 2000
      // exceeds the size, and "bytes=1000-" fails because start is not below the size.
      if ((start < 0) || (start > end) || (start >= fileSize) || (rangeLength > fileSize)) {
        setRequestedRangeNotSatisfiableState(service, binder, range);
        Report.trace("httpheadervalidation", "Range sent is not satisfiable : " + range + " , HTTP/1.1 416 Requested Range Not Satisfiable", null);
        isSuccess = false;
        // The 416 reply still reports the full extent, for example "bytes 0-999/1000".
        serviceImpl.m_customHttpHeaders.setHeader("Content-Range", "bytes 0" + "-" + (fileSize - 1) + "/" + fileSize);
      } else if ((start < fileSize) && (end >= fileSize)) {
        // With no download stream the status and Content-Range stay unset, yet the check still
        // passes.
        DataStreamWrapper streamWrapper = service.getDownloadStream(false);
        if (streamWrapper != null) {
          streamWrapper.m_isRangeStream = true;
          streamWrapper.m_rangeStart = start;
          rangeLength = fileSize - start;
          streamWrapper.m_rangeLength = rangeLength;
          binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 206 " + HttpProtocolUtils.getMessageForStatusCode(206));
          serviceImpl.m_customHttpHeaders.setHeader("Content-Range", "bytes " + start + "-" + (fileSize - 1) + "/" + fileSize);
          Report.trace("httpheadervalidation", "Partial content is sent for range" + ": " + range + " , " + "HTTP/1.1" + " " + 206 + " " + HttpProtocolUtils.getMessageForStatusCode(206), null);
        }
        isSuccess = true;
      } else {
        DataStreamWrapper streamWrapper = service.getDownloadStream(false);
        if (streamWrapper != null) {
          streamWrapper.m_isRangeStream = true;
          streamWrapper.m_rangeStart = start;
          streamWrapper.m_rangeLength = rangeLength;
          // Only the fully in-bounds case also sets the stream length to the range length.
          streamWrapper.m_hasStreamLength = true;
          streamWrapper.m_streamLength = rangeLength;
          if (rangeLength == fileSize) {
            binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 206 " + HttpProtocolUtils.getMessageForStatusCode(206));
          } else {
            binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 206 " + HttpProtocolUtils.getMessageForStatusCode(206));
          }
          serviceImpl.m_customHttpHeaders.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileSize);
          Report.trace("httpheadervalidation", "Partial content is sent for range" + ": " + range + " , " + "HTTP/1.1" + " " + 206 + " " + HttpProtocolUtils.getMessageForStatusCode(206), null);
        }
        isSuccess = true;
      }
      if (isSuccess) {
        // RangeLength holds the byte count served, or "0" after a 416.
        binder.putLocal("RangeLength", rangeLength + "");
      } else {
        binder.putLocal("RangeLength", "0");
      }
    } else {
      setRequestedRangeNotSatisfiableState(service, binder, range);
      Report.trace("httpheadervalidation", "Range sent is not satisfiable : " + range + " , HTTP/1.1 416 Requested Range Not Satisfiable", null);
      isSuccess = false;
    }
    return (isSuccess);

  }

  // checks if the ETag in the If-Match header refers to the latest revision of
  // the content. Returns false if it does not or if the content is in the trash.
  public static boolean validateIfMatchHeader(Service service, DataBinder binder) throws DataException, ServiceException, UnsupportedEncodingException {

    // Unlike init, the flag defaults to false here, so this check runs only when
    // EnableHeaderValidation is explicitly true.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) != true) || (binder == null) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) + " and isHeaderValidation initialized = "
          + m_isInitialized + ", Skipping validation", null);
      return true;
    }

    String headerETag = binder.getEnvironmentValue("HTTP_IF_MATCH");

    Report.trace("httpheadervalidation", "headerETag : " + headerETag, null);

    // No If-Match header means there is nothing to enforce.
    if (!isValidString(headerETag)) {
      Report.trace("httpheadervalidation", "Invalid headerTag returning true", null);
      return true;
    }

    // parseETag returns an empty map for tags it cannot decode or whose field count does not fit,
    // which then fails the dDocName check below.
    Map headerETagMap = parseETag(service.getServiceData().m_name, headerETag);

    String dDocName = (String) headerETagMap.get("dDocName");

    if (!isValidString(dDocName)) {
      return false;
    }

    String dID = (String) headerETagMap.get("dID");

    Report.trace("httpheadervalidation", "dDocName : " + dDocName + " dID : " + dID, null);

    // "idcnull" is the placeholder createETagMap stores for missing fields, so the name is looked
    // up from the tag's dID with QdocNameFromdID.
    if (dDocName.equals("idcnull")) {
      if (!isValidString(dID)) {
        Report.trace("httpheadervalidation", "Cannot find valid dDocName in the ETag. Please send a valid ETag", null);
        return false;
      }
      DataBinder localBinder = new DataBinder();
      localBinder.putLocal("dID", dID);
      ResultSet rset = WorkspaceUtils.createResultSet("QdocNameFromdID", localBinder);
      dDocName = rset.getStringValueByName("dDocName");
      Report.trace("httpheadervalidation", "dDocName : " + dDocName + " dID : " + dID, null);
    }

    if (!isValidString(dDocName)) {
      Report.trace("httpheadervalidation", "Cannot find valid dDocName in the ETag. Please send a valid ETag", null);
      return false;
    }

    // Every parsed field is copied into a fresh binder, which serves both the trash filter and the
    // latest-revision query without touching the request binder.
    DataBinder localBinder = new DataBinder();
    Set keys = headerETagMap.keySet();

    Iterator it = keys.iterator();
    while (it.hasNext()) {

      String key = (String) it.next();
      localBinder.putLocal(key, (String) headerETagMap.get(key));
    }
    localBinder.putLocal("dDocName", dDocName);

    boolean isInTrash = false;
    int qstatus = PluginFilters.filter("isFileInTrash", service.getWorkspace(), localBinder, service);
    // The trash flag is read back from the local binder only when the filter does not return -1.
    if (qstatus != -1) {
      isInTrash = StringUtils.convertToBool(localBinder.getLocal("isInTrash"), false);
      Report.trace("httpheadervalidation", "isInTrash : " + isInTrash, null);
    }

    // An item in the trash fails the check; the hda content type and IsHeaderOnlyResponse of false
    // make validateHeader send the 412 with a body.
    if (isInTrash) {
      binder.putLocal("isInTrash", String.valueOf(isInTrash));
      binder.setContentType("application/hda");
      binder.putLocal("IsHeaderOnlyResponse", String.valueOf(false));
      return false;
    }

    // The tag matches only if its dID string equals the latest dID that QlatestdIDByDocName finds
    // for the name.
    ResultSet rset = WorkspaceUtils.createResultSet("QlatestdIDByDocName", localBinder);
    String latestID = rset.getStringValueByName("dID");

    Report.trace("httpheadervalidation", "dID from ETag : " + dID + " dID from dDocName: " + latestID, null);

    if (dID.equals(latestID)) {
      return true;
    }
    return false;

  }

  // checks if the ETag in the If-None-Match header matches the ETag created from
  // the metadata of the content. If it matches, a 304 (or 412 for PUT) response
  // is prepared, the next service actions are skipped and false is returned.
  public static boolean validateIfNoneMatch(Service service, DataBinder binder) throws UnsupportedEncodingException {
    // Also defaults the flag to false, like validateIfMatchHeader.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) != true) || (binder == null) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) + " and isHeaderValidation initialized = "
          + m_isInitialized + ", Skipping validation", null);
      return true;
    }

    Boolean isSuccess = Boolean.valueOf(true);
    String method = binder.getEnvironmentValue("REQUEST_METHOD");
    // Builds the ETag of the content as it stands now; it is null when a Required field is
    // missing, which skips both the comparison and the ETag response header.
    LinkedHashMap<String, String> binderETagMap = createETagMap(service, binder);
    String newETag = createETag(binderETagMap);
    Report.trace("httpheadervalidation", "newETag: " + newETag, null);
    if (isValidString(newETag)) {
      String headerETag = binder.getEnvironmentValue("HTTP_IF_NONE_MATCH");
      Report.trace("httpheadervalidation", "ETag from request header : " + headerETag, null);

      boolean matches = false;
      /* #1 check for exact match with newly generated etag */

      if (newETag != null && headerETag != null) {
        // An identical encoded string is the cheap first test.
        matches = (newETag.equals(headerETag));
        if (!matches) {

          /* #2 if no match found, check for possible v1 or v2 style etag eTags */
          if (!headerETag.startsWith("W2V2")) {

            // Otherwise the request tag is decoded, so version 1 tags and tags with other
            // encodings can still match field by field.
            Map<String, String> headerETagMap = parseETag(service.getServiceData().m_name, headerETag);

            // Maps are compared only when both have the same nonzero size; parseETag returns an
            // empty map on failure, which never matches.
            if (headerETagMap != null && binderETagMap != null && headerETagMap.size() == binderETagMap.size() && headerETagMap.size() >= 1) {
              // Map equality compares entries, not insertion order, so the HashMap from parseETag
              // can equal the LinkedHashMap built here.
              matches = binderETagMap.equals(headerETagMap);
            }
          }
        }
      }

      if (matches) {
        // A matching tag means the content is unchanged: PUT gets 412 and other methods get 304.
        if (method.equals("PUT")) {
          binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 412 " + HttpProtocolUtils.getMessageForStatusCode(412));
          Report.trace("httpheadervalidation", "HTTP_DEFAULT_RESPONSE_HEADER is set to HTTP/1.1 412 " + HttpProtocolUtils.getMessageForStatusCode(412), null);
        } else {
          binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 304 " + HttpProtocolUtils.getMessageForStatusCode(304));
          Report.trace("httpheadervalidation", "HTTP_DEFAULT_RESPONSE_HEADER is set to HTTP/1.1 304 " + HttpProtocolUtils.getMessageForStatusCode(304), null);
        }

        // Both condition vars stop the remaining actions and drop the body from the reply.
        service.setConditionVar("isSkipNextActions", true);
        service.setConditionVar("IsHeaderOnlyResponse", true);

        Report.trace("httpheadervalidation", "ETag in request matches with the ETag created using metadata", null);
        Report.trace("httpheadervalidation", "Skipping next service actions", null);

        isSuccess = Boolean.valueOf(false);
      }

      if (service.getHttpImplementor() instanceof ServiceHttpImplementor) {
        Report.trace("httpheadervalidation", "Setting newETag : " + newETag + " ,in response header", null);
        ServiceHttpImplementor serviceImpl = (ServiceHttpImplementor) service.getHttpImplementor();
        // isETagSet is shared with createAndSetResponseETag, so the ETag header is written at most
        // once per service.
        if (!service.isConditionVarTrue("isETagSet")) {
          serviceImpl.m_customHttpHeaders.setHeader("ETag", newETag);
          service.setConditionVar("isETagSet", true);
        }
      }
    }
    return isSuccess.booleanValue();
  }

  // gets metadata values of the various ETag fields from the binder and stores
  // the ETag field and value pair into a LinkedHashMap. Here the order of
  // elements matters, hence the use of LinkedHashMap.
  public static LinkedHashMap<String, String> createETagMap(Service service, DataBinder binder) {


    // Returns null while validation is off, which createETag turns into a null tag.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) != true) || (binder == null) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) + " and isHeaderValidation initialized = "
          + m_isInitialized + ", Skipping validation", null);
      return null;

    }
    LinkedHashMap<String, String> eTagComponentMap = new LinkedHashMap<String, String>();

    // Walks the fields in the sorted order from init, so values land in the same order every time.
    Set<String> keySet = m_ETagFieldMap.keySet();

    Iterator<String> iter = keySet.iterator();

    Report.trace("httpheadervalidation", "Creating ETag Map ..", null);

    while (iter.hasNext()) {
      String key = iter.next();
      String qualifier = m_ETagFieldMap.get(key);
      String defaultValue = m_ETagFieldValues.get(key);
      String binderValue = binder.getAllowMissing(key);
      // A blank value falls through: a Required field aborts the whole map with null, otherwise
      // the configured default or the "idcnull" placeholder is used.
      if (isValidString(binderValue)) {
        eTagComponentMap.put(key, binderValue);
      } else {
        if (qualifier != null && qualifier.equals("Required")) {
          return null;
        } else {
          if (defaultValue != null) {
            eTagComponentMap.put(key, defaultValue);
          } else {
            eTagComponentMap.put(key, "idcnull");
          }
        }
      }
      if (Report.m_verbose) {
        Report.trace("httpheadervalidation", " key : " + key + " ,value : " + binderValue + " ,qualifier : " + qualifier + " ,default value : " + defaultValue, null);
      }
    }
    return (eTagComponentMap);

  }

  /**
   * Builds the field map from the binder and encodes it in one step; the result is null whenever
   * the map is.
   */
  public static String createETag(Service service, DataBinder binder) {
    LinkedHashMap<String, String> eTagComponentMap = createETagMap(service, binder);
    return createETag(eTagComponentMap);
  }

  /**
   * With the map dDocName to "ABC" and dID to "42", the text is "[ev2]ABC;42" before encoding.
   */
  public static String createETag(LinkedHashMap<String, String> eTagComponentMap) {

    if (eTagComponentMap == null) {
      return null;
    }

    IdcStringBuilder eTagString = new IdcStringBuilder();

    // add ETag version
    eTagString.append("[ev");
    eTagString.append(s_ETagVersion);
    eTagString.append("]");

    for (Map.Entry<String, String> entry : eTagComponentMap.entrySet()) {
      eTagString.append(entry.getValue() + ";");
    }
    String eTag = eTagString.toString();
    // Removes the trailing ';' added after the last value.
    eTag = eTag.substring(0, eTag.length() - 1);

    Report.trace("httpheadervalidation", "ETag created : " + eTag, null);
    byte[] eTagStringBytes = eTag.getBytes();
    // The uuencoded form is what appears in the ETag header and what parseETag expects back.
    eTag = CommonDataConversion.uuencode(eTagStringBytes, 0, eTagStringBytes.length);
    Report.trace("httpheadervalidation", "ETag after encoding " + eTag, null);
    return eTag;
  }

  /**
   * Only services answered through ServiceHttpImplementor get response headers, because the header
   * object lives there.
   */
  public static void setResponseHeaders(Service service, DataBinder binder) {
    if (!(service.getHttpImplementor() instanceof ServiceHttpImplementor)) {
      return;
    }
    createAndSetResponseETag(service, binder);

  }

  public static void createAndSetResponseETag(Service service, DataBinder binder) {
    // Acts only after validateHeader has run for this service and no ETag header has been set yet.
    if ((!service.isConditionVarTrue("headersValidated")) || (service.isConditionVarTrue("isETagSet")) || (m_isInitialized != true)) {
      return;
    }
    String ETag = createETag(service, binder);
    if (isValidString(ETag)) {
      Report.trace("httpheadervalidation", "Setting newETag : " + ETag + " ,in response header", null);
      ServiceHttpImplementor serviceImpl = (ServiceHttpImplementor) service.getHttpImplementor();
      serviceImpl.m_customHttpHeaders.setHeader("ETag", ETag);
      service.setConditionVar("isETagSet", true);
    }
  }

  // converts ETag to map
  public static Map<String, String> parseETag(String serviceName, String headerETag) throws UnsupportedEncodingException {
    // Returns null, not an empty map, while validation is off.
    if ((SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) != true) || (m_isInitialized != true)) {
      Report.trace("httpheadervalidation", "EnableHeaderValidation is set to " + SharedObjects.getEnvValueAsBoolean("EnableHeaderValidation", false) + " and isHeaderValidation initialized = "
          + m_isInitialized + ", Skipping validation", null);
      return null;
    }
    Map<String, String> eTagComponentMap = new HashMap<String, String>();

    int[] len = new int[1];
    // len receives the number of decoded bytes, which bounds the string built next.
    byte[] eTagBytes = CommonDataConversion.uudecode(headerETag, len);
    Report.trace("httpheadervalidation", "Parsing ETag from the request header. ETag : " + headerETag, null);
    String parsedETag = new String(eTagBytes, 0, len[0], "UTF-8");

    Report.trace("httpheadervalidation", "Parsed ETag : " + parsedETag, null);

    parsedETag = parsedETag.trim();
    if (parsedETag.length() > 0) {

      // A tag without the "[ev" prefix is treated as version 1; "[ev]" with nothing between the
      // brackets also stays version 1 and keeps its prefix.
      int eTagVersion = 1;
      if (parsedETag.startsWith("[ev")) {
        int closeIndex = parsedETag.indexOf(']', 3);
        if (closeIndex > 3) {
          String versionString = parsedETag.substring(3, closeIndex);
          // A version that does not parse becomes -1 and, like any version below 2, gets the
          // warning and an empty map.
          eTagVersion = NumberUtils.parseInteger(versionString, -1);
          if (eTagVersion < 2) {
            Report.warning("httpheadervalidation", "Unexpected ETag version '" + versionString + "' extracted from parsed ETag : " + parsedETag, null);
            return eTagComponentMap;
          } else {
            // clip off the prefix to get remaining etag string part
            parsedETag = parsedETag.substring(closeIndex + 1);
          }
        }

      }

      List<String> list = new ArrayList<String>();
      // The remaining text is split on ';', the separator createETag writes between values.
      StringUtils.appendListFromSequence(list, parsedETag, 0, parsedETag.length(), ';', '^', 0);

      if (eTagVersion == 1) {
        Report.trace("httpheadervalidation", "Performing ETag v1 processing", null);
        boolean success = processV1ETag(eTagComponentMap, parsedETag, list);
        if (!success) {
          Report.trace("httpheadervalidation", "Could not process v1 eTag value " + parsedETag + " ; Aborting parsing", null);
          return eTagComponentMap;
        }
      } else if (eTagVersion == 2) {
        Set<String> keySet = m_ETagFieldMap.keySet();

        // Each value must line up with one configured field, so any difference in count gives an
        // empty map.
        if (keySet.size() != list.size()) {
          Report.trace("httpheadervalidation", "keySet size and list size doesn't match. Aborting parsing", null);

          if (Report.m_verbose) {
            Report.trace("httpheadervalidation", "keySet size : " + keySet.size() + " ,list size : " + list.size(), null);
            Iterator iter = keySet.iterator();
            int i = 0;
            while (iter.hasNext()) {
              Report.trace("httpheadervalidation", "keySet key[" + i + "] = " + iter.next(), null);
              i++;
            }
            for (i = 0; i < list.size(); i++) {
              Report.trace("httpheadervalidation", "list list[" + i + "] = " + list.get(i), null);
            }
          }
          return eTagComponentMap;
        }

        // Values are assigned by position in the sorted field order: with keys dDocName and dID,
        // the list "ABC", "42" gives dDocName "ABC" and dID "42".
        Iterator<String> iter = keySet.iterator();
        for (int i = 0; i < list.size(); i++) {
          eTagComponentMap.put(iter.next(), list.get(i));
        }
      }
      Report.trace("httpheadervalidation", "ETag parsed successfully", null);
    }
    return (eTagComponentMap);
  }

  /**
   * Fills the map only when all four version 1 fields can be assigned; it first matches each part
   * against the field patterns, and if that leaves fields unassigned it tries the fixed fallback
   * orders, using the positions of the two always-expected fields to pick one.
   */
  private static boolean processV1ETag(Map<String, String> eTagComponentMap, String parsedETag, List<String> list) {
    boolean success = false;

    Map<String, String> foundFields = new HashMap<String, String>();
    Map<Integer, String> foundPartIndexes = new HashMap<Integer, String>();
    int fieldIndex = -1;

    // Iterate over actual values
    for (String part : list) {
      // fieldIndex is the part's position in the original list, which the fallback step compares
      // against the fallback orders.
      fieldIndex += 1;

      // Do not try to find field with order arrangement if already found/processed
      if (foundPartIndexes.containsKey(fieldIndex))
        continue;

      // Iterate over defined V1 Etag field structure definitions; stop at the first field whose pattern matches
      for (Object[] entry : HTTPHeaderValidator.s_ETagVersion1Structure) {
        // Structure rows are tried in table order, so a part matching "\d+" is claimed as dID
        // before any other field while dID is still unassigned.
        final String fieldName = (String)entry[0];
        final Pattern regexPattern = (Pattern)entry[1];

        // So long as the eTag field value is not already found and there's a pattern
        // defined to test the input value against, and that also does not match then move on to next
        if (foundFields.containsKey(fieldName) == false) {
          if (regexPattern != null) {
            // check if matches the intended eTag field value pattern and if yes, record value against field name and index in original input array from which matched
            if (regexPattern.matcher(part).matches()) {
              if (foundFields.containsKey(fieldName)) {
              }
              else {
                if (Report.m_verbose) {
                  Report.trace("httpheadervalidation", "Adding ETag part index " + fieldIndex + " to foundPartIndexes and ETag field " + fieldName + " to foundFields array with value : " + part, null);
                }
                foundFields.put(fieldName, part);
                foundPartIndexes.put(fieldIndex, fieldName);
              }
              break;
            }
          }
        }
      }
    }

    // For example, parts "x", "primary", a 44-character fFileGUID value and "123" fill only
    // Rendition (1), fFileGUID (2) and dID (3), because "x" matches no pattern, so the fallback
    // runs.
    if (foundFields.size() != s_ETagVersion1Structure.length) {

      // First determine there are at least mandatory fields in the parsed ETag in a
      // recognized order based on a known defined structure for v1 etag
      Map<String, Integer> validatedExpectedFields = new HashMap<String, Integer>();
       // Records where each always-expected field was found; if one was not found the map becomes
       // null and no fallback order is tried.
       outerLoop: for (Object[] entry : HTTPHeaderValidator.s_ETagVersion1Structure) {
         final String fieldName = (String)entry[0];
         final Boolean alwaysExpected = (Boolean)entry[2];
         if (alwaysExpected){
           // Confirm found field value matches expected definition
           if (foundFields.containsKey(fieldName)) {
             for (Map.Entry<Integer, String> mapEntry: foundPartIndexes.entrySet()) {
               if (mapEntry.getValue().equals(fieldName)) {
                 // Store both the field name and order index in original etag
                 validatedExpectedFields.put(fieldName, mapEntry.getKey());
                 continue outerLoop;
               }
             }
           }
         else {
             //required implied field is absent
             validatedExpectedFields = null;
             break;
           }
         }
       }

      // If all mandatory fields were found, compare their positions against the v1
      // fallback fields ordering definitions
      if (validatedExpectedFields != null) {
        // An order is chosen only if every recorded position holds that field in it; in the
        // example, fFileGUID at 2 and dID at 3 fit the first order.
        for (String[] orderedFields : s_ETagVersion1FallbackOrder) {
          Boolean match = null;
          for (Map.Entry<String, Integer> mapEntry : validatedExpectedFields.entrySet()) {
            final String fieldName = mapEntry.getKey();
            final Integer fieldIndexObj = mapEntry.getValue();
            if (orderedFields != null && orderedFields.length > 0 && orderedFields.length == HTTPHeaderValidator.s_ETagVersion1Structure.length && fieldIndexObj.intValue() <= (orderedFields.length - 1)
                && fieldName.equals(orderedFields[fieldIndexObj.intValue()])){
              match = Boolean.TRUE;
            }
            else {
              match = Boolean.FALSE;
              break;
            }
          }
          if (Boolean.TRUE.equals(match)) {
            if (Report.m_verbose) {
              Report.trace("httpheadervalidation", "Field processing using fallback ordering will be applied for v1 ETag " + parsedETag + " using ordered fields: " + Arrays.toString(orderedFields), null);
            }
            // The chosen order then assigns all four fields by position, replacing pattern-based
            // values, so the example gets dDocName "x", Rendition "primary", fFileGUID from part 2
            // and dID "123".
            for (fieldIndex = 0; fieldIndex < orderedFields.length && fieldIndex < list.size(); ++fieldIndex) {

              // Record each field of the fallback order with the value found at its position
              final String fieldName = orderedFields[fieldIndex];
              if (Report.m_verbose) {
                Report.trace("httpheadervalidation", "Storing ETag field " + fieldName + " in foundFields array with value : " + list.get(fieldIndex), null);
              }
              foundFields.put(fieldName, list.get(fieldIndex));
              foundPartIndexes.put(fieldIndex, fieldName);
            }

            // once a match is found with a definition,
            // no need to check against the remaining fallback definitions
            break;
          }
        }
      }
    }

    // if there is a match, new ETag field list can be added to eTagComponentMap
    if (foundFields.size() == s_ETagVersion1Structure.length) {
      // Reached only when all four fields have a value; otherwise the caller's map stays empty and
      // false is returned.
      for (Map.Entry<String, String> fieldKeyValueEntry : foundFields.entrySet()) {
        eTagComponentMap.put(fieldKeyValueEntry.getKey(), fieldKeyValueEntry.getValue());
      }
      success = true;
    }

    return success;
  }

  /**
   * Null, empty and whitespace-only strings all count as invalid.
   */
  public static boolean isValidString(String component) {
    if (component != null && component.trim().length() > 0) {
      return true;
    }
    return false;
  }

  /**
   * True for null, primary, alternate, web and names starting with primaryFile, alternateFile or
   * webViewableFile, and always false when forceAttachmentRendition is true; the null case is
   * decided before any string call on rendition.
   */
  public static boolean isCoreRendition(String rendition, boolean forceAttachmentRendition) {
    boolean isNativeRendition = (
        forceAttachmentRendition == false
            && ((rendition == null) || (rendition.equalsIgnoreCase("primary")) || (rendition.equalsIgnoreCase("alternate"))
            || (rendition.startsWith("primaryFile")) || (rendition.startsWith("alternateFile"))));
    return forceAttachmentRendition == false && (isNativeRendition || rendition.equalsIgnoreCase("web") || rendition.startsWith("webViewableFile"));
  }

  /**
   * Sets the 416 status line and skips the remaining service actions; both range failure paths
   * call this before returning false.
   */
  private static void setRequestedRangeNotSatisfiableState(Service service, DataBinder binder, String range) {
    // HTTP Error 416.
    binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 416 " + HttpProtocolUtils.getMessageForStatusCode(416));
    service.setConditionVar("isSkipNextActions", true);
    binder.m_isJava = true;
  }

  public static Object idcVersionInfo(Object arg){ return "releaseInfo=dev,releaseRevision=$Rev: 173496 $"; }

}
