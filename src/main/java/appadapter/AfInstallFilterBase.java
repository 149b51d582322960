/*
 * Installs or upgrades a component's server resources when the build stored in the database
 * differs from the build in the component's own .hda file. doFilter saves the workspace and
 * context in fields and the filter parameter as the static component name. readComponentInfo then
 * picks one of three statuses. For an upgrade or a full setup, the subclass's doInstall runs and
 * updateConfigTable rewrites the stored version row unless a service call failed. The protected create helpers, meant to be
 * called from doInstall, each skip items that already exist and otherwise run a server service
 * with a binder loaded from the component's data directory. In every case, preferences.hda is
 * finally republished as shared tables.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileManager;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.schema.SchemaManager;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.DocProfileData;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

abstract public class AfInstallFilterBase implements FilterImplementor
{
  /**
   * Status codes chosen by readComponentInfo and tested by doFilter to decide whether doInstall
   * and updateConfigTable run.
   */
  private static final char STATUS_NOCHANGE = 'N';
  private static final char STATUS_UPGRADE = 'U';
  private static final char STATUS_FULLSETUP = 'F';

  // UCM table constants
  private static final String DSECTION_KEY = "dSection";
  private static final String DNAME_KEY    = "dName";
  private static final String DVERSION_KEY = "dVersion";
  private static final String DVALUE_KEY   = "dValue";

  /**
   * dSection value under which this component's version row is read, deleted and inserted.
   */
  private static final String DSECTION_VALUE = "DevUpdate";

  /**
   * Names of workspace queries passed to createResultSet and execute; only their binder parameters
   * are set here.
   */
  private static final String READ_COMP_VERSION   = "QafComponentVersion";
  private static final String DELETE_COMP_VERSION = "DafComponentVersion";
  private static final String INSERT_COMP_VERSION = "IafComponentVersion";

  /** Database workspace */
  protected Workspace m_ws;

  private ExecutionContext m_ctx;
  /**
   * Static, so every instance and the static getComponentName share the name set by the most
   * recent doFilter call.
   */
  private static String componentName;
  private String version;
  private int currentBuild;
  private int installBuild;
  private boolean serviceFailed;
  /**
   * Starts as no change, so a readComponentInfo that returns early, for want of a component
   * directory or .hda file, leaves doFilter with nothing to install.
   */
  private char status = STATUS_NOCHANGE;

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174314 $";
  }


  /**
   * Always returns CONTINUE, so the filter chain goes on; exceptions from reading, installing or
   * updating still propagate once the finally block has reloaded preferences.
   */
  public int doFilter(Workspace ws, final DataBinder binder, ExecutionContext ctx)
    throws DataException, ServiceException
  {
    try{
      m_ws  = ws;
      m_ctx = ctx;
      serviceFailed = false;
      // Must be set before readComponentInfo, which locates the component directory and .hda file
      // through getComponentName.
      componentName = (String) ctx.getCachedObject("filterParameter");
  
      // We need to compare the value of UCM version table to
      // to the version value in installation data binder object
      // If the value if different, upgrade will be performed
      readComponentInfo(ws);
  
      // Nothing to do - stop
      if (status == STATUS_NOCHANGE) { return CONTINUE; }
  
      // Both branches run the same doInstall; they differ only in whether a version row was found.
      if (status == STATUS_UPGRADE)
      {
        // nothing done in upgrade yet
        doInstall(binder, ctx);
      }
      else if (status == STATUS_FULLSETUP)
      {
        doInstall(binder, ctx);
      }
  
      // Update component table with installed settings
      if (!serviceFailed)
      {
        updateConfigTable(ws, binder);
      }
    }finally{
      // Runs even on no change or on an exception, so shared tables always reflect the preferences
      // file after this filter.
      updateEnvironmentConfiguration();
    }
    return CONTINUE;
  }
  
  /**
   * Reads preferences.hda from the app data directory and puts each of its result sets into
   * SharedObjects under the set's own name. If the file does not exist, it logs an error and
   * leaves the shared tables as they were.
   */
  public static void updateEnvironmentConfiguration() throws ServiceException, DataException
  {
    String fileLocation = DirectoryLocator.getAppDataDirectory() + "appadapter/preferences.hda";
    AfReport.trace("Preferences.hda file location: " + fileLocation);
    if ( !(new File(fileLocation).exists()) )
    {
      AfReport.error("Preferences.hda FILE NOT FOUND!", null);
      return;
    }

    DataBinder envBinder = ResourceUtils.readDataBinderFromPath(fileLocation);
    Map<String, DataResultSet> envResultSets = envBinder.getResultSets();

    for (Map.Entry<String, DataResultSet> entry : envResultSets.entrySet()){
      SharedObjects.putTable(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Based on installation process (upgrade or full setup) update
   * UCM component table with new settings.
   *
   * @param ws
   * @param binder
   * @throws DataException
   */
  private void updateConfigTable(Workspace ws, DataBinder binder)
      throws DataException
  {
    // The row is keyed by section, component name and version, and dValue holds the build as text;
    // for example, build 12 is stored as "12".
    binder.putLocal(DSECTION_KEY, DSECTION_VALUE);
    binder.putLocal(DNAME_KEY, getComponentName());
    binder.putLocal(DVERSION_KEY, version);
    binder.putLocal(DVALUE_KEY, Integer.toString(installBuild));

    // Any existing row is removed before the new one is inserted, so an upgrade replaces the
    // stored build instead of adding a second row.
    ws.execute(DELETE_COMP_VERSION, binder);
    ws.execute(INSERT_COMP_VERSION, binder);
  }

  /**
   * Load specific component resource binder + get the current value
   * of UCM component table
   *
   * @param ws
   * @throws ServiceException
   * @throws DataException
   */
  private void readComponentInfo(Workspace ws)
      throws ServiceException, DataException
  {
    // Without a component directory there is nothing to compare, and the status stays unchanged.
    String path = ComponentLocationUtils.computeAbsoluteComponentDirectory(getComponentName());
    if (path == null || path.trim().equals(""))
    {    return;
    }

    // The component's settings file, named after the component, is read from the directory part of
    // the computed path.
    String dir = FileUtils.getDirectory(path);

    DataBinder sBinder = ResourceUtils.readDataBinder(dir,
                                                      getComponentName() + ".hda");

    if (sBinder == null)
    {    return;
    }

    version = sBinder.getLocal("version");

    try
    {
      // A missing or non-numeric build is treated as 0, because Integer.parseInt throws
      // NumberFormatException for both.
      installBuild = Integer.parseInt(sBinder.getLocal("build"));
    }
    catch (NumberFormatException exc)
    {
      // ignoring
      installBuild = 0;
    }

    DataBinder tempBinder = new DataBinder();
    tempBinder.putLocal(DSECTION_KEY, DSECTION_VALUE);
    tempBinder.putLocal(DNAME_KEY, getComponentName());
    tempBinder.putLocal(DVERSION_KEY, version);
    // The lookup passes section, component name and version; when it returns no row, a full setup
    // is chosen.
    ResultSet temp = ws.createResultSet(READ_COMP_VERSION, tempBinder);
    if (temp.isEmpty() == true)
    {// Nothing found
      status = STATUS_FULLSETUP;
      return;
    }

    // The first column of the first row is parsed as the stored build, and a non-numeric value
    // throws out of doFilter. Any difference counts as an upgrade, even a lower build: stored 5
    // with install 6 gives an upgrade, and 5 with 5 gives no change.
    currentBuild = Integer.parseInt(temp.getStringValue(0));
    if (currentBuild != installBuild)
    {
      status = STATUS_UPGRADE;
    }
    else
    {
      status = STATUS_NOCHANGE;
    }
  }
  //----------------------------------------------------------------------------
  //Custom methods
  //----------------------------------------------------------------------------
  protected abstract void doInstall(DataBinder binder, ExecutionContext ctx)
      throws DataException, ServiceException;

  /**
   * Creates a role only if Qrole finds no row for the name. ADD_ROLE is sent the roles_<name>.hda
   * binder with dPrivilege forced to "0", and EDIT_ROLE then applies the file again. Failures of
   * either service are logged, not thrown.
   */
  protected void createRole(String roleName) throws DataException, ServiceException
  {
    String fileName, appFieldService;
    DataBinder profileBinder = new DataBinder();
    profileBinder.putLocal("dRoleName", roleName);
    ResultSet tableRows;
    tableRows = m_ws.createResultSet("Qrole", profileBinder);

    if ( !(tableRows == null || tableRows.isEmpty()) )
    {
      Report.info(null, "Cannot create role - " + roleName + ". Already exists.", null);
      return;
    }

    fileName = "roles_" + roleName + ".hda";
    appFieldService = "ADD_ROLE";
    profileBinder = loadBinder(fileName);
    profileBinder.putLocal("dPrivilege", "0");
    executeService(roleName, profileBinder, appFieldService);

    // update privilege of new role.
    appFieldService = "EDIT_ROLE";
    // This overload reloads the file, so the edit carries the file's own dPrivilege instead of the
    // forced "0".
    executeService(roleName, fileName, appFieldService);
  }

  /**
   * Same check-then-add pattern as createRole, using Qgroup and ADD_GROUP with dPrivilege "0", but
   * with no follow-up edit.
   */
  protected void createSecurityGroup(String securityGroup) throws DataException, ServiceException
  {
    String fileName, appFieldService;
    DataBinder profileBinder = new DataBinder();
    profileBinder.putLocal("dGroupName", securityGroup);
    ResultSet tableRows;
    tableRows = m_ws.createResultSet("Qgroup", profileBinder);

    if ( !(tableRows == null || tableRows.isEmpty()) )
    {
      Report.info(null, "Cannot create security group - " + securityGroup + ". Already exists.", null);
      return;
    }

    fileName = "securitygroups_" + securityGroup + ".hda";
    appFieldService = "ADD_GROUP";
    profileBinder = loadBinder(fileName);
    profileBinder.putLocal("dPrivilege", "0");
    executeService(securityGroup, profileBinder, appFieldService);
  }

  protected void createAppField(String fieldName) throws DataException, ServiceException
  {
    // Existence is judged by loading the field definition from schema storage; any non-null result
    // means it exists.
    SchemaData field = SchemaManager.getManager(m_ws).getStorageImplementor("SchemaFieldConfig").load(fieldName, false);
    if ( field != null )
    {
      Report.info(null, "Cannot create Application Field - " + fieldName + ". Already exists.", null);
      return;
    }

    // The field definition comes from data/applicationfields_<name>.hda in the component
    // directory.
    String fileName = "applicationfields_" + fieldName + ".hda";
    String appFieldService = "ADD_SCHEMA_FIELD";
    executeService(fieldName, fileName, appFieldService);
  }

  protected void createView(String fieldName) throws DataException, ServiceException
  {
    // Same pattern as createAppField, but loads from the view storage and adds with
    // schemaview_<name>.hda; the parameter holds the view name.
    SchemaData field = SchemaManager.getManager(m_ws).getStorageImplementor("SchemaViewConfig").load(fieldName, false);
    if ( field != null )
    {
      Report.info(null, "Cannot create View - " + fieldName + ". Already exists.", null);
      return;
    }

    String fileName = "schemaview_" + fieldName + ".hda";
    String appFieldService = "ADD_SCHEMA_VIEW";
    executeService(fieldName, fileName, appFieldService);
  }

  protected void createDocType(String docType) throws DataException, ServiceException
  {
    /*
     * Check if docType exists.
     */
    DataBinder testBinder = new DataBinder();
    ResultSet docTypes;

    // GET_DOCTYPES fills the empty binder with a DocTypes result set, which is then scanned for an
    // exact, case-sensitive match.
    executeService(docType, testBinder, "GET_DOCTYPES");
    docTypes = testBinder.getResultSet("DocTypes");

    // When DocTypes has no rows, the method returns without adding anything.
    if ( docTypes.isEmpty() )
    {
      return;
    }

    // The do-while tests the current row before advancing, so the result set must already be
    // positioned on its first row.
    do
    {
      String docTypeValue = docTypes.getStringValueByName("dDocType");
      if ( docTypeValue.equals(docType) )
      {
        Report.info(null, "Cannot create new doc type - " + docType + ". Already exists.", null);
        return;
      }
    } while ( docTypes.next() );

    String fileName = "doctypes_" + docType + ".hda";
    String docTypeService = "ADD_DOCTYPE";
    executeService(docType, fileName, docTypeService);
  }

  protected void createProfile(String profileName) throws DataException, ServiceException
  {
    // The profile is edited when DocumentProfiles in SharedObjects has a row whose dpName equals
    // the name; otherwise it is added from contentprofiles_<name>.hda.
    String fileName = "contentprofiles_" + profileName + ".hda";
    boolean isProfileExists = true;
    String profileService = "ADD_DOCPROFILE";
    String operation = "add";

    // For edit service, we must retrieve existing profile form server first and fill into data binder,
    // or the existing fields will be overwritten.
    DataResultSet profileSet = SharedObjects.getTable("DocumentProfiles");
    if ( profileSet == null )
    {
      isProfileExists = false;
    }
    else
    {
      // Throws if the shared table lacks a dpName column.
      int index = ResultSetUtils.getIndexMustExist(profileSet, "dpName");
      Vector profile = profileSet.findRow(index, profileName);
      if ( profile == null )
      {
        isProfileExists = false;
      }

    }

    if ( isProfileExists )
    {
      profileService = "EDIT_DOCPROFILE";
      DataBinder infoBinder = new DataBinder();
      infoBinder.putLocal("dpName", profileName);
      // Called directly, so a failure here propagates, unlike the logged add or edit below.
      CompInstallUtils.executeService(m_ws, "GET_DOCPROFILE", infoBinder);

      DataBinder profileBinder = loadBinder(fileName);
      // Result sets returned by GET_DOCPROFILE are merged into the binder loaded from the file, so
      // the edit is sent with both.
      profileBinder.mergeResultSets(infoBinder);
      executeService(profileName, profileBinder, profileService);
    }
    else
    {
      executeService(profileName, fileName, profileService);
    }

    // Add/update trigger profile value so that when upon checkin we trigger the profile
    if ( schemaProfileValueExists(profileName) )
    {
      operation = "edit";
    }
    DataBinder dataBinder = new DataBinder();
    dataBinder.putLocal("schViewName", "ProfileTriggerValues");
    dataBinder.putLocal("editViewValueAction", operation);
    String[] fields =
    { "dProfileTriggerValue",
      "dProfileTriggerOrder" };
    DataResultSet drset = new DataResultSet(fields);
    List<String> row = new ArrayList<>();
    row.add(profileName);
    row.add("1");
    drset.addRowWithList(row);
    dataBinder.addResultSet("ProfileTriggerValues", drset);
    // Called directly, so a failed trigger update propagates out of createProfile.
    CompInstallUtils.executeService(m_ws, "EDIT_SCHEMA_VIEW_VALUES", dataBinder);

    AfReport.trace("Profile trigger value '" + operation + "' operation for Profile " +
        profileName + " was performed successfully.");
  }

  /**
   * Fetches the ProfileTriggerValues view through GET_SCHEMA_VIEW_VALUES and scans it linearly for
   * an exact match on dProfileTriggerValue.
   */
  protected boolean schemaProfileValueExists(String profileName)
      throws ServiceException, DataException
  {
    boolean isPresent = false;

    DataBinder profBinder = new DataBinder();
    profBinder.putLocal("schViewName", "ProfileTriggerValues");
    CompInstallUtils.executeService(m_ws, "GET_SCHEMA_VIEW_VALUES", profBinder);

    DataResultSet drset = (DataResultSet) profBinder
        .getResultSet("ProfileTriggerValues");

    for ( drset.first(); drset.isRowPresent(); drset.next() )
    {
      String value = drset.getStringValueByName("dProfileTriggerValue");
      if ( value.equals(profileName) )
      {
        isPresent = true;
        break;
      }
    }
    return isPresent;
  }

  protected void createRule(String ruleName) throws DataException, ServiceException
  {
    String fileName = "contentprofilerules_" + ruleName + ".hda";
    String ruleService = "ADD_DOCRULE";
    boolean isRuleExists = true;

    // The rule is edited if DocProfileManager already knows it; otherwise it is added.
    DocProfileData data = DocProfileManager.getRule(ruleName);
    if ( data == null )
    {
      isRuleExists = false;
    }

    if ( isRuleExists )
    {
      ruleService = "EDIT_DOCRULE";
    }

    // Message key for the log entry that records a failed add or edit, chosen to match the
    // operation.
    String infoStr = isRuleExists ? "csCPUdatingRule" : "csCPAddingRule";
    DataBinder ruleBinder = loadBinder(fileName);
    try
    {
      // A ServiceException is only traced, so a failed rule does not stop the install, but the
      // build is then not recorded.
      CompInstallUtils.executeService(m_ws, ruleService, ruleBinder);
    }
    catch (ServiceException e)
    {
      serviceFailed = true;
      String msg = LocaleUtils.encodeMessage(infoStr, null, getComponentName(), ruleName, ruleName);
      Report.trace(null, msg, e);
    }
  }

  /**
   * Returns 1 if the table already exists and 0 otherwise, including when createTable fails; that
   * failure is traced, not thrown. In both cases ADDOREDIT_SCHEMA_TABLE then runs with
   * schematables_<name>.hda, so the schema definition is applied even to an existing table.
   */
  protected int createTable(String tableName, FieldInfo[] columns, String[] primKeys)
      throws DataException, ServiceException
  {
    int ret = 0;
    String fileName = "schematables_" + tableName + ".hda";
    try
    {
      int index = StringUtils.findStringIndexEx(m_ws.getTableList(), tableName, true);
      if ( index >= 0 )
      {
        Report.info(null, "Cannot create Table - " + tableName + ". Already exists.", null);
        ret = 1;
      }
      else
      {
        m_ws.createTable(tableName, columns, primKeys);
      }
    }
    catch (DataException e)
    {
      String msg = LocaleUtils.encodeMessage("csCmInstallUnableToAddUserMetaDataField",
          null, getComponentName(), tableName, tableName);
      Report.trace(null, msg, e);
    }
    String appFieldService = "ADDOREDIT_SCHEMA_TABLE";
    executeService(tableName, fileName, appFieldService);
    return ret;
  }

  /**
   * Returns the context itself when it is a loader, or a new instance built by
   * ComponentClassFactory when it is a Service. Otherwise it returns null, which callers must
   * handle.
   */
  protected IdcExtendedLoader getLoader()
      throws ServiceException
  {
    IdcExtendedLoader loader = null;

    if (m_ctx instanceof IdcExtendedLoader)
    {
        loader = (IdcExtendedLoader) m_ctx;
    }
    else
    if (m_ctx instanceof Service)
    {
       loader = (IdcExtendedLoader) ComponentClassFactory.createClassInstance(
                                               "IdcExtendedLoader",
                                               "zendatra.server.IdcExtendedLoader",
                                               "!csCustomInitializerConstructionError");
    }
    return loader;
  }

  /**
   * Ensures preferences.hda exists by copying the template into it, creating the directory first.
   * If mkdirs fails, the method returns before doing anything else. It then copies the preferences
   * to a .bkp file, merges every template result set into the preferences, and republishes the
   * shared tables.
   */
  protected void createConfiguration() throws DataException, ServiceException
  {
    // The template lives in data/preferences_template.hda under the component directory.
    String templateFile = FileUtils.getDirectory(ComponentLocationUtils.computeAbsoluteComponentDirectory(getComponentName())) + "/data/preferences_template.hda";
    String preferencesPath = DirectoryLocator.getAppDataDirectory() + "appadapter/";
    String preferencesFile = preferencesPath + "preferences.hda";
   
    if (!(new File(preferencesFile)).exists())
	{
      File path = new File(preferencesPath);
      
      if (path.exists())
	    {
        
      }
      else
      {
        boolean success = path.mkdirs();
        if (!success) 
        {
          return;
        }
      }
      FileUtils.copyFile(templateFile, preferencesFile);  
   
	}
    
    //Create preferences.hda backup
    String preferencesFilebkp = preferencesPath + "preferences.hda.bkp";

    if (!(new File(preferencesFilebkp)).exists())
    {
      File path = new File(preferencesFilebkp);
    }
    // The backup is taken on every call, before the merge below, so it holds the preferences as
    // they were before this call's merge.
    FileUtils.copyFile(preferencesFile, preferencesFilebkp);
    
	DataBinder envBinder = ResourceUtils.readDataBinderFromPath(templateFile);
    Map<String, DataResultSet> envResultSets = envBinder.getResultSets();
    
    // changeConfiguration rereads both files for each result set name found in the template.
    for (Map.Entry<String, DataResultSet> entry : envResultSets.entrySet()){
      changeConfiguration(entry.getKey(), templateFile, preferencesPath);
    }
    updateEnvironmentConfiguration();
  }

  /**
   * If the preferences lack the set, the template set is added whole. Otherwise each template row
   * is appended unless a row matching on set-specific columns exists: columns 0 and 1 for
   * AFRevisionSpecificEntities, columns 0, 2 and 3 for AFEnvironmentConfiguration, and columns 0,
   * 1 and 2 for the other four listed sets. Any other set name matches nothing, so all of its
   * template rows are appended. Matched rows keep their existing values.
   */
  private void changeConfiguration(String resultset, String templateFile, String preferencesPath) throws DataException, ServiceException
  {
    String preferencesFile = preferencesPath + "preferences.hda";
    DataBinder envBinder = ResourceUtils.readDataBinderFromPath(preferencesFile);
    DataBinder template_Binder = ResourceUtils.readDataBinderFromPath(templateFile);

    DataResultSet drset = (DataResultSet) envBinder.getResultSet(resultset);
    DataResultSet templatedrset = (DataResultSet) template_Binder.getResultSet(resultset);

    if (drset != null)
    {
    	int i = 0;
  		for(templatedrset.first();templatedrset.isRowPresent();templatedrset.next())
  		{
  		        // i counts the template rows in step with the cursor, so getRowAsList(i) returns
  		        // the row the loop is on; j does the same for drset.
  		        List templateRow = templatedrset.getRowAsList(i);
  		        int j = 0;
  		        boolean addnewRow = true;
  			     // addnewRow is part of the loop condition, so the scan stops at the first match.
  			     for(drset.first();drset.isRowPresent() && addnewRow;drset.next())
  			     {
  			    	 List preferencesRow = drset.getRowAsList(j);
  			            if(resultset.equals("AFRevisionSpecificEntities")){
  			    		    if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(1).equals(preferencesRow.get(1)))
  					        {
  					            addnewRow = false;
  					        }
  			            }else if(resultset.equals("AFRelationshipAttributes")){
  			    		    if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(1).equals(preferencesRow.get(1)) && templateRow.get(2).equals(preferencesRow.get(2)))
  					        {
  					            addnewRow = false;
  					        }
  			            }
  			            else if(resultset.equals("AFBusinessContextSpecificConfig")){
  			    		    if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(1).equals(preferencesRow.get(1)) && templateRow.get(2).equals(preferencesRow.get(2)))
  					        {
  					            addnewRow = false;
  					        }
  			           }else if(resultset.equals("AFResponsibilityConfig")){
  			        	   if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(1).equals(preferencesRow.get(1)) && templateRow.get(2).equals(preferencesRow.get(2)))
  						       {
  						           addnewRow = false;
  						       }
  			           }else if(resultset.equals("AFRoleSpecificConfig")){
  			    		    if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(1).equals(preferencesRow.get(1)) && templateRow.get(2).equals(preferencesRow.get(2)))
  					        {
  					            addnewRow = false;
  					        }
  			            }else if(resultset.equals("AFEnvironmentConfiguration")){
  			    		    if( templateRow.get(0).equals(preferencesRow.get(0)) && templateRow.get(2).equals(preferencesRow.get(2)) && templateRow.get(3).equals(preferencesRow.get(3)))
  					        {
  					            addnewRow = false;
  					        }
  			    	    }
  			    	    j++;
  	    	          }
  	    			  if(addnewRow){
  	    				  // Rows are appended after the inner scan, so a later, identical template
  	    				  // row finds this one and is not added twice.
  	    				  drset.addRowWithList(templateRow); }
  	      			i++;
  	    		}
               // Removing and then re-adding replaces the set held by the binder with the merged
               // drset.
               envBinder.removeResultSet(resultset); 
               envBinder.addResultSet(resultset, drset); 
    }else{
    	   envBinder.addResultSet(resultset, templatedrset); 
    	}
    
    Map<String, DataResultSet> envResultSets = envBinder.getResultSets();
    // Every set in the preferences binder is published to SharedObjects before persistPreferences
    // is called.
    for (Map.Entry<String, DataResultSet> entry : envResultSets.entrySet()){
      SharedObjects.putTable(entry.getKey(), entry.getValue());
    }
    // update the 'preferences.hda' file.
    ListDocumentsHandler.persistPreferences(true);
  }
  //----------------------------------------------------------------------------
  //helper
  //----------------------------------------------------------------------------

  private void executeService(String name, DataBinder profileBinder, String service)
  {
    // Only ServiceException is caught and traced with the component and item name, so one failed
    // service lets the rest of the install continue.
    try
    {
      CompInstallUtils.executeService(m_ws, service, profileBinder);
    }
    catch (ServiceException e)
    {
      serviceFailed = true;
      String msg = LocaleUtils.encodeMessage("csCmInstallUnableToAddUserMetaDataField", null, getComponentName(), name, name);
      Report.trace(null, msg, e);
    }
  }

  /**
   * Loads data/<fileName> and delegates; errors from loading propagate instead of being logged.
   */
  private void executeService(String name, String fileName, String service)
      throws ServiceException, DataException
  {
    DataBinder profileBinder = loadBinder(fileName);
    executeService(name, profileBinder, service);
  }

  /**
   * Returns an empty binder when the component directory cannot be computed; otherwise it returns
   * whatever readDataBinder yields for data/<fileName>.
   */
  protected DataBinder loadBinder(String fileName) throws ServiceException, DataException
  {
    DataBinder sBinder = new DataBinder();
    String path = ComponentLocationUtils.computeAbsoluteComponentDirectory(getComponentName());
    if (path != null && path.length() > 0)
    {
      String dir = FileUtils.getDirectory(path);
      sBinder = ResourceUtils.readDataBinder(dir, "/data/" + fileName);
    }
    return sBinder;
  }

  /**
   * Returns the name set by the last doFilter on any instance, or null before the first call.
   */
  public static String getComponentName()
  {
    return componentName;
  }
}
