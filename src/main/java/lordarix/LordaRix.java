/*
 * Runs the CONFIG_INFO service in-process as the configured OCM admin user. It then reads the
 * enabled and disabled component names that the service leaves in the binder and writes them as a
 * properties file in the bin directory. The service lifecycle calls must all run, in order, before
 * the result sets are read. Each run deletes the earlier file before writing a new one, so an
 * older file never survives a run that reaches the delete step.
 */
package lordarix;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * OCM data collector.
 */
public class LordaRix
{

  /** Name of the file the component configuration is written to. */
  public static final String M_FILENAME = "ocm.cfg";
  
  /** Directory the configuration file is written to. */
  public static final String M_DIRECTORYNAME = SystemUtils.getBinDir();
  
  /** User the configuration info service runs as. */
  public static final String M_USERNAME = SharedObjects.getEnvironmentValue("OcmAdminUserId");

  /**
   * Collect comp config data.
   *
   * @param m_workspace the m_workspace
   *
   * @throws DataException the data exception
   * @throws ServiceException the service exception
   */
  public void collectCompConfigData(Workspace m_workspace) throws DataException, ServiceException
  {
      // Declared outside the try so the finally block can close the writer whether or not storing
      // succeeded.
      PrintWriter printWriter = null;
      Report.trace("ocm", "scheduledevent - start", null);
      try {
        // Get Configurations Info
          DataBinder binder = new DataBinder();

          // create Service Data
          ServiceData serviceData = ServiceManager.getService( "CONFIG_INFO" );

          // create service to collect configuration info
          Service colservice = ServiceManager.createService( serviceData.m_classID, m_workspace, null, binder, serviceData );

          // run as the configured OCM admin user
          colservice.fillUserData( M_USERNAME );
          colservice.setSendFlags( true, true );

          // run all service methods
          colservice.initDelegatedObjects();
          // These calls follow the normal service request lifecycle: user data and send flags are
          // set, then delegated objects, the security check, and the pre, main and post actions.
          // The result sets read below are taken from the binder only after all of these have run.
          colservice.globalSecurityCheck();
          colservice.preActions();
          colservice.doActions();
          colservice.postActions();
          
          StringBuffer stringBuffer = new StringBuffer();
          // Only the first column of each row is used, and each name is followed by a semicolon.
          // Rows A and B give "A;B;", while an absent or empty result set gives an empty string.
          DataResultSet compResultSet = (DataResultSet) binder.getResultSet("EnabledComponents");
          
          if (compResultSet != null) {
            for (compResultSet.first(); compResultSet.isRowPresent(); compResultSet.next()) {
                stringBuffer.append(compResultSet.getStringValue(0));
                stringBuffer.append(";");
            }
          }
          
          String enabledComponents = stringBuffer.toString();
        
          stringBuffer = new StringBuffer();
          // The same joining is repeated for the disabled list, using a fresh buffer so the
          // enabled names are not carried over.
          compResultSet = (DataResultSet) binder.getResultSet("DisabledComponents");
          if (compResultSet != null) {
          for (compResultSet.first(); compResultSet.isRowPresent(); compResultSet.next()) {
              stringBuffer.append(compResultSet.getStringValue(0));
              stringBuffer.append(";");
          }
          }
          
          String disabledComponents = stringBuffer.toString();
          
          // Store Files 
          FileUtils.deleteFile(M_DIRECTORYNAME + File.separator +  M_FILENAME);
          
          // Properties.store escapes the values and writes a timestamp line; a null comment
          // argument adds no comment line of its own.
          Properties properties = new Properties();
          properties.setProperty("EnabledComponents", enabledComponents);
          properties.setProperty("DisabledComponents", disabledComponents);
          
          printWriter = new PrintWriter(M_DIRECTORYNAME + File.separator +   M_FILENAME);
          properties.store(printWriter, null);
          
      } catch (DataException de) {
          // DataException and ServiceException are rethrown as ServiceException carrying the
          // original text. IOException is only logged, so a failed write returns normally to the
          // caller.
          throw new ServiceException("LordaRix.collectCompConfigData( ) - Unexpected DataException " + de);
      } catch (ServiceException se) {
          throw new ServiceException("LordaRix.collectCompConfigData( ) - Unexpected ServiceException " + se);
      } catch ( IOException ioe ) {
          Report.error("ocm", "LordaRix.collectCompConfigData( )-Unexpected IO Exception", ioe);
      } finally {
        if (printWriter != null) {
              printWriter.close();
        }
      }
  }
  
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 104408 $";
  }

}
