/* Stand-in of the host server core: one step of a service, a handler method or a query. */
package zendatra.server;

import java.util.List;
import java.util.Vector;

public class Action
{
  public static final int QUERY_TYPE = 1;
  public static final int EXECUTE_TYPE = 2;
  public static final int CODE_TYPE = 3;
  /** A sub-service: the service the function names runs in the request. */
  public static final int SUBSERVICE_TYPE = 4;
  public static final int SELECT_TYPE = 5;

  public int m_type = CODE_TYPE;
  public String m_function;
  public String m_rsName;
  public Vector<String> m_params = new Vector<>();
  /** The action's flags and error message; the code actions by name, once they are looked up. */
  public int m_controlFlag;
  public String m_errorMsg;
  public static java.util.Map<String, Object> m_codeMap = new java.util.HashMap<>();
  public static boolean m_isInitialized;

  public Vector<String> getParams()
  {
    return m_params;
  }

  public String getParamAt(int index)
  {
    return (index < m_params.size()) ? m_params.get(index) : null;
  }

  public int getNumParams()
  {
    return m_params.size();
  }
}
