/*
 * Service handler with two actions. One looks up a scheduled job definition by name in the
 * OCMScheduledJobs table and merges its columns into the request's local data. The other runs the
 * component configuration collector against the service's workspace.
 */
package lordarix;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.Properties;

/**
 * The Class OCMServiceHandler.
 */
public class OCMServiceHandler extends ServiceHandler
{
    /* (non-Javadoc)
   * @see zendatra.server.ServiceHandler#init(zendatra.server.Service)
   */
  @Override
  public void init(Service service) throws ServiceException, DataException
    {
        super.init(service);
    }
    
    /**
     * Puts the definition of the requested OCM scheduled job into the local data.
     *
     * @throws ServiceException the service exception
     * @throws DataException the data exception
     */
    @IdcServiceAction 
    public void getOCMScheduledJobInfo() throws ServiceException, DataException
    {
      // The job name is read from request local data; a null or empty name leads to the message
      // for the missing-name case.
      String jobName = m_binder.getLocal("dSjName");
      
      if((jobName == null) || (jobName.length() == 0) ){
        IdcMessage message = new IdcMessage("csOCMcheduledJobNameMissing", new Object[0]);
        m_service.createServiceException(message);
      }
      DataResultSet jobSet = SharedObjects.getTable("OCMScheduledJobs");
      // getIndexMustExist requires the ocmSjName column to exist; findRow then searches that
      // column for the exact requested name.
      int nameIndex = ResultSetUtils.getIndexMustExist(jobSet, "ocmSjName");
      if (jobSet.findRow(nameIndex, jobName) == null) {
        //The specified job is not found, generate an exception.
        IdcMessage message = new IdcMessage("csOCMScheduledJobNotExists", new Object[] { jobName });
        m_service.createServiceException(message);
      }
      // The current row's columns are merged into local data, so the response carries keys such as
      // ocmSjInterval and ocmSjCommand.
      Properties jobProps = jobSet.getCurrentRowProps();
      DataBinder.mergeHashTables(m_binder.m_localData, jobProps);
    }
    
    /**
     * Collect comp config data.
     *
     * @throws ServiceException the service exception
     * @throws DataException the data exception
     */
    @IdcServiceAction 
    public void collectCompConfigData() throws ServiceException, DataException
    {
      LordaRix dataCollector = new LordaRix();
      // Collection runs synchronously in the request thread. DataException and ServiceException
      // from the collector propagate to the service, while write failures are only logged by the
      // collector.
      dataCollector.collectCompConfigData(m_workspace);
    }
    
    public static Object idcVersionInfo(Object obj) {
      return "releaseInfo=,releaseRevision=$Rev: 104399 $";
    }

}
