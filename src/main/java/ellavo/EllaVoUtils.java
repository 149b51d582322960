/*
 * Builds the set of extended attributes (accounts and roles, each with a privilege value) held by
 * a UserData, taking them from three sources in a fixed order. The sources are per-user rows from
 * the extended attribute table, default attributes stored as comma-separated triplets in the
 * property table, and role mappings that grant further attributes when the user holds a given
 * role. Defaults and role maps sit in static caches that are rebuilt after a configurable timeout,
 * or when the clean methods reset them. The fully built anonymous user is cached once. Nothing
 * here locks the static state, so callers must serialize access.
 */
package ellavo;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.UserStorage;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.shared.UserUtils;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EllaVoUtils
{
    /**
     * Milliseconds of the last default-attribute load; -1 together with a null list forces a
     * reload on the next call.
     */
    public static long m_lastDefaultAttribsCacheTime = -1L;
    /**
     * Parsed defaults handed to unnamed or "anonymous" users; they omit every row whose key starts
     * with SECURE_DEFAULT_KEY.
     */
    private static List<UserAttribInfo> m_cachedDefaultAttribs = null;
    /**
     * Parsed defaults for named users: every stored default row plus the logged-in list from
     * DefaultLoggedInAttributesList or DEFAULT_ATTRIB_LIST.
     */
    private static List<UserAttribInfo> m_cachedSecureDefaultAttribs = null;

    public static long m_lastMappedRolesCacheTime = -1L;
    /**
     * Keys are role names with ROLE_MAP_PREFIX removed; each list holds at most one entry per type
     * and name pair, compared ignoring case.
     */
    private static Map<String, List<UserAttribInfo>> m_roleMap = null;        // maps role->mapping attribs

    /**
     * Built on the first request and cleared by both clean methods, so the next request rebuilds
     * it from the refreshed caches.
     */
    private static UserData m_anonymousUser = null;

    /**
     * Mapping rows carry this prefix in their dUserName column; getRoleMap strips it to get the
     * role the mapping belongs to.
     */
    public static final String ROLE_MAP_PREFIX = ":rolemap:";
    public static final String DEFAULT_KEY = "userattributes";
    public static final String SECURE_DEFAULT_KEY = "userattributes-secure";
    /**
     * One triplet, parsed as type "role", name "authenticated", privilege 15; used when
     * DefaultLoggedInAttributesList is unset or empty.
     */
    public static final String DEFAULT_ATTRIB_LIST = "role,authenticated,15";

    /**
     * Bit flags for getDefaultAttributes; F_ALL is tested first, so passing both bits returns the
     * all-users list.
     */
    public static final int F_ALL = 1;
    public static final int F_SECURE = 2;

    /**
     * Loads all extended user attributes.  User attributes include
     * <blockquote>
     * <li> Per-User Attributes: Attributes set per user. </li>
     * <li> Default Attributes: Attributes for all users; users do not need to be logged in to acquire these attributes. </li>
     * <li> Default Secure Attributes: Attributes for all users; users must be logged in to acquire these attributes. </li>
     * <li> Mapped Roles: Attributes that are granted if a user acquires another attribute. </li>
     * </blockquote>
     * The order of the conditions specified herein will affect which attributes are ultimately acquired.
     * @param ws Workspace on which to load attributes.
     * @param userData User data object to add attributes to.
     */
    protected static void loadAllEllaVo(Workspace ws, UserData userData)
        throws DataException, ServiceException
    {
        // order of operations is important
        // Per-user rows load first, so default accounts and the guest role go only to a user
        // without accounts or roles of its own.
        loadUserExtendedAttributes(ws, userData);
        loadDefaultAttributes(ws, userData);
        // Mapping runs last because it looks up every role the user holds at that point, so roles
        // from the defaults (such as guest or authenticated) and from per-user rows can both
        // trigger mappings.
        loadMappedRoles(ws, userData);
    }

    /**
     * Returns the shared anonymous user, building it from model on the first call; model is filled
     * in place. With no cache yet, a model named anything other than empty or "anonymous" yields
     * null and leaves the cache unset. Once the cache exists, model is ignored and the same
     * instance is returned to every caller.
     */
    protected static UserData getOrCreateAnonymousUser(Workspace ws, UserData model)
        throws DataException, ServiceException
    {
        if(m_anonymousUser==null)
        {
            // only an unnamed or "anonymous" user may serve as the model for the cached anonymous user
            if(model.m_name != null && model.m_name.length() > 0 && !model.m_name.equals("anonymous"))
            {
                return null;
            }

            loadAllEllaVo(ws, model);

            // only after adding all our extended attributes may we cache this user
            m_anonymousUser = UserUtils.createUserData();
            // The cache gets its own copy of the attributes, so later changes to model do not
            // reach it.
            m_anonymousUser.copyAttributes(model);
        }
        return m_anonymousUser;
    }

    /**
     * Adds every extended attribute row stored under userData.m_name, passing the privilege as the
     * raw string from the row; a user with no rows gains nothing.
     */
    protected static void loadUserExtendedAttributes(Workspace ws, UserData userData)
        throws DataException, ServiceException
    {
        // (user, type, name, priv)
        DataBinder binder = new DataBinder();
        binder.putLocal("dUserName", userData.m_name);
        ResultSet rset = ws.createResultSet("QuserExtendedAttributeByUser", binder);

        DataResultSet drset = new DataResultSet();
        // The rows are copied into a DataResultSet so they can be walked with first/next and read
        // by column index.
        drset.copy(rset);
        // The returned infos follow the order of the names array, so fis[0], fis[1] and fis[2] are
        // type, name and privilege.
        FieldInfo[] fis = ResultSetUtils.createInfoList(drset,
            new String[]
            {
                "dAttributeType",
                "dAttributeName",
                "dAttributePrivilege"
            },
            true);

        for(drset.first();drset.isRowPresent();drset.next())
        {
            String type = drset.getStringValue(fis[0].m_index);
            String name = drset.getStringValue(fis[1].m_index);
            String priv = drset.getStringValue(fis[2].m_index);

            if(SystemUtils.m_verbose)
            {
                Report.trace("ellavo", "Adding extended attribute for user '"+
                    userData.m_name +"':", null);
                Report.trace("ellavo", 
                    "Attribute: [" + type + ":" + name + "(" + priv + ")]", null);
            }

            userData.addAttribute(type, name, priv);
        }
    }

    /**
     * Returns cached list of default attributes.
     * @param ws Workspace to use if refresh is required.
     * @param flags F_ALL to get the cached default attributes; F_SECURE to get
     *  the secure cached default attributes.
     * @return List of cached attributes.
     */
    protected static List<UserAttribInfo> getDefaultAttributes(Workspace ws, int flags)
        throws DataException, ServiceException
    {
        // load default roles
        long currTime = System.currentTimeMillis();
        // The timeout is configured in seconds and defaults to 600, i.e. 600000 ms; a list loaded
        // at time 0 is reloaded by a call at 600001 ms.
        int cacheTimeout = SharedObjects.getEnvironmentInt("DefaultAttributesCacheTimeoutInSeconds", 600) * 1000;
        if( m_cachedDefaultAttribs == null ||
            (currTime - m_lastDefaultAttribsCacheTime) > cacheTimeout)
        {
            // (key, value)
            DataBinder binder = new DataBinder();
            binder.putLocal("dECPropType", "defaults");
            // Rows under both DEFAULT_KEY and SECURE_DEFAULT_KEY are handled by the loop below,
            // which sorts them by key prefix.
            binder.putLocal("dECPropFullKey", DEFAULT_KEY + "%");
            ResultSet rset = ws.createResultSet("QECpropertyByKey", binder);

            DataResultSet drset = new DataResultSet();
            drset.copy(rset);
            // The field infos come from rset while the values are read from its copy drset,
            // relying on the copy keeping the same column positions.
            FieldInfo[] fis = ResultSetUtils.createInfoList(rset,
                new String[] {"dECPropFullKey", "dECPropValue"}, true);


            StringBuffer all = new StringBuffer();
            StringBuffer secure = new StringBuffer();
            for(drset.first();drset.isRowPresent();drset.next())
            {
                String key = drset.getStringValue(fis[0].m_index);
                String value = drset.getStringValue(fis[1].m_index);

                // Every row goes into the secure list, and only rows outside the secure key also
                // go into the all list. For example, rows userattributes="role,a,1" and
                // userattributes-secure="account,b,15" give all="role,a,1" and
                // secure="role,a,1,account,b,15", to which the logged-in list is then appended.
                appendDefault(secure, value);
                if(!key.startsWith(SECURE_DEFAULT_KEY))
                    appendDefault(all, value);
            }

            // secure attributes
            // defaults to simply "authenticated" role
            String defaultAttribInfo = SharedObjects.getEnvironmentValue("DefaultLoggedInAttributesList");
            if(defaultAttribInfo == null || defaultAttribInfo.length() == 0)
            {
                defaultAttribInfo = DEFAULT_ATTRIB_LIST;
            }
            // The logged-in defaults are added only to the secure list, so unnamed users never
            // receive them.
            appendDefault(secure, defaultAttribInfo);

            // parse it
            // also: note that this method does no locking; ensure there is locking
            // when invoking this code
            m_cachedDefaultAttribs = parseAttribInfo(all.toString());
            m_cachedSecureDefaultAttribs = parseAttribInfo(secure.toString());
            m_lastDefaultAttribsCacheTime = currTime;
            if(SystemUtils.m_verbose)
            {
                Report.trace("ellavo", 
                    "Refreshed default attribute caches.", null);
                Report.trace("ellavo", 
                    "Default attributes for all users: " + m_cachedDefaultAttribs, null);
                Report.trace("ellavo",
                    "Default attributes for only logged-in users: " +
                        m_cachedSecureDefaultAttribs, null);
            }
        }

        // F_SECURE or a zero flag returns the secure list; both results are the shared cached
        // lists, so callers must not modify them.
        if((flags & F_ALL) != 0)
            return m_cachedDefaultAttribs;
        return m_cachedSecureDefaultAttribs;
    }

    /**
     * Joins values with commas so separately stored triplet strings parse as one sequence.
     */
    private static void appendDefault(StringBuffer sb, String value)
    {
        if(sb.length() > 0)
            sb.append(',');
        sb.append(value);
    }

    /**
     * Loads the default attributes for all users.
     */
    protected static void loadDefaultAttributes(Workspace ws, UserData userData)
        throws DataException, ServiceException
    {
        // Only users with a non-empty name other than "anonymous" receive the secure list.
        int flags = F_SECURE;
        if(userData.m_name == null || userData.m_name.length() == 0 ||
                userData.m_name.equals("anonymous"))
        {
            flags = F_ALL;
        }
    
        // get cached default attributes
        List<UserAttribInfo> defaultAttribs = getDefaultAttributes(ws, flags);

        // check for accounts; if none found, add standard default accounts
        Vector accounts = userData.getAttributes("account");
        // When the user has no account attributes at all, SecurityUtils.addDefaultAccounts fills a
        // new vector and those accounts are merged in.
        if(accounts == null)
        {
            accounts = new Vector();
            SecurityUtils.addDefaultAccounts(userData, accounts);
            if(SystemUtils.m_verbose)
            {
                Report.trace("ellavo", 
                    "Adding default accounts to user '"+ userData.m_name +"':", null);
                Report.trace("ellavo", 
                    "Default accounts: " + accounts, null);
            }
            mergeInAttributes(accounts, userData);
        }

        // if no role specified, add "guest" role
        Vector roles = userData.getAttributes("role");
        // The check happens before the defaults are merged, so a user whose only roles would come
        // from the defaults still receives guest.
        if(roles == null)
        {
            if(SystemUtils.m_verbose)
            {
                Report.trace("ellavo", 
                    "Adding default role 'guest' to user '" + userData.m_name + "'.", null);
            }
            userData.addAttribute("role", "guest", "15");
        }

        // now inject defauls attributes
        if(SystemUtils.m_verbose)
        {
            Report.trace("ellavo", 
                "Adding default attributes to user '"+ userData.m_name +"':", null);
            Report.trace("ellavo", 
                "Default attributes: " + defaultAttribs, null);
        }
        // Defaults are merged after the account and guest checks, so they never suppress those
        // fallbacks.
        mergeInAttributes(defaultAttribs, userData);
    }

    protected static String getDefaultAttributeKey(DataBinder binder)
    {
        // Chooses the key under which a default attribute value is stored: the secure key when
        // IsSecureDefaultAttribute is true in the binder, otherwise the plain key.
        boolean isSecure = DataBinderUtils.getBoolean(binder, "IsSecureDefaultAttribute", false);
        return isSecure ? SECURE_DEFAULT_KEY : DEFAULT_KEY;
    }

    /**
     * Clears the attribute cache.
     */
    public static void cleanDefaultAttributeCache()
    {
        // Nulling m_cachedDefaultAttribs is enough to rebuild both lists, because the refresh test
        // checks only that list and the timestamp. The user storage temporary cache's external
        // refresh time is stamped with the current time here, whereas cleanMappedRoleCache sets it
        // to -1.
        m_lastDefaultAttribsCacheTime = -1L;
        m_cachedDefaultAttribs = null;
        m_anonymousUser = null;
        UserStorage.getUserStorageImplementor().m_userTempCache.m_lastExternalRefreshTime =
            System.currentTimeMillis();
    }

    /**
     * Gets the cached role map data.
     * @param ws Workspace to use per refresh.
     * @return a reference to the role map.
     */
    protected static Map<String, List<UserAttribInfo>> getRoleMap(Workspace ws)
        throws DataException, ServiceException
    {
        // refresh role cache if necessary
        long currTime = System.currentTimeMillis();
        // Same pattern as the defaults: the timeout is in seconds, defaults to 600, and the map is
        // rebuilt when it is missing or older than that.
        int cacheTimeout = SharedObjects.getEnvironmentInt("MappedRolesCacheTimeoutInSeconds", 600) * 1000;
        if( m_roleMap == null ||
            (currTime - m_lastMappedRolesCacheTime) > cacheTimeout)
        {
            // maps role name->user attrib
            Map<String, List<UserAttribInfo>> roleMap = new HashMap<String, List<UserAttribInfo>>();

            // acquire all
            // (type, name, priv, user)
            ResultSet rset = ws.createResultSet("QallExtendedAttributeMappedRoles",
                new DataBinder());
            DataResultSet drset = new DataResultSet();
            drset.copy(rset);
            FieldInfo[] fis = ResultSetUtils.createInfoList(drset,
                new String[]
                {
                    "dAttributeType",
                    "dAttributeName",
                    "dAttributePrivilege",
                    "dUserName"
                },
                true);

            // store all
            for(drset.first();drset.isRowPresent();drset.next())
            {
                UserAttribInfo attrib = new UserAttribInfo();
                attrib.m_attribType = drset.getStringValue(fis[0].m_index);
                attrib.m_attribName = drset.getStringValue(fis[1].m_index);
                // A non-numeric privilege throws NumberFormatException out of this method and
                // aborts the rebuild.
                attrib.m_attribPrivilege = Integer.parseInt(drset.getStringValue(fis[2].m_index));
                // For example, ":rolemap:contributor" becomes the key "contributor"; the stored
                // user name must be at least as long as the prefix.
                String roleStr = drset.getStringValue(fis[3].m_index).substring(ROLE_MAP_PREFIX.length());

                List<UserAttribInfo> attribs = roleMap.get(roleStr);
                if(attribs == null)
                {
                    attribs = new ArrayList<UserAttribInfo>();
                    roleMap.put(roleStr, attribs);
                }

                // check if the item to add should be updated to (or added, or "dropped" in favor of)
                // another existing item
                boolean addAttrib = true;
                // Rows with the same type and name, ignoring case, collapse into one entry with
                // the higher privilege; rows (role, x, 3) and (role, X, 7) under one role leave
                // (role, x, 7).
                for(UserAttribInfo existingAttrib : attribs)
                {
                    // the elements are unique...
                    if(existingAttrib.m_attribName.equalsIgnoreCase(attrib.m_attribName) &&
                            existingAttrib.m_attribType.equalsIgnoreCase(attrib.m_attribType))
                    {
                        // keep the higher of the two privileges
                        if(existingAttrib.m_attribPrivilege < attrib.m_attribPrivilege)
                            existingAttrib.m_attribPrivilege = attrib.m_attribPrivilege;
                        addAttrib = false;
                        break;
                    }
                }

                // check add variable: if the item wasn't found, add it
                if(addAttrib)
                    attribs.add(attrib);
            }

            m_roleMap = roleMap;
            m_lastMappedRolesCacheTime = currTime;
            if(SystemUtils.m_verbose)
            {
                Report.trace("ellavo", 
                    "Refreshed role mapping cache.", null);
                Report.trace("ellavo", 
                    "Role maps: " + m_roleMap, null);
            }
        }

        return m_roleMap;
    }

    /**
     * Clears the mapped role cache.
     */
    public static void cleanMappedRoleCache()
    {
        // Forces a rebuild of the role map, drops the cached anonymous user, and sets the user
        // storage temporary cache's external refresh time to -1.
        m_lastMappedRolesCacheTime = -1L;
        m_roleMap = null;
        m_anonymousUser = null;
        UserStorage.getUserStorageImplementor().m_userTempCache.m_lastExternalRefreshTime = -1L;
    }

    /**
     * Loads all attributes that have been mapped to the role names particular
     * attributes of the user object.
     * @param userData User to add role attribs to.
     */
    protected static void loadMappedRoles(Workspace ws, UserData userData)
        throws DataException, ServiceException
    {
        // get a cache of roles
        Map<String, List<UserAttribInfo>> roleMap = getRoleMap(ws);

        // acquire user attribs; check for role attribs
        List<UserAttribInfo> userRoles = userData.getAttributes("role");
        // A user without roles gains nothing, though the role map has already been refreshed by
        // then if it had expired.
        if(userRoles == null)
            return;

        for(int i = 0; i < userRoles.size(); ++i)
        {
            UserAttribInfo userAttrib = userRoles.get(i);

            // The lookup is an exact HashMap match, so the role name must match the mapping key in
            // case as well.
            if(roleMap.containsKey(userAttrib.m_attribName))
            {
                List<UserAttribInfo> attributes = roleMap.get(userAttrib.m_attribName);
                if(SystemUtils.m_verbose)
                {
                    Report.trace("ellavo", 
                        "Adding attributes to user '" + userData.m_name
                        + "' via mapped role '" + userAttrib.m_attribName + "':", null);
                    Report.trace("ellavo", 
                        "Mapped from role '" + userAttrib.m_attribName + "': " + attributes, null);
                }
                mergeInAttributes(attributes, userData);
            }
        }
    }

    /**
     * Merges attribute information to our temporary user data object.
     * @param attribs Iterable set of attributes to merge in.
     */
    public static void mergeInAttributes(Iterable<UserAttribInfo> attribs, UserData userData)
    {
        // A null collection is tolerated; each privilege is turned back into its decimal string
        // for addAttribute.
        if(attribs != null)
        {
            for(UserAttribInfo attrib : attribs)
                userData.addAttribute(attrib.m_attribType,
                                      attrib.m_attribName,
                                      "" + attrib.m_attribPrivilege);
        }
    }

    /**
     * Parses attribute information.
     * @param attribInfoStr Comma-separated triplets of type, name and privilege.
     * @return List of parsed attributes.
     * @throws DataException
     */
    protected static List<UserAttribInfo> parseAttribInfo(String attribInfoStr)
        throws DataException
    {
        // parse it
        if(attribInfoStr == null || attribInfoStr.length() == 0)
            return new ArrayList<UserAttribInfo>();

        // The comma-separated sequence must split into a multiple of three items:
        // "role,authenticated,15" gives one attribute, while "role,a" gives two items and throws.
        String[] split = StringUtils.makeStringArrayFromSequence(attribInfoStr);
        if( split.length % 3 != 0)
            throw new DataException("User attribute information must be in triplets.");

        // also: note that this method does no locking; ensure there is locking
        // when invoking this code
        List<UserAttribInfo> attribs = new ArrayList<UserAttribInfo>(split.length / 3);
        for(int i = 0;i < split.length;i += 3)
        {
            UserAttribInfo temp = new UserAttribInfo();
            temp.m_attribType = split[i];

            // Only the exact lowercase types "account" and "role" are accepted; any other type
            // fails the whole string.
            if( !temp.m_attribType.equals("account") &&
                !temp.m_attribType.equals("role"))
            {
                throw new DataException(null,
                    new IdcMessage("csEUAInvalidRole"));
            }

            temp.m_attribName = split[i+1];
            try
            {
                // A non-numeric privilege is wrapped in a DataException carrying the
                // csEUAInvalidPriv message, so parse failures surface only as DataException.
                temp.m_attribPrivilege = Integer.parseInt(split[i + 2]);
            }
            catch(NumberFormatException e)
            {
                throw new DataException(e, new IdcMessage("csEUAInvalidPriv"));
            }
            attribs.add(temp);
        }

        return attribs;
    }

    // To change the version of this component, change the revision tag here.
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a constant descriptor string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 114147 $";
    }
}
