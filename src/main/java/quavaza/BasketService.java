/*
 * Keeps a per-user content basket, stored as the "BasketItems" result set of the "content_basket"
 * profile topic, and serves the actions that read, check, refresh, email and change it. Each
 * reader first loads that set into m_binder with the utLoadResultSet script. Changes are written
 * as topic edit strings of the form "action:content_basket:BasketItems:data", either applied at
 * once or left in topicString1 and numTopics for later topic processing. Basket item names follow
 * the pattern "cb_" + dID + "_" + rendition identifier, so additions and deletions built from the
 * same dID and rendition name always refer to the same row.
 */
package quavaza;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.UserProfileManager;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.NotificationTemplateUtils;
import zendatra.shared.ProfileUtils;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Action handler whose methods share the inherited request state (m_binder, m_service,
 * m_workspace, m_currentAction); each method reads and writes binder locals and result sets by
 * fixed names, so the order in which a service runs them matters.
 */
public class BasketService extends ServiceHandler {
    /**
     * Context handed only to the UserProfileManager built in getBasketResults when deleted items
     * are pruned.
     */
    protected ExecutionContext m_context = new ExecutionContextAdaptor();
    /**
     * Component list used to test whether optional components are enabled; getBasketResults calls
     * init(true) on it each time before querying it.
     */
    public ComponentListEditor m_editor = new ComponentListEditor();

    /**
     * Prunes basket rows whose revision is gone or DELETED, saves the pruned basket, then runs
     * QbasketLatestDocInfoByNames over the remaining document names and publishes the rows as
     * SearchResults with their count in TotalRows.
     */
    public void getBasketResults()
            throws DataException, ServiceException {
        PageMerger pm = m_service.getPageMerger();

        m_editor.init(true);

        Boolean isDamEnabled = m_editor.isComponentEnabled("CytaFen");
        Boolean isDiscussionEnabled = m_editor.isComponentEnabled("SeltaRio");
        StringBuffer dDocNameBuffer = new StringBuffer();
        String dDocNames = new String();
        String lastDocName = new String();
        StringBuffer deleteKeyBuffer = new StringBuffer();

        DataBinder tempBinder = new DataBinder();

        try {
            // A load failure is only dumped; the null check below then treats the basket as empty.
            pm.evaluateScript("<$exec utLoadResultSet(\"content_basket\", \"BasketItems\")$>");
        } catch (IOException ignore) {
            SystemUtils.dumpException(null, ignore);
        }
        DataResultSet drs_basket = (DataResultSet) m_binder.getResultSet("BasketItems");

        if ((drs_basket != null) && (!drs_basket.isEmpty())) {
            // Sorting by name, then dID, puts rows of the same document next to each other, so
            // comparing with the last kept row's name is enough to skip repeats.
            ResultSetUtils.sortResultSet(drs_basket,
                    new String[]{"dDocName_cb", "dID_cb"});

            String thisDocName = new String();

            // Rows are visited from last to first, so the rows still to be visited lie before the
            // current one and are not shifted when the current row is deleted.
            drs_basket.last();
            while ((drs_basket.isRowPresent()) && (drs_basket.getCurrentRow() >= 0)) {
                thisDocName = drs_basket.getStringValueByName("dDocName_cb");
                tempBinder.putLocal("dID", drs_basket.getStringValueByName("dID_cb"));
                // QdocID is looked up by dID alone; tempBinder is reused on every pass, and only
                // its dID local changes.
                ResultSet rs_test = m_workspace.createResultSet("QdocID", tempBinder);

                // An empty result means the revision no longer exists; either case removes the row
                // and collects its "name" key for the profile delete edit.
                if ((rs_test.isEmpty()) || (rs_test.getStringValueByName("dStatus").equals("DELETED"))) {
                    if (deleteKeyBuffer.length() > 0) {
                        deleteKeyBuffer.append(",");
                    }
                    deleteKeyBuffer.append(drs_basket.getStringValueByName("name"));
                    drs_basket.deleteCurrentRow();
                } else if ((thisDocName != null) && (!thisDocName.equals(lastDocName))) {
                    if (dDocNameBuffer.length() > 0) {
                        dDocNameBuffer.append(",");
                    }
                    dDocNameBuffer.append(drs_basket.getStringValueByName("dDocName_cb"));
                    // Updated only for a kept row, so a pruned revision does not hide its
                    // document's kept revisions.
                    lastDocName = thisDocName;
                }

                tempBinder.clearResultSets();
                // Row 0 is the last to visit; stopping here keeps previous() from being called
                // past the first row.
                if (drs_basket.getCurrentRow() == 0) {
                    break;
                }
                drs_basket.previous();
            }

            dDocNames = dDocNameBuffer.toString();

            // Runs only if something was pruned. The trimmed set replaces BasketItems in the
            // binder, and a deleteRows edit listing the collected names (for example
            // "cb_12_n,cb_15_w") is written to the stored profile of dUser.
            if (deleteKeyBuffer.length() != 0) {
                m_binder.addResultSet("BasketItems", drs_basket);
                DataBinder valueBinder = new DataBinder();
                valueBinder.putLocal("BasketItems", deleteKeyBuffer.toString());
                ProfileUtils.addTopicEdit("content_basket", "deleteRows", "BasketItems", valueBinder, m_binder);
                UserData userData = new UserData(m_binder.getLocal("dUser"));
                UserProfileManager profileManager = new UserProfileManager(userData, m_workspace, m_context);
                profileManager.init();
                try {
                    profileManager.updateTopics(m_binder);
                } catch (Exception e) {
                    // Errors are suppressed unless isTopicSuppressError is set to false. By
                    // default a failed profile update is only traced with a localized message, and
                    // the page still renders from the pruned set.
                    boolean isSuppressError = StringUtils.convertToBool(m_binder.getLocal("isTopicSuppressError"), true);
                    if (!isSuppressError) {
                        throw new ServiceException(e);
                    }
                    String errMsg = LocaleUtils.encodeMessage("csUserTopicNotificationError", ServiceException.getFullErrorMessage(e), userData.m_name);
                    errMsg = LocaleResources.localizeMessage(errMsg, null);
                    SystemUtils.trace(null, errMsg);
                }
            }
        } else {
            // An empty or missing basket gets a non-empty placeholder, so the early return below
            // is skipped and SearchResults and TotalRows are still produced. A basket whose rows
            // were all pruned instead ends with an empty name list and returns before the query.
            dDocNames = "bogus__value";
        }

        // Extra DocMeta columns for the query, by enabled component: discussions only gives
        // "DocMeta.xDiscussionType", DAM only gives "DocMeta.xDamConversionType", both join them
        // with ", ", and neither leaves "".
        String dmColsForQuery = "";
        if (isDiscussionEnabled) {
            dmColsForQuery = "DocMeta.xDiscussionType";
        }
        if (isDamEnabled) {
            if (isDiscussionEnabled) {
                dmColsForQuery = dmColsForQuery + ", ";
            }
            dmColsForQuery = dmColsForQuery + "DocMeta.xDamConversionType";
        }

        m_binder.putLocal("docmetaColumns", dmColsForQuery);

        m_binder.putLocal("dDocNames", dDocNames);

        if (dDocNames.equals("")) {
            return;
        }
        ResultSet rs_search = m_workspace.createResultSet("QbasketLatestDocInfoByNames", m_binder);
        // Copied into a DataResultSet so it can be sorted and kept in the binder after the query
        // cursor is gone.
        DataResultSet drs_search = new DataResultSet();
        drs_search.copy(rs_search);

        ResultSetUtils.sortResultSet(drs_search, new String[]{"dDocName"});

        m_binder.addResultSet("SearchResults", drs_search);
        m_binder.putLocal("TotalRows", Integer.toString(drs_search.getNumRows()));
    }

    /**
     * Rejects a pending change when adding its rows would take the basket past 1000 items. It
     * looks in UserTopicEdits for an updateRows edit keyed BasketItems and decodes that edit's
     * serialized binder value.
     */
    public void checkBasketLimit()
            throws DataException, ServiceException {
        PageMerger pm = m_service.getPageMerger();

        try {
            pm.evaluateScript("<$exec utLoadResultSet(\"content_basket\", \"BasketItems\")$>");
        } catch (IOException ignore) {
            SystemUtils.dumpException(null, ignore);
        }
        DataResultSet drs_cBasket = (DataResultSet) m_binder.getResultSet("BasketItems");
        DataResultSet drs_topicEdits = (DataResultSet) m_binder.getResultSet("UserTopicEdits");

        if (drs_topicEdits != null) {
            int basketLimit = 1000;
            int topicKey = drs_topicEdits.getFieldInfoIndex("topicKey");
            int topicValue = drs_topicEdits.getFieldInfoIndex("topicValue");
            int topicEditAction = drs_topicEdits.getFieldInfoIndex("topicEditAction");
            // findRow returns the first edit row whose topicKey is BasketItems, so only that edit
            // is checked.
            Vector basketData = drs_topicEdits.findRow(topicKey, "BasketItems");
            // matches with a plain literal is a whole-string comparison, so only an action of
            // exactly "updateRows" is checked; deleteRows edits never fail here.
            if ((basketData != null) && (basketData.get(topicEditAction).toString().matches("updateRows"))) {
                DataBinder binder = new DataBinder();
                StringReader sr = new StringReader(basketData.get(topicValue).toString());
                try {
                    // A read failure is only dumped and leaves the binder without BasketItems, so
                    // the check is skipped.
                    binder.receive(new BufferedReader(sr));
                } catch (IOException ignore) {
                    SystemUtils.dumpException(null, ignore);
                }
                DataResultSet drs_basketUpdateRows = (DataResultSet) binder.getResultSet("BasketItems");
                if ((drs_basketUpdateRows != null) && (!drs_basketUpdateRows.isEmpty())) {
                    int basketCount = 0;
                    int updateCount = drs_basketUpdateRows.getNumRows();
                    if ((drs_cBasket != null) && (!drs_cBasket.isEmpty())) {
                        basketCount = drs_cBasket.getNumRows();
                        // Merging on the "name" key means items already in the basket do not count
                        // twice. For example, 990 existing plus 20 updates, 5 of them already
                        // present, gives 1005 rows and throws with (1000, 990, 20). The merge
                        // changes the BasketItems set held in m_binder.
                        drs_cBasket.merge("name", drs_basketUpdateRows, false);
                        if (drs_cBasket.getNumRows() > basketLimit) {
                            throw new ServiceException(null, "csCbBasketLimitExceeded", new Object[]{
                                Integer.valueOf(basketLimit), Integer.valueOf(basketCount), Integer.valueOf(updateCount)});
                        }
                    } else if (drs_basketUpdateRows.getNumRows() > basketLimit) {
                        throw new ServiceException(null, "csCbBasketLimitExceeded", new Object[]{
                            Integer.valueOf(basketLimit), Integer.valueOf(basketCount), Integer.valueOf(updateCount)});
                    }
                }
            }
        }
    }

    /**
     * Mails basket links to the addresses in emailAddresses. The template registered for the
     * QuavaZaLinks scope is used, else the template named by the action's first parameter.
     */
    public void EmailBasketLinks()
            throws DataException, ServiceException {
        String defaultEmailTemplate = m_currentAction.getParamAt(0);
        String emailStr = m_binder.getLocal("emailAddresses");
        // get, unlike getLocal, can also find the subject outside the local data.
        String subject = m_binder.get("emailSubject");
        String[] emailScope = {"QuavaZaLinks"};
        String emailTemplate = NotificationTemplateUtils.getTemplateName(emailScope);
        if (emailTemplate == null) {
            emailTemplate = defaultEmailTemplate;
        }
        InternetFunctions.sendMailTo(emailStr, emailTemplate, subject, m_service);
    }

    @IdcServiceAction
    public void refreshBasket() throws DataException, ServiceException {
        // The request's local data is swapped for an empty set while the numbered topic fields are
        // built, so they cannot clash with request values. The finally block always restores it,
        // even after the early return below.
        Properties oldProps = m_binder.getLocalData();
        Properties p = new Properties();
        m_binder.setLocalData(p);

        try {
            try {
                PageMerger pm = m_service.getPageMerger();
                pm.evaluateScript("<$exec utLoadResultSet(\"content_basket\", \"BasketItems\")$>");
            } catch (IOException ignore) {
                SystemUtils.dumpException(null, ignore);
            }

            DataResultSet basketItemsResultSet = (DataResultSet) m_binder.getResultSet("BasketItems");
            if (basketItemsResultSet == null) {
                return;
            }

            DataResultSet drset = null;
            Properties props = null;
            int count = 0;
            StringBuffer updateTopicSB = new StringBuffer("updateRows:content_basket:BasketItems:");
            String[] basketItemsFieldList = ResultSetUtils.getFieldListAsStringArray(basketItemsResultSet);

            // For each row with a non-blank dID, the current title and release state are read from
            // QdocInfo. A row whose dID finds no revision is left unchanged.
            for (basketItemsResultSet.first(); basketItemsResultSet.isRowPresent(); basketItemsResultSet.next()) {
                String cbItemdID = ResultSetUtils.getValue(basketItemsResultSet, "dID_cb");
                if ((cbItemdID != null) && (!cbItemdID.trim().isEmpty())) {
                    String cbItemdDocTitle = ResultSetUtils.getValue(basketItemsResultSet, "dDocTitle_cb");
                    props = new Properties();
                    props.put("dID", cbItemdID);
                    Parameters param = new PropParameters(props);
                    ResultSet cbItemInfo = m_workspace.createResultSet("QdocInfo", param);
                    if ((cbItemInfo != null) && (!cbItemInfo.isEmpty())) {
                        drset = new DataResultSet();
                        drset.copy(cbItemInfo);

                        boolean hasRow = drset.first();
                        if (hasRow) {
                            String dDocTitle = drset.getStringValueByName("dDocTitle");
                            String dReleaseState = drset.getStringValueByName("dReleaseState");
                            String cbItemdReleaseState = ResultSetUtils.getValue(basketItemsResultSet, "dReleaseState_cb");

                            // A row counts as changed when the title differs, or when the stored
                            // release state is non-blank and differs. A blank current state never
                            // triggers an update by itself.
                            if (((dDocTitle != null) && (!dDocTitle.equals(cbItemdDocTitle))) ||
                                    ((dReleaseState != null) && (!dReleaseState.trim().isEmpty()) &&
                                            (!dReleaseState.equals(cbItemdReleaseState)))) {
                                count++;
                                // Every basket field is written as a numbered local (field +
                                // count), with the fresh title and state swapped in. The
                                // field-name header is appended only while handling the first
                                // changed row.
                                for (String basketItemsField : basketItemsFieldList) {
                                    if (count == 1) {
                                        updateTopicSB.append(basketItemsField + ",");
                                    }

                                    if ("dDocTitle_cb".equals(basketItemsField)) {
                                        m_binder.putLocal(basketItemsField + count, dDocTitle);
                                    } else if ("dReleaseState_cb".equals(basketItemsField)) {
                                        m_binder.putLocal(basketItemsField + count, dReleaseState);
                                    } else {
                                        m_binder.putLocal(basketItemsField + count, ResultSetUtils.getValue(basketItemsResultSet, basketItemsField));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // With fields name,dID_cb,dDocTitle_cb and two changed rows, topicString1 becomes
            // "updateRows:content_basket:BasketItems:name,dID_cb,dDocTitle_cb:2", with locals
            // name1..dDocTitle_cb2 alongside it.
            if (count > 0) {
                // Drops the trailing comma left by the header loop.
                updateTopicSB.deleteCharAt(updateTopicSB.length() - 1);
                updateTopicSB.append(":" + count);
                m_binder.putLocal("topicString1", updateTopicSB.toString());
                m_binder.putLocal("numTopics", "1");
                // prepareTopicEdits and updateTopicInformation both run while the temporary local
                // data is still in place, so they see only the fields built here.
                m_service.doCode("prepareTopicEdits");
                m_service.updateTopicInformation(m_binder);
            }
        } finally {
            m_binder.setLocalData(oldProps);
            // BasketItems was loaded only for this comparison, so it is removed whether the
            // refresh succeeded or not.
            m_binder.removeResultSet("BasketItems");

            UserData userData = m_service.getUserData();
            if (userData != null) {
                // The cached topic for this user is cleared, so the next read of content_basket
                // does not reuse a copy from before the update.
                String topicCacheKey = "UserProfileTopic-" + userData.m_name + ":content_basket";
                TopicInfo topicInfo = (TopicInfo) m_service.getCachedObject(topicCacheKey);
                if (topicInfo != null) {
                    m_service.setCachedObject(topicCacheKey, null);
                }
            }
        }
    }

    @IdcServiceAction
    public void prepareEmptyBasketItems() throws DataException, ServiceException {
        try {
            PageMerger pm = m_service.getPageMerger();
            pm.evaluateScript("<$exec utLoadResultSet(\"content_basket\", \"BasketItems\")$>");
        } catch (IOException ignore) {
            SystemUtils.dumpException(null, ignore);
        }

        DataResultSet drs_basket = (DataResultSet) m_binder.getResultSet("BasketItems");
        if ((drs_basket != null) && (!drs_basket.isEmpty())) {
            StringBuffer itemsBuffer = new StringBuffer();
            for (drs_basket.first(); drs_basket.isRowPresent(); drs_basket.next()) {
                String itemName = drs_basket.getStringValueByName("name");
                itemsBuffer.append(itemName + ",");
            }
            // Always true for a non-empty basket, since every row appends a comma; the substring
            // drops the last comma.
            if (itemsBuffer.length() > 0) {
                String items = itemsBuffer.substring(0, itemsBuffer.length() - 1);
                String topicStr1Val = "deleteRows:content_basket:BasketItems:" + items;
                m_binder.putLocal("numTopics", "1");
                m_binder.putLocal("topicString1", topicStr1Val);
            }
        }
    }

    /**
     * Turns request rows (dID, extraRenditionName) into an updateRows edit adding basket items.
     * Any row missing either value fails the whole request, and a rendition not found for its
     * revision also throws.
     */
    public void prepareBasketAdditions() throws DataException, ServiceException {
        DataResultSet renditionsResultSetToAdd = (DataResultSet) m_binder.getResultSet("BasketItems");
        Report.trace("quavaza", "Checking for the resultset BasketItems", null);
        if (renditionsResultSetToAdd == null) {
            Report.trace("quavaza", "BasketItems ResultSet is missing", null);
            String msg = LocaleUtils.encodeMessage("csBasketItemsMissingResultSet", null);
            throw new ServiceException(msg);
        }

				// The request rows stay available as BasketItemsToAdd; the BasketItems name is
				// removed at the end.
				m_binder.addResultSet("BasketItemsToAdd", renditionsResultSetToAdd);
				// Caches the DOC_INFO binder per dID, so several renditions of one revision cost a
				// single DOC_INFO run.
				Map<String, DataBinder> docInfoMap = new HashMap<String, DataBinder>();
				ServiceData serviceData = ServiceManager.getService("DOC_INFO");
        int count = 0;
        int updateRows = renditionsResultSetToAdd.getNumRows();
        for (int i = 0; i < updateRows; i++) {
            renditionsResultSetToAdd.setCurrentRow(i);
            String dID = renditionsResultSetToAdd.getStringValueByName("dID");
            String extraRenditionName = renditionsResultSetToAdd.getStringValueByName("extraRenditionName");
            if (dID != null && !dID.trim().isEmpty() && extraRenditionName != null && !extraRenditionName.trim().isEmpty()) {
				        DataBinder fileBinder = null;
    						if (docInfoMap.containsKey(dID)) {
    							fileBinder = docInfoMap.get(dID);
    						} else {
    							fileBinder = new DataBinder();
    							fileBinder.putLocal("dID", dID);
    							fileBinder.putLocal("ForceLoadingRenditionsInfo", "1");
    							// DOC_INFO runs as a nested service on the same workspace, with
    							// the caller's user data and locale. globalSecurityCheck therefore
    							// applies the caller's rights before preActions, doActions and
    							// postActions fill fileBinder.
    							Service docInfoService = ServiceManager.createService(serviceData.m_classID, m_workspace, null, fileBinder, serviceData);
    							docInfoService.setSendFlags(true, true);
    							docInfoService.initDelegatedObjects();
    							docInfoService.setUserData(m_service.getUserData());
    							docInfoService.setCachedObject("UserLocale", m_service.getCachedObject("UserLocale"));
    							docInfoService.globalSecurityCheck();
    							docInfoService.preActions();
    							docInfoService.doActions();
    							docInfoService.postActions();
    							docInfoMap.put(dID, fileBinder);
    						}
    						if (fileBinder != null) {
    							ResultSet docInfo = fileBinder.getResultSet("DOC_INFO");
    							// A row whose DOC_INFO result lacks a DOC_INFO set is skipped
    							// without raising count, so the numbering stays dense.
    							if (docInfo != null ) {
                    count++;
                    Vector renRow = null;
                    String renUrl = "";
                    String renIdentifier = getRenditionIdentifier(extraRenditionName);;

                    ResultSet renditions = fileBinder.getResultSet("Renditions");
                    if (renditions != null) {
                        int index = -1;
                        // Primary and web renditions are matched on rendType and all others on
                        // rendName, both compared with the raw request value.
                        if ( ("primary".equalsIgnoreCase(extraRenditionName)) || "web".equalsIgnoreCase(extraRenditionName) ) {
                            index = renditions.getFieldInfoIndex("rendType");
                        } else {
                            index = renditions.getFieldInfoIndex("rendName");
                        }
                        renRow = ((DataResultSet) renditions).findRow(index, extraRenditionName);
                        if (renRow == null || renRow.size() <= 0) {
                            Report.trace("quavaza", "No rendition information available for :" + extraRenditionName + "for dID: " + dID, null);
                            String msg = LocaleUtils.encodeMessage ("csBasketItemsNoRenditionInfoAvaiable", null, extraRenditionName);
                            throw new ServiceException(msg);
                        }
                        int renUrlIndex = renditions.getFieldInfoIndex("rendUrl");
                        if (renUrlIndex >= 0) {
                            renUrl = renRow.get(renUrlIndex).toString();
                        }
                    }
                    // The flag is n for native, w for web and z for every other rendition. For
                    // example, "primary" on dID 123 gives item cb_123_n with flag n, and
                    // "thumbnail" gives cb_123_thumbnail with flag z.
                    String renFlag = null;
                    if ("n".equals(renIdentifier)) {
                        renFlag = "n";
                    } else if ("w".equals(renIdentifier)) {
                        renFlag = "w";
                    } else {
                        renFlag = "z";
                    }
                    String itemName = "cb_" + dID + "_" + renIdentifier;
    								m_binder.putLocal("name" + count, itemName);
    								m_binder.putLocal("dDocName_cb" + count, docInfo.getStringValueByName("dDocName"));
    								m_binder.putLocal("dID_cb" + count, dID);
    								m_binder.putLocal("dDocTitle_cb" + count, docInfo.getStringValueByName("dDocTitle"));
    								m_binder.putLocal("dRevLabel_cb" + count, docInfo.getStringValueByName("dRevLabel"));
    								m_binder.putLocal("dRevisionID_cb" + count, docInfo.getStringValueByName("dRevisionID"));
    								m_binder.putLocal("url_cb" + count, fileBinder.getLocal("DocUrl"));
    								m_binder.putLocal("renFlag_cb" + count, renFlag);
    								m_binder.putLocal("renLabel_cb" + count, renRow.elementAt(renditions.getFieldInfoIndex("rendName")).toString());
    								m_binder.putLocal("dRendition1_cb" + count, docInfo.getStringValueByName("dRendition1"));
    								m_binder.putLocal("dRendition2_cb" + count, docInfo.getStringValueByName("dRendition2"));
    								m_binder.putLocal("dReleaseState_cb" + count, docInfo.getStringValueByName("dReleaseState"));
    								m_binder.putLocal("dOriginalName_cb" + count, docInfo.getStringValueByName("dOriginalName"));
    								// Documents without xDamConversionType get an empty category
    								// rather than a missing field, so every numbered row has all
    								// fifteen fields.
    								if (docInfo.getStringValueByName("xDamConversionType") != null) {
    									m_binder.putLocal("contentCategory_cb" + count, docInfo.getStringValueByName("xDamConversionType"));
    								} else {
    									m_binder.putLocal("contentCategory_cb" + count, "");
    								}
                    m_binder.putLocal("renUrl_cb" + count, renUrl);
                }
    						}
            } else {
                Report.trace("quavaza", "Missing required Basket items data in the request", null);
                String msg = LocaleUtils.encodeMessage("csBasketItemsMissingRequiredData", null, null);
                throw new ServiceException(msg);
            }
        }
	      Report.trace("quavaza", "Total renditions getting added to the content_basket :" + count, null);
        // The field list must match the numbered locals written above; count is the number of rows
        // actually written. With zero rows the edit still ends in ":0".
        m_binder.putLocal("topicString1", "updateRows:content_basket:BasketItems:name,dDocName_cb,dID_cb,dDocTitle_cb,dRevLabel_cb,dRevisionID_cb,url_cb,renFlag_cb,renLabel_cb,dRendition1_cb,dRendition2_cb,dReleaseState_cb,dOriginalName_cb,contentCategory_cb,renUrl_cb:" + count);
        m_binder.putLocal("numTopics", "1");
        m_binder.removeResultSet("BasketItems");
    }

    /**
     * Builds a deleteRows edit from request rows (dID, extraRenditionName) without any lookup,
     * using the same item-name rule as additions. For example, (123, "Native File") and (124, "Low
     * Res") give "cb_123_n,cb_124_Low32Res".
     */
    public void prepareBasketDeletetions() throws DataException, ServiceException {
        DataResultSet renditionsResultSetToDelete = (DataResultSet) m_binder.getResultSet("BasketItems");
        Report.trace("quavaza", "Checking for the resultset BasketItems", null);
        if (renditionsResultSetToDelete == null) {
            Report.trace("quavaza", "BasketItems ResultSet is missing", null);
            String msg = LocaleUtils.encodeMessage("csBasketItemsMissingResultSet", null);
            throw new ServiceException(msg);
        }

				m_binder.addResultSet("BasketItemsToDelete", renditionsResultSetToDelete);

        String basketItemNamestoDelete = "";
        int updateRows = renditionsResultSetToDelete.getNumRows();
        for (int i = 0; i < updateRows; i++) {
            renditionsResultSetToDelete.setCurrentRow(i);
            String dID = renditionsResultSetToDelete.getStringValueByName("dID");
            String extraRenditionName = renditionsResultSetToDelete.getStringValueByName("extraRenditionName");
            // One incomplete row fails the whole request before any edit is set.
            if (dID == null || dID.trim().isEmpty() || extraRenditionName == null || extraRenditionName.trim().isEmpty()) {
                Report.trace("quavaza", "Missing required Basket items data in the request", null);
                String msg = LocaleUtils.encodeMessage("csBasketItemsMissingRequiredData", null, null);
                throw new ServiceException(msg);
            }
            String renIdentifier = getRenditionIdentifier(extraRenditionName);;
            String itemName = "cb_" + dID + "_" + renIdentifier;
            basketItemNamestoDelete = basketItemNamestoDelete + itemName + ",";
        }
        // Strips the trailing comma. With zero request rows the edit ends in "BasketItems:" with
        // no names.
        if (!basketItemNamestoDelete.isEmpty()) {
            basketItemNamestoDelete = basketItemNamestoDelete.substring(0, basketItemNamestoDelete.length() - 1);
        }

        String deleteTopicStringVal = "deleteRows:content_basket:BasketItems:" + basketItemNamestoDelete;
        Report.trace("quavaza", "deleteTopicStringVal:" + deleteTopicStringVal, null);
        m_binder.putLocal("topicString1", deleteTopicStringVal);
        m_binder.putLocal("numTopics", "1");
        m_binder.removeResultSet("BasketItems");
    }

    /**
     * Compares case-insensitively: "Native File" and "primary" both map to n, and "Web" and
     * "Web-Viewable" both map to w. Any other name is encoded, so that different names give
     * different identifiers.
     */
    private String getRenditionIdentifier(String extraRenditionName) throws ServiceException {
        String renIdentifier = "";
        if ("Native File".equalsIgnoreCase(extraRenditionName) || "primary".equalsIgnoreCase(extraRenditionName) ) {
            renIdentifier = "n";
        } else if ("Web".equalsIgnoreCase(extraRenditionName) || "Web-Viewable".equalsIgnoreCase(extraRenditionName)) {
            renIdentifier = "w";
        } else {
            renIdentifier = encode(extraRenditionName);
        }
        return renIdentifier;
    }

    /**
     * Keeps ASCII digits and letters and replaces every other character with its decimal code
     * point, for example "Low Res" gives "Low32Res" and "a-b" gives "a45b".
     */
    private String encode(String str) throws ServiceException {
        Report.trace("quavaza", "Encoding the string :" + str, null);
        String encodedStr = "";
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
             int charCode = Character.codePointAt(str, i);
             if ((charCode >= 48 && charCode <= 57) ||
                (charCode >= 65 && charCode <= 90) ||
                (charCode >= 97 && charCode <= 122)) {
                 encodedStr = encodedStr + str.charAt(i);
                } else {
                    encodedStr = encodedStr + charCode;
                }
        }
        Report.trace("quavaza", "Encoded string :" + encodedStr, null);
        return encodedStr;
    }

    /**
     * Returns a fixed release string; the argument is not used.
     */
    public static Object idcVersionInfo(Object thisMethod) {
        return "releaseInfo=dev,releaseRevision=$Rev: 134220 $";
    }
}
