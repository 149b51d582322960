/*
 * Backs the query optimizer page. It rewrites submitted queries or data source definitions, cuts
 * out their FROM and WHERE sections, and uses them to look up, store or drop hints in the query
 * hint cache. It also maintains hint rules, along with the table, column, index and operator lists
 * the rule form offers. Every method reads its request values from the binder and answers by
 * putting locals such as StatusMessage, resultHeader, oldHint or Indexes_ entries.
 * overrideQueryHint hands its sections to checkOrUpdateQueryCache, and addHintRule fills the
 * option lists before doRuleChange writes rules and reloads them.
 */
package cydemex.server;

import cydemex.shared.HintStore;
import cydemex.shared.QueryHintCache;
import cydemex.shared.QueryModifier;
import cydemex.shared.QueryTransformer;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Service Handler class that contains most of the function calls related
 * to Query Optimizer page and service.
 */
public class QueryOptimizerServiceHandler extends ServiceHandler
{
        /**
         * Transforms the submitted query, or the query definition of the named
         * data source together with its where clause, and puts the result
         * into the binder. Shows a warning if neither is given.
         */
        public void transformQuery() throws DataException, ServiceException{
            
                // The database type is passed to both transformer calls below, so the same input
                // can come out differently on Oracle and on other databases.
                boolean isOracle = QueryModifier.isOracleDatabaseType(m_workspace);
                
                String query = m_binder.getLocal("query");
                // A non-empty query text always wins. The data source fields are read only when
                // the query is null or empty.
                if(query==null||query.length()<=0){//query text area is empty
                        
                        String dataSource = m_binder.getLocal("dataSourceName");
                        String whereClause = m_binder.getLocal("whereClause");
                        
                        // whereClause is not checked here and may be null when it reaches
                        // transformDataSource.
                        if(dataSource!=null && dataSource.length()>0){
                                
                                //get the query definition of data source
                                dataSource = retrieveDataSourceQuery(dataSource);
                                
                                //transform data source
                                String[] results 
                                        = QueryTransformer.transformDataSource(dataSource, whereClause, null, isOracle);
                                // Either half of the result may be null; the matching local is
                                // then left unset, so the page shows only what was produced.
                                if(results[0]!=null)
                                        m_binder.putLocal("transformedDataSource", results[0]);
                                if(results[1]!=null)
                                        m_binder.putLocal("transformedWhereClause", results[1]);
                                
                        } else {//no query or data source found, display warning
                                
                                // The same key goes into both StatusMessageKey and StatusMessage,
                                // so the page finds it whichever local it reads.
                                String msg = "!wwNoQueryOrDataSourceFound";
                                m_binder.putLocal("StatusMessageKey", msg);
                                m_binder.putLocal("StatusMessage", msg);
                            
                        }
                        
                        // Returns whether or not a data source was given, so an empty query text
                        // never reaches transformQuery.
                        return;
                        
                }
                
                query = QueryTransformer.transformQuery(query, isOracle);
                m_binder.putLocal("transformedQuery", query);
        }
        
        /**
         * Method to retrieve the query definition of a data source, with
         * additional parameters put into the binder and script evaluated.
         */
        public String retrieveDataSourceQuery(String datasource)
                throws DataException, ServiceException
        {
                // The lookup runs before any parameter is parsed, so a failing lookup leaves the
                // binder untouched.
                String dataSource = findDataSourceQueryDef(datasource);
                try
                {
                        //prefill dsParams
                        String additionalParam = m_binder.getLocal("additionalParameters");
                        if(additionalParam!=null){
                                // Entries are split on commas first. For example, "a=1,b=2" gives
                                // "a=1" and "b=2", and each is then split on '=' with '^' as the
                                // escape character.
                                Vector additionalParams = StringUtils.parseArray(additionalParam, ',', ',');
                                int size = additionalParams.size();
                                for(int i=0;i<size;++i){
                                        String paramStr = (String)additionalParams.elementAt(i);
                                        //parse additional parameters into binder
                                        if(paramStr.length()>0){
                                                Vector param = StringUtils.parseArray(paramStr, '=', '^');
                                                // Entries that do not split into exactly a key and a
                                                // value, such as "a" or "a=b=c", are ignored, and so
                                                // are empty keys. Later entries overwrite earlier
                                                // ones with the same key.
                                                if(param.size()==2){
                                                        String key = (String)param.elementAt(0);
                                                        String value = (String)param.elementAt(1);
                                                        if(key.length()>0){
                                                                m_binder.putLocal(key, value);
                                                        }
                                                }
                                        }
                                }

                        }
                        
                        // Script evaluation runs after the parameters are put, so the definition's
                        // script sees them as locals. If evaluateScript throws an IOException, the
                        // assignment never happens and the raw definition is returned.
                        PageMerger pm = m_service.getPageMerger();
                        dataSource = pm.evaluateScript(dataSource);
                }
                catch (IOException e)
                {
                        Report.trace("queryoptimizer", e, null);
                }
                return dataSource;
        }

        /**
         * Publishes the shared DataSources table for the page's selector and shows the Documents
         * definition as the default description. Nothing is added when the shared table is not
         * loaded.
         */
        public void loadDataSource()
                throws DataException, ServiceException
        {
                DataResultSet rset = SharedObjects.getTable("DataSources");
                if (rset != null)
                {
                        m_binder.addResultSet("DataSource", rset);
                        String dsQuery = findDataSourceQueryDef("Documents");
                        m_binder.putLocal("dataSourceDesc", dsQuery);
                }
        }

        /**
         * Callers here read the first cell of the lookup result as the data source's query text.
         */
        public String findDataSourceQueryDef(String dataSource)
                throws DataException, ServiceException
        {
                String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
                return sqlInfo[0][0];
        }
        
        /**
         * Main method of Query Optimizer Page functioning. 
         * 
         * Retrieves the table and where sections from the submitted query, or
         * from the submitted data source and where clause, and checks or updates
         * the query hint cache with them. Queries that already contain hints
         * are only flagged.
         */
        public void overrideQueryHint() throws DataException, ServiceException{
            
                // msg and args are set only by error branches. A successful path leaves them null,
                // so nothing is published at the end.
                String msg = null;
                String args = null;

                //raw query
                String query = m_binder.getLocal("query");
                String dataSource = m_binder.getLocal("dataSourceName");
                
                // As in transformQuery, a null or empty query text counts as absent here, so it
                // falls through to the data source rather than being parsed.
                if(query!=null&&query.length()>0){
                        //remove all the wrapping paddings
                        query = query.trim();
                        if(QueryTransformer.containsHint(query)){
                                //query already contains hints(/*$ hint1, hint2 ... */)
                                m_binder.putLocal("containsHint", "1");
                        } else {
                                // The first element is read as the start and end offsets of the
                                // FROM section, and the second as those of the WHERE section. With
                                // fewer than two elements the query is reported as unparsable.
                                Vector sectionIndex = QueryTransformer.retrieveQuerySectionIndexes(query);
                                if(sectionIndex!=null&&sectionIndex.size()>=2){
                                        int[] tableIndex = (int[])sectionIndex.elementAt(0);
                                        int[] whereIndex = (int[])sectionIndex.elementAt(1);
                                        if(tableIndex!=null&&whereIndex!=null){
                                                // The offsets are start inclusive and end exclusive.
                                                // For example, [20,35] copies characters 20 to 34 of
                                                // the trimmed query, so offsets must refer to the
                                                // trimmed text.
                                                String whereClause = query.substring(whereIndex[0], whereIndex[1]);
                                                String tables = query.substring(tableIndex[0], tableIndex[1]);
                                                //do cache check or update
                                                checkOrUpdateQueryCache(tables, whereClause);
                                        } else if(tableIndex==null){//FROM not found
                                                msg = "csQueryTransformerUnableToFindFromClause";
                                                args = query;
                                        } else {//WHERE not found
                                                // A missing WHERE section leaves args null, so the
                                                // query text is not echoed back with this message.
                                                msg = "csQueryTransformerNoWhere";
                                        }
                                } else {//unable to parse query
                                        msg = "csQueryTransformerUnparsable";
                                        args = query;
                                }
                        }
                        
                } else if(dataSource!=null){//try data source
                        
                                // For a data source, the tables come from its evaluated
                                // definition, while the condition comes from the separate
                                // whereClause field. That is why only the FROM offsets are used in
                                // this branch.
                                String dsQuery = retrieveDataSourceQuery(dataSource);
                                String whereClause = m_binder.getLocal("whereClause");
                                if(dsQuery!=null&&whereClause!=null
                                        &&dsQuery.length()>0&&whereClause.length()>0){
                        
                                        boolean containsHint = QueryTransformer.containsHint(dsQuery);
                                        // A hint in either part stops processing. The flag is
                                        // stored as "true" here, not the "1" used for raw queries.
                                        containsHint = containsHint||QueryTransformer.containsHint(whereClause);
                                        if(containsHint){
                                                m_binder.putLocal("containsHint",""+containsHint);
                                        } else{
                                                Vector sectionIndex = QueryTransformer.retrieveQuerySectionIndexes(dsQuery);
                                                if(sectionIndex!=null&&sectionIndex.size()>=2){
                                                        int[] tableIndex = (int[])sectionIndex.elementAt(0);
                                                        // The else-if test below can only be true at that
                                                        // point, so any missing FROM offset produces the
                                                        // FROM message.
                                                        if(tableIndex!=null){
                                                                String tables = dsQuery.substring(tableIndex[0], tableIndex[1]);
                                                                //do cache check or update
                                                                checkOrUpdateQueryCache(tables, whereClause);
                                                        } else if(tableIndex==null){//FROM not found
                                                                msg = "csQueryTransformerUnableToFindFromClause";
                                                                args = dsQuery;
                                                        }
                                                } else {//unable to parse query
                                                        msg = "csQueryTransformerUnparsable";
                                                        args = dsQuery;
                                                }
                                        }
        
                                } else {
                                        //data source query or whereClause is null or empty
                                        msg = "csQueryTransformerDataSourceOrWhereClauseUndefined";
                                }
                } else {//nothing to do further processing
                        // With neither input present, no cache work is done and no status is set;
                        // the page can test this flag instead.
                        m_binder.putLocal("noCacheRequest", "1");
                }
                
                //display status message
                if (m_binder.getLocal("StatusMessage") == null&& msg!=null)
                {
                        // This runs only when StatusMessage is still unset, so a status already
                        // put by checkOrUpdateQueryCache is kept, and this method's own error
                        // message fills only an empty one.
                        msg = LocaleUtils.encodeMessage(msg, null);
                        m_binder.putLocal("StatusMessageKey", msg);
                        m_binder.putLocal("StatusMessage", msg);
                }
                
                // args carries the text that failed to parse so the page can show it next to the
                // message.
                if(args!=null)
                        m_binder.putLocal("QueryOptargs", args);
                
        }
        
        /**
         * Method to check the hint stored in the cache.
         * 
         * If exists display the old hint; if not, display a warning message.
         * Also updates the cache with the given hints or removes the cached
         * hint when requested.
         * 
         * @param tables String of table sections of a query
         * @param whereClause String of where clause 
         */
        public void checkOrUpdateQueryCache(String tables, String whereClause) 
                throws DataException, ServiceException{
        
                // cacheKey stays null when the normalized clause is empty; in that case no lookup
                // happens and the hint is treated as not found.
                String msg = null;
                String cacheKey = null;
                Vector oldHintVector = null;
                // The alias map is built from the FROM text and handed to normalizeClause together
                // with the parsed clause, so aliases used in the WHERE clause are resolved against
                // the tables actually listed.
                Vector parsedQuery = QueryTransformer.parseWhereClause(whereClause);
                Hashtable aliasMap = QueryTransformer.getTableList(tables);
                //normalize the query and remove table alias
                parsedQuery = QueryTransformer.normalizeClause(aliasMap, parsedQuery);
                
                //if the query string is empty, do not perform query key lookup
                if(!parsedQuery.isEmpty()){
                        //get query cache key
                        cacheKey = QueryTransformer.composeCacheKey(parsedQuery);
                        //record cache key
                        m_binder.putLocal("cacheKey", cacheKey);
                        //check query cache to see if hint exists
                        oldHintVector = QueryHintCache.checkCache(cacheKey);
                }

                // resultHeader is set only when checkCache, updateCache or removeCacheWithKey is
                // present, so a plain lookup publishes no header.
                String resultHeader = null;
                
                //retrieval old hint from cache
                if(oldHintVector!=null){//hint exists
                        //display old hint
                        String oldHint = QueryHintCache.getHintString(oldHintVector);
                        // The cached vector is turned back into hint text for display, so oldHint
                        // shows the stored form rather than the submitted text.
                        m_binder.putLocal("oldHint", oldHint);
                        
                        if(m_binder.getLocal("checkCache")!=null){
                                //set the result header string
                                resultHeader = "csQueryTransformerHintFound";
                        }
                        
                } else {//hint not found, warning
                        
                        // This warning is the default for a miss, but an update or removal below
                        // replaces it with its own message.
                        msg = "csQueryTransformerNoHintInCache";
                        
                        if(m_binder.getLocal("checkCache")!=null){
                                //set the result header string
                                resultHeader = "csQueryTransformerHintNotFound";
                        }
                }
                
                //update cache with dbHints when "Update Cache" is triggered
                if(m_binder.getLocal("updateCache")!=null){
                        
                        // Read with get rather than getLocal, so dbHints is not limited to local
                        // values.
                        String hintStr = m_binder.get("dbHints");
                        // The header starts as "not updated" and changes only once the hints
                        // parse, so every failure path keeps it.
                        resultHeader = "csQueryTransformerHintNotUpdated";

                        if(hintStr!=null&&hintStr.length()!=0){
                                
                                //pad the wrapper, otherwise failure of parse hints from hint string
                                if(!hintStr.startsWith("/*$"))
                                        hintStr = "/*$"+hintStr+"*/";
                                // parseIdcHints takes a vector of hint strings, so the single
                                // string is wrapped in a one-element vector.
                                Vector tmpHint = new Vector();
                                tmpHint.addElement(hintStr);
                                //parse hint 
                                Vector hints = HintStore.parseIdcHints(tmpHint);
                                
                                if(hints!=null&&hints.size()>0){
                                        // When no formatter is set, the cache and dbHints are left
                                        // as they were, and only the message and header below
                                        // change.
                                        if(QueryTransformer.m_formattor!=null){
                                                //pick up table names with aliases
                                                String[] tmpList = (String[])aliasMap.get("_Query_Optimizer_Table_Key");
                                                //insert table names with alias to the beginning of hint entries
                                                hints.add(0, tmpList);
                                                Vector hint 
                                                        = QueryTransformer.m_formattor.chooseHints(hints);
                                                //update the cache with new hint
                                                QueryHintCache.updateCache(cacheKey, hint);
                                                // dbHints is replaced with the text of the chosen
                                                // hints, so the page shows what was stored rather
                                                // than what was typed.
                                                String dbHints = QueryHintCache.getHintString(hint);
                                                m_binder.putLocal("dbHints", dbHints);
                                        }
                                        msg = "csQueryTransformerHintUpdated";
                                        //set the result header string
                                        resultHeader = "csQueryTransformerUpdated";
                                } else {//hint string is empty or failed to parse
                                        msg = "csQueryTransformerUnableToParseHint";
                                }
                                
                        } else {//hint is not defined 
                                msg = "csQueryTransformerHintsAreNotDefined";
                        }
                        
                
                } else if(m_binder.getLocal("removeCacheWithKey")!=null){
                        
                        //set the result header string
                        resultHeader = "Removed";
                        //cache removal
                        msg = "csQueryTransformerHintRemoved";
                        // A null result from removeCache is taken to mean there was no entry for
                        // the key, and both header and message switch to the not-exists keys.
                        if(QueryHintCache.removeCache(cacheKey)==null){
                                //set the result header string
                                resultHeader = "csQueryTransformerHintNotExists";
                                msg = "csQueryTransformerHintNotInCache";
                        }
                        
                }
                
                // Unlike overrideQueryHint, this overwrites any status already present, so the
                // last cache action decides what the page shows.
                if(msg!=null){
                        msg = LocaleUtils.encodeMessage(msg, null);
                        //display status message
                        m_binder.putLocal("StatusMessageKey", msg);
                        m_binder.putLocal("StatusMessage", msg);
                }
                
                //set the result header string
                if(resultHeader!=null)
                        m_binder.putLocal("resultHeader", resultHeader);
                
                // Set on every call, whatever branch ran, so the page can tell that the cache step
                // was reached.
                m_binder.putLocal("cacheCheckedOrUpdated", "1");
                
        }
        
        /**
         * Adds the list of hint rules to the binder.
         */
        public void getHintList()
            throws DataException , ServiceException
        {
                // The rule rows are published under DBIndexes, the name the page reads.
                DataResultSet drset = HintStore.getHintList(false, m_service);
                m_binder.addResultSet("DBIndexes", drset);
        }

        /**
         * Adds, removes, disables or enables a hint rule, depending on the
         * requested action.
         */
        public void addHintRule()
                throws DataException, ServiceException
        {
                // The option lists and index locals are filled before any action, so the form can
                // be drawn again even when no button was pressed.
                getAdditionalTables();
                
                getOperators();

                //default the range to no action
                int type = 4;
                
                // Buttons are tested in the order add, remove, disable, enable, so if several are
                // present the first match wins.
                if (m_binder.getLocal("addRule") != null)
                {
                        type = 0;

                } else if(m_binder.getLocal("removeRule") != null)
                        type = 2;
                else if(m_binder.getLocal("disableRule") != null)
                        type = 1;
                else if(m_binder.getLocal("enableRule") != null)
                        type = 3;

                // 4 means no button was pressed; the method returns without touching the rule
                // store or reloading.
                if(type==4)//no action
                        return;
                
                //process db transaction related rules adding, disabling or removing
                doRuleChange(type);
        }
        
        /**
         * Modifies static rules based on key and action.
         * 
         * @param type Integer indication of the db action
         *        (0 add, 1 disable, 2 remove, 3 enable)
         */
        protected void doRuleChange(int type)
                throws DataException, ServiceException
        {
                //get the existing rule list
                DataResultSet drset = HintStore.getHintList(false, m_service);
                // The key is looked up against the eoKey column; getFieldInfo fills fi.m_index,
                // which findRow then uses.
                String key = m_binder.get("key");
                FieldInfo fi = new FieldInfo();
                drset.getFieldInfo("eoKey", fi);
                
                //whether to reload cached rules
                boolean doReload = false;
                //action flag
                int actionType = 4;
                
                //try to find existing rule
                Vector row = drset.findRow(fi.m_index, key);
                // The rest of the method turns the requested type into actionType, which starts at
                // 4 (nothing) and changes only for allowed combinations.
                if (row != null){
                
                        //found exisiting rule with key
                        
                        String disabled = (String)row.elementAt(row.size()-1);

                        // The last column of the row is read as the disabled flag. A value
                        // convertToBool cannot read counts as false, so the rule is treated as
                        // enabled.
                        if(!StringUtils.convertToBool(disabled,false)){
                                //already enabled
                                
                                switch(type){
                                        // Adding a rule that exists and is enabled throws, so
                                        // nothing is written and no reload happens.
                                        case 0:{//add
                                                //already added: action not allowed
                                                throw new ServiceException("Unable to add, hint rule with key '"+key+"' exists.");
                                        }
                                        case 1:{//disable
                                                //db action ok to disable
                                                actionType = 1;
                                                //definitely need reload when the action succeeds
                                                doReload = true;
                                                break;
                                        }
                                        // A removal that isHintRuleRemovable rejects is turned
                                        // into a disable, so such a rule stays in the list but
                                        // inactive.
                                        case 2:{//remove
                                                //static rules may only be disabled
                                                if(HintStore.isHintRuleRemovable(key)){
                                                        //db removal is allowed
                                                        actionType = 2;
                                                        //definitely need reload when the action succeeds
                                                        doReload = true;
                                                } else {//trying to remove static rules
                                                        //change the removal to disablement
                                                        actionType = 1;
                                                        doReload = true;
                                                }
                                                break;
                                        }
                                        // Enabling a rule that is already enabled leaves
                                        // actionType at 4.
                                        case 3:{//enable a enabled rule
                                                //disallowed
                                                break;
                                                
                                        }
                                }
                                
                        } else {//disabled or un-enabled
                        
                                // For a disabled rule, both add and enable re-enable it; disable
                                // and remove leave actionType at 4.
                                switch(type){
                                        case 0:
                                        case 3:{
                                                //able to re-enable
                                                actionType = 3;
                                                //definitely need reload when the action succeeds
                                                doReload = true;
                                                break;
                                                
                                        }
                                        
                                }
                                
                        }
                        
                } else {//no match, only adding is allowed
                
                        // With no row for the key, only add sets an action.
                        switch(type){
                                case 0:{
                                        //db action is ok
                                        actionType = 0;
                                        //definitely need reload when the action succeeds
                                        doReload = true;
                                        break;
                                }
                                // Changing a missing rule keeps actionType 4. That value is still
                                // passed to changeHintRule below, and no reload follows.
                                case 1:
                                case 2:
                                case 3:{//changing a non-existent rule
                                        //disallowed
                                        break;
                                }
                        }
                }
                
                //change rule
                HintStore.changeHintRule(key, m_binder, actionType);
                
                //reload rules
                if(doReload)
                        HintStore.loadTableIndexes(m_service);
                        
        }
        /**
         * Builds the list of tables available for hint rules, puts it into
         * the binder and finds the indexes of each table.
         */
        public void getAdditionalTables()
            throws DataException , ServiceException
        {
                // These defaults are used only when AdditionalHintRuleTables is not configured.
                // The user table name depends on whether schema consolidation is enabled.
                String[] tables = {"Revisions", "Documents", "DocMeta", !EnvUtils.isSchemaConsolidationEnabled() ? "Users" : "OCS_Users", "UserSecurityAttributes","Workflows",
        "WorkflowDocuments",
        "DocumentHistory"};
                // When set, the environment list replaces the defaults instead of extending them.
                // For example, "A,B" gives just A and B before the schema tables are appended.
                String additionalTables = m_binder.getEnvironmentValue("AdditionalHintRuleTables");
                Vector tableList = null;
                //get additional tables from the environment
                if(additionalTables!=null){
                        
                        tableList = StringUtils.parseArray(additionalTables, ',', '^');
                        
                } else {//no additional tables defined
                        
                        tableList = StringUtils.convertToVector(tables);
                        
                }
                
                //add the tables from the schema table configuration
                DataResultSet tableConfig = SharedObjects.getTable("SchemaTableConfig");
                // Every schTableName row of SchemaTableConfig is appended, and names that repeat
                // the base list are not removed.
                FieldInfo fi = new FieldInfo();
                tableConfig.getFieldInfo("schTableName", fi);
                for(tableConfig.first();tableConfig.isRowPresent();tableConfig.next()){
                        tableList.addElement(tableConfig.getStringValue(fi.m_index));
                }
                
                // The option list and the lowercase comma-joined additionalTables local are both
                // built before the blank entry is added, so the local never contains it.
                m_binder.addOptionList("AdditionalTables", tableList);
                //put the table names in local binder
                m_binder.putLocal("additionalTables", StringUtils.createString(tableList, ',', ',').toLowerCase());
                
                //get table indexes
                int size = tableList.size();
                // Each table triggers an index lookup, which returns at once on non-Oracle
                // databases. The blank first entry is inserted only after this loop, so no lookup
                // runs for it.
                for(int i=0;i<size;++i){
                        String table = (String)tableList.elementAt(i);
                        findTableIndexes(table);
                }
                //make the option list contains an empty row for user to de-select/un-select
                tableList.insertElementAt("", 0);
        }
        
        /**
         * Puts the indexes and indexed columns of a table into the binder.
         * Only done for Oracle databases.
         * @param table Name of the table to find indexes on
         */
        public void findTableIndexes(String table)
                throws DataException, ServiceException
        {
                
                // The workspace is cast to JdbcWorkspace, so any other workspace type fails here
                // with a ClassCastException.
                JdbcWorkspace ws = (JdbcWorkspace)m_workspace;
                JdbcManager manager = ws.getManager();
                
                if(!manager.isOracle())
                        return;

                Object indexes = null;
                
                // If the running JdbcWorkspace has no getIndexList method, the NoSuchMethodError
                // leads to the direct dictionary query instead.
                try{
                        //use the workspace method when available
                        indexes = ws.getIndexList(table);
                } catch(NoSuchMethodError e){
                        //use specific method
                        indexes = getIndexInternalOracle(table);
                }
                
                // A ResultSet is read as rows of index name and column name. Any other value goes
                // to the else branch and is cast to a DatabaseIndexInfo array.
                if(indexes instanceof ResultSet){
                        //returned information as a table
                        ResultSet list = (ResultSet)indexes;
                        FieldInfo indexField = new FieldInfo();
                        FieldInfo columnField = new FieldInfo();
                        
                        list.getFieldInfo("INDEX_NAME", indexField);
                        list.getFieldInfo("COLUMN_NAME", columnField);
                        
                        Vector columns = new Vector();
                        Hashtable map = new Hashtable();
                        
                        for (list.first(); list.isRowPresent(); list.next()){
                                String column = list.getStringValue(columnField.m_index);
                                String indexName = list.getStringValue(indexField.m_index);
                                
                                // Rows with an empty column or index name are skipped entirely.
                                if(column.length()>0&&indexName.length()>0){
        
                                        if(!columns.contains(column)){
                                                //cache columns
                                                columns.addElement(column);
                                        }
                                        
                                        // Keys are the lowercase "table-column". For example,
                                        // table Revisions with column dID in indexes IDX1 and IDX2
                                        // ends up as Indexes_revisions-did = "IDX1,IDX2".
                                        Vector columnIndexes = (Vector)map.get((table+"-"+column).toLowerCase());
                                        if(columnIndexes==null){
                                                columnIndexes = new Vector();
                                                map.put((table+"-"+column).toLowerCase(), columnIndexes);
                                        }
                                        
                                        // The same index name is listed once per column, even if
                                        // several rows repeat it.
                                        if(!columnIndexes.contains(indexName))
                                                columnIndexes.addElement(indexName);
                                }
                                
                        }
                        
                        
                        Enumeration enm = map.keys();
                        while(enm.hasMoreElements()){
                                String key = (String)enm.nextElement();
                                Vector optionList = (Vector)map.get(key);
                                // One local per table-column key is written after all rows are
                                // read, so each holds the full list of indexes for that column.
                                m_binder.putLocal("Indexes_"+key, StringUtils.createString(optionList, ',', ','));
                        }
                        
                        //put columns to binder
                        m_binder.putLocal("Columns_"+(table.toLowerCase()), StringUtils.createString(columns, ',', ','));
                } else {//adapter already handled the call
                        // Each index writes Indexes_ plus its name (not lowercased) with its
                        // column list, and Indexes_ plus table-column with the index name. When a
                        // column belongs to several indexes, the last one overwrites the others,
                        // unlike the ResultSet branch, which lists them all.
                        DatabaseIndexInfo[] list = (DatabaseIndexInfo[])indexes;
                        ArrayList columns = new ArrayList();
                        //parse indexes
                        for(int i=0;i<list.length;++i){
                                //fill in index name
                                m_binder.putLocal("Indexes_"+list[i].m_name, StringUtils.createString(list[i].m_columns, ',', ','));
                                Iterator iterator = list[i].m_columns.iterator();
                                while(iterator.hasNext()){
                                        String column = (String)iterator.next();
                                        if(!columns.contains(column)){
                                                //cache columns
                                                columns.add(column);
                                        }
                                        
                                        //map index with table column
                                        m_binder.putLocal("Indexes_"+(table+"-"+column).toLowerCase(),
                                                list[i].m_name);
                                }
                        }
                        
                        //put info to binder
                        m_binder.putLocal("Columns_"+(table.toLowerCase()), StringUtils.createString(columns, ',', ','));
                }
                
        }
        
        /**
         * Looks up the indexes of a table in the Oracle user dictionary views.
         */
        public ResultSet getIndexInternalOracle(String table) 
                throws DataException
        {
                // Joins USER_INDEXES with USER_IND_COLUMNS, giving one row per indexed column, so
                // a two-column index yields two rows. Only tables visible in the connected user's
                // own dictionary views are found. The name is uppercased to match Oracle's stored
                // form for unquoted names. For example, O'x becomes 'O''X'.
                String query = "SELECT ind.INDEX_NAME AS INDEX_NAME, ind.TABLE_NAME, INDEX_TYPE, UNIQUENESS, TABLESPACE_NAME, COLUMN_NAME, ITYP_OWNER, ITYP_NAME, PARAMETERS, DOMIDX_STATUS, FUNCIDX_STATUS FROM USER_INDEXES ind, USER_IND_COLUMNS col"+
                " WHERE ind.INDEX_NAME =col.INDEX_NAME and ind.TABLE_NAME = col.TABLE_NAME and ind.table_name ='";
                
                //escape quotes so the table name stays a literal
                query+=table.toUpperCase().replace("'", "''")+"'";
                
                ResultSet jdbcRset = null;
                jdbcRset = m_workspace.createResultSetSQL(query);
                
                return jdbcRset;
        }
        
        /**
         * Gets a list of operators that may be used in AND/OR sections contained in
         * rule "columns".
         */
        public void getOperators()
                throws DataException, ServiceException
        {
                // These operator names fill the Operators option list in the order given here.
                String[] ops = {"equal", "like", "in", "greater", "ge", "le", "less", "notEqual", "notIn", "notLike", "generic",
                "range", "contains", "notContains"};
                Vector opList = StringUtils.convertToVector(ops);
                m_binder.addOptionList("Operators", opList);
        }
        
        /**
         * Ensures this service is only used with an Oracle database; otherwise
         * shows a warning page and throws.
         */
	public void checkDatabaseType() throws ServiceException
	{
		// For a non-Oracle database the warning page flag and message are set before the throw, so
		// the page can show the message while the service stops.
		boolean isOracle = QueryModifier.isOracleDatabaseType(m_workspace);
		if(!isOracle){
	                //set the exception message
	                String msg = LocaleResources.getString("csQueryOptimizerInWrongContext", 
	                        m_service, m_service.getServiceData().m_name);
	                m_service.setConditionVar("IsWarningPage", true);
	                m_binder.putLocal("WarningMessage", msg);
	                
	                throw new ServiceException(msg);
		} 
		
	}
	
	/**
	 * Returns revision versioning information.
	 */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed string and ignores arg.
        return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
    }
}
