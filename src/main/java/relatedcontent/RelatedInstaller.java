/*
 * Sets up and upgrades the database tables for the related content component during server
 * startup. Each step is guarded by a value stored in the database configuration under a component
 * name and a version key. A step runs only when its stored value is missing or different, and the
 * value is written only after the step finishes. If a step throws, its marker is not written, so
 * the step runs again on the next start. The ExecutionContext passed in must be an
 * IdcExtendedLoader, because both entry points cast it.
 */
package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.shared.SharedObjects;

public class RelatedInstaller
{
  /**
   * The install and update keys and values below are read and written by doInstall and doUpdate.
   * Changing one makes its step run again on databases that stored the old pair.
   */
  public static final String m_installVersion = "7.1.3 05/01/06";
  public static final String m_installValue = "1";

  public static final String m_updateVersion = "7.1.3 05/09/06";
  public static final String m_updateValue = "1";

  public static final String m_updateVersion2 = "8.0 04/04/07";
  public static final String m_updateValue2 = "2";

  public static final String m_updateVersion3 = "10.1.3.3.2 09/18/07";

  public static final String m_updateVersion4 = "11.1.1.2.0 03/17/08";

  public static final String m_updateVersion5 = "11.1.1.2.0 08/07/08";

  public static final String m_updateVersion6 = "11.1.1.2.0 12/16/08";

  public static final String m_updateVersion7 = "11.1.1.2.0 09/18/14";

  public static final String m_updateValue4 = "4";
  public static final String m_updateValue3 = "3";
  public static final String m_updateValue5 = "5";
  public static final String m_updateValue6 = "6";


  /**
   * Stops with an error when an RmaLinkClasses table is loaded, so this component is not used
   * alongside that one.
   */
  public static void checkForRmaLinksComponent()
    throws ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("RmaLinkClasses");
    if( drset != null )
    {
      String errorMsg = LocaleResources.getString(
                  "csRelatedContentRmaLinksInstalled", null);
      throw new ServiceException(errorMsg);
    }
  }

  /**
   * Runs only when no install marker exists. Existing RmaLink tables are exported before the new
   * tables are created and are imported afterward, so their data moves into the new tables. The
   * system link types are added last.
   */
  public static void doInstall(Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    String configValue = loader.getDBConfigValue("ComponentInstall",
                             "RelatedContent", null);
    if( configValue == null )
    {
      String message = LocaleResources.getString(
                  "csRelatedContentInstallingComponent", null);
      Report.info("relatedcontent", message, null);

      RelatedDBUtils.exportRmaLinkTables(ws, loader);
      RelatedDBUtils.createRelatedContentTables(ws, loader);
      RelatedDBUtils.importRmaLinkTables(ws);
      RelatedDBUtils.addSystemRelatedTypes(ws);

      loader.setDBConfigValue("ComponentInstall",
                   "RelatedContent", m_installVersion, m_installValue);
    }
  }

  public static void doUpdate(Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    String configValue = loader.getDBConfigValue("ComponentUpdate",
                             "RelatedContent", m_updateVersion);
    // For a missing value, parseInteger returns 0 and the field is added. A stored "1" skips the
    // whole block.
    if( (configValue == null) || !configValue.equals(m_updateValue) )
    {
      int configValueInt = NumberUtils.parseInteger(configValue, 0);
      if( configValueInt < 1 )
      {
        RelatedDBUtils.addNumberLinkedField(ws, loader);
        configValueInt += 1;
      }
      loader.setDBConfigValue("ComponentUpdate",
                   "RelatedContent", m_updateVersion, m_updateValue);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate",
                       "RelatedContent", m_updateVersion2);

    // Each later block reads its own version key and compares it with its own value. A database
    // that is missing several steps runs them in order during a single call.
    if( (configValue == null) || !configValue.equals(m_updateValue2) )
    {
      RelatedDBUtils.alterDocNameFields(ws);
      loader.setDBConfigValue("ComponentUpdate",
                   "RelatedContent", m_updateVersion2, m_updateValue2);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate",
            "RelatedContent", m_updateVersion4);
    if (configValue == null || !configValue.equals(m_updateValue3))
    {
        RelatedDBUtils.addDocRevisionIdField(ws, loader);
        loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion4, m_updateValue3);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate",
            "RelatedContent", m_updateVersion5);
    if (configValue == null || !configValue.equals(m_updateValue4))
    {
        // These three steps share one marker, so a failure in any of them makes all three run
        // again on the next start.
        RelatedDBUtils.addLastModifiedDate(ws, cxt);
        RelatedDBUtils.addLinkTypeCheckinDesc(ws, loader);
        RelatedDBUtils.updateSystemRelatedTypesCheckinDesc(ws);
        loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion5, m_updateValue4);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate",
            "RelatedContent", m_updateVersion6);
    if (configValue == null || !configValue.equals(m_updateValue5))
    {
        RelatedDBUtils.updateCustomRelatedTypesCheckinDesc(ws);
        loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion6, m_updateValue5);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate",
             "RelatedContent", m_updateVersion7);
    if( (configValue == null) || !configValue.equals(m_updateValue6) )
    {
       // addNumberLinkedField also runs in the first block; this later marker makes it run once
       // more on databases that already recorded the first one.
       RelatedDBUtils.addNumberLinkedField(ws, loader);
       loader.setDBConfigValue("ComponentUpdate",
                    "RelatedContent", m_updateVersion7, m_updateValue6);
    }
  }

///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
