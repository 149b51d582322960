/*
 * Reloads every process configuration in the shared manager whenever the "privador" subject
 * is refreshed. This relies on BpelManagerLoader.init having already created the manager.
 */
package privador;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

public class BpelSubjectCallback extends SubjectCallbackAdapter
{
  public void refresh(String subject)
    throws DataException, ServiceException
  {
    OraBpelManager manager = BpelManagerLoader.getManager();
    manager.loadConfigurations();
  }

  public static Object idcVersionInfo(Object m)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 76220 $";
  }
}
