/* Stand-in of the host server core: a registered service, its class, handlers and actions. */
package zendatra.server;

import java.util.ArrayList;
import java.util.List;

public class ServiceData
{
  public String m_name;
  public String m_classID = "zendatra.server.Service";
  public List<String> m_handlers = new ArrayList<>();
  public java.util.Vector<Action> m_actionList = new java.util.Vector<>();
  /** The subjects the service notifies as changed; its error message. */
  public java.util.Vector<String> m_subjects = new java.util.Vector<>();
  public String m_errorMsg;

  public String m_htmlPage;

  /** The kind of service; "SubService" for one that only other services call. */
  public String m_serviceType;

  /** The privilege a user needs on a document for the service (1 read, 2 write, 4 delete, 8 admin). */
  public int m_accessLevel = 1;
}
