/*
 * Works out how much room the repository has left in security groups, group/role mappings,
 * metadata fields and SDATA entries, and records it in a Status object. getRepositoryStatus runs
 * the checks in a fixed order. The configuration override comes first and aborts everything
 * through RepositoryFullException with a full code. Then the security, metadata and SDATA counts
 * run, each subtracting current usage from a Config limit. A limit reached along the way leaves
 * the code OPEN but sets a warning code, and a later check overwrites an earlier warning.
 * updateRepositoryStatus then adjusts an existing Status for an application being created or
 * edited, using condition variables and result sets the service has prepared.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcMessageFactory;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.RoleDefinitions;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.imaging.Application;

/**
 * An instance holds the execution context used to build messages and to decide whether text search
 * counting applies, plus a role table read once at construction; getRepositoryStatus and
 * updateRepositoryStatus both work against these.
 */
class RepositoryStatus 
{  
  /** A collection of strings representing text field search types. */
  private static List<String> textTypes = new ArrayList<String>();
  /**
   * Types of repository full codes mapped to message keys.
   */
  static enum Code 
  {
    /**
     * OPEN is the only code with an empty message key; every other constant names the message used
     * when that code is reported.
     */
    OPEN("Open", ""),
    FULL_OVERRIDE_SET("Full - Override Set", "csIpmFullStatusOverrideSet"),
    FULL_SECURITY_GROUPS("Full - Security Groups", "csIpmFullSecurityGroups"),
    FULL_GROUP_ROLES("Full - Group/Roles", "csIpmFullGroupsRoles"),
    FULL_METADATA("Full - Metadata", "csIpmFullMetadata"),
    FULL_SDATA("Full - SDATA", "csIpmFullSdata");
 
    /**
     * Readable label returned by getStatusString; Status.toString appends the enum constant
     * itself, so it prints the constant name rather than this label.
     */
    String plainText;
    
    /** message key which has the information to an exception situation */
    private String messageKey;

    /**
     * Constructs the object to be paired with message key value.
     * 
     * @param value status message key value
     * @param key message key
     */
    Code(String value, String key) 
    {
      plainText = value;
      messageKey = key;
    }

    /**
     * Gets plain text for easier debugging.
     * @return the plain text for this status.
     */
    String getStatusString()
    {
      return plainText;
    }
  }

  /**
   * Objects of this type store counts of the number of resources open
   * in the repository.
   */
  class Status 
  {
    /** Code usually open unless warning code is set. */
    private Code code;
    /** Warning code usually no set unless code is open. */
    private Code warningCode;

    /** number of open security group entries */
    private long openSecurityGroups;
    /** number of open security group role entries */
    private long openGroupRoles;
    /** number of open metadata field entries */
    private long openFields;
    /** number of open sdata entries */
    private long openSdata;
    
    /** 
     * Returns the warning code - Code varieties fullMetadata and fullSdata 
     * may be set to warningCode when actual code is still open.
     * 
     * @return open warning code
     */
    public Code getWarningCode()
    {
      // Null until some check reaches its limit; if several limits are reached, only the last
      // check to fire is kept here.
      return warningCode;
    }
    
    /** 
     * Returns the repository full code for the instance.
     * @return the Code of the instance
     */
    public Code getCode() 
    {
      // Set to OPEN by any check that reaches a limit and by a completed getRepositoryStatus, or
      // to the override reason when the checks are aborted; null on a Status that has not been
      // through either.
      return code;
    }
    
    /** 
     * Returns the count of number of open security groups.
     * @return a count of open security groups
     */
    public long getOpenSecurityGroups() 
    {
      // Zero or negative once the configured group limit is reached or exceeded, for example -2
      // when there are two groups more than the limit.
      return openSecurityGroups;
    }
    
    /** 
     * Returns the count of number of open role group combinations.
     * @return a count of the number of open group role combinations
     */
    public long getOpenGroupRoles() 
    {
      // Zero or negative when enabled group roles meet or exceed the configured mapping limit.
      return openGroupRoles;
    }
    
    /** 
     * Returns the count of number of open metadata field combinations.
     * @return a count of open metadata field combinations
     */
    public long getOpenFields() 
    {
      // Is -1 when the metadata definitions could not be read, and zero or negative at or past the
      // field limit.
      return openFields;
    }
    
     /** 
      * Returns the count of number of open sdata combinations.
      * @return a count of open sdata combinations
      */
    public long getOpenSdata() 
    {
      // Starts as a copy of the open field count and is replaced by a real SDATA count only when
      // text search counting applies; updateSdataStatus adjusts it afterwards.
      return openSdata;
    }
    
    /** {@inheritDoc} */
    public String toString() 
    {
      // The warning prints as null when no limit was reached.
      StringBuilder sb = new StringBuilder();
      sb.append("[repository status: ");
      sb.append(code);
      sb.append(", Warnings : " + warningCode);
      sb.append(", groups " + openSecurityGroups);
      sb.append(", group/roles " + openGroupRoles);
      sb.append(", fields " + openFields);
      sb.append(", sdata " + openSdata);
      sb.append("]");
      return sb.toString();
    }

    /**
     * Returns an IdcMessage based on the repository fullness code.
     * 
     * Example use: 
     * Status status = repositoryStatus.getRepositoryStatus(); 
     * IdcMessage message = status.getIdcMessage();
     * throw new ServiceException(null, message);
     * 
     * @return an IdcMessage indicating why the code is full
     */
    IdcMessage getIdcMessage() 
    {
      // The factory is looked up from the enclosing RepositoryStatus context, so a Status must
      // come from an instance that was given a context.
      IdcMessageFactory mf = IdcMessageFactory.getFactory(context);
      IdcMessage message;
      // For any code other than OPEN, the reason message is wrapped inside the
      // csIpmRepositoryIsFull message; for OPEN only the code's own key is used.
      boolean repositoryIsFull = !code.equals(Code.OPEN);
      if (!repositoryIsFull) 
      {
        message = mf.newIdcMessage(code.messageKey);
      } 
      else 
      {
        message = mf.newIdcMessage(code.messageKey);
        message = mf.newIdcMessage(message, "csIpmRepositoryIsFull");
      }
      return message;
    }
    
     /**
     * Returns an IdcMessage based on the repository fullness warning code.
     * 
     * Example use: 
     * Status status = repositoryStatus.getRepositoryStatus(); 
     * IdcMessage message = status.getIdcWarningMessage();
     * throw new ServiceException(null, message);
     * 
     * @return an IdcMessage indicating why the warning code is full
     */
    IdcMessage getIdcWarningMessage() 
    {
      IdcMessageFactory mf = IdcMessageFactory.getFactory(context);
      // Dereferences warningCode, so it throws NullPointerException when no warning was set;
      // callers need getWarningCode to be non-null first.
      IdcMessage message = mf.newIdcMessage(warningCode.messageKey);
      message = mf.newIdcMessage(message, "csIpmRepositoryIsFull");
      return message;
    }
  }

  /** A Hashtable of all roles for a group currently in the system. */
  private Hashtable<String, Vector<RoleGroupData>> allRoles;
  
  /** execution context that contains a service that called the command */
  private ExecutionContext context;
  
  /** True if sdata is to be checked during repository status calculations */
  private boolean testSdata;
  
  static 
  {
    textTypes.add("Text");
    textTypes.add("BigText");
    textTypes.add("Memo");
  }
  
  /**
   * A constructor.
   * @param aContext a UCM execution context.
   */
  public RepositoryStatus(ExecutionContext aContext)
  {
    // By default SDATA is counted only when the context reports text search; setTestSdata can
    // force counting.
    testSdata = false;
    context = aContext;
    // Read once here and reused by every getMappedGroupRoleCount call on this instance.
    allRoles = IpmRepositorySecurityUtils.getRoles();
  }

  /**
   * Calculates the full code status of the IPM repository. 
   * Calculation is done in stages, the stage at which the repository
   * is determined to be full provides the status.
   * 
   * Open Security Groups is the number of possible new secrity groups still available in UCM.
   * Open Group Roles is the number of possible new assignements of a role to a group.
   * 
   * @return a status object with resource count status
   */
  Status getRepositoryStatus()
  {
    // A fresh Status on each call, so counts and warnings never carry over between calls.
    Status status = new Status();
    
    // Only RepositoryFullException, which only checkOverride throws, leaves this block early; the
    // other checks record limits as warnings and let processing continue.
    try
    {
      // override throws if override is set
      checkOverride();
      
      checkSecurityStatus(status);
      
      // May be null after a read error; the metadata and SDATA checks both handle null.
      DataResultSet metadefs = getDocumentMetadataDefinitions();
      
      checkMetadataStatus(metadefs, status);
      
      // Must follow checkMetadataStatus because it starts from status.openFields.
      checkSdataStatus(metadefs, status);
      // made it through full status, repository is open
      status.code = Code.OPEN;
    }
    catch (RepositoryFullException e)
    {
      IpmRepositoryUtils.traceVerbose("Repository is full: " + e.getMessage());
      // The exception's reason becomes the code; because the override is checked first, all counts
      // stay at zero in this case.
      status.code = e.getReason();
    }
    return status;
  }
  
  /**
   * Throws if the repository should be full based on a configuration status 
   * force full variable set to TRUE.
   * @throws RepositoryFullException
   */
  private void checkOverride() throws RepositoryFullException
  {
    // When this configuration flag is set, no counts are computed at all.
    boolean statusOverride = Config.statusForceFull();
    if (statusOverride)
    {
      throw new RepositoryFullException("Full status override set.", Code.FULL_OVERRIDE_SET);
    }
  }
  
  /**
   * Updates the passed status object with the number of open security groups
   * and the number of open roles.
   * @param status the status object to be updated with the status of
   * security resources.
   */
  private void checkSecurityStatus(Status status)
  {
    status.openSecurityGroups = checkSecurityGroupsLimit(status);
    status.openGroupRoles = checkSecurityGroupRoleMappingLimit(status);
  }
  
  /**
   * Returns the number of open security groups. If none are open, the
   * warning code of the status is set to FULL_SECURITY_GROUPS.
   * @param status the status object to be updated with the warning code.
   * @return the number of open security groups.
   */
  private long checkSecurityGroupsLimit(Status status)
  {
    // The group count comes from the shared RoleDefinition table; with a limit of 100 and 100
    // groups, groupsRemaining is 0 and the warning is set.
    RoleDefinitions roles = (RoleDefinitions)SharedObjects.getTable("RoleDefinition");
    long groupsRemaining = Config.statusFullGroupLimit() - roles.getGroups().size();
    
    if (groupsRemaining > 0)
    {
      return groupsRemaining;
    }
    
    IpmRepositoryUtils.traceVerbose(
      "Repository is full: Security groups are full.");
    // The code stays OPEN because reaching this limit only warns, and the shortfall, zero or
    // negative, is still returned as the count.
    status.code = Code.OPEN;
    status.warningCode = Code.FULL_SECURITY_GROUPS;
    return groupsRemaining;
  }
  
  /**
   * Returns the number of possible open group role mappings. If none are
   * open, the warning code of the status is set to FULL_GROUP_ROLES.
   * 
   * @param status the status object to be updated with the warning code.
   * @return the number of open group role mappings.
   */
  private long checkSecurityGroupRoleMappingLimit(Status status)
  {
    // Example: a limit of 500 with 480 enabled group roles leaves 20 open; 500 enabled roles leave
    // 0 and trigger the warning.
    long groupRolesRemaining = Config.statusFullGroupRoleLimit() - getMappedGroupRoleCount();
    
    if (groupRolesRemaining > 0)
    {
      return groupRolesRemaining;
    }
    
    IpmRepositoryUtils.traceVerbose(
      "Repository is full: Security groups/roles are full.");
    // A FULL_GROUP_ROLES warning here replaces any FULL_SECURITY_GROUPS warning set just before.
    status.code = Code.OPEN;
    status.warningCode = Code.FULL_GROUP_ROLES;
    return groupRolesRemaining;
  }
  
  /**
   * Returns the count of enabled roles for groups in UCM.
   * 
   * @return the count of all enabled group roles.
   */
  private int getMappedGroupRoleCount()
  {
    int roleGroupCount = 0;
    // Counts every role entry across all groups whose privilege is above zero, so the total can
    // exceed the number of groups.
    for (String key : allRoles.keySet())
    {
      Vector<RoleGroupData> roleGroupData = allRoles.get(key);
      for (int i = 0; i < roleGroupData.size(); i++)
      {
        if (isRoleMapped(roleGroupData.get(i)))
          roleGroupCount++;
      }
    }
    return roleGroupCount;
  }

  /**
   * Returns true if the role has any privilege on its group.
   * 
   * @param roleGroupData a RoleGroupData object that represents a role
   * assigned to a group and it's status.
   * @return true if the role has a privilege greater than zero.
   */
  private boolean isRoleMapped(RoleGroupData roleGroupData)
  {
    // A role listed for a group with privilege 0 is treated as unmapped and does not count toward
    // the limit.
    return roleGroupData.m_privilege > 0;
  }
  
  /**
   * Updates the passed status object with the number of open metadata 
   * fields.
   * 
   * @param metadefs document metadata definitions.
   * @param status the status object to be updated with state of 
   * metadata fields.
   */
  private void checkMetadataStatus(DataResultSet metadefs, Status status)
  {
    // The returned count is stored even when it is zero, negative or the -1 that marks unreadable
    // definitions.
    status.openFields = checkNumberOfMetaDataFields(metadefs, status);
  }
  
  /**
   * Returns document metadata field definitions. Errors are traced and 
   * a null is returned.
   * 
   * @return document metadata field definitions or null if an error occured.
   */
  private DataResultSet getDocumentMetadataDefinitions()
  {
    DataResultSet metadefs;
    try
    {
      // A DataException is swallowed here: it is dumped only in verbose mode, and null is returned
      // so the status checks can continue.
      metadefs = MetaDataUtils.getDocumentMetadataDefinitions();
    }
    catch(DataException e)
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.dumpException("Error obtaining metadata definitions.", e);
      }
      metadefs = null;
    }
    return metadefs;
  }
  
  /**
   * Returns the number of open metadata fields. If none are open, the
   * warning code of the status is set to FULL_METADATA. If there is no
   * metadata, -1 is returned.
   * 
   * @param metadefs document metadata field definitions.
   * @param status the status object to be updated with the warning code.
   * @return a count of open metadata fields or -1 if metadefs are null.
   */
  private long checkNumberOfMetaDataFields(DataResultSet metadefs, Status status)
  {
    if(metadefs != null)
    {
      // Each row is one field definition, so a limit of 200 with 150 rows leaves 50.
      long fieldsRemaining = Config.statusFullMetadataFieldLimit() - metadefs.getNumRows(); 
      if (fieldsRemaining > 0)
      {
        return fieldsRemaining;
      }
      IpmRepositoryUtils.traceVerbose("Repository is full: Too many metadata fields.");
      status.code = Code.OPEN;
      status.warningCode = Code.FULL_METADATA;
      return fieldsRemaining;
    }
    // A return of -1 marks unknown metadata rather than a full repository, and no warning is set.
    return -1;
  }
  
  /**
   * Updates the passed status object with the number of open
   * SDATA fields and the number of open Oracle Text search entries.
   * 
   * @param metadefs document metadata definitions.
   * @param status the status object to be updated with state of SDATA and TEXT entries.
   */
  private void checkSdataStatus(DataResultSet metadefs, Status status)
  {
    // By default openSdata mirrors openFields, including the -1 when metadefs is null. It is
    // replaced by a real count only when text search applies or testing is forced, and the
    // definitions have a first row.
    status.openSdata = Math.min(Long.MAX_VALUE, status.getOpenFields());
    
    if (metadefs != null)
    {
      if (testSdata ||
          IpmRepositoryUtils.isOracleTextSearch(context))
      {
        long sdataCount = 0;
        // first() positions on the first row; an empty definition set skips counting and keeps the
        // copied openFields value.
        if (metadefs.first())
        {
          while(metadefs.isRowPresent())
          {
            if (consumesSdata(metadefs))
              sdataCount++;
            metadefs.next();
          }
          // Example: maxSdataFields 32 with 5 consuming fields gives 27 open entries; this method
          // sets no warning, whatever the result.
          status.openSdata = Config.maxSdataFields() - sdataCount;
        }
      }
    }
  }
  
  /**
   * Helper method returns true if metadata of this dset would consume an sdata entry.
   * 
   * @param metadefs result set positioned at a field definition.
   * @return true if the current field definition consumes a sdata entry.
   */
  private boolean consumesSdata(DataResultSet metadefs)
  {
    boolean consumesSdata = false;
    Map<String, String> row = metadefs.getCurrentRowMap();
    // if field is marked as searchable, check if it's a text type
    boolean isSearchable = StringUtils.convertToBool(row.get("dIsSearchable"), false);
    if (isSearchable)
    {
      String fieldType = row.get("dType");
      // run if field type is not text
      if (!textTypes.contains(fieldType)) 
      {
        consumesSdata = true;
      }  
    }
    return consumesSdata;
  }
  
  /**
   * Force test of SDATA entries against repository full status code.
   * 
   * @param testSdata True to test SDATA behavior
   */
  public void setTestSdata(boolean testSdata)
  {
    // Call before getRepositoryStatus; the flag is read only in checkSdataStatus.
    this.testSdata = testSdata;
  }
  
  /**
   * Updates an existing repository status object with the results of creating, 
   * deleting or updating an application object.
   * @param status repository full status object
   * @param service a UCM service object
   * @throws DataException
   * @throws ServiceException
   */
  void updateRepositoryStatus(Status status, Service service) throws DataException, ServiceException
  {
    // Only the SDATA count and warning are adjusted; group, role and metadata counts in the status
    // stay as computed earlier.
    updateSdataStatus(status, service);
  }
  
  /**
   * Updates the status object with the number of open SDATA entries.
   * 
   * @param status the status object to be updated
   * @param service a UCM service object
   * @throws DataException
   * @throws ServiceException
   */
  void updateSdataStatus(Status status, Service service) throws DataException, ServiceException
  {
    IpmRepositoryUtils.traceVerbose("updating SDATA status...");

    // Relies on the service having already cached IpmApplicationData and set the IsNewApp and
    // AppFieldsModified condition variables.
    Application app = (Application)service.getCachedObject("IpmApplicationData");
    boolean isNew = service.isConditionVarTrue("IsNewApp");
    DataBinder binder = service.getBinder();
    String appSearchable = FieldUtils.determineAppSearchableFlag(app, service);
    boolean isSearchable = StringUtils.convertToBool(appSearchable, false);

    // An app that is not searchable consumes no SDATA, so the status is left untouched.
    if (isSearchable)
    {
      IpmRepositoryUtils.traceVerbose(" fields are searchable");
      List<Application.FieldDefinition> fieldDefs = app.getFieldDefinitions();
      long sdataCount = 0;
      
      // A new app consumes one entry per non-text field, while an edited app counts only the
      // change.
      if (isNew)
      {
        // new app adds sdata for each non-text field.
        sdataCount = FieldUtils.getNonTextFieldCount(fieldDefs);
      }
      else
      {
        // sdata needs modified if app fields have changed.
        if (!service.isConditionVarTrue("AppFieldsModified"))
        {
          // Unchanged fields mean no SDATA change, so openSdata and the warning stay as they were.
          IpmRepositoryUtils.traceVerbose(" not modifying fields, returning");
          return;
        }
        
        DataResultSet appFields = FieldUtils.getAppFieldsDataResultSet(binder);
        // When the app's searchable setting has changed, the full non-text field count is used as
        // the difference instead of adding and subtracting individual fields.
        boolean searchChanged = FieldUtils.determineIfSearchChanged(binder, appFields, appSearchable);
        
        if (searchChanged)
        {
          // app search has changed.
          IpmRepositoryUtils.traceVerbose(" search changed");
          sdataCount = FieldUtils.getNonTextFieldCount(fieldDefs);
        }
        else
        {
          // check if new fields added.
          sdataCount = addNonTextFields(binder, fieldDefs, sdataCount);
          
          // check if fields removed.
          sdataCount = subtractNonTextFields(binder, appFields, sdataCount);
        }
      }
      
      IpmRepositoryUtils.traceVerbose(" SDATA difference = " + sdataCount);
  
      // adjust by the difference in sdata count
      long openSdata = status.openSdata - sdataCount;
      status.openSdata = openSdata;
      
      // if at least one sdata field was added and open sdata 
      // is below zero, warning full status.
      if (sdataCount > 0) 
      {
        // Only a net addition can set FULL_SDATA, and only under text search when the remaining
        // count drops below zero; reaching exactly zero does not warn.
        if (IpmRepositoryUtils.isOracleTextSearch(service) &&
            status.openSdata < 0)
        {
          IpmRepositoryUtils.traceVerbose("Repository is full: SDATA is full.");
          status.code = Code.OPEN;
          status.warningCode = Code.FULL_SDATA;
        }
      }
      IpmRepositoryUtils.traceVerbose(" SDATA availability after modify = " + status.openSdata + " - finished SDATA status");
    }
    else
    {
      IpmRepositoryUtils.traceVerbose(" fields are not searchable - finished SDATA status");
    }
  }
  
  /**
   * Returns a count of non-text fields N where N is the number of non-text 
   * fields added in the data resultset of the binder to the total sdataCount 
   * passed into this method.
   * 
   * @param binder contains added fields resultset.
   * @param fieldDefs Field definitions for the application.
   * @param sdataCount current sdata count.
   * @return current number of non-text fields in the sdataCount plus the total of all fields added to the application.
   */
  private long addNonTextFields(DataBinder binder, List<Application.FieldDefinition> fieldDefs, long sdataCount) 
  {
      
    IpmRepositoryUtils.traceVerbose(" checking for added fields");
  
    // The service binder's AddFields result set lists the fields being added by IpmAppFieldName.
    DataResultSet addedFields = (DataResultSet)binder.getResultSet("AddFields");
      
    if (addedFields != null && addedFields.isRowPresent())
    {
      if (fieldDefs != null && fieldDefs.size() > 0)
      {
        // Each added name is matched exactly against the app's field definitions; a name with no
        // definition adds nothing.
        addedFields.first();
        while (addedFields.isRowPresent())
        {
          String fieldName = ResultSetUtils.getValue(addedFields, "IpmAppFieldName");
          IpmRepositoryUtils.traceVerbose(" checking added field " + fieldName);
          for (Application.FieldDefinition fieldDef : fieldDefs)
          {
            if (fieldName.equals(fieldDef.getName()))
            {
              if (FieldUtils.isIndexedNonTextField(fieldDef))
              {
                IpmRepositoryUtils.traceVerbose("  field is non-text");
                sdataCount++;
              }
              // Stops at the first definition with that name, so each added row counts at most
              // once.
              break;
            }
          }
          addedFields.next();
        }
      }
    }
    return sdataCount;
  }
  
  /**
   * Returns the current sdataCount minus the number of fields deleted for an application.
   * 
   * @param binder service binder 
   * @param appFields application fields data resultset
   * @param sdataCount number of non-text fields currently for application
   * @return the number of fields
   */
  private long subtractNonTextFields(DataBinder binder, DataResultSet appFields, long sdataCount)
  {
    IpmRepositoryUtils.traceVerbose(" checking for deleted fields");
    // DeleteFields lists the removed fields by IpmAppMetaFieldName; with no rows, or no app
    // fields, the count is returned unchanged.
    DataResultSet deletedFields = (DataResultSet)binder.getResultSet("DeleteFields");
    
    if (deletedFields != null && deletedFields.getNumRows() > 0 && 
        appFields.getNumRows() > 0)
    {
      deletedFields.first();
      while (deletedFields.isRowPresent())
      {
        String fieldName = ResultSetUtils.getValue(deletedFields, "IpmAppMetaFieldName");
        
        IpmRepositoryUtils.traceVerbose(" checking deleted field " + fieldName);
        // appFields is rewound for every deleted field, giving a nested scan over both sets.
        appFields.first();
        while (appFields.isRowPresent())
        {
          String ucmFieldName = ResultSetUtils.getValue(appFields, "IpmAppMetaFieldName");
          
          // Names are compared case-insensitively here, unlike the exact match used for added
          // fields.
          if (ucmFieldName.equalsIgnoreCase(fieldName))
          {
            String isSearchableField = ResultSetUtils.getValue(appFields, "IpmFieldSearchable");
            boolean fieldIsSearchable = StringUtils.convertToBool(isSearchableField, false);
            String fieldType = ResultSetUtils.getValue(appFields, "IpmAppMetaFieldType");
            // A deleted field lowers the count when its IpmFieldSearchable flag is true and it is
            // not a text type, which consumes no SDATA.
            if (fieldIsSearchable && !FieldUtils.isTextField(fieldType))
            {
              IpmRepositoryUtils.traceVerbose("  field is non-text");
              sdataCount--;
            }
            break;
          }
          appFields.next();
        }
        deletedFields.next();
      }
    }
    
    return sdataCount;
  }
  
  /**
   * Thrown to indicate that the IPM repository is full.
   */
  private class RepositoryFullException extends Throwable
  {
    /** The reason why the repository is full. */
    private Code reasonForFull;
    
    /**
     * Allows specifying an error message and reason.
     *
     * @param message the detail message. The detail message is saved for
     * later retrieval by the {@link Throwable#getMessage()} method.
     * @param reason a value indicating the reason why the repository is full.
     */
    RepositoryFullException(String message, Code reason) 
    {
      // getRepositoryStatus only traces the message, while the reason becomes the status code.
      super(message);
      reasonForFull = reason;
    }

    /**
     * Returns the reason why the repository is full.
     *
     * @return the reason why the repository is full.
     */
    private Code getReason() 
    {
      return reasonForFull;
    }
  }

  /** IDC function exposing version info to the idoc script */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 151266 $";
  }
}
