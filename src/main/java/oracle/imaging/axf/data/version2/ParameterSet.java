/*
 * A set of parameters a command left in a conversation for the web pages, under its own id (pid).
 */
package oracle.imaging.axf.data.version2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class ParameterSet implements Serializable
{
  private final String cid;
  private final String parametersetId = UUID.randomUUID().toString();
  private final HashMap<String, String> parameters = new HashMap<String, String>();

  public ParameterSet(String cid)
  {
    this.cid = cid;
  }

  public String getCid()
  {
    return cid;
  }

  public String getParametersetId()
  {
    return parametersetId;
  }

  public HashMap<String, String> getParameters()
  {
    return parameters;
  }
}
