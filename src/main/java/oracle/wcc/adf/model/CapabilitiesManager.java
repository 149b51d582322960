/*
 * Answers, for a batch of repository items, whether the current user may perform each requested
 * action, using at most one FLD_TEST_USER_CAPABILITIES service call. A CapabilitiesProcessor first
 * narrows the requested set against CapabilitiesMatrix, which records the actions each item type
 * supports, and marks every action some item cannot take as FALSE without asking the server. The
 * remaining actions start as TRUE. The manager encodes each item by dID, dDocName, fFolderGUID or
 * fFileGUID and sends both lists, and any "0" in the returned TestResults rows turns an action
 * FALSE. The processor and manager share the copied item list and the live set of server-side
 * capabilities.
 */
package oracle.wcc.adf.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;

/**
 * A singleton manager for managing capabilities on {@link AbstractItem} object instances. This manager supports the
 * execution of a batch of capability tests in a single WCC service invocation.
 *
 * @see Capability
 */
public class CapabilitiesManager
    extends AbstractManager
{
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Capabilities that can be applied to a {@link Revision Revision}, {@link Folder Folder}
     * {@link Link Link} object instances.
     *
     * A <em>capability</em> represents an abstract action that can be performed on different types of items in the
     * document repository. In order to determine if the current user has the potential rights to perform such an action
     * on an item, the client can test the capability.
     *
     * Each capability has an associated Javadoc summary that mentions which type of objects it applies to.
     */
    public enum Capability
    {
        /**
         * Create a child {@link Folder} within {@link Folder} object instances.
         */
        CREATE_CHILD_FOLDER,

        /**
         * Create a child {@link Revision} within {@link Folder} object instances.
         */
        CREATE_CHILD_DOCUMENT,

        /**
         * File a {@link Revision} into {@link Folder} object instances.
         */
        FILE_DOCUMENT,

        /**
         * Unfile a {@link Link} from {@link Folder} object instances.
         */
        UNFILE_DOCUMENT,

        /**
         * Update metadata on {@link Revision} and {@link Folder} object instances.
         */
        UPDATE_METADATA,

        /**
         * Update security group on {@link Revision} and {@link Folder} object instances.
         */
        UPDATE_SECURITY_GROUP,

        /**
         * Update account on {@link Revision} and {@link Folder} object instances.
         */
        UPDATE_ACCOUNT,

        /**
         * Update the access control list on {@link Revision} and {@link Folder} object instances.
         */
        UPDATE_ACCESS_CONTROL_LIST,

        /**
         * Update author on {@link Revision} and {@link Folder} object instances.
         */
        UPDATE_AUTHOR,

        /**
         * Retrieve the latest revision of a specific {@link Revision} object instance.
         */
        LATEST_REVISION,

        /**
         * Move {@link Revision}, {@link Folder} and {@link Link} object instances.
         */
        MOVE,

        /**
         * Copy or paste {@link Revision}, {@link Folder} and {@link Link} object instances.
         */
        COPY,

        /**
         * Delete {@link Revision}, {@link Folder} and {@link Link} object instances.
         */
        DELETE,

        /**
         * Propagate metadata within {@link Folder} object instances.
         */
        PROPAGATE_METADATA,

        /**
         * Perform check out for {@link Revision} object instances.
         */
        CHECK_OUT,

        /**
         * Cancel a check out of {@link Revision} object instances.
         */
        CANCEL_CHECK_OUT,

        /**
         * Perform check in for latest revision of {@link Revision} object instances.
         */
        CHECK_IN,

        /**
         * Delete a non-latest revision.
         */
        DELETE_REVISION,

        /**
         * Restore revisions.
         */
        RESTORE_REVISION,

        /**
         * Follow {@link Revision} and {@link Folder} object instances.
         */
        FOLLOW,

        /**
         * Unfollow {@link Revision} and {@link Folder} object instances.
         */
        UNFOLLOW,

        /**
         * Approve latest revision of {@link Revision} object instances.
         */
        APPROVE,

        /**
         * Approve latest revision by digitally signing.
         */
        SIGN_AND_APPROVE,

        /**
         * Reject latest revision of {@link Revision} object instances.
         */
        REJECT,

        /**
         * Create a document share for a {@link Folder}.
         */
        CREATE_DOCS_SHARE,

        /**
         * Remove a document share from a {@link Folder}.
         */
        REMOVE_DOCS_SHARE;
    }

    /**
     * Eagerly created sole instance; the private constructor below keeps other code from making
     * more.
     */
    private static final CapabilitiesManager INSTANCE = new CapabilitiesManager();

    private CapabilitiesManager()
    {
    }

    /**
     * Get an instance of this class.
     *
     * @return an instance of this class.
     */
    public static final CapabilitiesManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Get a map containing the results of capability tests. The returned map is of type
     * <code>java.util.HashMap&lt;String,Boolean&gt;</code>. The string keys represent the name of the capability and
     * the value indicates if the capability is applicable on the tested item. If a capability applies to more than one
     * item, then the capability result is the logical and ('&amp;') of the individual items results.
     *
     * @param items a list of items to test capabilities for. All items must be instances of the same target WCC
     *            instance.
     * @param capabilitiesToTest the capabilities to be tested
     *
     * @return A map containing the capability results.
     *
     * @throws IllegalArgumentException if the <code>items</code> list is <code>null</code> or empty.
     * @throws IllegalArgumentException if the <code>capabilitiesToTest</code> set is <code>null</code> or empty.
     */
    public HashMap<String, Boolean> getCapabilities(List<? extends AbstractItem> items,
                                                    Set<Capability> capabilitiesToTest)
    {
        // Both checks run before any lookup, so an empty batch never reaches the server.
        if (items == null || items.isEmpty())
            throw new IllegalArgumentException("items is null or empty");

        if (capabilitiesToTest == null || capabilitiesToTest.isEmpty())
            throw new IllegalArgumentException("capabilitiesToTest is null or empty");

        // The first item picks the target instance for the whole batch, which is why all items
        // must come from the same WCC instance.
        WccInstance wccInstance = getWccInstance(items.get(0).getWccInstanceName());
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "CapabilitiesManager#getCapabilities: ", wccInstanceName);

        // A copy is needed because the processor replaces non-shortcut links with their revisions
        // through ListIterator.set, which would otherwise change the caller's list.
        ArrayList<AbstractItem> serverItems = new ArrayList<AbstractItem>(items);
        CapabilitiesProcessor capabilitiesProcessor = new CapabilitiesProcessor(serverItems, capabilitiesToTest);
        // This is the processor's own live set, not a copy; it holds only the capabilities every
        // item's type supports.
        HashSet<Capability> serverCapabilities = capabilitiesProcessor.getServerCapabilities();

        // Null exactly when the processor removed every requested capability, because no item type
        // could take any of them.
        String testedCapabilities = capabilitiesProcessor.getTestedCapabilities();

        s_Logger.log(Level.FINE, "CapabilitiesManager#getCapabilities: testedCapabilities=", testedCapabilities);

        HashMap<String, Boolean> results;

        if (testedCapabilities == null)
        {
            // This means that none of the capabilities apply to the items so we do not need to call the server
            results = capabilitiesProcessor.getCapabilities(null);
        }
        else
        {
            // Reached only when at least one capability survived. In that case the processor
            // looped over every item without breaking early, so every non-shortcut link in
            // serverItems has already been replaced by its revision.
            DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_TEST_USER_CAPABILITIES");

            // Carries the comma-separated capability names built by the processor, for example
            // "DELETE,MOVE" in HashSet order.
            requestBinder.putLocal("testedCapabilities", toRidcString(testedCapabilities));

            // Create a comma-separated list of the objects to be tested
            boolean useDID = CapabilitiesMatrix.useDID(serverCapabilities);
            // A revision is sent by dID when any surviving capability is revision-level, and by
            // dDocName when any is document-level. For example, UPDATE_METADATA (REVISION) plus
            // CHECK_OUT (DOCUMENT) gives "dID:123,dDocName:ABC" for one revision.
            boolean useDDocName = CapabilitiesMatrix.useDDocName(serverCapabilities);

            StringBuilder sb = new StringBuilder();

            // Each item becomes one or two "key:value" tokens, and every item's tokens end with a
            // comma.
            for (AbstractItem item : serverItems)
            {
                if (item instanceof Revision)
                {
                    Revision r = (Revision) item;

                    // For unfiled expired documents, the dDocName component is not included.
                    boolean addDocName = true;
                    // An EXPIRED revision whose getIsFoldered is explicitly false leaves out its
                    // dDocName token. A null isFoldered keeps the token.
                    if ("EXPIRED".equalsIgnoreCase(r.getDStatus()))
                    {
                        Boolean isFoldered = r.getIsFoldered();
                        if (isFoldered != null && !isFoldered)
                            addDocName = false;
                    }

                    // Without a dDocName token the dID stands for the revision.
                    if (useDID || !(useDDocName && addDocName))
                    {
                        BigInteger dID = r.getDID();
                        assert dID != null;

                        sb.append("dID:");
                        sb.append(dID);
                    }

                    if (useDDocName && addDocName)
                    {
                        String dDocName = StringUtils.normalizeEmptyStringToNull(r.getDDocName());
                        assert dDocName != null;

                        // The separator is only needed when a dID token was already written for
                        // this revision.
                        if (useDID)
                            sb.append(',');

                        sb.append("dDocName:");
                        sb.append(dDocName);
                    }
                }
                else if (item instanceof Folder)
                {
                    // Empty GUIDs are normalized to null so that the assertion also catches an
                    // empty string.
                    String fFolderGUID = StringUtils.normalizeEmptyStringToNull(((Folder) item).getFFolderGUID());
                    assert fFolderGUID != null;

                    sb.append("fFolderGUID:");
                    sb.append(fFolderGUID);
                }
                else if (item instanceof Link)
                {
                    Link link = (Link) item;
                    // Only shortcut links can reach this branch, because the processor swapped
                    // every non-shortcut link for its revision.
                    assert link.isShortcut();

                    String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
                    assert fFileGUID != null;

                    sb.append("fFileGUID:");
                    sb.append(fFileGUID);
                }
                else
                    throw new UnsupportedOperationException("Cannot get capabilities for " + item.getClass().getName());

                // Appending a comma after every item and trimming once below is simpler than
                // tracking which item comes first.
                sb.append(',');
            }

            // Drops the single trailing comma. The batch is never empty, so sb always holds at
            // least one character here.
            String testedItems = sb.substring(0, sb.length() - 1);

            s_Logger.log(Level.FINE, "CapabilitiesManager#getCapabilities: testedItems=", testedItems);

            requestBinder.putLocal("testedItems", toRidcString(testedItems));

            try
            {
                DataBinder responseBinder = getResponseBinder(requestBinder);

                // The code reads one row per tested item from the TestResults result set of the
                // response.
                DataResultSet testResults = responseBinder.getResultSet("TestResults");

                assert testResults != null;

                // Starts from the map in which surviving capabilities are TRUE and removed ones
                // are FALSE, then turns to FALSE any capability that some row reports as "0".
                results = capabilitiesProcessor.getCapabilities(testResults);
            }
            catch (WccException wcce)
            {
                // WCC sometimes returns exceptions if an item cannot be found or accessed. We deal with these
                // errors by setting the capabilities to FALSE. For other errors we allow the exception to be propagated.
                int error = wcce.getErrorNumber();
                // Only these two error numbers are treated as an unreachable item; any other
                // WccException propagates unchanged.
                if (error != 12416 && error != 12418)
                    throw wcce;

                s_Logger.log(Level.FINE, "FLD_TEST_USER_CAPABILITIES could not find ",
                                         "or access an item, returning all FALSE capabilities");

                results = capabilitiesProcessor.getCapabilities(null);

                // Needed because getCapabilities(null) still holds the TRUE defaults the
                // constructor set for server-side capabilities. Overwriting them makes every
                // capability FALSE for the batch.
                for (Capability c : serverCapabilities)
                    results.put(c.toString(), Boolean.FALSE);
            }
        }

        assert results != null;

        // The processor's internal map is returned only through the unmodifiable wrapper, so
        // callers cannot alter results held by the processor.
        return UnmodifiableHashMap.wrap(results);
    }

    /**
     * Records, for each item type, which capabilities it supports. A Revision is checked against
     * both DOCUMENT and REVISION, which also decides whether dID or dDocName identifies it in the
     * request.
     */
    private static enum CapabilitiesMatrix
    {
        /**
         * Plain folders support the widest set, including creating children and managing docs
         * shares.
         */
        FOLDER(Capability.CREATE_CHILD_FOLDER,
               Capability.CREATE_CHILD_DOCUMENT,
               Capability.UPDATE_METADATA,
               Capability.UPDATE_SECURITY_GROUP,
               Capability.UPDATE_ACCOUNT,
               Capability.UPDATE_ACCESS_CONTROL_LIST,
               Capability.UPDATE_AUTHOR,
               Capability.MOVE,
               Capability.COPY,
               Capability.DELETE,
               Capability.PROPAGATE_METADATA,
               Capability.FOLLOW,
               Capability.UNFOLLOW,
               Capability.CREATE_DOCS_SHARE,
               Capability.REMOVE_DOCS_SHARE),

        /**
         * Folder shortcuts and document shortcuts support the same four capabilities.
         */
        FOLDER_SHORTCUT(Capability.UPDATE_METADATA,
               Capability.MOVE,
               Capability.COPY,
               Capability.DELETE),

        DOCUMENT_SHORTCUT(Capability.UPDATE_METADATA,
               Capability.MOVE,
               Capability.COPY,
               Capability.DELETE),

        /**
         * Capabilities tested per document, so they need the dDocName token.
         */
        DOCUMENT(Capability.FILE_DOCUMENT,
               Capability.UNFILE_DOCUMENT,
               Capability.MOVE,
               Capability.COPY,
               Capability.DELETE,
               Capability.CHECK_OUT,
               Capability.CANCEL_CHECK_OUT,
               Capability.CHECK_IN,
               Capability.FOLLOW,
               Capability.UNFOLLOW,
               Capability.APPROVE,
               Capability.SIGN_AND_APPROVE,
               Capability.REJECT),

        /**
         * Capabilities tested per revision, so they need the dID token. Note that UPDATE_METADATA
         * appears here and in both shortcut sets but not in DOCUMENT.
         */
        REVISION(Capability.UPDATE_METADATA,
               Capability.UPDATE_SECURITY_GROUP,
               Capability.UPDATE_ACCOUNT,
               Capability.UPDATE_ACCESS_CONTROL_LIST,
               Capability.UPDATE_AUTHOR,
               Capability.LATEST_REVISION,
               Capability.DELETE_REVISION,
               Capability.RESTORE_REVISION);

        private final EnumSet<Capability> m_Capabilities;

        /**
         * Copies the varargs into an EnumSet so that hasCapability is a constant-time membership
         * test.
         */
        private CapabilitiesMatrix(Capability ... capabilities)
        {
            assert capabilities != null;

            EnumSet<Capability> capSet = EnumSet.noneOf(Capability.class);

            for (Capability c : capabilities)
                capSet.add(c);

            this.m_Capabilities = capSet;
        }

        private boolean hasCapability(Capability c)
        {
            return this.m_Capabilities.contains(c);
        }

        /**
         * Decides by runtime type alone; item state other than the folder shortcut flag is not
         * consulted.
         */
        private static boolean canTestCapability(AbstractItem item, Capability capability)
        {
            // A revision accepts a capability listed under either DOCUMENT or REVISION. For
            // example, CHECK_OUT passes through DOCUMENT, while CREATE_CHILD_FOLDER is in neither
            // set and fails.
            if (item instanceof Revision)
                return DOCUMENT.hasCapability(capability) || REVISION.hasCapability(capability);

            // Link is checked before Folder, and only shortcut links are expected, since
            // non-shortcut links were already swapped for revisions.
            if (item instanceof Link)
            {
                assert ((Link) item).isShortcut();
                return DOCUMENT_SHORTCUT.hasCapability(capability);
            }

            if (item instanceof Folder)
            {
                if (((Folder) item).isShortcut())
                    return FOLDER_SHORTCUT.hasCapability(capability);

                return FOLDER.hasCapability(capability);
            }

            // Any other AbstractItem subtype aborts the whole capability request.
            throw new UnsupportedOperationException("Type not supported: " + item.getClass().getName());
        }

        /**
         * True as soon as one capability is revision-level. The result is false for an empty set.
         */
        private static boolean useDID(Set<Capability> capabilitiesSet)
        {
            for (Capability c : capabilitiesSet)
                if (REVISION.hasCapability(c))
                    return true;

            return false;
        }

        /**
         * True as soon as one capability is document-level. For example, {MOVE, DELETE} returns
         * true here, while {UPDATE_AUTHOR} returns false.
         */
        private static boolean useDDocName(Set<Capability> capabilitiesSet)
        {
            for (Capability c : capabilitiesSet)
                if (DOCUMENT.hasCapability(c))
                    return true;

            return false;
        }
    }

    /**
     * Works for one getCapabilities call. The constructor narrows the capabilities and seeds the
     * results, and getCapabilities then merges the server rows into the same map. Because state
     * builds up, each instance should serve a single request.
     */
    static final class CapabilitiesProcessor
    {
        /**
         * This is the same list the manager later encodes; the constructor rewrites its
         * non-shortcut links in place.
         */
        private final ArrayList<AbstractItem> m_ServerItems;
        /**
         * Maps capability name to outcome. It is seeded FALSE for removed capabilities and TRUE
         * for server-tested ones.
         */
        private final HashMap<String, Boolean> m_Results;
        /**
         * Capabilities that every processed item supports; it shrinks as items are examined.
         */
        private final HashSet<Capability> m_ServerCapabilities;
        /**
         * A comma-joined list of m_ServerCapabilities, or null when that set ended up empty.
         */
        private final String m_TestedCapabilities;

        CapabilitiesProcessor(ArrayList<AbstractItem> serverItems, Set<Capability> capabilitiesToTest)
        {
            this.m_ServerItems = serverItems;
            this.m_Results = new HashMap<String, Boolean>();
            this.m_ServerCapabilities = new HashSet<Capability>(capabilitiesToTest);

            // Remove from the capabilities set, any capabilities that do not apply to the revisions being tested. Also
            // put these items into the results with FALSE as their value.
            ListIterator<AbstractItem> serverItemIterator = serverItems.listIterator();
            // Each item removes the capabilities its type cannot take. The result is an
            // intersection across items: for a Folder and a Revision, CHECK_OUT drops out at the
            // folder while MOVE survives both.
            while (serverItemIterator.hasNext())
            {
                AbstractItem item = serverItemIterator.next();
                assert item != null;

                if (item instanceof Link)
                {
                    Link link = (Link) item;

                    // For non-shortcut links, the link presents as a standard document
                    if (!link.isShortcut())
                    {
                        // A non-shortcut link is treated as its revision for both the type check
                        // and the later request encoding.
                        item = link.getRevision();
                        assert item != null;

                        serverItemIterator.set(item);
                    }
                }

                Iterator<Capability> serverCapabilitiesIterator = this.m_ServerCapabilities.iterator();
                while (serverCapabilitiesIterator.hasNext())
                {
                    Capability c = serverCapabilitiesIterator.next();
                    assert c != null;

                    // Removing through the iterator is required, because removing from the set
                    // while it is being iterated would throw ConcurrentModificationException.
                    if (!CapabilitiesMatrix.canTestCapability(item, c))
                    {
                        serverCapabilitiesIterator.remove();

                        // A capability unsupported by any one item is FALSE for the whole batch,
                        // whatever the other items allow.
                        this.m_Results.put(c.toString(), Boolean.FALSE);
                    }
                }

                // Stops early once nothing is left to test. The remaining items are then neither
                // checked nor rewritten, which does not matter because no server call follows.
                if (this.m_ServerCapabilities.isEmpty())
                    break;
            }

            String testedCapabilities = null;

            // Pre-setting TRUE means a capability stays TRUE unless some server row reports "0",
            // which gives the logical AND across items.
            if (!this.m_ServerCapabilities.isEmpty())
            {
                // Initially assume the test result is true for all these capabilities
                StringBuilder sb = new StringBuilder();

                for (Capability c : this.m_ServerCapabilities)
                {
                    this.m_Results.put(c.toString(), Boolean.TRUE);

                    sb.append(c.toString());
                    sb.append(',');
                }

                // Strips the trailing comma. The set is non-empty here, so at least one name and
                // one comma were appended.
                testedCapabilities = sb.substring(0, sb.length() - 1);
            }

            this.m_TestedCapabilities = testedCapabilities;
        }

        /**
         * Returns the live set rather than a copy; the manager only reads it.
         */
        HashSet<Capability> getServerCapabilities()
        {
            return this.m_ServerCapabilities;
        }

        String getTestedCapabilities()
        {
            return this.m_TestedCapabilities;
        }

        /**
         * With null results, or when nothing was sent, it returns the seeded map unchanged. It
         * returns the internal map itself, so later writes by the caller show up here.
         */
        HashMap<String, Boolean> getCapabilities(DataResultSet testResults)
        {
            // Every row is checked for every tested capability. One "0" in any row makes that
            // capability FALSE, and any other value leaves the earlier outcome as it was.
            if (this.m_TestedCapabilities != null && testResults != null)
            {
                for (DataObject row : testResults.getRows())
                {
                    for (Capability c : this.m_ServerCapabilities)
                    {
                        String outcome = WccServiceInvoker.parseRidcString(row.get(c.toString()), String.class);
                        assert outcome != null;

                        if ("0".equals(outcome))
                            this.m_Results.put(c.toString(), Boolean.FALSE);
                    }
                }

                logTestResults(testResults);
            }

            return this.m_Results;
        }

        /**
         * Builds a per-row dump only when FINEST is enabled, so normal runs pay no lookup or
         * string cost.
         */
        private void logTestResults(DataResultSet testResults)
        {
            if (s_Logger.isLoggable(Level.FINEST))
            {
                StringBuilder output = new StringBuilder();

                // Each item is keyed by every identifier it might be reported under, namely
                // fFileGUID, dID, dDocName and fFolderGUID. This lets a row's dID column be
                // matched to a name whichever kind it holds.
                HashMap<String, AbstractItem> itemLookup = new HashMap<String, AbstractItem>();
                for (AbstractItem item : this.m_ServerItems)
                {
                    if (item instanceof Link)
                    {
                        Link link = (Link) item;
                        itemLookup.put(link.getFFileGUID(), link);

                        // A non-shortcut link stays keyed by its own GUID and is also indexed
                        // through its revision's keys.
                        if (!link.isShortcut())
                            item = link.getRevision();
                    }

                    if (item instanceof Revision)
                    {
                        Revision r = (Revision) item;
                        itemLookup.put(r.getDID().toString(), r);
                        itemLookup.put(r.getDDocName(), r);

                        // We also consider that the items may be accessed via a link
                        Link l = r.getOwnerLink();
                        if (l != null)
                            itemLookup.put(l.getFFileGUID(), l);
                    }
                    else if (item instanceof Folder)
                    {
                        itemLookup.put(((Folder) item).getFFolderGUID(), item);
                    }
                }

                for (DataObject row : testResults.getRows())
                {
                    String dType = WccServiceInvoker.parseRidcString(row.get("dType"), String.class);
                    String dID = WccServiceInvoker.parseRidcString(row.get("dID"), String.class);

                    // When no item matches, the row is still logged with its raw type and
                    // identifier.
                    AbstractItem item = itemLookup.get(dID);

                    if (item != null)
                    {
                        String name;
                        if (item instanceof Revision)
                            name = ((Revision) item).getDOriginalName();
                        else if (item instanceof Folder)
                            name = ((Folder) item).getFFolderName();
                        else if (item instanceof Link)
                            name = ((Link) item).getFFileName();
                        else
                            name = "UNKNOWN_ITEM_TYPE_" + item.getClass().getName();

                        output.append("  " + item.getClass().getSimpleName() + '|' + name + '|' + dType + '=' + dID + '\n');
                    }
                    else
                    {
                        output.append("  " + dType + '=' + dID + '\n');
                    }

                    for (Capability c : this.m_ServerCapabilities)
                    {
                        String outcome = WccServiceInvoker.parseRidcString(row.get(c.toString()), String.class);
                        assert outcome != null : c;

                        output.append("    " + c + ": " + outcome + '\n');
                    }
                }

                output.append("\n  Results map:\n");

                // Appends the final name-to-outcome map after the per-row outcomes, so the merged
                // result can be compared with the raw server values.
                for (Map.Entry<String, Boolean> entry : this.m_Results.entrySet())
                    output.append("    " + entry.getKey() + ": " + entry.getValue() + '\n');

                s_Logger.log(Level.FINEST, "CapabilitiesManager#logTestResults:\n", output);
            }
        }
    }
}
