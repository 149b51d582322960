/*
 * Starts a refinery server process: main builds an instance whose init initializes the shared
 * static RefServerManager and then starts its service.
 */
import cymevik.server.RefServerManager;

import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.util.IdcMessage;

public class IdcRefinery
{
    protected static RefServerManager m_serverManager = new RefServerManager();

    protected static int m_port;
    
    /**
     * Main method that starts IdcRefinery
     * 
     * @param args command line parameters
     */
    public static void main(String[] args)
    {
        IdcRefinery idcRefinery = new IdcRefinery();
        try
        {
            idcRefinery.init();
        }
        catch (Throwable t)
        {
            // Any failure during startup is reported as fatal, printed as a localized message on
            // stderr, and ends the process with status -1.
            Report.fatal(null, null, t);
            IdcMessage msg = new IdcMessage(t);
            System.err.println(LocaleResources.localizeMessage(null, msg, null).toString());
            System.exit(-1);
        }
    }

    /**
     * Called from main()
     * 
     * @throws Exception
     */
    public void init() throws Exception
    {
        m_serverManager.init();
        
        // Runs only after init has completed; an exception from either call propagates to main.
        m_serverManager.serviceStart(0, 0);
        
    }

    // version info for this file
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 69916 $";
    }
    
}
