/*
 * Maps the imaging application's security members (users, groups and application roles) to JPS
 * identity-store and policy-store objects: principals, principal entries, directory users and
 * groups, and subjects. A lazily created singleton caches the identity store service and a flag
 * saying whether code runs inside a JEE container, and reset clears both. Name and GUID lookups
 * all go through findUsers, findRolesByName and findAppRoleEntries, which search the stores and
 * feed the getX/findX members that callers use. Subjects come from the container context or are
 * built from session data, each session member becoming a principal. Library failures are wrapped
 * in ImagingException using the session user's locale.
 */
package oracle.imaging.security.opss;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.Subject;

import oracle.igf.ids.Attribute;
import oracle.igf.ids.CreateOptions;
import oracle.igf.ids.Group;
import oracle.igf.ids.GroupManager;
import oracle.igf.ids.IDSException;
import oracle.igf.ids.IdentityDirectory;
import oracle.igf.ids.ReadOptions;
import oracle.igf.ids.ResultSet;
import oracle.igf.ids.SearchFilter;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;
import oracle.imaging.BaseSecurity;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.ee.JpsPlatformFactory;
import oracle.security.jps.internal.api.util.JpsPrincipalUtil;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.util.SubjectUtil;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

public class IdentityManager {
    /**
     * Compared case-insensitively by isAdminGroup, so a group named "admin", "ADMIN" and so on is
     * never returned by findRolesByName.
     */
    public static final String UCM_ADMIN_GROUP_NAME = "admin";

    protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

    /**
     * Created by getInstance and discarded by reset; both read and write it only while holding the
     * class monitor.
     */
    private static IdentityManager instance;

    /**
     * Filled on the first getIdStoreService call; null means it has not been looked up yet, or
     * that reset cleared it.
     */
    protected IdentityStoreService _idStoreService;
    /**
     * A Boolean rather than a boolean so that null can mean "not determined yet"; inJEEContainer
     * fills it once.
     */
    protected Boolean _inJEEContainer;

    protected IdentityManager() {
    }

    /**
     * Creates the instance on first use; after reset the next call builds a fresh instance whose
     * caches are empty.
     */
    public static IdentityManager getInstance() {
        synchronized (IdentityManager.class) {
            if (instance == null) {
                instance = new IdentityManager();
            }
            return instance;
        }
    }

    /**
     * The cached fields are nulled on the old instance too, so code still holding that reference
     * looks up the store service and container flag again on its next use.
     */
    public static void reset() {
        synchronized (IdentityManager.class) {
            if (instance != null) {
                instance._idStoreService = null;
                instance._inJEEContainer = null;
                instance = null;
            }
        }
    }

    /**
     * False whenever there is no session; getSessionData is called only after hasSession returns
     * true.
     */
    public static boolean currentUserIsAgent() {
        return (SessionContext.hasSession() && SessionContext.getSessionData().isAgent());
    }

    /**
     * The answer is the administrator flag of the APPLICATIONS area permissions returned by a new
     * SystemManager.
     */
    public static boolean currentUserIsAdmin() throws ImagingException {
        return new SystemManager().getPermissions(SystemSecurity.SystemArea.APPLICATIONS).getAdministrator();
    }

    /**
     * Goes through getIdStoreService, so the first call may trigger the JPS service lookup before
     * the refresh.
     */
    public void refresh() throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "refresh");
        getIdStoreService().refresh();
        logger.exiting(logPoint);
    }

    /**
     * Determines (once) whether the code runs inside a JEE container.
     */
    protected Boolean inJEEContainer() throws ImagingException {
        Boolean inContainer = _inJEEContainer;
        if (inContainer == null) {
            try {
                // The returned factory is discarded; the call only makes sure the platform factory
                // is loaded before the static inJEEContainer query runs.
                JpsPlatformFactory.getPlatformFactory(); // explicitly load the platform factory first
                inContainer = JpsPlatformFactory.inJEEContainer();
                _inJEEContainer = inContainer;
            } catch (JpsException e) {
                // The flag stays null on failure, so a later call tries the detection again.
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
        }

        return inContainer;
    }

    /**
     * Entry and exit are logged only on the lookup path; a cached service is returned without
     * logging, and a failed lookup leaves the cache null so the next call retries.
     */
    public IdentityStoreService getIdStoreService() throws ImagingException {
        IdentityStoreService service = _idStoreService;
        if (service == null) {
            LogPoint logPoint = logger.entering(getClass(), "getIdStoreService");
            try {
                JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
                JpsContext ctx = ctxFactory.getContext();
                service = (IdentityStoreService) ctx.getServiceInstance(IdentityStoreService.class);
                _idStoreService = service;
            } catch (JpsException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            } finally {
                logger.exiting(logPoint);
            }
        }
        return service;
    }

    public GroupManager getGroupManager() throws ImagingException {
        // The directory is fetched from the cached service on every call rather than kept; the log
        // label is the same as in getUserManager.
        LogPoint logPoint = logger.entering(getClass(), "getUserMamager");
        try {
            return getIdentityDirectory().getGroupManager();
        } catch (IDSException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    public UserManager getUserManager() throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getUserMamager");
        try {
            return getIdentityDirectory().getUserManager();
        } catch (IDSException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Shared by getGroupManager and getUserManager; a JpsException from the store lookup is
     * wrapped.
     */
    public IdentityDirectory getIdentityDirectory() throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getIdentityDirectory");
        try {
            return getIdStoreService().getIdentityStore();
        } catch (JpsException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * @return the subject associated with the active context
     * @throws ImagingException if any error occurs
     */
    public Subject getCurrentSubject() throws ImagingException {
        // Inside a container the subject comes from the container context; outside one it is built
        // from session data with one principal per session member. The built subject is writable
        // (not read-only) and has empty credential sets. Each member is resolved by getPrincipal,
        // so a user or group missing from the store makes this throw.
        Subject subject = null;
        if (inJEEContainer()) {
            subject = SubjectUtil.getCurrentSubject();
        } else {
            SessionData sessionData = SessionContext.getSessionData();
            Set<Principal> principals = new HashSet<>();
            SecurityMember user = sessionData.getUser();
            // With no session user the subject holds only group principals; equal principals
            // collapse in the HashSet.
            if (user != null)
                principals.add(getPrincipal(sessionData.getUser()));
            for (SecurityMember group : sessionData.getGroups()) {
                principals.add(getPrincipal(group));
            }
            subject = new Subject(false, principals, new HashSet(), new HashSet());
        }
        return subject;
    }

    /**
     * @return a new subject populated according to a specified session data
     * @throws ImagingException if incumbent identity store operations fail
     */
    public Subject createSubject(SessionData sessionData) throws ImagingException {
        Subject subject = new Subject();
        Set<Principal> principals = new HashSet<>();
        SecurityMember user = sessionData.getUser();
        if (user != null)
            principals.add(getPrincipal(sessionData.getUser()));
        // Unlike getCurrentSubject, the container check is ignored: the subject is always built
        // from the given session data, and each member must still exist in the identity store.
        for (SecurityMember group : sessionData.getGroups()) {
            principals.add(getPrincipal(group));
        }
        return new Subject(false, principals, new HashSet(), new HashSet());
    }


    /**
     * Application roles go through verifyApplicationRole, which creates the role when it cannot be
     * read; users and groups are first resolved to a principal and then converted.
     */
    public PrincipalEntry getPrincipalEntry(BaseSecurity baseSecurity) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getPrincipalEntry(Definition.Security)");
        try {
            PrincipalEntry principalEntry = null;
            // if the type is application role then return the principal entry
            if (baseSecurity.getType() == SecurityMember.Type.ROLE) {
                principalEntry = verifyApplicationRole(baseSecurity.getName());
            } else {
                // get the principal information based on the type and name
                Principal principal = getPrincipal(baseSecurity);
                // convert the principal to a principal entry
                principalEntry = getPrincipalEntry(principal);
            }
            return principalEntry;
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * An ApplicationRole principal is turned into a policy-store role entry, which may be created.
     * Any other principal becomes an entry whose type is the principal's fully qualified class
     * name, which is the form getSecurityMemberType later matches against the WebLogic class
     * names.
     */
    public PrincipalEntry getPrincipalEntry(Principal principal) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getPrincipalEntry(Principal)");
        try {
            PrincipalEntry principalEntry = null;
            // get the principal information based on the principal name
            try {
                // manually create the principal entry from the principal object;
                // an ApplicationRole principal is verified/created as an application role instead
                if (principal.getClass().getSimpleName().equals("ApplicationRole")) {
                    principalEntry = verifyApplicationRole(principal.getName());
                } else {
                    principalEntry = InfoFactory.newPrincipalEntry(principal.getClass().getName(), principal.getName());
                }
            } catch (JpsException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            return principalEntry;
        } finally {
            logger.exiting(logPoint);
        }
    }

    public Principal getPrincipal(BaseSecurity baseSecurity) throws ImagingException {
        return getPrincipal(baseSecurity.getType(), baseSecurity.getName());
    }

    public Principal getPrincipal(SecurityMember securityMember) throws ImagingException {
        return getPrincipal(securityMember.getType(), securityMember.getName());
    }

    /**
     * A type that is none of USER, GROUP or ROLE returns null without throwing. ImagingExceptions
     * pass through unchanged; every other Throwable is wrapped.
     */
    public Principal getPrincipal(SecurityMember.Type securityMemberType, String securityMemberName)
            throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getPrincipal(SecurityMember.Type, String, String)");
        Principal principal = null;
        try {
            if (securityMemberType == SecurityMember.Type.USER) {
                // The user is looked up before the container check, so a user missing from the
                // store fails with TCM-06012 even outside a container, where the principal is
                // built from the name alone.
                User user = getUser(securityMemberName);
                if (inJEEContainer()) {
                    principal = JpsPrincipalUtil.getEnterpriseUserPrincipal(user);
                } else {
                    principal = new WLSUserImpl(securityMemberName);
                }
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012", new String[0]);
            } else if (securityMemberType == SecurityMember.Type.GROUP) {
                // Same for groups: getRole must find the group, which also means the "admin" group
                // always fails here because findRolesByName drops it.
                Group role = getRole(securityMemberName);
                if (inJEEContainer()) {
                    principal = JpsPrincipalUtil.getEnterpriseRolePrincipal(role);
                } else {
                    principal = new WLSGroupImpl(securityMemberName);
                }
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06015", new String[0]);
            } else if (securityMemberType == SecurityMember.Type.ROLE) {
                // Use JpsPrincipalUtil.getPrincipal() to construct one based on the AppRoleEntry
                List<AppRoleEntry> appRoleEntries = findAppRoleEntries(securityMemberName);
                // When the name matches several application roles, only the first entry returned
                // by findAppRoleEntries is used; with no match the principal stays null and
                // TCM-06022 is raised.
                if (appRoleEntries.size() > 0)
                    principal = JpsPrincipalUtil.getPrincipal(appRoleEntries.get(0));
                if (principal == null)
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06022",
                            new String[]{securityMemberName});
            }
            return principal;
        } catch (ImagingException e) {
            throw e;
        } catch (Throwable e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * findUserMembers returns members sorted by SecurityMember's natural order, so when several
     * users match, the first in that order is returned.
     */
    public SecurityMember getUserMemberByName(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getUserMemberByName");
        try {
            List<SecurityMember> securityMembers = findUserMembers(name);
            if (securityMembers.size() < 1)
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012", new String[]{name});
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Unlike getUserMemberByName, this returns the first User in search-result order, with no
     * sorting.
     */
    public User getUser(String name) throws ImagingException {
    	LogPoint logPoint = logger.entering(getClass(), "getUser");
    	try {
    		List<User> users = findUsers("name", name);
    		if(users.size() < 1) {
    			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012", new String[]{name});
    		}
    		return users.get(0);
    	} finally {
        	logger.exiting(logPoint);
    	}
    }

    /**
     * The member is built from the user's GUID and its "name" attribute. Every exception is
     * wrapped again, so a TCM-06012 from getUserByGUID arrives as the cause of a new
     * ImagingException.
     */
    public SecurityMember getUserMemberByGUID(String GUID, String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getUserMemberByGUID");
        try {
        	User user = getUserByGUID(GUID, name);
        	return new SecurityMember(user.getGuid(), user.getAttributeValue(
					"name"), SecurityMember.Type.USER);
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }
    
    /**
     * The name is used only to label the not-found message. For example, name "jdoe" with GUID
     * "A1" gives "jdoe(A1)", a null or empty name gives "GUID(A1)", and "jdoe" with a null GUID
     * gives "jdoe(<null>)".
     */
    public User getUserByGUID(String GUID, String name) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "getUserByGUID");
		try {
			List<User> users = findUsers("guid", GUID);
			if (users.size() < 1) {
				String item;
				if (name == null || name.isEmpty())
					item = "GUID(" + GUID + ")";
				else {
					if (GUID == null)
						item = name + "(<null>)";
					else
						item = name + "(" + GUID + ")";
				}
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-06012", new String[] { item });
			}
			return users.get(0);
		} finally {
			logger.exiting(logPoint);
		}
	}
    
    /**
     * The TreeSet removes members that compare equal and sorts the rest before they are copied
     * into the list. Each member carries only the user's "name" attribute and USER type.
     */
    public List<SecurityMember> findUserMembers(String filter) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "findUserMembers");
        try {
            Set<SecurityMember> securityMembers = new TreeSet<>();
            List<User> policyStoreUsers = findUsers("name", filter);
            for (User policyStoreUser : policyStoreUsers) {
                securityMembers.add(new SecurityMember(policyStoreUser.getAttributeValue(
						"name"), SecurityMember.Type.USER));
            }
            return new ArrayList<SecurityMember>(securityMembers);
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

	/**
	 * The profile is the attribute the search matches on. The value "guid" (any case) switches to
	 * a direct GUID read instead of a search. Other profiles use an EQUALS filter with a page size
	 * of 100, and the loop collects every element the result set yields.
	 */
	public List<User> findUsers(String profile, String filter) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "findUsers");
		List<User> users = new ArrayList<User>();
		try {
			UserManager userManager = getUserManager();
			if ("guid".equalsIgnoreCase(profile)) { // for guid search, find the explicit entry
				ReadOptions readOpts = new ReadOptions();
				User user = userManager.searchUserByGuid(filter, readOpts);
				// Whatever searchUserByGuid returns is added as is, so this branch always gives a
				// one-element list.
				users.add(user);
			} else {
				// A null or blank filter is widened to the wildcard "*" before the search.
				if (filter == null || filter.trim().length() == 0) // search all if filter is empty
					filter = "*";
				SearchFilter filterObj = new SearchFilter(profile,
						SearchFilter.Operator.EQUALS, filter);
				SearchOptions searchOpts = new SearchOptions();

				searchOpts.setPageSize(100);
				ResultSet<User> result = userManager.searchUsers(filterObj,
						searchOpts);

				while (result.hasMore()) {
					User user = result.getNext();
					users.add(user);
				}
			}
			return users;
		} catch (ImagingException e) {
			throw e;
		} catch (Throwable e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {
			logger.exiting(logPoint);
		}
	}

    /**
     * Picks the first group in SecurityMember order. Because findRolesByName skips the admin group
     * and may add "authenticated", those two names behave differently from other groups.
     */
    public SecurityMember getGroupMemberByName(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getGroupMemberByName");
        try {
            List<SecurityMember> securityMembers = findGroupMembers(name);
            if (securityMembers.size() < 1)
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06015", new String[]{name});
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Same pattern for application roles: the first member in sorted order, or TCM-06022 when
     * nothing matches.
     */
    public SecurityMember getAppRoleMemberByName(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getAppRoleMemberByName");
        try {
            List<SecurityMember> securityMembers = findAppRoleMembers(name);
            if (securityMembers.size() < 1)
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06022", new String[]{name});
            return securityMembers.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Both the WebLogic principal class names and the JPS principal type strings are accepted for
     * users and groups; application roles only have the JPS form. A null or unrecognised type
     * raises TCM-06019 with the entry name and the type, or "null".
     */
    public SecurityMember.Type getSecurityMemberType(PrincipalEntry principalEntry) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getSecurityMemberType");
        String principalType = principalEntry.getType();
        SecurityMember.Type type = null;
        if (principalType == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06019",
                    new String[]{principalEntry.getName(), "null"});
        }
        // SecurityMember.Type.GROUP is from Group Manager
        if (principalType.equals("weblogic.security.principal.WLSGroupImpl") ||
                principalType.equals(JpsPrincipalType.JPS_ENTERPRISE_ROLE.toString())) {
            type = SecurityMember.Type.GROUP;
        }
        // SecurityMember.Type.USER is from User Manager
        else if (principalType.equals("weblogic.security.principal.WLSUserImpl") ||
                principalType.equals(JpsPrincipalType.JPS_USER.toString())) {
            type = SecurityMember.Type.USER;
        }
        // SecurityMember.Type.ROLE is from App Policy App Role Manager
        else if (principalType.equals(JpsPrincipalType.JPS_APPLICATION_ROLE.toString())) {
            type = SecurityMember.Type.ROLE;
        } else {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06019",
                    new String[]{principalEntry.getName(), principalType});
        }
        logger.exiting(logPoint);
        return type;
    }

    /**
     * Returns the first group in search order from findRolesByName. getRole("admin") therefore
     * always fails with TCM-06015, and getRole("authenticated") may create that group in the
     * store.
     */
    public Group getRole(String name) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "getRole");
        try {
            List<Group> policyRoles = findRolesByName(name);
            if (policyRoles.size() < 1)
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06015", new String[]{name});
            return policyRoles.get(0);
        } finally {
            logger.exiting(logPoint);
        }
    }

    /**
     * Members carry the group's name and GROUP type; the TreeSet dedups and sorts them, and any
     * failure is wrapped.
     */
    public List<SecurityMember> findGroupMembers(String groupName) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "findGroupMembers");
        try {
            Set<SecurityMember> securityMembers = new TreeSet<>();
            List<Group> policyRoles = findRolesByName(groupName);
            for (Group policyStoreRole : policyRoles) {
                securityMembers.add(new SecurityMember(policyStoreRole.getName(), SecurityMember.Type.GROUP));
            }

            return new ArrayList<SecurityMember>(securityMembers);
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }

	/**
	 * There is no catch block, so an ImagingException from findAppRoleEntries reaches the caller
	 * unchanged; the TreeSet sorts and dedups the roles by name.
	 */
	public List<SecurityMember> findAppRoleMembers(String filter) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "findAppRoleMembers");
		try {
			List<AppRoleEntry> appRoleEntries = findAppRoleEntries(filter);
			Set<SecurityMember> securityMembers = new TreeSet();
			for (AppRoleEntry appRoleEntry : appRoleEntries) {
				securityMembers.add(new SecurityMember(appRoleEntry.getName(), SecurityMember.Type.ROLE));
			}
			return new ArrayList(securityMembers);
		} finally {
			logger.exiting(logPoint);
		}
	}

	/**
	 * Searches groups by name, drops the admin group and makes sure an "authenticated" group is
	 * offered whenever the filter could match that name. It does this by creating the group in the
	 * store if the search did not return it.
	 */
	public List<Group> findRolesByName(String filter) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "findRoles");
		try {
			List<Group> roles = new ArrayList<Group>();
			final GroupManager groupManager = getGroupManager();
			if (filter == null || filter.trim().length() == 0) {
				filter = "*";
			}
			// Becomes true once a returned group's name equals "authenticated" in any case; only
			// then is the creation step skipped.
			boolean authenticatedRole = false;
			SearchFilter filterObj = new SearchFilter("name", SearchFilter.Operator.EQUALS,
					filter);
			SearchOptions searchOpts = new SearchOptions();
			searchOpts.setPageSize(100);
			ResultSet<Group> result = groupManager.searchGroups(filterObj, searchOpts);

			// A null result set is treated as no matches, but the "authenticated" check below
			// still runs.
			if (result != null)
				while (result.hasMore()) {
					Group role = result.getNext();

					// Skipped before the "authenticated" check, so the admin group never appears
					// in the result.
					if (isAdminGroup(role.getName()))
						continue;
					roles.add(role);

					if (role.getName().equalsIgnoreCase("authenticated"))
						authenticatedRole = true;
				}
			// make sure the "authenticated" group is offered when the filter matches it
			if (!authenticatedRole) {
				// By this point an empty filter has already become "*", which goes through the
				// pattern branch below.
				boolean addAuthenticatedGroup = false;
				if ((filter == null) || (filter.isEmpty()) || (filter.equalsIgnoreCase("authenticated")))
					addAuthenticatedGroup = true;
				else {
					// The filter is turned into a regular expression: each "*" becomes "(.*)" and
					// the text is lowercased. For example "Auth*" becomes "auth(.*)", which
					// matches "authenticated", while "adm*" does not. Other regex metacharacters
					// in the filter keep their regex meaning, and "*" alone becomes "(.*)", which
					// matches.
					filter = filter.replace("*", "(.*)").toLowerCase();
					try {
						addAuthenticatedGroup = "authenticated".matches(filter);
					} catch (PatternSyntaxException e) {
						// a filter that is not a valid pattern does not match "authenticated"
						addAuthenticatedGroup = false;
					}
				}
				if (addAuthenticatedGroup) {
					List<Attribute> attrs = new ArrayList<Attribute>();
					attrs.add(new Attribute("name", "authenticated"));
					CreateOptions createOpts = new CreateOptions();
					// The group is created in the store and then read back through a fresh group
					// manager, so the list holds a Group object like the searched ones.
					Principal group = getGroupManager().createGroup(attrs, createOpts);
					ReadOptions readOpts = new ReadOptions();
					roles.add(getGroupManager().getGroup(group, readOpts));
				}
			}

			return roles;
		} catch (ImagingException e) {
			throw e;
		} catch (Throwable e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {
			logger.exiting(logPoint);
		}
	}

	/**
	 * A null or empty name becomes "*". The search runs against the application policy's role
	 * manager, and a null result becomes an empty list so callers can test size().
	 */
	public List<AppRoleEntry> findAppRoleEntries(String appRoleName) throws ImagingException {
		LogPoint logPoint = logger.entering(getClass(), "findAppRoleEntries");
		try {
			if (appRoleName == null || appRoleName.isEmpty()) {
				appRoleName = "*";
			}
			// The filter is logged at fine level before the policy-store search.
			logger.fine("$$$$Calling SearchAppRoles with filter " + appRoleName);
			List<AppRoleEntry> appRoleEntries = PolicyManager.getInstance()
					.searchAppRoles(PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), appRoleName);

			if (appRoleEntries == null) {
				appRoleEntries = new ArrayList<AppRoleEntry>();
			}
			return appRoleEntries;
		} catch (ImagingException e) {
			// An ImagingException from the policy manager is wrapped again rather than rethrown
			// unchanged.
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} finally {
			logger.exiting(logPoint);
		}
	}

    /**
     * Case-insensitive comparison against UCM_ADMIN_GROUP_NAME.
     */
    protected boolean isAdminGroup(String groupName) {
        return groupName.equalsIgnoreCase(UCM_ADMIN_GROUP_NAME);
    }

    
    /**
     * Gets the application role, or creates it: any ImagingException from the read, not only a
     * missing role, leads to a create attempt. A failure during creation is wrapped with the
     * session locale.
     */
    public PrincipalEntry verifyApplicationRole(String appRoleName) throws ImagingException {
        LogPoint logPoint = logger.entering(getClass(), "verifyApplicationRole");
        try {
            PrincipalEntry principalEntry = null;

            // check if the application role exist
            try {
                // there is an application role then return the application role
                principalEntry = PolicyManager.getInstance().getAppRole(
                        PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), appRoleName);
            } catch (ImagingException e) {
                // if there is any exception then create a new application role assume
                // that the application role does not exist
                principalEntry = PolicyManager.getInstance().createAppRole(
                        PolicyManager.getInstance().getAppPolicy().getAppRoleManager(), appRoleName);
            }
            return principalEntry;
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            logger.exiting(logPoint);
        }
    }
}
