/*
 * Runs one scheduled Light RM job on its own thread. The caller sets the binder and workspace
 * fields before starting it. run stamps the current time into jobRunDate and then executes the
 * service named by lrmSjServiceName.
 */
package zendatra.folders.lightrm;

import zendatra.common.LocaleResources;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;

import java.util.Date;

public class LightRMJobThread extends Thread
{
    public DataBinder m_binder = null;
    public Workspace m_workspace = null;
    public String m_jobName = null;
    
    
    public LightRMJobThread()
    {
    }


    public void run()
    {
        // Without a service name the thread ends at once and runs nothing.
        String serviceName = m_binder.getLocal( "lrmSjServiceName" );
        if ( serviceName == null )
        {
            return;
        }
        
        Date currentDate = new Date();
        // The run time is formatted with the shared ODBC date format.
        String jobRunDateStr = LocaleResources.m_odbcFormat.format( currentDate );
        m_binder.putLocal( "jobRunDate", jobRunDateStr );
        
        // A failing service is logged, and the connection is released after a success or a
        // failure.
        try
        {
            LightRMUtils.executeService( m_workspace, serviceName, m_binder );
        }
        catch ( Exception e )
        {
            SystemUtils.error( e, "LightRM Scheduled Job Failed" );
        }
        m_workspace.releaseConnection();        
    }

    public static Object idcVersionInfo( Object o )
    {
        String rev = "$Rev: 92865 $";
        return "releaseInfo=dev,releaseRevision=" + rev;
    }

}
