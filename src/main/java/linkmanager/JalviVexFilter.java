/*
 * Reacts to site-structure events raised during a request by updating the state of stored link
 * records. doFilter reads the event name cached under filterParameter, stores the workspace,
 * binder and context in fields, and then calls the one handler for that event. Each handler copies
 * request values into a new work binder, keyed by container (the site), resource and resource type
 * node. It stamps that binder with the current time through determineUpdateTs and runs a named
 * workspace query that marks matching links broken (state N) or fixed (state Y). The handlers read
 * the fields, so doFilter must run first.
 */
package linkmanager;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.Date;

public class JalviVexFilter implements FilterImplementor
{
	/**
	 * These three fields are set on every doFilter call and read by the handler methods, so those
	 * methods only see the current request after doFilter has run.
	 */
	protected Workspace m_workspace = null;
	protected DataBinder m_binder = null;
	protected ExecutionContext m_cxt = null;

	public JalviVexFilter()
	{
	}

	/**
	 * Called by system to do the filtering
	 * @param ws workspace
	 * @param binder binder of request
	 * @param cxt execution context
	 * @return 0, so that the other filters are called
	 * @throws DataException
	 * @throws ServiceException
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException,ServiceException
	{
		m_workspace = ws;
		m_binder = binder;
		m_cxt = cxt;

		// The event name comes from the context cache, not the binder; names other than the four
		// checked below do nothing.
		String param = (String)cxt.getCachedObject("filterParameter");
		// Returning 0 when no event name is cached lets unrelated requests pass through untouched.
		if (param == null ) {
			return 0;
		}

		try {
			if ( param.equals("JalviVexPropertyChange") ) {
				propertyChange();
			} else if ( param.equals("JalviVexAddNode") ) {
				addNode();
			} else if ( param.equals("JalviVexDeleteNode") ) {
				deleteNode();
			} else if ( param.equals("JalviVexMoveNode") ) {
				moveNode();
			}
		} catch ( DataException e ) {
			// A failed query is only traced, so link updates never stop the request or the
			// following filters; a ServiceException is not caught here and still propagates.
			Report.trace("linkmanager","JalviVexFilter: unable to do filter event "+param, e);
		}
		// call other filters
		return 0;
	}

	/**
	 * Node property change:
	 * If nodeId changes, then the old nodeId is the 'broken' resource, and the new
	 * nodeID is a 'fixed' resource.
	 * Otherwise, the changed nodeId is the 'broken' resource.
	 * For label changes, we should change the ss_link_node alias.
	 *
	 */
	public void propertyChange()
		throws DataException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String property = m_binder.getLocal("property");
		String value = m_binder.getLocal("value");
		String oldValue = m_binder.getLocal("oldValue");

		// we should get these
		Report.trace("linkmanager","JalviVexFilter.propertyChange:siteId="+siteId+" nodeId="+nodeId+" property:"+property+" value="+value+" oldValue="+oldValue,null);
		// An unchanged value means nothing to update; if either value is null the check is skipped
		// and the updates still run.
		if ( (oldValue != null) && (value != null) && oldValue.equals(value) ) {
			return;
		}

		// Container and resource type are shared by every query below; only resource, state and
		// alias change from step to step.
		DataBinder workBinder = new DataBinder();
		workBinder.putLocal("dLkContainerId", siteId);
		workBinder.putLocal("dLkResourceType", "node");

		// the latest UpdateTs to set on the broken links
		determineUpdateTs(workBinder);

		// Example: changing nodeId from a to b marks links to a broken and links to b fixed,
		// reusing one work binder so the second query overwrites dLkResource and dLkState.
		if (property.equals("nodeId")) {
			if ( oldValue != null ) {
				// mark old node broken
				workBinder.putLocal("dLkResource", oldValue);
				workBinder.putLocal("dLkState", "N");
				m_workspace.execute("UssLinksBroken", workBinder);
			}

			if ( value != null ) {
				// now mark new node fixed
				workBinder.putLocal("dLkResource", value);
				workBinder.putLocal("dLkState", "Y");
				m_workspace.execute("UssLinksFixed", workBinder);
			}
		} else {
			// mark 'nodeId' broken
			workBinder.putLocal("dLkResource", nodeId);
			workBinder.putLocal("dLkState", "N");
			m_workspace.execute("UssLinksBroken", workBinder);
			// For a label change the broken update above has already run; the alias update then
			// adds link type ss_link_node and the new label as alias, and is skipped when the new
			// label is null.
			if ( property.equals("label") ) {
				workBinder.putLocal("dLkType", "ss_link_node");
				if ( value != null ) {
					workBinder.putLocal("dLkResourceAlias", value);
					m_workspace.execute("UtypeAliasLinks", workBinder);
				}
			}
		}
	}

	/**
	 * Method's params are:
	 *		siteId, nodeId (parent), newNodeId
	 * For adds, newNodeId is the new resource. Links to it are marked as fixed.
	 *
	 */
	public void addNode()
		throws DataException
	{
		String siteId = m_binder.getLocal("siteId");
		String parentNodeId = m_binder.getLocal("nodeId");
		String nodeId = m_binder.getLocal("newNodeId");


		DataBinder workBinder = new DataBinder();
		workBinder.putLocal("dLkContainerId", siteId);
		workBinder.putLocal("dLkResource", nodeId);
		workBinder.putLocal("dLkResourceType", "node");
		workBinder.putLocal("dLkState", "Y");

		determineUpdateTs(workBinder);
		// The count returned by execute is used only in the trace.
		long result = m_workspace.execute("UssLinksFixed", workBinder);
		Report.trace("linkmanager","JalviVexFilter.addNode:siteId="+siteId+" nodeId="+parentNodeId+" newNodeId:"+nodeId+" noUpdated="+result,null);
	}

	/**
	 * Nodes are deleted. Links to the deleted node and to each removed child
	 * node are flagged broken.
	 *
	 */
	public void deleteNode()
		throws DataException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");

		DataBinder workBinder = new DataBinder();
		workBinder.putLocal("dLkContainerId", siteId);
		workBinder.putLocal("dLkResource", nodeId);
		workBinder.putLocal("dLkResourceType", "node");
		workBinder.putLocal("dLkState", "N");

		determineUpdateTs(workBinder);
		// Deletion uses the UlinkResourceBroken query, unlike the UssLinksBroken query used by the
		// other handlers.
		long r = m_workspace.execute("UlinkResourceBroken", workBinder);
		Report.trace("linkmanager", "JalviVexFilter.deleteNode:siteId="+siteId+" nodeId="+nodeId+" noUpdated="+r,null);

		// check if any children nodes removed too. These should be broken
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("RemovedNodes");
		if ( (drset != null) && drset.isRowPresent() ) {
			int nIndex = ResultSetUtils.getIndexMustExist(drset, "nodeId");
			// Rewinds to the first row before walking all rows, moving on with next() at the end
			// of each pass.
			drset.first();
			while ( drset.isRowPresent() ) {
 		       String val = drset.getStringValue(nIndex);
               workBinder.putLocal("dLkResource", val);
       			long result = m_workspace.execute("UlinkResourceBroken", workBinder);
       			Report.trace("linkmanager", "JalviVexFilter.deleteNode children:siteId="+siteId+" nodeId="+val+" noUpdated="+result,null);
               			drset.next();
      		}
		}
	}

	/**
	 * Moving of nodes from a prior parent to a new parent.
	 * Post broken event for nodeId
	 * @throws DataException
	 */
	public void moveNode()
		throws DataException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String newParentId = m_binder.getLocal("newParentId");

		// query
		DataBinder workBinder = new DataBinder();
        // Only the moved node is marked broken; newParentId is read just for the trace, and no
        // fixed update is issued.
        workBinder.putLocal("dLkContainerId", siteId);
        workBinder.putLocal("dLkResource", nodeId);
        workBinder.putLocal("dLkResourceType", "node");
        workBinder.putLocal("dLkState", "N");

		determineUpdateTs(workBinder);
        long result = m_workspace.execute("UssLinksBroken", workBinder);
        Report.trace("linkmanager", "JalviVexFilter.moveNode:siteId="+siteId+" nodeId="+nodeId+" newParentId="+newParentId+ " noUpdated="+result,null);
	}

	/**
	 * Sets the latestUpdateTs on the binder as the current system timestamp.
	 * Typically used prior to a link broken or link fixed update.
	 *
	 * @param binder
	 */
	public void determineUpdateTs( DataBinder binder )
	{
		// LocaleUtils.formatODBC turns the current time into an ODBC-style timestamp string,
		// stored as latestUpdateTs for the link queries to read from the binder.
		Date dte = new Date();
		String dteStr = LocaleUtils.formatODBC(dte);
		binder.putLocal("latestUpdateTs", dteStr);
	}

	/**
	 * Is called by rollup scripts to determine your product name, and version.
  	 *
	 **/
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 76648 $";
	}
}
