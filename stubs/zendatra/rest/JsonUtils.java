/* Stand-in of the host server core: writes REST beans as JSON, through Jackson. */
package zendatra.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils
{
  public static String convertBeanToJSON(Object bean)
  {
    try
    {
      return new ObjectMapper().writeValueAsString(bean);
    }
    catch (JsonProcessingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
