/*
 * Authenticates content-server users against an identity store obtained from a JPS context, and
 * copies their profile attributes, roles and accounts into the server's user records. init must
 * run first: it finds the JPS configuration, gets the identity store service and reads the
 * group-prefix and account character-map settings into fields. checkCredentials then finds or
 * authenticates the user and calls loadExtendedInfo for mapped profile attributes and locale, and
 * loadSecurityInfo for role and account membership. Both loaders fall back to searchForUser when
 * no user object is passed in. Each call also updates the shared provider state and the caller's
 * binder.
 */
package idc.provider.jps;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.provider.LdapGroupPrefix;
import zendatra.provider.LdapUserProvider;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConfig;
import zendatra.provider.ProviderInterface;
import zendatra.provider.UserProvider;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.UserUtils;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.igf.ids.Attribute;
import oracle.igf.ids.AuthenticationException;
import oracle.igf.ids.EntityNotFoundException;
import oracle.igf.ids.Group;
import oracle.igf.ids.IdentityDirectory;
import oracle.igf.ids.ReadOptions;
import oracle.igf.ids.ResultSet;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.idstore.IdentityStoreService;

/**
 * Implements both the generic provider lifecycle and user lookup, but only init, checkCredentials
 * and testConnection do real work; the start, stop, poll and release hooks are empty.
 */
public class JpsUserProvider implements ProviderInterface, UserProvider
{
    // provider object passed in
    public Provider m_provider = null;
    /**
     * Set by init only when a JPS context was created; stays null otherwise, which testConnection
     * reports and every identity-store call depends on.
     */
    public IdentityStoreService m_idStore = null;
    
    // generic properties
    public IdcMessage m_error = null;
    /**
     * LdapGroupPrefix entries built in init, role prefixes first and then account prefixes, so the
     * role prefixes are tried first when groups are filtered.
     */
    public IdcVector m_prefixList;
    /**
     * Becomes true once the context lookup in init completes without an exception, even if no
     * context came back; checkCredentials does nothing until then.
     */
    public boolean m_isInitialized = false;
    public boolean m_useFullGroupNameGlobal; // use full distinguished group name
    /**
     * When true, only groups whose subject name contains a configured prefix within its allowed
     * depth count as roles or accounts; when false, every group counts and the account prefix
     * alone marks accounts.
     */
    public boolean m_filterGroups; // filter return values by prefix options
    /**
     * Seeded in init from provider data; loadSecurityInfo uses it when the provider data sets it
     * and otherwise reads the environment setting.
     */
    public boolean m_useNestedGroups;  // include nested group memberships

    /**
     * When enabled, every occurrence of the source character in an account name is replaced with
     * the target character; init may replace both characters, but only with single-character
     * settings.
     */
    protected boolean m_doAccountCharMap = false;
    protected char m_AccountCharMapSource = '%';
    protected char m_AccountCharMapTarget = '/';
    
    /**
     * Always returns false for this provider.
     */
    public boolean checkSynchronization(Properties userProps)
    {
        // Never asks the caller to resynchronize, whatever the properties hold.
        return false;
    }

    /**
     * Checks provided credentials and loads the user's extended and
     * security info as needed.
     */
    public void checkCredentials(UserData userData, DataBinder inBinder,
        boolean isLoadAttributes) throws ServiceException
    {
        // Not being initialized is not reported as an error; the user data simply stays as it was.
        if(!m_isInitialized)
        {
            Report.trace("jps", "Provider not initialized. Returning.", null);
            return;
        }

        if(userData == null)
        {
            Report.trace("jps", "UserData object null.  Returning.", null);
            return;
        }

        String user = userData.m_name;

        // check anonymous logins
        if(user.equals("anonymous"))
        {
            Report.trace("jps", "Anonymous user.  Returning.", null);
            return;
        }

        boolean authenticateUser = false;
        // If inBinder is null, we cannot authenticate.
        if(inBinder != null)
        {
            // Authentication happens only when the binder asks for it; otherwise the user is only
            // looked up, so callers without a binder never trigger a password check.
            authenticateUser = StringUtils.convertToBool(inBinder.getLocal("authenticateUser"), false); 
        }
        boolean hasAuthenticatedUser = false;

        Report.trace("jps", "authenticateUser: " + authenticateUser, null);

        boolean loadExtendedInfo = false;
        // Load extended info for expired users or users that do not have it yet
        if(userData.m_isExpired || !StringUtils
            .convertToBool(userData.getProperty("hasExtendedInfo"), false))
        {
            Report.trace("jps", "User is new to this provider.", null);
            loadExtendedInfo = true;
        }

        // The organization path is set to the plain login name before any lookup, so it is written
        // even when the lookup then fails.
        userData.setProperty("dUserOrgPath", user);
        if(inBinder != null)
        {
            inBinder.putLocal("dUserOrgPath", user);
        }

        User userObj = null;

        try
        {
            IdentityDirectory ids = m_idStore.getIdentityStore();
            UserManager userMgr = ids.getUserManager();

            if(authenticateUser)
            {
                try
                {
                    String pswrd = null;
                    if(inBinder != null)
                    {
                        Report.trace("jps", "Using password from inBinder.", null);
                        // A password in the binder takes precedence over the one stored in the
                        // user data.
                        pswrd = inBinder.getLocal("userPassword");
                    }

                    if(pswrd == null)
                    {
                        Report.trace("jps", "Using password from userData.", null);
                        pswrd = userData.getProperty("dPassword");
                    }

                    ReadOptions readOptions = new ReadOptions();
                    // A successful authentication also returns the user object, so the loaders
                    // below can reuse it rather than search again.
                    userObj = userMgr.authenticateUser(user, pswrd.toCharArray(), readOptions);
                    hasAuthenticatedUser = true;
                }
                catch(AuthenticationException ae)
                {
                    Report.trace("jps", "Error authenticating user.", ae);
                    IdcMessage error = new IdcMessage(ae, "csLdapUnableToAuthenticateUserMsg");
                    // Both inner handlers throw ServiceExceptions, but the enclosing catch also
                    // catches them, so a caller always sees the generic authentication failure
                    // with code -21 and the inner exception as its cause.
                    throw new ServiceException(ae, -21, error);
                }
                catch(Exception e)
                {
                    Report.trace("jps", "Error authenticating user.", e);
                    IdcMessage error = new IdcMessage(e, "csLdapUnableToAuthenticateUserMsg");
                    throw new ServiceException(e, error);
                }
            }
            else
            {
                // Any exception from the search, including a missing user, reaches the outer catch
                // and becomes a user-not-found error with code -16.
                userObj = searchForUser(userData.m_name);
            }
        }
        catch(Exception e)
        {
            if(authenticateUser)
            {
                // Password check failed
                throw new ServiceException(-21,
                    LocaleUtils.encodeMessage("csJpsErrorAttemptingtToAuthenticateUser", null), e);                
            }
            else
            {
                // User not found error.
                Report.trace("jps", "User " + user + " not found. Returning.", e);
                throw new ServiceException(-16,
                    LocaleUtils.encodeMessage("csJpsUserNotFound", null, user), e);
            }
        }
        finally
        {
            // Runs on success and failure alike, so the binder always says whether the password
            // check passed and the provider state always gets a fresh activity timestamp.
            if(authenticateUser && inBinder != null)
            {
                inBinder.putLocal("hasAuthenticatedUser", String.valueOf(hasAuthenticatedUser));
            }
            Properties provState = m_provider.getProviderState();
            provState.put("LastActivityTs", String.valueOf(System.currentTimeMillis()));
        }


        // Load Extended Info if necessary, or requested
        if(loadExtendedInfo || isLoadAttributes)
        {
            try
            {
                loadExtendedInfo(userObj, userData, inBinder);
                userData.setProperty("hasExtendedInfo", "true");
            }
            catch(ServiceException e)
            {
                Report.trace("jps", "Unable to load extended info for " + user + ".", e);
                // ServiceExceptions keep their own message; any other failure is wrapped in a
                // generic extended-info error.
                throw e;
            }
            catch(Exception e)
            {
                throw new ServiceException("csJpsErrorLoadingExtendedInfo", e);
            }
        }

        // Load Security Info
        if(isLoadAttributes)
        {
            Report.trace("jps", "Loading Attributes for user " + user, null);
            // userObj may still be null here only if no lookup ran, in which case loadSecurityInfo
            // searches for the user itself.
            loadSecurityInfo(userObj, userData, inBinder);

            if(inBinder != null)
            {
                inBinder.putLocal("hasSecurityInfo", "1");
            }
            // Both markers are set after roles and accounts are stored, so a failure in
            // loadSecurityInfo leaves them unset.
            userData.m_hasAttributesLoaded = true;
            userData.setProperty("lastLoadedTs", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * This method does all the work of retrieving the basic name info and
     * setting it into userData object/inBinder
     */
    public void loadExtendedInfo(User userObj, UserData userData, DataBinder inBinder)
        throws ServiceException, Exception
    {
        // Callers may pass null to force a fresh search by the user's login name.
        if(userObj == null)
        {
            userObj = searchForUser(userData.m_name);
        }
        if(userObj == null)
        {
            throw new ServiceException("csJpsCouldNotFindUser");
        }

        // Falls back from the name attribute to the canonical name and then the plain name; the
        // result is used only for tracing.
        String userName = userObj.getAttributeValue("name");
        if(userName == null)
        {
            userName = userObj.getCanonicalName();
        }
        if(userName == null)
        {
            userName = userObj.getName();
        }

        Report.trace("jps", "Loading extended info for " + userName, null);

        String extendedInfoStr = null;
        DataBinder userBinder = null;
        // The extended info travels inside the caller's binder as one serialized string; it is
        // unpacked into a separate binder so only mapped fields are added and the string can be
        // rebuilt below. Without a caller binder, userBinder stays null and attributes go only to
        // the user data.
        if(inBinder != null)
        {
            extendedInfoStr = inBinder.getLocal("userExtendedInfo");
            userBinder = new DataBinder();
            UserUtils.unpackageExtendedInfo(extendedInfoStr, userBinder);
        }

        DataBinder providerData = m_provider.getProviderData();
        boolean usePrefLang = DataBinderUtils.getLocalBoolean(providerData, "UsePreferredLanguageAttribute", true);
        // With ClearMissingAttributes on, a mapped attribute the user lacks blanks the target
        // field rather than leaving its old value.
        boolean clearMissing = DataBinderUtils.getLocalBoolean(providerData, "ClearMissingAttributes", false);
        boolean allowMultiValuedAttrs = DataBinderUtils.getLocalBoolean(providerData, "AllowMultiValuedAttributes", true);

        IdcLocale systemLocale = LocaleResources.getSystemLocale();

        // Check for user locale.  We only change the userLocale if there isn't a user
        // setting associated with the current lang id.
        String langID = userObj.getAttributeValue("preferredlanguage");

        // The preferred-language attribute is used only when the setting allows it, the value is
        // non-empty and it normalizes to a locale the server knows; otherwise the system locale is
        // kept.
        if(usePrefLang && langID != null && !langID.isEmpty())
        {
            Report.trace("jps", "Checking locale :" + langID, null);
            langID = LocaleUtils.normalizeId(langID);

            IdcLocale userLocale = LocaleResources.getLocale(langID);
            if(userLocale != null)
            {
                DataResultSet drset = SharedObjects.getTable("UserMetaDefinition");
                try
                {
                    String overrideBitStr = ResultSetUtils.findValue(drset, "umdName",
                        "dUserLocale", "umdOverrideBitFlag");
                    int overrideBit = NumberUtils.parseInteger(overrideBitStr, 0);
                    int userOverrideBits = NumberUtils.parseInteger(userData.getProperty("dUserSourceFlags"), 0);

                    // If user did not set the override bit, update the user locale
                    // from the principal
                    if((overrideBit & userOverrideBits) == 0)
                    {
                        systemLocale = userLocale;
                    }
                }
                catch(DataException d)
                {
                    throw new ServiceException(LocaleUtils.encodeMessage("syColumnDoesNotExist", null,
                        "umdName"));
                }
            }
            else
            {
                Report.trace("jps", "Locale not found for language ID: '" + langID + "'.", null);
            }
        }

        if(userBinder != null)
        {
            // The chosen locale, system or preferred, is always written when a binder exists, so
            // the stored extended info always carries a dUserLocale value.
            userBinder.putLocal("dUserLocale", systemLocale.m_name);
        }

        // Map Attributes
        String attrMap = providerData.getLocal("AttributeMap");
        if(attrMap == null || attrMap.length() == 0)
        {
            // Each entry has the form sourceAttribute:targetField and entries are separated by
            // semicolons, with ^ as the escape character for the parse below.
            attrMap = "BUSINESS_EMAIL:dEmail;DISPLAY_NAME:dFullName;EMPLOYEE_TYPE:dUserType";
        }

        Report.trace("jps", "Mapping attributes using map: '" + attrMap + "'", null);

        Vector attrsV = StringUtils.parseArray(attrMap, ';', '^');

        for(int i = 0; i < attrsV.size(); i++)
        {
            List attrVals = null;
            String attrVal = null;

            String lookup = (String)attrsV.elementAt(i);
            int index = lookup.indexOf(":");
            // Entries without a colon are skipped silently; only the first colon splits source
            // from target, and both sides are trimmed.
            if(index >= 0)
            {
                String target = lookup.substring(index + 1).trim();
                lookup = lookup.substring(0, index).trim();
                Report.trace("jps", "Looking for : '" + lookup + "'", null);

                Attribute attr = userObj.getAttribute(lookup);
                if (attr != null)
                {
                    Report.trace("jps", "Getting values", null);
                    attrVals = attr.getStringValues();
                }

                // Support multiple values
                if (attrVals != null)
                {
                    // Multiple values are joined with commas when allowed, for example values a
                    // and b give "a,b"; otherwise only the first value is kept.
                    for (int j=0; j<attrVals.size(); j++)
                    {
                        String newAttrVal = (String) attrVals.get(j);
                        if (attrVal == null)
                        {
                            attrVal = newAttrVal;
                        }
                        else if (allowMultiValuedAttrs)
                        {
                            // FIXME: Probably need to translate commas to encoded vals?
                            attrVal = attrVal + "," + newAttrVal;
                        }
                    }
                    Report.trace("jps", "Found value: '" + attrVal + "'", null);

                    // The limit comes from an environment entry named after the target field, for
                    // example dEmail:maxLength; -1 means no limit.
                    int maxLength = SharedObjects.getEnvironmentInt(
                        target + ":maxLength", -1);

                    if(maxLength >= 0 && attrVal != null && attrVal.length() > maxLength)
                    {
                        // Attr value has been constrained to maxLength. Log an error
                        // and skip.
                        String warningMsg = LocaleUtils.encodeMessage(
                            "wwLdapAttributeTooLargeMsg", null,
                            attrVal, target, maxLength + "");
                        SystemUtils.warn(null, warningMsg);
                        Report.trace("jps", LocaleResources.localizeMessage(
                            warningMsg, null), null);
                        // An over-long value is skipped entirely, so the target keeps whatever
                        // value it had before and clearMissing does not apply.
                        continue;
                    }
                }
                else if(clearMissing)
                {
                    // Attribute was requested but not found. Since clearMissing is set to true,
                    // we need to empty Idc attribute target.
                    attrVal = "";
                }

                if(attrVal != null)
                {
                    Report.trace("jps", "Setting: '" + target + "' = '" + attrVal + "'", null);
                    // userBinder is non-null exactly when inBinder is, so this check also guards
                    // the userBinder call.
                    if(inBinder != null)
                    {
                        // we only want idc attribs in inbinder
                        // this way we can ignore the rest
                        userBinder.putLocal(target, attrVal);
                    }
                    if(userData != null)
                    {
                        userData.setProperty(target, attrVal);
                    }
                }
            }
        }

        // The updated fields are serialized back into the caller's binder; if writing fails,
        // extendedInfoStr still holds the string read earlier and the original info is written
        // back unchanged.
        if(inBinder != null)
        {
            try
            {
                StringWriter sw = new StringWriter();
                userBinder.send(sw);
                extendedInfoStr = sw.toString();
            }
            catch(IOException ignore)
            {
                if(Report.m_verbose)
                {
                    Report.trace("system", "Error saving binder", ignore);
                }
            }

            inBinder.putLocal("userExtendedInfo", extendedInfoStr);
        }
    }

    /**
     * Collects role and account names from the user's group memberships, adds built-in admin
     * grants and configured defaults, and stores both lists on the user data.
     */
    public void loadSecurityInfo(User userObj, UserData userData, DataBinder inBinder)
        throws ServiceException
    {
        boolean isSysManager = false;
        boolean isAdmin = false;
        // When on, sysmanager and admin group membership also grant the admin role set;
        // Administrators grants both regardless.
        boolean grantAdditionalAdmin =
            SharedObjects.getEnvValueAsBoolean("GrantAdditionalPrivilegesToSysmanagerAdmin", true);

        String userName = null;

        DataBinder providerData = m_provider.getProviderData();

        IdcVector roles = new IdcVector();
        IdcVector accts = new IdcVector();

        try
        {
            if(userObj == null)
            {
                userObj = searchForUser(userData.m_name);
            }
            if(userObj == null)
            {
                throw new ServiceException("csJpsCouldNotFindUser");
            }

            userName = userObj.getAttributeValue("name");
            if(userName == null)
            {
                userName = userObj.getCanonicalName();
            }
            if(userName == null)
            {
                userName = userObj.getName();
            }

            Report.trace("jps", "Loading security information for " + userName, null);

            String acctPrefix = providerData.getLocal("JpsAcctPrefix");
            if(acctPrefix == null || acctPrefix.length() == 0)
            {
                // In unfiltered mode, a group whose name starts with this prefix is treated as an
                // account, and the prefix is then stripped from its name.
                acctPrefix = "@";
            }

            String acctPrivDelim = providerData.getLocal("AcctPermDelim");
            boolean useNestedGroups = providerData.getLocal("UseNestedGroups") != null
                ? m_useNestedGroups : SharedObjects.getEnvValueAsBoolean("UseNestedGroups", true);

            Report.trace("jps", "UseNestedGroups " + (useNestedGroups ? "true" : "false"), null);

            SearchOptions searchOptions = new SearchOptions();
            ResultSet<Group> groupRS = null;
            // The nested-groups setting only chooses which scope argument is passed to the
            // membership query.
            if(useNestedGroups)
            {
                groupRS = userObj.getMemberOfGroups(0,
                    null, searchOptions);
            }
            else
            {
                groupRS = userObj.getMemberOfGroups(1,
                    null, searchOptions);
            }

            Report.trace("jps", "UseFullGroupName " + (m_useFullGroupNameGlobal ? "true" : "false"), null);
            Report.trace("jps", "UseGroupFilter " + (m_filterGroups ? "true" : "false"), null);

            if (groupRS != null)
            {
                try
                {
                    Report.trace("jps", "Checking RoleManager.", null);

                    Group group = null;
                    while(groupRS.hasMore())
                    {
                        boolean isRole = true;
                        boolean isValid = false;
                        boolean useFullGroupNameForPrefix = false;

                        Report.trace("jps", "Found roles.", null);

                        group = groupRS.getNext();

                        String name = group.getName();
                        String groupName = group.getSubjectName();
                        // The first prefix that matches within its allowed depth decides whether
                        // the group is a role or an account and whether its full name is kept;
                        // groups matching no prefix are dropped.
                        if(m_filterGroups)
                        {
                            for(int j = 0; j < m_prefixList.size(); j++ )
                            {
                                LdapGroupPrefix prefix = (LdapGroupPrefix)m_prefixList.elementAt(j);

                                if(prefix.m_value.length() == 0)
                                {
                                    Report.trace("jps", "Group prefix is empty. Skipping", null);
                                    continue;
                                } 
                                
                                // The match is a case-insensitive substring search anywhere in the
                                // subject name, not only at its start.
                                int index = groupName.toLowerCase().indexOf(prefix.m_value.toLowerCase()); 
                                if(index < 0)
                                {
                                    debug(groupName + " does not match prefix " + prefix.m_value);
                                }
                                else
                                {
                                    // check the depth
                                    // need to move up to the first , or .. whatever comes first
                                    debug(groupName + " matches prefix " + prefix.m_value);

                                    // Keeps the text before the prefix minus the one separator
                                    // character and counts its comma-separated parts: for
                                    // cn=g,ou=roles,dc=x with prefix ou=roles the index is 5, the
                                    // kept text is cn=g, and the depth is 0. groupName stays
                                    // shortened, so any later prefix is tried against that shorter
                                    // text.
                                    groupName = groupName.substring(0, Math.max(index - 1, 0));
                                    int depth = StringUtils.parseArray(groupName, ',', '^').size() - 1;

                                    if(depth <= prefix.m_allowedDepth)
                                    {
                                        isValid = true;
                                        useFullGroupNameForPrefix = prefix.m_useFullGroupName;
                                        isRole = prefix.m_type.equals("role");
                                        break;
                                    }
                                    else
                                    {
                                        debug(group + " is nested too deep to be allowed as a group.");
                                        debug("Change the depth value for the prefix \"" + prefix.m_value + "\" to allow this group");
                                    }
                                }
                            }
                        }
                        else
                        {
                            // If not filtering, accts are recognized by the account
                            // prefix ("@" by default).
                            isValid = true;
                            // Matching uses the short group name, while roles keep the subject
                            // name read above; only accounts get their name from the short name,
                            // for example @Sales becomes Sales.
                            if(name.startsWith(acctPrefix))
                            {
                                groupName = name.substring(acctPrefix.length());
                                isRole = false;
                            }
                        }

                        if(isValid)
                        {
                            // Full names are kept only when both the matching prefix and the
                            // global setting ask for them; in unfiltered mode the prefix flag
                            // stays false, so names are always collapsed.
                            boolean useFullName = useFullGroupNameForPrefix & m_useFullGroupNameGlobal;
                            groupName = LdapUserProvider.collapseName(groupName, "/", useFullName);

                            if(isRole)
                            {
                                // Special role names are compared against the short group name,
                                // case-sensitively, while the role added to the list is the
                                // collapsed subject name.
                                if(name.equals("sysmanager"))
                                {
                                    isSysManager = true;
                                    if(grantAdditionalAdmin)
                                    {
                                        isAdmin = true;
                                    }
                                }
                                else if (name.equals("Administrators"))
                                {
                                    isSysManager = true;
                                    isAdmin = true;
                                }
                                else if(name.equals("admin") && grantAdditionalAdmin)
                                {
                                    isAdmin = true;
                                }

                                debug("Add role: " + groupName);
                                roles.addElement(groupName);
                            }
                            else
                            {
                                if(acctPrivDelim != null && acctPrivDelim.length() > 0)
                                {
                                    // With a delimiter configured, any privilege suffix encoded in
                                    // the account name is decoded before the account is stored.
                                    groupName = LdapUserProvider.decodeAccountPrivileges(groupName, acctPrivDelim);
                                }
                                // Convert override chars in the account name based
                                // on the AccountCharMap settings.
                                if(m_doAccountCharMap)
                                {
                                    debug("Doing account character map on: " + groupName);
                                    groupName = groupName.replace(m_AccountCharMapSource, m_AccountCharMapTarget);
                                }

                                debug("Add acct: " + groupName);
                                accts.addElement(groupName);
                            }
                        }
                    }
                }
                finally
                {
                    Report.trace("jps", "Closing search response.", null);
                    // The result set is closed even when processing a group throws.
                    groupRS.close();
                }
            }
        }
        catch(EntityNotFoundException enfe)
        {
            // A missing entity ends the group scan early, but the roles and accounts already
            // collected, plus the admin and default grants below, are still stored.
            Report.trace("jps", "ObjectNotFoundErorr encoutered while looping through code", null);
        }
        catch(Exception e)
        {
            throw new ServiceException("csJpsErrorLoadingSecurityInfo", e);
        }

        if(isAdmin)
        {
            Report.trace("jps", userName + " is an admin.", null);
            // Admins get a fixed set of admin roles and the #all account on top of whatever the
            // groups supplied.
            roles.addElement("admin");
            roles.addElement("refineryadmin");
            roles.addElement("rmaadmin");
            roles.addElement("pcmadmin");
            roles.addElement("ermadmin");
            accts.addElement("#all");
        }
        if(isSysManager)
        {
            Report.trace("jps", userName + " is a sysadmin.", null);
            roles.addElement("sysmanager");
        }

        String defaultNetworkAccounts = providerData.getLocal("DefaultNetworkAccounts");
        if(defaultNetworkAccounts != null && defaultNetworkAccounts.length() != 0)
        {
            Report.trace("jps", "Adding default network account '" + 
                defaultNetworkAccounts + "\" to " + userName, null);

            // Parse array assumes encoding, can't have comma in acct name
            Vector defAccounts = StringUtils.parseArray(defaultNetworkAccounts, ',', '^');
            for(int i = 0; i < defAccounts.size(); i++)
            {
                accts.addElement(defAccounts.elementAt(i));
            }
        }

        String defaultNetworkRoles = providerData.getLocal("DefaultNetworkRoles");
        if(defaultNetworkRoles != null && defaultNetworkRoles.length() != 0)
        {
            Report.trace("jps", "Adding default network role '" + 
                defaultNetworkRoles + "\" to " + userName, null);

            // Parse array assumes encoding, can't have comma in role name
            Vector defRoles = StringUtils.parseArray(defaultNetworkRoles, ',', '^');
            for(int i = 0; i < defRoles.size(); i++)
            {
                roles.addElement(defRoles.elementAt(i));
            }
        }

        // Roles and accounts are stored only after all sources are merged, so a thrown error
        // leaves the user's existing security attributes untouched.
        SecurityUtils.loadExternalSecurityAttributes(userData, "role", roles, null, true);
        SecurityUtils.loadExternalSecurityAttributes(userData, "account", accts, null, true);
    }
    
    public void init(Provider provider) throws DataException
    {
        m_provider = provider;

        String TRACE = "jps";
        // With the jps trace section active, the identity libraries' own debugging is switched on
        // through system properties, and verbose reporting adds full security debugging; these
        // properties affect the whole JVM.
        if(SystemUtils.isActiveTrace(TRACE))
        {
            Report.trace(TRACE, "Setting debug", null);
            System.setProperty("jps.auth.debug", "true");
            System.setProperty("oracle.security.jazn.debug", "true");
            if(Report.m_verbose)
            {
                Report.trace(TRACE, "Setting verbose debug", null);
                System.setProperty("java.security.debug", "all");
                System.setProperty("jps.auth.debug.verbose", "true");
            }
        }

        DataBinder provData = m_provider.getProviderData();

        // Outside an app server, disable JPS StAX parsing unless the provider
        // config enables it
        boolean isHostedInAppServer = true;
        try
        {
            // EnvUtils is reached by reflection; if the isHostedInAppServer method is missing or
            // returns false, the provider behaves as standalone and must find its own config file.
            ClassHelper envUtils = ClassHelperUtils.createClassHelperRef("zendatra.common.EnvUtils");
            if(!ClassHelperUtils.checkMethodExistence(envUtils.m_class, 
                "isHostedInAppServer", null) 
                || !(Boolean)envUtils.invoke("isHostedInAppServer"))
            {
                isHostedInAppServer = false;
                if(!DataBinderUtils.getLocalBoolean(provData, "JpsEnableStax", false))
                {
                    // Turns StAX parsing off JVM-wide for standalone use unless JpsEnableStax is
                    // set in the provider data.
                    System.setProperty("jps.stax.enable", "false");
                }
            }
        }
        catch(ServiceException s)
        {
            Report.trace("jps", "Error checking XML parser", s);
        }

        if(!isHostedInAppServer)
        {
            // The config file is chosen in order: provider data, then the environment, then
            // jps-config.xml in the config directory, then jps-config-jse.xml there, and, if
            // UseSystemJpsConfig is on, the existing JVM property.
            String jpsConfigPath = provData.getAllowMissing("JpsConfigFile");

            if(jpsConfigPath == null || jpsConfigPath.length() == 0)
            {
                jpsConfigPath = SharedObjects.getEnvironmentValue("JpsConfigFile");
            }

            if(jpsConfigPath == null || jpsConfigPath.length() == 0)
            {
                jpsConfigPath = DirectoryLocator.getConfigDirectory() + "jps-config.xml";
            }

            // fall back to the JSE config file
            if(FileUtils.checkFile(jpsConfigPath, 1) != 0)
            {
                jpsConfigPath = DirectoryLocator.getConfigDirectory() + "jps-config-jse.xml";
            }

            // optionally fall back to the system JPS config property
            if(SharedObjects.getEnvValueAsBoolean("UseSystemJpsConfig", false))
            {
                if(FileUtils.checkFile(jpsConfigPath, 1) != 0)
                {
                    jpsConfigPath = System.getProperty("oracle.security.jps.config");
                }
            }

            // With no readable config file, init records an error and returns before the context
            // lookup and group settings, so m_isInitialized stays false and m_prefixList stays
            // null.
            if(FileUtils.checkFile(jpsConfigPath, 1) != 0)
            {
                m_error = new IdcMessage("csJpsCouldNotInitializeProvider");
                return; 
            }

            Report.trace("jps", "JPS Auth Context: " + jpsConfigPath, null);
            // The chosen path is published as a system property, where the context factory below
            // reads it.
            System.setProperty("oracle.security.jps.config", jpsConfigPath);
        }

 
        String authContext = provData.getAllowMissing("JpsContext");
        
        Report.trace("jps", "JPS Auth Context: " + authContext, null);

        try
        {
            JpsContext context = null;
            // An empty JpsContext setting selects the default context; otherwise the named context
            // is requested.
            if(authContext == null || authContext.length() == 0)
            {
                context = JpsContextFactory.getContextFactory().getContext();
            }
            else
            {
                context = JpsContextFactory.getContextFactory().getContext(authContext);
            }
        
            if(context == null)
            {
                Report.trace("jps", "Could not create factory.", null);
                // A null context is not an exception: the provider state is marked as a bad
                // connection, m_idStore stays null, and the provider still counts as initialized.
                Properties provState = provider.getProviderState();
                provState.put("IsBadConnection", "1");
                provState.put("LastConnectionErrorMsg", "!csJpsCouldNotInitializeProvider");
                provState.put("LastConnectionErrorCode", String.valueOf(-1));
            }
            else
            {
                m_idStore = (IdentityStoreService)context.getServiceInstance(IdentityStoreService.class);
            }

            m_isInitialized = true;
        }
        catch(Exception e)
        {
            Report.error("jps", "Could not initialize provider.", e);
            // After an exception, m_isInitialized stays false but the group and character-map
            // settings below are still read.
            m_error = new IdcMessage(e, "csJpsCouldNotInitializeProvider");
        }

        // Initialize other settings: Group Config and caps
        m_useFullGroupNameGlobal = StringUtils.convertToBool(provData.getLocal("UseFullGroupName"), false);
        m_filterGroups = StringUtils.convertToBool(provData.getLocal("UseGroupFilter"), false);
        m_useNestedGroups = StringUtils.convertToBool(provData.getLocal("UseNestedGroups"), true);

        m_prefixList = new IdcVector();
        String prefixStr = provData.getLocal("RolePrefix");
        if(prefixStr == null || prefixStr.length() == 0)
        {
            // Falls back to the older setting name when RolePrefix is empty; the account prefix
            // below does the same.
            prefixStr = provData.getLocal("LdapRolePrefix"); // map from legacy config
        }
        Report.trace("jps", "RolePrefix: " + prefixStr, null);

        Vector prefixList = StringUtils.parseArray(prefixStr, ';', '^');
        for(int i = 0; i < prefixList.size(); i++)
        {
            String prefix = (String)prefixList.elementAt(i);
            if(prefix.length() == 0)
            {
                continue;
            }
            // Each semicolon-separated entry becomes one LdapGroupPrefix of type role; empty
            // entries are skipped.
            LdapGroupPrefix p = new LdapGroupPrefix(prefix, "role");
            m_prefixList.addElement(p);
        }

        prefixStr = provData.getLocal("AcctPrefix");
        if(prefixStr == null || prefixStr.length() == 0)
        {
            prefixStr = provData.getLocal("LdapAccountPrefix"); // map from legacy config
        }
        Report.trace("jps", "AccountPrefix: " + prefixStr, null);

        prefixList = StringUtils.parseArray(prefixStr, ';', '^');
        for(int i = 0; i < prefixList.size(); i++)
        {
            String prefix = (String)prefixList.elementAt(i);
            if(prefix.length() == 0)
            {
                continue;
            }
            LdapGroupPrefix p = new LdapGroupPrefix(prefix, "account");
            m_prefixList.addElement(p);
        }

        // The provider setting wins only when true; otherwise the environment setting can still
        // switch the mapping on.
        m_doAccountCharMap = DataBinderUtils.getBoolean(provData, "DoAccountCharMap", false);
        if(!m_doAccountCharMap)
        {
            m_doAccountCharMap = SharedObjects.getEnvValueAsBoolean("DoAccountCharMap", false);
        }
        debug("DoAccountCharMap: " + m_doAccountCharMap);
        if(m_doAccountCharMap)
        {
            String newMapSource = provData.getAllowMissing("AccountCharMapSource");
            if(newMapSource == null || newMapSource.length() == 0)
            {
                newMapSource = SharedObjects.getEnvironmentValue("AccountCharMapSource");
            }
            if(newMapSource != null && newMapSource.length() != 0)
            {
                // A value longer than one character is ignored with a debug message, leaving the
                // default or earlier character in place.
                if(newMapSource.length() != 1)
                {
                    debug("AccountCharMapSource must be 1 character, using default instead. " +
                        "Read: '" + newMapSource + "'");
                }
                else
                {
                    m_AccountCharMapSource = newMapSource.charAt(0);
                }
            }
            debug("AccountCharMapSource: " + m_AccountCharMapSource);

            String newMapTarget = provData.getAllowMissing("AccountCharMapTarget");
            if(newMapTarget == null || newMapTarget.length() == 0)
            {
                newMapTarget = SharedObjects.getEnvironmentValue("AccountCharMapTarget");
            }
            if(newMapTarget != null && newMapTarget.length() != 0)
            {
                if(newMapTarget.length() != 1)
                {
                    debug("AccountCharMapTarget must be 1 character, using default instead. " +
                        "Read: '" + newMapTarget  + "'");
                }
                else
                {
                    m_AccountCharMapTarget = newMapTarget.charAt(0);
                }
            }
            debug("AccountCharMapTarget: " + m_AccountCharMapTarget);
        }
    }

    public void startProvider() throws DataException, ServiceException
    {
    }

    public void stopProvider()
    {
    }

    public String getReportString(String key)
    {
        return null;
    }

    public ProviderConfig createProviderConfig() throws DataException
    {
        // Uses the standard config implementation unless the provider names another ProviderConfig
        // class.
        return (ProviderConfig)m_provider.createClass("ProviderConfig",
            "zendatra.provider.ProviderConfigImpl");
    }

    public void testConnection(DataBinder binder, ExecutionContext ctxt)
            throws DataException, ServiceException
    {
        Report.trace("jps", "Test JPS connection.", null);

        // An error recorded by init is reported before the identity store is checked, so the
        // earliest recorded failure is what the test shows.
        if(m_error != null)
        {
            Report.trace("jps", "Error: " + m_error, null);
            throw new ServiceException(m_error.m_msgEncoded);
        }

        if(m_idStore == null)
        {
            Report.trace("jps", "Error: IdentityStore not configured.", null);
            throw new ServiceException(
                LocaleUtils.encodeMessage("csJpsIdentityStoreNotConfigured", null));
        }
    }

    public void pollConnectionState(DataBinder data, Properties state)
    {
    }

    public void releaseConnection()
    {
    }

    public Provider getProvider()
    {
        return m_provider;
    }

    /**
     * The argument goes to the identity store's user search as is; checkCredentials and both
     * loaders pass the login name.
     */
    public User searchForUser(String userFilter) throws Exception
    {
        Report.trace("jps", "Begin search for user", null);
        Report.trace("jps", "IdStore: " + m_idStore.toString(), null);
        ReadOptions readOps = new ReadOptions();

        IdentityDirectory ids = m_idStore.getIdentityStore();
        UserManager userMgr = ids.getUserManager();
        User userObj = userMgr.searchUser(userFilter, readOps);

        // The found user's name is traced before returning; how a missing user is signalled is
        // left to the identity store.
        Report.trace("jps", "User found is - " + userObj.getName(), null);
        return userObj;
    }
    
    /**
     * Every debug message goes to the jps trace section, the same one the rest of this class
     * writes to.
     */
    public void debug(String msg)
    {
        Report.trace("jps", msg, null);
    }
    
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-information string.
        return "releaseInfo=dev,releaseRevision=$Rev: 152619 $";
    }
}
