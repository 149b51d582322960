/*
 * Lists, adds, removes, clears and emails the items in a WCC server's content basket. Each public
 * method picks a WccInstance, builds a request binder for one named service, fills it with
 * parameters or a BasketItems result set, and sends it through getResponseBinder. Only query reads
 * the reply: it matches basket rows to search rows by document name, groups them by dID into
 * revisions and renditions, filters by search text, sorts by original name and pages the result.
 * One shared instance serves all callers, and every method keeps its working data in local
 * variables.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Manages the content basket items stored at the WCC server.
 */
public class AssetBasketManager
    extends AbstractManager
{
    private final static WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Created once when the class loads and handed out by getInstance; since all callers share it,
     * no method stores per-call data in fields.
     */
    private final static AssetBasketManager s_Instance = new AssetBasketManager();

    public final static AssetBasketManager getInstance()
    {
        return s_Instance;
    }

    /**
     * Sends SHOW_BASKET to the instance chosen from the query's instance names and writes the
     * current page of assets, the page size and the total match count back into assetQuery.
     */
    public void query(AssetQuery assetQuery)
    {
        if (assetQuery == null)
            throw new NullPointerException("assetQuery");

        String searchText = assetQuery.getSearchText();
        int itemOffset = assetQuery.getItemOffset();
        int maxItemCount = assetQuery.getMaxItemCount();

        WccInstance wccInstance = getWccInstance(assetQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        DataBinder requestBinder = createRequestBinder(wccInstance, "SHOW_BASKET");
        DataBinder responseBinder = getResponseBinder(requestBinder);

        ArrayList<AssetBasketItem> assets = new ArrayList<AssetBasketItem>();
        // SearchResults yields one asset per row, while BasketItems holds the per-rendition rows
        // those assets are built from; a missing BasketItems set leaves cbRows empty, so every
        // asset comes out with no revisions.
        DataResultSet searchResultSet = responseBinder.getResultSet("SearchResults");
        DataResultSet renditionResultSet = responseBinder.getResultSet("BasketItems");
        ArrayList<DataObject> cbRows = new ArrayList<DataObject>();
        if (renditionResultSet != null)
            cbRows.addAll(renditionResultSet.getRows());

        // The text is quoted, so regex characters match literally, and find makes it a
        // case-insensitive substring test: "a.b" matches "Report A.B.pdf" but not "axb". Null or
        // empty text disables filtering.
        Pattern pattern =
            (searchText == null || searchText.length() == 0) ? null : Pattern.compile(Pattern.quote(searchText),
                                                                                      Pattern.CASE_INSENSITIVE |
                                                                                      Pattern.UNICODE_CASE);
        if (searchResultSet != null)
        {
            List<DataObject> srchResultRows = searchResultSet.getRows();
            for (DataObject srchResultRow : srchResultRows)
            {
                String dDocName =
                    parseRidcString(srchResultRow.get("dDocName"), String.class);
                BigInteger dID =
                    parseRidcString(srchResultRow.get("dID"), BigInteger.class);
                // The search row's dID is passed as the latest dID, against which each basket
                // revision is later compared to set newRevision.
                AssetBasketItem asset = constructAsset(wccInstanceName, filterByDDocName(cbRows, dDocName), dID);
                String dOriginalName = asset.getDOriginalName();
                // With a filter active, an asset whose original name is null is dropped; with no
                // filter it is kept.
                if (pattern != null && (dOriginalName == null || !pattern.matcher(dOriginalName).find()))
                    continue;
                assets.add(asset);
            }
        }

        // Assets are ordered by original name using the instance's configured string comparator,
        // before paging, so pages stay stable across offsets.
        final Comparator<String> stringComparator =
            wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();
        Collections.sort(assets, new Comparator<AssetBasketItem>()
        {
            @Override
            public int compare(AssetBasketItem asset1, AssetBasketItem asset2)
            {
                return stringComparator.compare(asset1.getDOriginalName(), asset2.getDOriginalName());
            }
        });

        // The hit count is taken from the full sorted list before paging; if the page holds 10 of
        // 25 matches, itemCount is 10 and hitCount is 25.
        UnmodifiableArrayList<AssetBasketItem> allItems = UnmodifiableArrayList.wrap(assets);
        UnmodifiableArrayList<AssetBasketItem> pagedItems =
            UnmodifiableArrayList.wrap(subList(allItems, itemOffset, maxItemCount));

        assetQuery.setAssets(pagedItems);
        assetQuery.setItemCount(pagedItems.size());
        assetQuery.setHitCount((long)allItems.size());
    }

    /**
     * A null or empty list raises NullPointerException rather than an argument error. All rows go
     * to the instance named by the first rendition, and the reply binder is discarded, so the call
     * is made only for its effect on the server.
     */
    public void addToBasket(ArrayList<Rendition> renditions)
    {
        if (renditions == null || renditions.size() == 0)
            throw new NullPointerException("renditions");

        WccInstance wccInstance = getWccInstance(new String[]{ renditions.get(0).getWccInstanceName() });
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AssetBasketManager#addToBasket: ", new Object[]{ wccInstanceName, " ",
                                                                                   renditions.size() });
        DataBinder requestBinder = createRequestBinder(wccInstance, "ADD_TO_BASKET");
        DataResultSet basketItems = new DataResultSetImpl();
        requestBinder.addResultSet("BasketItems", basketItems);
        {
            // Field order must match the order of values in each row: dID first, then the
            // rendition label sent as extraRenditionName.
            ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>(2);
            fields.add(new DataResultSet.Field("dID"));
            fields.add(new DataResultSet.Field("extraRenditionName"));
            basketItems.setFields(fields);

            for (Rendition rendition : renditions)
            {
                ArrayList<String> row = new ArrayList<String>(2);
                // The dID comes from the rendition's revision, so a rendition without a revision
                // fails here before anything is sent.
                row.add(rendition.getRevision().getDID().toString());
                row.add(rendition.getRenditionLabel());
                basketItems.addRow(row);
            }
        }
        getResponseBinder(requestBinder);
    }

    /**
     * Same request shape as addToBasket, but it takes the rendition objects that query builds,
     * reading dID and label straight from the rendition instead of from a revision.
     */
    public void removeFromBasket(ArrayList<AssetBasketItem.Rendition> renditions)
    {
        if (renditions == null || renditions.size() == 0)
            throw new NullPointerException("renditions");

        WccInstance wccInstance = getWccInstance(new String[]{ renditions.get(0).getWccInstanceName() });
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AssetBasketManager#removeFromBasket: ", new Object[]{ wccInstanceName, " ",
                                                                                        renditions.size() });
        DataBinder requestBinder = createRequestBinder(wccInstance, "REMOVE_FROM_BASKET");
        DataResultSet basketItems = new DataResultSetImpl();
        requestBinder.addResultSet("BasketItems", basketItems);
        {
            ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>(2);
            fields.add(new DataResultSet.Field("dID"));
            fields.add(new DataResultSet.Field("extraRenditionName"));
            basketItems.setFields(fields);

            for (AssetBasketItem.Rendition rendition : renditions)
            {
                ArrayList<String> row = new ArrayList<String>(2);
                row.add(rendition.getDID().toString());
                row.add(rendition.getRenLabel());
                basketItems.addRow(row);
            }
        }
        getResponseBinder(requestBinder);
    }

    /**
     * Sends EMPTY_BASKET with no parameters beyond the service name; wccInstance is not checked
     * for null here.
     */
    public void clearBasket(WccInstance wccInstance)
    {
        DataBinder requestBinder = createRequestBinder(wccInstance, "EMPTY_BASKET");
        getResponseBinder(requestBinder);
    }

    /**
     * Items are sent as flat parameters keyed by a zero-based index prefix, and totalSelected
     * tells the server how many index groups to read: two renditions give totalSelected 2 and keys
     * 0_dID through 1_renUrl.
     */
    public void emailLinks(ArrayList<Rendition> renditions, String emailAddresses)
    {
        if (renditions == null || renditions.size() == 0)
            throw new NullPointerException("renditions");
        if (emailAddresses == null)
            throw new NullPointerException("emailAddresses");

        WccInstance wccInstance = getWccInstance(new String[]{ renditions.get(0).getWccInstanceName() });
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AssetBasketManager#emailLinks: ", new Object[]{ wccInstanceName, " ",
                                                                                 renditions.size() });
        DataBinder requestBinder = createRequestBinder(wccInstance, "CB_SEND_EMAIL_LINKS");
        setRequiredRequestParameter(requestBinder, "emailAddresses", emailAddresses);
        setRequiredRequestParameter(requestBinder, "totalSelected", renditions.size());
        // The subject text comes from the model resource bundle with no format arguments, so it is
        // the same for every message.
        String emailSubject =
            LocalizationUtils.formatMessage(ModelResourceBundle.class, "EMAIL_ASSETS_SUBJECT", new Object[]{ });
        setRequiredRequestParameter(requestBinder, "emailSubject", emailSubject);
        for (int i = 0; i < renditions.size(); i++)
        {
            Rendition rendition = renditions.get(i);
            setRequiredRequestParameter(requestBinder, i + "_dID",
                                        rendition.getRevision().getDID());
            setRequiredRequestParameter(requestBinder, i + "_dDocName",
                                        rendition.getRevision().getDDocName());
            setRequiredRequestParameter(requestBinder, i + "_dRevLabel",
                                        rendition.getRevision().getDRevLabel());
            setRequiredRequestParameter(requestBinder, i + "_dOriginalName",
                                        rendition.getRevision().getDOriginalName());
            setRequiredRequestParameter(requestBinder, i + "_dDocTitle",
                                        rendition.getRevision().getDDocTitle());
            setRequiredRequestParameter(requestBinder, i + "_renLabel",
                                        rendition.getRendName());
            setRequiredRequestParameter(requestBinder, i + "_renFlag",
                                        rendition.getRendType());
            // The flag is 1 only when the rendition has a URL, and the renUrl key is added only in
            // that case, so readers must check the flag before looking up the URL.
            setRequiredRequestParameter(requestBinder, i + "_hasExternalUrl",
                                        (rendition.getRendUrl() == null ? 0 : 1));
            if (rendition.getRendUrl() != null)
            {
                setRequiredRequestParameter(requestBinder, i + "_renUrl",
                                            rendition.getRendUrl());
            }
        }
        getResponseBinder(requestBinder);
    }

    /**
     * Flattens assets, their revisions and each revision's renditions into one running index, so
     * every rendition becomes its own indexed group with the asset and revision fields repeated.
     */
    public void emailAssetLinks(ArrayList<AssetBasketItem> assets, String emailAddresses)
    {
        if (assets == null || assets.size() == 0)
            throw new NullPointerException("assets");
        if (emailAddresses == null)
            throw new NullPointerException("emailAddresses");

        WccInstance wccInstance = getWccInstance(new String[]{ assets.get(0).getWccInstanceName() });
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "AssetBasketManager#emailAssetLinks: ", new Object[]{ wccInstanceName });
        DataBinder requestBinder = createRequestBinder(wccInstance, "CB_SEND_EMAIL_LINKS");
        setRequiredRequestParameter(requestBinder, "emailAddresses", emailAddresses);
        String emailSubject =
            LocalizationUtils.formatMessage(ModelResourceBundle.class, "EMAIL_ASSETS_SUBJECT", new Object[]{ });
        setRequiredRequestParameter(requestBinder, "emailSubject", emailSubject);
        // numItems counts renditions, not assets: one asset with revisions holding 1 and 2
        // renditions yields indices 0, 1 and 2 and totalSelected 3.
        int numItems = 0;
        for (AssetBasketItem asset : assets)
        {
            for (AssetBasketItem.AssetRevision assetRevision : asset.getRevisions())
            {
                for (AssetBasketItem.Rendition rendition : assetRevision.getRenditions())
                {
                    setRequiredRequestParameter(requestBinder, numItems + "_dID",
                                                rendition.getDID());
                    setRequiredRequestParameter(requestBinder, numItems + "_dDocName",
                                                asset.getDDocName());
                    setRequiredRequestParameter(requestBinder, numItems + "_dRevLabel",
                                                assetRevision.getDRevLabel());
                    setRequiredRequestParameter(requestBinder, numItems + "_dOriginalName",
                                                asset.getDOriginalName());
                    setRequiredRequestParameter(requestBinder, numItems + "_dDocTitle",
                                                assetRevision.getDDocTitle());
                    setRequiredRequestParameter(requestBinder, numItems + "_renLabel",
                                                rendition.getRenLabel());
                    setRequiredRequestParameter(requestBinder, numItems + "_renFlag",
                                                rendition.getRenFlag());
                    setRequiredRequestParameter(requestBinder, numItems + "_hasExternalUrl",
                                                (rendition.getRenUrl() == null ? 0 : 1));
                    if (rendition.getRenUrl() != null)
                    {
                        setRequiredRequestParameter(requestBinder,
                                                    numItems + "_renUrl",
                                                    rendition.getRenUrl());
                    }
                    numItems++;
                }
            }
        }
        // Set only after the loops because the count is not known until every rendition has been
        // visited; assets with no renditions still produce a request with totalSelected 0.
        setRequiredRequestParameter(requestBinder, "totalSelected", numItems);
        getResponseBinder(requestBinder);
    }

    //
    // Utilities
    //

    private AssetBasketItem constructAsset(String wccInstanceName, ArrayList<DataObject> rows, BigInteger latestDID)
    {
        // The rows all share one document name and arrive sorted by dID_cb ascending, which keeps
        // equal dIDs adjacent so that each change of dID opens exactly one revision.
        AssetBasketItem asset = new AssetBasketItem();

        ArrayList<AssetBasketItem.AssetRevision> revisions = new ArrayList<AssetBasketItem.AssetRevision>();

        HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
        // Starting at -1 makes the first row open a revision unless its dID_cb is itself -1.
        BigInteger lastDID = BigInteger.valueOf(-1);
        for (DataObject row : rows)
        {
            BigInteger currentDID =
                parseRidcString(row.get("dID_cb"), BigInteger.class);
            if (!lastDID.equals(currentDID))
            {
                // These are overwritten at every new revision, so the asset ends up with the
                // document name and original name of its highest-dID revision.
                putProperty(properties, "dDocName_cb", row, String.class);
                putProperty(properties, "dOriginalName_cb", row, String.class);
                // Also overwritten per revision, so the final value compares against the highest
                // basket dID: with latest dID 120 and basket revisions 100 and 110 it is true; if
                // 120 is in the basket it is false.
                properties.put("newRevision", latestDID.compareTo(currentDID) > 0);
                // filterByDID rescans every row of the document, picking out all renditions of
                // this revision, not just the rows from here on.
                revisions.add(constructAssetRev(wccInstanceName, filterByDID(rows, currentDID)));
                lastDID = currentDID;
            }
        }

        // Sort from the latest to the old
        Collections.sort(revisions, new Comparator<AssetBasketItem.AssetRevision>()
        {
            @Override
            public int compare(AssetBasketItem.AssetRevision revision1, AssetBasketItem.AssetRevision revision2)
            {
                // Negating the comparison puts the highest revision ID first.
                return -1 * revision1.getDRevisionID().compareTo(revision2.getDRevisionID());
            }
        });

        revisions = UnmodifiableArrayList.wrap(revisions);
        properties.put("revisions", revisions);

        asset.setProperties(wccInstanceName, properties, true);

        return asset;
    }

    /**
     * Builds one revision from rows that share a dID_cb: revision fields come from the first row
     * only, and every row, the first included, also becomes a rendition.
     */
    private AssetBasketItem.AssetRevision constructAssetRev(String wccInstanceName, ArrayList<DataObject> rows)
    {
        // The instance is looked up by name only to reach the configured string comparator used to
        // order renditions by label.
        WccInstance wccInstance = getWccInstance(new String[]{ wccInstanceName });
        AssetBasketItem.AssetRevision assetRev = new AssetBasketItem.AssetRevision();

        ArrayList<AssetBasketItem.Rendition> renditions = new ArrayList<AssetBasketItem.Rendition>();

        boolean assetRevBuilt = false;
        HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
        for (DataObject row : rows)
        {
            if (!assetRevBuilt)
            {
                // The dID and revision ID are stored as Long here, while the filters parse dID_cb
                // as BigInteger.
                putProperty(properties, "dID_cb", row, Long.class);
                putProperty(properties, "dDocTitle_cb", row, String.class);
                putProperty(properties, "dRendition1_cb", row, String.class);
                putProperty(properties, "dRendition2_cb", row, String.class);
                putProperty(properties, "dRevLabel_cb", row, String.class);
                putProperty(properties, "dRevisionID_cb", row, Long.class);

                assetRevBuilt = true;
            }
            AssetBasketItem.Rendition rendition = constructRendition(wccInstanceName, row);
            renditions.add(rendition);
        }

        final Comparator<String> stringComparator =
            wccInstance.getWccInstanceConfiguration().getWccConfiguration().getDefaultStringComparator();
        Collections.sort(renditions, new Comparator<AssetBasketItem.Rendition>()
        {
            @Override
            public int compare(AssetBasketItem.Rendition rendition1, AssetBasketItem.Rendition rendition2)
            {
                return stringComparator.compare(rendition1.getRenLabel(), rendition2.getRenLabel());
            }
        });
        renditions = UnmodifiableArrayList.wrap(renditions);
        properties.put("renditions", renditions);
        assetRev.setProperties(wccInstanceName, properties, true);
        return assetRev;
    }

    /**
     * Copies the five rendition columns of a single row into a new rendition; the column names
     * carry the _cb suffix used by BasketItems rows.
     */
    private AssetBasketItem.Rendition constructRendition(String wccInstanceName, DataObject row)
    {
        AssetBasketItem.Rendition rendition = new AssetBasketItem.Rendition();
        HashMap<String, Serializable> properties = new HashMap<String, Serializable>();

        putProperty(properties, "dID_cb", row, Long.class);
        putProperty(properties, "renLabel_cb", row, String.class);
        putProperty(properties, "renFlag_cb", row, String.class);
        putProperty(properties, "renUrl_cb", row, String.class);
        putProperty(properties, "contentCategory_cb", row, String.class);

        rendition.setProperties(wccInstanceName, properties, true);

        return rendition;
    }

    //
    // Filters
    //

    private ArrayList<DataObject> filterByDDocName(ArrayList<DataObject> rows, String dDocName)
    {
        // Keeps rows whose parsed dDocName_cb equals the given name, then sorts them by dID_cb
        // ascending, the order constructAsset relies on to group revisions.
        ArrayList<DataObject> rs = new ArrayList<DataObject>();
        for (DataObject row : rows)
        {
            String docName = parseRidcString(row.get("dDocName_cb"), String.class);
            if (dDocName.equals(docName))
            {
                rs.add(row);
            }
        }

        Collections.sort(rs, new Comparator<DataObject>()
        {
            @Override
            public int compare(DataObject asset1, DataObject asset2)
            {
                // The static parser returns BigInteger directly, so no cast is needed; the values
                // are compared numerically, so dID 9 sorts before dID 10.
                BigInteger dID1 =
                    WccServiceInvoker.parseRidcString(asset1.get("dID_cb"), BigInteger.class);
                BigInteger dID2 =
                    WccServiceInvoker.parseRidcString(asset2.get("dID_cb"), BigInteger.class);
                return dID1.compareTo(dID2);
            }
        });

        return rs;
    }

    /**
     * Returns the rows whose dID_cb equals dID, in their incoming order, so renditions within a
     * revision keep the ascending order set by filterByDDocName until constructAssetRev sorts them
     * by label.
     */
    private ArrayList<DataObject> filterByDID(ArrayList<DataObject> rows, BigInteger dID)
    {
        ArrayList<DataObject> rs = new ArrayList<DataObject>();
        for (DataObject row : rows)
        {
            BigInteger id = parseRidcString(row.get("dID_cb"), BigInteger.class);
            if (dID.equals(id))
            {
                rs.add(row);
            }
        }
        return rs;
    }
}
