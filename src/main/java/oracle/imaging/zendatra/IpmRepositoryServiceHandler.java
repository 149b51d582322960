package oracle.imaging.zendatra;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class IpmRepositoryServiceHandler extends ServiceHandler
{
    /**
     * load data into the binder
     * needed only by non-java services
     * @throws DataException
     */
    public void ipmLoadRepositoryContextData()
        throws DataException
    {
        traceAction();

        m_binder.putLocal("IpmSecurityGroupAnnotations", Config.annotationSecurityGroup());
        m_binder.putLocal("IpmSecGrpSupporting", Config.supportingContentSecurityGroup());
        m_binder.putLocal("IpmApplicationDocType", Config.docTypeImagingDocument());
        m_binder.putLocal("IpmAnnotationDocType", Config.docTypeAnnotationDocument());
        m_binder.putLocal("IpmSupportingDocType", Config.docTypeSupportingContentDocument());

        m_binder.putLocal("context.autoNumPrefix", Config.imagingDocumentAutonumberPrefix());
    } //ipmLoadRepositoryContextData()

    /**
     * check for security
     * @throws ServiceException
     */
    public void ipmCheckAdminSecurity()
        throws ServiceException
    {
        // get the UserData object for the logged-in user
        UserData userData = m_service.getUserData();

        // check for caller being a admin
        if (IpmRepositorySecurityUtils.isAdmin(userData))
        {
            // if admin, return
            return;
        }

        // if not admin, maybe system service user?
        String userName = userData.m_name;
        if (("IPM_SystemServiceUser".equals(userName))||
            ("FUSION_APPS_IPM_UCM_SYSTEM_APPID".equals(userName)))
        {
            return;
        }

        // must be a bad user
        m_binder.putLocal("IpmStatusCode", "-991");
        String msg = LocaleUtils.encodeMessage("csIpmMustBeImagingAdmin", null);
        m_service.createServiceException(null, msg);
    } //ipmCheckAdminSecurity()


    /**
     * take values from a named result set, rename the values and put
     * them into local data
     * @throws ServiceException
     * @throws DataException
     *
     */
    public void ipmMapNamedResultSetToIpmValues()
        throws ServiceException, DataException
    {
        traceAction();

        // get the name of the result set
        String resultSetName = m_currentAction.getParamAt(0);

        // get the named result set from the binder
        ResultSet rset = m_binder.getResultSet(resultSetName);

        // make sure we got something
        if ((rset == null)||(rset.isRowPresent() == false))
        {
            IdcMessage errMsg = new IdcMessage("csResultSetNotFoundOrEmpty",
                new Object[] { resultSetName });
            throw new ServiceException(null, errMsg);
        }

        // kick off the worker
        mapValues(rset, m_currentAction.getParams());

    } //ipmMapNamedResultSetToIpmValues()


    /**
     * map the values
     * 1. create fieldInfos for each value to map
     * 2. for each row, put the value in the result set to local data
     * @param rset
     * @param params
     * @throws ServiceException
     * @throws DataException
     */
    private void mapValues(ResultSet rset, Vector params)
        throws ServiceException, DataException
    {
        // figure out how many params we have
        int len = params.size();
        int num = (len - 1) / 2;
        if (num == 0)
        {
            return;
        }

        // make arrays for taking the incoming data apart
        String[] keys = new String[num];
        String[] maps = new String[num];

        // split the incoming vector of params into keys to look up in the
        // result set and value names to use in the map
        for (int i = 1, j = 0; i < len; i++)
        {
            keys[j] = ((String) params.elementAt(i));
            maps[j++] = ((String) params.elementAt(++i));
        }

        // create the infoList for the result set fields in question
        FieldInfo[] infoList = ResultSetUtils.createInfoList(rset, keys, true);

        // now pick up each value by index and render to local data
        for (int n = 0; n < num; n++)
        {
            // index into the infoList to get the column in the result set
            int index = infoList[n].m_index;

            // grab the value in the result set
            String value = rset.getStringValue(index);

            // is there a better way to do this???
            String sysFieldName = Config.getSystemFieldName(maps[n]);

            IpmRepositoryUtils
                .traceVerbose(" mapping " + infoList[n].m_name +
                    " (" + value +
                    ") to " + sysFieldName);

            m_binder.putLocal(sysFieldName, value);
        }
    } //mapValues()

    /**
     * create supporting content / annotation data in the association table
     * @throws DataException
     */
    public void ipmCreateAssocTableRecord()
        throws DataException
    {
        String parentId = m_binder.get("ipmParentId");
        String childId = m_binder.get("dID");
        String securityGroup = m_binder.get("dSecurityGroup");
        if (securityGroup.equals(Config.annotationSecurityGroup()) == true)
        {
            String hasRedaction = getHasRedaction();
            SupportingContentUtils.insertAnnotationRow(parentId, childId, hasRedaction, m_workspace);
        }
        //supporting content
        else if (securityGroup.equals(Config.supportingContentSecurityGroup()) == true)
        {
            String key = m_binder.get(Config.systemFieldSupportingContentKey());
            SupportingContentUtils.insertSupportingContentRow(parentId, childId, key, m_workspace);
        }
    } //ipmCreateAssocTableRecord()


    private String getHasRedaction()
        throws DataException
    {
        String hasRedaction = m_binder.getAllowMissing(Config.systemFieldRedaction());
        if (hasRedaction == null || hasRedaction.trim().length() == 0)
        {
            hasRedaction = "0";
        }
        return hasRedaction;
    } //getHasRedaction()


    /**
     * update supporting content / annotation data in the association table
     * @throws DataException
     */
    public void ipmUpdateAssocTableRecord()
        throws DataException
    {
        String securityGroup = m_binder.get("dSecurityGroup");
        String childId = m_binder.get("dID");

        if (securityGroup.equals(Config.annotationSecurityGroup()) == true)
        {
            String hasRedaction = getHasRedaction();
            SupportingContentUtils.updateAnnotationRow(childId, hasRedaction, m_workspace);
        }
        else if (securityGroup.equals(Config.supportingContentSecurityGroup()) == true)
        {
            String key = m_binder.get(Config.systemFieldSupportingContentKey());
            SupportingContentUtils.updateSupportingContentRow(childId, key, m_workspace);
        }
    } //ipmUpdateAssocTableRecord()


    /**
     * Modifies the service handler data binder to determine whether the
     * given document has no annotation document as a rendition.
     * Otherwise throws ServiceException.
     *
     * @throws DataException
     * @throws ServiceException - if the document's annotation details show
     *                            that annotations exist.
     */
    public void ipmCheckNoAnnotationDocument()
        throws DataException, ServiceException
    {
        traceAction();

        // make sure the parent dID is present
        m_binder.get("ipmParentId");
        DataResultSet parentRs = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        int xAnnotationDetails = 0;
        String xAnnotationDetailsString = parentRs.getStringValueByName("xAnnotationDetails");
        boolean hasAnnotationRendition = false;

        if(xAnnotationDetailsString != null && xAnnotationDetailsString.length()>0)
        {
            xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
            if(xAnnotationDetails != 0)
                hasAnnotationRendition = true;
        }
        if (hasAnnotationRendition)
        {
            // this much safer than native Java Exceptions
            throw new ServiceException("");
        }
    } //ipmCheckNoAnnotationDocument()


    /**
     * Places the annotation docName & dID as dDocName & dID in local data
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetAnnotationDocInfo()
        throws DataException, ServiceException
    {
        traceAction();

        // the name of the result set holding the parent doc info
        m_currentAction.getParamAt(0);
        // get the parent dID we should be working with
        String parentId = m_binder.get("ipmParentId");
        //cached parent result set
        DataResultSet parentRs = (DataResultSet)m_binder.getResultSet("DOC_INFO_PARENT");
        int xAnnotationDetails = 0;
        String xAnnotationDetailsString = parentRs.getStringValueByName("xAnnotationDetails");
        boolean hasAnnotationRendition = false;

        if(xAnnotationDetailsString != null && xAnnotationDetailsString.length()>0)
        {
            xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
            if(xAnnotationDetails != 0)
                hasAnnotationRendition = true;
        }
        if (hasAnnotationRendition)
        {
            //TODO: maybe only consider redactions if redactions var is set
            //if has redaction flag is present set local hasRedaction
            boolean hasStandardRedactions = (2 & xAnnotationDetails) != 0;
            boolean hasRestrictedRedactions = (4 & xAnnotationDetails) != 0;
            if (hasStandardRedactions || hasRestrictedRedactions)
            {
                m_binder.putLocal("hasRedaction", "1");
            }
            m_binder.putLocal("dID", parentRs.getStringValueByName("dID"));
            m_binder.putLocal("dDocName", parentRs.getStringValueByName("dDocName"));
        }
        else
        {
            ResultSet rs = SupportingContentUtils.annotationDocInfo(parentId, m_workspace);
            if((rs == null || rs.isEmpty()) == false)
            {
                IdcMessage errMsg = new IdcMessage("csIpmRunMigration",
                    new Object[] { });
                throw new ServiceException(null, errMsg);
            }
            m_binder.putLocal("dID", "");
            m_binder.putLocal("dDocName", "");
            m_binder.putLocal("hasRedaction", "");
        }
    } //ipmGetAnnotationDocInfo()


    /**
     * Modifies the service handler data binder to determine whether the
     * given document has no supporting content document as a rendition.
     * Otherwise throws ServiceException.
     *
     * @throws DataException
     * @throws ServiceException - if a rendition exists with the name matching the
     *                            supporting content key.
     */
    public void ipmCheckNoSupportingContentDocument()
        throws DataException, ServiceException
    {
        traceAction();

        // get the parent dDocName we should be working with
        String parentdDocName = m_binder.get("ipmParentName");
        String key = "Sup" +  m_binder.get("supportkey");
        boolean hasSupportingContentRendition = false;

        String userName = m_service.getUserData().m_name;

        DataBinder docInfoBinder =
            IpmRepositoryUtils.getDocumentByName(parentdDocName, m_workspace, userName, false);

        DataResultSet manifestRS = ((DataResultSet) docInfoBinder.getResultSet("manifest"));
        if(manifestRS != null)
        {
            manifestRS.first();
            while(manifestRS.isRowPresent())
            {
                String renditionName = manifestRS.getStringValueByName("extRenditionName");

                if(key.equalsIgnoreCase(renditionName))
                {
                    hasSupportingContentRendition = true;
                    break;
                }
                manifestRS.next();
            }
        }

        // this much safer than native Java Exceptions
        if (hasSupportingContentRendition)
            throw new ServiceException("");

    } //ipmCheckNoSupportingContentDocument()





    /**
     * Deletes a Supporting Content document by executing the standard UCM DELETE_RENDITIONS
     * service.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmDeleteSupContent() throws DataException, ServiceException
    {
        traceAction();

        String parentdID = m_binder.get("dID");
        String userName = m_service.getUserData().m_name;
        String key = "Sup" +  m_binder.get("supportkey");

        // set up the binder for the service to delete the rendition
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        binder.putLocal("IdcService", "DELETE_RENDITIONS");
        binder.putLocal("dID", parentdID);
        binder.putLocal("AuxRenditionType", "System");
        binder.putLocal("DeleteRenditions", key);

        // kick off the service
        IpmRepositoryUtils.executeService(binder, m_workspace, userName, false);
    }

    /**
     * Puts the parent dID into local data if the parent has the supporting
     * content rendition, otherwise an empty dID
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetSupportingContentDocInfo()
        throws DataException, ServiceException
    {
        traceAction();

        // get the parent dDocName we should be working with
        String parentdDocName = m_binder.get("ipmParentName");
        String userName = m_service.getUserData().m_name;

        DataBinder docInfoBinder =
            IpmRepositoryUtils.getDocumentByName(parentdDocName, m_workspace, userName, false);

        boolean hasSupportingContentRendition = false;
        DataResultSet manifestRS = ((DataResultSet) docInfoBinder.getResultSet("manifest"));

        if(manifestRS != null)
        {
            String key = "Sup" +  m_binder.get("supportkey");

            manifestRS.first();
            while(manifestRS.isRowPresent())
            {
                String renditionName = manifestRS.getStringValueByName("extRenditionName");

                if(key.equalsIgnoreCase(renditionName))
                {
                    hasSupportingContentRendition = true;
                    break;
                }
                manifestRS.next();
            }
        }

        if (hasSupportingContentRendition)
        {
            IpmRepositoryUtils.trace("Found SC");
            m_binder.putLocal("dID", docInfoBinder.get("dID"));
        }
        else
        {
            IpmRepositoryUtils.trace("Did not find SC");
            m_binder.putLocal("dID", "");
        }
    }


    /**
     * Save the supporting content asset reference to UCM .
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmSaveSupContent() throws DataException, ServiceException
    {
        String parentId = m_binder.get("ipmParentId");
        String primaryFilePath = m_binder.getLocal("primaryFile:path");
        String supContentKey = m_binder.getLocal("supportkey");

        String userName = m_service.getUserData().m_name;

        // set up the binder for the service to save supporting content
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        binder.putLocal("IdcService", "IMAGING_SAVE_SUPCONTENT");
        binder.putLocal("ipmParentId", parentId);
        binder.putLocal("supContentFilePath",primaryFilePath);
        binder.putLocal("supContentKey",supContentKey);

        // kick off the service
        IpmRepositoryUtils.executeService(binder, m_workspace, userName, false);
    }

    /**
     * Convert and save annotations. This is a mirror of IMAGING_CONVERT_SAVE_ANNOTATIONS service
     * that this method calls, at a lower level of abstraction.
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmConvertAndSaveAnnotations() throws DataException, ServiceException
    {
        String parentId = m_binder.get("ipmParentId");
        String parentPageCount = m_binder.getLocal("ipmParentPageCount");
        String primaryFilePath = m_binder.getLocal("primaryFile:path");
        IpmRepositoryUtils.trace("Primary File Path is " + primaryFilePath);

        //if we're checking in an annotation record, paths will be coming across in the local data
        // Annotation
        Properties localData = m_binder.getLocalData();
        Enumeration e = localData.propertyNames();
        while(e.hasMoreElements())
        {
            String key = ((String)e.nextElement());
            IpmRepositoryUtils.trace(key + " -- " + localData.getProperty(key));
        }

        String userName = m_service.getUserData().m_name;

        // set up the binder for the service to save annotation
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        binder.putLocal("IdcService", "IMAGING_CONVERT_SAVE_ANNOTATIONS");
        binder.putLocal("ipmParentId", parentId);
        binder.putLocal("annotationFilePath", primaryFilePath);
        if (parentPageCount != null && parentPageCount.length() > 0)
        {
            binder.putLocal("ipmParentPageCount", parentPageCount);
        }

        // kick off the service
        IpmRepositoryUtils.executeService(binder, m_workspace, userName, false);
    }


    /**
     * Modifies the service handler data binder to add a datatset
     * which cotains SupportingContent Keys(filename where key is the key on the rendition dID.)
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetSupportingContentKeyList()
    throws DataException, ServiceException
    {
        traceAction();

        String rsName = m_currentAction.getParamAt(0);

        // get the parent dDocName we should be working with
        String parentdDocName = m_binder.get("ipmParentName");
        String userName = m_service.getUserData().m_name;

        DataBinder docInfoBinder =
            IpmRepositoryUtils.getDocumentByName(parentdDocName, m_workspace, userName, false);

        DataResultSet manifestRS = ((DataResultSet) docInfoBinder.getResultSet("manifest"));
        DataResultSet documentSc = new DataResultSet(new String[] {"ipmKey", "fileName"});
        if(manifestRS != null && manifestRS.first())
        {
            String key;
            String fileName;
            Vector<String> row;
            while(manifestRS.isRowPresent())
            {
                key = manifestRS.getStringValueByName("extRenditionName");

                if(!key.startsWith("Sup"))
                {
                    manifestRS.next();
                    continue;
                }

                fileName = manifestRS.getStringValueByName("extRenditionOriginalName");
                row = new Vector<String>();
                row.add(key.substring(3));
                row.add(fileName);
                documentSc.addRow(row);
                manifestRS.next();
            }

            m_binder.addResultSet(rsName, documentSc);
        }
    }


    /**
     * add the imaging admin role name as dRoleName to the incoming binder
     */
    public void ipmGetImagingAdminRole()
    {
        m_binder.putLocal("dRoleName", Config.imagingAdminRole());
    } // ipmGetImagingAdminRole()


    /**
     * filter out users who do not have the imaging admin role
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmFilterImagingAdminRole()
    throws DataException, ServiceException
    {
    	// get the name of the result set
        String rsName = m_currentAction.getParamAt(0);

        // get the named result set copy it from the binder
        DataResultSet drset = (DataResultSet) m_binder.getResultSet(rsName);
        DataResultSet filterSet = IpmRepositorySecurityUtils.getImagingUsers(rsName, drset);
        m_binder.removeResultSet(rsName);
        m_binder.addResultSet(rsName, filterSet);
    }


    /**
     * Check to make sure it is not the service user
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmCheckAgentName()
    throws DataException, ServiceException
    {
        traceAction();
        String userName = m_binder.get("dUserName");

        if (("IPM_SystemServiceUser".equals(userName)) ||
            ("FUSION_APPS_IPM_UCM_SYSTEM_APPID".equals(userName)))
        {
            m_binder.putLocal("IpmStatusCode", "-992");
            String msg = LocaleUtils.encodeMessage("csIpmCantAlterImagingAdmin", null);
            m_service.createServiceException(null, msg);
        }
    }


    /**
     * Check to see if the agent is in the role, if not, throw an error
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmCheckAgentInImagingRole()
    throws DataException, ServiceException
    {
        traceAction();

        String userName = m_binder.get("dUserName");

        if (!isAgentInImagingRole(userName))
        {
            m_binder.putLocal("IpmStatusCode", "-993");
            String msg = LocaleUtils.encodeMessage("csIpmNotInImagingAdminRole", null, userName);
            m_service.createServiceException(null, msg);
        }
    }


    /**
     * check to make sure the user does not have the role already
     * @throws DataException
     * @throws ServiceException
     *
     */
    public void ipmCheckAgentNotInImagingRole()
    throws DataException, ServiceException
    {
        traceAction();

        String userName = m_binder.get("dUserName");

        if (isAgentInImagingRole(userName))
        {
            m_binder.putLocal("IpmStatusCode", "-994");
            String msg = LocaleUtils.encodeMessage("csIpmInImagingAdminRole", null, userName);
            m_service.createServiceException(null, msg);
        }
    }


    /**
     * check to see if the agent is in the imaging admin role
     * @param userName
     * @return true if user is in the admin role
     * @throws DataException
     * @throws ServiceException
     */
    private boolean isAgentInImagingRole(String userName)
    throws DataException, ServiceException
    {
        // get full user data for this
        UserData userData =
            IpmRepositoryUtils.getFullUserData(userName, m_service, m_workspace);

        Vector<UserAttribInfo> roles = IpmRepositorySecurityUtils.getUserRoles(userData);

        boolean isInRole = false;
        for (UserAttribInfo role : roles)
        {
            if (role.m_attribType.equals("role") &&
                role.m_attribName.equals(Config.imagingAdminRole()))
            {
                isInRole = true;
                break;
            }
        }
        return isInRole;
    } //isAgentInImagingRole()


    /**
     * add the agent to the role first, if not already there, make them
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmAddAgentToImagingRole()
    throws DataException, ServiceException
    {
        traceAction();

        String userName = m_binder.get("dUserName");

        // new agent roles - very iffy
        String agentUserRoles = IpmRepositorySecurityUtils.getImagingAgentUserRoles();

        // check to see if user already exists
        if (IpmRepositorySecurityUtils.userDoesNotExist(userName, m_workspace))
        {
            // make the user
            String userFullName = m_binder.get("dFullName");
            String password = IpmRepositorySecurityUtils.generatePassword(8,10,2,2,1);
            IpmRepositorySecurityUtils.createUser(userName, userFullName,
                password, agentUserRoles, m_workspace);
        }
        // modify user
        else
        {
            // get the desired attribute list
            String desiredAttributeInfo =
                IpmRepositorySecurityUtils.getDesiredUserAttributeInfo(userName, agentUserRoles,
                    m_workspace, true);
            // modify the user
            IpmRepositorySecurityUtils.modifyUser(userName, desiredAttributeInfo, m_workspace);
        }
    } //ipmAddAgentToImagingRole()


    /**
     * delete the specified user, as we do not keep non-agent users
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmDeleteAgentFromImagingRole()
    throws DataException, ServiceException
    {
        traceAction();

        String userName = m_binder.get("dUserName");

        // fire the delete user
        IpmRepositorySecurityUtils.deleteUser(userName, m_workspace);
    }


/**
 * Lock (checkout) the document.
 *
 * Looks for the local data dID, which needs to exist, to find the document in the database,
 * and then checks the document lock status. If the document is locked by another user,
 * it throws an exception. Otherwise it tries to lock the document and returns the status.
 *
 * Data Elements: PopulateInputBinder
 *   ipmLockDocument
 *
 * Parameter:
 *    1. Name of the resultset containing the doc history query in Audit.idoc
 *
 *  @throws DataException
 *  @throws ServiceException
 *
 */
public void ipmLockDocument()
    throws DataException, ServiceException
{
    traceAction();

    //1. get parameter
    String docHistoryQuery = m_currentAction.getParamAt(0);

    //2. check to see if document is locked
    boolean checkedOut = StringUtils.convertToBool(m_binder.getActiveAllowMissing("dIsCheckedOut"), false);
    String checkedOutBy = m_binder.getActiveValue("dCheckoutUser");
    String userName = m_service.getUserData().m_name;

    // audit record
    DataBinder docHistoryParams = AuditUtils.getDocHistoryParameters("DOC_INFO", "Lock", m_binder, userName);
    m_binder.removeResultSet("DOC_INFO");


    if (checkedOut)
    {   // if already locked by this user, that is ok, just exit
        if (userName.equals(checkedOutBy))
        {   // no need to do anything more
            return;
        }
        // otherwise throw a dev error.
        // note the serious redundancy of StatusCode vs. IpmStatusCode
        // we have to have one (IpmStatusCode) in the status so it is exposed
        // and the other in the exception as it provides the same functionality
        // as a standard ServiceException (Java exceptions)
        IpmRepositoryUtils.traceVerbose("  creating exception: document is already locked");
        String msg = LocaleUtils.encodeMessage("csIpmDocumentIsLocked", null, checkedOutBy);
        m_binder.putLocal("IpmStatusCode", "-901");
        m_binder.putLocal("dIsCheckedOut", "1");
        m_binder.putLocal("dCheckoutUser", checkedOutBy);
        m_service.createServiceException(null, msg);
    }

    // set up the binder for the service to check out
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "CHECKOUT");
    binder.putLocal("dID", m_binder.getLocal("dID"));

    // document is not locked. check the document out
    IpmRepositoryUtils.executeService(binder, m_workspace, userName, true);
    String statusCodeStr = binder.getLocal("StatusCode");
    if (statusCodeStr != null)
    {
        m_binder.putLocal("IpmStatusCode", "-902");
        m_service.createServiceException(null, binder.getLocal("StatusMessage"));
    }

    // successfully locked, audit the action
    AuditUtils.addDocHistoryRecord(m_workspace, docHistoryQuery, docHistoryParams);
} //ipmLockDocument()


/**
 * The inverse of ipmLockDocument. Only the lock owner or a system service user
 * may unlock the document.
 *
 * Data Elements: PopulateInputBinder
 *   ipmUnlockDocument
 *
 * Parameter:
 *    1. Name of the resultset containing the doc history query in Audit.idoc
 *
 *  @throws DataException
 *  @throws ServiceException
 *
 */
public void ipmUnlockDocument()
    throws DataException, ServiceException
{
    traceAction();

    //1. get parameter
    String docHistoryQuery = m_currentAction.getParamAt(0);

    //2. check to see if document is locked
    boolean checkedOut = StringUtils.convertToBool(m_binder.getActiveAllowMissing("dIsCheckedOut"), false);
    String checkedOutBy = m_binder.getActiveValue("dCheckoutUser");
    String userName = m_service.getUserData().m_name;

    // audit record
    DataBinder docHistoryParams = AuditUtils.getDocHistoryParameters("DOC_INFO", "Unlock", m_binder, userName);
    m_binder.removeResultSet("DOC_INFO");

    if (!checkedOut)
    {
        // not locked, nothing to do
        return;
    }

    // error if unlocker does not own the lock or does not have the right privileges
    if ((userName.equals("IPM_SystemServiceUser") ||
         userName.equals("FUSION_APPS_IPM_UCM_SYSTEM_APPID"))
        || userName.equals(checkedOutBy))
    {

        // set up the binder for the service to unlock doc
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        binder.putLocal("IdcService", "UNDO_CHECKOUT");
        binder.putLocal("dID", m_binder.getLocal("dID"));

        IpmRepositoryUtils.executeService(binder, m_workspace, userName, true);
        String statusCodeStr = binder.getLocal("StatusCode");
        if (statusCodeStr != null)
        {
            m_binder.putLocal("IpmStatusCode", "-903");
            m_service.createServiceException(null, binder.getLocal("StatusMessage"));
        }

        // successfully unlocked, audit the action
        AuditUtils.addDocHistoryRecord(m_workspace, docHistoryQuery, docHistoryParams);
    }
    else
    {
        // otherwise throw a dev error.
        // note the serious redundancy of StatusCode vs. IpmStatusCode
        // we have to have one (IpmStatusCode) in the status so it is exposed
        // and the other in the exception as it provides the same functionality
        // as a standard ServiceException (Java exceptions)
        String msg = LocaleUtils.encodeMessage("csIpmDocumentIsLocked", null, checkedOutBy);
        m_binder.putLocal("IpmStatusCode", "-901");
        m_binder.putLocal("dIsCheckedOut", "1");
        m_binder.putLocal("dCheckoutUser", checkedOutBy);
        m_service.createServiceException(null, msg);
    }
} //ipmUnlockDocument()


    /**
     * addDocHistory()
     *
     * Parameters:
     *    1. Name of the resultset from which to get parameters
     *    2. The action that has occurred (Check In, Checkout, etc)
     *    3. Name of the resultset containing the doc history query in Audit.idoc
     *
     * @throws DataException
     */
    public void ipmDocHistory()
        throws DataException
    {
        traceAction();
        String rsName = m_currentAction.getParamAt(0);
        String action = m_currentAction.getParamAt(1);
        String docHistoryQuery = m_currentAction.getParamAt(2);

        AuditUtils.addDocHistory(rsName, action, null, docHistoryQuery, m_binder, m_workspace,
            m_service);
    } //ipmDocHistory()


    /**
     * addDocHistory() for the supporting content document
     *
     * Parameters:
     *    1. Name of the resultset from which to get parameters
     *    2. The action that has occurred (Check In, Checkout, etc)
     *    3. Key name for the supporting content document
     *    4. Name of the resultset containing the doc history query in Audit.idoc
     *
     * @throws DataException
     */
    public void ipmDocHistorySC() throws DataException
    {
        traceAction();
        String rsName = m_currentAction.getParamAt(0);
        String action = m_currentAction.getParamAt(1);
        String keyName = m_currentAction.getParamAt(2);
        String docHistoryQuery = m_currentAction.getParamAt(3);

        AuditUtils.addDocHistory(rsName, action, keyName, docHistoryQuery, m_binder, m_workspace,
            m_service);
    } //ipmDocHistorySC


    /**
     * get the document info
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetSimpleDocInfo()
        throws DataException, ServiceException
    {
        traceAction();

        String docName = m_binder.get("dDocName");
        String service = "IPM_DOC_INFO_SIMPLE_BY_NAME";
        m_binder.putLocal("dDocName", docName);

        m_service.executeSafeServiceInNewContext(service, false);
    } //ipmGetSimpleDocInfo()


    /**
     * add a doc history record for the action and user given in local data
     * @throws DataException
     */
    public void ipmDocHistoryAudit()
        throws DataException
    {
        traceAction();

        String rsName = m_currentAction.getParamAt(0);
        String docHistoryQuery = m_currentAction.getParamAt(1);

        String action = m_binder.get("ipmAction");
        String userName = m_binder.get("ipmUser");

        // populate parameters for process action to be inserted into audit table
        DataBinder docHistoryParams = AuditUtils.getDocHistoryParameters(rsName, action, m_binder,
            userName);

        AuditUtils.addDocHistoryRecord(m_workspace, docHistoryQuery, docHistoryParams);
    } //ipmDocHistoryAudit


    /**
     * Returns the results of the given query on the history table
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetEventsFromHistoryTable()
        throws DataException, ServiceException
    {
        // throw new exception if IPM search not allowed
        Service.checkFeatureAllowed("Search"); //throws ServiceException
        // get the name of the result set
        String rsName = m_currentAction.getParamAt(0);

        // get the query name from param 2
        String queryName = m_currentAction.getParamAt(1);

        ResultSet rset = m_workspace.createResultSet(queryName, m_binder);
        if (rset.isRowPresent() == true)
        {
            DataResultSet drset = new DataResultSet();
            drset.copy(rset);
            m_binder.addResultSet(rsName, drset);
        }
    }
    //ipmGetEventsFromHistoryTable()

    /**
     * Returns the results from the QueryEvents query in the event table
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmGetEventsFromTrackerTable()
        throws DataException, ServiceException
    {
        Service.checkFeatureAllowed("Search"); // throws ServiceException
        if (isTrackerInstalled() == false)
        {
            IpmRepositoryUtils.traceVerbose("Content tracker not installed. No data to query.");
            return;
        }
        String rsName = m_currentAction.getParamAt(0);
        String queryName = m_currentAction.getParamAt(1);
        ResultSet rset = m_workspace.createResultSet(queryName, m_binder);
        if (rset.isRowPresent() == true)
        {
            DataResultSet drset = ((DataResultSet) m_binder.getResultSet(rsName));
            if (drset == null) // no history rows: the tracker's rows are the results
            {
                drset = new DataResultSet();
                drset.copy(rset);
            }
            else
            {
                drset.merge(null, rset, false); //Append the new results to the existing results
            }
            m_binder.addResultSet(rsName, drset);
        }

    } //ipmGetEventsFromTrackerTable()

    /**
     * Merges the result sets of a serialized binder into the binder
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmDeserializeExtraResultSets()
        throws DataException, ServiceException
    {
        String extraData = m_binder.get("serializedBinder");

        BufferedReader reader = new BufferedReader(new StringReader(extraData));

        DataBinder extraBinder = new DataBinder();

        try
        {
            extraBinder.receive(reader);
            m_binder.mergeResultSets(extraBinder);
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }

    }//ipmDeserializeExtraResultSets(

    
    /**
     * Checks to see if the doc status matches the local Doc Status
     * put the result in local data IpmDocStatusResult
     * @throws DataException
     * @throws ServiceException
     */
    public void ipmCheckDocStatus()
        throws DataException, ServiceException
    {
        traceAction();

        String docName = m_binder.get("dDocName");
        String docStatus = m_binder.get("ipmDocStatus");

        String service = "IPM_DOC_INFO_SIMPLE_BY_NAME";
        m_binder.putLocal("dDocName", docName);

        m_service.executeSafeServiceInNewContext(service, false);

        ResultSet resultSet = m_binder.getResultSet("DOC_INFO");

        String currentStatus = ResultSetUtils.getValue(resultSet,
            Config.systemFieldDocumentStatus());
        if (docStatus.equals(currentStatus))
        {
            m_binder.putLocal("IpmDocStatusResult", "0");
        }
        else
        {
            m_binder.putLocal("IpmDocStatusResult", "1");
        }
    } //ipmCheckDocStatus()


    /**
     * update the document status field on the parent
     * @throws DataException
     */
    public void ipmUpdateParentStatus()
        throws DataException
    {
        traceAction();

        // get the parent result set we should be working with
        ResultSet resultSet = m_binder.getResultSet("DOC_INFO");
        // get the dID out of that
        String dID = ResultSetUtils.getValue(resultSet, "dID");
        long docId;
        try
        {
            docId = Long.parseLong((dID == null) ? "" : dID.trim());
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Invalid dID for DOC_INFO");
        }
        //code to update
        String code = IpmRepositoryUtils.getStatusCode();
        // update the metadata field
        StringBuilder sql = new StringBuilder("UPDATE DocMeta SET ");
        sql.append(Config.systemFieldDocumentStatus());
        sql.append(" = '");
        sql.append(code);
        sql.append("' WHERE dID = ");
        sql.append(docId);
        m_workspace.executeSQL(sql.toString());
    } //ipmUpdateParentStatus()


    /**
     * Updates the autonumber properties to correct values from
     * Config.java
     */
    public void ipmUpdateAutoNumberProps()
    {
        traceAction();
        m_binder.putLocal("AutoNumberPrefix", Config.imagingDocumentAutonumberPrefix());
        m_binder.putLocal("IsAutoNumber", "1");
    } //ipmUpdateAutoNumberProps()


    /**
     * Makes sure the document is an imaging document by checking its
     * security group, otherwise throws an exception.
     *
     * Data Elements: PopulateInputBinder
     *   ipmEnsureImagingDocument
     *
     * Parameter:
     *    1. docInfoToUse. The dataset that contains the dSecurityGroup.
     *
     *  @throws DataException
     *  @throws ServiceException
     *
     */
    public void ipmEnsureImagingDocument()
        throws DataException, ServiceException
    {
        traceAction();

        //c. check to make sure that this document is an IPM document.
        String resultSetName = m_currentAction.getParamAt(0);
        ResultSet rset = m_binder.getResultSet(resultSetName);
        String securityGroup = ResultSetUtils.getValue(rset, "dSecurityGroup");
        if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix()) == false)
        {
            String dDocName = m_binder.get("dDocName");
            String msg = LocaleUtils.encodeMessage("csIpmNotAnImagingDocument", null, dDocName);
            m_service.createServiceException(null, msg);
        }
    } //ipmEnsureImagingDocument()


    /**
     * rename a list of values from (interface) to (system)
     * @throws DataException
     */
    public void ipmRenameValues()
        throws DataException
    {
        traceAction();

        // kick off the worker
        renameValues(m_currentAction.getParams());

    } //ipmRenameValues()


    /**
     * worker for renameValues. Takes two params at a time. First is the name of the value in local data, second
     * is the value to use for the system field name
     * @param params - vector containing per-above
     * @throws DataException
     */
    private void renameValues(Vector params)
        throws DataException
    {
        // figure out how many params we have
        int len = params.size();
        int num = len / 2;
        if (num == 0)
        {
            IpmRepositoryUtils.traceVerbose(" nothing to map");
            return;
        }

        // make arrays for taking the params apart
        String[] keys = new String[num];
        String[] maps = new String[num];

        // split the incoming vector of params into keys to look up in
        // local data and value names to use in the map
        for (int i = 0, j = 0; i < len; i++)
        {
            keys[j] = ((String) params.elementAt(i));
            maps[j++] = ((String) params.elementAt(++i));
        }

        // now pick up each value by name to render to local data
        for (int n = 0; n < num; n++)
        {
            // grab the value from local data
            String value = m_binder.get(keys[n]);

            // is there a better way to do this???
            String sysFieldName = Config.getSystemFieldName(maps[n]);

            m_binder.putLocal(sysFieldName, value);

            IpmRepositoryUtils.traceVerbose(" mapping " + keys[n] +
                " (" + m_binder.getLocal(sysFieldName) +
                ") to " + sysFieldName);

        }
    } //renameValues()


    /**
     * trace the function
     */
    private void traceAction()
    {
        IpmRepositoryUtils.trace(m_currentAction.m_function);
    }
    //traceAction()


    /**
     * Returns true if content tracker component is installed
     */
    private boolean isTrackerInstalled()
    {
        try
        {
            for (String table : m_workspace.getTableList())
            {
                if (table.equals("SctAccessLog"))
                {
                    return true;
                }
            }
        }
        catch (DataException e)
        {
            e.printStackTrace();
        }
        return false;
    } //isTrackerInstalled()


    /**
     * original source control version info with revision set to '$Rev: 174010 $'
     *
     * @param arg argument
     * @return Object
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174010 $";
    }
} //IpmRepositoryServiceHandler()
