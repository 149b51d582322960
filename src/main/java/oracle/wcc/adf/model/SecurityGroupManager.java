/*
 * Answers security group queries for a WCC instance by combining the current user's group
 * privileges from GET_USER_PERMISSIONS with group descriptions read under an admin context and
 * with the instance's special authorization group names. The per-user list goes into the session
 * cache, while the descriptions, which do not depend on the user, go into the shared cache;
 * getSecurityGroups calls getSecurityGroupDescriptions only during its own cache miss. query then
 * filters the cached list by case-insensitive name substring and by minimum privilege, paging in
 * the same pass, and reports both the page and the total number of matches.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;

public class SecurityGroupManager
    extends AbstractManager
{
    // variables

    private static final WccLogger             s_Logger                             = WccLogger.getLogger();
    /**
     * Eager singleton with no mutable fields; all fetched data lives in the session and shared
     * caches.
     */
    private static final SecurityGroupManager  s_Instance                           = new SecurityGroupManager();

    // constructors

    private SecurityGroupManager()
    {
    }

    // instance methods

    /**
     * Return the single instance of SecurityGroupManager.
     *
     * @return The single instance of SecurityGroupManager.
     */
    public static final SecurityGroupManager getInstance()
    {
        return s_Instance;
    }

    public void query(SecurityGroupQuery securityGroupQuery)
    {


        // Rejects null up front so the failure names the argument rather than appearing inside
        // getWccInstanceNames.
        if (securityGroupQuery == null)
            throw new NullPointerException("securityGroupQuery");


        //
        // Get the WCC instance
        //

        WccInstance wccInstance = getWccInstance(securityGroupQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "SecurityGroupManager#query ", new Object[]{wccInstanceName});

        //
        // Get the raw data
        //

        String searchText = StringUtils.normalizeEmptyStringToNull(securityGroupQuery.getSearchText());
        // Together with searchText, a null here means that filter is skipped.
        Privilege minimumPrivilege = securityGroupQuery.getMinimumPrivilege();
        // Clearing it also sends queries without search text down the direct paging branch instead
        // of the scan below.
        if (minimumPrivilege != null && minimumPrivilege.getPrivilegeValue().longValue() == Privilege.Permission.READ.getValue())
            minimumPrivilege = null; // don't bother filtering if every group would be returned anyway
        int itemOffset = securityGroupQuery.getItemOffset();
        int maxItemCount = securityGroupQuery.getMaxItemCount();
        // hitCount starts as the full cached size and keeps that value only in the unfiltered
        // branch.
        UnmodifiableArrayList<SecurityGroup> securityGroups = getSecurityGroups(wccInstance, securityGroupQuery.getCacheMaxAge());
        long hitCount = securityGroups.size();

        //
        // Process the raw data using filtering and paging
        //

        if (searchText == null && minimumPrivilege == null)
        {
            // With no filters every cached group is a hit, so hitCount stays the full list size
            // and subList just picks the window.
            securityGroups = UnmodifiableArrayList.wrap(subList(securityGroups, itemOffset, maxItemCount));
        }
        else
        {
            // The filtered branch recounts hits from zero because only matching groups count
            // toward the total.
            hitCount = 0;
            ArrayList<SecurityGroup> filteredSecurityGroups = new ArrayList<SecurityGroup>();
            // Pattern.quote makes the search text literal, so characters such as "." or "*" match
            // only themselves; the flags make matching case-insensitive across Unicode, and find()
            // accepts a match anywhere in the name, e.g. "fin" hits both "Finance" and
            // "ReFinancing".
            Pattern pattern = (searchText == null)
              ? null
              : Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // A group must pass both filters; for the privilege filter it passes when its numeric
            // privilege value is at least the minimum's.
            for (SecurityGroup securityGroup: securityGroups)
            {
                // With a text filter, groups whose name is null never match, and the null check
                // runs before the matcher so it is never handed null.
                String dGroupName = securityGroup.getDGroupName();


                //
                // Filter by searchText
                //

                boolean hit = (searchText == null || dGroupName != null && pattern.matcher(dGroupName).find());


                //
                // Filter by minimumPrivilege
                //

                hit &= (minimumPrivilege == null || minimumPrivilege.getPrivilegeValue() <= securityGroup.getPrivilege().getPrivilegeValue());


                //
                // Paging
                //

                if (hit)
                {
                    // Paging happens during the scan: every hit is counted, but only hits after
                    // the first itemOffset are kept, up to maxItemCount. E.g. offset 2 and max 3
                    // with 7 hits keeps hits 3, 4 and 5 and ends with hitCount 7.
                    hitCount++;
                    if (hitCount > itemOffset && filteredSecurityGroups.size() < maxItemCount)
                    {
                        filteredSecurityGroups.add(securityGroup);
                    }
                }
            }
            securityGroups = UnmodifiableArrayList.wrap(filteredSecurityGroups);
        }


        //
        // Return the results
        //

        securityGroupQuery.setSecurityGroups(securityGroups);
        // itemCount is the size of this page, hitCount the number of matches across all pages.
        securityGroupQuery.setItemCount(securityGroups.size());
        securityGroupQuery.setHitCount(hitCount);
    }

    // helper methods

    private UnmodifiableArrayList<SecurityGroup> getSecurityGroups(WccInstance wccInstance, int cacheMaxAge)
    {
        assert wccInstance != null;


        //
        // Try to get the cached data
        //

        String wccInstanceName = wccInstance.getName();
        String cacheKey = getSecurityGroupsCacheKey(wccInstanceName);
        // Held in the session cache rather than the shared one, so each session keeps its own list
        // of privileges.
        UnmodifiableArrayList<SecurityGroup> securityGroups = (UnmodifiableArrayList<SecurityGroup>)getFromSessionCache(cacheKey, cacheMaxAge);


        //
        // Process cache misses
        //

        if (securityGroups != null)
        {
            s_Logger.log(Level.FINE, "SecurityGroupManager#getSecurityGroups ", new Object[]{wccInstanceName, ": cache hit"});
        }
        else
        {
            s_Logger.log(Level.FINE, "SecurityGroupManager#getSecurityGroups ", new Object[]{wccInstanceName, ": cache miss"});
            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_USER_PERMISSIONS");
            DataBinder responseBinder = getResponseBinder(requestBinder);


            //
            // Get the raw data
            //

            DataResultSet dataResultSet = responseBinder.getResultSet("SecurityGroups");
            List<DataObject> rows = dataResultSet.getRows();
            // Membership in this set decides each group's SpecialAuthGroup flag below.
            Set<String> specialAuthGroups = ConfigurationManager.getInstance().getAllSpecialAuthGroupNames(wccInstance);


            //
            // Get the localized descriptions
            //

            UnmodifiableHashMap<String, String> securityGroupDescriptions = getSecurityGroupDescriptions(wccInstance, cacheMaxAge);


            //
            // Process the raw data
            //

            ArrayList<SecurityGroup> securityGroups_temp = new ArrayList<SecurityGroup>();
            for (DataObject row: rows)
            {
                //
                // Parse the raw data
                //

                String dGroupName = parseRidcString(row.get("dGroupName"), String.class);
                // Groups with no stored description get null for dDescription; the map was loaded
                // once before the loop with the same cacheMaxAge.
                String dDescription = securityGroupDescriptions.get(dGroupName);
                Boolean specialAuthGroup = specialAuthGroups.contains(dGroupName);
                // privilege arrives as a string, is parsed to an Integer, and is stored as a
                // Privilege built from a Long, the value query later compares against the minimum.
                int privilege = parseRidcString(row.get("privilege"), Integer.class).intValue();


                //
                // Create and store the property map
                //

                HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
                properties.put("dGroupName",        dGroupName);
                properties.put("dDescription",      dDescription);
                properties.put("SpecialAuthGroup",  specialAuthGroup);
                properties.put("privilege",         new Privilege(new Long(privilege)));


                //
                // Create the new SecurityGroup
                //

                SecurityGroup securityGroup = new SecurityGroup();
                securityGroup.setProperties(wccInstanceName, properties, true);
                securityGroups_temp.add(securityGroup);
            }


            //
            // Sort the security groups
            //

            final Comparator<String> stringComparator = WccContext.getWccSession().getLocalizationPreferences().getStringComparator();
            // Sorted by group name with the session's localization comparator, which suits a list
            // that is itself kept per session.
            Collections.sort(securityGroups_temp, new Comparator<SecurityGroup>()
            {
                public int compare(SecurityGroup securityGroup1, SecurityGroup securityGroup2)
                {
                    String dGroupName1 = securityGroup1.getDGroupName();
                    String dGroupName2 = securityGroup2.getDGroupName();
                    return stringComparator.compare(dGroupName1, dGroupName2);
                }
            });


            //
            // Store in cache
            //

            securityGroups = UnmodifiableArrayList.wrap(securityGroups_temp);
            // Stored with a lifetime argument of 1800; this wrapped list is what query pages over
            // on later cache hits.
            putInSessionCache(cacheKey, securityGroups, 1800);
        }
        return securityGroups;
    }

    /**
     * Builds a map from group name to description with a PING_SERVER request run under the admin
     * user's context, so the result is the same for every user and can live in the shared cache.
     */
    private UnmodifiableHashMap<String, String> getSecurityGroupDescriptions(WccInstance wccInstance, int cacheMaxAge)
    {
        assert wccInstance != null;


        //
        // Try cached data
        //

        String wccInstanceName = wccInstance.getName();
        String cacheKey = getSecurityGroupDescriptionsCacheKey(wccInstanceName);
        UnmodifiableHashMap<String, String> securityGroupDescriptions = (UnmodifiableHashMap<String, String>)getFromSharedCache(cacheKey, cacheMaxAge);


        //
        // Process cache misses
        //

        if (securityGroupDescriptions != null)
        {
            s_Logger.log(Level.FINE, "SecurityGroupManager#getSecurityGroupDescriptions ", new Object[]{wccInstanceName, ": cache hit"});
        }
        else
        {
            s_Logger.log(Level.FINE, "SecurityGroupManager#getSecurityGroupDescriptions ", new Object[]{wccInstanceName, ": cache miss"});

            // Descriptions are read with the admin user's context
            DataBinder requestBinder = createRequestBinder(wccInstance, "PING_SERVER");
            requestBinder.putLocal("monitoredSubjects", "users,0");            
            // Declared outside the try so the finally block can tell whether a context was
            // obtained; if getAdminUserIdcContext throws, there is nothing to log out.
            IdcContext systemIdcContext = null;
            try
            {
                systemIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);


                //
                // Process the raw data
                //

                DataResultSet dataResultSet = responseBinder.getResultSet("SecurityGroups");
                List<DataObject> rows = dataResultSet.getRows();
                HashMap<String, String> securityGroupDescriptions_temp = new HashMap<String, String>();
                for (DataObject row: rows)
                {
                    String dGroupName = parseRidcString(row.get("dGroupName"), String.class);
                    String dDescription = parseRidcString(row.get("dDescription"), String.class);
                    // Rows missing a name or a description are skipped, so lookups for those
                    // groups return null.
                    if (dGroupName != null && dDescription != null)
                        securityGroupDescriptions_temp.put(dGroupName, dDescription);
                }


                //
                // Store in cache
                //
                securityGroupDescriptions = UnmodifiableHashMap.wrap(securityGroupDescriptions_temp);
                putInSharedCache(cacheKey, securityGroupDescriptions, 1800);
            }
            finally
            {
                // Runs on every path, including when the request or parsing throws, so each cache
                // miss releases the admin context it opened.
                if (systemIdcContext != null)
                    ((WccInstanceImpl) wccInstance).logout(systemIdcContext);
            }
        }
        return securityGroupDescriptions;
    }

    private String getSecurityGroupsCacheKey(String wccInstanceName)
    {
        assert wccInstanceName != null;
        // Per-instance key in the session cache, e.g. "SecurityGroups.main" for instance "main".
        return "SecurityGroups." + wccInstanceName;
    }

    private String getSecurityGroupDescriptionsCacheKey(String wccInstanceName)
    {
        assert wccInstanceName != null;
        // Separate prefix so the descriptions entry in the shared cache never collides with other
        // entries for the same instance.
        return "SecurityGroupDescriptions." + wccInstanceName;
    }

    private String getSpecialAuthGroupsCacheKey(String wccInstanceName)
    {
        assert wccInstanceName != null;
        return "SpecialAuthGroups." + wccInstanceName;
    }
}
