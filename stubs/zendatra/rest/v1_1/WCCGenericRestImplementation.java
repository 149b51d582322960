/*
 * Stand-in of the host server core: the generic REST resource implementation. It runs the service
 * the request names (IdcService) with the request's values and files (F_stream, F_fileName: the
 * file field F), as the request's user, and answers the service's response as JSON: its local
 * values (LocalData) and result sets (ResultSets, each a list of rows of field values); a failed
 * service answers its status as an error.
 */
package zendatra.rest.v1_1;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.utils.FilesRestUtils;

public class WCCGenericRestImplementation extends RestImplementationBase
{
  public Response invoke(Map<String, Object> fileStreamData, Map<String, String> params)
  {
    initServiceBinder(params);
    String service = m_binder.getLocal("IdcService");
    if (service == null)
    {
      return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "IdcService");
    }
    try
    {
      for (Map.Entry<String, Object> e : fileStreamData.entrySet())
      {
        if (e.getKey().endsWith("_stream"))
        {
          String field = e.getKey().substring(0, e.getKey().length() - "_stream".length());
          String name = new File((String) fileStreamData.get(field + "_fileName")).getName();
          String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_" + name;
          FilesRestUtils.writeInputStreamToFile((InputStream) e.getValue(), path);
          m_binder.addTempFile(path);
          m_binder.putLocal(field, name);
          m_binder.putLocal(field + ":path", path);
        }
      }
      executeService(service);
    }
    catch (ServiceException e)
    {
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Service Failed");
    }
    return Response.ok(toJson(m_binder), MediaType.APPLICATION_JSON).build();
  }

  /** The binder's local values (LocalData) and result sets (ResultSets: lists of rows), for JSON. */
  static Map<String, Object> toJson(DataBinder binder)
  {
    Map<String, Object> response = new LinkedHashMap<>();
    Map<String, String> local = new LinkedHashMap<>();
    for (String key : new java.util.TreeSet<>(binder.getLocalData().stringPropertyNames()))
    {
      local.put(key, binder.getLocal(key));
    }
    response.put("LocalData", local);
    Map<String, Object> rsets = new LinkedHashMap<>();
    for (Object name : binder.getResultSets().keySet())
    {
      ResultSet rset = binder.getResultSet((String) name);
      List<Map<String, String>> rows = new ArrayList<>();
      for (boolean more = rset.first(); more; more = rset.next())
      {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < rset.getNumFields(); i++)
        {
          row.put(rset.getFieldName(i), rset.getStringValue(i));
        }
        rows.add(row);
      }
      rsets.put((String) name, rows);
    }
    response.put("ResultSets", rsets);
    return response;
  }
}
