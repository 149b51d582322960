/*
 * Installs the EBS pieces of the AppAdapterEBS component through helpers of AfInstallFilterBase,
 * in a fixed order. The order is the EBSAppScanProfiles app field, the EBSDocClass table, the
 * EBSDocClassView view and the EBSAttachment document type. The EBSScanRule and EBSDocTypeRule
 * rules follow, and the EBSProfile and EBSScanProfile profiles come last.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.server.IdcExtendedLoader;

public class EBSInstallFilter extends AfInstallFilterBase {

  private static final String COMP_NAME = "AppAdapterEBS";

  @Override
  protected void doInstall(DataBinder binder, ExecutionContext ctx)
      throws DataException, ServiceException {
        
    createAppFields();    
    createTables();    
    createViews();    
    createDocType();    
    createRule();       
    createProfiles();     
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 93861 $";
  }
  
  //Creates the EBS rules
  private void createRule() throws DataException, ServiceException { 
	  createRule("EBSScanRule");
	  createRule("EBSDocTypeRule");	  
  }
	 
  private void createAppFields() throws DataException, ServiceException {
    super.createAppField("EBSAppScanProfiles");
  }
  
  
  //Creates the EBS document classification table
  private void createTables() throws DataException, ServiceException {
	  String[] primKeys = {};
	  String tableName;
	  FieldInfo[] columns;
	  // The loader from the base class only builds the column definitions here; createTable does
	  // the creation.
	  IdcExtendedLoader loader = getLoader();
	  
	  tableName = "EBSDocClass";
      // Both columns get length 100, and documentClassification is the primary key, so each
      // classification has one scanType row.
      columns = loader.createFieldInfo(new String[] { "documentClassification", "scanType" }, 100);
      primKeys = new String[] { "documentClassification" };
      createTable(tableName, columns, primKeys);	
	  
  }
 
  private void createViews() throws DataException, ServiceException { 	  
	  super.createView("EBSDocClassView");		  
  }
  
  private void createDocType() throws DataException, ServiceException {	  
	  super.createDocType("EBSAttachment"); 	  
  }
  
  private void createProfiles() throws DataException, ServiceException {
	  super.createProfile("EBSProfile");
	  super.createProfile("EBSScanProfile");
  }
}
