/* Stand-in of the host server core: JSON to and from binders, through Jackson. */
package zendatra.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class JsonUtils
{
  /** The JSON object in chars[start[0], length); start[0] is moved past it. */
  public static Map createObject(char[] chars, int[] start, int length) throws IOException
  {
    Map map = new ObjectMapper().readValue(new String(chars, start[0], length - start[0]), LinkedHashMap.class);
    start[0] = length;
    return map;
  }

  /**
   * Puts a JSON binder into the binder: LocalData's values as local values, and each of
   * ResultSets' result sets ({fields: [{name}], rows: [[...]]}) as a result set.
   */
  public static void mergeIntoDataBinder(Map json, DataBinder binder)
  {
    Map local = (Map) json.get("LocalData");
    for (Object e : (local == null ? new LinkedHashMap() : local).entrySet())
    {
      Map.Entry entry = (Map.Entry) e;
      binder.putLocal(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }
    Map rsets = (Map) json.get("ResultSets");
    for (Object e : (rsets == null ? new LinkedHashMap() : rsets).entrySet())
    {
      Map.Entry entry = (Map.Entry) e;
      Map rs = (Map) entry.getValue();
      List<String> names = new ArrayList<>();
      for (Object f : (List) rs.get("fields"))
      {
        names.add(String.valueOf(((Map) f).get("name")));
      }
      DataResultSet drset = new DataResultSet(names);
      for (Object row : (List) rs.get("rows"))
      {
        List<String> values = new ArrayList<>();
        for (Object v : (List) row)
        {
          values.add(v == null ? "" : String.valueOf(v));
        }
        drset.addRowWithList(values);
      }
      binder.addResultSet(String.valueOf(entry.getKey()), drset);
    }
  }

  /** The binder as a JSON binder: LocalData and ResultSets, in the form mergeIntoDataBinder reads. */
  public static String binderToJsonString(DataBinder binder) throws ServiceException
  {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("LocalData", new LinkedHashMap<>(binder.getLocalData()));
    Map<String, Object> rsets = new LinkedHashMap<>();
    for (Object e : binder.getResultSets().entrySet())
    {
      ResultSet rset = (ResultSet) ((Map.Entry) e).getValue();
      List<Map<String, String>> fields = new ArrayList<>();
      for (int i = 0; i < rset.getNumFields(); i++)
      {
        fields.add(Map.of("name", rset.getFieldName(i)));
      }
      List<List<String>> rows = new ArrayList<>();
      for (boolean more = rset.first(); more; more = rset.next())
      {
        List<String> row = new ArrayList<>();
        for (int i = 0; i < rset.getNumFields(); i++)
        {
          row.add(rset.getStringValue(i));
        }
        rows.add(row);
      }
      rsets.put(String.valueOf(((Map.Entry) e).getKey()), Map.of("fields", fields, "rows", rows));
    }
    json.put("ResultSets", rsets);
    try
    {
      return new ObjectMapper().writeValueAsString(json);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csJsonWriteError");
    }
  }

  /** As mergeIntoDataBinder, listing the names of the result sets it added. */
  public static void mergeIntoDataBinder(Map json, DataBinder binder, List newResultSets)
  {
    mergeIntoDataBinder(json, binder);
    Map rsets = (Map) json.get("ResultSets");
    if (rsets != null)
    {
      newResultSets.addAll(rsets.keySet());
    }
  }
}
