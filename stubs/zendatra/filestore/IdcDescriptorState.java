/* Stand-in of the host server core: the state of the descriptors of one request, by rendition. */
package zendatra.filestore;

import java.util.HashMap;
import zendatra.common.ExecutionContext;

public class IdcDescriptorState extends HashMap<String, Object>
{
  /** Marks the request's revision as having no web-viewable file. */
  public void updateToWebless(ExecutionContext cxt)
  {
    put("isWebless", "1");
    Object binder = cxt.getCachedObject("DataBinder");
    if (binder instanceof zendatra.data.DataBinder)
    {
      ((zendatra.data.DataBinder) binder).putLocal("dWebExtension", "");
    }
  }
}
