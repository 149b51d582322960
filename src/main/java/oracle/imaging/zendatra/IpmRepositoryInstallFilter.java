/*
 * Prepares the imaging repository at server startup, running a different group of setup steps
 * depending on which startup phase the filter parameter names. Each step compares configured
 * definitions with what the repository already holds, and creates or updates only what is missing
 * or different. Counters, tables and indexes, metadata fields, document types, global rules,
 * roles, security groups and users are all handled this way, so a repeated startup changes nothing
 * that is already correct. The steps share the workspace, loader and context fields instead of
 * taking arguments. Their order within a phase matters: fields exist before rules list them, and
 * the admin role and groups exist before permissions link them.
 */
package oracle.imaging.zendatra;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class is a Filter component that is used to initialize the 
 * IPM Repository parts of the system.
 */
public class IpmRepositoryInstallFilter 
                extends Filter 
                implements IpmRepositoryConstants 
{
  /**
   * Default constructor.
   */
  public IpmRepositoryInstallFilter()
  {
    super();
  }

  /**
   * Implements Filter.doFilter(). The parameter selects which
   * initialization step is run.
   * @param ws Workspace
   * @param binder DataBinder
   * @param cxt ExecutionContext
   * @return 0
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
     throws DataException, ServiceException 
  {
    // Runs before any step, because every step below works through the shared workspace, loader or
    // context fields rather than through the doFilter arguments.
    init(ws, binder, cxt);

    // A null parameter runs no step, and so does a value matching none of the branches below; both
    // cases still return 0.
    if (parameter == null)
    {
      // do nothing
    }
    else if (parameter.equals("extraAfterConfigInit"))
    {
      ImagingData.init();
    }
    else if (parameter.equals("extraBeforeCacheLoadInit"))
    {
      // Counter, tables and index are prepared in the phase before the cache loads, and each step
      // checks for existence first, so running it on every startup is harmless.
      setupSystemCounters();
      setupTables();
      createDocumentHistoryIndex();
    }
    else if (parameter.equals("extraAfterServicesLoadInit"))
    {
      // setupSystemFields runs first so that extension fields named by document rules already
      // exist when the rules are built. doBatchIdConversion runs last, after any new fields have
      // been added.
      setupSystemFields();
      setupDocumentTypes();
      IpmRepositoryProfileUtils.init();
      setupGlobalDocumentRules();
      doBatchIdConversion();
    }
    else if (parameter.equals("extraAfterProvidersStartedInit"))
    {
      // User, role and group setup happens only when hosted in an application server. In any other
      // mode this phase only logs a message and changes nothing.
      if (EnvUtils.isHostedInAppServer())
      {
        // The role and both security groups are created before setupImagingRoleGroupPermissions
        // grants the role access to those groups, and the users are set up after that.
        setupImagingAdminRole();
        setupAnnotationSecurityGroup();
        setupSupportingContentSecurityGroup();
        setupImagingRoleGroupPermissions();
        setupImagingUsers();
        deleteLegacyImagingUser();
      }
      else
      {
        String msg = "IpmRepository component is not supported in this mode";
        IpmRepositoryUtils.trace(" " + msg);
        SystemUtils.info(msg);
      }
    }
    else if (parameter.equals("initSubjects"))
    {
      setupSubject();
    }

    // Returns 0 on every path; failures reach the caller only as a thrown DataException or
    // ServiceException.
    return 0;
  }

  /**
   * Creates the IpmAppId counter if it does not exist.
   * @throws DataException
   */
  private void setupSystemCounters() throws DataException
  {
    IpmRepositoryUtils.trace("setupSystemCounters");
    String sqlGetAppIdCounter = "SELECT * FROM Counters WHERE dCounterName='IpmAppId'";
    try
    {
      ResultSet rsAppCounter = workspace.createResultSetSQL(sqlGetAppIdCounter);
      // A null result is treated as an unreachable Counters table and aborts the step, while an
      // empty result means only that the counter row is absent.
      if (rsAppCounter == null)
      {
        throw new DataException("Cannot access Counters table.");
      }

      if (rsAppCounter.isEmpty())
      {
        IpmRepositoryUtils.traceVerbose(" adding IpmAppId counter.");
        // The insert relies on the table's column order, name first and then the counter value, so
        // the counter starts at 1. An existing row is never reset.
        String sqlInsert = "INSERT INTO Counters VALUES ('IpmAppId',1)";
        workspace.executeSQL(sqlInsert);
      }
      else
      {
        IpmRepositoryUtils.traceVerbose(" counter exists.");
      }
    }
    finally
    {
      // The connection is released even when the query or the insert throws.
      workspace.releaseConnection();
    }
  }

  /**
   * Creates the annotation and supporting content tables if
   * they do not exist. The tables are only created when the
   * schema is not integrated with the Content Data Store.
   * 
   * @throws DataException
   */
  private void setupTables() 
                  throws DataException
  {
    // Only schemas that report version 10g get these two tables; on any other version this step
    // creates nothing.
    if(hasDataStoreDesign()==false)
    {
      setupAnnotationsTable();
      setupSupportingContentTable();
    }
  }

  /**
   * Returns true if this UCM schema is running in 11g and 
   * therefore is integrated with the Content Data Store 
   * or false if it is running in 10g and therefore does not 
   * have most of the changes that are part of the Content 
   * Data Store.
   * 
   * @return true if this UCM is integrated with Content Data Store changes
   *         false if this UCM is not integrated with Content Data Store
   */
  private boolean hasDataStoreDesign()
  {
    if(IpmRepositoryUtils.isVersion10g())
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Creates the annotations table if it does not exist yet.
   * 
   * @throws DataException
   */
  private void setupAnnotationsTable() 
                  throws DataException
  {
    IpmRepositoryUtils.trace("setupAnnotationsTable");
    
    // The existence check makes repeat startups a no-op. Once the table exists it is never altered
    // here, so later changes to the field list do not reach it.
    if (loader.doesDBTableExist("IpmAnnotations"))
    {
      IpmRepositoryUtils.trace(" table exists");
    }
    else
    {
      IpmRepositoryUtils.trace(" creating table");
      workspace.createTable(
        "IpmAnnotations", 
        SupportingContentUtils.getAnnotationTableFields(loader), 
        SupportingContentUtils.PRIMARY_KEY_ANNOTATIONS
      );
    }
  }

  /**
   * Creates the ipm supporting content table if it does not 
   * exist yet.
   * 
   * @throws DataException
   */
  private void setupSupportingContentTable() 
                  throws DataException
  {
    IpmRepositoryUtils.trace("setupSupportingContentTable");
    
    // Same create-if-absent rule as the annotations table: an existing IpmSupContent table is left
    // exactly as it is.
    if (loader.doesDBTableExist("IpmSupContent"))
    {
      IpmRepositoryUtils.trace(" table exists");
    }
    else
    {
      IpmRepositoryUtils.trace(" creating table");
      workspace.createTable(
        "IpmSupContent", 
        SupportingContentUtils.getSupportingContentTableFields(loader), 
        SupportingContentUtils.PRIMARY_KEY_SUPPORTING_CONTENT
      );
    }
  }

  /**
   * Adds any new extension [system] metadata fields.
   */
  private void setupSystemFields() throws DataException, ServiceException
  {
    // get default config
    IpmRepositoryUtils.trace("setupSystemFields");
    DataResultSet systemFields = Config.systemFields();
    // first() also positions the cursor on the first row. An empty configuration returns before
    // the meta table update is ever considered.
    if (systemFields.first() == false)
    {
      return;
    }

    // get existing doc meta definitions to compare to
    DataResultSet metadefs = MetaDataUtils.getDocumentMetadataDefinitions();
    // The offset shifts each new field's display order. For example, dOrder "3" with an offset of
    // 100 is stored as "103", and a missing dOrder falls back to 0 and becomes 100.
    int offset = Config.systemFieldsOffset();

    // loop through each field to see whether it needs to be added to the repository
    boolean updateTable = false;
    while (systemFields.isRowPresent())
    {
      Map<String, String> row = systemFields.getCurrentRowMap();
      String internalId = row.get("ipmInternalId");
      // The configured internal id is mapped to the real field name, and the x-prefix test below
      // is made on that resolved name.
      String fieldName = Config.getSystemFieldName(internalId);
      // Only names beginning with x are created or checked; every other name is treated as a
      // standard field and only traced.
      if (fieldName.startsWith("x"))
      {
        // x fields are extension fields
        IpmRepositoryUtils.traceVerbose(" " + fieldName);

        if (!MetaFieldUtils.hasDocMetaDef(fieldName))
        {
          IpmRepositoryUtils.traceVerbose(" does not exist, adding");

          // make adjustments required for creating field
          row.put("dOrder", String.valueOf(IpmRepositoryUtils.getStringAsInt(row.get("dOrder"), 0) + offset));

          // add field using a service so the cache is properly updated
          FieldUtils.addOrUpdateMetaDataWithService(workspace, row, true);
          updateTable = true;
        }
        else if (FieldUtils.fieldNeedsUpdate(row, metadefs, false))
        {
          // the existing field differs from its definition, warn the admin
          // about the properties the system field should have
          SystemUtils.info(getModifiedFieldWarning(row));
        }
      }
      else
      {
        IpmRepositoryUtils.traceVerbose(" " + fieldName + " is a standard field");
      }

      systemFields.next();
    }

    // we added something so update the table so the cache will be updated
    if (updateTable)
    {
      // The meta table is updated once after the loop, and only if at least one field was added;
      // mismatch warnings alone do not trigger it.
      FieldUtils.updateMetaTable(workspace);
    }
  }
  
  /**
   * Sets up global document rules found in resource files.
   */
  private void setupGlobalDocumentRules() throws ServiceException, DataException
  {
    IpmRepositoryUtils.trace("setupGlobalDocumentRules");

    // get default config
    DataResultSet globalRules = Config.globalStandardRules();
    // A null or empty rule set returns without touching any rule.
    if ((globalRules == null) || (globalRules.first() == false))
    {
      // do nothing
      return;
    }

    // loop through each rule to see whether it needs to be added to the repository
    while (globalRules.isRowPresent())
    {
      Map<String, String> row = globalRules.getCurrentRowMap();
      String ruleName = row.get("ruleName");
      // Default priority when the column is missing or not a number, since Integer.parseInt throws
      // NumberFormatException for null as well. For example, "5" gives 5 and "abc" gives 10 with a
      // trace.
      int priority = 10;
      try
      {
        priority = Integer.parseInt(row.get("priority"));
      }
      catch (NumberFormatException nfe)
      {
        IpmRepositoryUtils.trace(" error parsing priority for " + ruleName + ", using default of " + priority);
      }
      
      // Each boolean column defaults to false when absent. The three field columns are split and
      // trimmed by getFieldsVector before the rule is built.
      createOrUpdateGlobalRule(
        ruleName, 
        row.get("description"), 
        getFieldsVector(row, "fields"),
        getFieldsVector(row, "fieldsHiddenOnCreate"),
        getFieldsVector(row, "fieldsHidden"),
        StringUtils.convertToBool(row.get("makeGroup"), false), 
        row.get("headerText"),
        StringUtils.convertToBool(row.get("makeHeader"), false), 
        StringUtils.convertToBool(row.get("hideGroup"), false), 
        StringUtils.convertToBool(row.get("makeGlobal"), false),
        priority
      );

      globalRules.next();
    }
  }
  
  /**
   * Gets a field column from the provided row as a list of trimmed field names.
   */
  private Vector<String> getFieldsVector(Map<String, String> row, String fieldColumn)
  {
    // Splits the comma-separated column and then trims each entry in place, so " xA, xB" yields
    // "xA" and "xB".
    Vector<String> fields = StringUtils.parseArray(row.get(fieldColumn), ',', '^');
    for (int i = 0; i < fields.size(); i++)
    {
      fields.set(i, fields.elementAt(i).trim());
    }

    return fields;
  }
      
      
  /**
   * Creates a global rule with the given edit, info-only and hidden fields,
   * or updates it if it already exists.
   */
  private void createOrUpdateGlobalRule(
    String name, 
    String description, 
    Vector<String> fields, 
    Vector<String> fieldsHiddenOnCreate,
    Vector<String> fieldsHidden,
    boolean makeGroup,
    String headerText,
    boolean makeHeader,
    boolean hideGroup,
    boolean makeGlobal,
    int priority
  )
    throws ServiceException, DataException
  {
    // check to see if the rule exists yet
    boolean isNew = !IpmRepositoryProfileUtils.doesRuleExist(name);
    // isNew is settled before the binder is built and is handed to createOrUpdateRule at the end.
    // The choice between create and update therefore does not depend on the fields added below.
    IpmRepositoryUtils.traceVerbose((isNew ? " adding" : " updating") + " global rule " + name);

    // create the rule startup binder
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    IpmRepositoryProfileUtils.addGlobalRuleData(binder, name, description, makeGlobal, priority);
    if (makeGroup)
    {
      // Header text and the header and hide flags are only put into the binder when makeGroup is
      // true; otherwise they are ignored.
      IpmRepositoryProfileUtils.addGroupRuleData(binder, headerText, makeHeader, hideGroup);
    }

    // add the requested edit fields; only extension fields are added
    // unless the rule is a restricted rule
    for (String fieldName : fields)
    {
      // All three loops apply the same steps: resolve a "config." name first, then filter. The
      // x-prefix test therefore sees the resolved name.
      fieldName = resolveFieldName(fieldName);
      if (includeFieldInRule(name, fieldName))
      {
        IpmRepositoryProfileUtils.addRuleEditField(binder, fieldName);
      }
    }
    
    // add the field to the hidden on create list which means that we must make the field
    // hidden if on create, else disabled
    for (String fieldName : fieldsHiddenOnCreate)
    {
      fieldName = resolveFieldName(fieldName);
      if (includeFieldInRule(name, fieldName))
      {
        // Fields listed as hidden on create are added as info-only fields of the rule.
        IpmRepositoryProfileUtils.addRuleInfoOnlyField(binder, fieldName);
      }
    }
    
    // add the field to the REALLY hidden list which means never disabled or shown ever
    for (String fieldName : fieldsHidden)
    {
      fieldName = resolveFieldName(fieldName);
      if (includeFieldInRule(name, fieldName))
      {
        // Fields in the fieldsHidden column are added as hidden fields of the rule.
        IpmRepositoryProfileUtils.addRuleHiddenField(binder, fieldName);
      }
    }

    // create or update the rule
    IpmRepositoryProfileUtils.createOrUpdateRule(name, isNew, binder, context);
  }

  private boolean includeFieldInRule(String ruleName, String fieldName)
  {
    // Lowercasing with Locale.US keeps the suffix test independent of the server's default locale.
    // For example, rule "Batch_RESTRICTED" keeps every field, while rule "Batch" keeps "xBatchId"
    // and drops "dDocTitle"; the x test is case-sensitive.
    return ruleName.toLowerCase(Locale.US).endsWith("_restricted")
            || fieldName.startsWith("x");
  }

  private String resolveFieldName(String fieldName)
      throws DataException
  {
    // The 7-character "config." prefix is stripped and the rest is looked up as an internal id, so
    // "config.abc" resolves through Config.getSystemFieldName("abc"). Any other name is returned
    // unchanged.
    if (fieldName.startsWith("config."))
    {
      IpmRepositoryUtils.traceVerbose("  resolving field name: " + fieldName);
      fieldName = fieldName.substring(7);
      return Config.getSystemFieldName(fieldName);
    }
    else
    {
      return fieldName;
    }
  }
  
  /**
   * Creates required IPM system users if they don't already 
   * exist, otherwise checks that they have the required roles
   * and attributes.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  private void setupImagingUsers()
          throws DataException, ServiceException
  {
    IpmRepositoryUtils.trace("setupImagingUsers");
    // The same fixed list is processed on every startup. Each user is either created or reconciled
    // against the required roles, so a deleted system user is recreated next time.
    String[] users = { "IPM_SystemServiceUser",
                       "IPM_AgentServiceUser",
                       "FUSION_APPS_IPM_UCM_SYSTEM_APPID",
                       "FUSION_APPS_IPM_UCM_AGENT_APPID" };
    for (String userName : users)
    {
      // A true result creates the user with the admin user roles; an existing user only has its
      // roles and attributes compared and corrected.
      if (IpmRepositorySecurityUtils.userDoesNotExist(userName, workspace))
      {
        // user does not exist so create it with proper role
        createImagingUser(userName, userName + " (system user, do not alter)");
      }
      else
      {
        // user exists, so just check that it has proper roles
        checkUserRoles(userName);
      }
    }
  }
  
  /**
   * Creates the required IPM system user.
   *  
   * @param userName
   * @param fullName
   * @throws DataException
   * @throws ServiceException
   */
  private void createImagingUser(String userName, String fullName)
          throws DataException, ServiceException
  {
    IpmRepositoryUtils.traceVerbose(" adding Imaging user " + userName);
    // The generated password is passed only to createUser; this method neither keeps nor returns
    // it.
    String password = IpmRepositorySecurityUtils.generatePassword(8, 10, 2, 2, 1);
    String adminUserRoles = IpmRepositorySecurityUtils.getImagingAdminUserRoles();
    IpmRepositorySecurityUtils.createUser(userName, fullName, password, 
                                  adminUserRoles, workspace);
  }
  
  /**
   * Gets desired user attributes for the required IPM system 
   * user. If there's a change, then update the account as 
   * required.
   * 
   *  @param userName
   *  @throws DataException
   *  @throws ServiceException
   */
  private void checkUserRoles(String userName)
          throws DataException, ServiceException
  {
    String adminUserRoles = IpmRepositorySecurityUtils.getImagingAdminUserRoles();
    // A null result means the account already matches and nothing is written. Any other value is
    // applied as a whole by modifyUser.
    String desiredAttributeInfo =
            IpmRepositorySecurityUtils.getDesiredUserAttributeInfo(userName, adminUserRoles, 
                                  workspace, !Config.imagngUserIsSysManager());
    if (desiredAttributeInfo != null)
    {
      IpmRepositoryUtils.traceVerbose(" updating Imaging user " + userName);
      IpmRepositorySecurityUtils.modifyUser(userName, desiredAttributeInfo, workspace);
    }
    else
    {
      IpmRepositoryUtils.traceVerbose(" Imaging user " + userName + " is up-to-date");
    }
  }
  
  /**
   * Delete legacy system user.
   * 
   * @throws DataException
   */
  private void deleteLegacyImagingUser()
          throws DataException
  {
    // The legacy user name comes from the IpmSystemUser environment setting, with "fmwadmin" as
    // the default when it is unset.
    String userName = Config.getEnvironmentString("IpmSystemUser", "fmwadmin");
    if (!IpmRepositorySecurityUtils.userDoesNotExist(userName, workspace))
    {
      IpmRepositoryUtils.traceVerbose(" Deleting legacy system user " + userName);
      try
      {
        IpmRepositorySecurityUtils.deleteUser(userName, workspace);
      }
      catch (ServiceException e)
      {
        IpmRepositoryUtils.trace(" Error deleting legacy system user " + userName);
        IpmRepositoryUtils.trace(e.getMessage());
      }
    }
  }
  
  /**
   * Creates the Imaging administrator role, with its display role
   * name, if it does not already exist.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  private void setupImagingAdminRole()
          throws DataException, ServiceException
  {
    IpmRepositoryUtils.trace("setupImagingAdminRole");
    String roleName = Config.imagingAdminRole();
    // The display name is always "Display " followed by the role name; for example, role "R" gets
    // "Display R".
    String roleDisplayName = "Display " + roleName;
    // A null role name from configuration skips role creation, and an existing role is left
    // untouched.
    if ((roleName != null) && !IpmRepositorySecurityUtils.doesRoleExist(roleName))
    {
      IpmRepositorySecurityUtils.addRole(roleName, roleDisplayName, workspace, Config.adminRoleUser());      
    }
  }
  
  /**
   * Creates the security groups used for IPM annotations. If the IPM
   * annotations security group does not exist, then create it with no
   * permissions.
   */
  private void setupAnnotationSecurityGroup()
      throws DataException, ServiceException
  {
    // create group if needed
    IpmRepositoryUtils.trace("setupAnnotationSecurityGroup");
    String groupName = Config.annotationSecurityGroup();
    setupSecurityGroup(groupName);
  }

  /**
   * Creates the security group used for supporting content documents. 
   * If the security group does not exist, then create it with no 
   * permissions.
   */
  private void setupSupportingContentSecurityGroup()
      throws DataException, ServiceException
  {
    // create group if needed
    IpmRepositoryUtils.trace("setupSupportingContentSecurityGroup");
    String groupName = Config.supportingContentSecurityGroup();
    setupSecurityGroup(groupName);
  }
  
  private void setupSecurityGroup(String groupName)
  throws DataException, ServiceException
  {
    // use the cached security groups table to check for the group
    DataResultSet drset = SharedObjects.getTable("SecurityGroups");
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dGroupName");
    if (drset.findRow(nameIndex, groupName) == null)
    {
      IpmRepositoryUtils.traceVerbose(" adding security group " + groupName);
      
      // create the group
      DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
      // The group is added through the ADD_GROUP service, run as the configured admin role user.
      // This goes through the service layer rather than writing tables directly.
      binder.putLocal("IdcService", "ADD_GROUP");
      binder.putLocal("dGroupName", groupName);
      binder.putLocal("dDescription", "Imaging annotations security group");
      binder.putLocal("dPrivilege", "0");
      IpmRepositoryUtils.executeService(binder, workspace, Config.adminRoleUser(), false);
    }
  }

  /**
   * Gives the Imaging administrator role access to the annotation,
   * supporting content and application security groups.
   * 
   * @throws DataException
   * @throws ServiceException
   */
  private void setupImagingRoleGroupPermissions()
          throws DataException, ServiceException
  {
    IpmRepositoryUtils.trace("setupImagingRoleGroupPermissions");

    // get security groups to set for admin role
    List<String> groupNames = new ArrayList<String>();
    boolean roleNeedsUpdate;

    // get annotation and supporting content groups
    groupNames.add(Config.annotationSecurityGroup());
    groupNames.add(Config.supportingContentSecurityGroup());
    groupNames.addAll(IpmRepositorySecurityUtils.getAllApplicationSecurityGroups());
    String roleName = Config.imagingAdminRole();
    String adminRoleUser = Config.adminRoleUser();
    // The role's grants are read once, before the loop, and are not re-read after an edit within
    // the same call.
    Vector<RoleGroupData> roleGroups = IpmRepositorySecurityUtils.getRoleGroups(roleName);
    
    // assign Imaging Administrator full access on all needed security groups
    for (String group : groupNames)
    {
      // Defaults to needing an update, so a group with no grant at all (or a null grant list) is
      // always edited. A matching grant is edited only when it lacks full access (15); the
      // annotation bits an application grants above it (975) stay.
      roleNeedsUpdate = true;
  
      if (roleGroups != null)
      {
        for (RoleGroupData data : roleGroups)
        {
          if (data.m_groupName.equals(group))
          {
            roleNeedsUpdate = ((data.m_privilege & 15) != 15);
            break;
          }
        }
      }
      
      if (roleNeedsUpdate)
      {
        // The current display name is looked up on each edit so that editRole keeps it while
        // changing the group grant.
        String roleDisplayName = IpmRepositorySecurityUtils.getRoleDisplayName(roleName);
        IpmRepositorySecurityUtils.editRole(roleName, roleDisplayName, group, 
                              15, 
                              workspace, adminRoleUser);
      }
    }
  }
  
  /**
   * Sets up imaging document types picked up in the resource file.
   */
  private void setupDocumentTypes() throws DataException, ServiceException
  {
    IpmRepositoryUtils.trace("setupDocumentTypes");

    DataResultSet drset = Config.docTypes();
    // A null or empty doc type configuration means nothing is added or edited.
    if ((drset == null) || drset.isEmpty())
    {
      // nothing to load
      return;
    }

    // get existing doc types so we may add them or update them
    DataResultSet docTypes = new DataResultSet();
    // Existing doc types are copied into a DataResultSet so that findRow can search them by
    // dDocType for each configured row.
    ResultSet rs = workspace.createResultSet("QdocTypes", null);
    docTypes.copy(rs);
    String serviceName;

    // loop through doc types from configuration, create doc types if required
    // and update the text descriptions and icons allowed to be changed, note
    // we do not allow renaming the primary key doc type code value
    int nameIndex = ResultSetUtils.getIndexMustExist(docTypes, "dDocType");
    drset.first();
    while (drset.isRowPresent())
    {
      Map<String, String> row = drset.getCurrentRowMap();
      String docType = row.get("dDocType");

      // The presence of the type code picks ADD_DOCTYPE or EDIT_DOCTYPE. An existing type is
      // edited on every startup even when its values already match.
      if (docTypes.findRow(nameIndex, docType) == null)
      {
        IpmRepositoryUtils.traceVerbose(" adding doc type " + docType);
        serviceName = "ADD_DOCTYPE";
      }
      else
      {
        IpmRepositoryUtils.traceVerbose(" updating doc type " + docType);
        serviceName = "EDIT_DOCTYPE";
      }

      // create or update the doc type
      DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
      binder.putLocal("IdcService", serviceName);

      // set properties of doc type to create/update
      binder.putLocal("dDocType", docType);
      // Only description and icon are sent, so an edit changes those two values and never the
      // dDocType key.
      binder.putLocal("dDescription", row.get("dDescription"));
      binder.putLocal("dGif", row.get("dGif"));

      // run the service
      IpmRepositoryUtils.executeService(binder, workspace, Config.adminRoleUser(), false);

      // next row
      drset.next();
    }
  }

  private void setupSubject() throws DataException, ServiceException
  {
    // register our subject callback for the ipmsys subject
    IpmRepositoryUtils.trace("Creating ipmsys subject callback adapter.");
    // Registers the callback for the ipmsys subject with the current workspace and no lists, then
    // forces a refresh of that subject.
    SubjectCallbackAdapter callbackAdapter = new ImagingSubjectCallback();
    callbackAdapter.setWorkspace(workspace);
    callbackAdapter.setLists(null, null);
    SubjectManager.registerCallback("ipmsys", callbackAdapter);
    SubjectManager.forceRefresh("ipmsys");
  }
  
  /**
   * One of the extension fields has been modified.
   */
  private String getModifiedFieldWarning(Map<String,String> row)
  {
    // Each property is appended by string concatenation, so a property missing from the row
    // appears as the text "null" in the message.
    StringBuffer sb = new StringBuffer();
    sb.append(row.get("dName") + " has been modified. ");
    sb.append("It should have the following properties:\n");
    sb.append("dType: " + row.get("dType") + "\n");
    sb.append("dDecimalScale: " + row.get("dDecimalScale") + "\n");
    sb.append("dIsRequired: " + row.get("dIsRequired") + "\n");
    sb.append("dIsEnabled: " + row.get("dIsEnabled") + "\n");
    sb.append("dIsSearchable: " + row.get("dIsSearchable") + "\n");
    sb.append("dDefaultValue: " + row.get("dDefaultValue") + "\n");
    sb.append("dIsOptionList: " + row.get("dIsOptionList") + "\n");
    sb.append("dOptionListKey: " + row.get("dOptionListKey") + "\n");
    sb.append("dOptionListType: " + row.get("dOptionListType"));

    return sb.toString();
  }
  
  private void doBatchIdConversion()
                  throws DataException, ServiceException
  {
    // see if old batch ID column exists, if so move its values to the new one
    String oldBatchId = "xIPMSYS_BATCH_ID";
    String newBatchId = Config.systemFieldBatchId();
    // The conversion runs only while the old field definition exists. Once it has been deleted,
    // later startups skip this step entirely.
    if (MetaFieldUtils.hasDocMetaDef(oldBatchId))
    {
      IpmRepositoryUtils.trace("Converting " + oldBatchId + " values");
      // get type of database
      DataBinder binder = new DataBinder();
      IpmRepositoryUtils.loadDatabaseInfo(workspace, binder);
      String databaseType = binder.getLocal("DatabaseType");

      // Without a database type no SQL can be chosen, so the old field and its values are left in
      // place.
      if ((databaseType == null) || databaseType.isEmpty())
      {
        // can't do anything without a database type
      }
      else
      {
        String sqlFormat = null;
        
        // build convert formula based on database type
        if (databaseType.equalsIgnoreCase("oracle"))
        {
          // oracle, db value is null, need conversion formula
          sqlFormat = "UPDATE DocMeta SET %1$s = TO_NUMBER(%2$s) WHERE %1$s IS NULL";
        }
        else if (databaseType.equalsIgnoreCase("mssqlserver"))
        {
          // mssql, db value is null, need conversion formula
          sqlFormat = "UPDATE DocMeta SET %1$s = CONVERT(INT, %2$s) WHERE %1$s IS NULL";
        }
        else if (databaseType.equalsIgnoreCase("db2"))
        {
          // db2, db value is null, need conversion formula
          sqlFormat = "UPDATE DocMeta SET %1$s = INTEGER(%2$s) WHERE %1$s IS NULL";
        }
        else
        {
          // For any other database type only a message is logged; sqlFormat stays null and nothing
          // is converted or deleted.
          String msg = "Unknown database type: " + databaseType + 
                        ". Unable to convert " + oldBatchId +
                        " to " + newBatchId + ".";
          IpmRepositoryUtils.trace(" " + msg);
          SystemUtils.info(msg);
        }

        if (sqlFormat != null)
        {
          // convert values so we do not lose existing data
          boolean deleteOldColumn = false;
          // %1$s is the new field and %2$s the old one. On Oracle this yields "UPDATE DocMeta SET
          // <new> = TO_NUMBER(xIPMSYS_BATCH_ID) WHERE <new> IS NULL", so rows that already hold a
          // new value are not overwritten.
          String sql = String.format(sqlFormat, newBatchId, oldBatchId);
          
          try
          {
            long updatedRows = workspace.executeSQL(sql);
            // Set only after the update succeeds. A failed conversion keeps the old column, so the
            // conversion is tried again on the next startup.
            deleteOldColumn = true;
            String msg = "Converted " + updatedRows + " " + oldBatchId + " values.";
            IpmRepositoryUtils.trace(" " + msg);
            SystemUtils.info(msg);
          }
          catch (Exception e)
          {
            // print error and get on with life
            String msg = "Error converting " + oldBatchId + " values.";
            IpmRepositoryUtils.trace(" " + msg);
            SystemUtils.warn(e, msg);
          }
          
          if (deleteOldColumn)
          {
            IpmRepositoryUtils.trace(" Deleting old column, " + oldBatchId);
            try
            {
              // delete mdef
              DataBinder delBinder = IpmRepositoryUtils.createSafeDataBinder();
              // The metadata definition is deleted through the service first, then the column
              // itself is removed from the meta table. A failure in either is logged and startup
              // continues.
              delBinder.putLocal("IdcService", "DEL_METADEF");
              delBinder.putLocal("dName", oldBatchId);
              IpmRepositoryUtils.executeService(delBinder, workspace, Config.adminRoleUser(), false);
              
              // delete column
              FieldUtils.updateMetaTable(workspace, oldBatchId);
            }
            catch (Exception e)
            {
              // print error and get on with life
              String msg = "Error deleting " + oldBatchId + " field.";
              IpmRepositoryUtils.trace(" " + msg);
              SystemUtils.warn(e, msg);
            }
          }
        }
      }
    }
  }
  
  /**
   * Create doc history index to speed up queries
   */
  private void createDocumentHistoryIndex()
  {
    String tableName = "DocumentHistory";
    try
    {
      // Maps each index name to its column list.
      Map<String, List<String>> indexes = FieldUtils.getIndexes(workspace, 
                    tableName);
      boolean requiredIndexFound = false;

      // check for index on dDocName and dActionDate fields
      for (String key : indexes.keySet())
      {
        List<String> columns = indexes.get(key);
        // Only an index with exactly these two columns counts. A three-column index containing
        // both would not match, so a new index would still be added.
        if (columns.size() != 2)
        {
          // continue because query requires two columns
          continue;
        }

        String column1 = columns.get(0);
        String column2 = columns.get(1);

        // Column order is not checked: an index on (dActionDate, dDocName) is accepted just like
        // (dDocName, dActionDate).
        if ((column1.equalsIgnoreCase("dDocName") && 
                column2.equalsIgnoreCase("dActionDate"))
             || (column1.equalsIgnoreCase("dActionDate") && 
                column2.equalsIgnoreCase("dDocName")) )
               
        {
          // found the index
          IpmRepositoryUtils.trace("Found " + tableName + " index " + key);
          requiredIndexFound = true;
          break;
        }
      }
   
      if (!requiredIndexFound)
      {
        // add the index
        IpmRepositoryUtils.trace("Adding index to " + tableName + " table");
        // The index is added only when no match was found, so repeat startups do not create
        // duplicates.
        workspace.addIndex(tableName, 
                  new String []{"dDocName",
                                "dActionDate"});
      }
    }
    catch (DataException e)
    {
      // A failure reading or adding indexes is traced and swallowed, so startup continues without
      // the index.
      IpmRepositoryUtils.trace("An error occured creating an index on the " + 
                                tableName + " table.");
      IpmRepositoryUtils.trace(e.getMessage());
    }
  }
  
  /**
   * Version information for the trace facility.
   * 
   * @param arg ignored, may be null
   * @return the release info and revision
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns the same fixed string whatever arg is, including null.
    return "releaseInfo=dev,releaseRevision=$Rev: 169040 $";
  }
}
