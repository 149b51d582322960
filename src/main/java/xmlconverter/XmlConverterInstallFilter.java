/*
 * Filter that, at the extraAfterConfigInit event, raises the NumAdditionalRenditions environment
 * setting to at least 2 and leaves larger configured values unchanged. Every other parameter
 * passes through, and CONTINUE is always returned.
 */
package xmlconverter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class XmlConverterInstallFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj == null || !(paramObj instanceof String)) {
      return CONTINUE;
    }
    param = (String)paramObj;
    if (param.equals("extraAfterConfigInit")) {
      int minNumAdditionalRends = 2;
      // A missing setting reads as 0, so an unset value or 1 becomes 2 while 3 stays 3; the new
      // value is stored back in the environment as a string.
      int numAdditionalRends = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
      if (numAdditionalRends < minNumAdditionalRends) {
        SharedObjects.putEnvironmentValue("NumAdditionalRenditions", String.valueOf(minNumAdditionalRends));
      }
    }
    return CONTINUE;
  }

  public static Object idcVersionInfo(Object appData)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 69359 $";
  }
}
