/*
 * Connects auxiliary metadata sets to content server filter events; these sets are extra groups of
 * fields stored in their own database tables and keyed by dID and dSource. doFilter reads the
 * "filterParameter" cached on the context and sends each event to one handler. The startup handler
 * publishes the set definitions and the combined AllAuxiliaryMetadataFields table into
 * SharedObjects, and nearly every other handler reads them from there. The other handlers copy
 * auxiliary row values into binders and result sets for display, export and text indexing. They
 * also parse imported values back into the binder, validate them at checkin, and build the field
 * maps and dynamic queries that join the auxiliary tables to DocMeta and ExtItems updates. The
 * startup handler must run first, because most handlers return early or skip work when
 * AuxiliaryMetadataSetList is absent.
 */
package metadataset;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcDataSourceUtils;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.XmlDataMerger;
import zendatra.server.DataLoader;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.server.subject.DynamicQueriesSubjectCallback;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.soap.SoapUtils;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class MetadataSetFilters implements FilterImplementor
{
    /**
     * Triggers filter.
     * @throws DataException
     */
    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // When no workspace is passed, a loader context supplies its own, so startup events still
        // get database access.
        if (ws == null && cxt instanceof IdcExtendedLoader)
        {
            ws = ((IdcExtendedLoader)cxt).getLoaderWorkspace();
        }

        // The event name comes in as a cached object, not as a parameter. When none is cached the
        // filter does nothing. Every branch returns 0, so this filter never stops the filter
        // chain.
        Object paramObj = cxt.getCachedObject("filterParameter");

        if (paramObj != null)
        {
            String strParam = (String)paramObj;

            if (strParam.equals("initSubjects"))
            {
                // initSubjects needs the database to read the auxiliary set list, so without a
                // workspace it skips loading and returns.
                if (ws == null)
                {
                    return 0;
                }

                loadMetadataSetInfo(binder, ws, cxt);
            }
            else if (strParam.equals("IndexingOtsMetaValueFilter"))
            {
                buildOtsMetaValue(binder, ws, cxt);
            }
            else if (strParam.equals("beforeArchiveBatchFile"))
            {
                // One export routine serves two events. Batch archive export takes rows from the
                // binder and reads dSource CS. External item export takes rows from the context
                // and handles only physical items.
                exportAuxiliaryMetadata(binder, ws, cxt, false);
            }
            else if (strParam.equals("postExternalItemsExport"))
            {
                exportAuxiliaryMetadata(binder, ws, cxt, true);
            }
            else if(strParam.equals("validateCheckinData"))
            {
                // A physical item checked in while the cuDoImport condition is true takes the
                // external import path. Otherwise values are parsed only when dpEvent is OnImport,
                // compared without case, so an ordinary checkin imports nothing here. The cast
                // assumes the context is a Service.
                String source = binder.getLocal("dSource");
                Service service = (Service)cxt;
                boolean cuDoImport = service.isConditionVarTrue("cuDoImport");
                String doImport = binder.getLocal("dpEvent");

                if (cuDoImport && source != null && source.equalsIgnoreCase("physical"))
                {
                    importAuxiliaryMetadata(binder, ws, cxt, true);
                }
                else
                {
                    if (doImport != null && doImport.equalsIgnoreCase("OnImport"))
                    {
                        importAuxiliaryMetadata(binder, ws, cxt, false);
                    }
                }
            }
            else if(strParam.equals("PreMetaQueryUpdateFilter"))
            {
                // Shared set definitions are reloaded before the DocMeta update query is prepared,
                // so the merged field definitions match the current set tables.
                loadMetadataSetInfo(binder, ws, cxt);
                prepareMetaQueryUpdate(binder, ws, cxt, false);
            }
            else if(strParam.equals("PreExternalMetaQueryUpdateFilter"))
            {
                // The external variant does not reload definitions; it relies on those already
                // published in SharedObjects.
                prepareMetaQueryUpdate(binder, ws, cxt, true);
            }
            else if(strParam.equals("PreRegisterOrRefreshMetaQuery"))
            {
                // Adds exclusions for disabled auxiliary fields to the field map of the query that
                // is being registered or refreshed.
                updateFieldMapList(binder, ws, cxt);
            }
            else if(strParam.equals("loadAdditionalDocInfo"))
            {
                loaddAuxiliaryMetadataValues(binder, ws, cxt);
            }
            else if(strParam.equals("loadAdditionalExternalInfo"))
            {
                loaddAuxiliaryMetadataValuesExternal(binder, ws, cxt);
            }
            else if(strParam.equals("setMetaDefaults"))
            {
                // Auxiliary values are loaded into the binder first. The defaults step then merges
                // the listed sets' fields into the DocMetaDefinition cached on the context.
                loaddAuxiliaryMetadataValues(binder, ws, cxt);
                setAuxiliaryMetaDefaults(binder, ws, cxt);
            }
            else if(strParam.equals("preSearchFieldInfoLoad"))
            {
                mergeAllAuxiliaryMetaFields(binder, ws, cxt);
            }
            else if(strParam.equals("addAuxiliaryData"))
            {
                addAuxiliaryData(binder, ws, cxt);
            }
            else if(strParam.equals("postValidateCheckinData"))
            {
                validateAuxMetaData(binder, ws, cxt);
            }
            else if(strParam.equals("extraAfterServicesLoadInit"))
            {
                disableSearchFieldsForAuxMetaOts(binder, ws, cxt);
            }
            else if(strParam.equals("loadDefaultInfo"))
            {
                // These three handlers cast the context to Service, so they assume a service
                // request rather than a loader.
                loadMissingExternalDataSetFromDocInfo(binder, (Service)cxt);
            }
            else if(strParam.equals("ermEditExternalItem"))
            {
                prepareForUpdateOfNewExternalDataSet(binder, (Service)cxt, true);
            }
            else if(strParam.equals("postCheckUpdateDocInfo"))
            {
                prepareForUpdateOfNewExternalDataSet(binder, (Service)cxt, false);
            }
            else if(strParam.equals("postImportTablesPreImportDocs"))
            {
                // After tables are imported and before documents are imported, dynamic queries are
                // refreshed directly against this workspace.
                DynamicQueriesSubjectCallback dqsc = new DynamicQueriesSubjectCallback();
                dqsc.setWorkspace(ws);
                dqsc.refresh("dynamicqueries");
            }
            else if(strParam.equals("postImportTables"))
            {
                // After the table import, the dynamicqueries subject is marked changed and a
                // refresh is forced, so cached query definitions are reloaded.
                SubjectManager.notifyChanged("dynamicqueries");
                SubjectManager.forceRefresh("dynamicqueries");
            }
            else if(strParam.equals("notFoundSchemaKey"))
            {
                getFieldViewDisplayValueCustomMeta(binder, (Service)cxt);
            }
            else if(strParam.equals("preTraceEventAuditResultSet"))
            {
                auditMetadataChanges(binder, (Service)cxt, ws);
            }
        }

        return 0;
    }

    /**
     * If the SearchIndexerEngineName is set to OracleTextSearch, disable searching
     * for the aux meta fields listed in OTSDisabledAuxMetaSearchFields.
     * @param binder
     * @param ws
     * @param cxt
     */
    protected void disableSearchFieldsForAuxMetaOts(DataBinder binder, Workspace ws, ExecutionContext cxt)
    {
        // Acts only when a workspace is present and the search engine is OracleTextSearch,
        // compared without case; otherwise the database flags are left alone.
        if (null == ws)
        {
            return;
        }

        String indexEngine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
        if (null != indexEngine && indexEngine.equalsIgnoreCase("OracleTextSearch"))
        {
            DataResultSet otsDisabledSearch = SharedObjects.getTable("OTSDisabledAuxMetaSearchFields");
            if (null != otsDisabledSearch)
            {
                // The table must have a dName column and at least one row; an empty or differently
                // shaped table changes nothing.
                int otsDisbledSearchFieldIndex = otsDisabledSearch.getFieldInfoIndex("dName");
                if (otsDisabledSearch.getNumRows() > 0 && otsDisbledSearchFieldIndex >= 0)
                {
                    otsDisabledSearch.first();
                    while (otsDisabledSearch.isRowPresent())
                    {
                        String dMetadataSet = otsDisabledSearch.getStringValueByName("dMetadataSet");
                        String dName = otsDisabledSearch.getStringValueByName("dName");
                        // The database row is keyed by the part of dName after the first
                        // underscore. For example "x1_Note" gives indexOfIdName 3 and
                        // nameIdentifier "Note". Names with no underscore (index 0) or ending in
                        // one are skipped.
                        int indexOfIdName = dName.indexOf("_") + 1;
                        if (indexOfIdName > 0 && dName.length() > indexOfIdName)
                        {
                            String nameIdentifier = dName.substring(indexOfIdName);
                            DataBinder queryBinder = new DataBinder();
                            queryBinder.putLocal("dIsSearchable", "0");
                            queryBinder.putLocal("dName", nameIdentifier);
                            queryBinder.putLocal("dMetadataSet", dMetadataSet);
                            try
                            {
                                ws.execute("MetadataSet.UDisableSearchForAuxMeta", queryBinder);
                            }
                            catch (DataException de)
                            {
                                // A failed update is reported and the loop moves on, so one bad
                                // row does not stop the others.
                                Report.error("metadataset", "", de);
                            }
                        }

                        // The advance sits outside the name check, so skipped rows still move the
                        // cursor forward and the loop ends.
                        otsDisabledSearch.next();
                    }
                }
            }
        }
    }

    /**
     * Convert dates to locale independent format.
     * @param binder
     * @param cxt
     * @param metafieldData metadata definition in same format as DocMetaDefiniton
     * @throws ServiceException
     */
    protected void formatMetadataSetData(DataBinder binder, Workspace ws,
            ExecutionContext cxt,final MetaFieldData metafieldData)
		throws ServiceException
    {
    	// Only date-typed fields are rewritten; other types pass through unchanged. Values are
    	// looked up across the whole binder, not only local data, but the normalized value is
    	// always written back as a local.
    	if (metafieldData != null)
    	{
            if (metafieldData.getNumRows() > 0)
            {
                metafieldData.first();

                while (metafieldData.isRowPresent())
                {
                    String name = metafieldData.getStringValue(metafieldData.m_nameIndex);
                    String caption = metafieldData.getStringValue(metafieldData.m_captionIndex);
                    String type = metafieldData.getStringValue(metafieldData.m_typeIndex);
                    String value = binder.getSearchAllAllowMissing(name);
                    if(value != null)
                    {
                        // Blank or whitespace-only values are left as they are, so an optional
                        // empty date does not fail parsing.
                        value = value.trim();
                        if (value.length()>0)
                        {
                            if (type.equalsIgnoreCase("date"))
                            {
                                try
                                {
                                    // The value is parsed with the context's locale settings and
                                    // stored in ODBC form. Later validation and storage therefore
                                    // see one locale-independent format whatever the user typed.
                                    Date dateValue = LocaleResources.parseDate(value, cxt);
                                    value = LocaleUtils.formatODBC(dateValue);
                                    binder.putLocal(name, value);
                                }
                                catch(Exception e)
                                {
                                    // Any parse failure becomes a ServiceException that names the
                                    // field caption and uses the definition's validation error
                                    // code. This stops the checkin at the first bad date.
                                    throw new ServiceException(e, metafieldData.m_validationErrorCode, "apValueNotDate", new Object[] {
                                            caption });
                                }
                            }
                        }
                    }

                    metafieldData.next();
                }

                // The cursor is rewound so the caller's validate pass starts at the first
                // definition row.
                metafieldData.first();
            }
    	}
    }

    /**
     * Validate data using DocMetaDefinition created from the auxiliary metadata.
     * @param binder
     * @param ws
     * @param cxt
     * @throws ServiceException
     */
    protected void validateAuxMetaData(DataBinder binder, Workspace ws, ExecutionContext cxt)
		throws ServiceException, DataException
    {
        // The shared DocMetaDefinition is only read here. Its column layout is copied into a fresh
        // MetaFieldData, so the cached table is not changed by the merge below.
        DataResultSet drs = SharedObjects.getTable("DocMetaDefinition"); //do not modify... set to be cached ResultSet....

        MetaFieldData auxMetaDef = new MetaFieldData();
        // Copying the field info gives the empty definition the columns MetaFieldData expects
        // before auxiliary rows are merged into it.
        auxMetaDef.copyFieldInfo(drs); //load the minimal definition exist as otherwise validate will not work
        String source = binder.getAllowMissing("dSource");

        // Physical items always validate against the PhysicalCustomMeta set. Other items use the
        // comma list in xExternalDataSet; an empty list adds no auxiliary fields, so nothing is
        // checked.
        if (source != null && "physical".equalsIgnoreCase(source))
        {
            MetadataSetUtils.mergeAuxiliaryFields(auxMetaDef, "PhysicalCustomMeta");
        }
        else
        {
            String auxList = binder.getAllowMissing("xExternalDataSet");
            if (auxList != null && auxList.length() > 0)
            {
                MetadataSetUtils.mergeAuxiliaryFields(auxMetaDef, auxList);
            }
        }
        // Order matters. init indexes the merged rows, dates are then normalized in the binder,
        // and validate reads those normalized values.
        auxMetaDef.init(auxMetaDef);
        formatMetadataSetData(binder, ws, cxt, auxMetaDef);
        auxMetaDef.validate(binder, ws, cxt);
    }

    /**
     * Load table properties.
     * @param binder
     * @param ws
     * @param cxt
     * @throws ServiceException
     * @throws DataException
     */
    protected void loadMetadataSetInfo(DataBinder binder, Workspace ws, ExecutionContext cxt)
        throws ServiceException, DataException
    {
       // Works in two passes: first the built-in sets from the MetadataSets table, then the
       // auxiliary sets read from the database. Every definition table published along the way is
       // recorded in safeSharedObjects, which is later merged into SafeSharedObjectsTables.
       DataResultSet drs = SharedObjects.getTable("MetadataSets");
       // set some new shared objects.
       DataResultSet safeSharedObjects = new DataResultSet(new String[]{"TableName"});
       List list = null;
       int lastPrefixCount = 0;

       drs.first();
       while (drs.isRowPresent())
       {
           String metadataSet = ResultSetUtils.getValue(drs, "dMetadataSet");
           String tableName = ResultSetUtils.getValue(drs, "dTable");
           String metaDefName  = ResultSetUtils.getValue(drs, "dMetaDefName");
           // Each primary set's definition name is recorded before its update runs, so it is
           // listed even if the update produces no rows.
           list = safeSharedObjects.createEmptyRowAsList();
           list.set(0, metaDefName);
           safeSharedObjects.addRowWithList(list);
           try
           {
               // A failure in a primary set is rethrown unchecked with the original as its cause,
               // which aborts the whole load. Failures in auxiliary sets below are only reported.
               MetadataSetUtils.update(binder, ws, cxt, metadataSet, metaDefName, tableName, false);
           }
           catch (DataException e)
           {
               throw (RuntimeException)( new RuntimeException().initCause( e ) );
           }
           catch (ServiceException e)
           {
               throw (RuntimeException)( new RuntimeException().initCause( e ) );
           }
           drs.next();
       }

       //load other metadataset information from the database tables
       ResultSet auxMetadataSets = ws.createResultSet("MetadataSet.QAuxiliaryMetadataSets", binder);

       if (auxMetadataSets != null && auxMetadataSets.isRowPresent())
       {
           DataResultSet auxMetadataList = new DataResultSet();
           auxMetadataList.copy(auxMetadataSets);
           DataResultSet allAuxMetaFields = null;
           auxMetadataList.first();

           while (auxMetadataList.isRowPresent())
           {
               String name = ResultSetUtils.getValue(auxMetadataList, "dMetadataSet");
               // Auxiliary definitions are always named by appending "Definition" to the set name,
               // e.g. set "Legal" gives "LegalDefinition". Lookups throughout this class depend on
               // that rule.
               String defName = name + "Definition";
               ResultSetUtils.getValue(auxMetadataList, "dPrefix");

               try
               {
                   String tableName = ResultSetUtils.getValue(auxMetadataList, "dTable");
                   MetadataSetUtils.update(binder, ws, cxt, name, defName, tableName, true);
               }
               catch (Exception e)
               {
                   // A set that fails to update is reported but still handled below: its
                   // definition is looked up and its name is still added to the safe list.
                   Report.error("metadataset", e, new IdcMessage("!csMetadataSetUnableUPdateAuxiliaryMetadataSetList", new Object[0]));
               }

               ResultSet fields = SharedObjects.getTable(defName);

               if (fields != null && fields.isRowPresent())
               {
                   // All auxiliary definitions are combined into one table keyed by dName. The
                   // first non-empty definition is copied and later ones are merged in, so a dName
                   // shared by two sets appears once.
                   if (allAuxMetaFields != null)
                   {
                       allAuxMetaFields.merge("dName", fields, false);
                   }
                   else
                   {
                       allAuxMetaFields = new DataResultSet();
                       allAuxMetaFields.copy(fields);
                   }
               }

               list = safeSharedObjects.createEmptyRowAsList();
               list.set(0, defName);
               safeSharedObjects.addRowWithList(list);
               auxMetadataList.next();
           }
           // These tables are published only when at least one auxiliary set exists. With none,
           // AuxiliaryMetadataSetList and AllAuxiliaryMetadataFields keep whatever they held
           // before.
           SharedObjects.putTable("AuxiliaryMetadataSetList", auxMetadataList);
           if (allAuxMetaFields != null)
           {
               SharedObjects.putTable("AllAuxiliaryMetadataFields", allAuxMetaFields);
           }
           list = safeSharedObjects.createEmptyRowAsList();
           list.set(0, "AuxiliaryMetadataSetList");
           safeSharedObjects.addRowWithList(list);
           list = safeSharedObjects.createEmptyRowAsList();
           list.set(0, "AllAuxiliaryMetadataFields");
           safeSharedObjects.addRowWithList(list);
       }

       //update all safeobjects
       if (safeSharedObjects.isRowPresent())
       {
           // The list is published under its own name and then merged by TableName into
           // SafeSharedObjectsTables. This makes every definition and list table recorded above an
           // allowed shared object.
           SharedObjects.putTable("MetadataSet.SafeSharedObjectTableList", safeSharedObjects);
           DataLoader.mergeTables("MetadataSet.SafeSharedObjectTableList", //copy allowed shared objects from another table
               "SafeSharedObjectsTables", "TableName");
       }
       // The counter starts at zero and is incremented once, so the published prefix count is "1".
       ++lastPrefixCount;
       SharedObjects.putEnvironmentValue("AuxiliaryMetdataSetPrefixCount", Integer.toString(lastPrefixCount));
       // for ots overwrite the cached lengths of over indexed columns.
       fixAuxiliaryCachedMaxLenghts();
   }

    /**
     * Merge all auxiliary metadata fields into docmetadefinition for search.
     * @param ws The workspace
     * @param cxt The execution context
     */
    protected void mergeAllAuxiliaryMetaFields(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws ServiceException, DataException
    {
        ResultSet docmetaResultSet = null;

        // A DocMetaDefinition in the request binder takes precedence over the shared one, so a
        // request-specific definition receives the auxiliary fields.
        if (binder != null)
        {
            docmetaResultSet = binder.getResultSet("DocMetaDefinition");
        }

        if (docmetaResultSet ==  null)
        {
            docmetaResultSet = SharedObjects.getTable("DocMetaDefinition");
        }

        if (docmetaResultSet != null)
        {
            try
            {
                // The cast assumes a DataResultSet. Any failure in this block, including a failed
                // cast, is only logged as a warning, and search continues with the unmerged
                // definition.
                DataResultSet docMeta = (DataResultSet)docmetaResultSet;
                DataResultSet auxMeta = SharedObjects.getTable("AllAuxiliaryMetadataFields");

                if (docMeta != null && auxMeta != null)
                {
                    //limit the searchable fields for OracleTextSearch
                    limitSearchableFieldsForOts(ws, binder, cxt, auxMeta);

                    // The OTS limit above edits the shared AllAuxiliaryMetadataFields rows in
                    // place before this merge, so the merged definition carries dIsSearchable "0"
                    // for disabled fields.
                    docMeta.merge("dName", auxMeta, false);
                }
            }
            catch(Exception e)
            {
                Report.warning("metadataset", "Could not merge auxiliary metadata to docmetadefinition at preSearchFieldInfoLoad filter", e);
            }
        }
        else
        {
            Report.trace("metadataset", "docmetadefinition was found null  at preSearchFieldInfoLoad filter", null);
        }
    }

     /**
    * When OracleTextSearch is used, mark the fields listed in OTSDisabledAuxMetaSearchFields
    * as not searchable in the given metadata definitions.
    * @param binder
    * @param ws
    * @param cxt
    * @throws DataException
    * @throws ServiceException
    */
   public static void limitSearchableFieldsForOts(Workspace ws, DataBinder binder, ExecutionContext cxt, DataResultSet metaDefinitions)
   		throws DataException, ServiceException
   {
       // Every exception is caught and reported, so callers never receive the exceptions this
       // method declares.
       try
       {
           //only execute this logic if we are using OracleTextsearch
           String indexEngine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
           if (null != indexEngine && indexEngine.equalsIgnoreCase("OracleTextSearch"))
           {
               String fieldName = null;
               MutableResultSet metaDefSet = metaDefinitions;
               DataResultSet otsDisabledSearch = SharedObjects.getTable("OTSDisabledAuxMetaSearchFields");
               if (null != otsDisabledSearch)
               {
                   int otsDisbledSearchFieldIndex = otsDisabledSearch.getFieldInfoIndex("dName");
                   if (otsDisabledSearch.getNumRows() > 0 && otsDisbledSearchFieldIndex >= 0)
                   {
                       // Unlike the database update in disableSearchFieldsForAuxMetaOts, matching
                       // here uses the full dName. For example "x1_Note" must appear as "x1_Note"
                       // in OTSDisabledAuxMetaSearchFields.
                       int isSearchableIndex = metaDefSet.getFieldInfoIndex("dIsSearchable");
                       metaDefSet.first();
                       while (metaDefSet.isRowPresent())
                       {
                           fieldName = metaDefSet.getStringValueByName("dName");
                           if (null != fieldName && fieldName.length() > 0)
                           {
                               if (null != otsDisabledSearch.findRow(otsDisbledSearchFieldIndex, fieldName))
                               {
                                   // The given result set is edited in place. When it is a shared
                                   // table, every later reader sees the change. The cursor is left
                                   // past the last row.
                                   metaDefSet.setCurrentValue(isSearchableIndex, "0");
                               }
                           }
                           metaDefSet.next();
                       }
                   }
               }
           }
       }
       catch(Exception e)
       {
           Report.error("metadataset", "Error limiting aux meta date fields for OracleTextSearch",e);
       }
   }

        /**
     * Indexing filter for ots to build the needed plain text to search the
     * data on the metadata sets during search.
     * @param binder
     * @param textsearch
     * @param cxt
     * @throws ServiceException
     */
    protected void buildOtsMetaValue(DataBinder binder, Workspace textsearch, ExecutionContext cxt)
    throws ServiceException, DataException
    {
     // The indexer passes a two-element array through the context: a builder collecting meta text,
     // and the document properties. The auxiliary XML is appended to that builder, and
     // buildOtsDataEx writes date and int values into the same properties.
     Object[] objs = (Object[])cxt.getCachedObject("OtsMetaValueObjs");
     IdcStringBuilder metaValue = (IdcStringBuilder)objs[0];
     Properties props = (Properties)objs[1];
     String extMetaSetList = props.getProperty("xExternalDataSet");
     String dID = props.getProperty("dID");
     // Only rows stored with dSource "CS" are indexed here.
     IdcStringBuilder idcContentBuf = buildOtsDataEx(binder, textsearch, extMetaSetList, dID, "CS", props);
     metaValue.append(idcContentBuf);
    }

    /**
     * Load auxiliary metadata values for the external items tables including the
     * physical items meta data.
     * @param binder
     * @param ws
     * @param cxt
     */
    protected void loaddAuxiliaryMetadataValuesExternal(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws DataException
    {
        // Works only when the request lists dependent result sets for ids.ExtItemsMetaData. Each
        // listed key names an auxiliary set, and that set's row is folded into EXTERNAL_ITEM_INFO.
        boolean isEdit = DataBinderUtils.getBoolean(binder, "isEdit", false);
        String extDataSet = binder.getLocal("xExternalDataSet");

        if (extDataSet == null)
        {
            // A missing set list is treated as empty, so in edit mode every set is then skipped as
            // not present.
            extDataSet = "";
        }
        String depRsetKeys = binder.getLocal("dependentResultSubKeys:ids.ExtItemsMetaData");

        if (depRsetKeys != null && depRsetKeys.length() > 0)
        {
            DataResultSet extItemInfo = (DataResultSet)binder.getResultSet("EXTERNAL_ITEM_INFO");
            DataResultSet customMetaDef = (DataResultSet)binder.getResultSet("CustomMetaDefinition");

            if (customMetaDef == null)
            {
                customMetaDef = new DataResultSet();
            }

            // The comma list is split into keys that are handled in order, e.g. "A,B" gives two
            // keys.
            List<String> rsetKeys = StringUtils.makeListFromSequence(depRsetKeys, ',', ',', 32);

            for (String key : rsetKeys)
            {
                String auxName = key;
                if (key.toLowerCase().indexOf("extitemsmetadata") == 0)
                {
                    // Keys may carry an "extitemsmetadata" prefix in any case. Its 16 characters
                    // are dropped, so "ExtItemsMetaDataLegal" becomes "Legal".
                    auxName = key.substring(16); //skip over the String literal
                }
                DataResultSet allAuxSetList = SharedObjects.getTable("AuxiliaryMetadataSetList");
                DataResultSet auxDef = SharedObjects.getTable(auxName + "Definition");

                if(auxDef == null)
                {
                    // When no definition matches the name, the key is tried against column 2, the
                    // same column read below as the table name. A matching row supplies the set
                    // name from column 0. Keys matching neither are skipped.
                    Vector auxRow = allAuxSetList.findRow(2, auxName);

                    if (auxRow == null)
                    {
                        continue; //mismatch
                    }
                    else
                    {
                        auxName = (String)auxRow.elementAt(0);
                        auxDef = SharedObjects.getTable(auxName + "Definition");

                        if (auxDef == null || auxDef.isEmpty())
                        {
                            continue;
                        }
                    }
                }
                // Tests membership in the comma list: an exact match, a leading "name,", an inner
                // ",name,", or a trailing ",name". For extDataSet "A,Legal" and auxName "Legal",
                // the list ends with ",Legal", so the set is present.
                boolean isAuxSetPresent = extDataSet.equals(auxName) || (extDataSet.indexOf(auxName + ",")==0 || extDataSet.indexOf("," + auxName + ",") > -1
                    || extDataSet.endsWith("," + auxName));

                // When editing, only sets the item actually uses contribute values.
                if (isEdit && !isAuxSetPresent)
                {
                    continue;
                }
                Vector setRow = allAuxSetList.findRow(0, auxName);
                String tableName = (String)setRow.elementAt(2);
                if (!isEdit)
                {
                    // Outside edit mode, each auxiliary field is flagged as
                    // "<name>:isForceContentServer" = "1" in the binder, and the set's definition
                    // is merged into CustomMetaDefinition by dName.
                    for (auxDef.first(); auxDef.isRowPresent(); auxDef.next())
                    {
                        int index = auxDef.getFieldInfoIndex("dName");
                        String name = auxDef.getStringValue(index);
                        binder.putLocal(name + ":isForceContentServer", "1");
                        auxDef.setCurrentValue(index, name);
                    }
                    customMetaDef.merge("dName", auxDef, false);
                }
                // The result set name uses the key as given, including any prefix, since the
                // dependent result set was registered under that name.
                String rsetName = "ids.ExtItemsMetaData" + key;
                DataResultSet drset = new DataResultSet();
                ResultSet rset = binder.getResultSet(rsetName);

                if (rset != null)
                {
                    binder.attemptRawSynchronizeLocale(rset);

                    //do not modify the resultset.
                    drset.copy(rset);
                    //save any modified values. Cannot merge till we remove the field since the meta
                    //had an empty value and merge will not overwrite the new values.
                    ArrayList<String> values = new ArrayList<String>();

                    // Columns from index 2 on are captured from the current row as
                    // "column::value". The first two columns are not written back.
                    for (int i = 2; i < drset.getNumFields(); i++)
                    {
                        FieldInfo fi = new FieldInfo();
                        drset.getFieldInfoByIndex(i, fi);
                        String colName = fi.m_name;
                        values.add(colName + "::" + drset.getStringValue(i));
                    }
                    // mergeFields adds the auxiliary columns to EXTERNAL_ITEM_INFO. The saved
                    // values are then set one by one on its current row.
                    extItemInfo.mergeFields(drset);

                    // do not merge the new aux fields in the primary resultsets as this will mess
                    //things up. manually update them one by one in the final resultset
                    for (String value : values)
                    {
                        String[] valuePair = value.split("::");
                        // A pair is applied only when the split yields exactly two parts. A value
                        // that is empty or itself contains "::" gives a different count and is
                        // left unset.
                        if (valuePair.length == 2)
                        {
                            int index = extItemInfo.getFieldInfoIndex(valuePair[0]);
                            if (index >= 0)
                            {
                                extItemInfo.setCurrentValue(index, valuePair[1]);
                            }
                        }
                    }
                }
            }
            // The result sets are added back so the binder holds the updated objects.
            // CustomMetaDefinition is replaced only outside edit mode.
            binder.addResultSet("EXTERNAL_ITEM_INFO", extItemInfo);
            if (!isEdit)
            {
                binder.addResultSet("CustomMetaDefinition", customMetaDef);
            }
        }
    }

    /**
     * Load auxiliary metadata values based on the dataset list in the binder.
     * @param binder
     * @param ws
     * @param cxt
     */
    protected void loaddAuxiliaryMetadataValues(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws DataException
    {
        // The three flags come from the binder and default to false when missing, as they are in
        // workflow requests.
        boolean isUpdate = DataBinderUtils.getBoolean(binder, "isUpdate", false);
        boolean isEditMode = DataBinderUtils.getBoolean(binder, "isEditMode", false);
        boolean isNew = DataBinderUtils.getBoolean(binder, "isNew", false);
        //handle checkin similar differently.
        if (cxt instanceof Service)
        {
            // For CHECKIN_SIMILAR_SUB, the earlier item's auxiliary values are first copied into
            // binder locals so the form starts pre-filled.
            boolean isCheckinSimilar = ((Service)cxt).getServiceData().m_name.equals("CHECKIN_SIMILAR_SUB");

            if (isCheckinSimilar)
            {
                loadCheckinSimilarAuxiliaryMetadataValues(binder, ws, cxt);
            }
        }

        //get all dataresultsets dependent on dID_DocInfoData, boundtodID_DOC_INFO( or similiar)
        String depRsetKeys = binder.getLocal("dependentResultSubKeys:ids.DocInfoData");
        // Result sets that are missing or have no current row are skipped; each other one is
        // copied before use so the binder's original is not touched.
        if (depRsetKeys != null && depRsetKeys.length() > 0)
        {
            List<String> rsetKeys = StringUtils.makeListFromSequence(depRsetKeys, ',', ',', 32);

            for (String key : rsetKeys)
            {
                String rsetName = "ids.DocInfoData" + key;
                DataResultSet drset = new DataResultSet();
                ResultSet rset = binder.getResultSet(rsetName);

                if (rset != null && rset.isRowPresent())
                {
                    binder.attemptRawSynchronizeLocale(rset);
                    //do not modify the binder resultset.
                    drset.copy(rset);
                    // With isNew and not isUpdate, or whenever not in edit mode, the copy becomes
                    // the active result set so field lookups read its current row. Otherwise it is
                    // only registered by name.
                    if ( (isNew && !isUpdate) || !isEditMode) //if this is a new form or we are going to search the DB. isNew or new, isEdit and isUpate will be missing in workflow.
                    {
                        //just set the result set as the active one.
                        binder.pushActiveResultSet(rsetName, drset);
                    }
                    else
                    {
                        binder.addResultSet(rsetName, drset); //just set it like the database it is the same resultset even if there is no data present
                    }
                }
            }
        }

        //deal with tables bound to non default keys.
        String updatedSet = binder.getLocal("updatedDataSet");

        if (updatedSet != null)
        {
            // When updatedDataSet is present it replaces xExternalDataSet, so later steps use the
            // updated set list.
            binder.putLocal("xExternalDataSet", updatedSet); //this is now the correct external dataset.
        }
    }

    /**
     * Load data into the binder for pre-seeding a checkin similar job
     * @param binder
     * @param ws
     * @param cxt
     */
    protected void loadCheckinSimilarAuxiliaryMetadataValues(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws DataException
    {
        // Reads the current row of DOC_INFO_SIMILAR. Without a set list or a dID nothing is
        // loaded.
        DataResultSet docInfo = (DataResultSet)binder.getResultSet("DOC_INFO_SIMILAR") ;

        if ( (null != docInfo) && !docInfo.isEmpty() )
        {
            String extMetaSetList = docInfo.getStringValueByName("xExternalDataSet");
            String dID = docInfo.getStringValueByName("dID");

            if ( (null == extMetaSetList) || (0 == extMetaSetList.length()) )
            {
                return;
            }
            if ( (null == dID) || (0 == dID.length()) )
            {
                return;
            }

            DataResultSet auxList = SharedObjects.getTable("AuxiliaryMetadataSetList");
            if (auxList != null && auxList.isRowPresent())
            {
                // The two FieldInfo entries locate the set name and table columns in
                // AuxiliaryMetadataSetList by name, not by a fixed position.
                FieldInfo[] auxInfoList = ResultSetUtils.createInfoList(auxList, new String[] { "dMetadataSet", "dTable" }, true);
                List<String> metaSetList = StringUtils.makeListFromSequenceSimple(extMetaSetList);

                for (int i = 0; i < metaSetList.size(); i++)
                {
                    String metaDefStr = metaSetList.get(i);
                    if (metaDefStr != null && metaDefStr.length() > 0)
                    {
                        List<String> list = auxList.findRow(auxInfoList[0].m_index, metaDefStr, 0, 2);
                        if (list != null)
                        {
                            String table = list.get(auxInfoList[1].m_index);
                            if (table != null && table.length() > 0)
                            {

                                // dID passes through toNumericId, so a non-integer id raises
                                // DataException instead of reaching the SQL. Only the Content
                                // Server copy (dSource CS) is read.
                                ResultSet rset = ws.createResultSetSQL("SELECT * FROM " + table + " WHERE dID=" + toNumericId(dID) + " AND dSource='CS'");

                                if (rset.first())
                                {
                                    DataResultSet metaRSet = SharedObjects.getTable(metaDefStr + "Definition");

                                    if (metaRSet != null && metaRSet.isRowPresent())
                                    {
                                        if (rset.isRowPresent())
                                        {
                                            for (metaRSet.first(); metaRSet.isRowPresent(); metaRSet.next())
                                            {
                                                String key = ResultSetUtils.getValue(metaRSet, "dName");
                                                // Each definition field maps to the column after its
                                                // first underscore, e.g. "x1_Note" reads column
                                                // "Note". The value is stored as a local under the
                                                // full field name, and only the first query row is
                                                // used.
                                                String lookupKey = key.substring(key.indexOf("_") + 1);
                                                String value = rset.getStringValueByName(lookupKey);
                                                binder.putLocal(key, value);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Build the needed plain text to search the data on the metadata sets during search.
     * @param binder
     * @param textsearch
     * @param extMetaSetList
     * @param dID
     * @param dSource
     * @param props
     */
    protected IdcStringBuilder buildOtsDataEx(DataBinder binder, Workspace textsearch, String extMetaSetList,
    		String dID, String dSource, Properties props)
    		throws ServiceException, DataException
    {
        // With no set list or no auxiliary list, an empty builder is returned without the
        // IdcContent wrapper. Otherwise the wrapper is always written, even when no fields are
        // added.
        IdcStringBuilder idcContentBuf = new IdcStringBuilder();
        if (extMetaSetList == null || extMetaSetList.length() <= 0)
        {
            return idcContentBuf;
        }
        DataResultSet auxList = SharedObjects.getTable("AuxiliaryMetadataSetList");

        if (auxList == null || !auxList.isRowPresent())
        {
            return idcContentBuf;
        }

        FieldInfo[] auxInfoList = ResultSetUtils.createInfoList(auxList, new String[] { "dMetadataSet", "dTable" }, true);
        List<String> metaSetList = StringUtils.makeListFromSequenceSimple(extMetaSetList);

        idcContentBuf.append("<IdcContent>");
        for (int i = 0; i < metaSetList.size(); i++)
        {
            String metaDefStr = metaSetList.get(i);

            DataResultSet auxRset = new DataResultSet();
            if (metaDefStr != null && metaDefStr.length() > 0)
            {
                // A set not found in AuxiliaryMetadataSetList leaves auxRset empty and so adds
                // nothing.
                List<String> list = auxList.findRow(auxInfoList[0].m_index, metaDefStr, 0, 2);
                if (list != null)
                {
                    String table = list.get(auxInfoList[1].m_index);
                    if (table != null && table.length() > 0)
                    {
                		// Rows are selected by the numeric dID and a quoted dSource literal.
                		ResultSet rset = textsearch.createResultSetSQL("SELECT * FROM " + table + " WHERE dID=" + toNumericId(dID) + " AND dSource=" + quoteSqlString(dSource));
                		auxRset.copy(rset);
                    }
                }
                DataResultSet metaRSet = SharedObjects.getTable(metaDefStr + "Definition");

                if (metaRSet != null && metaRSet.isRowPresent() && auxRset.isRowPresent())
                {
                    for (metaRSet.first(); metaRSet.isRowPresent(); metaRSet.next())
                    {
                        String key = ResultSetUtils.getValue(metaRSet, "dName");
                        // Non-searchable fields are left out of both the text and the properties.
                        // A missing dIsSearchable counts as false.
                        boolean isSearchable = StringUtils.convertToBool(ResultSetUtils.getValue(metaRSet, "dIsSearchable"), false);
                        if (key != null && key.length() > 0 && isSearchable)
                        {
                            //get the value
                            String type = ResultSetUtils.getValue(metaRSet, "dType");
                            // Text-like fields become elements such as "<x1_Note>abc</x1_Note>".
                            // Date and int fields go into props under the full field name instead,
                            // so they are indexed as typed values rather than as text.
                            boolean addToIdcContent =  !type.equalsIgnoreCase("date") && !type.equalsIgnoreCase("int");

                            int index = key.indexOf('_');
                            String colName = key.substring(index + 1);
                            if (addToIdcContent)
                            {
                                idcContentBuf.append("<" + key + ">");
                            }

                            auxRset.first();
                            String val = ResultSetUtils.getValue(auxRset, colName);

                            // The column is tried first as derived and then upper-cased, for
                            // databases that report column names in upper case. An absent column
                            // yields "".
                            if (val == null)
                            {
                                val = ResultSetUtils.getValue(auxRset, colName.toUpperCase());

                                if (val == null)
                                {
                                    val = "";
                                }
                            }
                            else
                            {
                                // Only values found under the first name are trimmed; values from
                                // the upper-case lookup are used as returned.
                                val = val.trim(); //dates inserted by text field get taimed.
                            }
                            if (addToIdcContent)
                            {
                                idcContentBuf.append(val);
                                idcContentBuf.append("</" + key + ">");
                            }
                            else
                            {
                                props.put(key,val);
                            }
                        }
                    }
                }
            }
        }
        idcContentBuf.append("</IdcContent>");
        return idcContentBuf;
    }

    /**
     * Set default metadata from the auxiliary metadata fields.
     * @param binder
     * @param ws
     * @param cxt
     * @throws ServiceException
     */
    protected void setAuxiliaryMetaDefaults(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws ServiceException
    {
        // Edits the DocMetaDefinition cached on the context, not a copy, so later steps in the
        // same request see the auxiliary fields. Nothing changes when the item lists no sets.
        DataResultSet drs = (DataResultSet)cxt.getCachedObject("DocMetaDefinition"); //modify docmetadefinition that is cached
        String auxList = binder.getAllowMissing("xExternalDataSet");
        if (drs != null && auxList != null && auxList.length() > 0)
        {
            //add the fields to a new drs
            MetadataSetUtils.mergeAuxiliaryFields(drs, auxList);
        }
    }

    /**
     * Export auxiliary metadata.
     * @param binder
     * @param ws
     * @param cxt
     * @param isExternal false if old export method
     * @throws ServiceException
     */
    protected void exportAuxiliaryMetadata(DataBinder binder, Workspace ws, ExecutionContext cxt, boolean isExternal)
    	throws ServiceException, DataException
    {
        DataResultSet drset = new DataResultSet();

        // Batch export reads ExportResults from the binder; external export reads
        // exportQueryResults from the context. A missing or empty result set ends the call.
        if (isExternal)
		{
		    drset = (DataResultSet)cxt.getCachedObject("exportQueryResults");
		}
		else
		{
		    drset = (DataResultSet)binder.getResultSet("ExportResults");
		}

        if (drset == null || drset.isEmpty())
        {
            return;
        }

        String source = "CS";

        // External exports handle only physical items. Their rows are then selected with the
        // binder's dSource value as given, not "CS".
        if (isExternal)
        {
            source = binder.getLocal("dSource");
            if (source == null || !source.equalsIgnoreCase("physical"))
            {
                return;
            }
        }
        FieldInfo[] docInfoList = ResultSetUtils.createInfoList(drset, new String[] { "dID",
            "xExternalDataSet" }, true);

        // The result set needs dID and xExternalDataSet columns. Each exported row gets its
        // auxiliary values added as extra columns on that same row.
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String dID = drset.getStringValue(docInfoList[0].m_index);
            String auxMetaSetList = drset.getStringValue(docInfoList[1].m_index);
            mergeAuxiliaryDataToSet(ws, drset, auxMetaSetList, dID, source);
        }
    }

    /**
     * Import xmeta metadata and save in binder.
     * @param binder
     * @param ws
     * @param cxt
     * @param isExternal
     * @throws ServiceException
     * @throws DataException
     */
    protected void importAuxiliaryMetadata(DataBinder binder, Workspace ws, ExecutionContext cxt, boolean isExternal)
    throws ServiceException, DataException
    {
        // Both paths parse xExternalDataSetValue into binder locals. The external path reads only
        // local data and lets parse errors through. The import path searches the whole binder and
        // wraps any failure in a DataException with its own message.
        if (isExternal)
        {
            //the current checkin workflow and procedures will validate and insert the
        	//external metadata automatically for docs that checkin from physical items.
            String auxMetadataValue = binder.getLocal("xExternalDataSetValue");
            parseAuxMetaValue(binder, auxMetadataValue);

        }
        else
        {
            //this is generated only by imported items
            try
            {
                String auxMetadataValue = binder.getAllowMissing("xExternalDataSetValue");
                parseAuxMetaValue(binder, auxMetadataValue);
            }
            catch(Exception e)
            {
                throw new DataException(LocaleUtils.appendMessage("!csMetadataSetUnableImportAuxiliaryMetadataSetList",
                    ServiceException.getFullErrorMessage(e)));
            }
        }
    }

    /**
     * Insert the external metadata for the external_items table or the physical items which
     * correspond to inserts in columns of a database driven foreign table.
     * @param binder
     * @param ws
     * @param cxt
     * @throws DataException
     */
    protected void prepareMetaQueryUpdate(DataBinder binder, Workspace ws, ExecutionContext cxt, boolean isExternal)
    	throws ServiceException, DataException
    {
        // Has two modes. Normal mode extends each auxiliary field definition with extra properties
        // that map it onto its own table, then merges it into the binder's DocMetaDefiniton.
        // External mode runs only for physical items and instead builds table, relation, filter
        // and field-map lists for the ExtItems queries.
        String source = binder.getLocal("dSource");
        String tableName = null;

        if (isExternal &&  (source == null || source.length() == 0 || !source.equalsIgnoreCase("physical")))
        {
            return;
        }
        DataResultSet allAuxSetList = SharedObjects.getTable("AuxiliaryMetadataSetList");

        if (allAuxSetList == null || allAuxSetList.isEmpty())
        {
            return;
        }
        FieldInfo[] infoList = ResultSetUtils.createInfoList(allAuxSetList,
            new String[]
            {
                "dMetadataSet","dTable" }, true);

        // auxTableMap holds [set, table] pairs that become drivingFieldTableMap. For example rows
        // (A, TA) and (B, TB) give "A:TA,B:TB", with xExternalDataSet as the field that selects
        // among them.
        String[][] auxTableMap = ResultSetUtils.createStringTable(allAuxSetList,
            new String[]
            {
                "dMetadataSet","dTable" });

        String derivedFieldMap = "";

        int size = auxTableMap.length;

        List<String> tables = new ArrayList<String>();
        List<String> relations = new ArrayList<String>();
        List<String> filters = new ArrayList<String>();
        List<String> fieldMap = new ArrayList<String>();
        DataResultSet drs = null;

        if (isExternal)
        {
            // ExtItems must be first in tables, because defineExternalMetaDataQueries drops index
            // 0 and pairs the remaining tables with relations and filters by position.
            tables.add("ExtItems"); //add primary table
            //all external metadata is stored in the checkin table
            ResultSet excludeList = SharedObjects.getTable("ExtItemsDataSourceExcludeFields");

            if (excludeList != null)
            {
                FieldInfo[] exfi = ResultSetUtils.createInfoList(excludeList,
                    new String[]
                    {
                        "name","insert","update" }, true);

                for (excludeList.first(); excludeList.isRowPresent(); excludeList.next())
                {
                    String name = excludeList.getStringValue(exfi[0].m_index);
                    // Each exclusion row can block insert, update or both for an ExtItems column.
                    // Missing flags count as false.
                    boolean excludeInsert = StringUtils.convertToBool(excludeList.getStringValue(exfi[1].m_index), false);
                    boolean excludeUpdate = StringUtils.convertToBool(excludeList.getStringValue(exfi[2].m_index), false);

                    if (excludeInsert)
                    {
                        //the field was not declared in the inputdataset
                        fieldMap.add("ExtItems." + name + ":exclude.insert=1");
                    }
                    if (excludeUpdate)
                    {
                        //the field was not declared in the inputdataset
                        fieldMap.add("ExtItems." + name + ":exclude.update=1");
                    }
                }
            }
            ResultSet customDefaults = SharedObjects.getTable("PhysicalCustomMetaDefinition");

            if (customDefaults != null)
            {
                for (customDefaults.first(); customDefaults.isRowPresent(); customDefaults.next())
                {
                    String name = ResultSetUtils.getValue(customDefaults, "dName");
                    String defaultValue = ResultSetUtils.getValue(customDefaults, "dDefaultValue");

                    if (defaultValue == null)
                    {
                        defaultValue = "";
                    }
                    // Every PhysicalCustomMetaDefinition field gets a default entry, which is
                    // empty when none is defined, e.g. "ExtItems.xNote:default=".
                    fieldMap.add("ExtItems." + name + ":default=" + defaultValue);
                }
            }
        }
        else
        {
            // Normal mode needs a DocMetaDefiniton result set in the binder; without one nothing
            // is changed.
            drs = (DataResultSet)binder.getResultSet("DocMetaDefiniton");

            if (drs == null || drs.isEmpty())
            {
                return;
            }
        }

        for (int i = 0; i < size; i++)
        {
            if (derivedFieldMap.length() > 0)
            {
                derivedFieldMap += ',';
            }
            derivedFieldMap += auxTableMap[i][0] + ':' + auxTableMap[i][1];
        }
        binder.putLocal("drivingField", "xExternalDataSet");
        binder.putLocal("drivingFieldTableMap", derivedFieldMap);
        for (allAuxSetList.first(); allAuxSetList.isRowPresent(); allAuxSetList.next())
        {
            String metaDefStr = allAuxSetList.getStringValue(infoList[0].m_index);

            // Sets whose definition table is missing or empty add no table, relation or field
            // entries.
            DataResultSet metaSet = SharedObjects.getTable(metaDefStr + "Definition");
            //first calculate all the relations
            if (metaSet != null && !metaSet.isEmpty())
            {
                DataBinder exProp = new DataBinder();
                tableName = allAuxSetList.getStringValue(infoList[1].m_index);

                if (isExternal)
                {
                    tables.add(tableName);
                }
                else
                {
                    exProp.putLocal("externalTable", tableName);
                }

                if (isExternal)
                {
                    // For example table "AuxT" adds the relation "ExtItems.dID=AuxT.dID" and the
                    // parameterized filter "AuxT.dSource=?". In normal mode the same join is made
                    // against DocMeta with the literal filter dSource='CS'.
                    relations.add("ExtItems.dID=" + tableName + ".dID");
                    filters.add(tableName + ".dSource=?");
                }
                else
                {
                    exProp.putLocal("externalTableRelations", "DocMeta.dID=" + tableName + ".dID");
                    exProp.putLocal("externalTableFilters", tableName + ".dSource='CS'");
                }
                StringWriter writer = new StringWriter();
                Properties tableColumnMap = new Properties();

                try
                {
                    // Real column names are keyed by lower case so field names can be matched to
                    // the table's actual spelling. If the columns cannot be read, the set is
                    // reported and skipped.
                    String[] tableColumns = WorkspaceUtils.getColumnList(tableName, ws, null);
                    int numColumns = tableColumns.length;

                    for (int i=0; i<numColumns; ++i)
                    {
                        String column = tableColumns[i];
                        tableColumnMap.put(column.toLowerCase(), column);
                    }
                }
                catch (Exception e)
                {
                    String msg = LocaleUtils.encodeMessage("csMetadataSetUnableToFindTableColumns", null, tableName);
                    Report.error("metadataset", msg, e);
                    continue;
                }

                try
                {
                    FieldInfo[] fiList = null;
                    Vector appendList = new IdcVector();
                    FieldInfo fi = new FieldInfo();
                    fi.m_name = "dCategory";
                    fi.m_type = 6;
                    appendList.addElement(fi);
                    fi = new FieldInfo();
                    fi.m_name = "dExtraDefinition";
                    fi.m_type = 6;
                    appendList.addElement(fi);
                    fi = new FieldInfo();
                    fi.m_name = "dIsPlaceholderField";
                    fi.m_type = 6;
                    appendList.addElement(fi);
                    // The three definition columns are added when absent, so each row can carry a
                    // category, an extra definition and a placeholder flag.
                    metaSet.mergeFieldsWithFlags(appendList, 0);

                    fiList = ResultSetUtils.createInfoList(metaSet, new String[] { "dName", "dCategory", "dExtraDefinition", "dIsPlaceholderField" }, true);
                    for (metaSet.first(); metaSet.isRowPresent(); metaSet.next())
                    {
                        String fieldName = metaSet.getStringValue(fiList[0].m_index);

                        int index = fieldName.indexOf('_');
                        String colName = null;

                        if (index > 0)
                        {
                            colName = fieldName.substring(index + 1);
                        }

                        if (isExternal)
                        {
                            boolean isEnabled =
                                StringUtils.convertToBool(metaSet.getStringValueByName("dIsEnabled"), true);

                            // In external mode, disabled fields are excluded from both insert and
                            // update, and the rest of the row is skipped. Enabled fields get an
                            // alias entry that names the full field name.
                            if (!isEnabled)
                            {
                                fieldMap.add(tableName + "." + colName + ":exclude.insert=1");
                                fieldMap.add(tableName + "." + colName + ":exclude.update=1");
                                continue;
                            }
                            fieldMap.add(tableName + "." + colName + ":alias=" + fieldName); //required for locating the externalTableFieldNames for DdocInfo queries
                        }
                        String colKey = colName.toLowerCase();
                        // The real column spelling is preferred. For example field "x1_Note" on a
                        // table with column "NOTE" gets externalTableFieldName "NOTE"; with no
                        // match the derived name is used.
                        String externalTableFieldName = tableColumnMap.getProperty(colKey);
                        if (null == externalTableFieldName)
                        {
                            externalTableFieldName = colName;
                        }
                        exProp.putLocal("externalTableFieldName", externalTableFieldName); //this is the default act as the default prop information for external metadata.
                        metaSet.setCurrentValue(fiList[1].m_index, "RM");
                        // The reused exProp binder, now holding the table, relation, filter and
                        // column, is serialized into dExtraDefinition, which
                        // getFieldAliasMapForTable later parses back. These edits change the
                        // shared definition rows in place in both modes.
                        exProp.send(writer);
                        metaSet.setCurrentValue(fiList[2].m_index, writer.toString());
                        metaSet.setCurrentValue(fiList[3].m_index, "1");
                        // A fresh writer for each row keeps each row's dExtraDefinition limited to
                        // its own serialization.
                        writer = new StringWriter();
                    }
                    if (!isExternal)
                    {
                        // Only normal mode merges the extended definitions into DocMetaDefiniton
                        // by dName.
                        drs.merge("dName", metaSet, false);
                    }
                }
                catch(Exception de)
                {
                    // Failures here abort the update, unlike a failed column lookup, which only
                    // skips the set.
                    throw new ServiceException(de);
                }
            }
        }

        if (isExternal)
        {
            try
            {
                defineExternalMetaDataQueries(ws, binder, tables, relations, filters, fieldMap);
            }
            catch (DataException e)
            {
               //only fail when AllowMetaQueriesInitFailCS is set, otherwise report the error
               boolean failCSStart = SharedObjects.getEnvValueAsBoolean("AllowMetaQueriesInitFailCS", false);
               // Query registration errors stop processing only when AllowMetaQueriesInitFailCS is
               // true; otherwise they are reported and processing continues.
               if (failCSStart)
               {
                   throw e;
               }
               else
               {
                   Report.error(null, "csUnableToInitMetaDataQueries", e);
               }
            }
        }
        else
        {
            binder.addResultSet("DocMetaDefiniton", drs); //the docmetadefinition is cached.
        }
    }

     /**
     * Update the fieldMap with excludes.insert and excludes.update properties
     * for disabled aux metadata set fields.
     */
    protected void updateFieldMapList(DataBinder binder, Workspace ws, ExecutionContext cxt)
    {
        // Element 3 of the cached FilterObjects array holds the field-map list for the query being
        // registered. Exclusions are appended to it in the same form that prepareMetaQueryUpdate
        // uses, e.g. "AuxT.Note:exclude.insert=1".
        Object[] filterObjects = (Object[]) cxt.getCachedObject("FilterObjects");

        List<String> fieldMap = (List<String>)filterObjects[3];

        DataResultSet allAuxSetList = SharedObjects.getTable("AuxiliaryMetadataSetList");

        if (allAuxSetList == null || allAuxSetList.isEmpty())
        {
            return;
        }

        for (allAuxSetList.first(); allAuxSetList.isRowPresent(); allAuxSetList.next())
        {
            String metaDefStr = allAuxSetList.getStringValueByName("dMetadataSet");

            DataResultSet metaSet = SharedObjects.getTable(metaDefStr + "Definition");
            if (metaSet != null && !metaSet.isEmpty())
            {
                String tableName = allAuxSetList.getStringValueByName("dTable");

                for (metaSet.first(); metaSet.isRowPresent(); metaSet.next())
                {
                    String fieldName = metaSet.getStringValueByName("dName");

                    int index = fieldName.indexOf('_');
                    String colName = null;

                    if (index > 0)
                    {
                        colName = fieldName.substring(index + 1);
                    }
                    // dIsEnabled defaults to true when missing, so only fields explicitly disabled
                    // are excluded.
                    boolean isEnabled =
                        StringUtils.convertToBool(metaSet.getStringValueByName("dIsEnabled"), true);

                    if (!isEnabled)
                    {
                        fieldMap.add(tableName + "." + colName + ":exclude.insert=1");
                        fieldMap.add(tableName + "." + colName + ":exclude.update=1");
                    }
                }
            }
        }

        // The list and array are stored back on the context so later readers see the appended
        // entries.
        filterObjects[3] = fieldMap;
        cxt.setCachedObject("FilterObjects", filterObjects);
        return;
    }

    /**
     * This is a convenience function to create all the query series
     * @param ws
     * @param binder
     * @param tables the primary table followed by the auxiliary tables
     * @param relations
     * @param fieldMap
     * @throws DataException
     */
    public static void defineExternalMetaDataQueries(Workspace ws, DataBinder binder, List<String> tables,
        List<String> relations, List<String> filters, List<String> fieldMap) throws DataException
    {
        //create the root query
        String tmp[] = {};
        String tableArr[] = {"ExtItems"};
        String selectArr[] = null;
        String[] relationArr = {};
        String[] filterArr = {};
        // The root ExtAuxMetaData query covers only ExtItems with no select, relation or filter
        // lists, and it carries the full field map.
        String[] fieldMapArr = fieldMap.toArray(tmp);

        // create the PhysicalIexternalItem identifier based on the DDNames found in dynamicqueries table
        //register with the default fragments. will be appended when the parent folder query is built
        IdcDataSourceUtils.registerOrRefresh(ws, "ExtAuxMetaData", tableArr, selectArr ,relationArr ,
            filterArr, fieldMapArr);
        // The same root query is registered under three DD names, each with its own type code.
        IdcDataSourceUtils.registerQueryWithDDName(ws, "PhysicalIexternalItem", "ExtAuxMetaData", 2);
        IdcDataSourceUtils.registerQueryWithDDName(ws, "PhysicalUexternalItem", "ExtAuxMetaData", 4);
        IdcDataSourceUtils.registerQueryWithDDName(ws, "PhysicalDexternalItem", "ExtAuxMetaData", 8);

        //create the PhysicalQexternalItem identifier based on the DDNames found in dynamicqueries table
        selectArr = new String[] {"ExtItems.*,'Physical' dSource", "ExtItemsRM.*"};
        // ExtItemsMetaData joins ExtItems to ExtItemsRM on dID, adds a constant dSource of
        // 'Physical', and takes one dID parameter. The first relation is empty because ExtItems is
        // the driving table.
        tableArr = new String[] {"ExtItems", "ExtItemsRM"};
        relationArr = new String[] {"", "ExtItems.dID = ExtItemsRM.dID"};
        filterArr = new String[] {"ExtItems.dID = ?"};
        IdcDataSourceUtils.registerOrRefresh(ws, "ExtItemsMetaData", tableArr, selectArr ,relationArr ,
            filterArr, null);
        IdcDataSourceUtils.registerQueryWithDDName(ws, "PhysicalQexternalDocInfo", "ExtItemsMetaData", 1);

        //create the dependent queries for the root sets. Create all the dependent queries here (root)
        tmp = new String[]{};
        String[] tableArrTmp = tables.toArray(tmp);
        // tables starts with ExtItems while relations and filters do not. After index 0 is
        // dropped, tableArr[i] lines up with relations.get(i) and filters.get(i).
        tableArr = Arrays.copyOfRange(tableArrTmp, 1, tableArrTmp.length); //we want the extra tables without the master table.
        relationArr = relations.toArray(tmp);
        filterArr = filters.toArray(tmp);
        fieldMapArr = fieldMap.toArray(tmp);

	// only add dependent queries when there are extra tables
        int nTables = tableArr.length;
        // With no auxiliary tables, no dependent queries are added.
        if (nTables > 0)
	    {
            int type = 14;
            String[] selectTmpArr = null;
            IdcDataSourceUtils.addDependentQueryConditions("ExtAuxMetaData", binder.getLocalData());
            // All auxiliary tables are added in one call as dependents of ExtAuxMetaData, with the
            // binder's local data as conditions.
            IdcDataSourceUtils.addDependentQueries("ExtAuxMetaData", selectTmpArr, ws, tableArr, selectTmpArr, relationArr, filterArr, fieldMapArr, type);
            type = 1;
            IdcDataSourceUtils.addDependentQueryConditions("ExtItemsMetaData", binder.getLocalData());
            for (int i = 0; i < nTables; i++)
            {
                String table = tableArr[i];
                // For ExtItemsMetaData each table is added on its own so it gets its own select
                // list, which may alias columns to field names.
                String selectList = getColumnListForDependentQuery(table, ws);

                IdcDataSourceUtils.addDependentQueries("ExtItemsMetaData", selectTmpArr, ws, new String[] { table }, new String[] { selectList }, new String[] { relations.get(i)}, new String[] { filters.get(i) }, fieldMapArr, type);
            }
        }
    }

    /**
     * Get column list for a dependent query. If externalTableFieldNames have
     * been defined, output a qualified column list with aliases. Otherwise,
     * return '*'.
     * @param table
     * @param ws
     * @return String for dependent query column list
     * @throws DataException
     */
    protected static String getColumnListForDependentQuery(String table, Workspace ws)
        throws DataException
    {
        // Without alias information the select list is "*". Otherwise every column is listed with
        // its alias when one exists. For example table "AuxT" with columns dID and NOTE and the
        // key "AuxT.NOTE:alias" mapped to "x1_Note" gives "dID,NOTE x1_Note".
        Map<String, String> fieldAliasMap = getFieldAliasMapForTable(table);
        if (null == fieldAliasMap)
        {
            return "*";
        }
        else
        {
            String columns[] = WorkspaceUtils.getColumnList(table, ws, null);
            IdcStringBuilder columnStrBuilder = new IdcStringBuilder();
            for (int i = 0; i < columns.length; ++i)
            {
                if (i != 0)
                {
                    columnStrBuilder.append(',');
                }
                String column = columns[i];
                columnStrBuilder.append(column);
                // The lookup key uses the column name exactly as the database returns it. When the
                // name was matched in prepareMetaQueryUpdate, the key stored from
                // externalTableFieldName came from that same column list.
                String alias = fieldAliasMap.get(
                    table + "." + column + ":alias");
                if (null != alias)
                {
                    columnStrBuilder.append(" ");
                    columnStrBuilder.append(alias);
                }
            }
            return columnStrBuilder.toString();
        }
    }

    /**
     * Return a field-alias map (from external table field names to aliases
     * for DocInfo queries) for the specified external table.
     * @param table name
     * @return Map of FieldName:alias to fieldNames
     * @throws DataException
     */
    protected static Map getFieldAliasMapForTable(String table)
        throws DataException
    {
        // Returns null when there is no auxiliary list, no set for the table, or no definition,
        // and the caller then falls back to "*". A definition whose rows carry no extra properties
        // yields an empty map, so the caller lists columns without aliases.
        Map<String, String> fieldAliasMap = new HashMap<String, String>();
        String metaDefStr = null;
        DataResultSet allAux = SharedObjects.getTable(
            "AuxiliaryMetadataSetList");
        if (allAux == null || allAux.isEmpty())
        {
            return null;
        }

        for (allAux.first(); allAux.isRowPresent(); allAux.next())
        {
            // The first set using the table wins; other sets on the same table are ignored.
            if (table.equals(allAux.getStringValueByName("dTable")))
            {
                metaDefStr = allAux.getStringValueByName("dMetadataSet");
                break;
            }
        }
        if (metaDefStr == null)
        {
            return null;
        }

        DataResultSet metaDef =
            SharedObjects.getTable(metaDefStr + "Definition");
        if (metaDef == null || metaDef.isEmpty())
        {
            return null;
        }

        for (metaDef.first(); metaDef.isRowPresent(); metaDef.next())
        {
            String extraProperties = metaDef.getStringValueByName(
                "dExtraDefinition");
            if (null == extraProperties || extraProperties.trim().length() <= 0)
            {
                continue;
            }

            DataBinder tmpBinder = new DataBinder();
            try
            {
                // dExtraDefinition holds the serialized binder written by prepareMetaQueryUpdate.
                // A parse failure aborts with DataException.
                tmpBinder.receive(new BufferedReader(
                    new StringReader(extraProperties)));
            }
            catch (IOException e)
            {
                throw new DataException(
                    "csUnableToParseDocMetaDefExtraProps", e);
            }

            String fieldName = metaDef.getStringValueByName("dName");
            String tmp = tmpBinder.getLocal("externalTableFieldName");
            if (null != tmp)
            {
                // Unqualified names are prefixed with the table, e.g. "NOTE" becomes the key
                // "AuxT.NOTE:alias". Names already qualified keep their prefix.
                if (tmp.indexOf('.') < 0)
                {
                    tmp = table + "." + tmp;
                }

                String tmpKey = tmp + ":alias";

                fieldAliasMap.put(tmpKey, fieldName);
            }
        }
        return fieldAliasMap;
    }

    /**
     * Import metadata to the binder from the binders xmetaDataSetInfo value.
     * @param binder
     * @param auxMetadataValue
     */
    protected void parseAuxMetaValue(DataBinder binder, String auxMetadataValue)
    	throws DataException
    {
        // Null or empty values change nothing. The XML is first merged into the binder by
        // XmlDataMerger. Then, if the first node is IdcContent, each child element becomes a local
        // named after the element, matching the layout buildOtsDataEx writes; for example
        // "<IdcContent><x1_Note>abc</x1_Note></IdcContent>" sets x1_Note to "abc".
        if (auxMetadataValue != null && auxMetadataValue.length() > 0)
        {
            List nodeList = null;
            try
            {
                StringReader reader = new StringReader(auxMetadataValue);
                XmlDataMerger dataMerger = new XmlDataMerger();
                dataMerger.parse(reader, null);
                dataMerger.mergeInto(binder, null);
                nodeList = dataMerger.getNodes();
            }
            catch(Exception e)
            {
                // Any parse or merge failure is rethrown as DataException with the full message
                // appended.
                throw new DataException(LocaleUtils.appendMessage("!csDataTransDynHTMLParseError", ServiceException.getFullErrorMessage(e)));
            }

            PropertiesTreeNode node = SoapUtils.getFirstSubNode(nodeList);

            String nodeName = SoapUtils.getNodeName(node);

            // With any other root element name, only what the merger itself added reaches the
            // binder.
            if (nodeName.equals("IdcContent"))
            {
                nodeList = node.m_subNodes;
                int numNodes = nodeList.size();

                for (int i = 0; i < numNodes; i++)
                {
                    node = (PropertiesTreeNode)nodeList.get(i);
                    String fieldName = SoapUtils.getNodeName(node);
                    String fieldValue = node.m_value;
                    binder.putLocal(fieldName, fieldValue); //the default is only text values, fieldTypes should be preserved here.
                }
            }
        }
    }

    /**
     * Add auxiliary metadata as a resultset to the binder.
     * @param binder
     * @param ws
     * @param cxt
     */
    protected void addAuxiliaryData(DataBinder binder, Workspace ws, ExecutionContext cxt)
    	throws DataException, ServiceException
    {
        String mergeSourceRS = binder.getLocal("AuxMetaMergeSourceRS");

        // The source result set defaults to RecordList when AuxMetaMergeSourceRS is missing or
        // empty.
        if (mergeSourceRS == null || mergeSourceRS.length() == 0)
        {
            mergeSourceRS = "RecordList";
        }

        ResultSet rset = binder.getResultSet(mergeSourceRS);

        if (rset != null)
        {
            DataResultSet recordList = new DataResultSet();

            // A DataResultSet is edited in place. Any other kind is copied first, and the copy is
            // then stored under the same name.
            if (rset instanceof DataResultSet)
            {
                recordList = (DataResultSet)rset;
            }
            else
            {
                recordList.copy(rset);
            }
            String[] fields = { "dID", "xExternalDataSet" };
            FieldInfo[] fia = ResultSetUtils.createInfoList(recordList, fields, true);

            recordList.first();
            while (recordList.isRowPresent())
            {
                String dID = recordList.getStringValue(fia[0].m_index);
                String auxMetaSetList = recordList.getStringValue(fia[1].m_index);
                // Needs dID and xExternalDataSet columns. Each row gets its own auxiliary values
                // added as columns.
                mergeAuxiliaryDataToSet(ws, recordList, auxMetaSetList, dID, "CS"); //modify local resultset
                recordList.next();
            }
            // Rewound so later readers start at the first row.
            recordList.first();
            binder.addResultSet(mergeSourceRS, recordList);
        }
    }

    /**
     * Add the aux meta data as values to the dataresutset rows.
     * @throws DataException
     * @throws ServiceException
     */
    protected void mergeAuxiliaryDataToSet(Workspace ws, DataResultSet drset, String extMetaSetList, String dID, String dSource)
    	throws ServiceException, DataException
    {
        // Writes only to the current row of drset, so callers position the cursor for each row.
        // Does nothing when the item has no sets or no auxiliary list exists.
        if (extMetaSetList == null || extMetaSetList.length() == 0)
        {
            return;
        }
        DataResultSet auxList = SharedObjects.getTable("AuxiliaryMetadataSetList");

        if (auxList == null || auxList.isEmpty())
        {
            return;
        }

        FieldInfo[] auxInfoList = ResultSetUtils.createInfoList(auxList, new String[] { "dMetadataSet",
            "dTable" }, true);
        List<String> metaSetList = StringUtils.makeListFromSequenceSimple(extMetaSetList);

        for (int i = 0; i < metaSetList.size(); i++)
        {
            String metaDefStr = metaSetList.get(i);

            if (metaDefStr == null || metaDefStr.length() == 0)
            {
                continue;
            }
            DataResultSet auxRset = new DataResultSet();
            // A set missing from AuxiliaryMetadataSetList leaves auxRset empty and is skipped
            // below.
            List<String> list = auxList.findRow(auxInfoList[0].m_index, metaDefStr, 0, 2);
            if (list != null)
            {
                String table = list.get(auxInfoList[1].m_index);
                if (table == null || table.length() == 0)
                {
                    continue;
                }
            	ResultSet rset = ws.createResultSetSQL("SELECT * FROM " + table + " WHERE dID=" + toNumericId(dID) + " AND dSource=" + quoteSqlString(dSource));
            	auxRset.copy(rset);
            }
            DataResultSet metaRSet = SharedObjects.getTable(metaDefStr + "Definition");

            if (metaRSet == null || metaRSet.isEmpty() || auxRset.isEmpty())
            {
                continue;
            }
            for (metaRSet.first(); metaRSet.isRowPresent(); metaRSet.next())
            {
                String key = ResultSetUtils.getValue(metaRSet, "dName");

                if (key == null || key.length() == 0)
                {
                    continue;
                }

                int index = key.indexOf('_');
                // For example key "x1_Note" reads column "Note" and then "NOTE". Only the first
                // row of the set's table is used, and a missing column gives "".
                String colName = key.substring(index+1);
                auxRset.first();
                String val = ResultSetUtils.getValue(auxRset, colName);

                if (val == null)
                {
                    val = ResultSetUtils.getValue(auxRset, colName.toUpperCase());
                    if (val == null)
                    {
                        val = "";
                    }
                }
                int fieldIndex = drset.getFieldInfoIndex(key);

                // A missing column is added to drset on demand, so the first row that needs it
                // creates it for all rows. Values are trimmed when they are set.
                if (fieldIndex == -1)
                {
                    List finfo = new ArrayList();
                    FieldInfo fi = new FieldInfo();
                    fi.m_name = key;
                    finfo.add(fi);
                    drset.mergeFieldsWithFlags(finfo, 2);
                    fieldIndex = drset.getFieldInfoIndex(key);
                }

                if (fieldIndex >= 0)
                {
                    drset.setCurrentValue(fieldIndex, val.trim());
                }
            }
        }
    }

    /**
     * Move cached maxLength values of the plain column names to the
     * fully qualified auxiliary field names.
     */
    protected void fixAuxiliaryCachedMaxLenghts()
    {
      // Does nothing until loadMetadataSetInfo has published AllAuxiliaryMetadataFields. For
      // "x1_Note", "Note:maxLength" is tried and then "NOTE:maxLength"; if 50 is found, the
      // matched key is removed and "x1_Note:maxLength" is set to "50". Fields with no cached
      // length, or a length of 0, are unchanged.
      DataResultSet auxSet = SharedObjects.getTable("AllAuxiliaryMetadataFields");

      if (null == auxSet)
      {
      	return;
      }

      for (auxSet.first(); auxSet.isRowPresent(); auxSet.next())
      {
      	String fieldName = auxSet.getStringValueByName("dName");
      	int index = fieldName.indexOf("_");
      	String cachedFieldName = fieldName.substring(index + 1);

      	int maxLength = SharedObjects.getEnvironmentInt(cachedFieldName + ":maxLength", 0);

      	if (0 == maxLength)
      	{
      	   cachedFieldName = cachedFieldName.toUpperCase();
      	   maxLength = SharedObjects.getEnvironmentInt(cachedFieldName + ":maxLength", 0);
      	}
      	if (maxLength > 0)
      	{
      		SharedObjects.removeEnvironmentValue(cachedFieldName + ":maxLength");
            SharedObjects.putEnvironmentValue(fieldName + ":maxLength", Integer.toString(maxLength));
      	}
      }
    }

    /**
     * Service wil not load dataSets for a checkin selected and update forms. This method
     * will assure that their values are available when the visibity of the auxiliary
     * sets is established.
     */
     protected void loadMissingExternalDataSetFromDocInfo(DataBinder binder, Service service)
     	throws ServiceException
     {
         String serviceName = service.getServiceData().m_name;

         // Only the checkin-selected form and the update form services are handled. The first
         // DOC_INFO row's xExternalDataSet is copied to a local when it is non-empty; otherwise
         // the binder is unchanged.
         if (serviceName.equals("CHECKIN_SEL_FORM_SUB") || serviceName.equals("GET_UPDATE_FORM"))
         {
             DataResultSet docInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
             if (docInfo == null || docInfo.isEmpty())
             {
                 return;
             }
             docInfo.first();
             String extDataSet = docInfo.getStringValueByName("xExternalDataSet");

             if (extDataSet != null && extDataSet.length() > 0)
             {
                 binder.putLocal("xExternalDataSet" , extDataSet);
                 //we need no further action.
             }
         }
     }

     /**
      * On update the external data needs to copy the metadata rows for new optional
      * tables.
      * @param binder
      * @param service
      * @param isExternalSource
      * @throws ServiceException
      * @throws DataException
      */
     protected void prepareForUpdateOfNewExternalDataSet(DataBinder binder, Service service, boolean isExternalSource)
     throws ServiceException, DataException
     {
         // Acts only on updates. For each listed set, a row is inserted into the set's table when
         // none exists for this dID and source, so a set newly added to the item has a row in its
         // table.
         boolean isUpdate = StringUtils.convertToBool(binder.getLocal("isUpdate"), false);

     	if (!isUpdate)
         {
             return;
         }

         DataResultSet auxSets = SharedObjects.getTable("AuxiliaryMetadataSetList");
         String dataSet = binder.getLocal("xExternalDataSet");

         if (dataSet == null || dataSet.length() == 0)
         {
             return;
         }
         // The list is split on commas, and each part is matched exactly against dMetadataSet.
         String[] dataSetArray = dataSet.split(",");

         for (int i = 0; i < dataSetArray.length; i++)
         {
             String set = dataSetArray[i];
             for(auxSets.first(); auxSets.isRowPresent(); auxSets.next())
             {
                 if(set.equals(auxSets.getStringValueByName("dMetadataSet")))
             	{
                     String table = auxSets.getStringValueByName("dTable");
                     DataBinder db = new DataBinder();
                     db.putLocal("tableName", table);
                     db.putLocal("dID", binder.getLocal("dID"));
                     // External sources use the binder's dSource; all others use "CS".
                     db.putLocal("dSource", isExternalSource ? binder.getLocal("dSource") : "CS");
                     ResultSet rset = service.getWorkspace().createResultSet("MetadataSet.QsetForUpdate", db);
                     if (rset == null || rset.isEmpty())
                     {
                         service.getWorkspace().execute("MetadataSet.IsetForUpdate", db);
                     }
                     // Only the first matching set row is used.
                     break;
             	}
             }
         }
     }

     /**
      * The on page edit of the physical items does handle checkbox formats property since that
      * is done in the initForms fiter  on normal DOC_INFO operations. Thus we have to use the
      * notFoundSchemaKey filter to push the checkbox display values to the binder in time for them to be
      * displayed.
      * @param binder The databinder. Not used.
      * @param service The service actions associated with the current request.
      * @throws DataException
      */
     protected void getFieldViewDisplayValueCustomMeta(DataBinder binder, Service service)
     throws DataException
     {
         // The filter passes its arguments as a cached string array. Element 0 is the field name
         // and element 3 the display value, which is replaced in place for option-list fields.
         String[] fieldArgs = (String[])service.getCachedObject("notFoundSchemaKeyArgs");
         String fieldName = fieldArgs[0];
         String fieldValue = fieldArgs[3];

         DataResultSet allFields = SharedObjects.getTable("AllAuxiliaryMetadataFields");

         if (allFields == null || allFields.isEmpty())
         {
             return;
         }

         for(allFields.first(); allFields.isRowPresent(); allFields.next())
         {
             // Name matching ignores case.
             if (!allFields.getStringValueByName("dName").equalsIgnoreCase(fieldName))
             {
                 continue;
             }
             if (StringUtils.convertToBool(allFields.getStringValueByName("dIsOptionList"), false))
             {
                 String type = allFields.getStringValueByName("dOptionListType");
                 // For multi-value lists, each comma-separated value is trimmed and localized, and
                 // the results are rejoined with ", "; for example "a,b" becomes the localized a,
                 // then ", ", then the localized b. Single-value lists localize the whole value.
                 if (type.indexOf("multi") >= 0)
                 {
                     String[] values = fieldValue.split(",");
                     fieldValue = "";
                     for (int i = 0; i < values.length; i++)
                     {
                         fieldValue += ((i == 0) ? "" : ", ") + LocaleResources.getString(values[i].trim(), service);
                     }
                     fieldArgs[3] = fieldValue;
                 }
                 else
                 {
                     fieldArgs[3] = LocaleResources.getString(fieldValue, service);
                 }
             }
             // Stops at the first matching field, whether or not it is an option list.
             break;
         }
     }

    /**
     * Only during an update in edit mode, appends each dependent DocInfoData result set name to
     * the cached resultSetList for the audit trace that follows. For example keys "A,B" append
     * ",ids.DocInfoDataA,ids.DocInfoDataB".
     */
    public void auditMetadataChanges(DataBinder binder, Service service, Workspace ws)
            throws DataException, ServiceException
    {
        boolean isUpdate = DataBinderUtils.getBoolean(binder, "isUpdate", false);
        boolean isEditMode = DataBinderUtils.getBoolean(binder, "isEditMode", false);

        //get all dataresultsets dependent on dID_DocInfoData, boundtodID_DOC_INFO( or similiar)
        String depRsetKeys = binder.getLocal("dependentResultSubKeys:ids.DocInfoData");
        if (depRsetKeys != null && depRsetKeys.length() > 0)
        {
            if (isUpdate && isEditMode)
            {
                String resultSetList = (String) service.getCachedObject("resultSetList");
                List<String> rsetKeys = StringUtils.makeListFromSequence(
                        depRsetKeys, ',', ',', 32);

                for (String key : rsetKeys)
                {
                    String rsetName = "ids.DocInfoData" + key;
                    resultSetList += "," + rsetName;
                }
                service.setCachedObject("resultSetList", resultSetList);
            }
        }
    }

    /**
     * Returns the given content id as a plain integer literal for SQL.
     * @param dID the content id
     * @return the integer as text
     * @throws DataException if the id is not an integer
     */
    private static String toNumericId(String dID)
        throws DataException
    {
        try
        {
            // Whitespace is trimmed and the value is parsed as a long, e.g. " 42 " gives "42".
            // Null or non-numeric values raise DataException. The rebuilt string, not the input,
            // goes into SQL.
            return Long.toString(Long.parseLong(dID == null ? "" : dID.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new DataException("dID '" + dID + "' is not an integer", e);
        }
    }

    /**
     * Returns the given value as a quoted SQL string literal.
     * @param value the value
     * @return the quoted literal
     */
    private static String quoteSqlString(String value)
    {
        // Single quotes are doubled inside the literal, e.g. it's becomes 'it''s'. A null value
        // becomes the quoted text null through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Return version information.
     *
     * @param arg Not used
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-information string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
