/*
 * Answers account queries for one content server instance. query takes the full list of accounts
 * on which the user holds a privilege, filters it by a case-insensitive substring of the account
 * name and by a minimum privilege when either is given, and writes one page, the page size and the
 * total match count back into the query. getPredefinedAccounts builds that list by merging the
 * user's GET_USER_PERMISSIONS rows with the sorted names from getPredefinedAccountNames. The
 * per-user list is kept in the session cache and the name list in the shared cache, each under a
 * key built from the instance name.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 *
 * A manager class for retrieving accounts.
 *
 * @see Account
 * @see AccountQuery
 *
 */
public class AccountManager extends AbstractManager {
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Created eagerly, and the private constructor allows no other instance, so every caller goes
     * through this one object.
     */
    private static final AccountManager s_Instance = new AccountManager();

    /**
     * Creates a new instance.
     */
    private AccountManager() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return The singleton instance.
     */
    public static final AccountManager getInstance() {
        return s_Instance;
    }

    /**
     * Queries accounts for the given query definition.
     *
     * @param accountQuery
     *            The query definition.
     */
    public void query(AccountQuery accountQuery) {
        if(accountQuery == null) {
            throw new NullPointerException("accountQuery");
        }

        WccInstance wccInstance = getWccInstance(accountQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AccountManager#query ", new Object[]{wccInstanceName});

        String searchText = StringUtils.normalizeEmptyStringToNull(accountQuery.getSearchText());
        Privilege minimumPrivilege = accountQuery.getMinimumPrivilege();

        // a minimum privilege of READ is treated as no minimum privilege
        if(minimumPrivilege != null && minimumPrivilege.getPrivilegeValue().longValue() == Privilege.Permission.READ.getValue()) {
            // With READ dropped, a query without search text takes the plain paging branch below
            // instead of the filtering loop.
            minimumPrivilege = null;
        }

        int itemOffset = accountQuery.getItemOffset();
        int maxItemCount = accountQuery.getMaxItemCount();

        // This is the full list for the current user, sorted by the configured comparator. The
        // query's cache max age decides whether a cached copy may be reused.
        UnmodifiableArrayList<Account> accounts = getPredefinedAccounts(wccInstance, accountQuery.getCacheMaxAge());

        // Without filtering, the hit count is the size of the whole list even though only one page
        // is returned.
        long hitCount = accounts.size();

        if(searchText == null && minimumPrivilege == null) {
            // Unfiltered path: the page is cut straight from the cached list using the query's
            // offset and maximum count.
            accounts = UnmodifiableArrayList.wrap(subList(accounts, itemOffset, maxItemCount));
        } else {
            // Filtered path: hitCount is counted again from zero and includes every match, both
            // inside and outside the returned page, so callers still get the total.
            hitCount = 0;
            ArrayList<Account> filteredAccounts = new ArrayList<Account>();
            // Quoting makes regex characters in the text match literally, and find() turns it into
            // a case-insensitive substring test, so "hr" matches "Dept/HR/Pay". The pattern stays
            // null when there is no text and is then never used, because the test below
            // short-circuits on searchText == null.
            Pattern pattern = searchText == null ? null : Pattern.compile(Pattern.quote(searchText), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            // The loop walks the whole list even after the page is full, so that hitCount reaches
            // the total number of matches.
            for(Account account : accounts) {
                String dDocAccount = account.getDDocAccount();

                boolean hit = searchText == null || (dDocAccount != null && pattern.matcher(dDocAccount).find());
                // Privileges are compared as numbers, not bit by bit: an account passes when its
                // value is at least the minimum. Both the text test and this test must hold.
                hit &= minimumPrivilege == null || minimumPrivilege.getPrivilegeValue() <= account.getPrivilege().getPrivilegeValue();

                if(hit) {
                    hitCount++;
                    // hitCount has already been incremented, so matches are numbered from 1. With
                    // itemOffset 10 and maxItemCount 5, matches 11 to 15 are kept, and later
                    // matches are only counted.
                    if(hitCount > itemOffset && filteredAccounts.size() < maxItemCount) {
                        filteredAccounts.add(account);
                    }
                }
            }
            accounts = UnmodifiableArrayList.wrap(filteredAccounts);
        }

        accountQuery.setAccounts(accounts);
        // itemCount is the size of the returned page, and hitCount is the number of matches
        // overall.
        accountQuery.setItemCount(accounts.size());
        accountQuery.setHitCount(hitCount);
    }


    /**
     * Returns the predefined accounts of the user represented by the wcc instance.
     *
     * <p>Similar to {@link #getPredefinedAccountNames(WccInstance, int)} but
     * this method caches <code>Account</code>s, with the user's privileges,
     * in the session cache instead of the account names.
     *
     * @param wccInstance
     *            The <code>WccInstance</code> that represents the user.
     * @param cacheMaxAge
     *            The maximum age of the cached accounts. If the age of the cached
     *            accounts exceed this threshold, the accounts will be retrieved
     *            from the server instead of from the cache.
     * @return The predefined accounts.
     *
     * @see #query(AccountQuery)
     * @see #getPredefinedAccountNames(WccInstance, int)
     * @see Account
     */
    private UnmodifiableArrayList<Account> getPredefinedAccounts(WccInstance wccInstance, int cacheMaxAge) {
        assert wccInstance != null;

        String wccInstanceName = wccInstance.getName();

        String cacheKey = getPredefinedAccountsCacheKey(wccInstanceName);
        // The session cache keeps this list per user, because it carries that user's privileges.
        // An entry older than cacheMaxAge is not returned.
        UnmodifiableArrayList<Account> accounts = (UnmodifiableArrayList<Account>)getFromSessionCache(cacheKey, cacheMaxAge);

        if(accounts != null) {
            s_Logger.log(Level.FINE, "AccountManager#getPredefinedAccounts ", new Object[]{wccInstanceName, ": cache hit"});
        } else {
            s_Logger.log(Level.FINE, "AccountManager#getPredefinedAccounts ", new Object[]{wccInstanceName, ": cache miss"});

            // This request is sent without the administrative IdcContext that
            // getPredefinedAccountNames uses, and the DocumentAccounts rows it returns give an
            // account prefix and a privilege value each.
            DataBinder requestBinder = createRequestBinder(wccInstance, "GET_USER_PERMISSIONS");
            DataBinder responseBinder = getResponseBinder(requestBinder);

            DataResultSet resultSet = responseBinder.getResultSet("DocumentAccounts");
            List<DataObject> rows = resultSet.getRows();

            Comparator<String> comparator = wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();
            // The map is keyed with the same comparator that sorts the account names, so it
            // iterates user accounts in the same order as the name list, and the merge below
            // depends on that. When an account appears in two rows, the later row's privilege
            // replaces the earlier one.
            TreeMap<String, Integer> userAccounts = new TreeMap<String, Integer>(comparator);
            // Privileges from "#all" rows are OR-ed together here and become the starting
            // privilege of every account name.
            int allAccountsPrivilege = 0;

            for(DataObject row : rows) {
                String dDocAccount = parseRidcString(row.get("dDocAccount"), String.class);
                Integer privilege = parseRidcString(row.get("privilege"), Integer.class);

                // Rows for "#none" are ignored entirely.
                if(dDocAccount.equals("#none")) {
                    continue;
                }

                if(dDocAccount.equals("#all")) {
                    allAccountsPrivilege |= privilege;
                } else {
                    userAccounts.put(dDocAccount, privilege);
                }
            }

            // create a list with the predefined accounts and map the user accounts privileges

            UnmodifiableArrayList<String> accountNames = getPredefinedAccountNames(wccInstance, cacheMaxAge);
            ArrayList<Account> results = new ArrayList<Account>();

            Iterator<Map.Entry<String, Integer>> userAccountsIter = userAccounts.entrySet().iterator();
            // This cursor into the sorted user accounts only moves forward, so both sorted
            // sequences are walked in a single merge pass instead of one lookup per name.
            Map.Entry<String, Integer> userAccount = userAccountsIter.hasNext() ? userAccountsIter.next() : null;

            for(String accountName : accountNames) {
                // Each name starts from the "#all" privilege, and a matching user account can only
                // add bits to it.
                int privilege = allAccountsPrivilege;

                while(userAccount != null) {
                    String userAccountName = userAccount.getKey();
                    // The account name is cut to the length of the user account, so the user
                    // account acts as a prefix. With user account "HR" and name "HR/PAY", "HR" is
                    // compared to "HR" and gives 0. With name "H", "HR" is compared to "H", which
                    // is greater, so no privilege is granted.
                    int order = comparator.compare(userAccountName, accountName.substring(0, Math.min(accountName.length(), userAccountName.length())));

                    if(order < 0) {
                        // the user account is less than the account name
                        // let's increment position and continue searching in the loop
                        userAccount = userAccountsIter.hasNext() ? userAccountsIter.next() : null;
                        // A user account that sorts before this name is left behind: the cursor
                        // advances and the comparison repeats against the same name.
                        continue;
                    } else if(order == 0 && accountName.length() >= userAccountName.length()) {
                        // the user account is a prefix of the account name,
                        // so its privilege applies to this account
                        privilege |= userAccount.getValue();
                        // nested user accounts that sort after this one may also be prefixes of the name
                        for(Map.Entry<String, Integer> nested : userAccounts.tailMap(userAccountName, false).entrySet()) {
                            String nestedName = nested.getKey();
                            if(comparator.compare(nestedName, accountName) > 0) {
                                break;
                            }
                            if(accountName.length() >= nestedName.length() && comparator.compare(nestedName, accountName.substring(0, nestedName.length())) == 0) {
                                privilege |= nested.getValue();
                            }
                        }
                    }
                    // Either a prefix matched or the user account sorts after this name. In both
                    // cases the cursor stays where it is, so the same user account is tested
                    // against the next name.
                    break;
                }

                // If "#all" gives 1 and user account "HR" gives 2, then "HR/PAY" gets 1|2 = 3 and
                // is listed. A name matched by neither keeps 0 and is left out.
                if(privilege > 0) {
                    // the account has a privilege and should be added
                    Map<String, Serializable> properties = new HashMap<String, Serializable>();
                    properties.put("dDocAccount", accountName);
                    // The OR-ed int is stored as a Privilege wrapping a Long, which is the form
                    // that query compares against.
                    properties.put("privilege", new Privilege(new Long(privilege)));
                    Account account = new Account();
                    account.setProperties(wccInstanceName, properties, true);
                    results.add(account);
                }

                // no more user accounts and no #all privilege: no further account can have a privilege
                if (userAccount == null && allAccountsPrivilege == 0) {
                    // Every remaining name would end with privilege 0, so the loop stops early.
                    break;
                }
            }
            accounts = UnmodifiableArrayList.wrap(results);
            // On a later call within cacheMaxAge, both server requests are skipped, because the
            // name lookup only happens on this cache-miss path.
            putInSessionCache(cacheKey, accounts, 1800);
        }
        return accounts;
    }

    /**
     * Returns the predefined account names, sorted with the default string comparator.
     *
     * <p>The account names are queried with the administrative user's
     * <code>IdcContext</code>, which is logged out afterwards, and are kept in
     * the shared cache.
     *
     * @param wccInstance
     *            The <code>WccInstance</code> to query.
     * @param cacheMaxAge
     *            The maximum age of the cached account names.
     * @return The account names.
     *
     * @see #getPredefinedAccounts(WccInstance, int)
     */
    private UnmodifiableArrayList<String> getPredefinedAccountNames(WccInstance wccInstance, int cacheMaxAge) {
        assert wccInstance != null;

        String wccInstanceName = wccInstance.getName();

        String cacheKey = getPredefinedAccountNamesCacheKey(wccInstanceName);
        // The name list does not depend on the user, so it is kept in the shared cache and one
        // copy serves every session for this instance.
        UnmodifiableArrayList<String> accountNames = (UnmodifiableArrayList<String>)getFromSharedCache(cacheKey, cacheMaxAge);

        if(accountNames != null) {
            s_Logger.log(Level.FINE, "AccountManager#getPredefinedAccountNames ", new Object[]{wccInstanceName, ": cache hit"});
        } else {
            s_Logger.log(Level.FINE, "AccountManager#getPredefinedAccountNames ", new Object[]{wccInstanceName, ": cache miss"});

            DataBinder requestBinder = createRequestBinder(wccInstance, "QUERY_DOC_ACCOUNTS");
            IdcContext systemIdcContext = null;

            try {
                // The request runs under the administrative user's context instead of the
                // caller's, and the finally block below releases that context.
                systemIdcContext = wccInstance.getAdminUserIdcContext();
                DataBinder responseBinder = getResponseBinder(requestBinder, systemIdcContext);

                DataResultSet resultSet = responseBinder.getResultSet("DOCACCOUNT_INFO");
                List<DataObject> rows = resultSet.getRows();

                ArrayList<String> results = new ArrayList<String>();

                for(DataObject row : rows) {
                    String accountName = row.get("dDocAccount");
                    assert accountName != null;

                    results.add(accountName);
                }

                Comparator<String> comparator = wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();
                // These names are sorted with the same comparator as the user-account TreeMap in
                // getPredefinedAccounts, and the prefix merge there assumes this order.
                Collections.sort(results, comparator);
                accountNames = UnmodifiableArrayList.wrap(results);
                putInSharedCache(cacheKey, accountNames, 1800);
            } finally {
                // Logout runs whether the request succeeded or threw. It is skipped only when
                // getting the context itself failed, which leaves the variable null.
                if(systemIdcContext != null) {
                    ((WccInstanceImpl)wccInstance).logout(systemIdcContext);
                }
            }
        }
        return accountNames;
    }

    private String getPredefinedAccountNamesCacheKey(String wccInstanceName) {
        assert wccInstanceName != null;
        // Separate key prefixes keep the shared name list and the per-user account list from
        // colliding under the same instance name.
        return "PredefinedAccountNames." + wccInstanceName;
    }

    private String getPredefinedAccountsCacheKey(String wccInstanceName) {
        assert wccInstanceName != null;
        return "PredefinedAccounts." + wccInstanceName;
    }
}
