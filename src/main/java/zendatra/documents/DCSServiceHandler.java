/*
 * Handles the service actions that configure and use a connection to a remote document cloud
 * service (DCS) from this server. The save, test and load actions read form fields such as
 * odcsUrl, odcsUser and odcsPassword from m_binder, check them with isValidDCSConfigInfo, and
 * report the outcome in the odcsTestResult local. Save and load go through DCSManager; a live
 * connection test goes through DCSActions. The folder actions work only on cloud folders: they
 * build an app link, check the allowed sharing level, or share and unshare a folder through REST
 * calls. They signal failure by throwing ServiceException.
 */
package zendatra.documents;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.documents.folders.CloudFolderUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.Map;

/**
* A service handler for DCS related methods provided by Content Server
*/

public class DCSServiceHandler extends ServiceHandler
{
    /* this is a valid config if: 1) the DCS URL is not null or empty,
    and 2) the DCS username is not null or empty,
    and 3) the DCS password is not null or empty */
    
    /* the DCS url must not end with a trailing slash */
    
    /* incorrect DCS url setup: 
    - URL contains documents or /documents/. Can't tell if
    user means basedURL + some context (how to differentiate from actual GUID?) and if they do
    or don't want basedurl + documents/GUID, or if /documents is merely part of the full app link
    URL */
    // Checks if the input DCS config info is valid, if it is not, set an explanatory message 
    // into m_binder
    public boolean isValidDCSConfigInfo(String url, String user, String password)
        throws ServiceException
    {
        // Each failed check writes its own localized message into odcsTestResult and returns false
        // at once, so the caller sees only the first problem found.
        String msg, str;
        
        // Check for null or empty url, user, password
        if (url == null || url.isEmpty() || user == null || user.isEmpty() || password == null
            || password.isEmpty())
        {
            msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
            str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);
            return false;
        }

        // The trailing-slash rule is checked before the documents rule, so a URL with both faults
        // reports only the trailing slash.
        if (url.endsWith("/"))
        {
            msg = LocaleUtils.encodeMessage("csDCSInvalidUrlTrailingSlash", null);
            str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);
            return false;
        }
        
        String urlTmp = url.toLowerCase() + "/";
        if (urlTmp.indexOf("/documents/") > 0)
        {
            msg = LocaleUtils.encodeMessage("csDCSInvalidUrlContainsDocuments", null);
            str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);
            return false;
        }
        
        // otherwise it is a valid config
        return true;
    }
    
    
    public void saveDCSConnection()
        throws ServiceException
    {
        // Reads the raw form values; any of them may be null, and isValidDCSConfigInfo turns that
        // into a message rather than an exception.
        String url = m_binder.getLocal("odcsUrl");
        String user = m_binder.getLocal("odcsUser");
        String pwd = m_binder.getLocal("odcsPassword");
        String sharingLevel = m_binder.getLocal("odcsSharingLevel");

        String msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
        
        // The live connection test runs only when the basic checks pass, so an empty or malformed
        // URL never reaches the remote server.
        boolean isValid = isValidDCSConfigInfo(url, user, pwd);
        if (isValid)
        {
            // test with url, user, pwd, if fails return odcsTestResult. If it succeeds:
            isValid = DCSActions.testDCSConnection(url, user, pwd, m_binder, m_service);
        }        
       
        if (isValid)
        {
            // A fresh binder holds only the settings to persist, so other request values in
            // m_binder are not written into the stored DCS configuration.
            DataBinder binder = new DataBinder();
            binder.putLocal("DCSServerURL", url);
            binder.putLocal("DCSServerUser", user);
            binder.putLocal("DCSServerPassword", pwd);
            binder.putLocal("IsStripPasswords", "1");
            binder.putLocal("PasswordScope", "system");
            // A missing or empty sharing level defaults to never, the first of the three levels
            // offered in DCSAvailableSharingLevels.
            if(sharingLevel == null || sharingLevel.length()==0)
            {
            	sharingLevel = "never";
            }
            binder.putLocal("DCSSharingLevel", sharingLevel);
            DCSManager.saveDCSConfigBinder(binder);
             
            // Now re-initialize the DCS connection
            try
            {
                // isValid is reset first so that, if configureDCSConnection throws, the value
                // stays false and the failure branch below reports the error.
                isValid = false;
                // The configured flag in the shared environment is set to false before
                // reconfiguring, so it is not left showing the previous connection while the new
                // one is set up.
                SharedObjects.putEnvironmentValue("OracleDocumentsServerConfigured", "false");
                isValid = DCSManager.configureDCSConnection(false);
            }
            catch (Exception e)
            {
                // an exception will happen if there was an error in configuring it
                msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage(e.getMessage(), null),
                        LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null));

                String str = LocaleResources.localizeMessage(msg, m_service);
                m_binder.putLocal("odcsTestResult", str);
            }                
        }

        String str;
        // On success any earlier message in odcsTestResult is replaced by the saved notice.
        if (isValid)
        {
            // If we got here, the DCS configuration has been updated successfully
            msg = LocaleUtils.encodeMessage("wwDCSConnectionSettingsSaved", null);
            str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);                  
        }
        else
        {
            String errorMsg = LocaleUtils.encodeMessage("csDCSUnableToSaveServerConfig", null);
            // On failure the message already left by validation, the connection test or the caught
            // exception is kept, and the generic unable-to-save message is appended to it. If
            // nothing was recorded, the invalid-config message is used instead.
            String odcsTestResult = m_binder.getLocal("odcsTestResult");

            if(DCSUtils.isNullOrEmpty(odcsTestResult))
            {
                odcsTestResult = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
            }

            msg = LocaleUtils.appendMessage(odcsTestResult, errorMsg);
            str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);
        }
    }    

 
    public void testDCSConnection()
        throws ServiceException
    {
        // Local copies of the form values are taken before the password is removed from m_binder
        // below, so the test can still use the submitted password.
        String url = m_binder.getLocal("odcsUrl");
        String user = m_binder.getLocal("odcsUser");
        String pwd = m_binder.getLocal("odcsPassword");
        String sharingLevel = m_binder.getLocal("odcsSharingLevel");

        // The stored configuration and the list of sharing levels are merged into the response, so
        // the settings form can be shown again together with the test result.
        DataBinder binder = DCSManager.getDCSConfigBinder();
              
        String fieldNames[] = { "value" };
        DataResultSet drset = new DataResultSet(fieldNames);

        IdcVector<String> row = new IdcVector<String>();
        row.add("never");
        drset.addRow(row);
        row = new IdcVector<String>();
        row.add("create");
        drset.addRow(row);
        row = new IdcVector<String>();
        row.add("always");
        drset.addRow(row);

        binder.addResultSet("DCSAvailableSharingLevels", drset);
        
        m_binder.merge(binder);
        
        m_binder.putLocal("isTestODCS", "1");
        m_binder.putLocal("DCSSharingLevel", sharingLevel);        
        // The submitted password is removed from the response binder so that it is not sent back
        // to the page.
        m_binder.removeLocal("odcsPassword");
        m_binder.removeLocal("DCSServerPassword");
        m_binder.removeLocal("DCSServerPasswordEncoding");

        boolean isValid = isValidDCSConfigInfo(url, user, pwd);
        if (!isValid) // This will have error message in m_binder....
        {
            // No further message is needed here; isValidDCSConfigInfo has already set
            // odcsTestResult.
            return;
        }
        
        // a masked password placeholder cannot be used to test the connection
        if (url == null || url.isEmpty() || user == null || user.isEmpty() || 
            pwd == null || pwd.isEmpty() || pwd.equalsIgnoreCase("*****"))
        {
            String msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
            String str = LocaleResources.localizeMessage(msg, m_service);
            m_binder.putLocal("odcsTestResult", str);
        }
        else
        {
            // Only a real password gets this far. The five-asterisk masked value is rejected just
            // above, because it cannot be used to authenticate.
            DCSActions.testDCSConnection(url, user, pwd, m_binder, m_service);
        }
    }    

     
    // calls DCSManager to set up the loaded DCS config file into m_binder
    public void loadDCSConnection()
        throws ServiceException
    {
        // Builds the same sharing-level choices (never, create, always) as testDCSConnection, so
        // the form always offers the three levels.
        DataBinder binder = DCSManager.getDCSConfigBinder();

        String fieldNames[] = { "value" };
        DataResultSet drset = new DataResultSet(fieldNames);

        IdcVector<String> row = new IdcVector<String>();
        row.add("never");
        drset.addRow(row);
        row = new IdcVector<String>();
        row.add("create");
        drset.addRow(row);
        row = new IdcVector<String>();
        row.add("always");
        drset.addRow(row);
        
        binder.addResultSet("DCSAvailableSharingLevels", drset);
        
        m_binder.merge(binder);
        
        // Remove the stored password details
        m_binder.removeLocal("DCSServerPassword");
        m_binder.removeLocal("DCSServerPasswordEncoding");
        m_binder.removeLocal("PasswordScope");
    }
    
    /**
    * get the user role and post information to DCS to create app link information for the folder 
    * it then copies the response into m_binder
    */
    public void generateDCSAppLink()
        throws ServiceException, DataException
    {
        // The folder GUID is required; without it the action stops before any folder lookup.
        String item = m_binder.getLocal("fFolderGUID");
        
        if(DCSUtils.isNullOrEmpty(item))
        {
            String msg = LocaleUtils.encodeMessage("syParameterNotFound", null, "fFolderGUID");
            throw new ServiceException(msg);
        }
        
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        // This flag value is passed unchanged to retrieveItemFromIdentifier.
        int flags = 1024;
        
        // Folders are looked up by an identifier of the form fFolderGUID:<guid>.
        String folderID = "fFolderGUID" + ":" + item;
        FolderItem folder = baseFolders.retrieveItemFromIdentifier(folderID, flags);
            
        if(folder == null)
        {
            String msg = LocaleUtils.encodeMessage("csDCSFolderDoesNotExistGUID", null, item);            
            throw new ServiceException(msg);
        }

        // verify item is a cloud folder; if not, throw exception
        String fApplication = folder.getFieldValue("fApplication");
        String dcsFolderGUID = folder.getFieldValue("fDCSFolderGUID");
        
        // Only a folder whose fApplication marks it as a cloud folder and that has a linked DCS
        // folder GUID may get an app link; any other case throws. The REST call below uses
        // dcsFolderGUID, the remote folder's GUID.
        if (!DCSUtils.isNullOrEmpty(fApplication) && CloudFolderUtils.isCloudFolderEx(fApplication))
        {
    		if(DCSUtils.isNullOrEmpty(dcsFolderGUID))
    		{
                String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
                throw new ServiceException(errorMsg);
    		}
    		else
    		{
		    	item = "fFolderGUID" + ":" + dcsFolderGUID;
    		}
        }
    	else
        {
            String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolder", null);
            throw new ServiceException(errorMsg);
        }
        
        // get user from UserData
        String dAssignedUser = m_service.getUserData().m_name;
        // Anonymous users are refused, compared case-insensitively, because the app link is
        // created for a named user.
        if(dAssignedUser.equalsIgnoreCase("anonymous"))
        {
            String msg = LocaleUtils.encodeMessage("csDCSInvalidAnonymousUser", null);
            throw new ServiceException(msg);  
        }
        
        // Get the role for the folder and user
        String roleName = DCSUtils.mapRoleToServicePrivilege(folder.getPermissions(0));
        
        // The trace records the mapped role together with the service and user names, so
        // role-mapping problems can be followed in the hybridecm trace.
        Report.trace("hybridecm", "AppLink: user role mapped to: '" + roleName + "' for service: "
            + m_service.getServiceData().m_name + " and user: " + m_service.getUserData().m_name, null); 
               
        // getAllowMissing lets the language and time zone be absent; whatever value is found is
        // passed on to the REST call as it is.
        String locale    = m_binder.getAllowMissing("UserLanguage");
        String timezone  = m_binder.getAllowMissing("UserTimeZone");
        Map responseMap = DCSRestCalls.createAppLinkViaRest(
            dcsFolderGUID, dAssignedUser, roleName, locale, timezone, true);
        // The fields of the REST response are copied into m_binder, which makes the app link
        // details the result of this action.
        DCSUtils.copyAppLinkInfoFromMap(responseMap, m_binder);
    }    
    

    /** Checks if the user requested to share folder with respect to allowed sharing level */
    public void verifyDCSFolderAllowsSharing()
            throws DataException, ServiceException
        {
            // The level to check defaults to always unless the action's first parameter supplies
            // another one, for example create.
            String checkLevel = "always";

            if (m_currentAction.getNumParams() > 0 )
            {
                checkLevel = m_currentAction.getParamAt(0);
            }

            if(!DCSUtils.checkDCSSharingLevel(checkLevel))
            {
                String errorMsg = LocaleUtils.encodeMessage("csDCSSharingNotAllowed", null);
                throw new ServiceException(errorMsg);
            }
        }
    
    /**
    * post information to DCS to share and unshare folder
    */
    public void doDCSFolderSharingAction()
            throws DataException, ServiceException
        {
            // Any first parameter other than exactly share, such as unshare, takes the unshare
            // path below.
            String sharingAction = "share";

            if (m_currentAction.getNumParams() > 0 )
            {
                sharingAction = m_currentAction.getParamAt(0);// share, unshare
            }

            BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
            // The current location must be calculated first, because m_currentItem is read right
            // after it.
            baseFolders.calculateCurrentLocationInformation();

            // cloud folder check
            if(!CloudFolderUtils.isCloudFolder(baseFolders.m_currentItem))
            {
                String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolder", null);
                throw new ServiceException(errorMsg);
            }

            // The DCS role is derived from the current folder's permissions, so the user is shared
            // in at the access level they hold locally.
            String roleName = DCSUtils.mapRoleToServicePrivilege(baseFolders.m_currentItem.getPermissions(0));

            DataBinder qbinder = new DataBinder();
            qbinder.putLocal("fFolderGUID", baseFolders.m_currentItem.m_id);
            
            // get folder information
            ResultSet cloudFolderRset = m_workspace.createResultSet("QdcsFolder", qbinder);
            DataResultSet cloudFolderdrset = new DataResultSet();
            cloudFolderdrset.copy(cloudFolderRset);
            if(cloudFolderdrset.isEmpty())
            {
                String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
                throw new ServiceException(errorMsg);
            }

            cloudFolderdrset.first();
            String fDCSFolderGUID = cloudFolderdrset.getStringValueByName("fDCSFolderGUID");
        
            if ("share".equals(sharingAction)) 
            {
                DCSActions.shareDCSFolderWithUserViaRest(fDCSFolderGUID, m_service.getUserData(), roleName);
            }
            else
            {
                DCSActions.unShareDCSFolderWithUserViaRest(fDCSFolderGUID, m_service.getUserData(), roleName);
            }

            // return success
            m_binder.putLocal("StatusCode", Integer.toString(0));
        }

    
    //////////////////////////////////////////////////////////////////////////
    // idcVersionInfo
    //////////////////////////////////////////////////////////////////////////
    public static Object idcVersionInfo(Object dummy)
    {
        // Returns a fixed release-information string; the argument is ignored.
        String idcVersionInfo = "releaseInfo=dev,releaseRevision=$Rev: 158710 $";
        return idcVersionInfo;
    }
}
