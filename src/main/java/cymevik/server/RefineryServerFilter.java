/*
 * Server filter hook that acts according to the filterParameter string in the execution context.
 * It grants admin roles to refinery administrators once user attributes are loaded, serves and
 * stores user records through RefUserServiceUtils, returns -1 for two default-loading events, and
 * appends refinery and per-agent job counts to the request audit report. Each counter is an int
 * array whose element 0 is the live count and element 1 the value seen at the previous report;
 * auditReportAndDelta copies element 0 into element 1 after printing, so each delta covers the
 * time since the last audit report.
 */
package cymevik.server;

import cymevik.agent.AgentAuditInfo;
import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.queue.ConversionJobsManager;
import cymevik.queue.QueueData;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcAppendable;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RefineryServerFilter implements FilterImplementor
{
	public RefineryServerFilter()
	{
	}

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		Object param = cxt.getCachedObject("filterParameter");

		// An absent or non-String parameter returns 0 at once, as does any parameter not matched
		// below.
		if(param == null || !(param instanceof String))
			return 0;

		// This filter method is to modify membership of the admin role
		if(param.equals("afterLoadNoWorkspaceUserAttributes"))
		{
			refineryUserAttributesMap(binder, cxt);
		}
		else if(param.equals("loadUserData"))
		{
			// Looks up the user named by dName and sets the props as the return value only when
			// they are found, but returns 1 either way.
			String dName = binder.getLocal("dName");
			Properties props = RefUserServiceUtils.getUserProps(dName);
			if(props != null)
				cxt.setReturnValue(props);
			return 1;
		}
		else if(param.equals("updateUserDatabaseProfileData"))
		{
			// Element 0 of the cached parameters array is the UserData passed to
			// RefUserServiceUtils.insertUser.
			Object[] o = (Object[])cxt.getCachedObject(
					"updateUserDatabaseProfileData:parameters");
			UserData userProps = (UserData)o[0];
			RefUserServiceUtils.insertUser(userProps);
			return 1;
		}
		else if (param.equals("loadDefaultInfo"))
		{
			// These two events return -1 and do nothing else.
			return -1;
		}
		else if (param.equals("loadMetaOptionsLists"))
		{
			return -1;
		}
		else if(param.equals("requestAuditStatisticsReport"))
		{
			// Element 0 is the report buffer and element 3 an Integer duration; the other elements
			// are not used here.
			Object[] o = (Object[])cxt.getCachedObject("requestAuditStatisticsReport:parameters");
			IdcAppendable rpt = (IdcAppendable)o[0];
			int duration = ((Integer)o[3]).intValue();
			// (duration+500)/1000 rounds to the nearest second: 1499 gives 1 and 1500 gives 2.
			int interval = (duration+500)/1000;  // rounded seconds
			Report.trace("requestaudit", null, "csMonitorIBRJobCounts",
				new Object[] {
					Integer.valueOf(ConversionJobsManager.m_numCurJobs[0]),
					Integer.valueOf(ConversionJobsManager.m_numTotalJobs[0])
				});
			rpt.append("***Inbound Refinery Conversion Audit Report");
			auditReportAndDelta(rpt, "\nNumber of jobs currently processing", ConversionJobsManager.m_numCurJobs, interval);
			auditReportAndDelta(rpt, "\nNumber of total converted jobs", ConversionJobsManager.m_numTotalJobs, interval);

			// Each agent section reports four audit counters and both queue counts. The
			// queue-count arrays are passed to auditReportAndDelta, which writes element 1 of
			// whatever array they return.
			Properties agentProps = AgentManager.getAgentList();
			for(Enumeration e = agentProps.keys(); e.hasMoreElements();)
			{
				String agentName = (String)e.nextElement();
				AgentData adata = AgentManager.getAgent(agentName);
				AgentAuditInfo info = adata.m_auditInfo;
				QueueData qdata = adata.getQueueData();
				Report.trace("requestaudit", null, "csMonitorIBRAgentCount",
					new Object[] {
						Integer.valueOf(info.m_numSuccessJobs[0]),
						Integer.valueOf(info.m_numFailedJobs[0]),
						Integer.valueOf(info.m_numPassThruJobs[0]),
						Integer.valueOf(info.m_numIncompleteJobs[0]),
						Integer.valueOf(qdata.getPreConvertedQueueCounts()[0]),
						Integer.valueOf(qdata.getPostConvertedQueueCounts()[0])
					});

				rpt.append("\n***Inbound Refinery Agent "+agentName+" Audit Report***\n");
				auditReportAndDelta(rpt, "Number of successfully converted jobs", info.m_numSuccessJobs, interval);
				auditReportAndDelta(rpt, "\nNumber of failed conversion jobs", info.m_numFailedJobs, interval);
				auditReportAndDelta(rpt, "\nNumber of PassThru conversion job", info.m_numPassThruJobs, interval);
				auditReportAndDelta(rpt, "\nNumber of incomplete conversion jobs", info.m_numIncompleteJobs, interval);
				auditReportAndDelta(rpt, "\nNumber of jobs in the preconverted job queue", qdata.getPreConvertedQueueCounts(), interval);
				auditReportAndDelta(rpt, "\nNumber of jobs in the postconverted job queue", qdata.getPostConvertedQueueCounts(), interval);

				rpt.append('\n');
			}
		}

		return 0;
	}

	/**
	 * Appends a tab, the label, a tab, the count and then the delta. With cnts {12, 7} it prints
	 * 12 with delta 5 and leaves cnts at {12, 12}, so the next report shows delta 0 if no jobs
	 * arrived in between.
	 */
	protected void auditReportAndDelta(IdcAppendable rpt, String lbl, int[] cnts,
		int interval)
	{
		rpt.append("\t"+lbl+"\t"+cnts[0]);
		int delta = cnts[0]-cnts[1];
		cnts[1] = cnts[0];
		rpt.append(" delta over last "+interval+" Seconds: "+delta);
	}

	/**
	 * this method is adding user to 'admin' role, based on membership in the refineryadmin
	 * role or the fact that the username is sysadmin; sysadmin also gets the refineryadmin role
	 * @param cxt ExecutionContext
	 */
	protected void refineryUserAttributesMap(DataBinder binder,
		ExecutionContext cxt) throws DataException, ServiceException
	{
		// "anonymous" is matched case-sensitively and skipped, while "sysadmin" is compared
		// ignoring case.
		UserData userData = (UserData)cxt.getCachedObject("TargetUserData");
		String user = userData.m_name;
		if(!user.equals("anonymous"))
		{
			boolean isRefAdminRole = SecurityUtils.isUserOfRole(userData, "refineryadmin");
			if(isRefAdminRole || user.equalsIgnoreCase("sysadmin"))
			{
				grantTemporaryRole(userData, "admin", 8);
				if(!isRefAdminRole)
					grantTemporaryRole(userData, "refineryadmin", 8);
			}
		}
	}

	/**
	 * Adds a role entry to the in-memory UserData attribute list, creating and attaching the list
	 * if the user has none. A role already present under any letter case is left unchanged, so
	 * repeated calls add nothing.
	 */
	protected void grantTemporaryRole(UserData userData, String roleName, int privilege)
		throws ServiceException
	{
		Vector roleData = userData.getAttributes("role");
		if(roleData == null)
		{
			roleData = new Vector();
			userData.putAttributes("role", roleData);
		}

		UserAttribInfo extendedRole = new UserAttribInfo();
		extendedRole.m_attribType = "role";
		extendedRole.m_attribName = roleName;
		extendedRole.m_attribPrivilege = privilege;

		boolean extendRole = true;
		for(int i=0; i < roleData.size(); ++i)
		{
			UserAttribInfo info = (UserAttribInfo)roleData.elementAt(i);
			String curRole = info.m_attribName;
			if(curRole.equalsIgnoreCase(extendedRole.m_attribName))
			{
				// the role is already present.
				// Don't add it yet again.
				extendRole = false;
				break;
			}
		}

		if(extendRole)
		{
			roleData.add(extendedRole);
			if(SystemUtils.m_verbose)
			{
				Report.trace("userstorage", "System granted '" + extendedRole
					+ "' role to " + userData.m_name, null);
			}
		}
	}

	/**
	 * @return version info about this class
	 * @param arg - not used
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 128354 $";
	}
}
