/*
 * Gives an external content source paged change feeds plus freeze and unfreeze processing,
 * alongside smaller service steps that rewrite saved queries, filter result sets by physical
 * security and run scripts only for external defaults. Every method is a service step that reads
 * its inputs from m_binder and puts result sets and locals back into it. The three "get" methods
 * copy changed rows through an anonymous filter that caps each page at a block size. They return
 * hasMoreTransferItems and the last date copied so the caller can ask for the next page. The
 * freeze and unfreeze methods consume the FreezeItems and UnfreezeItems result sets and run a
 * sub-service per row, collecting failures into an error result set. The counters and last-date
 * fields are state shared between each method and its filter, which updates them while rows are
 * copied.
 */
package lorladex;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import norrano.RmaAccessSecurityHandler;

public class ErmHandler extends ServiceHandler {
    /**
     * Used only by checkPhysicalSecurityAndFilterEx; it starts null, so it has to be assigned
     * before that step runs on a non-empty result set.
     */
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
    /**
     * Rows accepted so far by the trigger-date filter, compared against transferItemBlockSize to
     * decide when a page is full.
     */
    protected int numTransferItemsProcessed = 0;
    /**
     * Rows accepted by the freeze or unfreeze filter; both get methods reset it to 0 before
     * copying.
     */
    protected int numFreezeItemsProcessed = 0;
    /**
     * Page size for trigger dates, replaced on every call by the ExternalItemTransferItemBlockSize
     * environment value (1000 when unset).
     */
    protected int transferItemBlockSize = 1000;
    /**
     * Page size shared by the freeze and unfreeze feeds, read from
     * ExternalItemTransferFreezeBlockSize on every call.
     */
    protected int transferFreezeBlockSize = 1000;
    /**
     * Date of the last trigger-date row accepted; rows sharing this date are still accepted after
     * the page is full.
     */
    protected String lastTransferItemLastModified = null;
    /**
     * Delete date of the last unfreeze row accepted, returned as dLastDeleteDate so the next page
     * can start from it.
     */
    protected String lastDeleteDate = null;
    /**
     * Last-modified date of the last freeze row accepted, returned as dLastModifiedDate.
     */
    protected String lastContentLastModified = null;
    /**
     * Set by a filter when it stops copying, telling the caller that another page remains.
     */
    protected boolean hasMoreTransferItems = false;

    /**
     * For external saved searches, replaces the query text column with the external search text,
     * rebuilding it as universal query text when the search was made with the row builder.
     */
    public void fixSavedQueriesForDisplay() throws ServiceException, DataException {
        // The bound result set is copied into a DataResultSet so setCurrentValue can rewrite rows,
        // then re-added under the same name at the end.
        MutableResultSet savedQueries = new DataResultSet();
        savedQueries.copy(m_binder.getResultSet("SavedQueries"));
        m_binder.removeResultSet("SavedQueries");
        savedQueries.first();
        while (savedQueries.isRowPresent()) {
            String isExternal = savedQueries.getStringValueByName("isExternalSearch");
            if (isExternal != null && isExternal.equals("1")) {
                // Only rows flagged "1" are rewritten; every other row keeps its stored query
                // text.
                String searchText = savedQueries.getStringValueByName("ExternalSearchText").trim();
                int queryTextCol = 0;
                // The queryText column is located by a case-insensitive name match, repeated for
                // each external row.
                for (int i = 0; i < savedQueries.getNumFields(); i++) {
                    if (savedQueries.getFieldName(i).equalsIgnoreCase("queryText")) {
                        queryTextCol = i;
                        break;
                    }
                }

                String isRowBuilderSearch = savedQueries.getStringValueByName("isRowBuilderSearch");
                // Row-builder searches are parsed using the row's ftx flag, which counts as false
                // when missing or unparsable. They are then rebuilt as UNIVERSAL query text for
                // DATABASE.METADATA; any other external search keeps its trimmed text unchanged.
                if (isRowBuilderSearch.equals("1")) {
                    String ftxStr = savedQueries.getStringValueByName("ftx");
                    boolean isFtx = StringUtils.convertToBool(ftxStr, false);
                    DataResultSet drs = CUCommonUtils.parseSearchText(searchText, isFtx, "");
                    searchText = CUCommonUtils.createQueryTextEx(drs, "UNIVERSAL", "DATABASE.METADATA",
                                                                 false, null);
                }
                savedQueries.setCurrentValue(queryTextCol, searchText);
            }
            savedQueries.next();
        }
        m_binder.addResultSet("SavedQueries", savedQueries);
    }

    public void checkPhysicalSecurityAndFilter()
        throws ServiceException, DataException {
        // Each action parameter names one result set, and each is filtered in turn.
        int numParams = m_currentAction.getNumParams();
        for (int ct = 0; ct < numParams; ct++) {
            String rsName = m_currentAction.getParamAt(ct);
            checkPhysicalSecurityAndFilterEx(rsName);
        }
    }

    private void checkPhysicalSecurityAndFilterEx(String rsName) throws ServiceException,
                                                                                DataException {
        ResultSet rs = m_binder.getResultSet(rsName);
        // A missing or empty set is left untouched, so the security handler is never called for
        // it.
        if (rs == null || rs.isEmpty()) {
            return;
        }
        DataResultSet drset = new DataResultSet();
        drset.copy(rs);
        // The security handler works on the copy, and the copy then replaces the original under
        // the same name.
        m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, false, false);
        m_binder.removeResultSet(rsName);
        m_binder.addResultSet(rsName, drset);
    }

    public void validateIrmtData() throws DataException, ServiceException {
        // Outside the IsExternalDefault condition this step does nothing; otherwise it runs the
        // validateIrmtData script with this handler as the context.
        if (!m_service.isConditionVarTrue("IsExternalDefault")) {
            return;
        }
        m_service.doCodeEx("validateIrmtData", this);
    }

    public void getSearchLocationFromBarcode() throws DataException, ServiceException {
        // Gated by the same IsExternalDefault condition before the getSearchLocationFromBarcode
        // script is run.
        if (!m_service.isConditionVarTrue("IsExternalDefault")) {
            return;
        }
        m_service.doCodeEx("getSearchLocationFromBarcode", this);
    }

    public void deleteExternalPendingVital() throws DataException {
        // The first action parameter names a local whose value is the source prefix for the query
        // name, for example "X" gives "XDrecordPendingVital".
        String sourceName = m_currentAction.getParamAt(0);
        String source = m_binder.getLocal(sourceName);
        // With no source value in the locals, nothing is executed.
        if (source == null || source.length() == 0) {
            return;
        }
        // Unlike dReviewedAs, dID is read with get rather than getAllowMissing.
        String dID = m_binder.get("dID");
        //We want to prioritize the dReviewedAs over dUser if
        //possible. dUser is only used when dReviewedAs is not set.
        String user = m_binder.getAllowMissing("dReviewedAs");
        if (user == null || user.length() == 0) {
            user = m_binder.get("dUser");
        }
        Workspace ws = m_service.getWorkspace();
        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        props.put("dUser", user);
        props.put("dID", dID);
        // The query gets only dUser and dID, through a Properties-backed parameter object.
        ws.execute(source + "DrecordPendingVital", args);
    }

    public void loadExternalSourcesToBinder() throws DataException, ServiceException {
        DataResultSet drset = SharedObjects.getTable("ExternalSource");
        //Expose the external sources as the SourceSearchList resultset.
        this.m_binder.addResultSet("SourceSearchList", drset);
    }

    public void getFreezeCSAdapterExternalItems() throws DataException, ServiceException {
        // All shared paging state is reset here so values from an earlier call in the same handler
        // cannot leak into this page.
        this.hasMoreTransferItems = false;
        this.numFreezeItemsProcessed = 0;
        this.transferFreezeBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferFreezeBlockSize", 1000);

        String lastModifiedUtcDate1Str = m_binder.getLocal("dLastModifiedDate1");
        String lastModifiedUtcDate2Str = m_binder.getLocal("dLastModifiedDate2");
        // Both window bounds arrive as UTC strings and are converted to ODBC form before being put
        // on the query binder.
        String lastModifiedOdbcDate1Str = this.convertUtcOdbcDate(lastModifiedUtcDate1Str);
        String lastModifiedOdbcDate2Str = this.convertUtcOdbcDate(lastModifiedUtcDate2Str);
        String sourceName = m_binder.getLocal("dSource");
        // The source name is validated before it is used in any query.
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal("dSource", sourceName);
        queryBinder.putLocal("dLastModifiedDate1", lastModifiedOdbcDate1Str);
        queryBinder.putLocal("dLastModifiedDate2", lastModifiedOdbcDate2Str);
        Report.trace("erm", "Getting External Item Freezes with date - " + lastModifiedOdbcDate1Str + " to " + lastModifiedOdbcDate2Str, null);
        ResultSet rset = m_workspace.createResultSet("QfreezeReasonsMapRecordsAllWithDateBySource2", queryBinder);
        // Setting the UTC ODBC format makes the dLastModifiedDate values reach the filter as
        // strings in that format, which is what it compares and returns.
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

        final int dLastModifiedDateIndex = ResultSetUtils.getIndexMustExist(rset, "dLastModifiedDate");
        // Rows are accepted until the count reaches the block size. After that, rows whose date
        // equals the last accepted date are still taken, and the first row with a different date
        // ends the copy with hasMoreTransferItems set. For example, with a size of 1000, if rows
        // 1000 to 1003 share a date then all four are copied and row 1004 stops the page. This
        // keeps all rows with one timestamp in the same page.
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                if (numFreezeItemsProcessed >= transferFreezeBlockSize) {
                    String currentDeleteDate = (String)row.elementAt(dLastModifiedDateIndex);
                    if (!currentDeleteDate.equals(lastContentLastModified)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastContentLastModified = (String)row.elementAt(dLastModifiedDateIndex);
                numFreezeItemsProcessed++;
                return 1;
            }
        };
        // Starting from the empty string means that with a block size of 0 the first row's date
        // differs at once, so nothing is copied and hasMoreTransferItems becomes true.
        lastContentLastModified = "";
        DataResultSet freezeSet = new DataResultSet();

        // Rows are keyed on dID while being copied through the filter.
        freezeSet.copyFiltered(rset, "dID", rsetFilter);
        Report.trace("erm", "Processing " + this.numFreezeItemsProcessed + " External Item Freezes", null);
        m_binder.addResultSet("FreezeItems", freezeSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        // This is the date the caller sends back as the lower bound of the next page; it stays
        // empty when no row was copied.
        m_binder.putLocal("dLastModifiedDate", this.lastContentLastModified);
        m_binder.m_blFieldTypes.clear();
    }

    public void getUnfreezeCSAdapterExternalItems() throws DataException, ServiceException {
        // Same paging scheme as the freeze feed, except that it reads the deleted-rows log for the
        // freezereasonsmap table instead of the live map.
        this.hasMoreTransferItems = false;
        this.numFreezeItemsProcessed = 0;
        this.transferFreezeBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferFreezeBlockSize", 1000);

        String deleteUtcDate1Str = m_binder.getLocal("dDeleteDate1");
        String deleteUtcDate2Str = m_binder.getLocal("dDeleteDate2");
        String deleteOdbcDate1Str = this.convertUtcOdbcDate(deleteUtcDate1Str);
        String deleteOdbcDate2Str = this.convertUtcOdbcDate(deleteUtcDate2Str);
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        // Only deletions from freezereasonsmap for this source, within the converted delete-date
        // window, are requested.
        queryBinder.putLocal("dTable", "freezereasonsmap");
        queryBinder.putLocal("dSourceID", sourceName);
        queryBinder.putLocal("dDeleteDate1", deleteOdbcDate1Str);
        queryBinder.putLocal("dDeleteDate2", deleteOdbcDate2Str);
        Report.trace("erm", "Getting External Item Unfreezes with date - " + deleteOdbcDate1Str + " to " + deleteOdbcDate2Str, null);
        ResultSet rset = m_workspace.createResultSet("QdeletedRowsByTableAndSource2", queryBinder);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

        final int dDeleteDateIndex = ResultSetUtils.getIndexMustExist(rset, "dDeleteDate");
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                // The block cap and equal-date rule work as in the freeze filter, but compare
                // dDeleteDate against lastDeleteDate.
                if (numFreezeItemsProcessed >= transferFreezeBlockSize) {
                    String currentDeleteDate = (String)row.elementAt(dDeleteDateIndex);
                    if (!currentDeleteDate.equals(lastDeleteDate)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastDeleteDate = (String)row.elementAt(dDeleteDateIndex);
                numFreezeItemsProcessed++;
                return 1;
            }
        };
        lastDeleteDate = "";
        DataResultSet freezeSet = new DataResultSet();

        // Deleted-row entries are keyed on dRowID rather than dID.
        freezeSet.copyFiltered(rset, "dRowID", rsetFilter);
        Report.trace("erm", "Processing " + this.numFreezeItemsProcessed + " External Item Unfreezes", null);
        m_binder.addResultSet("UnfreezeItems", freezeSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        // Returned as dLastDeleteDate, which is the local the next call reads as its lower bound
        // dDeleteDate1 after conversion.
        m_binder.putLocal("dLastDeleteDate", this.lastDeleteDate);
        m_binder.m_blFieldTypes.clear();
    }

    public void freezeCSAdapterExternalItems() throws DataException, ServiceException {
        DataResultSet freezeSet = (DataResultSet)m_binder.getResultSet("FreezeItems");
        // With no FreezeItems set, or no current row in it, the method returns before FreezeErrors
        // is added.
        if (freezeSet == null || !freezeSet.isRowPresent()) {
            return;
        }
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        // Each failure row records the external name, the freeze ID and the message, and these
        // rows end up in FreezeErrors.
        String[] errorFields = { "idKey", "dFreezeID", "errorMessage" };
        DataResultSet errorSet = new DataResultSet(errorFields);
        String docName = null;
        String revisionID = null;
        String freezeID = null;
        String freezeReason = null;
        String lastModifiedDateStr = null;
        String externalDocName = null;
        String queryName = null;
        String externalDocID = null;
        // Rewinds to the first row, because the emptiness check above only looked at the current
        // position.
        freezeSet.first();
        while (freezeSet.isRowPresent()) {
            docName = ResultSetUtils.getValue(freezeSet, "dObjectID");
            revisionID = ResultSetUtils.getValue(freezeSet, "dRevisionID");
            freezeID = ResultSetUtils.getValue(freezeSet, "dFreezeID");
            freezeReason = ResultSetUtils.getValue(freezeSet, "dFreezeReason");
            lastModifiedDateStr = ResultSetUtils.getValue(freezeSet, "dLastModifiedDate");
            // The external item name joins the object ID and revision, for example "DOC1" and "2"
            // give "DOC1_2", and it is looked up with the source-prefixed info query.
            externalDocName = docName + "_" + revisionID;
            queryName = sourceName + "QexternalDocInfoByName";
            queryBinder.putLocal("dDocName", externalDocName);
            ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
            // An item the source cannot find becomes an error row with a localized message and is
            // not frozen.
            if (!rset.isRowPresent()) {
                String errorMessage = LocaleResources.getString("csERMUnableToGetExternalItemInfo", m_service);
                Vector<String> errorRow = new Vector<String>();
                errorRow.add(externalDocName);
                errorRow.add(freezeID);
                errorRow.add(errorMessage);
                errorSet.addRow(errorRow);
            } else {
                externalDocID = ResultSetUtils.getValue(rset, "dID");
                queryBinder.putLocal("dObjectType", "record");
                queryBinder.putLocal("dObjectID", externalDocName);
                queryBinder.putLocal("dID", externalDocID);
                queryBinder.putLocal("dFreezeID", freezeID);
                queryBinder.putLocal("dSource", sourceName);
                // Freezing is attempted only when no map row already ties this item to this freeze
                // for the source.
                rset = m_workspace.createResultSet("QfreezeReasonsMapWithSource", queryBinder);
                if (!rset.isRowPresent()) {
                    queryBinder.putLocal("dTable", "freezereasonsmap");
                    queryBinder.putLocal("dSourceID", sourceName);
                    String primaryKeys = externalDocName + "," + freezeID;
                    queryBinder.putLocal("dPrimaryKeys", primaryKeys);
                    // The deletion log is checked with the key "name,freezeID", for example
                    // "DOC1_2,F1", to see whether this mapping was removed.
                    rset = m_workspace.createResultSet("QdeletedRowsByPrimaryKeysWithSource", queryBinder);
                    if (rset.isRowPresent()) {
                        try {
                            // The freeze date comes from FreezeItems, which was read with the UTC
                            // ODBC format, while the delete date comes from a query with no format
                            // set and is parsed as plain ODBC.
                            Date lastModifiedDate = LocaleResources.m_utcOdbcFormat.parseDate(lastModifiedDateStr, null, null);
                            String deleteDateStr = ResultSetUtils.getValue(rset, "dDeleteDate");
                            Date deleteDate = LocaleResources.m_odbcFormat.parseDate(deleteDateStr, null, null);
                            // A deletion newer than the freeze's last change means the item was
                            // unfrozen afterwards, so this row is skipped and not frozen again.
                            if (deleteDate.after(lastModifiedDate)) {
                                freezeSet.next();
                                continue;
                            }
                        } catch (Exception e) {
                            // A date that cannot be parsed aborts the whole batch, unlike a
                            // sub-service failure, which only adds an error row.
                            throw new ServiceException(e);
                        }
                    }
                    // The sub-service reads its inputs from the shared binder, so dID and the
                    // audit comments are overwritten for each row.
                    m_binder.putLocal("dID", externalDocID);
                    m_binder.putLocal("auditComments", freezeID);
                    m_binder.putLocal("auditComments2", freezeReason);
                    try {
                        m_service.executeService("FREEZE_EXTERNAL_ITEM_SUB");
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        Vector<String> errorRow = new Vector<String>();
                        errorRow.add(externalDocName);
                        errorRow.add(freezeID);
                        errorRow.add(errorMessage);
                        errorSet.addRow(errorRow);
                    }
                }
            }
            freezeSet.next();
        }
        m_binder.addResultSet("FreezeErrors", errorSet);
    }

    public void unfreezeCSAdapterExternalItems() throws DataException, ServiceException {
        DataResultSet freezeSet = (DataResultSet)m_binder.getResultSet("UnfreezeItems");
        if (freezeSet == null || !freezeSet.isRowPresent()) {
            return;
        }
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        String[] errorFields = { "idKey", "dFreezeID", "errorMessage" };
        DataResultSet errorSet = new DataResultSet(errorFields);
        String primaryKeys = null;
        String deleteDateStr = null;
        String docName = null;
        String revisionID = null;
        String freezeID = null;
        String externalDocName = null;
        String queryName = null;
        String externalDocID = null;
        freezeSet.first();
        while (freezeSet.isRowPresent()) {
            // Each deleted-row entry stores its key values in dPrimaryKeys.
            primaryKeys = ResultSetUtils.getValue(freezeSet, "dPrimaryKeys");
            deleteDateStr = ResultSetUtils.getValue(freezeSet, "dDeleteDate");
            // Keys are split on commas with '^' as the escape. For example, "DOC1,2,F1" gives the
            // name DOC1_2 and the freeze F1.
            Vector<String> keyList = StringUtils.parseArrayEx(primaryKeys, ',', '^', true);
            int numKeys = keyList.size();
            // Entries with fewer than three keys are skipped without an error row.
            if (numKeys < 3) {
                freezeSet.next();
                continue;
            }
            docName = keyList.get(0);
            revisionID = keyList.get(1);
            freezeID = keyList.get(2);
            externalDocName = docName + "_" + revisionID;
            queryName = sourceName + "QexternalDocInfoByName";
            queryBinder.putLocal("dDocName", externalDocName);
            ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
            if (!rset.isRowPresent()) {
                String errorMessage = LocaleResources.getString("csERMUnableToGetExternalItemInfo", m_service);
                Vector<String> errorRow = new Vector<String>();
                errorRow.add(externalDocName);
                errorRow.add(freezeID);
                errorRow.add(errorMessage);
                errorSet.addRow(errorRow);
            } else {
                externalDocID = ResultSetUtils.getValue(rset, "dID");
                queryBinder.putLocal("dObjectType", "record");
                queryBinder.putLocal("dObjectID", externalDocName);
                queryBinder.putLocal("dID", externalDocID);
                queryBinder.putLocal("dFreezeID", freezeID);
                queryBinder.putLocal("dSource", sourceName);
                rset = m_workspace.createResultSet("QfreezeReasonsMapWithSource", queryBinder);
                // Unfreezing happens only while the map row still exists; if it is already gone,
                // the row is silently passed over.
                if (rset.isRowPresent()) {
                    try {
                        // The delete date from UnfreezeItems is parsed as plain ODBC, while
                        // dLastModifiedDate from the map query is parsed as UTC ODBC.
                        Date deleteDate = LocaleResources.m_odbcFormat.parseDate(deleteDateStr, null, null);
                        String lastModifiedDateStr = ResultSetUtils.getValue(rset, "dLastModifiedDate");
                        Date lastModifiedDate = LocaleResources.m_utcOdbcFormat.parseDate(lastModifiedDateStr, null, null);
                        // A freeze modified after the deletion was logged means the item was
                        // frozen again later, so it is left frozen.
                        if (lastModifiedDate.after(deleteDate)) {
                            freezeSet.next();
                            continue;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(e);
                    }
                    m_binder.putLocal("dID", externalDocID);
                    m_binder.putLocal("auditComments", freezeID);
                    // The audit comment is a fixed text in place of a freeze reason, since deleted
                    // rows carry none.
                    m_binder.putLocal("auditComments2", "Unfreeze from CS Adapter.");
                    try {
                        m_service.executeService("UNFREEZE_EXTERNAL_ITEM_SUB");
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        Vector<String> errorRow = new Vector<String>();
                        errorRow.add(externalDocName);
                        errorRow.add(freezeID);
                        errorRow.add(errorMessage);
                        errorSet.addRow(errorRow);
                    }
                }
            }
            freezeSet.next();
        }
        m_binder.addResultSet("UnfreezeErrors", errorSet);
    }

    public void getExternalItemsTriggerDates() throws DataException, ServiceException {
        // Note that numTransferItemsProcessed is not reset here, unlike the counter in the freeze
        // methods.
        this.transferItemBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferItemBlockSize", 1000);
        this.hasMoreTransferItems = false;

        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);
        // The source's table name comes from the shared ExternalSource table through a findRow on
        // sourceName.
        DataResultSet sourceSet = SharedObjects.getTable("ExternalSource");
        int nameIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");
        sourceSet.findRow(nameIndex, sourceName);
        String sourceTableName = ResultSetUtils.getValue(sourceSet, "tableName");

        String lastModifiedDateStr = null;
        String lastUtcModifiedDate = m_binder.getLocal("dLastModifiedDate");
        // With no dLastModifiedDate local, the epoch formatted as ODBC is used, so every row
        // counts as changed.
        if (lastUtcModifiedDate == null) {
            lastModifiedDateStr = LocaleResources.m_odbcFormat.format(new Date(0), null);
        } else {
            lastModifiedDateStr = this.convertUtcOdbcDate(lastUtcModifiedDate);
        }

        Report.trace("erm", "Getting External Items Trigger Dates with date - " + lastModifiedDateStr, null);
        // The source table is joined on dID with the table of the same name plus "RM", and rows
        // are ordered by dLastModifiedDate. This ordering is what lets the filter keep equal dates
        // together.
        String rmTableName = sourceTableName + "RM";
        String sql = "SELECT " + sourceTableName + ".*, " + rmTableName + ".* FROM " + sourceTableName + ", " + rmTableName +
                     " WHERE dLastModifiedDate > " + lastModifiedDateStr + " AND " + sourceTableName + ".dID = " + rmTableName + ".dID" +
                     " ORDER BY dLastModifiedDate";
        ResultSet rset = m_workspace.createResultSetSQL(sql);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);
        DataResultSet docInfoSet = new DataResultSet();
        // Field info is copied first so docInfoSet keeps the query's columns even when the filter
        // accepts no rows.
        docInfoSet.copyFieldInfo(rset);

        final int dLastModifiedDateIndex = ResultSetUtils.getIndexMustExist(rset, "dLastModifiedDate");
        // Uses the same block cap and equal-date rule as the freeze filter, tracked in
        // numTransferItemsProcessed and lastTransferItemLastModified.
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                if (numTransferItemsProcessed >= transferItemBlockSize) {
                    String currentLastModifiedDate = (String)row.elementAt(dLastModifiedDateIndex);
                    if (!currentLastModifiedDate.equals(lastTransferItemLastModified)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastTransferItemLastModified = (String)row.elementAt(dLastModifiedDateIndex);
                numTransferItemsProcessed++;
                return 1;
            }
        };
        lastTransferItemLastModified = "";

        // The rows are copied through the filter keyed on dID.
        docInfoSet.copyFilteredDbFormatEx(rset, "dID", rsetFilter, false, true);
        Report.trace("erm", "Processing " + this.numTransferItemsProcessed + " External Items Trigger Dates", null);
        m_binder.addResultSet("ExternalItems", docInfoSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        m_binder.putLocal("dLastModifiedDate", this.lastTransferItemLastModified);

        // The deleted trigger-date rows for this source since the same lower bound are returned
        // whole in DeletedExternalItemDates, without the block cap.
        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal("dSourceID", sourceName);
        queryBinder.putLocal("dTable", "rmatriggerdates");
        queryBinder.putLocal("dDeleteDate", lastModifiedDateStr);
        rset = m_workspace.createResultSet("QdeletedRowsByTableAndSource", queryBinder);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);
        DataResultSet deletedSet = new DataResultSet();
        deletedSet.copy(rset);
        m_binder.addResultSet("DeletedExternalItemDates", deletedSet);
        m_binder.m_blFieldTypes.clear();
    }

    /**
     * Names of the five xRecord date fields, held as a public static array.
     */
    public static String[] m_rmTriggerDateFields = { "xRecordCancelledDate", "xRecordExpirationDate", "xRecordObsoleteDate", "xRecordRescindedDate", "xRecordReviewDate" };

}
