/*
 * Answers alias queries for one content server instance. query takes the full alias list from
 * getAliases and, when search text is given, keeps only the aliases whose name or display name
 * contains it case-insensitively. It then writes one page and the total match count back into the
 * query. getAliases fetches every alias with GET_ALIASES under the administrative context and
 * sorts the aliases by display name. It keeps the result in the shared cache keyed by instance
 * name, so all users see the same list.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 *
 * A manager class for retrieving aliases.
 *
 * @see Alias
 * @see AliasQuery
 *
 */
public class AliasManager extends AbstractManager {
    private static final WccLogger s_Logger = WccLogger.getLogger();
    private static final AliasManager s_Instance = new AliasManager();

    /**
     * Creates a new instance.
     */
    private AliasManager() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return The singleton instance.
     */
    public static final AliasManager getInstance() {
        return s_Instance;
    }

    /**
     * Queries aliases for the given query definition.
     *
     * @param aliasQuery
     *            The query definition.
     */
    public void query(AliasQuery aliasQuery) {
        if(aliasQuery == null) {
            throw new NullPointerException("aliasQuery");
        }

        WccInstance wccInstance = getWccInstance(aliasQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AliasManager#query ", new Object[]{wccInstanceName});

        String searchText = aliasQuery.getSearchText();
        int itemOffset = aliasQuery.getItemOffset();
        int maxItemCount = aliasQuery.getMaxItemCount();

        UnmodifiableArrayList<Alias> aliases = getAliases(wccInstance, aliasQuery.getCacheMaxAge());

        // Without search text, the hit count stays the full list size.
        long hitCount = aliases.size();

        // Both null and empty text skip filtering, and the page is then cut straight from the
        // cached, already sorted list.
        if(searchText != null && searchText.length() != 0) {
            hitCount = 0;
            List<Alias> filteredAliases = new ArrayList<Alias>();
            // Quoting makes the text match literally, as a case-insensitive substring, in either
            // field.
            Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            // Every alias is checked, even after the page is full, so that hitCount covers all
            // matches.
            for(Alias alias : aliases) {
                String dDAlias = alias.getDAlias();
                String dDAliasDisplayName = alias.getDAliasDisplayName();

                if((dDAlias != null && pattern.matcher(dDAlias).find()) || (dDAliasDisplayName != null && pattern.matcher(dDAliasDisplayName).find())) {
                    hitCount++;
                    // Matches are numbered from 1, so offset 20 with maximum 10 keeps matches 21
                    // to 30, while every match still counts toward hitCount.
                    if(hitCount > itemOffset && filteredAliases.size() < maxItemCount) {
                        filteredAliases.add(alias);
                    }
                }
            }
            aliases = UnmodifiableArrayList.wrap(filteredAliases);
        } else {
            aliases = UnmodifiableArrayList.wrap(subList(aliases, itemOffset, maxItemCount));
        }

        aliasQuery.setAliases(aliases);
        aliasQuery.setItemCount(aliases.size());
        aliasQuery.setHitCount(hitCount);
    }

    private UnmodifiableArrayList<Alias> getAliases(WccInstance wccInstance, int cacheMaxAge) {
        assert wccInstance != null;

        String wccInstanceName = wccInstance.getName();
        UnmodifiableArrayList<Alias> aliases = (UnmodifiableArrayList<Alias>)getFromSharedCache(getCacheKey(wccInstanceName), cacheMaxAge);

        if(aliases != null) {
            s_Logger.log(Level.FINE, "AliasManager#getAliases ", new Object[]{wccInstanceName, ": cache hit"});
        } else {
            s_Logger.log(Level.FINE, "AliasManager#getAliases ", new Object[]{wccInstanceName, ": cache miss"});

            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_ALIASES");
            IdcContext systemIdcContext = null;

            try {
                // The request runs as the administrative user, and the finally block logs this
                // context out even when the request fails.
                systemIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);

                DataResultSet resultSet = responseBinder.getResultSet("Alias");
                List<DataObject> rows = resultSet.getRows();

                ArrayList<Alias> results = new ArrayList<Alias>();

                for(DataObject row : rows) {
                    Map<String, Serializable> properties = new HashMap<String, Serializable>();

                    // Only these three columns are copied into each Alias.
                    putProperty(properties, "dAlias", row, String.class);
                    putProperty(properties, "dAliasDescription", row, String.class);
                    putProperty(properties, "dAliasDisplayName", row, String.class);

                    Alias alias = new Alias();
                    alias.setProperties(wccInstanceName, properties, true);

                    results.add(alias);
                }

                final Comparator<String> stringComparator = wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();

                // sort by display name, falling back to the alias name
                Collections.sort(results, new Comparator<Alias>() {
                    @Override
                    public int compare(Alias alias1, Alias alias2) {
                        String s1 = alias1.getDAliasDisplayName();
                        String s2 = alias2.getDAliasDisplayName();

                        // An alias without a display name sorts by its dAlias instead.
                        if(s1 == null) { s1 = alias1.getDAlias(); }
                        if(s2 == null) { s2 = alias2.getDAlias(); }

                        int order;

                        // The reference check covers the case where both values are null, which
                        // counts as equal. A null then sorts before any text, and two texts are
                        // ordered by the configured comparator.
                        if (s1 == s2) {
                            order = 0;
                        } else if (s1 == null) {
                            order = -1;
                        } else if (s2 == null) {
                            order = 1;
                        } else {
                            order = stringComparator.compare(s1, s2);
                        }
                        return order;
                    }
                });

                aliases = UnmodifiableArrayList.wrap(results);
                // The list is cached already sorted, so later queries page through the same order
                // without sorting again.
                putInSharedCache(getCacheKey(wccInstanceName), aliases, 1800);
            } finally {
                if(systemIdcContext != null) {
                    ((WccInstanceImpl)wccInstance).logout(systemIdcContext);
                }
            }
        }
        return aliases;
    }

    private String getCacheKey(String wccInstanceName) {
        assert wccInstanceName != null;
        // There is one cache entry per instance name.
        return "Aliases." + wccInstanceName;
    }
}
