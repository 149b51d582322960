/*
 * The related content component's install at start: refused beside the records component's
 * links, then the install and updates of RelatedInstaller.
 */
package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class RelatedInstallFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    if ("extraAfterServicesLoadInit".equals(cxt.getCachedObject("filterParameter")))
    {
      RelatedInstaller.checkForRmaLinksComponent();
      RelatedInstaller.doInstall(ws, cxt);
      RelatedInstaller.doUpdate(ws, cxt);
    }
    return CONTINUE;
  }
}
