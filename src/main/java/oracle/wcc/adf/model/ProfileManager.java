/*
 * Serves document profile lookups for one WCC instance by fetching the GET_DOCPROFILES response
 * once, turning its rows into Profile objects sorted by display label, and keeping them with the
 * trigger field name in a shared cache keyed per instance. Every public method first resolves the
 * instance and then reads through getCachedData, so the first call after the entry expires pays
 * for the remote request and later calls reuse the same immutable list. Paged queries,
 * trigger-field lookups and revision-to-profile matching all build on that cached pair, with
 * getProfile chaining getDpTriggerValue into getProfileByDpTriggerValue.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Top-level class to service operations of Profile services.
 */
public class ProfileManager
    extends AbstractManager
{
    // variables

    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance, and since the class keeps only static final fields, all callers share it freely.
     */
    private static final ProfileManager s_Instance = new ProfileManager();

    // constructors

    private ProfileManager()
    {
    }

    // instance methods

    /**
     * Return the single instance of ProfileManager.
     *
     * @return The single instance of ProfileManager.
     */
    public static final ProfileManager getInstance()
    {
        return s_Instance;
    }

    /**
     * ProfileManager#query
     */
    public void query(ProfileQuery profileQuery)
    {
        // Rejects null up front so the failure names the argument instead of surfacing later
        // inside getWccInstanceNames.
        if (profileQuery == null)
            throw new NullPointerException("profileQuery");


        //
        // Get the WCC instance
        //

        WccInstance wccInstance = getWccInstance(profileQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();
        s_Logger.log(Level.FINE, "ProfileManager#query ", new Object[]{wccInstanceName});


        //
        // Get the raw data
        //

        CachedData cachedData = getCachedData(wccInstance, profileQuery.getCacheMaxAge());
        // This list is the cached one shared by every caller; it is never modified here, and
        // paging below wraps a new list instead.
        UnmodifiableArrayList<Profile> profiles = cachedData.getProfiles();
        // Taken from the full cached list before paging, so hitCount always reports the total
        // number of profiles, e.g. 40 cached profiles give hitCount 40 whatever page is requested,
        // while itemCount reports only the page size.
        long hitCount = profiles.size();


        //
        // Process the raw data using paging
        //

        int itemOffset = profileQuery.getItemOffset();
        int maxItemCount = profileQuery.getMaxItemCount();
        // subList, inherited from AbstractManager, picks the window from the query's offset and
        // maximum count; the result is wrapped again so the query receives an
        // UnmodifiableArrayList.
        profiles = UnmodifiableArrayList.wrap(subList(profiles, itemOffset, maxItemCount));


        //
        // Return the results
        //

        profileQuery.setProfiles(profiles);
        profileQuery.setItemCount(profiles.size());
        profileQuery.setHitCount(hitCount);
        return;
    }

    /**
     * Returns the name of the metadata field whose value selects a profile, as the server reports
     * it alongside the profile list. The instance is resolved from a one-element name array, and
     * the argument is replaced by the resolved name for logging. Integer.MAX_VALUE is passed as
     * the maximum age, the widest limit an int allows, rather than a caller-supplied one.
     */
    public String getDpTriggerField(String wccInstanceName)
    {
        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});
        wccInstanceName = wccInstance.getName();


        //
        // Get the raw data
        //

        s_Logger.log(Level.FINE, "ProfileManager#getDpTriggerField ", new Object[]{wccInstanceName});
        CachedData cachedData = getCachedData(wccInstance, Integer.MAX_VALUE);
        return cachedData.getDpTriggerField();
    }

    /**
     * Looks up the trigger field's value in the revision's properties and converts it with
     * toRidcString; when the revision has no value for that field, null is returned without
     * calling toRidcString.
     */
    public String getDpTriggerValue(Revision revision)
    {
        if (revision == null)
            throw new NullPointerException("revision");


        //
        // Get the relevant DpTrigger information
        //
        String wccInstanceName = revision.getWccInstanceName();
        s_Logger.log(Level.FINE, "ProfileManager#getDpTriggerValue ", new Object[]{wccInstanceName, " ", revision.getDID()});
        String dpTriggerField = getDpTriggerField(wccInstanceName);
        Serializable dpTriggerValue_serializable = revision.getProperties().get(dpTriggerField);
        String dpTriggerValue = null; 
                
        if (dpTriggerValue_serializable != null)
             dpTriggerValue =  toRidcString(dpTriggerValue_serializable);
        
        return dpTriggerValue;
    }

    /**
     * Same lookup as the Revision overload, except the value comes from the folder's default
     * metadata through FolderManager instead of from a revision's properties.
     */
    public String getDpTriggerValue(Folder folder)
    {
        if (folder == null)
            throw new NullPointerException("folder");


        //
        // Get the relevant DpTrigger information
        //
        String wccInstanceName = folder.getWccInstanceName();
        String fFolderGUID = folder.getFFolderGUID();
        s_Logger.log(Level.FINE, "ProfileManager#getDpTriggerValue ", new Object[]{wccInstanceName, " ", fFolderGUID});
        String dpTriggerField = getDpTriggerField(wccInstanceName);
        Serializable dpTriggerValue_serializable = FolderManager.getInstance().getDefaultMetadata(folder).get(dpTriggerField);
        String dpTriggerValue = null; 
                
        if (dpTriggerValue_serializable != null)
             dpTriggerValue =  toRidcString(dpTriggerValue_serializable);
        
        return dpTriggerValue;
    }

    /**
     * Scans the cached, label-sorted profiles for the first whose trigger value equals the
     * argument exactly (case-sensitive String.equals), so when several profiles share a value, the
     * one with the earliest display label wins. A null trigger value returns null without touching
     * the cache, and null is also returned when no profile matches.
     */
    public Profile getProfileByDpTriggerValue(String wccInstanceName, String dpTriggerValue)
    {
        if (wccInstanceName == null)
            throw new NullPointerException("wccInstanceName");

        
        //
        // Get the WCC instance
        //
        
        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});

        
        //
        // Return the profile
        //
        
        s_Logger.log(Level.FINE, "ProfileManager#getProfileByDpTriggerValue ", new Object[]{wccInstanceName, " ", dpTriggerValue});
        Profile foundProfile = null;
        if (dpTriggerValue != null)
        {
            CachedData cachedData = getCachedData(wccInstance, Integer.MAX_VALUE);
            UnmodifiableArrayList<Profile> profiles = cachedData.getProfiles();
            for (Profile profile: profiles)
            {
                String profileTrigger = profile.getDpTriggerValue();
                if (dpTriggerValue.equals(profileTrigger))
                {
                    foundProfile = profile;
                    break;
                }
            }
        }
        return foundProfile;
    }

    /**
     * Chains the two lookups: revision to trigger field and value, then value to matching profile.
     * The result is null when the revision has no trigger value or no profile claims it.
     */
    public Profile getProfile(Revision revision)
    {
        if (revision == null)
            throw new NullPointerException("revision");


        //
        // Get the relevant trigger values
        //

        String wccInstanceName = revision.getWccInstanceName();
        s_Logger.log(Level.FINE, "ProfileManager#getProfile ", new Object[]{wccInstanceName, " ", revision.getDID()});
        String dpTriggerValue = getDpTriggerValue(revision);


        //
        // Find the matching profile
        //
        return getProfileByDpTriggerValue(wccInstanceName, dpTriggerValue);
    }

    // helper methods

    private CachedData getCachedData(WccInstance wccInstance, int cacheMaxAge)
    {
        assert wccInstance != null;


        //
        // Try to get the cached data
        //

        String wccInstanceName = wccInstance.getName();
        // Entries are keyed per instance, so two instances never share a profile list or trigger
        // field.
        String cacheKey = getCacheKey(wccInstanceName);
        CachedData cachedData = (CachedData)getFromSharedCache(cacheKey, cacheMaxAge);


        //
        // Process cache-miss scenario
        //

        if (cachedData != null)
        {
            s_Logger.log(Level.FINE, "ProfileManager#getCachedData ", new Object[]{wccInstanceName, ": cache hit"});
        }
        else
        {
            //
            // Get the raw data
            //
            s_Logger.log(Level.FINE, "ProfileManager#getCachedData ", new Object[]{wccInstanceName, ": cache miss"});
            // On a miss, exactly one GET_DOCPROFILES request is made; everything below builds the
            // cached value from its response.
            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_DOCPROFILES");
            requestBinder.putLocal("blFieldTypes", "dpDisplayLabel message");
            DataBinder responseBinder = getResponseBinder(requestBinder);
            // The trigger field name is a local value of the response rather than a column of any
            // row, which is why it is cached beside the list instead of inside each Profile.
            String dpTriggerField = parseRidcString(responseBinder.getLocal("dpTriggerField"), String.class);
            DataResultSet dataResultSet = responseBinder.getResultSet("DocumentProfiles");
            List<DataObject> rows = dataResultSet.getRows();


            //
            // Store the raw data in our cache
            //

            ArrayList<Profile> profiles = new ArrayList<Profile>(rows.size());
            // One Profile per DocumentProfiles row, carrying only these four columns; any other
            // columns in the row are dropped.
            for (DataObject row: rows)
            {
                HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
                putProperty(properties, "dpName",           row, String.class);
                putProperty(properties, "dpDescription",    row, String.class);
                putProperty(properties, "dpTriggerValue",   row, String.class);
                putProperty(properties, "dpDisplayLabel",   row, String.class);


                //
                // Create the profile row
                //

                Profile profile = new Profile();
                profile.setProperties(wccInstanceName, properties, true);
                profiles.add(profile);
            }

 
            //
            // Sort the profiles
            //

            final Comparator<String> stringComparator = wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();
            // Sorted once, at load time, with the instance configuration's default comparator
            // rather than a session's, which suits a result held in the shared cache and read by
            // every user.
            Collections.sort(profiles, new Comparator<Profile>()
            {
                public int compare(Profile profile1, Profile profile2)
                {
                    String dpDisplayLabel1 = profile1.getDpDisplayLabel();
                    String dpDisplayLabel2 = profile2.getDpDisplayLabel();
                    return stringComparator.compare(dpDisplayLabel1, dpDisplayLabel2);
                }
            });

            // Both values come from the same response, so the field name and the profiles' trigger
            // values always belong together; the entry is stored with a lifetime argument of 300.
            cachedData = new CachedData(UnmodifiableArrayList.wrap(profiles), dpTriggerField);
            putInSharedCache(cacheKey, cachedData, 300);
        }
        return cachedData;
    }

    private String getCacheKey(String wccInstanceName)
    {
        assert wccInstanceName != null;
        // The prefix keeps these keys apart from other entries in the same cache; e.g. instance
        // name "main" gives key "CachedData.main".
        return "CachedData." + wccInstanceName;
    }
    
    // inner classes
    
    private static class CachedData
    {
        /**
         * Immutable pair kept in the cache: final fields and an unmodifiable list let many
         * requests read one instance at once without copying.
         */
        private final UnmodifiableArrayList<Profile> m_Profiles;
        private final String m_DpTriggerField;
    
        private CachedData(UnmodifiableArrayList<Profile> profiles, String dpTriggerField)
        {
            assert profiles != null;
            assert dpTriggerField != null;
            m_Profiles = profiles;
            m_DpTriggerField = dpTriggerField;
        }
        
        private UnmodifiableArrayList<Profile> getProfiles()
        {
            return m_Profiles;
        }
    
        private String getDpTriggerField()
        {
            return m_DpTriggerField;
        }
    }    
}
