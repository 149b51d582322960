/*
 * Declares the contract for tracking subjects. An implementation is first initialized with
 * property parameters, a weblayout environment map and a tenant. It then loads and registers
 * subjects, reports their modification times and handles changes per service instance. The same
 * subject, service and table triple identifies an instance across
 * checkServiceInstanceForChangeAndLock, finishHandleChange and FailedHandleChange. Tenant-level
 * calls register, unregister or count subjects by tenant name and host.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface SubjectLoader 
{
	public static final String IDC_VERSION_INFO =
			"releaseInfo=dev,releaseRevision=$Rev: 172821 $";

	/** Initializes SubjectLoader object.
	 * @throws ServiceException
	 */
	public void init(Hashtable propParams, Map containerWeblayoutEnvironment, String tenant) throws ServiceException;
	/**
	 * Loads the registered subjects.
	 * @throws ServiceException
	 */
	public void loadRegisteredSubjects()  throws ServiceException;
	/**
	 * Registers a subject.
	 * @param subjectName
	 */
	public void registerSubject(String subjectName);	
	
	public boolean skipCheck();	
	
	/**
	 * @param subjectName
	 * @return last modified time of the subject
	 */
	public long getLastModifiedDate(String subjectName);
	
	/**
	 * Returns a raw HashMap, so callers must cast its keys and values, and it can fail with
	 * DataException.
	 */
	public HashMap getSubjectsModifiedDate() throws DataException;
	/**
	 * 
	 * @param id
	 * @param instances
	 * @return
	 * @throws DataException
	 */
	public long touchSubject(String id, Vector instances) throws DataException;
	
	public void notifyLastAction(String lastAction);
	/**
	 * 
	 * @param subjectId Subject name
	 * @param serviceId IDC service
	 * @param tableName table name
	 * @param useChangeDate
	 * @return
	 */
	public boolean checkServiceInstanceForChangeAndLock(String subjectId, String serviceId, String tableName, boolean useChangeDate);
	
	public DataResultSet getChangedServiceInstances(SubjectData subjObj) throws DataException;
	
	/**
	 * Finalize procedure for service instance.
	 */
	public void finishHandleChange(String subjectId, long lastUpdatedTime, String serviceId, String tableName);
	
	public void FailedHandleChange(String subjectId, String serviceId, String tableName);
	
	public void registerAllSubjectsOnTenant(String tenantName, String tenantHost) throws DataException;
	
	public void unregisterAllSubjectsOnTenant(String tenantName, String tenantHost) throws DataException;
	
	/**
	 * Takes only a list of hosts, unlike the single-tenant variants, which also take a tenant
	 * name.
	 */
	public void unregisterAllSubjectsOnTenants(List tenantsHost) throws DataException;
	
	public int getProcessingSubjectsCountOnTenant(String tenantName, String tenantHost) throws DataException;
}
