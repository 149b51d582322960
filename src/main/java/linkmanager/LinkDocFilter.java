/*
 * Blocks deletion of documents that are still referenced by links. doFilter stores the workspace,
 * binder and context in fields that the other methods read, so it must run before them. Only the
 * "updateExtendedAttributes" parameter triggers a check; every path returns 0.
 */
package linkmanager;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class LinkDocFilter implements FilterImplementor
{
  protected ExecutionContext m_context;
  protected DataBinder m_binder;
  protected Workspace m_workspace;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    int result = 0;
    this.m_workspace = ws;
    this.m_binder = binder;
    this.m_context = cxt;
    String param = (String)cxt.getCachedObject("filterParameter");

    if (param.equals("updateExtendedAttributes"))
    {
      result = updateExtendedAttributes();
    }

    return result;
  }

  protected int updateExtendedAttributes()
    throws ServiceException
  {
    String revAction = (String)this.m_context.getCachedObject("attributes:revAction");

    // Any revision action not starting with "delete" passes through unchecked.
    if (revAction.startsWith("delete")==false)
    {
      return 0;
    }
    try {
    	boolean isLocked = false;
    	boolean isAllowForce = SharedObjects.getEnvValueAsBoolean("AllowForceDelete", false);
    	boolean isForce = DataBinderUtils.getBoolean(this.m_binder, "isForceDelete", false);
    	//support for AllowForceDelete
    	if(!isAllowForce || !isForce)
    	{
	    	boolean isNotAllowAdmin = SharedObjects.getEnvValueAsBoolean("AdminNotAllowedDeleteLinked", false);
	    	
	    	// AdminNotAllowedDeleteLinked locks everyone; otherwise only callers lacking access
	    	// right 8 are locked.
	    	if(isNotAllowAdmin) {
	    		isLocked = true;
	    	}else{
	    		// This cast requires the context to be a Service.
	    		Service service = (Service)this.m_context;
	    		boolean isAdmin = service.checkAccess(this.m_binder, 8);
	    		isLocked = !isAdmin;
	    	}
    	}
    	if(isLocked) {
    		checkLocked();
    	}
    } catch (DataException e) {
    	Report.trace("linkmanager", "Unable to check delete status.", e);
    }
    
    
    return 0;
  }

  public void checkLocked()
    throws ServiceException, DataException
  {
    ResultSet rset = this.m_workspace.createResultSet("QdocLinks", this.m_binder);
    // One matching QdocLinks row is enough to refuse the delete.
    if (rset != null && rset.isRowPresent())
    {
      String docName = this.m_binder.getLocal("dDocName");
      String msg = LocaleUtils.encodeMessage("csLkDocIsReferenced", null, docName);
      if (this.m_context instanceof Service)
      {
        Service service = (Service)this.m_context;
        service.createServiceException(null, msg);
      }
      throw new ServiceException(msg);
    }
  }
  
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 76648 $";
  }
}
