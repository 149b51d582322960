/*
 * Installs the AppAdapterSEBL component by handing fixed names to the installation helpers
 * inherited from AfInstallFilterBase. doInstall is the single entry point and runs six private
 * steps in a fixed sequence: an application field, the SEBLDocClass table, a view, a document
 * type, a scan rule and two profiles. Only createTables builds its definition locally, using the
 * extended loader to make the column descriptions, while every other step passes one name per item
 * to the base class.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.server.IdcExtendedLoader;

/**
 * SEBLInstallFilter - filter implementation to perform installation of
 * the AppAdapterSEBL component
 */
public class SEBLInstallFilter extends AfInstallFilterBase
{

   /** The name of this component. */
   private static final String COMP_NAME = "AppAdapterSEBL";

   /**
    * Returns the revision information for this class.
    *
    * @param arg Object containing options for displaying selected information.
    * Currently, this is ignored.
    * @return Object with the release label and release revision label
    */
   public static Object idcVersionInfo(Object arg)
   {
      // The argument is never read, and the same fixed label string is always returned.
      return "releaseInfo=dev,releaseRevision=$Rev: 93861 $";
   }

   /**
    * Perform installation tasks.
    *
    * @param binder data binder for the installation request.
    * @param ctx execution context of the installation.
    * @throws DataException
    * @throws ServiceException
    */
   protected void doInstall(DataBinder binder, ExecutionContext ctx)
         throws DataException, ServiceException
   {
      // The steps run in this order, so the SEBLDocClass table already exists when the view,
      // document type, rule and profiles are created; an exception from any step stops the
      // remaining ones.
      createAppFields();
      createTables();
      createViews();
      createDocType();
      createRule();
      createProfiles();
   }

   /**
    * Create the rules for this component
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createRule() throws DataException, ServiceException
   {
      createRule("SEBLScanRule");
   }

   /**
    * Create the application fields for this component.
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createAppFields() throws DataException, ServiceException
   {
      super.createAppField("SEBLAppScanProfiles");
   }

   /**
    * Create the tables for this component.
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createTables() throws DataException, ServiceException
   {
      String[] primKeys = new String[0];
      IdcExtendedLoader loader = getLoader();
      String tableName = "SEBLDocClass";
      // Both columns are described by one loader call that applies the same numeric argument, 100,
      // to each of them.
      FieldInfo[] columns = loader.createFieldInfo(
         new String[] {"documentClassification", "scanType"}, 100);
      // Only documentClassification is the key, so the table holds at most one scanType row per
      // classification.
      primKeys = new String[] {"documentClassification"};
      createTable(tableName, columns, primKeys);
   }

   /**
    * Create the views for this component.
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createViews() throws DataException, ServiceException
   {
      super.createView("SEBLDocClassView");
   }

   /**
    * Create the document types for this component.
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createDocType() throws DataException, ServiceException
   {
      super.createDocType("SiebelAttachment");
   }

   /**
    * Create the profiles for this component.
    *
    * @throws DataException
    * @throws ServiceException
    */
   private void createProfiles() throws DataException, ServiceException
   {
      super.createProfile("SiebelDocProfile");
      super.createProfile("SEBLScanProfile");
   }

}
