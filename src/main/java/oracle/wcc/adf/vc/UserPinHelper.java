/*
 * Saves and restores snapshots of the current list-page UI state as named pins in the session's
 * user properties. Each pin's state is built from the main, search-bar and per-page beans into a
 * JsonPageState. That object is serialized to JSON with one shared ObjectMapper and stored under a
 * key made from the prefix and the pin id. A summary property keeps alternating id and label
 * strings, newest pin first. Activating a pin parses its JSON, checks it with validateStates, then
 * writes page type, query type, query, folder and view back into the beans. Two static converters
 * turn folder GUIDs in a pin into "###"-prefixed paths and back again.
 */
package oracle.wcc.adf.vc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.UUID;
import java.util.logging.Level;

import oracle.wcc.adf.model.AssetQuery;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.FavoriteQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.FolderQuery;
import oracle.wcc.adf.model.LibraryQuery;
import oracle.wcc.adf.model.UserProperties;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.vc.resource.PinningBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * Singleton that holds only static state; every pin lives in the session's UserProperties, so each
 * call reads the store afresh.
 */
public class UserPinHelper implements Serializable
{
    /**
     * Both JsonPageState constructors write this into every pin, so each serialized pin carries
     * it; a parsed pin that lacks the field keeps this value from the no-arg constructor.
     */
    private static final String WCC_SERIAL_VERSION = "1";   // update whenever ui state changes...

    /**
     * The summary list is flat and paired, e.g. [id0, label0, id1, label1]; getUserPins,
     * deleteUserPin and clearAllUserPins all rely on ids sitting at even indexes.
     */
    private static final String PINNING_SUMMARY_USER_TOPIC = "oracle.wcc.adf.vc.pinning.summary";
    /**
     * Prefix plus a pin's UUID gives the key of that pin's JSON, e.g. "oracle.wcc.adf.vc.pinning."
     * + "<uuid>".
     */
    private static final String PINNING_USER_TOPIC_PREFIX = "oracle.wcc.adf.vc.pinning.";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * One mapper is shared by every parse and write in this class; it is configured once in the
     * static block below.
     */
    private static final ObjectMapper s_ObjectMapper = new ObjectMapper();
    private static final UserPinHelper s_Instance;

    /**
     * Comments are allowed in the JSON, private fields are read and written directly because
     * JsonPageState has no accessors, and unknown properties are skipped so JSON carrying extra
     * fields still parses.
     */
    static
    {
        s_ObjectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        s_ObjectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        s_ObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        s_Instance = new UserPinHelper();
    }

    private static ObjectMapper getObjectMapper()
    {
        return s_ObjectMapper;
    }

    /**
     * Always returns the one instance built in the static initializer.
     */
    public static UserPinHelper getInstance()
    {
        return s_Instance;
    }

    /**
     * Private so the static initializer's instance is the only one.
     */
    private UserPinHelper()
    {
        s_Logger.log(Level.FINE, "constructor");
    }

    /**
     * Walks the summary list two entries at a time: [a, A, b, B] yields UserPin(a, A) then
     * UserPin(b, B), keeping the stored newest-first order. A null or empty list gives an empty
     * result, never null.
     */
    public ArrayList<UserPin> getUserPins()
    {
        ArrayList<UserPin> userPins = new ArrayList<UserPin>();
        UserProperties up = WccContext.getWccSession().getUserProperties();

        ArrayList<String> pins = up.getListProperty(PINNING_SUMMARY_USER_TOPIC);
        if ((pins != null) && (pins.size() > 0)) {
            int count = pins.size();
            // The counter advances inside the body, twice per pass, so each pass consumes exactly
            // one id and its label.
            for (int i=0; i < count; ) {
                String pinId = pins.get(i++);
                String pinLabel = pins.get(i++);
                userPins.add(new UserPin(pinId, pinLabel));
            }
        }

        return userPins;
    }

    /**
     * The pin's JSON is captured from the beans before the store is touched, and a fresh random
     * UUID keeps pin ids distinct. Both the JSON and a summary entry are written, so getUserPins
     * lists the new pin first.
     */
    public UserPin createUserPin(String pinLabel)
    {
        assert pinLabel != null;

        String pinId = UUID.randomUUID().toString();
        String pinValue = captureStates();

        UserProperties up = WccContext.getWccSession().getUserProperties();

        //
        // Add pin data
        //
        up.setProperty(PINNING_USER_TOPIC_PREFIX+pinId, pinValue);

        //
        // Add pin summary data to front of list
        //
        ArrayList<String> pins = up.getListProperty(PINNING_SUMMARY_USER_TOPIC);
        // The stored list is copied, and the copy is edited and written back with setListProperty.
        ArrayList<String> updatedPins = (pins == null) ? new ArrayList<String>() : new ArrayList<String>(pins);
        // The label goes in first and the id is then put in front of it, so the pair reads id,
        // label: [b, B] becomes [A, b, B] and then [a, A, b, B].
        updatedPins.add(0, pinLabel);   // index 0
        updatedPins.add(0, pinId);      // index 0
        up.setListProperty(PINNING_SUMMARY_USER_TOPIC, updatedPins);

        return new UserPin(pinId, pinLabel);
    }

    /**
     * Only the JSON under the existing id is replaced; the summary list is left alone, so the pin
     * keeps its label and place.
     */
    public void overwriteUserPin(UserPin userPin)
    {
        assert userPin != null;

        String pinId = userPin.getID();
        String pinValue = captureStates();

        UserProperties up = WccContext.getWccSession().getUserProperties();

        //
        // Overwrite pin data
        //
        up.setProperty(PINNING_USER_TOPIC_PREFIX+pinId, pinValue);
    }

    /**
     * A pin with no stored JSON is only logged at FINE level; no state changes and the user sees
     * no message.
     */
    public void activateUserPin(String pinId)
    {
        assert pinId != null;

        UserProperties up = WccContext.getWccSession().getUserProperties();
        String pinValue = up.getProperty(PINNING_USER_TOPIC_PREFIX+pinId);

        if (pinValue == null) {
            s_Logger.log(Level.FINE, "Could not activate a pin with null value");
        }
        else {
            restoreStates(pinId, pinValue);
        }
    }

    /**
     * Removes the pin's JSON and then its id and label pair from the summary list.
     */
    public void deleteUserPin(String pinId)
    {
        assert pinId != null;

        UserProperties up = WccContext.getWccSession().getUserProperties();

        //
        // Retrieve pin from store
        //
        String pinValue = up.getProperty(PINNING_USER_TOPIC_PREFIX+pinId);
        // With no JSON stored, the method returns before the summary list is read or written.
        if (pinValue == null) {
            return;
        }

        //
        // Clear pin data
        //
        up.setProperty(PINNING_USER_TOPIC_PREFIX+pinId, null);

        //
        // Remove pin summary data
        //
        ArrayList<String> pins = up.getListProperty(PINNING_SUMMARY_USER_TOPIC);
        // An empty or missing summary leaves nothing to remove, so the list is not rewritten.
        if ((pins == null) || (pins.size() == 0)) {
            return;
        }

        ArrayList<String> updatedPins = new ArrayList<String>(pins);
        // The iterator always stands on an id when the loop tests hasNext. Deleting b from [a, A,
        // b, B]: it reads a, skips A, reads b, and removes b and B, leaving [a, A].
        ListIterator<String> iterator = updatedPins.listIterator();
        while (iterator.hasNext()) {
            String pid = iterator.next();
            if (pinId.equals(pid)) {
                // remove() drops the id just returned; the following next() returns its label,
                // which the second remove() drops.
                iterator.remove();      // index 0 = id
                iterator.next();
                iterator.remove();      // index 1 = label
                break;
            }
            // Skips the label of a pin that did not match, so the next pass reads an id.
            iterator.next();
        }
        up.setListProperty(PINNING_SUMMARY_USER_TOPIC, updatedPins);
    }

    /**
     * Uses the ids in the summary list to clear each pin's JSON, then clears the summary itself.
     */
    public void clearAllUserPins()
    {
        UserProperties up = WccContext.getWccSession().getUserProperties();

        //
        // Remove pin data
        //
        ArrayList<String> pins = up.getListProperty(PINNING_SUMMARY_USER_TOPIC);
        ListIterator<String> iterator = (pins == null) ? new ArrayList<String>().listIterator() : pins.listIterator();

        //
        // Clear pin data
        //
        while (iterator.hasNext()) {
            String pinId = iterator.next();
                // The label is read only to keep the iterator on the id positions.
                iterator.next();    // Just consume pin label
                up.setProperty(PINNING_USER_TOPIC_PREFIX+pinId, null);
        }

        //
        // Remove all pin summary data
        //
        up.setListProperty(PINNING_SUMMARY_USER_TOPIC, null);
    }

    /**
     * Checks a pin JSON string given from outside; it returns true only when the string parses and
     * passes validateStates. If parsing fails, the exception handler runs and no error message is
     * set.
     */
    public boolean validatePinParameter(String pin)
    {
        assert pin != null;

        boolean result = false;
        ObjectMapper mapper = UserPinHelper.getObjectMapper();

        JsonPageState jps = null;
        try {
            jps = mapper.readValue(pin, JsonPageState.class);
        }
        catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }

        if (jps != null) {
            String userErrorMsg = null;
            //
            // Validate JSON
            //
            try {
                result = validateStates(jps);
                if (!result) {
                    //
                    // Ensure we display the right message in the empty page
                    //
                    userErrorMsg = "";    // Just set invalid message
                }
            }
            catch (Exception exp) {
                //
                // Set user specific error message if possible
                //
                WccException userError = WccExceptionHandler.getUserError(exp);
                // If validation throws and no user error can be drawn from the exception,
                // userErrorMsg stays null and no message is set.
                if (userError != null) {
                    userErrorMsg = userError.getErrorMessage();
                }
            }

            // Any non-null message, even an empty one, sets the INVALID_PIN_MESSAGE error.
            if (userErrorMsg != null) {
                TaskFlowBean.setErrorMessage(PinningBundle.class, "INVALID_PIN_MESSAGE", userErrorMsg);
            }
        }

        return result;
    }

    /**
     * Builds a JsonPageState for the current page type and returns it as a JSON string. Each page
     * fills only its own query slot, or the hash for packaged search. The result is null for page
     * types outside the switch or when writing fails.
     */
    String captureStates()
    {
        String pinString = null;

        MainBean mainBean = MainBean.getCurrentInstance();
        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();

        MainBean.PageType pageType = mainBean.getPageType();
        assert (pageType != null);
        SearchBarBean.QueryType queryType = searchBarBean.getQueryType();
        assert (queryType != null);

        JsonPageState jps = null;
        PersonalizationBean.ViewType viewType = null;
        String wccInstanceName = null;
        String queryFolderGUID = null;
        String queryFolderSourceGUID = null;
        switch (pageType) {
            case DOCUMENT_LIST_PAGE:
            case TRASH_LIST_PAGE:
            {
                //
                // Get the selected view before getting the query folder
                //
                viewType = DocumentsBean.getCurrentInstance().getSelectedView();

                // The query folder may be null when no folder has been entered; the instance name
                // and GUID then stay null, and restore falls back to the query's own folder.
                Folder queryFolder = searchBarBean.getCurrentQueryFolder();
                wccInstanceName = (queryFolder == null) ? null : queryFolder.getWccInstanceName();
                queryFolderGUID = (queryFolder == null) ? null : queryFolder.getFFolderGUID();
                // The source folder GUID comes from DocumentsBean apart from the query folder, so
                // it can be set while the query folder is null.
                queryFolderSourceGUID = DocumentsBean.getCurrentInstance().getSourceFolderGUID();

                DocumentQuery docQuery = searchBarBean.getDocumentQuery();
                DocumentQuery.JsonDocumentQuery jsonQuery = docQuery.copyToJson();

                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID,
                                        queryFolderSourceGUID, jsonQuery, null, null, null, null, null);
                break;
            }

            // Library, favorite and folder pages store no instance name or folder GUIDs; those
            // stay null from the declarations above.
            case LIBRARY_LIST_PAGE:
            {
                //
                // Get the selected view
                //
                viewType = LibrariesBean.getCurrentInstance().getSelectedView();

                LibraryQuery libQuery = searchBarBean.getLibraryQuery();
                LibraryQuery.JsonLibraryQuery jsonQuery = libQuery.copyToJson();

                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID,
                                        queryFolderSourceGUID, null, jsonQuery, null, null, null, null);
                break;
            }

            case FAVORITE_LIST_PAGE:
            {
                //
                // Get the selected view
                //
                viewType = FavoritesBean.getCurrentInstance().getSelectedView();

                FavoriteQuery favQuery = searchBarBean.getFavoriteQuery();
                FavoriteQuery.JsonFavoriteQuery jsonQuery = favQuery.copyToJson();

                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID,
                                        queryFolderSourceGUID, null, null, jsonQuery, null, null, null);
                break;
            }

            case FOLDER_LIST_PAGE:
            {
                //
                // Get the selected view
                //
                viewType = FoldersBean.getCurrentInstance().getSelectedView();

                FolderQuery fldQuery = searchBarBean.getFolderQuery();
                FolderQuery.JsonFolderQuery jsonQuery = fldQuery.copyToJson();

                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID,
                                        queryFolderSourceGUID, null, null, null, jsonQuery, null, null);
                break;
            }

            // No view is read for assets, so viewType stays null; validateStates and restoreStates
            // ask for no view on this page.
            case ASSET_LIST_PAGE:
            {
                AssetQuery assetQuery = searchBarBean.getAssetQuery();
                AssetQuery.JsonAssetQuery jsonQuery = assetQuery.copyToJson();

                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID, queryFolderSourceGUID,
                                        null, null, null, null, jsonQuery, null);
                break;
            }

            case PACKAGED_SEARCH_PAGE:
            {
                // Only the location hash is stored, so restore sets just that hash on
                // DocumentsBean.
                String psLocationHash = DocumentsBean.getCurrentInstance().getPackagedSearchHash();
                //
                // The packaged search state is free form; only its location hash is stored.
                //
                jps = new JsonPageState(pageType, queryType, viewType, wccInstanceName, queryFolderGUID,
                                                    queryFolderSourceGUID, null, null, null, null, null, psLocationHash);
                break;
            }

            // jps stays null here, so no JSON is written and null is returned.
            default:
                //
                // View reference pins not supported / required so far
                //
                break;
        }

        // json serialize of new Object
        if (jps != null) {
            // The mapper writes into an in-memory stream, and the bytes are then turned into a
            // String as UTF-8.
            ObjectMapper mapper = UserPinHelper.getObjectMapper();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                mapper.writeValue(baos, jps);
                pinString = baos.toString(CHARSET_UTF8);
            } catch (IOException e) {
                // On a write failure the handler runs and pinString stays null, which is what the
                // caller gets back.
                WccExceptionHandler.handleException(e);
            }
            finally
            {
                try {
                    // Any failure while closing the in-memory stream is ignored, so it cannot
                    // replace the result.
                    baos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        s_Logger.log(Level.FINER, "serialized pin string = ", pinString);
        return pinString;
    }

    /**
     * Uses the current MainBean; the three-argument form lets a caller pass its own.
     */
    void restoreStates(String pinId, String pinnedStates)
    {
        MainBean mainBean = MainBean.getCurrentInstance();
        restoreStates(pinId, pinnedStates, mainBean);
    }

    /**
     * Parses the pin and validates it before any bean changes. A parse failure or a failed check
     * leaves the UI exactly as it was. The page type and query type are set first, and then the
     * page-specific query, folder and view.
     */
    void restoreStates(String pinId, String pinnedStates, MainBean mainBean)
    {
        assert pinnedStates != null;
        assert mainBean != null;

        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();

        // json deserialize of saved Object
        JsonPageState jps = null;
        ObjectMapper mapper = UserPinHelper.getObjectMapper();
        try {
            jps = mapper.readValue(pinnedStates, JsonPageState.class);
        }
        catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }

        if (jps != null) {
            //
            // Check if pinned state is still valid
            //
            if (!validateStates(jps)) {
                // The label lookup needs a pin id, so with a null id the failure is only logged
                // and the user sees no message.
                String pinLabel = ((pinId == null) ? null : PinningBean.getCurrentInstance().getPinLabel(pinId));
                if (pinLabel != null) {
                    MessageUtils.addWccErrorMessage(PinningBundle.class, "ACTIVATE_PIN_ERROR_MESSAGE", new Object[] {pinLabel});
                }
                else {
                    s_Logger.log(Level.FINE, "Pin validation failed");
                }
                return;
            }

            assert (jps.pageType != null);
            assert (jps.queryType != null);

            // initialize the MainBean state with values from Json
            mainBean.setPageType(jps.pageType);
            // The query type is restored next to the page type so the search bar matches the
            // pinned page before the queries are filled.
            searchBarBean.setQueryType(jps.queryType);

            // reset the query folder before restoring the page state
            searchBarBean.resetCurrentQueryFolder();

            switch (jps.pageType) {
                case DOCUMENT_LIST_PAGE:
                case TRASH_LIST_PAGE:
                {
                    assert (jps.documentQuery != null);
                    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

                    // The pinned query is copied into the search bar's existing DocumentQuery, and
                    // its search text is copied into the search box.
                    DocumentQuery docQuery = searchBarBean.getDocumentQuery();
                    docQuery.copyFromJson(jps.documentQuery);
                    String searchText = docQuery.getSearchText();
                    if (searchText != null) {
                        searchBarBean.updateItSearchTextValue(searchText);
                    }

                    Folder queryFolder = null;
                    // A folder is looked up only when the pin stored a GUID; if the folder can't
                    // be found, control goes to the query-folder fallback below.
                    if (jps.queryFolderGUID != null) {
                        queryFolder = FolderManager.getInstance().findByGuid(jps.wccInstanceName, jps.queryFolderGUID);
                    }

                    // If there was a query folder stored, restore it and its
                    // associated document library
                    if (queryFolder != null)
                    {
                        // Entering the found folder restores the query folder and, per the comment
                        // above, its document library.
                        searchBarBean.enterQueryFolder(queryFolder, true);
                    }
                    else
                    {
                        // Keep the document library consistent with the query library
                        Folder folder = docQuery.getFolder();
                        // Without a query folder, the library is taken from the restored query's
                        // folder, if it has one.
                        if (folder != null)
                        {
                            docBean.setDocumentLibrary(folder);
                        }
                    }

                    // restore the view
                    assert (jps.viewType != null);
                    // The stored view is applied before sorting is set up, and sorting is set up
                    // before the source folder is restored.
                    docBean.setViewFromPin(jps.viewType);
                    // set up the sort criteria and order
                    docBean.setupSortingCriteria();

                    // restore the source folder
                    docBean.setSourceFolderGUID(jps.queryFolderSourceGUID);
                    break;
                }

                case LIBRARY_LIST_PAGE:
                {
                    assert (jps.libraryQuery != null);
                    LibraryQuery libQuery = searchBarBean.getLibraryQuery();
                    libQuery.copyFromJson(jps.libraryQuery);
                    // Library, favorite and folder queries put their name filter in the search
                    // box, where documents and assets use getSearchText.
                    String searchText = libQuery.getNameSubstringFilter();
                    if (searchText != null) {
                        searchBarBean.updateItSearchTextValue(searchText);
                    }

                    // restore the view
                    assert (jps.viewType != null);
                    LibrariesBean.getCurrentInstance().setViewFromPin(jps.viewType);

                    break;
                }

                case FAVORITE_LIST_PAGE:
                {
                    assert (jps.favoriteQuery != null);
                    FavoriteQuery favQuery = searchBarBean.getFavoriteQuery();
                    favQuery.copyFromJson(jps.favoriteQuery);
                    String searchText = favQuery.getNameSubstringFilter();
                    if (searchText != null) {
                        searchBarBean.updateItSearchTextValue(searchText);
                    }

                    // restore the view
                    assert (jps.viewType != null);
                    FavoritesBean.getCurrentInstance().setViewFromPin(jps.viewType);

                    break;
                }


                case FOLDER_LIST_PAGE:
                {
                    assert (jps.folderQuery != null);
                    FolderQuery fldQuery = searchBarBean.getFolderQuery();
                    fldQuery.copyFromJson(jps.folderQuery);
                    String searchText = fldQuery.getNameSubstringFilter();
                    if (searchText != null) {
                        searchBarBean.updateItSearchTextValue(searchText);
                    }

                    // restore the view
                    assert (jps.viewType != null);
                    FoldersBean.getCurrentInstance().setViewFromPin(jps.viewType);

                    break;
                }

                case ASSET_LIST_PAGE:
                {
                    // Asset pins restore only the query and search text; capture stored no view,
                    // so none is set.
                    assert (jps.assetQuery != null);
                    AssetQuery assetQuery = searchBarBean.getAssetQuery();
                    assetQuery.copyFromJson(jps.assetQuery);
                    String searchText = assetQuery.getSearchText();
                    if (searchText != null) {
                        searchBarBean.updateItSearchTextValue(searchText);
                    }
                    break;
                }

                case PACKAGED_SEARCH_PAGE:
                    // Only the stored hash is restored; validateStates has already checked that
                    // packaged search is enabled.
                    DocumentsBean.getCurrentInstance().setPackagedSearchHash(jps.psLocationHash);
                    break;

                default:
                    //
                    // View reference pins not supported / required so far
                    //
                    break;
            }
        }
    }

    /**
     * Decides whether a parsed pin has enough state to restore. Both the page type and the query
     * type must be present. Each page then adds its own needs, such as its query slot, a view, a
     * folder that still resolves, or an enabled feature. Page types not listed in the switch pass
     * once the two types are set.
     */
    private boolean validateStates(JsonPageState jps)
    {
        assert (jps != null);
        boolean validated = true;

        if ((jps.pageType == null) || (jps.queryType == null)) {
            validated = false;
        }
        else {
            //
            // Must have enough state to activate the pin
            //
            switch (jps.pageType) {
                case DOCUMENT_LIST_PAGE:
                    if ((jps.documentQuery == null) || (jps.viewType == null)) {
                        validated = false;
                    }
                    else if (jps.queryFolderGUID != null) {
                        Folder queryFolder = null;
                        // Without an instance name no lookup is made, so the folder stays null and
                        // the pin is invalid.
                        if (jps.wccInstanceName != null) {
                            queryFolder = FolderManager.getInstance().findByGuid(jps.wccInstanceName, jps.queryFolderGUID);
                        }
                        validated = (queryFolder != null);
                    }
                    else {
                        //
                        // Validate JSON query content
                        //
                        DocumentQuery docQuery = new DocumentQuery();
                        // With no folder GUID stored, validity rests on the query content alone,
                        // checked by a new DocumentQuery instance.
                        validated = docQuery.validateJsonQuery(jps.documentQuery);
                    }
                    break;

                case LIBRARY_LIST_PAGE:
                    if ((jps.libraryQuery == null) || (jps.viewType == null)) {
                        validated = false;
                    }
                    else {
                        //
                        // Validate JSON query content
                        //
                        LibraryQuery libQuery = new LibraryQuery();
                        validated = libQuery.validateJsonQuery(jps.libraryQuery);
                    }
                    break;

                case FAVORITE_LIST_PAGE:
                    // Favorite and folder pages need only their query slot and a view; their query
                    // content is not checked.
                    validated = (jps.favoriteQuery != null) && (jps.viewType != null);
                    break;

                case FOLDER_LIST_PAGE:
                    validated = (jps.folderQuery != null) && (jps.viewType != null);
                    break;

                case ASSET_LIST_PAGE:
                    // Asset pins need only their query, since capture never stores a view for
                    // them.
                    validated = (jps.assetQuery != null);
                    break;

                case PACKAGED_SEARCH_PAGE:
                    //
                    // Let's at least make sure that PackagedSearch component is enabled in the CS
                    //
                    validated = ElFunctions.isPackagedSearchEnabled();
                    if (!validated) {
                        s_Logger.log(Level.FINE, "PS Pin validation failed because PackagedSearch component is not enabled in CS");
                    }
                    break;

                default:
                    //
                    // View reference pins not supported / required so far
                    //
                    break;
            }
        }

        return validated;
    }


    /**
     * Rewrites a pin so each folder GUID that resolves becomes "###" plus the folder's path; for
     * example, a GUID whose folder path is /A/B becomes "###/A/B". GUIDs that can't be resolved,
     * or that have no instance name, stay as they are. Lookup errors go to stderr, while parse and
     * write failures are thrown as IOException. Folders inside the document query are handled by
     * DocumentQuery.
     */
    public static String convertFolderGuidToPath(String pin) throws IOException
    {
        String convertedPin = pin;

        ObjectMapper mapper = UserPinHelper.getObjectMapper();
        JsonPageState jps = mapper.readValue(pin, JsonPageState.class);

        if (jps.queryFolderGUID != null) {
            Folder queryFolder = null;
            try {
                if (jps.wccInstanceName != null) {
                    queryFolder = FolderManager.getInstance().findByGuid(jps.wccInstanceName, jps.queryFolderGUID);
                }
            }
            catch (Exception exp) {
                System.err.println("<convertFolderGuidToPath> Conversion warning: Folder GUID '"+jps.queryFolderGUID+"' could not be converted to a path");
            }
            if (queryFolder != null) {
                // The "###" prefix marks the value as a path, which is the test
                // convertFolderPathToGuid uses to pick which values to resolve back.
                jps.queryFolderGUID = "###" + queryFolder.getPath();
            }
        }

        if (jps.queryFolderSourceGUID != null) {
            Folder sourceFolder = null;
            try {
                if (jps.wccInstanceName != null) {
                    sourceFolder = FolderManager.getInstance().findByGuid(jps.wccInstanceName, jps.queryFolderSourceGUID);
                }
            }
            catch (Exception exp) {
                System.err.println("<convertFolderGuidToPath> Conversion warning: Folder GUID '"+jps.queryFolderSourceGUID+"' could not be converted to a path");
            }
            if (sourceFolder != null) {
                jps.queryFolderSourceGUID = "###" + sourceFolder.getPath();
            }
        }

        if (jps.documentQuery != null) {
            // Folder references inside the document query are converted by DocumentQuery itself,
            // so they follow its own rules.
            DocumentQuery.convertFolderGuidToPath(jps.documentQuery);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mapper.writeValue(baos, jps);
        convertedPin = baos.toString(CHARSET_UTF8);

        s_Logger.log(Level.FINER, "Converted pin = ", convertedPin);
        return convertedPin;
    }

    /**
     * Reverses convertFolderGuidToPath: only values that start with "###" are looked up by path,
     * so plain GUIDs pass through unchanged. "###/A/B" becomes the GUID of folder /A/B when that
     * path resolves. If it does not resolve, the prefixed path is kept. Parse and write failures
     * are thrown as IOException.
     */
    public static String convertFolderPathToGuid(String pin) throws IOException
    {
        String convertedPin = pin;

        ObjectMapper mapper = UserPinHelper.getObjectMapper();
        JsonPageState jps = mapper.readValue(pin, JsonPageState.class);

        if (jps.queryFolderGUID != null && jps.queryFolderGUID.startsWith("###")) {
            Folder queryFolder = null;
            // The path is whatever follows the three-character marker, e.g. "/A/B" from "###/A/B".
            String folderPath = jps.queryFolderGUID.substring("###".length());
            try {
                if (jps.wccInstanceName != null) {
                    queryFolder = FolderManager.getInstance().findByPath(jps.wccInstanceName, folderPath);
                }
            }
            catch (Exception exp) {
                System.err.println("<convertFolderPathToGuid> Conversion warning: Folder path '"+folderPath+"' could not be converted to a GUID");
            }
            if (queryFolder != null) {
                jps.queryFolderGUID = queryFolder.getFFolderGUID();
            }
        }

        if (jps.queryFolderSourceGUID != null && jps.queryFolderSourceGUID.startsWith("###")) {
            Folder sourceFolder = null;
            String folderPath = jps.queryFolderSourceGUID.substring("###".length());
            try {
                if (jps.wccInstanceName != null) {
                    sourceFolder = FolderManager.getInstance().findByPath(jps.wccInstanceName, folderPath);
                }
            }
            catch (Exception exp) {
                System.err.println("<convertFolderPathToGuid> Conversion warning: Folder path '"+folderPath+"' could not be converted to a GUID");
            }
            if (sourceFolder != null) {
                jps.queryFolderSourceGUID = sourceFolder.getFFolderGUID();
            }
        }

        if (jps.documentQuery != null) {
            DocumentQuery.convertFolderPathToGuid(jps.documentQuery);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mapper.writeValue(baos, jps);
        convertedPin = baos.toString(CHARSET_UTF8);

        s_Logger.log(Level.FINER, "Converted pin = ", convertedPin);
        return convertedPin;
    }


    /**
     * An id and label pair matching one entry pair of the summary list; both must be non-null, and
     * neither can be changed after construction.
     */
    public static class UserPin implements Serializable
    {
        private String m_ID;
        private String m_Label;

        public UserPin(String id, String label)
        {
            assert (id != null) && (label != null);
            m_ID = id;
            m_Label = label;
        }

        public String getID()
        {
            return m_ID;
        }

        public String getLabel()
        {
            return m_Label;
        }
    }

    /**
     * The JSON form of a pin. The mapper reads and writes these private fields directly because
     * field visibility is ANY. captureStates fills at most one of the five query slots or the
     * packaged-search hash, chosen by pageType.
     */
    public static class JsonPageState implements Serializable
    {
        private String wccSerialVersion;

        private MainBean.PageType pageType;
        private SearchBarBean.QueryType queryType;
        private PersonalizationBean.ViewType viewType;

        private String wccInstanceName;
        private String queryFolderGUID;
        private String queryFolderSourceGUID;
        private DocumentQuery.JsonDocumentQuery documentQuery;
        private LibraryQuery.JsonLibraryQuery libraryQuery;
        private FavoriteQuery.JsonFavoriteQuery favoriteQuery;
        private FolderQuery.JsonFolderQuery folderQuery;
        private AssetQuery.JsonAssetQuery assetQuery;
        private String psLocationHash;

        //
        // empty ctr for deserialize
        //
        private JsonPageState()
        {
            // The mapper uses this constructor before filling fields from the JSON, so the version
            // stays set when the JSON omits it.
            wccSerialVersion = WCC_SERIAL_VERSION;
        }

        /**
         * Arguments follow the field order; page type and query type must be non-null, and the
         * other values may be null when the page has no use for them.
         */
        private JsonPageState(MainBean.PageType pageType, SearchBarBean.QueryType queryType,
                              PersonalizationBean.ViewType viewType, String wccInstanceName, String queryFolderGUID,
                              String queryFolderSourceGUID, DocumentQuery.JsonDocumentQuery documentQuery, LibraryQuery.JsonLibraryQuery libraryQuery,
                              FavoriteQuery.JsonFavoriteQuery favoriteQuery, FolderQuery.JsonFolderQuery folderQuery, AssetQuery.JsonAssetQuery assetQuery,
                              String psLocationHash)
        {
            assert ((pageType != null) && (queryType != null));
            wccSerialVersion = WCC_SERIAL_VERSION;

            this.pageType = pageType;
            this.queryType = queryType;
            this.viewType = viewType;
            this.wccInstanceName = wccInstanceName;
            this.queryFolderGUID = queryFolderGUID;
            this.queryFolderSourceGUID = queryFolderSourceGUID;
            this.documentQuery = documentQuery;
            this.libraryQuery = libraryQuery;
            this.favoriteQuery = favoriteQuery;
            this.folderQuery = folderQuery;
            this.assetQuery = assetQuery;
            this.psLocationHash = psLocationHash;
        }
    }

}
