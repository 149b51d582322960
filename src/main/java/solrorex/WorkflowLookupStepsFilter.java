/*
 * Copies the steps of the workflow named by dWfID into the binder as the WorkflowSteps result set,
 * using the QworkflowSteps query; without a dWfID nothing is added.
 */
package solrorex;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class WorkflowLookupStepsFilter implements FilterImplementor
{

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        String dWfID = binder.getLocal("dWfID");
        if (dWfID != null && dWfID.length() > 0)
        {
            DataBinder db = new DataBinder();
            db.putLocal("dWfID", dWfID);
            ResultSet rs = ws.createResultSet("QworkflowSteps", db);
            // The query result is copied into a DataResultSet, so the binder gets a mutable copy
            // rather than the query's own result set.
            MutableResultSet mrs = new DataResultSet();
            mrs.copy(rs);
            binder.addResultSet("WorkflowSteps", mrs);
        }
           
        return 0;
    }
    
    /**
     * Get component compilation version information.
     *
     * @param appObj ignored
     * @return the version information
     */
    public static Object idcVersionInfo(Object appObj )
    {   
      // Returns a fixed string; the argument is not used.
      return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
    }
}
