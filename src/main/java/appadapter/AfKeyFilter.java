/*
 * For services named in the filter parameter, joins the request's pk1 to pk5 values with a
 * configured delimiter into dAFBusinessObject. It also gathers every local whose name starts with
 * "extra" into a URL-encoded ReqExtraParams string and normalises three optional fields. Finally,
 * it inserts a key row when the select query finds none. Requests for other services, or without
 * pk1_value, pass through unchanged.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class AfKeyFilter implements FilterImplementor
{

  private static final String SELET_QUERY_NAME = "QafMultipleKeys";
  private static final String INSERT_QUERY_NAME = "IafMultipleKeys";
  private static final String DELIMITER_KEY = "AppAdapterKeyDelimiter";

  /**
   * Used when the delimiter lookup throws or yields null or empty.
   */
  private static final String DEFAULT_DELIMITER = "|";

  private static final String BUSINESS_OBJECT = "dAFBusinessObject";
  
  private static final String BUSINESS_OBJECT_CONTEXT = "AFBusinessObjectContext";
  private static final String RESPONSIBILITY_ID = "AFResponsibilityId";
  

  /**
   * Five key and value slots read in order; any missing slot is set to an empty local value.
   */
  private static final String[] KEYS = new String[]
      { "pk1_key", "pk2_key", "pk3_key", "pk4_key", "pk5_key" };
  private static final String[] VALUES = new String[]
      { "pk1_value", "pk2_value", "pk3_value", "pk4_value", "pk5_value" };

  /**
   * Filled once, from the first filter parameter seen, and kept for all later calls.
   */
  private static List<String> services;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    String serviceStr = (String) cxt.getCachedObject("filterParameter");
    updateServiceList(serviceStr);
    String idcService = binder.getLocal("IdcService");
    if ( idcService == null )
    {
      return CONTINUE;
    }
    else if ( !services.contains(idcService) )
    {
      return CONTINUE;
    }
    String pk0_value;
    try
    {
      // If pk1_value cannot be got, the filter stops and continues the chain.
      pk0_value = binder.get(VALUES[0]);
    }
    catch (DataException de)
    {
      return CONTINUE;
    }
    String delimiter;
    try
    {
      // The delimiter is read only after AfSecurityFilter.updateConfiguration has run on the
      // binder.
      AfSecurityFilter.updateConfiguration(binder);
      delimiter = binder.get(DELIMITER_KEY);
    }
    catch (DataException de)
    {
      AfReport.warning("DataException - Using DEFAULT_DELIMITER: ", de);
      delimiter = DEFAULT_DELIMITER;
    }
        
    if ( delimiter == null || delimiter.length() == 0 )
    {
      AfReport.trace("No Delimeter set. Using DEFAULT_DELIMITER");
      delimiter = DEFAULT_DELIMITER;
    }

    int delimiterlen = delimiter.length();

    StringBuilder bizObjectType = new StringBuilder();

    for (int i = 0; i < KEYS.length; i++)
    {
      try
      {
        String value = binder.get(KEYS[i]);
        bizObjectType.append(value);
        bizObjectType.append(delimiter);
      }
      catch (DataException de)
      {
        binder.putLocal(KEYS[i], "");
      }
    }
    // Trims the trailing delimiter: with "|", keys "A" and "B" give "A|B|", which becomes "A|B".
    // Missing slots leave no placeholder.
    if ( bizObjectType.length() > delimiterlen )
    {
      bizObjectType.delete(bizObjectType.length() - delimiterlen, bizObjectType.length());
    }
    StringBuilder bizObject = new StringBuilder();
    for (int i = 0; i < VALUES.length; i++)
    {
      try
      {
        String value = binder.get(VALUES[i]);
        bizObject.append(value);
        bizObject.append(delimiter);
      }
      catch (DataException de)
      {
        binder.putLocal(VALUES[i], "");
      }
    }
    // With values "A" and "C" in slots 1 and 3, the result is "A|C"; an empty builder is left as
    // it is.
    if ( bizObject.length() > delimiterlen )
    {
      bizObject.delete(bizObject.length() - delimiterlen, bizObject.length());
    }
    binder.putLocal(BUSINESS_OBJECT, bizObject.toString());

    Properties props = binder.getLocalData();

    new ArrayList<>();
    StringBuffer extraParams = new StringBuffer();
    // Enumeration order of Properties is not fixed, so the parameter order may vary; for example,
    // extraFoo="a b" adds "&extraFoo=a+b".
    for (Enumeration keyNames = props.keys(); keyNames.hasMoreElements();)
    {
      String key = (String) keyNames.nextElement();
      String value = props.getProperty(key);

      if ( key.startsWith("extra") )
      {
        try
        {
          extraParams.append("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException ex)
        {
          // Fallback to the platform-default encoding.
          extraParams.append("&" + key + "=" + URLEncoder.encode(value));
        }

      }
    }

    binder.putLocal("ReqExtraParams", extraParams.toString());

    // Null or blank values become "", so later uses always find a value.
    if (isAvailable(binder.getLocal("AFLabel")))
    {
       binder.putLocal("AFLabel", binder.getLocal("AFLabel"));
    }
    else
    {
       binder.putLocal("AFLabel", "");
    }

   
    if (isAvailable(binder.getLocal(BUSINESS_OBJECT_CONTEXT)))
    {
        binder.putLocal("businessObjectContext", binder.getLocal(BUSINESS_OBJECT_CONTEXT));
    }
    else
    {
        binder.putLocal("businessObjectContext", "");
    }
    
    if (isAvailable(binder.getLocal(RESPONSIBILITY_ID)))
    {
        binder.putLocal("responsibilityId", binder.getLocal(RESPONSIBILITY_ID));
    }
    else
    {
        binder.putLocal("responsibilityId", "");
    }
    // The insert runs only when the select returns nothing; a DataException is logged at debug
    // level and the filter still continues.
    try
    {
      // Store the key only when it isn't stored yet
      ResultSet keyResultSet = ws.createResultSet(SELET_QUERY_NAME, binder);
      if ( keyResultSet.isEmpty() )
      {
        ws.execute(INSERT_QUERY_NAME, binder);
      }
    }
    catch (DataException e)
    {
      Report.debug("","",e);
    }
    return CONTINUE;
  }

  private static void updateServiceList(String serviceStr)
  {
    /*
     * Update the services list from Configuration String
     */
    if ( services != null )
    {
      return;
    }
    // Split on commas, dropping the spaces around a service name.
    String[] serviceArr = serviceStr.trim().split("\\s*,\\s*");
    services = Arrays.asList(serviceArr);
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 161944 $";
  }

  /**
   * True only for a non-null string with non-whitespace content.
   */
  private static boolean isAvailable(String str)
  {
    if (str == null || str.trim().equals(""))
      return false;

    return true;
  }
}
