/*
 * Singleton facade over WCC services for user data: finding the current user, searching users for
 * suggestions, and saving profile edits. getCurrentUser either builds a read-only user from the
 * session's idc user name when the ADF context is not authenticated, or runs GET_USER_INFO. If
 * that fails with one specific error it adds the user under an admin context and retries, then
 * optionally attaches extended info and pushes the result into the UserDataImpl cache. query calls
 * either the suggestion service or the type-ahead fallback and merges two result sets into User
 * objects. update sends EDIT_USER_PROFILE and then resets the session so cached user data reloads.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.adf.share.ADFContext;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.UserDataImpl;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.impl.WccSessionImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;

/**
 * Facade responsible for providing access to WCC users.
 */
public class UserManager extends AbstractManager
{
  private static final WccLogger s_Logger = WccLogger.getLogger();
				
  /**
   * Created eagerly and never replaced; the class has no instance fields, so this one shared
   * instance carries no per-user state between calls.
   */
  private static final UserManager s_Instance = new UserManager();
	
	
  /**
   * Private constructor; use getInstance() to obtain the single instance.
   */
  private UserManager()
  {
  }
	
  /**
   * Retrieves the single instance of the UserManager.
   * @return Single instance of UserManager.
   */
  public static final UserManager getInstance()
  {
    return s_Instance;
  }
	
  /**
   * Retrieves the user currently logged into the WCC instance using the specified WCC instance. 
   * @param wccInstance WCC instance to which current user is logged into.
   * @return Current WCC user logged into the specified WCC instance.
   * This will become an anonymous user if user isn't currently authenticated.
   * @throws WccException Exception that occurred while trying to process request.
   * @throws NullPointerException If wccInstance is null.
   */
  public User getCurrentUser(WccInstance wccInstance)
  {
    if (wccInstance == null)
      throw new NullPointerException("wccInstance");
			
    s_Logger.log(Level.FINE, "UserManager#getCurrentUser: ", wccInstance.getName());
    // Both public lookups share the private overload and differ only in the withExtendedInfo flag;
    // here no extended info is attached.
    return getCurrentUser(wccInstance, false);
  }
	
  /**
   * Retrieves the user currently logged into the WCC instance using the specified WCC instance,
   * including extended user information.
   * @param wccInstance WCC instance to which current user is logged into.
   * @return Current WCC user logged into the specified WCC instance. 
   * This will become an anonymous user if user isn't currently authenticated.
   * @throws WccException Exception that occurred while trying to process request.
   * @throws NullPointerException If wccInstance is null.
   */
  public User getCurrentUserForUpdate(WccInstance wccInstance)
  {
    if (wccInstance == null)
      throw new NullPointerException("wccInstance");
			
    s_Logger.log(Level.FINE, "UserManager#getCurrentUserForUpdate: ", wccInstance.getName());
    // Passing true adds the $ExtendedInfo$ property that update() later asserts is present, so a
    // user passed to update should come from this method.
    return getCurrentUser(wccInstance, true);
  }
	
  /**
   * Queries for users.
   * When query is returned, the following properties will be set:
   * 1. users will contain a collection of User state objects properly ordered that will be no longer than query.maxItemCount elements.
   * 2. itemCount will equal users.size().
   * 3. hitCount will be set to null.
   * @param query Query containing the search text, query type, maximum item count and WCC
   * instance names that we want to return.
   * @throws WccException Exception that occurred while trying to process request.
   * @throws NullPointerException If query is null.
   * @throws IllegalArgumentException if query.getItemOffset() != 0.
   */
  public void query(UserQuery query)
  {
    if (query == null)
      throw new NullPointerException("query");

    // Only the first page is supported; any nonzero offset is rejected before a service call is
    // made.
    if (query.getItemOffset() != 0)
      throw new IllegalArgumentException("query must have itemOffset=0");

    // The query's instance names are resolved to a single instance through the inherited
    // getWccInstance.
    WccInstance wccInstance = getWccInstance(query.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    int maxItemCount = query.getMaxItemCount();
    String searchText = query.getSearchText();
    String excludedDName = query.getExcludedDName();
				
    if (s_Logger.isLoggable(Level.FINE))
      s_Logger.log(Level.FINE, "UserManager#query ", wccInstanceName, " ", searchText, " ", maxItemCount, " excludedDName:", excludedDName);
   		
    String dNameContext = "Users.dName";
    String dFullNameContext = "Users.dFullName";
    // Joins to "Users.dName,Users.dFullName"; each context names a separate result set that is
    // later pulled out of the same response binder.
    String contexts = dNameContext + "," + dFullNameContext;		
    InstantSearchResultManager isrm = InstantSearchResultManager.getInstance();
    DataBinder responseBinder = null;
		
    // Add dFullName to the search columns since WCC doesn't automatically match this by default.
    String dFullname = "dFullName";
    // This setting picks the service and the column the full name is read from; it is read again
    // when choosing the first result set, so both reads must agree.
    if(ConfigurationManager.getInstance().isAutoSuggestEnabled(wccInstance)){
    	responseBinder = isrm.executeGetSuggestionsService(wccInstance, searchText, contexts, maxItemCount, null, null);
    	// Suggestion rows carry the matched text in a "term" column, so full names are read from
    	// there instead of dFullName.
    	dFullname = "term";
    }
    // if autosuggest is not enabled, then execute Type ahead with fallback service
     else{
       
       // Fallback type-ahead searches both name columns of the Users data source and sorts by full
       // name, then by name.
       Map<String, String> parameters = new HashMap<String, String>();
       parameters.put("searchColumns", "dName,dFullName");
       parameters.put("sortColumns", "dFullName,dName");
       parameters.put("dataSource", "Users");
       responseBinder = isrm.executeTypeAheadResultsService(wccInstance, searchText, parameters, maxItemCount, null, null);
    }
		
    // Immutable empty list; every path that adds users swaps in an ArrayList first, and this
    // instance is returned wrapped when nothing matches.
    List<User> users = Collections.emptyList();
		
    if (responseBinder != null)
    {
      // First, try to get the matches with dFullName at the start
      Set<String> dNames = Collections.emptySet();
      // The first pass reads the full-name context from suggestions, or the TYPEAHEAD_RESULTS set
      // from the fallback service.
      DataResultSet rs = ConfigurationManager.getInstance().isAutoSuggestEnabled(wccInstance)? isrm.getResultSetForContext(responseBinder, dFullNameContext) : responseBinder.getResultSet("TYPEAHEAD_RESULTS");
      if (rs != null)
      {
        List<DataObject> rows = rs.getRows();
        if (rows.size() > 0)
        {
          users = new ArrayList<User>(rows.size());
          // Records every name added in the first pass so the second pass can skip duplicates.
          dNames = new HashSet<String>();
          for (DataObject row : rows)
          {
            // Rows are assumed to always carry dName; the assert documents that, and the equals
            // call below would throw if it were null.
            String dName = parseRidcString(row.get("dName"), String.class);
            assert dName != null;
            // Skip the user specified by excludedDName.
            if (dName.equals(excludedDName))
              continue;
					
            Map<String, Serializable> properties = new HashMap<String, Serializable>();
            properties.put("dName", dName);
            // dFullname holds either "term" or "dFullName", depending on the branch taken above.
            properties.put("dFullName", parseRidcString(row.get(dFullname), String.class));
						
            User u = new User();
            u.setProperties(wccInstanceName, properties, true);
            users.add(u);
            dNames.add(dName);
          }
        }
      }
						
      // If we didn't have enough results for dFullName, add some from dName.
      if (users.size() < maxItemCount)
      {
        // The second pass reads the dName-context result set from the same response binder to top
        // up the list.
        rs = isrm.getResultSetForContext(responseBinder, dNameContext);
        if (rs != null)
        {
          List<DataObject> rows = rs.getRows();
          if (rows.size() > 0)
          {
            // After an empty first pass, users may still be the immutable empty list or an empty
            // ArrayList, so a fresh list sized to these rows is created.
            if (users.size() == 0)
              users = new ArrayList<User>(rows.size());
								
            for (DataObject row : rows)
            {
              String dName = parseRidcString(row.get("dName"), String.class);
              // Skip user we've already returned or this is the excluded user.
              if (dNames.contains(dName) || dName.equals(excludedDName))
                continue;
									
              Map<String, Serializable> properties = new HashMap<String, Serializable>();
              properties.put("dName", dName);
              putProperty(properties, "dFullName", row, String.class);
									
              User u = new User();
              u.setProperties(wccInstanceName, properties, true);
              users.add(u);
									
              // The cap applies only while topping up: with maxItemCount 5 and 3 users from the
              // first pass, two rows are added, then the loop stops.
              if (users.size() == maxItemCount)
                break;
            }
          }
        }
      }
    }
    // Callers get an unmodifiable view; itemCount always equals the size of that list.
    query.setUsers(UnmodifiableArrayList.wrap(users));
    query.setItemCount(users.size());
    query.setHitCount(null);
		
    s_Logger.log(Level.FINE, "Returning: ", users.size(), " users");
  }
	
  /**
   * Updates the properties of the specified user.
   * @param user Containing properties to update.
   * @throws WccException Exception that occurred while trying to process request.
   * @throws NullPointerException If user is null.
   * @throws IllegalArgumentException If user doesn't have DName property.
   */
  public void update(User user)
  {
    if (user == null)
      throw new NullPointerException("user");

    // The user name is the key sent to the service, so it is checked before any instance lookup or
    // request.
    String dName = user.getDName();
    if (dName == null)
      throw new IllegalArgumentException("User must have DName property");
			
    // The instance is chosen by the name stored on the user, not by the session's default.
    WccInstance wccInstance = getWccInstance(new String[] {user.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "UserManager#update: ", wccInstanceName, " ", dName);

    DataBinder requestBinder = createRequestBinder(wccInstance, "EDIT_USER_PROFILE");
    setRequiredRequestParameter(requestBinder, "dName", dName);
    // Sent as "1" on every edit together with the four profile fields below.
    setRequiredRequestParameter(requestBinder, "copyAll", "1");

    // Set the override flag to 1 for dirty properties that have a value,
    // and for non-dirty properties that are currently overridden.
    String[] dirtyProperties = new String[] { "dFullName", "dEmail", "dUserLocale", "dUserTimeZone" };

    // Extended info supplies the current override flags for properties the caller left unchanged.
    User.ExtendedInfo extendedInfo = user.getExtendedInfo();
    assert extendedInfo != null;
    // Each of the four fields is always sent with its current value, whether or not it was edited.
    for (String property : dirtyProperties)
    {
      String value = (String)user.getProperties().get(property);
      setRequiredRequestParameter(requestBinder, property, value);

      boolean override;
      // Example: a dirty dEmail set to "" gives override false, so no dEmail:override is sent; an
      // unchanged dUserLocale whose preference is overridden keeps dUserLocale:override=1.
      if (user.isDirty(property))
        override = !StringUtils.isNullOrEmpty(value);
      else
        override = extendedInfo.isPreferenceOverridden(property);

      if (override)
        setRequiredRequestParameter(requestBinder, property + ":override", "1");
    }

    // The response content is not used; the call is made only to run the edit service.
    getResponseBinder(requestBinder);

    // Reset the session so that cached user information is reloaded.
    WccSessionImpl wccSessionImpl = WccSessionImpl.getWccSession();
    // Runs only after the edit request returns normally, so a failed edit leaves the session as it
    // was.
    wccSessionImpl.reset();
  }
	
  private User getCurrentUser(WccInstance wccInstance, boolean withExtendedInfo)
  {
    assert wccInstance != null;

    User user;
			
    String wccInstanceName = wccInstance.getName();

    // Unauthenticated callers get a user without a server round trip, and the user data cache is
    // not updated for them.
    if (!ADFContext.getCurrent().getSecurityContext().isAuthenticated())
    {
      // Create a user which represents the current idc user name.
      WccSession wccSession = WccContext.getWccSession();
      // The name comes from the session's idc context for this instance, so a WCC session must
      // exist.
      String anonymous = wccSession.getIdcContext(wccInstance).getUser();
					
      user = new User();
      user.setWccInstanceName(wccInstanceName);
      user.setDName(anonymous);
      // Anonymous users carry only the instance name and dName and are frozen at once.
      user.makeReadOnly();
    }
    else
    {
      // Make get user info request
      DataBinder requestBinder = createRequestBinder(wccInstance, "GET_USER_INFO");
      DataBinder responseBinder = null;
      try
      {
        // getResponseBinder reports service failures as WccException, which the catch below
        // inspects by error number.
        responseBinder = getResponseBinder(requestBinder);
      }
      catch (WccException exp)
      {					    
        // If the user wasn't found, add them and retry the get user info request.
        if (exp.getErrorNumber() == 12411)
        {
          // The name to add comes from the ADF security context, the same identity that was found
          // to be authenticated.
          String username = ADFContext.getCurrent().getSecurityContext().getUserName();

          DataBinder addUserBinder = createRequestBinder(wccInstance, "ADD_USER");						
          addUserBinder.putLocal("dName", username);
          // The new account is created with EXTERNAL auth type.
          addUserBinder.putLocal("dUserAuthType", "EXTERNAL");
						
          IdcContext adminContext = null;
          try
          {
            // The admin context is used only for ADD_USER; the retried GET_USER_INFO runs in the
            // normal caller context.
            adminContext = wccInstance.getAdminUserIdcContext();
            getResponseBinder(addUserBinder, adminContext);
				
            requestBinder = createRequestBinder(wccInstance, "GET_USER_INFO");
            responseBinder = getResponseBinder(requestBinder);							
          }
          finally
          {
            // Logout runs in finally even if adding or retrying fails; the null check covers
            // getAdminUserIdcContext itself throwing.
            if (adminContext != null)
              ((WccInstanceImpl)wccInstance).logout(adminContext);
          }					
        }
        else
          throw exp;
      }
					
      // DataObject containing current user information.
      assert responseBinder != null;
      DataResultSet userInfoResultSet = responseBinder.getResultSet("USER_INFO");
      assert userInfoResultSet != null;
      // Exactly one USER_INFO row is expected; only row 0 is read.
      assert(userInfoResultSet.getRows().size() == 1);
					
      DataObject userInfo = userInfoResultSet.getRows().get(0);

      // Create the user object read-only unless extended info is requested, which must be added before the user is made read-only.
      user = constructUser(wccInstanceName, userInfo, !withExtendedInfo);

      // With extended info the user was built writable, so the property can still be added before
      // it is frozen below.
      if (withExtendedInfo)
      {
        // Create user object containing extended user information.
        String dUserType = parseRidcString(userInfo.get("dUserType"), String.class);
        long dUserSourceFlags = parseRidcString(userInfo.get("dUserSourceFlags"), Long.class);
        Timestamp dUserArriveDate = parseRidcString(userInfo.get("dUserArriveDate"), Timestamp.class);
        Timestamp dUserChangeDate = parseRidcString(userInfo.get("dUserChangeDate"), Timestamp.class);

        // Convert from long to boolean
        HashMap<String, Boolean> overriddenPreferences = new HashMap<String, Boolean>();
        DataResultSet userMetaDefinition = responseBinder.getResultSet("UserMetaDefinition");
        assert userMetaDefinition != null;

        for (DataObject row : userMetaDefinition.getRows())
        {
          String umdName = parseRidcString(row.get("umdName"), String.class);
          long umdOverrideBitFlag = parseRidcString(row.get("umdOverrideBitFlag"), Long.class);
          // A preference is overridden when its bit is set in the user's flags: flags 6 with bit 4
          // gives 6 & 4 = 4, so true; with bit 1 it gives 0, so false.
          overriddenPreferences.put(umdName, ((dUserSourceFlags & umdOverrideBitFlag) != 0));
        }

        // Each locale row becomes a NamedValue of locale ID and display name, kept in server row
        // order.
        ArrayList<User.NamedValue> availableLocales = new ArrayList<User.NamedValue>();
        DataResultSet locales = responseBinder.getResultSet("UserLocaleLanguageMap");
        assert locales != null;

        for (DataObject row : locales.getRows())
        {
          String lcLocaleID = parseRidcString(row.get("lcLocaleID"), String.class);
          assert lcLocaleID != null;
          String lcLocaleDisplayName = parseRidcString(row.get("lcLocaleDisplayName"), String.class);
          assert lcLocaleDisplayName != null;

          User.NamedValue lc = new User.NamedValue(lcLocaleID, lcLocaleDisplayName);
          availableLocales.add(lc);
        }

        // Time zone rows are collected the same way, pairing the zone ID with its label.
        ArrayList<User.NamedValue> availableTimeZones = new ArrayList<User.NamedValue>();
        DataResultSet timeZones = responseBinder.getResultSet("TimeZones");
        assert timeZones != null;

        for (DataObject row : timeZones.getRows())
        {
          String lcTimeZone = parseRidcString(row.get("lcTimeZone"), String.class);
          assert lcTimeZone != null;
          String lcLabel = parseRidcString(row.get("lcLabel"), String.class);
          assert lcLabel != null;

          User.NamedValue tz = new User.NamedValue(lcTimeZone, lcLabel);
          availableTimeZones.add(tz);
        }

        // The lists and map are wrapped unmodifiable, so the extended info cannot be altered once
        // it is attached.
        User.ExtendedInfo ei = new User.ExtendedInfo(dUserType, dUserSourceFlags, dUserArriveDate, dUserChangeDate,
            UnmodifiableArrayList.wrap(availableLocales),
            UnmodifiableArrayList.wrap(availableTimeZones),
            UnmodifiableHashMap.wrap(overriddenPreferences));
						
        // Add the extended info property.
        user.getProperties().put("$ExtendedInfo$", ei);
        // Now make the user read-only.
        user.makeReadOnly();
      }
				
      // Update the user data cache.
      UserDataImpl.getInstance().update(user);
    }
			
    // Only authenticated users reach the cache update above; the anonymous user is returned
    // without it.
    return user;
  }
	
  /**
   * Builds a user from a GET_USER_INFO row, copying six string columns through the inherited
   * putProperty; readOnly decides whether it is frozen at once.
   */
  private User constructUser(String wccInstanceName, DataObject row, boolean readOnly)
  {
    assert wccInstanceName != null;
    assert row != null;
		
    Map<String, Serializable> properties = new HashMap<String, Serializable>();				
    putProperty(properties, "dName", row, String.class);
    putProperty(properties, "dFullName", row, String.class);
    putProperty(properties, "dEmail", row, String.class);
    putProperty(properties, "dUserLocale", row, String.class);
    putProperty(properties, "dUserLanguageId", row, String.class);
    putProperty(properties, "dUserTimeZone", row, String.class);

    User user = new User();
    user.setProperties(wccInstanceName, properties, readOnly);
		
    return user;
  }		
}
