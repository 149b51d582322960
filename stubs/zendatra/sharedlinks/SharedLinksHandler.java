/*
 * Stand-in of the server's shared links component (SharedLinks), which is not among the sources: a
 * public link of a framework folders item (a file, fFileGUID, or a folder, fFolderGUID) with its
 * role (dRoleName, viewer unless given), its creator and creation date, in the table SharedLinks.
 * Every operation first reads the item through the folders component's FLD_INFO as the request's
 * user, so a link is made, listed, read, changed or deleted only by one who may read its item:
 * ADD_SHARED_LINK (the new link, SharedLink), LIST_SHARED_LINKS (an item's links, SharedLinks),
 * GET_SHARED_LINK (the link dLinkID and its item's information), UPDATE_SHARED_LINK (its role) and
 * DELETE_SHARED_LINK. An app link of an item (table AppLinks) names the user it is for
 * (dAssignedUser) and a role, with an access and a refresh token (ADD_APP_LINK, its item read as
 * above); REFRESH_APP_LINK_TOKEN gives a new access token to the holder of its refresh token. No
 * request of this server is signed in with those tokens.
 */
package zendatra.sharedlinks;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;

public class SharedLinksHandler extends ServiceHandler
{
  static final String H = "zendatra.sharedlinks.SharedLinksHandler";

  public static final String REGISTRATION = String.join("\n",
    "@ResultSet Tables", "2", "name", "createSql",
    "SharedLinks", "CREATE TABLE SharedLinks (dLinkID VARCHAR(50) PRIMARY KEY, fFileGUID VARCHAR(100),"
      + " fFolderGUID VARCHAR(100), dRoleName VARCHAR(30), dLinkCreator VARCHAR(50), dCreateDate TIMESTAMP)",
    "AppLinks", "CREATE TABLE AppLinks (dAppLinkID VARCHAR(50) PRIMARY KEY, fFileGUID VARCHAR(100),"
      + " fFolderGUID VARCHAR(100), dAssignedUser VARCHAR(50), dRoleName VARCHAR(30), dAppLinkAccessToken VARCHAR(64),"
      + " dAppLinkRefreshToken VARCHAR(64), dLinkCreator VARCHAR(50), dCreateDate TIMESTAMP)",
    "@end",
    "@ResultSet Queries", "3", "name", "queryStr", "parameters",
    "IsharedLink", "INSERT INTO SharedLinks VALUES (?, NULLIF(?, ''), NULLIF(?, ''), ?, ?, CURRENT_TIMESTAMP)",
    "dLinkID,fFileGUID,fFolderGUID,dRoleName,dUser",
    "QsharedLink", "SELECT * FROM SharedLinks WHERE dLinkID = ?", "dLinkID",
    "QsharedLinksByItem", "SELECT * FROM SharedLinks WHERE fFileGUID = ? OR fFolderGUID = ? ORDER BY dCreateDate",
    "fFileGUID,fFolderGUID",
    "UsharedLink", "UPDATE SharedLinks SET dRoleName = ? WHERE dLinkID = ?", "dRoleName,dLinkID",
    "DsharedLink", "DELETE FROM SharedLinks WHERE dLinkID = ?", "dLinkID",
    "IappLink", "INSERT INTO AppLinks VALUES (?, NULLIF(?, ''), NULLIF(?, ''), ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
    "dAppLinkID,fFileGUID,fFolderGUID,dAssignedUser,dRoleName,dAppLinkAccessToken,dAppLinkRefreshToken,dUser",
    "QappLink", "SELECT * FROM AppLinks WHERE dAppLinkID = ?", "dAppLinkID",
    "UappLinkToken", "UPDATE AppLinks SET dAppLinkAccessToken = ? WHERE dAppLinkID = ?", "dAppLinkAccessToken,dAppLinkID",
    "@end",
    "@ResultSet Services", "3", "name", "class", "handlers",
    "ADD_SHARED_LINK", "", H, "LIST_SHARED_LINKS", "", H, "GET_SHARED_LINK", "", H,
    "UPDATE_SHARED_LINK", "", H, "DELETE_SHARED_LINK", "", H, "ADD_APP_LINK", "", H, "REFRESH_APP_LINK_TOKEN", "", H,
    "@end",
    "@ResultSet ServiceActions", "5", "service", "type", "function", "rsName", "params",
    "ADD_SHARED_LINK", "code", "addLink", "", "",
    "LIST_SHARED_LINKS", "code", "readItem", "", "",
    "LIST_SHARED_LINKS", "select", "QsharedLinksByItem", "SharedLinks", "",
    "GET_SHARED_LINK", "code", "readLink", "", "",
    "UPDATE_SHARED_LINK", "code", "readLink", "", "",
    "UPDATE_SHARED_LINK", "code", "updateLink", "", "",
    "DELETE_SHARED_LINK", "code", "readLink", "", "",
    "DELETE_SHARED_LINK", "execute", "DsharedLink", "", "",
    "ADD_APP_LINK", "code", "addAppLink", "", "",
    "REFRESH_APP_LINK_TOKEN", "code", "refreshAppLink", "", "",
    "@end", "");

  /** The item (fFileGUID or fFolderGUID) as the request's user reads it: it exists and the user may read it. */
  public void readItem() throws DataException, ServiceException
  {
    for (String key : new String[] {"fFileGUID", "fFolderGUID"})
    {
      if (m_binder.getLocal(key) == null)
      {
        m_binder.putLocal(key, "");
      }
    }
    m_service.executeService("FLD_INFO");
  }

  /** A new link of the item, with a new ID: SharedLink. */
  public void addLink() throws DataException, ServiceException
  {
    readItem();
    m_binder.putLocal("dLinkID", java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase());
    if (m_binder.getLocal("dRoleName") == null || m_binder.getLocal("dRoleName").isEmpty())
    {
      m_binder.putLocal("dRoleName", "viewer");
    }
    m_binder.putLocal("dUser", m_service.getUserData().m_name);
    m_workspace.execute("IsharedLink", m_binder);
    readLink();
  }

  /** The link dLinkID (SharedLink) and its item as the request's user reads it. */
  public void readLink() throws DataException, ServiceException
  {
    DataResultSet link = new DataResultSet();
    link.copy(m_workspace.createResultSet("QsharedLink", m_binder));
    if (!link.first())
    {
      throw new ServiceException(-16, "!csSharedLinkNotFound," + m_binder.getLocal("dLinkID"));
    }
    m_binder.addResultSet("SharedLink", link);
    m_binder.putLocal("fFileGUID", link.getStringValueByName("fFileGUID"));
    m_binder.putLocal("fFolderGUID", link.getStringValueByName("fFolderGUID"));
    readItem();
  }

  /** The link's role: the one given, else its own. */
  public void updateLink() throws DataException, ServiceException
  {
    if (m_binder.getLocal("dRoleName") == null || m_binder.getLocal("dRoleName").isEmpty())
    {
      m_binder.putLocal("dRoleName", m_binder.getResultSet("SharedLink").getStringValueByName("dRoleName"));
    }
    m_workspace.execute("UsharedLink", m_binder);
    readLink();
  }

  static final java.security.SecureRandom s_random = new java.security.SecureRandom();

  static String newToken()
  {
    byte[] token = new byte[24];
    s_random.nextBytes(token);
    return java.util.HexFormat.of().formatHex(token);
  }

  /** A new app link of the item for dAssignedUser, with its role (viewer unless given) and tokens: AppLink. */
  public void addAppLink() throws DataException, ServiceException
  {
    if (m_binder.getLocal("dAssignedUser") == null || m_binder.getLocal("dAssignedUser").isEmpty())
    {
      throw new ServiceException("!csRequiredFieldMissing,dAssignedUser");
    }
    readItem();
    m_binder.putLocal("dAppLinkID", java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase());
    if (m_binder.getLocal("dRoleName") == null || m_binder.getLocal("dRoleName").isEmpty())
    {
      m_binder.putLocal("dRoleName", "viewer");
    }
    m_binder.putLocal("dAppLinkAccessToken", newToken());
    m_binder.putLocal("dAppLinkRefreshToken", newToken());
    m_binder.putLocal("dUser", m_service.getUserData().m_name);
    m_workspace.execute("IappLink", m_binder);
    loadAppLink();
  }

  /** The app link's new access token, for the holder of its refresh token (dAppLinkRefreshToken): AppLink. */
  public void refreshAppLink() throws DataException, ServiceException
  {
    String refresh = m_binder.getLocal("dAppLinkRefreshToken");
    DataResultSet link = loadAppLink();
    if (refresh == null || !refresh.equals(link.getStringValueByName("dAppLinkRefreshToken")))
    {
      throw new ServiceException(-20, "!csAppLinkInvalidRefreshToken," + m_binder.getLocal("dAppLinkID"));
    }
    m_binder.putLocal("dAppLinkAccessToken", newToken());
    m_workspace.execute("UappLinkToken", m_binder);
    loadAppLink();
  }

  DataResultSet loadAppLink() throws DataException, ServiceException
  {
    DataResultSet link = new DataResultSet();
    link.copy(m_workspace.createResultSet("QappLink", m_binder));
    if (!link.first())
    {
      throw new ServiceException(-16, "!csAppLinkNotFound," + m_binder.getLocal("dAppLinkID"));
    }
    m_binder.addResultSet("AppLink", link);
    return link;
  }
}
