/* A folder of the content server: its GUID, name, owner and security, a shortcut's target, a query folder's stored search. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class Folder extends AbstractItem
{
  public String getFFolderGUID()
  {
    return (String)getProperties().get("fFolderGUID");
  }

  public String getFParentGUID()
  {
    return (String)getProperties().get("fParentGUID");
  }

  public String getFFolderName()
  {
    return (String)getProperties().get("fFolderName");
  }

  public String getFDisplayName()
  {
    return (String)getProperties().get("fDisplayName");
  }

  public String getFFolderType()
  {
    return (String)getProperties().get("fFolderType");
  }

  public String getFFolderDescription()
  {
    return (String)getProperties().get("fFolderDescription");
  }

  public String getFTargetGUID()
  {
    return (String)getProperties().get("fTargetGUID");
  }

  public String getFOwner()
  {
    return (String)getProperties().get("fOwner");
  }

  public String getFSecurityGroup()
  {
    return (String)getProperties().get("fSecurityGroup");
  }

  public String getFDocAccount()
  {
    return (String)getProperties().get("fDocAccount");
  }

  public String getFApplication()
  {
    return (String)getProperties().get("fApplication");
  }

  public java.sql.Timestamp getFLastModifiedDate()
  {
    return (java.sql.Timestamp)getProperties().get("fLastModifiedDate");
  }

  public Boolean getFPromptForMetadata()
  {
    return (Boolean)getProperties().get("fPromptForMetadata");
  }

  public String getFClbraAliasList()
  {
    return (String)getProperties().get("fClbraAliasList");
  }

  public String getFClbraRoleList()
  {
    return (String)getProperties().get("fClbraRoleList");
  }

  public String getFClbraUserList()
  {
    return (String)getProperties().get("fClbraUserList");
  }

  public String getFQueryText()
  {
    return (String)getProperties().get("fQueryText");
  }

  public void setFQueryText(String value)
  {
    getProperties().put("fQueryText", value);
  }

  public String getFQueryFilter()
  {
    return (String)getProperties().get("fQueryFilter");
  }

  public void setFQueryFilter(String value)
  {
    getProperties().put("fQueryFilter", value);
  }

  public String getFSortField()
  {
    return (String)getProperties().get("fSortField");
  }

  public void setFSortField(String value)
  {
    getProperties().put("fSortField", value);
  }

  public String getFSortOrder()
  {
    return (String)getProperties().get("fSortOrder");
  }

  public void setFSortOrder(String value)
  {
    getProperties().put("fSortOrder", value);
  }

  public String getFDCSFolderGUID()
  {
    return (String)getProperties().get("fDCSFolderGUID");
  }

  public String getDRoleName()
  {
    return (String)getProperties().get("dRoleName");
  }

  public Boolean getFilterFavorites()
  {
    return (Boolean)getProperties().get("filterFavorites");
  }

  public Boolean getFilterFollows()
  {
    return (Boolean)getProperties().get("filterFollows");
  }

  public String getPath()
  {
    return (String)getProperties().get("path");
  }

  public Boolean getFIsLibrary()
  {
    return (Boolean)getProperties().get("fIsLibrary");
  }

  public void setFilterFavorites(boolean value)
  {
    getProperties().put("filterFavorites", value);
  }

  public void setFilterFollows(boolean value)
  {
    getProperties().put("filterFollows", value);
  }

  public boolean isFilterFavorites()
  {
    return Boolean.TRUE.equals(getFilterFavorites());
  }

  public boolean isFilterFollows()
  {
    return Boolean.TRUE.equals(getFilterFollows());
  }

  /** A shortcut: a folder of type soft that points at its target. */
  public boolean isShortcut()
  {
    return "soft".equals(getFFolderType());
  }

  public boolean isLibrary()
  {
    return Boolean.TRUE.equals(getFIsLibrary());
  }

  /** A query folder: marked so, or one with a stored search. */
  public boolean isQueryFolder()
  {
    Boolean marked = (Boolean)getProperties().get("queryFolder");
    return marked != null ? marked : getFQueryText() != null;
  }

  public void setQueryFolder(boolean value)
  {
    getProperties().put("queryFolder", value);
  }

  /** A folder of the documents cloud service. */
  public boolean isCloudFolder()
  {
    Boolean marked = (Boolean)getProperties().get("cloudFolder");
    return marked != null ? marked : getFDCSFolderGUID() != null;
  }

  /** A cloud folder shared with the user under a role. */
  public boolean isCloudFolderShared()
  {
    Boolean marked = (Boolean)getProperties().get("cloudFolderShared");
    return marked != null ? marked : isCloudFolder() && getDRoleName() != null;
  }

  /** Marks a folder to create as a cloud folder. */
  public void setCloudFolder(boolean value)
  {
    getProperties().put("cloudFolder", value);
  }

  /** Marks a cloud folder to create as shared with the user's documents account. */
  public void setCloudFolderShared(boolean value)
  {
    getProperties().put("cloudFolderShared", value);
  }

  /** A library within the system libraries. */
  public boolean isInSystemLibrary()
  {
    return FolderManager.getSystemLibrariesFolderGuid().equals(getFParentGUID());
  }


  public Folder getTarget()
  {
    return (Folder)getProperties().get("target");
  }

  /** A shortcut whose target is gone. */
  public boolean isBrokenShortcut()
  {
    return Boolean.TRUE.equals(getProperties().get("fIsBrokenShortcut"));
  }

  public boolean isFavorite()
  {
    return Boolean.TRUE.equals(getProperties().get("fIsFavorite"));
  }

  /** A library within the enterprise libraries. */
  public boolean isInEnterpriseLibrary()
  {
    return FolderManager.getEnterpriseLibrariesFolderGuid().equals(getFParentGUID());
  }

  /** A folder of a retention schedule: of folder type retention. */
  public boolean isRetentionFolder()
  {
    return "retention".equals(getFFolderType());
  }

  /** A folder that points at a target without being a shortcut the user made. */
  public boolean isSystemManagedShortcut()
  {
    return !isShortcut() && getFTargetGUID() != null;
  }

  /** The user's trash (FolderManager's user trash GUID, FLD_TRASH:user). */
  public boolean isTrashFolder()
  {
    return getFFolderGUID() != null && getFFolderGUID().startsWith("FLD_TRASH:");
  }

  /** The name shown: the display name, else the folder's name. */
  public String getDisplayName()
  {
    String displayName = getFDisplayName();
    return displayName == null || displayName.isEmpty() ? getFFolderName() : displayName;
  }

  public String getDLinkUrl()
  {
    return (String)getProperties().get("dLinkUrl");
  }

  public String getDAppLinkAccessToken()
  {
    return (String)getProperties().get("dAppLinkAccessToken");
  }

  public String getDAppLinkRefreshToken()
  {
    return (String)getProperties().get("dAppLinkRefreshToken");
  }

  public void setFFolderGUID(String value)
  {
    getProperties().put("fFolderGUID", value);
  }

  public void setFParentGUID(String value)
  {
    getProperties().put("fParentGUID", value);
  }

  public void setFFolderName(String value)
  {
    getProperties().put("fFolderName", value);
  }

  public void setFFolderDescription(String value)
  {
    getProperties().put("fFolderDescription", value);
  }

  public void setFTargetGUID(String value)
  {
    getProperties().put("fTargetGUID", value);
  }

  public void setFDocAccount(String value)
  {
    getProperties().put("fDocAccount", value);
  }

  public void setFClbraUserList(String value)
  {
    getProperties().put("fClbraUserList", value);
  }

  public void setFClbraRoleList(String value)
  {
    getProperties().put("fClbraRoleList", value);
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getFFolderGUID();
  }
}
