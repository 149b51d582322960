/*
 * Enforces folder-level security checks and computes per-row permission strings for folder, file
 * and document listings. Folder metadata uses its own field names, so most methods translate them
 * to document field names through the FldSecurityFieldMapping table before calling the platform's
 * security implementor. Where a method does this, it saves the binder's local data or the result
 * set's column names first and restores them afterwards, so callers see their original names
 * again. The compute*Permissions and constructSecurityClause methods first offer the work to a
 * plugin filter through service cached objects and fall back to the built-in computation only when
 * the filter returns 0.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides utility functions for folder security features.
 */
public class FoldersSecurityUtils
{
  
  /**
   * Lazily built cache from folder field name (table column 0) to document field name (column 1);
   * filled on the first call to getFolderToDocumentSecurityFieldMap and reused for the rest of the
   * process.
   */
  public static Map<String, String> m_folderToDocSecurityFieldMap;
  /**
   * Reverse of the map above: document field name to folder field name, filled on the first call
   * to getDocumentToFolderSecurityFieldMap.
   */
  public static Map<String, String> m_docToFolderSecurityFieldMap;
  
  /**
   * Check if the user has proper access to metadata in the folder. If he does not,
   * then an error is generated and displayed for the action.
   * 
   * @param binder - DataBinder with folder metadata
   * @param service - Service representing the user
   * @param privilege - the requested permission level eg 1=read, 2=write, 4=delete, 8=admin
   * @throws ServiceException
   */
  public static void foldersCheckAccess(DataBinder binder,
      Service service, int privilege)
    throws ServiceException, DataException
  {
    // The new Properties takes the old local data as its defaults, so every value is still
    // readable, but the mapped copies below land only in the wrapper and leave the caller's local
    // data unchanged.
    Properties oldProps = binder.getLocalData();
    binder.setLocalData(new Properties(oldProps));
    // Each row of the mapping table pairs a folder column (fFoldersColumn) with a document column
    // (fRealColumn); the copy makes the folder values visible under document names such as
    // dSecurityGroup.
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    FoldersUtils.copyDataBinderLocalValues(binder, t, "fFoldersColumn", "fRealColumn");
 
    // first do default access check
    SecurityImplementor securityImpl = service.getSecurityImplementor();
    // The security implementor sees the binder in document field names because of the copy above;
    // privilege follows the bit values in the Javadoc, so 8 asks for admin rights.
    if ( !securityImpl.checkAccess(service, binder, null, privilege) )
    {
      String msg = LocaleUtils.encodeMessage("csFldCantPerformActionWithSpecifiedMetadata", null);
      service.createServiceException(null, msg);
    }
    
    // Read after the mapping copy, so this is the folder's security group under its document name;
    // a blank or whitespace-only group is rejected even when the access check passed.
    String securityGroup = binder.get("dSecurityGroup");
    if (securityGroup.trim().length() == 0)
    {
      // an empty security group is not allowed
      String msg = LocaleUtils.encodeMessage("csFldCantPerformActionWithSpecifiedMetadata", null);
      service.createServiceException(null, msg);
    }
    // revert all the changes begotten out of mapping from folder to document namespace
    // (never mind those being additions)
    binder.setLocalData(oldProps);
  }

  /**
   * Check if the user has proper acces to metadata while creating a folder. If he does not,
   * then an error is generated and displayed for the action.
   * 
   * @param binder - DataBinder with folder metadata
   * @param service - Service representing the user
   */
  public static void foldersCheckCreate(DataBinder binder, Service service)
    throws ServiceException, DataException
  {
    // no check for soft folders
    String folderType = binder.getLocal("fFolderType");
    // A missing folder type is treated like any non-soft type and is checked; only the exact
    // string "soft" skips the check.
    if ((folderType == null) || !folderType.equals("soft"))
    {
      // Unlike foldersCheckAccess, the mapped copies here are written straight into the binder's
      // local data and are not reverted afterwards.
      Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
      FoldersUtils.copyDataBinderLocalValues(binder, t, "fFoldersColumn", "fRealColumn");
 
      // first do default access check
      SecurityImplementor securityImpl = service.getSecurityImplementor();
      // The final true argument is the create-mode flag, in contrast to the false passed by the
      // update checks below.
      securityImpl.checkMetaChangeSecurity(service, service.getBinder(), null, true);
    }
  }
  
  /**
   * Check if the change in metadata requested is permissible. Raise an exception if it is not.
   * 
   * @param item - folder that is going to be changed
   * @param binder - DataBinder with folder metadata
   * @param service - Service representing the user
   */
  public static void foldersCheckUpdateChange(FolderItem item, DataBinder binder, Service service)
    throws ServiceException, DataException
  {
    // metadata changes that we must check for the following fields are :
    // (1) Security Group
    // (2) Owner ID
    // (3) Account
    String oldGroup = item.get("fSecurityGroup");
    // Old values come from the stored folder item; new values come from the request binder.
    String oldAccount = item.get("fDocAccount");
    String oldOwner = item.get("fOwner");
    String newGroup = binder.get("fSecurityGroup");
    // Account and owner may be absent from the request; an absent account is compared as an empty
    // string, and an absent owner means the owner is not being changed.
    String newAccount = binder.getAllowMissing("fDocAccount");
    String newOwner = binder.getAllowMissing("fOwner");
    
    // Only the first detected change sets the error message: owner first, then security group,
    // then account. For example, a request that changes both owner and group reports the author
    // message.
    boolean isChanged = false;
    String errMsg = null;
    if (newAccount == null)
    {
      newAccount = "";
    }
    // The owner comparison is case-sensitive, while the group and account comparisons below ignore
    // case.
    if (newOwner != null && !newOwner.equals(oldOwner))
    {
      errMsg = LocaleUtils.encodeMessage("csChangeAuthorPermissionDenied", null);
      isChanged = true;
    }
    if (!isChanged)
    {
      if (!newGroup.equalsIgnoreCase(oldGroup))
      {
        errMsg = LocaleUtils.encodeMessage("csChangeGroupPermissionDenied", null);
        isChanged = true;
      }
    }
    if (!isChanged)
    {
      if (!newAccount.equalsIgnoreCase(oldAccount))
      {
        errMsg = LocaleUtils.encodeMessage("csChangeAccountPermissionDenied", null);
        isChanged = true;
      }
    }

    // Snapshot of the folder's current stored values, used both as the security profile and as the
    // before-image for the meta-change check.
    DataResultSet currentData = item.constructResultSet();
    
    // first do default update check
    Properties oldProps = binder.getLocalData();
    // Local data is temporarily replaced by the folder's current row (as defaults), so the
    // ownership check below runs against the stored folder values rather than the request.
    binder.setLocalData(new Properties(currentData.getCurrentRowProps()));
    
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    FoldersUtils.copyDataBinderLocalValues(binder, t, "fFoldersColumn", "fRealColumn");
    // Renaming the snapshot's columns to document names lets the security code read dSecurityGroup
    // and related fields directly; undoRenameResultSetColumns at the end reverses this.
    FoldersUtils.renameResultSetColumns(currentData, t, "fFoldersColumn", "fRealColumn");
    // check if we're allowed to change owner, security group, account
    if (isChanged)
    {
      // The SecurityProfileResultSet local names the result set that holds the current profile;
      // both are removed again once the check passes.
      binder.putLocal("SecurityProfileResultSet",
                      "FoldersSecurityProfileResultSet");
      binder.addResultSet("FoldersSecurityProfileResultSet", currentData);
      // canUpdateOwnershipSecurity returns true on both of its paths, so a refusal surfaces as the
      // ServiceException from its internal admin check rather than through this branch.
      if (!canUpdateOwnershipSecurity(newOwner, oldOwner, binder, service))
      {
        service.createServiceExceptionEx(null, errMsg, -18);
      }
   
      binder.removeResultSet("FoldersSecurityProfileResultSet");
      binder.removeLocal("SecurityProfileResultSet");
    }
    // The request's own local data must be back in place before the meta-change check, which
    // compares the request against currentData.
    binder.setLocalData(oldProps);
    // check for edit the security group of the item
    SecurityImplementor securityImpl = service.getSecurityImplementor();
    securityImpl.checkMetaChangeSecurity(service, service.getBinder(), currentData, false);
    FoldersUtils.undoRenameResultSetColumns(currentData, t, "fFoldersColumn", "fRealColumn");
  }

  /**
   * check UpdateChange for metaDefaults in a folder call.
   *
   * @param item the folder for which the meta defaults will be changed
   * @param binder data for the change
   * @param service calling service instance
   */
  public static void foldersCheckMetaDefaultsUpdateChange(FolderItem item, DataBinder binder,
                                                          Service service)
    throws ServiceException, DataException
  {
    // metadata changes that we must check for the following fields are :
    // (1) Security Group
    // (2) Owner ID
    // (3) Account
    String oldGroup = item.getMetadataDefaultValue("dSecurityGroup");
    // These are the defaults the folder applies to new content, held under document field names,
    // not the folder's own security fields.
    String oldAccount = item.getMetadataDefaultValue("dDocAccount");
    String oldOwner = item.getMetadataDefaultValue("dDocAuthor");
    String currentOwner = item.get("fOwner");
    // Missing stored defaults are normalised to an empty string, so setting a default for the
    // first time counts as a change.
    if (oldGroup == null)
    {
      oldGroup = "";
    }
    if (oldAccount == null)
    {
      oldAccount = "";
    }
    if (oldOwner == null)
    {
      oldOwner = "";
    }
    // Here a missing request value means that default is not being touched; comparisons are all
    // case-insensitive and run in group, account, owner order.
    String newGroup = binder.getAllowMissing("dSecurityGroup");
    String newAccount = binder.getAllowMissing("dDocAccount");
    String newOwner = binder.getAllowMissing("dDocAuthor");

    boolean isChanged = false;
    String errMsg = null;
    if (!isChanged && (newGroup != null) && (!newGroup.equalsIgnoreCase(oldGroup)))
    {
      errMsg = LocaleUtils.encodeMessage("csChangeGroupPermissionDenied", null);
      isChanged = true;
    }
    if (!isChanged && (newAccount != null) && (!newAccount.equalsIgnoreCase(oldAccount)))
    {
      errMsg = LocaleUtils.encodeMessage("csChangeAccountPermissionDenied", null);
      isChanged = true;
    }
    if (!isChanged && (newOwner != null) && (!newOwner.equalsIgnoreCase(oldOwner)))
    {
      errMsg = LocaleUtils.encodeMessage("csChangeOwnerPermissionDenied", null);
      isChanged = true;
    }

    DataResultSet currentData = item.constructResultSet();

    // first do default update check
    Properties oldProps = binder.getLocalData();
    // Same temporary local data swap and column rename as in foldersCheckUpdateChange, restored
    // before the entity check below.
    binder.setLocalData(new Properties(currentData.getCurrentRowProps()));

    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    FoldersUtils.copyDataBinderLocalValues(binder, t, "fFoldersColumn", "fRealColumn");
    FoldersUtils.renameResultSetColumns(currentData, t, "fFoldersColumn", "fRealColumn");
    // check if we're allowed to change owner, security group, account
    if (isChanged)
    {
      binder.putLocal("SecurityProfileResultSet",
                      "FoldersSecurityProfileResultSet");
      binder.addResultSet("FoldersSecurityProfileResultSet", currentData);
      // The folder's current owner is passed as both the new and current owner, so only the
      // folder's ownership against the calling user is checked, not the proposed default author.
      if (!canUpdateOwnershipSecurity(currentOwner, currentOwner, binder, service))
      {
        service.createServiceExceptionEx(null, errMsg, -18);
      }
      binder.removeResultSet("FoldersSecurityProfileResultSet");
      binder.removeLocal("SecurityProfileResultSet");
    }
    binder.setLocalData(oldProps);

    // The stored defaults may be absent; first() is only called when a result set exists.
    DataResultSet oldSet = item.getMetadataDefaultsAsResultset();
    if (oldSet != null)
    {
      oldSet.first();
    }
    // The defaults are flattened with fFolderGUID as the key column before being compared entity
    // by entity against the request.
    DataResultSet oldSetResultSet = FoldersMetadataUtils.flattenResultset(oldSet, "fFolderGUID");
    checkMetaDefaultsChangeSecurity(service, binder, currentData, oldSetResultSet);
    FoldersUtils.undoRenameResultSetColumns(currentData, t, "fFoldersColumn", "fRealColumn");
  }

  /**
   * checkMetaDefaultsChangeSecurity.
   *
   * @param service calling service
   * @param binder incoming data
   * @param currentData info about the folder for which entities are being defaulted
   * @param oldSet old entities info that may have changed
   */
  public static void checkMetaDefaultsChangeSecurity(Service service, DataBinder binder,
                                                     ResultSet currentData, ResultSet oldSet)
    throws DataException, ServiceException
  {
    // Works on the security implementor's DocumentAccessSecurity object, whose fields are also set
    // by isUseEntitySecurityForMetaDefaultsUpdateRequest, so the call order inside this method
    // matters.
    SecurityImplementor securityImpl = service.getSecurityImplementor();
    DocumentAccessSecurity das = securityImpl.getDocumentAccessSecurity();
    List<EntityValue> entityValues = das.createEntityList();
    // Fills the new entity values from the request binder.
    das.populateEntityList(entityValues, binder, null, false, false);
    UserData userData = service.getUserData();
    // The user's privilege bits in the folder's current security group; 2 below is the write level
    // requested for the defaults.
    int userPriv = SecurityUtils.determineGroupPrivilege(userData,
            ResultSetUtils.getValue(currentData, "dSecurityGroup"));
    if (isUseEntitySecurityForMetaDefaultsUpdateRequest(binder, userPriv, 2, service))
    {
      List<EntityValue> oldEntityValues = null;
      boolean entitiesChanged = false;
      if (oldSet != null)
      {
        // Old entity values are read from the stored defaults rather than the request; the list is
        // paired index by index with entityValues, so both lists rely on the same entity ordering.
        oldEntityValues = das.createEntityList(true);
        das.populateEntityList(oldEntityValues, null, oldSet, false, false);
        // Repositions the result set on its first row when the populate call left it past the end.
        if (das.m_rset != null && !das.m_rset.isRowPresent())
        {
          das.m_rset.first();
        }
        // Fails when the best privilege on the stored defaults is below the access level the
        // current service requires.
        if (das.determineBestPrivilege() < service.getServiceData().m_accessLevel)
        {
          String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null,
              userData.m_name);
          service.createServiceException(null, errMsg);
        }
        // Refills the new entity values from the binder after the old ones were loaded.
        das.populateEntityList(entityValues, binder, null, false, false);
        int size = entityValues.size();
        //check whether the entity metadata defaults changed for any of the metadata defaults changed
        for (int i=0; i<size; i++)
        {
          EntityValue entityValue = entityValues.get(i);
          EntityValue oldEntityValue = oldEntityValues.get(i);
          entitiesChanged = das.hasEntityFieldsChanged(oldEntityValue.m_entityListStr, entityValue.m_entityListStr);
          // The loop stops at the first entity whose value changed and whose field is actually
          // present in the request's local data.
          if (entitiesChanged && (binder.getLocal(entityValue.m_field) != null))
          {
            break;
          }
        }
      }
      if (entitiesChanged)
      {
        // The folder's own entity values are built from currentData; the final true argument
        // differs from the false used for the request and stored defaults.
        List<EntityValue> folderEntityValues = das.createEntityList(true);
        das.populateEntityList(folderEntityValues, null, currentData, false, true);
        // fail if user doesn't have required entity privileges
        if (!das.hasEntityPrivilege(userData.m_name, folderEntityValues, 8))
        {
          String errMsg = LocaleUtils.encodeMessage("csCannotChangeEntityFields", null,
              userData.m_name);
          throw new ServiceException(errMsg);
        }
        if (!SharedObjects.getEnvValueAsBoolean("CollectionAllowCheckinWithWriteACL", false)
            && !das.hasEntityPrivilege(userData.m_name, entityValues, 8))
        {
          String errMsg = LocaleUtils.encodeMessage("csNeedAdminPrivEntityFields", null,
              userData.m_name);
          throw new ServiceException(errMsg);
        }
        if (!das.hasEntityPrivilege(userData.m_name, entityValues, 2))
        {
          String errMsg = LocaleUtils.encodeMessage("csNeedWritePrivEntityFields", null,
              userData.m_name);
          throw new ServiceException(errMsg);
        }
      }
    }
  }

  /**
   * isUseEntitySecurityForMetaDefaultsUpdateRequest.
   *
   * @param binder data from client
   * @param userPriv user's priv in the folder group
   * @param desiredPriv desired priv for the file
   * @param service calling service
   * @return true if entity security is to be used for updating the metadata defaults in the request
   */
  public static boolean isUseEntitySecurityForMetaDefaultsUpdateRequest(DataBinder binder, int userPriv,
                                                                int desiredPriv, Service service)
    throws DataException, ServiceException
  {
    // Configures the shared DocumentAccessSecurity with this request's service, binder and
    // privileges before asking whether entity security applies.
    SecurityImplementor securityImpl = service.getSecurityImplementor();
    DocumentAccessSecurity das = securityImpl.getDocumentAccessSecurity();
    das.m_service = service;
    das.m_binder = binder;
    das.m_desiredPriv = desiredPriv;
    das.m_userPriv = userPriv;
    // Group and account are only taken from the binder when the object has none yet, so values set
    // earlier on the same object win.
    if (das.m_group == null)
    {
      das.m_group = binder.getAllowMissing("dSecurityGroup");
    }
    if (das.m_account == null)
    {
      das.m_account = binder.getAllowMissing("dDocAccount");
    }
    // Marks the account as known even when the binder has no dDocAccount and the field stays null.
    das.m_accountAvailable = true;

    return das.isUseEntitySecurityForRequest();
  }

  /**
   * This method checks to see if the update to ownership
   * security data is allowed.
   */
  public static boolean canUpdateOwnershipSecurity(String newOwner,
                   String currentOwner, DataBinder binder, Service service)
      throws ServiceException, DataException
  {
    // Returns true on both paths; a refusal is signalled only by the exception from
    // foldersCheckAccess.
    UserData userData = service.getUserData();
    // Admin is required when the current owner is non-empty and is someone else, or when a new
    // owner differs from the user and AllowOwnerToChangeAuthor is off. Example: user A editing an
    // item owned by A and keeping owner A skips the check, while naming owner B with the setting
    // off requires admin.
    if ((((currentOwner != null) && (currentOwner.length() != 0))
              && !currentOwner.equalsIgnoreCase(userData.m_name)) ||
        ((newOwner != null) && !newOwner.equalsIgnoreCase(userData.m_name) &&
          (!SharedObjects.getEnvValueAsBoolean("AllowOwnerToChangeAuthor", false))))
    {
      // requires admin privilege; the check raises an exception otherwise
      foldersCheckAccess(binder, service, 8);
      return true;
    }
    return true;
  }

  /**
   * Check if the change in metadata requested is permissible. Raise an exception if it is not.
   */
  public static void documentCheckUpdateChange(DataResultSet currentData, DataBinder binder,
                                               Service service)
    throws ServiceException, DataException
  {
    // metadata changes that we must check for the following fields are :
    // (1) Security Group
    // (2) Owner ID
    // (3) Account
    String oldGroup = ResultSetUtils.getValue(currentData, "dSecurityGroup");
    // Document variant of the update check: fields already carry document names, so no mapping or
    // column renaming is needed.
    String oldAccount = ResultSetUtils.getValue(currentData, "dDocAccount");
    String oldOwner = ResultSetUtils.getValue(currentData, "dDocAuthor");
    String newGroup = binder.get("dSecurityGroup");
    String newAccount = binder.getAllowMissing("dDocAccount");
    // Unlike the folder variant, the author is read with get and compared case-sensitively, so a
    // missing dDocAuthor is not treated as "unchanged".
    String newOwner = binder.get("dDocAuthor");
    boolean isChanged = false;
    String errMsg = null;
    if (newAccount == null)
    {
      newAccount = "";
    }
    if (!newOwner.equals(oldOwner))
    {
      errMsg = LocaleUtils.encodeMessage("csChangeAuthorPermissionDenied", null);
      isChanged = true;
    }
    if (!isChanged)
    {
      if (!newGroup.equalsIgnoreCase(oldGroup))
      {
        errMsg = LocaleUtils.encodeMessage("csChangeGroupPermissionDenied", null);
        isChanged = true;
      }
    }
    if (!isChanged)
    {
      if (!newAccount.equalsIgnoreCase(oldAccount))
      {
        errMsg = LocaleUtils.encodeMessage("csChangeAccountPermissionDenied", null);
        isChanged = true;
      }
    }
    if (isChanged)
    {
      // The current document row is exposed under the name DocumentSecurityProfileResultSet while
      // ownership is checked, then removed.
      binder.putLocal("SecurityProfileResultSet",
                      "DocumentSecurityProfileResultSet");
      binder.addResultSet("DocumentSecurityProfileResultSet", currentData);
      if (!canUpdateOwnershipSecurity(newOwner, oldOwner, binder, service))
      {
        service.createServiceExceptionEx(null, errMsg, -18);
      }
      binder.removeResultSet("DocumentSecurityProfileResultSet");
      binder.removeLocal("SecurityProfileResultSet");
    }
    SecurityImplementor securityImpl = service.getSecurityImplementor();
    // Always runs, even when no owner, group or account change was found.
    securityImpl.checkMetaChangeSecurity(service, service.getBinder(), currentData, false);
  }


  /**
   * Builds the reverse map on first use from table positions 1 and 0; later calls return the
   * cached instance and do not see changes to the resource table.
   */
  public static synchronized Map<String, String> getDocumentToFolderSecurityFieldMap()
  {
    if (m_docToFolderSecurityFieldMap == null)
    {
      Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
      m_docToFolderSecurityFieldMap = new HashMap<String, String>();
      // Duplicate document names in the table keep the last row's folder name, because put
      // overwrites.
      for (int i = 0; i < t.getNumRows(); i++)
      {
         m_docToFolderSecurityFieldMap.put(t.getString(i, 1), t.getString(i, 0));
      }
    }
    return m_docToFolderSecurityFieldMap;
  }

  /**
   * Same lazy pattern as above with key and value swapped; duplicate folder names keep the last
   * row.
   */
  public static synchronized Map<String, String> getFolderToDocumentSecurityFieldMap()
  {
    if (m_folderToDocSecurityFieldMap == null)
    {
      Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
      m_folderToDocSecurityFieldMap = new HashMap<String, String>();
      for (int i = 0; i < t.getNumRows(); i++)
      {
         m_folderToDocSecurityFieldMap.put(t.getString(i, 0), t.getString(i, 1));
      }
    }
    return m_folderToDocSecurityFieldMap;
  }

  /**
   * Copies document-named security values into their folder-named fields in the binder, one
   * mapping row at a time.
   */
  public static void setFoldersSecurityMetaFromDocMeta(DataBinder binder, HashMap<String, String> metadata)
  {
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    for (int i = 0; i < t.getNumRows(); i++)
    {
      String foldersField = t.getString(i, 0);
      String docField = t.getString(i, 1);
      // The binder's local value wins; the metadata map is only consulted when the binder has
      // nothing, first by document name and then by folder name.
      String docVal = binder.getLocal(docField);
      // allow partial migration by just looking for folder fields
      if (docVal == null && metadata != null)
      {
        docVal = metadata.get(docField);
        if (docVal == null)
        {
          docVal = metadata.get(foldersField);
        }
      }
      // Fields with no value anywhere are left untouched in the binder rather than blanked.
      if (docVal != null)
      {
        binder.putLocal(foldersField, docVal);
      }
    }
  }

  /**
   * Props-only variant: values are looked up by document field name only, and fields missing from
   * props are left as they are.
   */
  public static void setFoldersSecurityMetaFromProps(DataBinder binder, Properties props)
  {
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    for (int i = 0; i < t.getNumRows(); i++)
    {
      String foldersField = t.getString(i, 0);
      String docField = t.getString(i, 1);
      String docVal = (String)props.get(docField);
      if (docVal != null)
      {
        binder.putLocal(foldersField, docVal);
      }
    }

  }

  public static DataResultSet computeFolderPermissions(BaseFolders framework, DataResultSet rset,
                                                       int flags)
    throws ServiceException, DataException
  {
    // An empty input is returned as-is, without consulting the plugin filter.
    if ( rset.getNumRows() == 0 )
    {
      return rset;//nothing to do here, so point client to same result set
    }
    // Passes the rows and flags to plugin filters through cached objects; a non-zero return means
    // a plugin handled the work and left its result under "folders".
    framework.m_service.setCachedObject("folders", rset);
    framework.m_service.setCachedObject("flags", flags);
    int filterReturn = PluginFilters.filter("computeFolderPermissions", framework.m_ws, 
        framework.m_binder, framework.m_service);
    if (filterReturn != 0)
    {
      rset = (DataResultSet)framework.m_service.getCachedObject("folders");
      return rset;
    }
    return computeFolderPermissionsEx(framework, rset, flags);
  }

  /**
   * This method computes the permissions available on the list of folders.
   * The method returns a resultset with all the source columns plus a
   * folderPermissions column holding the permissions computed for that folder.
   */
  public static DataResultSet computeFolderPermissionsEx(BaseFolders framework, DataResultSet rset, int flags)
    throws ServiceException, DataException
  {
    DataBinder binder = framework.m_binder;
    Service service = framework.m_service;

    // With AuthorDelete on, an owner who has write but not delete access is also granted delete,
    // as traced below.
    boolean isAuthorDelete = SharedObjects.getEnvValueAsBoolean("AuthorDelete", false);
    DataResultSet rsetWithPerms = new DataResultSet();
    rsetWithPerms.copyFieldInfo(rset);
    List finfo = new ArrayList();
    FieldInfo folderPermissionsField = new FieldInfo();
    // The folderPermissions column is appended only when the source rows lack it.
    if (!rset.getFieldInfo("folderPermissions", folderPermissionsField))
    {
      folderPermissionsField.m_name = "folderPermissions";
      finfo.add(folderPermissionsField);
    }
    if ( finfo.size() > 0)
    {
      // The output has all source columns plus the permission column at the end, matching the rows
      // built inside the loop.
      rsetWithPerms.mergeFieldsWithFlags(finfo, 2);
    }

    FieldInfo[] infos = null;
    try
    {
      String[] fieldNames =
      {
        "fFolderGUID", "fApplication", "fTargetGUID",
        "fParentGUID", "fOwner"
      };
      // Column lookup with false as the last argument; only positions 0 (folder GUID) and 4
      // (owner) are used below, and the owner position is checked for a negative index before use.
      infos = ResultSetUtils.createInfoList(rset, fieldNames, false);
    }
    catch(DataException ignore)
    {
    }

    //loop thru each row to get the permissions
    int folderPermissions=0;
    String folderPermissionsStr = "";

    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    // Both result sets are renamed to document field names so determineBestPrivilege can read the
    // security columns; the undo calls after the loop restore folder names for the caller.
    FoldersUtils.renameResultSetColumns(rset, t, "fFoldersColumn", "fRealColumn");
    FoldersUtils.renameResultSetColumns(rsetWithPerms, t, "fFoldersColumn", "fRealColumn");
    while( rset.isRowPresent() )
    {
      try
      {
        String folderGUID = rset.getStringValue(infos[0].m_index);

        UserData userData = service.getUserData();
        // The root and users folders take the system-folder rule: admin role gets "RWDA", anyone
        // else "R" or "".
        if ( folderGUID.equalsIgnoreCase("FLD_ROOT") )
        {
          folderPermissionsStr = getRootPermissions(framework, rset);
        }
        else if (folderGUID.equalsIgnoreCase("FLD_USERS"))
        {
          // the users folder gets the system folder permissions
          folderPermissionsStr = getUsersFolderPermissions(framework, rset);
        }
        // Favorite folders belong to user and
        // they should always get full access to his/her own.
        else if (folderGUID.equals("FLD_USER:" +
          userData.m_name + ":FAVORITES"))
        {
          folderPermissionsStr = "RWD";
        }
        else
        {
          DocumentAccessSecurity docAccessSecurity = service.getSecurityImplementor().getDocumentAccessSecurity();
          Map fieldMapping = getSecurityFieldMappings();
          // The mapping is set on the shared DocumentAccessSecurity and is cleared right after the
          // privilege lookup.
          docAccessSecurity.m_fieldNameMap = fieldMapping;
          folderPermissions = docAccessSecurity.determineBestPrivilege(service, binder, rset);
          docAccessSecurity.m_fieldNameMap = null;
          // an owner with write access may also delete his/her own folder
          if (isAuthorDelete && ((folderPermissions & 4) == 0) &&
              ((folderPermissions & 2) != 0) && (infos[4].m_index >= 0))
          {
            String owner = rset.getStringValue(infos[4].m_index);
            if (owner.equals(userData.m_name))
            {
              folderPermissions = folderPermissions | 4;
            }
          }
          folderPermissionsStr = SecurityAccessListUtils.getPermissionString(folderPermissions);
        }
        Vector v = new Vector();
        for (int i = 0; i < rset.getNumFields() ; i++ )
        {
          // Copies every source column by position, then adds the permission string last, matching
          // the column order of rsetWithPerms.
          v.addElement(rset.getStringValue(i));
        }
        v.addElement(folderPermissionsStr);
        rsetWithPerms.addRow(v);
        rset.next();
      }
      catch(Exception e)
      {
        // Any failure on a row aborts the whole listing; the file variant instead logs and skips
        // the row.
        throw new ServiceException(e);
      }
    }
    FoldersUtils.undoRenameResultSetColumns(rset, t, "fFoldersColumn", "fRealColumn");
    FoldersUtils.undoRenameResultSetColumns(rsetWithPerms, t, "fFoldersColumn", "fRealColumn");

    return rsetWithPerms;
  }

  public static DataResultSet computeDocumentPermissions(BaseFolders framework, DataResultSet rset,
      int flags) throws ServiceException, DataException
  {
    // Same plugin-filter pattern as computeFolderPermissions, using the "documents" cached object.
    if ( rset.getNumRows() == 0 )
    {
      return rset; // nothing to do here, so point client to same result set
    }
    framework.m_service.setCachedObject("documents", rset);
    framework.m_service.setCachedObject("flags", flags);
    int filterReturn =
        PluginFilters.filter("computeDocumentPermissions", framework.m_ws, framework.m_binder,
            framework.m_service);
    if (filterReturn != 0)
    {
      rset = (DataResultSet) framework.m_service.getCachedObject("documents");
      return rset;
    }
    return computeDocumentPermissionsEx(framework, rset, flags);
  }
  
  public static DataResultSet computeDocumentPermissionsEx(BaseFolders framework, 
                                                           DataResultSet rset, int flags)
    throws DataException, ServiceException
  {
    DataBinder binder = framework.m_binder;
    Service service = framework.m_service;

    DataResultSet rsetWithPerms = constructResultSetWithFilePermissionsField(rset);

    int sourceNumFields = rset.getNumFields();
    while (rset.isRowPresent()) //for member of rset row
    {
      //get permission per single row
      DocumentAccessSecurity docAccessSecurity = service.getSecurityImplementor().getDocumentAccessSecurity();
      // Rows are read with their own column names; no folder-to-document renaming or field name
      // map is applied here.
      int documentPermissions = docAccessSecurity.determineBestPrivilege(service, binder, rset);
      //convert documentPermissions to a string
      List l = new ArrayList(sourceNumFields);
      for (int i=0; i < sourceNumFields; ++i)
      {
        l.add(rset.getStringValue(i));
      }
      String strPermissions = SecurityAccessListUtils.getPermissionString(documentPermissions);
      //b/c rsetWithPerms has the extra uniquely contructed column,
      // we can only use add rows with list
      l.add(strPermissions);
      // addRowWithList is used because the output has one more column than the source row.
      rsetWithPerms.addRowWithList(l);
      rset.next();
    }
    return rsetWithPerms;
  }

  public static DataResultSet computeFilePermissions(BaseFolders framework, DataResultSet rset,
      int flags) throws ServiceException, DataException
  {
    // Same plugin-filter pattern, using the "files" cached object.
    if ( rset.getNumRows() == 0 )
    {
      return rset; // nothing to do here, so point client to same result set
    }
    framework.m_service.setCachedObject("files", rset);
    framework.m_service.setCachedObject("flags", flags);
    int filterReturn =
        PluginFilters.filter("computeFilePermissions", framework.m_ws, framework.m_binder, 
            framework.m_service);
    if (filterReturn != 0)
    {
      rset = (DataResultSet) framework.m_service.getCachedObject("files");
      return rset;
    }
    return computeFilePermissionsEx(framework, rset, flags);
  }

  /**
   * This method computes the permissions available on the list of files.
   * The method returns a resultset with all the source columns plus a
   * filePermissions column holding the permissions computed for that file.
   */
  public static DataResultSet computeFilePermissionsEx(BaseFolders framework, 
                                                       DataResultSet rset, int flags)
    throws DataException, ServiceException
  {
    // Repeats the empty check because this method can be called directly, bypassing
    // computeFilePermissions.
    if ( rset.getNumRows() == 0 )
    {
      return rset;//nothing to do here, so point client to same result set
    }
    DataBinder binder = framework.m_binder;
    Service service = framework.m_service;

    boolean isAuthorDelete = SharedObjects.getEnvValueAsBoolean("AuthorDelete", false);
    DataResultSet rsetWithPerms = constructResultSetWithFilePermissionsField(rset);

    FieldInfo[] infos = null;
    try
    {
      String[] fieldNames =  {"fFileGUID", "dDocName", "fParentGUID", "fOwner"};
      // Here the columns are looked up with true as the last argument; if that lookup fails, the
      // error is reported and an empty result with the permission column is returned.
      infos = ResultSetUtils.createInfoList(rset, fieldNames, true);
    }
    catch(DataException e)
    {
      Report.error("frameworkfolders", e, "csFldFileFilterColumnsError", new Object[0]);
      return rsetWithPerms;
    }
    int sourceNumFields = rset.getNumFields();
    //loop thru each row to get the permissions
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    // Columns are renamed to document field names for the privilege lookup and restored after the
    // loop.
    FoldersUtils.renameResultSetColumns(rset, t, "fFoldersColumn", "fRealColumn");
    FoldersUtils.renameResultSetColumns(rsetWithPerms, t, "fFoldersColumn", "fRealColumn");
    while( rset.isRowPresent() )
    {
      String fileGUID = null;
      String parentGUID = null;
      String dDocName = null;
      try
      {
        fileGUID = rset.getStringValue(infos[0].m_index);
        parentGUID = rset.getStringValue(infos[2].m_index);
        dDocName = rset.getStringValue(infos[1].m_index);

        DocumentAccessSecurity docAccessSecurity = service.getSecurityImplementor().getDocumentAccessSecurity();
        Map fieldMapping = getSecurityFieldMappings();
        docAccessSecurity.m_fieldNameMap = fieldMapping;
        int filePermissions = docAccessSecurity.determineBestPrivilege(service, binder, rset);
        // The field name map is cleared right after use so later checks on the same shared object
        // do not inherit it.
        docAccessSecurity.m_fieldNameMap = null;

        UserData userData = service.getUserData();
        // an owner with write access may also delete his/her own file
        if (isAuthorDelete && ((filePermissions & 4) == 0) &&
            ((filePermissions & 2) != 0) && (infos[3].m_index >= 0))
        {
          String owner = rset.getStringValue(infos[3].m_index);
          if (owner.equals(userData.m_name))
          {
            filePermissions = filePermissions | 4;
          }
        }

        //convert filePermissions to a string
        List l = new ArrayList(sourceNumFields);
        for (int i=0; i < sourceNumFields; ++i)
        {
          l.add(rset.getStringValue(i));
        }
        String strPermissions = SecurityAccessListUtils.getPermissionString(filePermissions);
        //b/c rsetWithPerms has the extra uniquely contructed column,
        // we can only use add rows with list
        l.add(strPermissions);
        rsetWithPerms.addRowWithList(l);
        rset.next();
      }
      catch(Exception e)
      {
        // The GUIDs and name captured before the failure identify the row in the warning; any that
        // were not read yet stay null.
        Object[] args = {fileGUID, parentGUID, dDocName};
        Report.warning("frameworkfolders", e, "csFldFileFilterError", args);
        // Advancing here is required; without it a failing row would be retried forever, because
        // the loop condition only checks isRowPresent.
        rset.next();
      }
    }
    FoldersUtils.undoRenameResultSetColumns(rset, t, "fFoldersColumn", "fRealColumn");
    FoldersUtils.undoRenameResultSetColumns(rsetWithPerms, t, "fFoldersColumn", "fRealColumn");

    return rsetWithPerms;
  }
  
  /**
   * This method constructs a new result set with an extra field of filePermissions.
   * This method does not populate the newly created field.
   * 
   * @return  resultSet with source fields plus a field called filePermissions
   */
  public static DataResultSet constructResultSetWithFilePermissionsField(DataResultSet rset)
  {
    // construct result set to be returned to browser client, with newly
    // computed field for file permissions added
    DataResultSet rsetWithPerms = new DataResultSet();
    // The copy starts from the source field list so source rows can be added by position.
    rsetWithPerms.copyFieldInfo(rset);
    List finfo = new ArrayList();
    FieldInfo filePermissionsField = new FieldInfo();
    // The filePermissions column is added only when the source lacks it; the output has no rows
    // yet.
    if (!rset.getFieldInfo("filePermissions", filePermissionsField))
    {
      filePermissionsField.m_name = "filePermissions";
      finfo.add(filePermissionsField);
    }
    if (finfo.size() > 0)
    {
      rsetWithPerms.mergeFieldsWithFlags(finfo, 2);
    }
    return rsetWithPerms;
  }

  public static String constructSecurityClause(BaseFolders framework, int flags)
      throws DataException, ServiceException
  {
    // Plugins receive the requested privilege flags under "privilegeLevel" and may return a
    // ready-made clause under "folderBrowsingSecurityClause".
    framework.m_service.setCachedObject("privilegeLevel", flags);
    int filterReturn =
        PluginFilters.filter("computeFolderBrowsingSecurityClause", framework.m_ws, 
            framework.m_binder,
            framework.m_service);
    if (filterReturn != 0)
    {
      // A non-zero filter return with no clause cached falls through to the built-in computation.
      String computedSecurityClause = (String) framework.m_service.getCachedObject("folderBrowsingSecurityClause");
      if (computedSecurityClause != null)
      {
        return computedSecurityClause;
      }
      // if it comes out to be null then continue ahead.
    }
    // A fresh empty binder is used, so the clause depends on the user, service and flags, not on
    // request values.
    DataBinder binder = new DataBinder();
    Service service = framework.m_service;
    // The search configuration is cached on the service so later calls within the same service
    // reuse it.
    CommonSearchConfig csc = (CommonSearchConfig)service.getCachedObject("CommonSearchConfig");
    if (csc == null)
    {
      csc = SearchIndexerUtils.getCommonSearchConfig(service);
      service.setCachedObject("CommonSearchConfig", csc);
    }
    SearchLoader.retrieveSearchDesign("DATABASE");
    String savedEngineName = csc.getCurrentEngineName();
    // The clause is built for the database search design; the previous engine name is saved and
    // restored afterwards so other searches on this config keep their engine.
    csc.setCurrentConfig("DATABASE");
    Map fieldMapping = getSecurityFieldMappings();
    DocumentAccessSecurity das = service.getSecurityImplementor().getDocumentAccessSecurity();
    // With the map set, the generated where clause refers to folder column names instead of
    // document names.
    das.m_fieldNameMap = fieldMapping;
    String securityClause = das.determineDocumentWhereClause(
      service.getUserData(), service, binder, flags, false);
    das.m_fieldNameMap = null;
    csc.setCurrentConfig(savedEngineName);
    return securityClause;
  }

  /**
   * Built fresh on every call, keyed by document field (fRealColumn) with the folder field
   * (fFoldersColumn) as value; columns are located by name, not by fixed position.
   */
  public static Map getSecurityFieldMappings()
  {
    Map fieldMapping = new HashMap();
    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
    int[] indices = TableUtils.getIndexList(t, new String[]{"fFoldersColumn", "fRealColumn"});
    for (int i = 0; i < t.getNumRows(); i++)
    {
      fieldMapping.put(t.getString(i, indices[1]), t.getString(i, indices[0]));
    }
    return fieldMapping;
  }

  public static String getRootPermissions(BaseFolders framework)
    throws ServiceException, DataException
  {
    // Overload that loads the root folder's row itself before applying the system-folder rule.
    FolderItem rootFolder = FoldersUtils.getRootFolder(framework);
    DataResultSet rootRset = rootFolder.constructResultSet();
    return getRootPermissions(framework, rootRset);
  }

  public static String getRootPermissions(BaseFolders framework, DataResultSet resultSet)
    throws ServiceException, DataException
  {
    return getSystemFolderPermissions(framework, resultSet);
  }

  public static String getUsersFolderPermissions(BaseFolders framework)
    throws ServiceException, DataException
  {
    // Same as the root overload, but for the users folder.
    FolderItem usersFolder = FoldersUtils.getUsersFolder(framework);
    DataResultSet usersRset = usersFolder.constructResultSet();
    return getUsersFolderPermissions(framework, usersRset);
  }

  public static String getUsersFolderPermissions(BaseFolders framework, DataResultSet resultSet)
    throws ServiceException, DataException
  {
    return getSystemFolderPermissions(framework, resultSet);
  }

  public static String getSystemFolderPermissions(BaseFolders framework, DataResultSet resultSet)
    throws ServiceException, DataException
  {
    // Users without the admin role only ever get "R" or an empty string from this rule. Example:
    // privilege 3 gives "R"; privilege 2, which lacks the read bit, gives "".
    String permissions = "";
    UserData userData = framework.m_service.getUserData();
    // Administrators always get full permissions
    if (SecurityUtils.isUserOfRole(userData, "admin"))
    {
      permissions = "RWDA";
    }
    else
    {
      DocumentAccessSecurity docAccessSecurity = framework.m_service.getSecurityImplementor().getDocumentAccessSecurity();
      Map fieldMapping = getSecurityFieldMappings();
      docAccessSecurity.m_fieldNameMap = fieldMapping;
      // Only the read bit of the computed privilege is used; write and delete bits do not show for
      // system folders.
      int systemPermissions = docAccessSecurity.determineBestPrivilege(framework.m_service, framework.m_binder, resultSet);
      docAccessSecurity.m_fieldNameMap = null;
      if ((systemPermissions & 1) != 0)
      {
        permissions = "R";
      }
    }
    return permissions;
  }

  /**
   * Determine the server security group of the highest
   * security group where user has the greatest privilege.
   * In other words, the group user is a member of with
   * the highest privilege.
   */
  public static String determinePersonalFolderSecurityGroup(UserData userData)
    throws ServiceException
  {
    // "Public" is returned when the user holds no privilege in any group.
    String securityGroup = "Public";
    // we are processing privileges in descending order
    // because once have found the one with the highest
    // permission, no point to continue the search
    int[] privileges = {8, 4, 2, 1};
    for (int privNo = 0; privNo < privileges.length; privNo++)
    {
       int privilege = privileges[privNo];
       // Levels run from admin (8) down to read (1); the first level at which the user has any
       // group decides the result.
       Vector groupsWithPriv = SecurityUtils.getUserGroupsWithPrivilege(userData, privilege);
       if ((groupsWithPriv != null) && (groupsWithPriv.size() > 0))
       {
         // Public is the best - return!
         if (groupsWithPriv.contains("Public"))
         {
           securityGroup = "Public";
           break;
         }
         // otherwise return first security group we find in the list
         securityGroup = (String)(groupsWithPriv.get(0));
         break;
       }
    }
    return securityGroup;
  }

  public static String getShortcutRights(String targetRight, String parentFolderRight)
      throws DataException
  {
    // Looks up the shortcut's rights in the FrameworkFolderShortcutRightsMap table from the
    // target's rights and the parent folder's rights; each required column must exist or the
    // lookup fails.
    DataResultSet shortcutMapSet = SharedObjects.getTable("FrameworkFolderShortcutRightsMap");
    int targetIndex =
        ResultSetUtils.getIndexMustExist(shortcutMapSet, "fldTargetRight");
    int parentIndex =
        ResultSetUtils.getIndexMustExist(shortcutMapSet,
            "fldParentFolderRight");
    int shortcutIndex =
        ResultSetUtils.getIndexMustExist(shortcutMapSet, "fldShortcutRight");

    // Both rights strings are first reduced to one letter so they can be matched against single
    // table entries.
    targetRight = calculateHighestRight(targetRight);
    parentFolderRight = calculateHighestRight(parentFolderRight);

    String shortcutRights = "";
    // search for matching rights entry in the correct table
    for (shortcutMapSet.first(); shortcutMapSet.isRowPresent(); shortcutMapSet.next())
    {
      String curTargetRight = shortcutMapSet.getStringValue(targetIndex);
      String curParentFolderRight = shortcutMapSet.getStringValue(parentIndex);
      // Both values must match the same row, ignoring case; with no matching row the result is an
      // empty string.
      if (targetRight.equalsIgnoreCase(curTargetRight)
          && parentFolderRight.equalsIgnoreCase(curParentFolderRight))
      {
        shortcutRights = shortcutMapSet.getStringValue(shortcutIndex);
        break;
      }
    }

    return shortcutRights;
  }

  /**
   * This function will calculate the highest right from the specified rights
   * string.
   * 
   * @param userRights user rights
   * @return user rights
   */
  private static String calculateHighestRight(String userRights)
  {
    // Null or blank input yields an empty string.
    if (userRights == null || userRights.trim().isEmpty())
    {
      userRights = "";
      return userRights;
    }

    // Each letter overwrites the result, so the last A, D, W or R in the string decides: "rw"
    // gives "W", and "A" maps to "D". A string with none of these letters is returned unchanged,
    // not upper-cased.
    char[] userRightArr = userRights.toUpperCase().toCharArray();
    for (int i = 0; i < userRightArr.length; i++)
    {
      switch (userRightArr[i])
      {
        case 'A' :
        case 'D' :
          userRights = "D";
          break;
        case 'W' :
          userRights = "W";
          break;
        case 'R' :
          userRights = "R";
          break;
        default :
          break;
      }
    }
    return userRights;
  }

  /**
   * Create a new EntityValue list for use in security checks.
   * Fields that have a folder mapping use the folder field name.
   * 
   * @return an entity list using folder metadata fields
   * @throws ServiceException
   * @throws DataException
   */
  public static List<EntityValue> fldCreateEntityList() throws ServiceException, DataException
  {
    List entityList = new ArrayList<EntityValue>();
    // The entity field definitions come from the EntitySecurityFields resource; its field, type
    // and symbol columns must all exist.
    Table secFields = ResourceContainerUtils.getDynamicTableResource("EntitySecurityFields");
    DataResultSet drset = new DataResultSet();
    drset.init(secFields);
    Map<String, String> fieldMap = FoldersSecurityUtils.getDocumentToFolderSecurityFieldMap();
    FieldInfo[] fis = ResultSetUtils.createInfoList(drset, new String[]{"field", "type", "symbol"}, true);
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      String fieldName = drset.getStringValue(fis[0].m_index);
      // look for mapped field name
      String mappedField = fieldMap.get(fieldName);
      if (mappedField != null)
      {
        fieldName = mappedField;
      }
      entityList.add(new EntityValue(fieldName, drset.getStringValue(fis[1].m_index),
              drset.getStringValue(fis[2].m_index)));
    }
    return entityList;
  }
  
  /** 
   * Test certain fields in a Shortcut ResultSet to see if they have been edited and
   * add a msg to the taskList.  Because only a subset of fields can be changed on a
   * shortcut, we manage the fields that are "retained" fields so we can base an
   * exception on changing a subset of fields.  We use this if they are editing a 
   * shortcut to see which fields have changed and give them an exception.  
   * 
   * @param item the shortcut item
   * @param framework BaseFolders holding the taskList
   * @param binder incoming data to compare against the item
   * @param isFolder true for a folder shortcut, false for a file shortcut
   */
  public static void fldShortcutUpdateCheck( FolderItem item, BaseFolders framework, DataBinder binder, boolean isFolder)
      throws DataException, ServiceException
  {
    Table retainFields = null;
    if (isFolder)
    {
      // The retained-field list comes from the column names of the matching resource table, not
      // from its rows.
      retainFields = ResourceContainerUtils.getDynamicTableResource("FldFolderShortcutRetainFields");
    }
    else
    {
      retainFields = ResourceContainerUtils.getDynamicTableResource("FldFileShortcutRetainFields");
    }
    if (retainFields != null)
    {
      for(String field : retainFields.m_colNames)
      {
        String binderVal = binder.getLocal(field);
        String itemVal = item.getFieldValue(field);
        // Only fields sent in the request's local data are compared; an absent field is never
        // flagged.
        if (binderVal != null)
        {
          // Comparison is case-sensitive, and a missing item value counts as different from any
          // sent value.
          if (!binderVal.equals(itemVal))
          {   
            // Each changed field adds its own "edit" entry to the task list instead of throwing,
            // so one request can report several fields.
            String errorMessage = LocaleUtils.encodeMessage("csFldUnableToEditShortcutField", null, field);
            DataResultSet taskListSet = framework.getOrCreateTaskList();
            framework.addToTaskList(taskListSet, item, "edit", false, errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Returns a fixed build information string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172426 $";
  }
    
}
