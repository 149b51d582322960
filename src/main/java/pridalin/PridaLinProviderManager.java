/*
 * Runs content-server services in-process for integration code. Each public action builds a fresh
 * DataBinder, gets an initialized service for it, fills local fields and runs the request without
 * security checks; when verbose tracing is on, it dumps the binder before and after.
 * identifyProvider stores the GET_PROVIDER_INFO response binder in a tag-keyed table for later
 * lookupObject calls. editDocFormat reads the current format list and issues EDIT_DOCFORMAT only
 * when the stored settings differ. All trace output goes through log under the
 * pridalin section.
 */
package pridalin;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.util.IdcMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public class PridaLinProviderManager
{

  /**
   * Added once per nesting level, so each nested block in the trace dump moves two more spaces
   * right.
   */
  private static String INDENT = "  ";
  private Workspace m_workspace;
  /**
   * Maps caller-chosen tags to response binders; a later registration under the same tag replaces
   * the earlier one.
   */
  private Hashtable m_ObjectTable;
  
  /**
   * Constructor for the PridaLinProviderManager class.
   */
  public PridaLinProviderManager(Workspace ws)
  {
    super();
    m_workspace = ws;
    m_ObjectTable = new Hashtable();
  }

  public void identifyProvider(String objectTag,
                               String pName) 
        throws ServiceException, DataException
  {
    // The service is built around binder d and runs on it, so locals put after initialization
    // reach the request and the response lands back in d, which is then registered as is under
    // objectTag.
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "GET_PROVIDER_INFO", d, m_workspace);
    
    d.putLocal("IdcService", "GET_PROVIDER_INFO");
    d.putLocal("pName", pName);

    logRequest(d, "identifyProvider"+pName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "identifyProvider"+pName);

    registerObject(objectTag, d);
  }

    
  public void editDocFormat(String dFormat,
                            String dConversion,
                            String dIsEnabled,
                            String dDescription) throws ServiceException, DataException {

     // Normalizes the flag to the "1"/"0" form compared against the stored row: "true" or "1"
     // gives "1", a null or blank value takes the default and gives "1", and anything else, such
     // as "yes", gives "0".
     dIsEnabled = (convertToBoolean(dIsEnabled, true)) ? "1" : "0";
    // Retrieve document format information
    // If the format settings are already correct, leave.
    // Otherwise, update.
    boolean doEdit = false;
    
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "GET_DOCFORMATS", d, m_workspace);
    
    d.putLocal("IdcService", "GET_DOCFORMATS");
    logRequest(d, "editDocFormat:"+dFormat);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "editDocFormat:"+dFormat);

    ResultSet rs = d.getResultSet("DocFormats");
    if ((rs != null) && !rs.isEmpty())
    {
      rs.first();
      while (rs.isRowPresent())
      {
        // Format names match case-insensitively but the other three fields must match exactly; the
        // first matching row ends the scan, and a format absent from the list leaves doEdit false,
        // so no new format is created.
        if (dFormat.equalsIgnoreCase(rs.getStringValueByName("dFormat")))
        {
          if (!dConversion.equals(rs.getStringValueByName("dConversion"))
             || !dIsEnabled.equals(rs.getStringValueByName("dIsEnabled"))
             || !dDescription.equals(rs.getStringValueByName("dDescription")))
          {
            doEdit = true;
          }
          break;
        }
        rs.next();
      }
    }
    if (doEdit) {
      // Reuses binder d, so the DocFormats result set and the locals from the lookup are still
      // present when EDIT_DOCFORMAT runs.
      s = ServiceManager.getInitializedService(
                        "EDIT_DOCFORMAT", d, m_workspace);
      d.putLocal("IdcService", "EDIT_DOCFORMAT");
      d.putLocal("dFormat", dFormat);
      d.putLocal("dConversion", dConversion);
      d.putLocal("dIsEnabled", dIsEnabled);
      d.putLocal("dDescription", dDescription);

      logRequest(d, "editDocFormat:"+dFormat);
      s.doUnsecuredRequestInternal( );
      logResponse(d, "editDocFormat:"+dFormat);

      log("Document Format modified: " + dFormat);
    }
  }

  public void logRequest(DataBinder db, String prefix)
  {
    // With verbose tracing off nothing is written, not even the header. Example: prefix
    // "editDocFormat:pdf" gives a header line naming the service in IdcService, then the binder
    // dump indented by that prefix plus two spaces.
    if (!Report.m_verbose) return;
    String service = db.getLocal("IdcService");
    log(prefix + " Request data for service: " + service);
    logDataBinder(db, prefix + INDENT);
  }

  public void logResponse(DataBinder db, String prefix)
  {
    if (!Report.m_verbose) return;
    String service = db.getLocal("IdcService");
    log(prefix + " Response data for service: " + service);
    logDataBinder(db, prefix + INDENT);
  }
  
  public void logDataBinder(DataBinder db, String prefix) 
  {
    if (db == null)
    {
      log(prefix + "** DataBinder is NULL");
      return;
    }

    // Iterate over local data
    log(prefix + "<localdata>");
    Enumeration enumKeys = db.getLocalData().keys();
    while (enumKeys.hasMoreElements()) 
    {
        String key = (String) enumKeys.nextElement();
        String value = db.getLocalData().getProperty(key);
        log(prefix + INDENT + key + ": " + value);
    }
    log(prefix + "</localdata>");

    // Iterate over all result sets
    Enumeration enumRsets = db.getResultSetList();
    while (enumRsets.hasMoreElements())
    {
      String rsName = (String) enumRsets.nextElement();
      log(prefix + "<resultset name='" + rsName + "'>");
      logResultSet(db.getResultSet(rsName), prefix + INDENT);
      log(prefix + "</resultset>");
    }

  }

  public void logResultSet(ResultSet rs, String prefix)
  {
    if (rs == null)
    {
      log(prefix + "** DataResultSet is NULL");
      return;
    }

    // Leaves the cursor past the last row, so a caller that reads the result set after logging
    // must rewind it with first(), as editDocFormat does.
    rs.first();
    while (rs.isRowPresent())
    {
        FieldInfo fi = new FieldInfo();
        int numFields = rs.getNumFields();
        for (int i = 0; i < numFields; i++)
        {
            rs.getIndexFieldInfo(i, fi);
            String key = fi.m_name;
            String value = rs.getStringValue(i);
            log(prefix + INDENT + key + ": " + value);
        }

        // Get next row
        rs.next();
    }
  }
  
  public void log(String message)
  {
    Report.trace("pridalin", message, null);
  }
  private void registerObject(String tag, Object obj)
  {
    // A null object is reported and not stored, leaving any earlier entry under the tag in place.
    if (obj == null)
    {
      Report.error(null,
                   null,
                   new IdcMessage("csPridaLinObjectCouldNotBeRegistered", new Object[]
                                  { tag }));
      return;
    }
    m_ObjectTable.put(tag, obj);
  }

  protected Object lookupObject(String tag)
  {
    // A missing tag is reported through Report.error and yields null rather than an exception.
    Object obj = m_ObjectTable.get(tag);
    if (obj == null)
    {
      Report.error(null,
                   null,
                   new IdcMessage("csPridaLinObjectUnknown", new Object[]
                                  { tag }));
      return null;
    }
    
    return obj;
  }
  
  protected boolean convertToBoolean(String value, boolean defaultValue)
  {
    boolean booleanValue = defaultValue;

    if (value != null && value.trim().length() > 0)
    {
      booleanValue = ("1".equals(value) || "true".equalsIgnoreCase(value));
    }

    return booleanValue;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 145494 $";
  }

}
