/*
 * Runs one Content Server service call through the Generic web service, built from command-line
 * options, and reports the outcome. The main method calls setup, then run, and finally logout and
 * closeLog; the process exit code is 0 or 1 depending on whether an exception escaped. The run
 * method builds a request for the named service and adds any custom metadata options as request
 * properties. It sends the request, checks the status, and turns the response into a
 * GenericServiceResult. If ping is requested or no service name is given, it only pings and
 * returns null.
 */
package oracle.ucm.idcws.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.generic.obj.Field;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.ucm.idcws.generic.obj.ResultSet;
import oracle.ucm.idcws.generic.obj.Row;

/**
 * Tool which invokes an arbitrary Content Server request via the Generic web service.
 */
public class GenericServiceTool extends AbstractTool
{
  private static final String TOOL = "Oracle WebCenter Content Document Transfer Utility";
  private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/client/GenericServiceTool.properties";
  private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "GenericServiceTool.properties";

  /**
   * The exit code is 0 after a normal run and 1 when any exception escapes setup, run or the
   * constructor. An early-terminating setup returns without calling System.exit.
   */
  public static void main(String[] args)
  {
    try
    {
      GenericServiceTool tool = new GenericServiceTool();
      try
      {
        // A true result means setup already handled the invocation, so run is skipped.
        boolean terminateEarly = tool.setup(args);
        if(terminateEarly)
        {
          // Returning here still runs the finally block below, so logout and closeLog happen even
          // when run is skipped.
          return;
        }
        tool.run();
      }
      catch(Exception cause)
      {
        tool.log();
        tool.log("Error - " + cause.getMessage());
        if(!tool.isSilent() && !tool.isQuiet())
        {
          tool.log(cause);
        }
        // The exception is rethrown only after it has been logged, so the finally block and then
        // the outer catch, which exits with 1, still run.
        throw cause;
      }
      finally
      {
        // This runs on success, on early return and on failure, so the session and the log are
        // always released before the exit call.
        tool.logout();
        tool.closeLog();
      }
      System.exit(0);
    }
    catch(Exception cause)
    {
      System.exit(1);
    }
  }

  /**
   * Callers must handle a null return, which happens whenever the ping path is taken instead of a
   * service call.
   */
  public GenericServiceResult run()
  throws Exception
  {
    ProgramOptionsProcessor op = getOptionsProcessor();
    
    String service = ClientUtils.getStringIfPostTrimNonEmpty(op.get("IdcService", "service"));
    boolean ping = ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true);
    // The ping option wins over a service name, so setting both only pings.
    if(!ping && service != null)
    {
      Generic request = createServiceRequest(service);
      
      // add any custom metadata if present
      Map<String, String> metadata = getCustomMetadataIfPresent(op);
      // Each custom metadata entry becomes a request property before the request is logged or
      // sent, so the verbose payload shows the final request.
      for(Map.Entry<String, String> entry : metadata.entrySet())
      {
        GenericUtils.addRequestProperty(request, entry.getKey(), entry.getValue());
      }
      
      if(isVerbose())
      {
        log(ClientMessages.ucmclient_content_server_request_payload().toString());
        log(request);
      }
      
      // send the request and wait for the response
      long initial = System.currentTimeMillis();
      
      if(!isSilent() && !isQuiet())
      {
        log(ClientMessages.ucmclient_performing_generic_service_call(service).toString());
      }
      
      Generic response = sendRequest(request);
      // A null response is turned into an exception here, because the status extraction and
      // result-set walk below would otherwise fail on it.
      if(response == null)
      {
        throw new IllegalStateException(ClientMessages.ucmclient_generic_service_response_null_error(service).toExceptionString());
      }
      
      if(isVerbose())
      {
        log();
        log(ClientMessages.ucmclient_content_server_response_payload().toString());
        log(response);
      }
      
      // The status code is read before the error check, so it is recorded even when
      // ignoreResponseError lets an error response through.
      int statusCode = GenericUtils.getResponseCode(response);
      
      boolean ignoreResponseError = ClientUtils.getBooleanValue(op.get("ignoreResponseError"), false, true);
      if(!ignoreResponseError)
      {
        // throw if any response errors
        GenericUtils.throwOnResponseError(response);
      }
      
      long completion = System.currentTimeMillis();
      // The timing covers sending, status extraction and the error check. For example, 1234 ms
      // gives a duration of 1 (integer division) and a durationDouble of round(123.4)/100 = 1.23.
      long duration = (completion - initial)/1000;
      double durationDouble = Math.round(((completion - initial)/1000.0)*100.0)/100.0;
      if(isVerbose())
      {
        log(ClientMessages.ucmclient_generic_service_stats(durationDouble).toString());
      }
      if(!isSilent())
      {
        log(ClientMessages.ucmclient_generic_service_completed().toString());
      }
      
      // return a result object containing information to be checked by caller
      GenericServiceResult result = new GenericServiceResult();
      result.setStatusCode(statusCode);
      result.setDuration(duration);
      result.setDurationDouble(durationDouble);
      
      boolean extractResponseData = ClientUtils.getBooleanValue(op.get("extractResponseData"), true, true);
      if(extractResponseData)
      {
        result.setResponseLocalData(GenericUtils.getResponseLocalData(response));
        
        // Rows keep their response order inside each list, but the HashMap of result-set names
        // does not keep the response order.
        Map<String, List<Map<String, String>>> responseResultSets = new HashMap<String, List<Map<String, String>>>();
        List<ResultSet> resultSets = response.getService().getDocument().getResultSet();
        for(ResultSet rs : resultSets)
        {
          List<Map<String, String>> list = new ArrayList<Map<String, String>>();
          // If two result sets share a name, the later one replaces the earlier list in the map.
          responseResultSets.put(rs.getName(), list);
          for(Row row : rs.getRow())
          {
            // Each row becomes a column-name to value map. If a field name repeats within a row,
            // the last value wins.
            Map m = new HashMap();
            for(Field f : row.getField())
            {
              m.put(f.getName(), f.getValue());
            }
            list.add(m);
          }
        }
        result.setResponseResultSets(responseResultSets);
      }
      
      // The full response object is attached only on request. Otherwise getResponseObject stays
      // null.
      boolean saveResponseObject = ClientUtils.getBooleanValue(op.get("saveResponseObject"), false, true);
      if(saveResponseObject)
      {
        result.setResponseObject(response);
      }
      
      return result;
    }
    else
    {
      // The ping branch produces no result object, so null is returned.
      ping();
      return null;
    }
  }
  
  /**
   * The revision suffix is appended only when this class reports a non-empty revision. The
   * parent's revision comes from AbstractTool's own static idcVersionInfo.
   */
  protected String getToolClassAndRevision()
  {
    String revision = ClientUtils.getRevision(idcVersionInfo(null));
    String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
    return "GenericServiceTool" + (revision != null && revision.length() > 0 ? " [r" + revision + "]/[p" + parentRevision + "]" : "");
  }

  protected String getToolHeader()
  {
    return TOOL;
  }

  protected String getToolRestrictionsOptionsResource()
  {
    return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
  }
  
  protected String getToolDefaultOptionsResource()
  {
    return TOOL_DEFAULT_OPTIONS_RESOURCE;
  }

  protected String getUsage()
  {
    return ClientMessages.ucmclient_generic_service_usage().toString();
  }
  
  /**
   * This static method hides the one in AbstractTool, so an unqualified idcVersionInfo call inside
   * this class resolves here.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 130890 $";
  }
  
  /**
   * The setters are protected, so only the tool or subclasses fill this object in. Getters for
   * unset parts return their defaults, null or 0.
   */
  public static class GenericServiceResult
  {
    /**
     * Return the number of seconds it took to complete the call.
     */
    public long getDuration()
    {
      return m_duration;
    }
    protected void setDuration(long duration)
    {
      m_duration = duration;
    }
    private long m_duration;
    
    /**
     * Return the number of seconds as a double with two decimal 
     * places it took to complete the call.
     */
    public double getDurationDouble()
    {
      return m_durationDouble;
    }
    protected void setDurationDouble(double durationDouble)
    {
      m_durationDouble = durationDouble;
    }
    private double m_durationDouble;
    
    /**
     * Return the status code returned from the call.
     */
    public int getStatusCode()
    {
      return m_statusCode;
    }
    protected void setStatusCode(int statusCode)
    {
      m_statusCode = statusCode;
    }
    private int m_statusCode;
    
    /**
     * Return the local data from the response.
     * @return Map containing local data
     */
    public Map<String, String> getResponseLocalData()
    {
      return m_localData;
    }
    protected void setResponseLocalData(Map<String, String> localData)
    {
      m_localData = localData;
    }
    /**
     * This remains null when extractResponseData is disabled, and so does m_resultSets.
     */
    private Map<String, String> m_localData;
    
    /**
     * Return the result sets in a Map structure, where each key
     * is the name of the result set, and the value is a List of 
     * Map objects, each of which contains a key which is the column 
     * name, and the value which is the column value.
     * @return Map containing result set data
     */
    public Map<String, List<Map<String, String>>> getResponseResultSets()
    {
      return m_resultSets;
    }
    protected void setResponseResultSets(Map<String, List<Map<String, String>>> resultSets)
    {
      m_resultSets = resultSets;
    }
    private Map<String, List<Map<String, String>>> m_resultSets;
    
    /**
     * Return the entire response object returned from the call, null if not enabled by configuration.
     * @return Generic response object
     */
    public Generic getResponseObject()
    {
      return m_response;
    }
    protected void setResponseObject(Generic response)
    {
      m_response = response;
    }
    private Generic m_response;
  }
}
