/*
 * Answers permission questions for folder items and fills default security fields into the request
 * binder. getPermissions turns an item row into a bitmask, using a computation in
 * FoldersSecurityUtils chosen by type. The has... checks read that mask through
 * FolderItem.getPermissions and test single bits, with extra rules for shortcuts, owners, trash
 * and the FLD_USERS folder. init must run first, because the checks read the current user from the
 * shared service, and some of them write fields and condition variables into the shared binder and
 * service.
 */
package zendatra.folders;

import zendatra.common.NumberUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.Service;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class FolderSecurityImplementor implements FolderSecurityInterface
{

    public void init(BaseFolders framework)
        throws DataException, ServiceException
    {
        m_framework = framework;
        m_workspace = m_framework.m_ws;
        m_binder = m_framework.m_binder;
        m_service = m_framework.m_service;
    }

    /**
     * Picks the computation by the row's itemType, treating a missing or unparsable value as 1;
     * any other type keeps the "0" default. The resulting privilege string is parsed into bits,
     * except "0", which maps straight to no rights.
     */
    public int getPermissions(DataResultSet item, int flags)
        throws DataException, ServiceException
    {
        String itemPrivilegesStr = "0";
        int itemType = NumberUtils.parseInteger(item.getStringValueByName("itemType"), 1);
        DataResultSet itemPerms = null;
        switch(itemType)
        {
        case 1:
            itemPerms = FoldersSecurityUtils.computeFolderPermissions(m_framework, item, flags);
            itemPrivilegesStr = itemPerms.getStringValueByName("folderPermissions");
            break;

        case 2:
            itemPerms = FoldersSecurityUtils.computeFilePermissions(m_framework, item, flags);
            itemPrivilegesStr = itemPerms.getStringValueByName("filePermissions");
            break;

        case 3:
            itemPerms = FoldersSecurityUtils.computeDocumentPermissions(m_framework, item, flags);
            itemPrivilegesStr = itemPerms.getStringValueByName("filePermissions");
            break;
        }
        int itemPrivileges;
        if(itemPrivilegesStr.equals("0"))
            itemPrivileges = 0;
        else
            itemPrivileges = SecurityAccessListUtils.parsePrivilegeRights(itemPrivilegesStr);
        return itemPrivileges;
    }

    /**
     * Set security fields from current user context and system-wide defaults
     * into the <code>m_binder</code> data binder.
     */
    public void applySecurityDefaults(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        // Each mapping row pairs a framework field name with a real column name, and both names
        // are tried as sources for the same value.
        Table securityFieldsMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
        int indices[] = TableUtils.getIndexList(securityFieldsMapTable, new String[] {
            "fFoldersColumn", "fRealColumn"
        });
        for(int i = 0; i < securityFieldsMapTable.getNumRows(); i++)
        {
            String frameworkFieldName = securityFieldsMapTable.getString(i, indices[0]);
            String realFieldName = securityFieldsMapTable.getString(i, indices[1]);
            // A value already in the binder's local data wins, so a caller can override any
            // default.
            if(m_binder.getLocal(frameworkFieldName) == null)
            {
                // Fallback order: the item's framework field, then its real column, then a
                // built-in default for fOwner (the current user) and for fSecurityGroup
                // (FoldersDefaultSecurityGroup, else Public). Fields that are still null stay
                // unset.
                String fieldValue = item.get(frameworkFieldName);
                if(fieldValue == null)
                    fieldValue = item.get(realFieldName);
                if(fieldValue == null && frameworkFieldName.equals("fOwner"))
                    fieldValue = m_service.getUserData().m_name;
                if(fieldValue == null && frameworkFieldName.equals("fSecurityGroup"))
                {
                    fieldValue = SharedObjects.getEnvironmentValue("FoldersDefaultSecurityGroup");
                    if(fieldValue == null)
                        fieldValue = "Public";
                }
                if(fieldValue != null)
                    m_binder.putLocal(frameworkFieldName, fieldValue);
            }
        }

    }

    public boolean hasAdminPermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        // The flags argument does not affect the mask: every check asks getPermissions with 0.
        int permissions = item.getPermissions(0);
        // Bit 8 grants admin.
        if((permissions & 8) != 0)
            hasPermission = true;
        return hasPermission;
    }

    public boolean hasReadPermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        if((permissions & 1) != 0)
            hasPermission = true;
        else if(FoldersUtils.isBrokenShortcut(m_framework, item))
            hasPermission = true;
        return hasPermission;
    }

    public boolean hasWritePermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        if((permissions & 2) != 0)
            hasPermission = true;
        return hasPermission;
    }

    /**
     * Grants are tried in order and any one is enough. The FLD_USERS check runs last and overrides
     * all of them.
     */
    public boolean hasDeletePermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        String targetPermissions = SecurityAccessListUtils.makePrivilegeStr(permissions);
        // For a shortcut, the delete right comes from combining the target's rights with those of
        // the folder that holds the shortcut, not from bit 4.
        if(item.isShortcut())
        {
            String parentFolderIdentifier = "fFolderGUID:" + item.m_parentId;
            FolderItem parentItem = FolderItemFactoryUtils.retrieveItemFromIdentifier(m_framework, parentFolderIdentifier, 0);
            int parentPermissionsInt = parentItem.getPermissions(0);
            String parentPermissions = SecurityAccessListUtils.makePrivilegeStr(parentPermissionsInt);
            String shortcutRights = FoldersSecurityUtils.getShortcutRights(targetPermissions, parentPermissions);
            if(shortcutRights.indexOf('D') >= 0)
                hasPermission = true;
            else if(FoldersUtils.isBrokenShortcut(m_framework, item))
                hasPermission = true;
        } else
        if((permissions & 4) != 0)
            hasPermission = true;
        else if(FoldersUtils.isBrokenShortcut(m_framework, item))
            hasPermission = true;
        // With AuthorDelete enabled, the item's owner may delete anything they can also read.
        if(!hasPermission && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false))
        {
            UserData userData = m_service.getUserData();
            String creator = item.getFieldValue("fOwner");
            if(creator != null && userData != null && creator.equals(userData.m_name) && item.hasReadPermissions(flags))
                hasPermission = true;
        }
        // An owner may also delete a folder named _shortcuts whose parent is in the trash.
        if(!hasPermission && item.m_type == 1 && "_shortcuts".equals(item.getFieldValue("fFolderName")))
        {
            FolderItem parent = item.getParent(flags);
            UserData userData = m_service.getUserData();
            String creator = item.getFieldValue("fOwner");
            if(parent != null && TrashFolderUtils.isInTrash(parent) && creator != null && userData != null && creator.equals(userData.m_name))
                hasPermission = true;
        }
        // FLD_USERS is never deletable, whatever was granted above.
        if(item.m_id.equalsIgnoreCase("FLD_USERS"))
            hasPermission = false;
        return hasPermission;
    }

    /**
     * A shortcut is first checked against the combined target and parent rights, and the type
     * switch below may then grant more. Nothing in the switch clears a grant made earlier.
     */
    public boolean hasEditPermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        String targetPermissions = SecurityAccessListUtils.makePrivilegeStr(permissions);
        String parentPermissions = null;
        if(item.isShortcut())
        {
            String parentFolderIdentifier = "fFolderGUID:" + item.m_parentId;
            FolderItem parentItem = FolderItemFactoryUtils.retrieveItemFromIdentifier(m_framework, parentFolderIdentifier, 0);
            // These binder entries, and the IsRenameShortcut condition set below, remain after the
            // check returns, even when permission is denied.
            m_binder.putLocal("fParentGUID", parentItem.m_id);
            m_binder.addResultSet("ParentInfo", parentItem.constructResultSet());
            int parentPermissionsInt = parentItem.getPermissions(0);
            parentPermissions = SecurityAccessListUtils.makePrivilegeStr(parentPermissionsInt);
            String shortcutRights = FoldersSecurityUtils.getShortcutRights(targetPermissions, parentPermissions);
            if(shortcutRights.indexOf(85) >= 0)
                hasPermission = true;
            // With bit 0x8000000 set and a validity code of 1, a second rights character must also
            // be present, or the grant is withdrawn.
            int validityCode = item.validate(flags);
            if(validityCode == 1 && (flags & 0x8000000) != 0)
            {
                if(shortcutRights.indexOf(68) < 0)
                    hasPermission = false;
            }
            m_service.setConditionVar("IsRenameShortcut", true);
        }
        switch(item.m_type)
        {
        case 1:
            // Only a folder without a target id is checked here: bit 4 grants edit, and so does
            // bit 2 when the current user is the owner.
            if(item.m_targetId == null || item.m_targetId.length() == 0)
            {
                if((permissions & 4) != 0)
                    hasPermission = true;
                if(!hasPermission && (permissions & 2) != 0)
                {
                    String owner = item.get("fOwner");
                    if(owner != null && owner.equals(m_service.getUserData().m_name))
                        hasPermission = true;
                }
            }
            break;

        case 2:
        case 3:
            // Bit 0x8000000 raises the requirement for non-shortcut files from bit 2 to bit 4.
            if((flags & 0x8000000) != 0)
            {
                if(!item.isShortcut() && (permissions & 4) != 0)
                    hasPermission = true;
            } else
            if(!item.isShortcut() && (permissions & 2) != 0)
                hasPermission = true;
            break;
        }
        return hasPermission;
    }

    public boolean hasContributePermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        switch(item.m_type)
        {
        // A folder needs bit 2 and an fIsContribution value that converts to true; true is the
        // fallback passed to convertToBool.
        case 1:
            if((permissions & 2) != 0)
            {
                hasPermission = true;
                String fIsContribution = item.get("fIsContribution");
                boolean isContribution = StringUtils.convertToBool(fIsContribution, true);
                if(!isContribution)
                    hasPermission = false;
            }
            break;

        case 2:
        case 3:
            if((permissions & 2) != 0)
                hasPermission = true;
            break;
        }
        return hasPermission;
    }

    public boolean hasOverridePermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        // Inherits all of hasEditPermissions' rules, along with its binder and condition side
        // effects.
        return hasEditPermissions(item, flags);
    }

    public boolean hasSharePermissions(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        boolean hasPermission = false;
        int permissions = item.getPermissions(0);
        // Requires bit 4 and that the current user owns the item.
        if(!hasPermission && (permissions & 4) != 0)
        {
            String owner = item.get("fOwner");
            if(owner != null && owner.equals(m_service.getUserData().m_name))
                hasPermission = true;
        }
        return hasPermission;
    }

    public static Object idcVersionInfo(Object object)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 146563 $";
    }

    /**
     * Set by init from the framework. The checks read the current user from m_service, and
     * hasEditPermissions writes into m_binder.
     */
    public BaseFolders m_framework;
    public Workspace m_workspace;
    public DataBinder m_binder;
    public Service m_service;
}
