package ixvito;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.LegacyDocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;

public class IxviToServiceHandler extends ServiceHandler
{
    /**
     * Static, so one value is shared by every handler instance and request. preAuthenticateAdmin
     * overwrites it from sceDisableSecureAPIs on each admin pre-authentication, and
     * postAuthenticateAdmin reads it to decide whether a failed check records an error.
     */
    protected static boolean m_authDisabled = false;
    /**
     * Maps each source name to the IxviToThread last started for it. The Hashtable synchronizes
     * single calls, and exportContent also locks the map for its whole check-and-start loop.
     * Entries stay after a thread finishes until cancelExport removes them or reportProgress
     * clears the map at 100.
     */
    protected static Map    m_exportThreads = new Hashtable();

    public IxviToServiceHandler()
    {
    }
    
    /*
    * A new export thread is started for each requested source.
    */
    public void exportContent() throws DataException, ServiceException
    {
        // Only the first thread started by one call gets true. The flag is switched off after each
        // start, so every later source in the same request starts as a non-master thread.
        boolean isMasterThread = true;

        IxviToUtils.trace("Initializing Content Export");
        IxviToUtils.init(m_service);
        IxviToUtils.m_refreshMappedFields = true;
        IxviToThread exportThread = null;

        Set snapshotSet = null;
        // A comma-separated list of sources, or "all". For "a,b" the set becomes {a, b}. For
        // "a,all" the parsed set contains "all" and is swapped for the full configured source set,
        // so "all" anywhere in the list wins.
        String snapshotSources = m_binder.getLocal("snapshotSource");
        if(snapshotSources.equals("all")){
            // This is the configured set itself, not a new set, so the loop below only reads it.
            snapshotSet = IxviToUtils.m_sourceSet;
        }
        else {
            snapshotSet = new HashSet();
            Vector<String> v = StringUtils.parseArray(snapshotSources, ',', '^');
            for(String source : v){
                snapshotSet.add(source);
            }

            if(snapshotSet.contains("all")){
                snapshotSet = IxviToUtils.m_sourceSet;
            }
        }

        // The lock is held across the whole loop, so for each source the in-progress check, the
        // cleanup and the put happen as one step relative to other callers of this method. When a
        // source is found busy, the exception stops the loop, but threads already started for
        // earlier sources in the set keep running and stay in the map.
        synchronized (m_exportThreads) {
        Iterator i = snapshotSet.iterator();
        while(i.hasNext()){
            String source = (String) i.next();
            exportThread = (IxviToThread) m_exportThreads.get(source);
            if(exportThread!=null){
                if(exportThread.inProgress()){
                    SystemUtils.trace(null,"IxviTo: Export already in progress for source"+ source +" - aborting");
                    m_binder.putLocal("StatusCode", "-1");
                    throw new ServiceException("Export already in progress for source"+ source +" - aborting");
                }
            }
            // Existing feeds for the source are removed before the new thread starts, so after
            // this call the source's feeds come only from the new export.
            IxviToUtils.cleanupAllFeeds(source);
            m_binder.putLocal("StatusCode", "0");

            exportThread = new IxviToThread();
            exportThread.init(m_workspace, m_service, source, isMasterThread);
            // The flag is set before start(), so a request arriving before the thread begins its
            // work already sees the source as in progress.
            exportThread.m_inprogress = true;
            exportThread.start();
            // Replaces any finished thread stored under the same source, so the map holds at most
            // one thread per source.
            m_exportThreads.put(source, exportThread);
            isMasterThread = false;
        }
        }

    }

    public void cancelExport()
    {
        // Cancels and forgets the thread for each configured source. Only names in
        // IxviToUtils.m_sourceSet are visited, so an entry under any other key stays in the map,
        // and a source with no thread is skipped.
        IxviToThread exportThread = null;
        Iterator sourcename = IxviToUtils.m_sourceSet.iterator();

        while(sourcename.hasNext()){
             String source = (String) sourcename.next();
             exportThread = (IxviToThread) m_exportThreads.get(source);
             if(exportThread!=null){
                 exportThread.cancel();
                 m_exportThreads.remove(source);
             }
        }
    }

    public void reportProgress() throws DataException, ServiceException
    {
        // Sums reportProgress() of the threads for configured sources, then divides by the number
        // of map entries using integer division. For example, two threads at 100 and 50 give 150 /
        // 2 = 75, and three at 100, 100 and 99 give 299 / 3 = 99.
        IxviToUtils.init(m_service);
        IxviToThread exportThread = null;
        Iterator sourcename = IxviToUtils.m_sourceSet.iterator();
        int progress = 0;
        // Taken before the loop. The divisor counts every entry in the map, including threads that
        // have already finished.
        int numExports = m_exportThreads.size();
        m_binder.putLocal("numThreads", Integer.toString(numExports));
        boolean truncated = false;
        while(sourcename.hasNext()){
            String source = (String) sourcename.next();
            exportThread = (IxviToThread) m_exportThreads.get(source);
            if(exportThread!=null){
                progress = progress + exportThread.reportProgress();
                // A single truncated thread is enough to report "truncated" as "1" for the whole
                // export.
                if(exportThread.m_trucated)
                {
                    truncated = true;
                }
            }
        }
        // With no threads the progress is 0, which also avoids dividing by zero.
        if(numExports!=0){
            progress = progress / numExports; //avg progress
        }
        else{
            progress = 0;
        }

        // The map is cleared only when the average is exactly 100. After that, later calls report
        // numThreads 0 and progress 0 until a new export starts.
        if(progress==100){
            m_exportThreads.clear();
        }
        m_binder.putLocal("truncated", truncated ? "1" : "0");
        m_binder.putLocal("progress", Integer.toString(progress));
    }


    /*
    * The following set of services is necessary to process the SES Security Plugin API
    */

    public static final String FIELD_INFO[] = {"name", "value"};

    public void preAuthenticateAdmin() throws DataException, ServiceException
    {
        // Read again on every admin pre-authentication, so a changed sceDisableSecureAPIs applies
        // from the next request. A missing value counts as false.
        String authDisabled = IxviToUtils.m_config.getParam("sceDisableSecureAPIs");
        m_authDisabled = StringUtils.convertToBool(authDisabled, false);
        // A separate binder holding the request's local data is cached as "origBinder" before the
        // credential locals below are written. getUserInfo, preAuthenticateUser and the download
        // services reset their local data from it to read the caller's parameters.
        DataBinder orig = new DataBinder();
        orig.setLocalData(m_binder.getLocalData());
        m_service.setCachedObject("origBinder", orig);

        DataResultSet response = new DataResultSet(FIELD_INFO);
        // Each credential falls back to a second parameter name: adminname, then user;
        // adminpassword, then password.
        String adminname = m_binder.getAllowMissing("adminname");
        if(adminname==null){
            adminname = m_binder.getAllowMissing("user");
        }
        String adminpass = m_binder.getAllowMissing("adminpassword");
        if(adminpass==null){
           adminpass = m_binder.getAllowMissing("password");
        }

        // The single | and & evaluate both sides but give the same result as || and &&. An error
        // is recorded only when a name or password is missing and secure APIs are enabled; with
        // secure APIs disabled, missing credentials fall through to the else branch.
        if ((adminname==null | adminpass==null) & m_authDisabled==false) {
            IxviToUtils.putValue(response, "StatusCode", "-1");
            String msg = LocaleResources.localizeMessage(
                    LocaleUtils.encodeMessage("csSceAdminCredNotProvided", null), m_service);
            IxviToUtils.putValue(response, "StatusMsg", msg);
            // The cached error makes authenticate skip the credential check and
            // postAuthenticateAdmin skip the role check. The same set is also added to this binder
            // as "securityValues".
            m_service.setCachedObject("errorResponse", response);
            m_binder.addResultSet("securityValues", response);
        }
        else{
            if(m_authDisabled==false){
                m_binder.putLocal("userName", adminname);
                m_binder.putLocal("userPassword", adminpass);
            }
            else{ //placeholder credentials - the check result is ignored while secure APIs are disabled
                m_binder.putLocal("userName", "placeholder");
                m_binder.putLocal("userPassword", "placeholder");
            }
            // These locals are set for the credential check that authenticate runs next.
            // getUserInfo is "true" here, while preAuthenticateUser sets it to "false".
            m_binder.putLocal("checkPath", "false");
            m_binder.putLocal("authenticateUser", "true");
            m_binder.putLocal("getUserInfo", "true");
            m_binder.putLocal("hasSecurityInfo", "false");
        }
    }

    public void authenticate() throws ServiceException, DataException
    {
        DataResultSet errorResponse = null;
        // The remoteCredentialsCheck code runs only when no earlier step cached an error, so a
        // request missing its credentials never reaches the check.
        errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if (errorResponse == null){
            // Both sequence locals are set before doCode runs the check on this request.
            m_binder.putLocal("SctSequence", "000");
            m_binder.putLocal("SctParentSequence", "000");
            m_service.doCode("remoteCredentialsCheck");
        }
    }

    public void postAuthenticateAdmin() throws DataException, ServiceException
    {
        DataResultSet errorResponse = null;
        errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if (errorResponse == null){
            // isAuthenticated is read as a boolean that defaults to false, so a check that left it
            // unset counts as failed.
            boolean validated = StringUtils.convertToBool(m_binder.getLocal("isAuthenticated"), false);
            String roles = m_binder.getLocal("roles");
            boolean isAdmin = false;

            // Roles are split on commas and matched exactly. For example, roles
            // "contributor,admin" with no sceCrawlerRole pass through "admin". With sceCrawlerRole
            // set to "crawler", the same roles fail, because the configured role replaces the
            // admin rule rather than adding to it. A null roles local leaves isAdmin false.
            if(roles != null){
               Vector<String> roleList = StringUtils.parseArray(roles, ',', '^');
               String requiredRole = IxviToUtils.m_config.getParam("sceCrawlerRole");
               if(requiredRole!=null && !requiredRole.isEmpty()){
                   //admin user must have the configured role assigned to contribute content
                   if(roleList.contains(requiredRole)){
                       isAdmin = true;
                   }
               }
               else{
                    //admin user must have admin role assigned to contribute content
                    if(roleList.contains("admin")){
                        isAdmin = true;
                    }
               }
            }

            // Both flags are evaluated, and the branch is taken when either one is false.
            if(!validated | !isAdmin)
            {
                // With secure APIs disabled, a failed check records no error, so later steps find
                // no "errorResponse" and carry on.
                if(!m_authDisabled){
                    IxviToUtils.trace("ERROR:User was not an admin or failed the password check.");
                    DataResultSet response = new DataResultSet(FIELD_INFO);
                    IxviToUtils.putValue(response, "StatusCode", "-1");
                    String msg = LocaleResources.localizeMessage(
                            LocaleUtils.encodeMessage("csSceAdminCredInvalid", null), m_service);
                    IxviToUtils.putValue(response, "StatusMsg", msg);
                    m_service.setCachedObject("errorResponse", response);
                }
            }
        }

        // Runs on every path, with or without an error. The handler's binder reference is replaced
        // by the saved origBinder object for the steps that follow.
        m_binder = (DataBinder) m_service.getCachedObject("origBinder");
    }

    public void getUserInfo() throws DataException, ServiceException
    {
        // Local data is reset from origBinder, so username and attribute come from the caller's
        // request.
        m_binder.setLocalData(((DataBinder) m_service.getCachedObject("origBinder")).getLocalData());

        String username = m_binder.getAllowMissing("username");
        String attribute = m_binder.getAllowMissing("attribute");

        DataResultSet response = null;
        response = (DataResultSet) m_service.getCachedObject("errorResponse");
        // The order of precedence is an error cached by an earlier step, then a missing username,
        // then a missing attribute. Past the return below, both username and attribute are
        // non-null.
        if (response == null && (username == null || attribute == null)) {
            if (username == null) {
                response = new DataResultSet(FIELD_INFO);
                IxviToUtils.putValue(response, "StatusCode", "-1");
                String msg = LocaleResources.localizeMessage(
                        LocaleUtils.encodeMessage("csSceUsernameNotProvided", null), m_service);
                IxviToUtils.putValue(response, "StatusMsg", msg);
            }
            else if (attribute == null) {
                IxviToUtils.trace("ERROR:No attribute requested, returning error response.");
                response = new DataResultSet(FIELD_INFO);
                IxviToUtils.putValue(response, "StatusCode", "-1");
                String msg = LocaleResources.localizeMessage(
                        LocaleUtils.encodeMessage("csSceAttributeNotProvided", null,
                        attribute), m_service);
                IxviToUtils.putValue(response, "StatusMsg", msg);
            }
        }

        if (response != null) {
            m_binder.addResultSet("securityValues", response);
            return;
        }

        UserData userData;
        // An empty username, or "anonymous" in any letter case, gets a fresh anonymous UserData
        // instead of a profile lookup.
        if (username != null && username.length() != 0 &&
            !username.equalsIgnoreCase("anonymous")) {
            userData = UserStorage.retrieveUserDatabaseProfileDataFull(username,
                                                                       m_workspace,
                                                                       null,
                                                                       m_service,
                                                                       true,
                                                                       true);
        } else {
            userData = new UserData("anonymous");
            userData.checkCreateAttributes(false);
        }

        // TargetUserData is set to this user only for the alterUserCredentials filter and then put
        // back. Filters see the target user, and the cached object keeps its earlier value for the
        // rest of the request.
        Object oldTargetUserData = m_service.getCachedObject("TargetUserData");
        m_service.setCachedObject("TargetUserData", userData);
        PluginFilters.filter("alterUserCredentials", m_workspace, m_binder, m_service);
        m_service.setCachedObject("TargetUserData", oldTargetUserData);
        userData.m_hasAttributesLoaded = true;

        IxviToUtils.trace("User info obtained for <"+username+">");
        response = new DataResultSet(FIELD_INFO);
        // Attribute names are matched ignoring case.
        if (attribute.equalsIgnoreCase("account")) {
            String acctPkgList = SecurityUtils.getAccountPackagedList(userData);
            // When the user has no packaged accounts, the names of the default accounts are joined
            // with commas instead. For example, default accounts a and b give "a,b".
            if (acctPkgList == null || acctPkgList.length() == 0) {
                Vector defaultAccounts = new Vector();
                Vector defaultAccountsStrings = new Vector();
                SecurityUtils.addDefaultAccounts(userData, defaultAccounts);
                for (int i = 0; i < defaultAccounts.size(); i++) {
                    UserAttribInfo attrib = (UserAttribInfo) defaultAccounts.get(i);
                    defaultAccountsStrings.add(attrib.m_attribName);
                }

                acctPkgList = StringUtils.createString(defaultAccountsStrings, ',', '^');
            }
            IxviToUtils.trace("accounts for "+username+" are <"+acctPkgList+">");
            IxviToUtils.putValue(response, "attributeValue", acctPkgList);
            IxviToUtils.putValue(response, "StatusCode", "0");
        } else if ( attribute.equalsIgnoreCase("docsecuritygroup")) {
            Vector allGroups = new Vector();
            Hashtable groupsAccessible = new Hashtable();
            SecurityUtils.determineGroupsAccessible (userData, 1,
                                           allGroups,  groupsAccessible);
            // Only the keys of the accessible-groups table are returned, in no set order.
            // Set.toString gives "[g1, g2]"; replacing the brackets with spaces and trimming gives
            // "g1, g2". Groups are therefore separated by a comma and a space, unlike the
            // comma-only lists of the other attributes.
            Set myGroups = groupsAccessible.keySet();
            String formattedGroups = myGroups.toString();
            formattedGroups = formattedGroups.replace('[', ' ');
            formattedGroups = formattedGroups.replace(']', ' ');
            IxviToUtils.putValue(response, "StatusCode", "0");
            IxviToUtils.putValue(response, "attributeValue", formattedGroups.trim());
            IxviToUtils.trace("groups for "+username+" are <"+formattedGroups.trim()+">");
        } else if (attribute.equalsIgnoreCase("collab")) {

            // For example, user "user1" with alias list "idcnull,alias:team" and roles
            // "admin,contributor" yields
            // "user:user1,idcnull,alias:team,idcall,role:admin,role:contributor". The alias part
            // is skipped only when getAliasListForUser returns the empty string, which happens
            // when the alias query fails.
            String aliases = getAliasListForUser(username);
            String collabList = "user:"+username;

            if (aliases.length() > 0) {
                collabList = collabList + "," + aliases;
            }

            String roles = SecurityUtils.getRolePackagedList(userData);
            Vector<String> roleVect = StringUtils.parseArray(roles, ',', '^');
            for (String singleRole : roleVect) {
                // An "admin" role adds "idcall" just before its own role entry.
                if(singleRole.compareTo("admin")==0){
                   collabList = collabList + ",idcall";
                }
                collabList = collabList + ",role:"+singleRole;
            }

            IxviToUtils.putValue(response, "StatusCode", "0");
            IxviToUtils.putValue(response, "attributeValue", collabList.trim());
            IxviToUtils.trace("collab for "+username+" are <"+collabList.trim()+">");
        } else { //unsupported attribute...
            IxviToUtils.trace("ERROR:Unsupported attribute requested:"+attribute+" returning error response.");
            // An unknown attribute still produces a securityValues set, with StatusCode -1 and the
            // attribute name in the message.
            IxviToUtils.putValue(response, "StatusCode", "-1");
            String msg = LocaleResources.localizeMessage(
                    LocaleUtils.encodeMessage("csSceUnknownAttribute", null, attribute), m_service);
            IxviToUtils.putValue(response, "StatusMsg", msg);
        }
        m_binder.addResultSet("securityValues", response);
    }

    public void preAuthenticateUser() throws DataException
    {
        DataResultSet response = new DataResultSet(FIELD_INFO);
        // Restores the caller's parameters from origBinder. The response set is built up front but
        // cached only when a parameter is missing and no earlier error exists.
        m_binder.setLocalData(((DataBinder) m_service.getCachedObject("origBinder")).getLocalData());

        String username = m_binder.getAllowMissing("username");
        if (username == null) {
            // An earlier error is kept, so the first failure in the chain is the one returned.
            if (m_service.getCachedObject("errorResponse") == null){
                IxviToUtils.trace("ERROR:No username provided, returning error response.");
                IxviToUtils.putValue(response, "StatusCode", "-1");
                String msg = LocaleResources.localizeMessage(
                        LocaleUtils.encodeMessage("csSceUsernameNotProvided", null), m_service);
                IxviToUtils.putValue(response, "StatusMsg", msg);
                m_service.setCachedObject("errorResponse", response);
            }
        }
        else{
            String password = m_binder.getAllowMissing("password");
            if (password == null) {
                IxviToUtils.trace("ERROR:No password provided, returning error response.");
                if (m_service.getCachedObject("errorResponse") == null){
                    IxviToUtils.putValue(response, "StatusCode", "-1");
                    String msg = LocaleResources.localizeMessage(
                            LocaleUtils.encodeMessage("csScePasswordNotProvided", null), m_service);
                    IxviToUtils.putValue(response, "StatusMsg", msg);
                    m_service.setCachedObject("errorResponse", response);
                }
                // A missing password is stored as an empty string, so the userPassword local below
                // is still filled from it.
                m_binder.putLocal("password", "");
            }
            //credentials are set below even when an error response was recorded above

            IxviToUtils.trace("Performing pre-authentication proccessing for user:"+username);

            if(m_binder.get("username").equalsIgnoreCase("anonymous")){//anonymous authenticates with the admin credentials
                // For anonymous, the request's adminname and adminpassword are used, not its
                // username and password.
                m_binder.putLocal("userName", m_binder.get("adminname"));
                m_binder.putLocal("userPassword", m_binder.get("adminpassword"));
            }
            else{
                m_binder.putLocal("userName", m_binder.get("username"));
                m_binder.putLocal("userPassword", m_binder.get("password"));
            }

            m_binder.putLocal("checkPath", "false");
            m_binder.putLocal("authenticateUser", "true");
            // getUserInfo is "false" here, unlike in preAuthenticateAdmin; postAuthenticateUser
            // returns only the validation result.
            m_binder.putLocal("getUserInfo", "false");
            m_binder.putLocal("hasSecurityInfo", "false");
        }
    }

    public void postAuthenticateUser() throws DataException, ServiceException
    {
        // A cached error is returned as it is. Otherwise StatusCode is always 0 and the outcome
        // goes into "validated", so a wrong password is a successful call that reports validated
        // false, not an error.
        DataResultSet errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if(errorResponse != null){
            m_binder.addResultSet("securityValues", errorResponse);
        }
        else{
            IxviToUtils.trace("User Authentication processed, examining results.");
            DataResultSet response = new DataResultSet(FIELD_INFO);

            boolean validated = StringUtils.convertToBool(m_binder.getLocal("isAuthenticated"), false);
            IxviToUtils.putValue(response, "StatusCode", "0");
            if (validated){
                IxviToUtils.putValue(response, "validated", "true");
            }
            else{
                IxviToUtils.putValue(response, "validated", "false");
            }

            m_binder.addResultSet("securityValues", response);

        }
    }

    protected void processAnonymousRequest(DataBinder binder)
    throws DataException, ServiceException
    {
        // The name is read from the binder passed in, trying adminname, then user, then username,
        // but every local is written to m_binder. userName stays unchanged when none of the three
        // names is present, and the user check is switched off with authenticateUser "false".
        String adminName = binder.getLocal("adminname");
        if(adminName == null){
            adminName = binder.getLocal("user");
            if(adminName == null){
                adminName = binder.getLocal("username");
            }
        }
        if(adminName != null){
            m_binder.putLocal("userName", adminName);
        }
        m_binder.putLocal("checkPath", "false");
        m_binder.putLocal("authenticateUser", "false");
        m_binder.putLocal("getUserInfo", "false");
        m_binder.putLocal("hasSecurityInfo", "false");
    }

    /**
     * @return String containing the list of aliases for a given user
     */
    protected String getAliasListForUser(String username)
    {
        // Starts as "idcnull", so that entry is present even when no workspace or no aliases are
        // found. A failed query returns the empty string instead, which the collab branch of
        // getUserInfo skips.
        String aliasList = "idcnull";
        // dUserName is put on the service's own binder, which the alias query reads and which
        // keeps the value afterwards.
        DataBinder queryBinder = m_service.getBinder();
        queryBinder.putLocal("dUserName", username);
        Workspace ws;
        ResultSet aliasResult;

        ws = WorkspaceUtils.getWorkspace("user");
        if (ws != null) {
            try {
                aliasResult = ws.createResultSet("QaliasesForUser", queryBinder);
            } catch (Exception e) {
                IxviToUtils.trace("unable to query for aliases for user <"+username+">");
                return "";
            }

            boolean done = false;
            // The first row is read before next() is tested, so each row is visited once, and null
            // or empty names are skipped. For example, rows "team" and "" give
            // "idcnull,alias:team".
            aliasResult.first();
            while (!done) {
                String aliasname = aliasResult.getStringValue(0);
                if (aliasname != null && aliasname.length() > 0) {
                    aliasList = aliasList + ",alias:"+aliasname;
                 }
                if(!aliasResult.next()){
                  done=true;
                 }
            }
        }

        return aliasList;
    }

    /*
    * Download services. When an error response was recorded, it is returned
    * through the SOAP template instead of the file.
    */
    public void downloadFeed() throws ServiceException, DataException {

        DataResultSet errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if (errorResponse != null){
            m_binder.addResultSet("securityValues", errorResponse);
            m_binder.putLocal("ResourceTemplate","SES_CRAWLER_EXPORT_SOAP");
        }
        else{
            // Parameters come from the restored local data. The path is the feed location plus
            // source, "/" and file; source "s1" and file "f.xml" give <feedLoc>s1/f.xml.
            m_binder.setLocalData(((DataBinder) m_service.getCachedObject("origBinder")).getLocalData());
            String feedFile = m_binder.get("file");
            String feedSource = m_binder.get("source");
            String feedLoc = IxviToUtils.m_feedLoc;
            String filePath = IxviToUtils.directorySlashes(feedLoc + feedSource + "/" + feedFile);
            // isWithinDirectory compares canonical paths, so a file or source containing ".." that
            // resolves outside the feed location is refused with a ServiceException rather than an
            // error response.
            if (!isWithinDirectory(feedLoc, filePath)) {
                throw new ServiceException("Invalid feed file " + feedFile + " for source " + feedSource);
            }
            ((FileService)this.m_service).setSendFile(true);
            ((FileService)this.m_service).setFile(filePath);
            ((FileService)this.m_service).setDownloadName(feedFile);
        }
    }

    /*
     * The following service sends a content item file of a feed
     */
    public void downloadContent() throws DataException, ServiceException {
        // init runs first because this service reads m_feedLoc even on the error path.
        IxviToUtils.init(m_service);

        DataResultSet errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if (errorResponse != null){
            m_binder.addResultSet("securityValues", errorResponse);
            m_binder.putLocal("ResourceTemplate","SES_CRAWLER_EXPORT_SOAP");
        }
        else {
            m_binder.setLocalData(((DataBinder) m_service.getCachedObject("origBinder")).getLocalData());

            String feedFileName = m_binder.get("file");
            String feedSource = m_binder.get("source");
            // The content directory is cut from the file name between index 2 and the first
            // underscore, matching the names resubmit builds. "dfB-7_content3" gives "B-7" and the
            // path <feedLoc><source>/contentB-7/dfB-7_content3. A name with no underscore makes
            // indexOf return -1 and substring throw StringIndexOutOfBoundsException.
            String contentDir = feedFileName.substring(2, feedFileName.indexOf("_"));

            // allow interruption for this service
            m_binder.putLocal("allowInterrupt", "true");

            String feedFileLoc = IxviToUtils.m_feedLoc;
            feedFileLoc = feedFileLoc + feedSource + "/content" + contentDir + "/" + feedFileName;
            feedFileLoc = IxviToUtils.directorySlashes(feedFileLoc);
            // The check is made on the built path before any hda is loaded from it.
            if (!isWithinDirectory(IxviToUtils.m_feedLoc, feedFileLoc)) {
                throw new ServiceException("Invalid feed file " + feedFileName + " for source " + feedSource);
            }

            // a metadata hda is replaced by the content file it refers to
            if ( feedFileName.endsWith( "hda" ) ) {

               // The hda is loaded into a scratch binder. Only when its sceContentItemMetadataFlag
               // is true is the file to send switched to the content's own path from getFilePath;
               // any other hda is sent as it is.
               DataBinder test = new DataBinder();
               IxviToUtils.loadContentItemBinder(test, feedFileLoc);

               boolean isSceMetadata = StringUtils.convertToBool(test.getAllowMissing("sceContentItemMetadataFlag"), false);
               if ( isSceMetadata ) {

                  feedFileLoc = IxviToUtils.getFilePath( m_service,
                                                                   test,
                                                                   false );

                  // replace the hda extension with the content's extension
                  feedFileName = feedFileName.substring( 0, feedFileName.length() - 3 );
                  // Dropping three characters keeps the dot: "dfB-7_content3.hda" becomes
                  // "dfB-7_content3.", then "dfB-7_content3.pdf" when the chosen extension is pdf.
                  // sceUseNativeInDataFeeds is read from the shared environment, not the plugin
                  // config; true picks dExtension, and otherwise dWebExtension is used.
                  boolean useNative = SharedObjects.getEnvValueAsBoolean("sceUseNativeInDataFeeds", false);
                  if ( useNative ) {
	                  feedFileName = feedFileName + test.getLocal("dExtension");
                  } else {
	                  feedFileName = feedFileName + test.getLocal("dWebExtension");
                  }

               }

            }

            ((FileService)this.m_service).setSendFile(true);
            ((FileService)this.m_service).setFile(feedFileLoc);
            ((FileService)this.m_service).setDownloadName(feedFileName);
        }
    }

    /*
     * The following service is used to generate the control.xml file
     */
    public void downloadControl() throws ServiceException, DataException
    {
        IxviToUtils.init(m_service);
        DataResultSet errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");
        if (errorResponse != null){
            m_binder.addResultSet("securityValues", errorResponse);
            m_binder.putLocal("ResourceTemplate","SES_CRAWLER_EXPORT_SOAP");
        }
        else{
            m_binder.setLocalData(((DataBinder) m_service.getCachedObject("origBinder")).getLocalData());
            // source is read from the restored request data.
            String feedSource = m_binder.get("source");
            //check if we have a valid sourcename used in our config.xml file here
            if(IxviToUtils.isValidSourceName(feedSource)){
                IxviToUtils.trace("Downloading control feed for source "+feedSource);
                // The config is written for the source before createControl fills m_binder. Unlike
                // the other downloads, no file is set on the FileService.
                IxviToUtils.createConfig(feedSource);
                IxviToUtils.createControl(m_binder, feedSource);
            }
            else{
                // An unknown source is answered through the SOAP template with StatusCode -1
                // rather than with an exception.
                errorResponse = new DataResultSet(FIELD_INFO);
                IxviToUtils.putValue(errorResponse, "StatusCode", "-1");
                String msg = LocaleResources.localizeMessage(
                        LocaleUtils.encodeMessage("csSceInvalidSourcename", null), m_service);
                IxviToUtils.putValue(errorResponse, "StatusMsg", msg);
                m_binder.addResultSet("securityValues", errorResponse);
                m_binder.putLocal("ResourceTemplate","SES_CRAWLER_EXPORT_SOAP");
            }
        }
    }

    /*
     * The following service is to download the config.xml file
     */
    public void downloadConfig() throws ServiceException, DataException
    {
        IxviToUtils.init(m_service);
        // Unlike the other downloads, source is read from the current binder, not the restored
        // origBinder data, and may be null.
        String feedSource = m_binder.getAllowMissing("source");
        DataResultSet errorResponse = (DataResultSet) m_service.getCachedObject("errorResponse");

        // A cached error keeps priority over the invalid-source error. The new error is used only
        // in this method and is not cached.
        if(!IxviToUtils.isValidSourceName(feedSource) && errorResponse==null){
            errorResponse = new DataResultSet(FIELD_INFO);
            IxviToUtils.putValue(errorResponse, "StatusCode", "-1");
            String msg = LocaleResources.localizeMessage(
                    LocaleUtils.encodeMessage("csSceInvalidSourcename", null), m_service);
            IxviToUtils.putValue(errorResponse, "StatusMsg", msg);
        }

        IxviToUtils.trace("Downloading config.xml");
        if (errorResponse != null){
            m_binder.addResultSet("securityValues", errorResponse);
            m_binder.putLocal("ResourceTemplate","SES_CRAWLER_EXPORT_SOAP");
        }
        else{
            IxviToUtils.createConfig(feedSource);
            // For example, source "s1" gives the file <feedLoc>configs1.xml, sent under the name
            // configs1.xml.
            String configLoc = IxviToUtils.m_feedLoc + "config" + feedSource +".xml";
            ((FileService)this.m_service).setSendFile(true);
            ((FileService)this.m_service).setFile(configLoc);
            ((FileService)this.m_service).setDownloadName("config" + feedSource + ".xml");
        }

    }

    /*
     *   The following service is called by SES to report the status of a previous control feed.
     */
    public void processStatus() throws ServiceException, DataException
    {
       String statusFeed = m_binder.getAllowMissing("statusFeed");

       // A missing statusFeed parameter, or a feed containing the text SES_CRAWLER_DOWNLOAD, is
       // ignored without any response change.
       if(statusFeed != null &&
          statusFeed.indexOf("SES_CRAWLER_DOWNLOAD") == -1)
       {
          Document parsedFeed = IxviToUtils.parseDocument(statusFeed);
          String source = IxviToUtils.getSourceFromStatusFeed(parsedFeed);
          String feedName = IxviToUtils.getFeedNameFromStatusFeed(parsedFeed);
          // Both the source directory and the feed file under it must resolve inside the feed
          // location. Otherwise a ServiceException is thrown before anything is written, renamed
          // or removed.
          if (!isWithinDirectory(IxviToUtils.m_feedLoc, IxviToUtils.m_feedLoc + source)
              || !isWithinDirectory(IxviToUtils.m_feedLoc + source, IxviToUtils.m_feedLoc + source + "/" + feedName)) {
              throw new ServiceException("Invalid feed " + feedName + " for source " + source);
          }

          boolean isErrored = IxviToUtils.isStatusErrored(parsedFeed);

          IxviToUtils.trace("Processing status feed for source:"+ source + " feed:"+feedName);
          if(isErrored) {
              IxviToUtils.trace("status feed reported an error:"+statusFeed);
              BufferedWriter statusFeedFile = null;
              // The raw status text is saved as <feedLoc><source>/<feed>.err. A write failure
              // throws before the rename and the error bookkeeping below.
              String statusFeedFileName = IxviToUtils.m_feedLoc + source + "/" + feedName + ".err";
              try
              {
                 statusFeedFile = new BufferedWriter(new FileWriter( statusFeedFileName ));
                 statusFeedFile.write( statusFeed );
              }
              catch (IOException e1)
              {
                  throw new ServiceException("error writing status feed");
              }
              finally
              {
                 FileUtils.closeObject(statusFeedFile);
              }
              File erroredFeed = new File(IxviToUtils.m_feedLoc + source+"/"+feedName);
              // The errored feed gets ".prcsdErr" appended to its name and stays beside its .err
              // file instead of being removed.
              erroredFeed.renameTo(new File(IxviToUtils.m_feedLoc+source+"/"+feedName+".prcsdErr"));

              HashMap erroredItems = IxviToUtils.getErroredItemsFromStatusFeed(parsedFeed, source);
              // The errored items are recorded by source with IxviToErrorFeed, the same store that
              // checkErrors, viewErrors and resubmit read.
              IxviToErrorFeed.add(source, erroredItems);
              IxviToUtils.notifyAdmin(m_binder, m_workspace, m_service);
          }
          if(!isErrored){
             // Only a status without errors removes the feed.
             IxviToUtils.removeFeed(feedName, source);
          }
       }
    }

    /*
     *   The following service checks the error list and returns any errors to populate the templates
     */
    public void checkErrors() throws ServiceException
    {
        IxviToUtils.init(m_service);
        ResultSet erroredSources = IxviToErrorFeed.getErroredSources();
        // One row per configured source, listed whether or not it has errors.
        DataResultSet sources = new DataResultSet(new String[]{"name"});
        Iterator i = IxviToUtils.m_sourceSet.iterator();
        while(i.hasNext()){
            Vector v = new Vector();
            v.add(i.next());
            sources.addRow(v);
        }

        m_binder.addResultSet("sources", sources);
        // erroredSources and errorsExist are set only when at least one source has errors.
        if (!erroredSources.isEmpty()) {
            m_binder.addResultSet("erroredSources", erroredSources);
            m_binder.putLocal("errorsExist", "true");
        }
    }

    /*
     * Loads the error status into the current binder
     */
    public void viewErrors()
    {
        ResultSet erroredSources = IxviToErrorFeed.getErroredSources();
        m_binder.addResultSet("erroredSources", erroredSources);
        String source = m_binder.getLocal("selectedSource");

        // Loads the selected source's errors into m_binder.
        IxviToErrorFeed.load(source, m_binder);
        String maxErrors = IxviToUtils.m_config.getParam("sceMaxErrors");
        if(maxErrors == null){
            // Without sceMaxErrors, the limit is ten times sceMaxItemsPerFeed; "50" gives "500". A
            // missing or non-numeric sceMaxItemsPerFeed makes parseInt throw
            // NumberFormatException.
            maxErrors = (10 * Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxItemsPerFeed"))) + "";
        }
        m_binder.putLocal("maxErrors", maxErrors);

        // A corrupt error store for the source is flagged together with its message.
        if(IxviToErrorFeed.isCorrupt(source)){
            m_binder.putLocal("sourceCorrupt","true");
            m_binder.putLocal("sourceCorruptError", IxviToErrorFeed.getCorruptMsg(source));
        }
    }
    /*
     *   The following service attempts to resubmit a bundle of content identified by errors in the status feed
     */
    public void resubmit() throws DataException, ServiceException
    {
        String source = m_binder.getLocal("selectedSource");
        if(IxviToUtils.isValidSourceName(source)){
            IxviToUtils.trace("resubmitting content for source: "+source);
            m_binder.putLocal("resubmission", "true");
            IxviToErrorFeed.load(source, m_binder);
            // The erroredItems set is consumed: rows are deleted from the front as they are
            // handled, so it is empty in m_binder afterwards. Column 0 holds the dDocName.
            DataResultSet resubmitItems = (DataResultSet) m_binder.getResultSet("erroredItems");

            IxviToUtils.trace("Resubmitting: " + resubmitItems.getNumRows() + " items.");
            // The bundle ID from the bundle date format, plus the next file counter, names
            // everything this run writes. That is the data feed df<bundle>-<n>.xml and the
            // directory <source>/content<bundle>-<n>, the layout downloadContent parses.
            String bundleID = IxviToUtils.m_bundleFormat.format(new java.util.Date());
            int bundleItemID = 0;

            // set up name of data feed xml file
            long uniqueID = DataBinder.getNextFileCounter();
            String dataFeedName = "df" + bundleID + "-" + uniqueID + ".xml";

            String root = IxviToUtils.m_feedLoc;
            String feedPath = IxviToUtils.m_feedLoc + source;
            String subdir = FileUtils.directorySlashes(source + "/content" + bundleID + "-" + uniqueID);
            // The content directory is created before any item is extracted into it.
            IxviToUtils.checkOrCreateDirectory(root + subdir);

            IxviToUtils.trace("Extracting bundle:" + bundleID + "-" + uniqueID);
            // binder and adaptor are shared by every item, the header and the footer. Locals set
            // for one item stay until they are overwritten, and merge adds each item's metadata on
            // top.
            DataBinder binder = new DataBinder();
            ExecutionContextAdaptor adaptor = new ExecutionContextAdaptor();
            PageMerger pm = new PageMerger(binder, adaptor);

            String curFileName = "";
            String items = "";

            boolean itemInBatchProcessed = false;
            while(!resubmitItems.isEmpty()){
                Vector v = resubmitItems.getRowValues(0);
                String dDocName = (String) v.get(0);
                IxviToUtils.trace("Processing "+dDocName);

                // find latest item
                m_binder.putLocal("dataSource", "sceLatestReleasedDocuments");
                // Runs createResultSetSQL with data source sceLatestReleasedDocuments and this
                // where clause, with the dDocName passed through createQuotableString first. The
                // connection is released in finally even when the query throws.
                m_binder.putLocal("resultName", "query");
                String whereClause = "Revisions.dDocName = '"+IxviToUtils.createQuotableString(dDocName)+"'";
                m_binder.putLocal("whereClause", whereClause);

                try{
                    m_service.createResultSetSQL();
                }
                finally{
                    m_workspace.releaseConnection();
                }

                ResultSet query = m_binder.getResultSet("query");
                // The query's own date format is kept to parse dates, both for the SES conversion
                // below and for extractMetadata.
                IdcDateFormat parseDateFormat = query.getDateFormat(); //save normal format
                if (query.isRowPresent()) {
                    IxviToUtils.trace("Extracting item:"+bundleItemID);
                    DataBinder curFileMetadata = new DataBinder();
                    //convert the date fields to the SES date format
                    int col = query.getNumFields();
                    for (int i=0; i<col; i++){
                        String field = query.getFieldName(i);
                        String value = query.getStringValue(i);

                        // Only these four date fields are converted; every other field is copied
                        // as a string.
                        if(field.equals("dCreateDate") ||
                            field.equals("dReleaseDate") ||
                            field.equals("dInDate") ||
                            field.equals("dOutDate"))
                        {
                            String newdate = IxviToUtils.convertToSESDateTime(value, parseDateFormat);
                            curFileMetadata.putLocal(field, newdate);
                        }
                        else{
                            curFileMetadata.putLocal(field, value);
                        }
                    }
                    // Only successful items advance bundleItemID. If items 0 and 1 succeed and the
                    // third fails, the third and fourth both use the _content2 name, and the
                    // fourth keeps it when it succeeds.
                    curFileName = IxviToUtils.directorySlashes(feedPath + "/content"+bundleID+"-" + uniqueID + "/")
                            + "df"+bundleID + "-" + uniqueID + "_content" + bundleItemID;
                    IxviToUtils.trace("curFileName:" + curFileName);
                    // extractFile returns the name of the file written, or null on failure. A null
                    // skips the item, but its row is still deleted below, so the loop always ends.
                    curFileName = IxviToUtils.extractFile(curFileName, curFileMetadata, m_service);

                    if (curFileName != null) {
                        itemInBatchProcessed = true;

                        // sceFeedType defaults to "control". The value "directory" puts the full
                        // path in fileName; any other value puts the bare name plus sourceName.
                        String feedDelivery = IxviToUtils.m_config.getParam("sceFeedType");
                        if (feedDelivery == null) {
                            feedDelivery = "control";
                        }

                        if (feedDelivery.equalsIgnoreCase("directory")) {
                            binder.putLocal("fileName", curFileName);
                            binder.putLocal("feedDelivery", "directoryFeed");
                        }
                        else {
                            binder.putLocal("fileName", FileUtils.getName(curFileName));
                            binder.putLocal("sourceName", source);
                            binder.putLocal("feedDelivery", "controlFeed");
                        }

                        binder.putLocal("hostdir", FileUtils.getDirectory(curFileName));

                        String now = IxviToUtils.m_sesDateFormat.format(new java.util.Date());
                        binder.putLocal("now", now.toString());
                        binder.putLocal("dataFeedName", dataFeedName);

                        //build the accounts list
                        String docAccount = curFileMetadata.getLocal("dDocAccount");
                        // The document's account becomes the dDocAccountSet result set for the
                        // item snippet.
                        DataResultSet accounts = IxviToUtils.generateAccounts(docAccount);
                        binder.addResultSet("dDocAccountSet", accounts);

                        //add the binders metadata
                        Map fieldInfos = null;
                        fieldInfos = IxviToUtils.getInitialMetadataTypes(m_service);
                        DataResultSet modifiedMetadata = IxviToUtils.extractMetadata(
                            curFileMetadata.getLocalData(), fieldInfos, parseDateFormat);
                        binder.addResultSet("contentMetadata", modifiedMetadata);
                        binder.merge(curFileMetadata);
                        //calculate the url
                        String webfile = IxviToUtils.getWebFileName(binder);
                        String webUrl =
                            LegacyDocumentPathBuilder.computeWebDirPartialPath(binder, true) +
                            webfile;
                        binder.putLocal("URL", webUrl);

                        if (IxviToUtils.m_config.includeThumbnail()) {
                            binder.putLocal("includeThumbnail", "true");
                        }

                        //item tags
                        //use the resource include utility to embed the unrendered snippet with variable substitution
                        PageMerger pmItem = new PageMerger(binder, adaptor);
                        String resInc = IxviToUtils.m_dataFeedItm;
                        String feedsyntax = "";

                        try
                        {
                            // An IOException is logged and leaves feedsyntax empty. The item then
                            // adds nothing to the feed but still advances bundleItemID.
                            feedsyntax = pmItem.evaluateResourceInclude(resInc);
                        }
                        catch (IOException e) {
                            SystemUtils.dumpException("IxviTo", e);
                        } finally {
                            IxviToUtils.releasePageMergerMemory(pmItem);
                        }

                        IxviToUtils.trace("adding item to feed syntax - item:"+bundleItemID);
                        items = items + feedsyntax;
                        bundleItemID++;
                    }
                    else{
                        IxviToUtils.trace("Error extracting item");
                    }
                    IxviToUtils.trace("incrementing to next item");
                }
                resubmitItems.deleteRow(0); //remove the processed row
            }

            //wrap up the items with xml head/tail
            String feedType = "incremental";
            // The header, footer and data feed file are produced only when at least one item was
            // extracted.
            if(itemInBatchProcessed){
                IxviToUtils.trace("generating xml header");
                binder.putLocal("feedType",feedType);
                binder.putLocal("sourceName", source);
                //Put together xml header
                StringBuffer dataFeed = new StringBuffer();

                // The header is evaluated after all items, so the binder holds feedType and
                // sourceName along with the last item's locals.
                String resInc = IxviToUtils.m_dataFeedHdr;
                String feedsyntax = "";

                try
                {
                    feedsyntax = pm.evaluateResourceInclude(resInc);
                }
                catch (IOException e) {
                    SystemUtils.dumpException("IxviTo", e);
                } finally {
                    IxviToUtils.releasePageMergerMemory(pm);
                }

                dataFeed.append(feedsyntax);
                dataFeed.append(items);
                resInc = IxviToUtils.m_dataFeedFtr;
                feedsyntax = "";
                try
                {
                    feedsyntax = pm.evaluateResourceInclude(resInc);
                }
                catch (IOException e) {
                    SystemUtils.dumpException("IxviTo", e);
                } finally {
                    IxviToUtils.releasePageMergerMemory(pm);
                }

                dataFeed.append(feedsyntax);

                // The feed is the header, then the items, then the footer, written for the source
                // by createFile.
                IxviToUtils.createFile(dataFeedName, dataFeed, source);
            }
            // The list is cleared whether or not any item succeeded, so failed items leave the
            // error list too.
            IxviToErrorFeed.clear(source);
        }
    }

    /*
     * Builds the web feeds of all sites from their publish reports
     */
    public void getPublishReport() throws ServiceException, DataException
    {
        IxviToUtils.init(m_service);
        // When the site-publish-report service is not registered, only a trace is written.
        if(ServiceManager.getFullService("SS_GET_SITE_PUBLISH_REPORT")==null){
            IxviToUtils.trace("There is no SS_GET_SITE_PUBLISH_REPORT service");
        }
        else{
            IxviToUtils.trace("SS_GET_SITE_PUBLISH_REPORT exists - invoking");
            DataBinder binder = m_service.getBinder();
            // Site IDs come from SS_GET_ALL_SITES_EX2; column 0 of each row is the site id.
            ResultSet siteIds = getAllSiteIds();
            String webFeeds = "";

            String now = IxviToUtils.m_sesDateFormat.format(new java.util.Date());
            binder.putLocal("now", now.toString());

            siteIds.first();
            while(siteIds.isRowPresent()){
                //tally building and adding each web item
                String siteid = siteIds.getStringValue(0);
                // loadWebProperties sets webMetadata for this site, and the publish report then
                // runs again here with siteId set on the service binder.
                loadWebProperties(binder, siteid);
                IxviToUtils.trace("building feed info for siteId:"+siteid);
                //get metadata
                binder.putLocal("siteId", siteid);

                // executeServiceSimple is called by name on m_service through ClassHelper.
                ClassHelper sHelperClass = new ClassHelper();
                sHelperClass.initWithoutInstatiate("zendatra.server.Service");
                sHelperClass.setObject(m_service);
                sHelperClass.invoke("executeServiceSimple", "SS_GET_SITE_PUBLISH_REPORT");

                // Each site's SES_WEB_FEED_ITEM merge is appended in site order, so two sites give
                // two items one after the other.
                String myFeed = m_service.createMergedPage("SES_WEB_FEED_ITEM");
                webFeeds = webFeeds + myFeed;

                siteIds.next();
            }
        IxviToUtils.trace(webFeeds);

        // The final SES_WEB_FEEDS merge sees every site's items, feedType "full" and sourceName
        // "ssSource".
        binder.putLocal("webFeeds", webFeeds);

        binder.putLocal("feedType", "full");
        binder.putLocal("sourceName", "ssSource");

        m_service.createMergedPage("SES_WEB_FEEDS");
        }
    }

    public void ssControlFeed() throws ServiceException
    {
         IxviToUtils.init(m_service);
         // Only puts the current time, in the SES date format, as the now local.
         String now = IxviToUtils.m_sesDateFormat.format(new java.util.Date());
         m_binder.putLocal("now", now.toString());
    }

    public ResultSet getAllSiteIds() throws ServiceException
    {
        // Runs SS_GET_ALL_SITES_EX2 on m_service and returns the SiteIds result set from the
        // service binder.
        ClassHelper sHelperClass = new ClassHelper();
        sHelperClass.initWithoutInstatiate("zendatra.server.Service");
        sHelperClass.setObject(m_service);
        sHelperClass.invoke("executeServiceSimple", "SS_GET_ALL_SITES_EX2");
        DataBinder binder = m_service.getBinder();
        return binder.getResultSet("SiteIds");
    }

    public void loadWebProperties(DataBinder binder, String siteid) throws ServiceException
    {
        // The old webMetadata is removed first, so a site with no nodes ends with an empty set
        // instead of the previous site's fields.
        binder.removeResultSet("webMetadata");
        DataResultSet webProps = new DataResultSet(new String[]{"name"});
        IxviToUtils.trace("obtaining SSprops for siteId:"+siteid);
        // siteId is written to m_binder, while the results are read from m_service.getBinder().
        m_binder.putLocal("siteId", siteid);

        ClassHelper sHelperClass = new ClassHelper();
        sHelperClass.initWithoutInstatiate("zendatra.server.Service");
        sHelperClass.setObject(m_service);
        sHelperClass.invoke("executeServiceSimple", "SS_GET_SITE_PUBLISH_REPORT");
        DataBinder tmpbinder = m_service.getBinder();
        IxviToUtils.trace("tmpbinder = "+ tmpbinder.toString());
        ResultSet nodes = tmpbinder.getResultSet("NodeInfo");

        //get the properties for the first web page - assume all will be the same
        nodes.first();
        if(nodes.isRowPresent()){
            IxviToUtils.trace("obtaining SSprops for nodeId:"+nodes.getStringValue(0));
            // The node id is taken from column 0 of the first NodeInfo row.
            m_binder.putLocal("nodeId", nodes.getStringValue(0));
            sHelperClass.invoke("executeServiceSimple", "SS_GET_ALL_NODE_PROPERTIES");
            //ok binder updated with web properties
            //put them in the binder
            tmpbinder = m_service.getBinder();
            ResultSet siteProps = tmpbinder.getResultSet("JalviVexProperties");

            // The field names of JalviVexProperties become rows, not their values, and names in
            // m_blacklistMetadataSet are left out. For example, fields a and b with b blacklisted
            // give a single row "a".
            FieldInfo fi = new FieldInfo();
            //for each field in the JalviVexProperties resultset build the webMetadata resultset
            for (int i = 0; i < siteProps.getNumFields(); i++)
            {
                siteProps.getIndexFieldInfo(i, fi);
                IxviToUtils.trace("checking if siteproperty:"+fi.m_name+" should be exported to the SES");

                if(IxviToUtils.m_blacklistMetadataSet.contains(fi.m_name)){
                   IxviToUtils.trace("Field: " + fi.m_name + " found in blacklist - ignoring");
                }
                else{
                    IxviToUtils.trace("adding to webProps:"+fi.m_name);
                    Vector insert = new Vector();
                    insert.add(fi.m_name);
                    webProps.addRow(insert);
                }
            }
        }

        IxviToUtils.trace("finished getting node properties for siteId:"+siteid);
        binder.addResultSet("webMetadata", webProps);
    }


    ////////////////////////////////////////////////////////////////////
    // the following code is for admin features like configuration settings
    ////////////////////////////////////////////////////////////////////

    public void loadAdmin() throws DataException, ServiceException
    {
        // Puts the configPage flag for the page being rendered.
        m_binder.putLocal("configPage", "1");

        IxviToUtils.init(m_service);

        String isUpdate = m_binder.getAllowMissing("update");
        boolean updateConfig = false;
        // The update runs only when update equals "Update" exactly, including letter case.
        if(isUpdate!=null){
            if(isUpdate.compareTo("Update")==0){
                updateConfig = true;
            }
        }

        //get the configuration parameters
        Set params = IxviToUtils.m_config.getAllParams();
        Iterator i = params.iterator();
        DataResultSet drset = new DataResultSet(new String[]
            {"name","label","desc","value"});
        while(i.hasNext()){
            String name = (String) i.next();
            if(updateConfig){
                // Each known parameter is overwritten with the request value of the same name.
                String newValue = m_binder.get(name);
                IxviToUtils.m_config.setParam(name, newValue);
            }
            String label = IxviToUtils.m_config.getParamLabel(name);
            String desc = IxviToUtils.m_config.getParamDesc(name);
            // The value is read after any update, so the table shows the new settings.
            String value = IxviToUtils.m_config.getParam(name);
            Vector v = new Vector();
            v.add(name);
            v.add(label);
            v.add(desc);
            v.add(value);
            drset.addRow(v);
        }

        // processConfig runs once, after every parameter is set, so it sees the whole new
        // configuration.
        if(updateConfig){
            //reprocess the updated configuration
            IxviToUtils.processConfig(m_service);
        }

        m_binder.addResultSet("params", drset);
    }

    /*
     * Source Location Script Specific Functionality
     */
    public void loadSourceLocationScript() throws DataException, ServiceException {

        m_binder.putLocal("configScript", "1");

        IxviToUtils.init(m_service);
        // The script comes from the request, or is loaded from the source location store when
        // absent.
        String script = m_binder.getAllowMissing("script");
        IxviToSourceLocation sourceLocation = new IxviToSourceLocation();
        sourceLocation.init();

        if(script==null)
        {
            IxviToUtils.trace("Loading script");
            script = sourceLocation.load();
        }

        m_binder.putLocal("sceSourceLocationScript", script);

        // The script is written back on every call, even when it was just loaded.
        sourceLocation.write(script);

        String test = m_binder.getAllowMissing("testDoc");
        // The test runs only for a non-empty testDoc; testDoc is then put back, or "" when absent.
        if(test != null && test.length()>0){
            String result = sourceLocation.test(m_service, m_binder);
            m_binder.putLocal("testResult", result);
        }
        else{
            test = "";
        }
        m_binder.putLocal("testDoc", test);
    }

    private static boolean isWithinDirectory(String baseDir, String path)
    {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The separator is appended so a sibling directory that shares the prefix is refused.
            // Base /feeds accepts /feeds and /feeds/s1/f.xml but not /feeds2/f.xml.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside the directory.
            return false;
        }
    }

    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-info string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 114662 $";
    }
}
