/*
 * Turns search text into structured result sets and turns those sets back into query text, for
 * row-builder screening and search. It also rewrites or validates field references against
 * auxiliary metadata tables and against external sources. Every action except
 * fixAuxMetaSearchQueryFields returns at once unless isRowBuilderScreening or isRowBuilderSearch
 * is true in the binder. makeResultSetFromSearchTextFields stores parsed sets under names that
 * generateQuertTextFromResultSets later reads back as query-text locals.
 * fixAuxMetaSearchQueryFields caches the auxiliary fields it finds under AuxMetaFieldsListInQuery,
 * and validateSearchFieldsAcrossSources reads that cache to exempt those fields, so the fix action
 * must run first for the exemption to take effect.
 */
package norrano;

import commonutils.util.CUCommonUtils;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcProperties;
import zendatra.data.MutableResultSet;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Actions get their parameters from m_currentAction and share state only through m_binder and
 * m_service, both inherited from ServiceHandler.
 */
public class RmaRBScreeningHandler extends ServiceHandler
{

	/**
	 * Shared table of valid external item columns, checked for every source other than CS and
	 * Physical.
	 */
	public static final String m_externalItemsRMTableName = "ExternalRetentionManager.ExtItemsRM";

	/**
	 * Each action parameter has the form fieldName.resultSetName. For example,
	 * "SearchText.SearchTextRS" parses the local SearchText and stores the result as SearchTextRS.
	 * Before parsing, it fills m_binder.m_blFieldTypes with name-to-type pairs from QMetadataSet
	 * when MetadataSetDefs exists.
	 */
	public void makeResultSetFromSearchTextFields() throws DataException, ServiceException
	{
		boolean isRowBuilderScreening = false;
		String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
		isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false /*defaultValue*/);

		boolean isRowBuilderSearch = false;
                String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
                isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false /*defaultValue*/);

		if(!isRowBuilderScreening && !isRowBuilderSearch)
		{
			return;
		}

		Vector searchFieldToRSPair = m_currentAction.getParams();
		// When this local is absent, the full-text settings apply to every result set; otherwise
		// they apply only to the set whose name matches, ignoring case.
		String appendFullTextToResultSet = m_binder.getLocal("AppendFullTextToResultSet");
	        // With no parameters the action returns before loading any field types.
	        if(searchFieldToRSPair == null)
                	return;

		String[] tableList = null; 
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		try 
		{
			tableList = ws.getTableList();
			if(WorkspaceUtils.doesTableExist(ws, "MetadataSetDefs", tableList))
			{
				ResultSet sources = ws.createResultSet("QMetadataSet", m_binder);
				if(sources!=null && !sources.isEmpty())
				{
					sources.first();
					while(sources.isRowPresent())
					{
						String dName = ResultSetUtils.getValue(sources, "dName");
						String dType = ResultSetUtils.getValue(sources, "dType");
						// A name that appears twice keeps the type from its last row.
						m_binder.m_blFieldTypes.put(dName, dType);
						sources.next();
					}
				}
			}
		} catch (DataException dataEx) 
		{
			throw new DataException(dataEx.toString());
		}

		for(int i=0; i<searchFieldToRSPair.size(); i++)
		{
			String pairStr = (String)searchFieldToRSPair.elementAt(i);
			// The split is at the first dot, so "a.b.c" gives field "a" and result set "b.c".
			int index = pairStr.indexOf(".");
			if(index < 0)
			{
				String msg = "params for makeResultSetFromSearchTextFields() action must have . in it to distinguish fieldName from ResultSet name";		
				String errMsg = LocaleUtils.encodeMessage(msg, null);
				throw new ServiceException(errMsg);
			}
			String fieldName = pairStr.substring(0,index);
			String resultSetName = pairStr.substring(index+1);

			String searchTextForField = m_binder.getLocal(fieldName);
			// A missing local is skipped, but an empty string is still parsed.
			if(searchTextForField!=null)
			{
				boolean isFtx = false;
				String fullTextValue = "";
				if(appendFullTextToResultSet == null || appendFullTextToResultSet.equalsIgnoreCase(resultSetName))
                		{	
					String ftxStr = m_binder.getLocal("ftx");
					isFtx = StringUtils.convertToBool(ftxStr, false);
                    			fullTextValue = m_binder.getLocal("FullTextSearch");
				}
				DataResultSet drset = CUCommonUtils.parseSearchText(searchTextForField, isFtx, fullTextValue);
				// A null parse leaves any existing result set of that name in place.
				if(drset!=null)
				{
					m_binder.addResultSet(resultSetName, drset);
				}
			}
		}
	}
	
	/**
	 * Action entry point that passes the action parameters, binder and service to the static
	 * overload below.
	 */
	public void generateQuertTextFromResultSets() throws DataException, ServiceException
	{
		boolean isRowBuilderScreening = false;
                String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
                isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false /*defaultValue*/);

 		boolean isRowBuilderSearch = false;
                String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
                isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false /*defaultValue*/);
               
		if(!isRowBuilderScreening && !isRowBuilderSearch)
		{
			return;
		}

		Vector resultSetToQueryTextPair = m_currentAction.getParams();
		if(resultSetToQueryTextPair == null)
			return;

		generateQuertTextFromResultSets(resultSetToQueryTextPair, m_binder, m_service);
 	}

 	/**
 	 * Each parameter has the form resultSetName.queryTextName. For example,
 	 * "SearchTextRS.QueryText" builds text from SearchTextRS and writes it to the local QueryText.
 	 * A missing result set leaves its variable untouched, and a null query text writes an empty
 	 * string.
 	 */
 	public static void generateQuertTextFromResultSets(Vector resultSetToQueryTextPair, DataBinder binder, Service s) throws DataException, ServiceException
	{
		boolean isRowBuilderScreening = false;
		String isRowBuilderScreeningStr = binder.getLocal("isRowBuilderScreening");
		isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false /*defaultValue*/);

	 	boolean isRowBuilderSearch = false;
        	String isRowBuilderSearchStr = binder.getLocal("isRowBuilderSearch");
        	isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false /*defaultValue*/);
		
                if(!isRowBuilderScreening && !isRowBuilderSearch)
                {
                        return;
                }

		if(resultSetToQueryTextPair == null)
			return;

		// Format and engine are read once and used for every pair.
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder, s);
		String engineName = SearchIndexerUtils.getSearchEngineName(s);

		for(int i=0; i<resultSetToQueryTextPair.size(); i++)
		{
			String pairStr = (String)resultSetToQueryTextPair.elementAt(i);
			int index = pairStr.indexOf(".");
			if(index < 0)
			{
				String msg = "params for generateQuertTextFromResultSets() action must have . in it to distinguish ResultSet name from variable for queryText";
				String errMsg = LocaleUtils.encodeMessage(msg, null);
				throw new ServiceException(errMsg);
			}
			String resultSetName = pairStr.substring(0,index);
			String queryTextName = pairStr.substring(index+1);
			String queryText = "";

			// The cast assumes the stored set is a DataResultSet, as the sets added by
			// makeResultSetFromSearchTextFields are.
			DataResultSet drset = (DataResultSet)binder.getResultSet(resultSetName);
			if(drset!=null)
			{
				queryText = CUCommonUtils.createQueryTextEx(drset, queryFormat, engineName, false, null);
				// Only ExternalSearchTextRS gets auxiliary-table rewriting, and that step also
				// overwrites the whereClause and ExtraSearchTables locals.
				if(resultSetName.equals("ExternalSearchTextRS"))
				{
					queryText = fixUpQueryTextForAuxMeta(queryText, binder);	
				}
				if(queryText!=null)
				{
					// Database formats keep the text as built. Other engines prepare it, then
					// validate it, then wrap it in parentheses, in that order, so the wrapping
					// applies to the validated text.
					if(!queryFormat.equalsIgnoreCase("DATABASE") && !queryFormat.equalsIgnoreCase("DATABASE.METADATA") && !queryFormat.equalsIgnoreCase("DATABASE.FULLTEXT") && !queryFormat.equalsIgnoreCase("DATABASEFULLTEXT"))
					{
						CommonSearchConfig searchConfig = RmaCommonHandler.retrieveSearchConfig(s);
						queryText = searchConfig.prepareQueryText(queryText, binder, s);
						queryText = searchConfig.fixUpAndValidateQuery(queryText, binder, s);
						queryText = QueryUtils.enclosingQueryWithSafeParenthesis(queryText);
					}
					binder.putLocal(queryTextName, queryText);
				}
				else 
				{
					binder.putLocal(queryTextName, "");
				}
				
			}
		}

	}

  
        /**
         * For each auxiliary table whose name plus underscore appears in the text, replaces every
         * "Table_" with "Table." and adds a dID join to the <$tableName$> placeholder. With tables
         * A and B both present and an empty whereClause, the clause becomes " (A.dID =
         * <$tableName$>.dID)  AND  (B.dID = <$tableName$>.dID) " and ExtraSearchTables becomes
         * ",A,B".
         */
        protected static String fixUpQueryTextForAuxMeta(String queryText, DataBinder binder) throws DataException,ServiceException 
        {
		DataResultSet auxSet = SharedObjects.getTable("AuxiliaryMetadataSetList");
		// With no auxiliary tables configured, the text comes back unchanged and no binder locals
		// are written.
		if(auxSet == null || auxSet.isEmpty())
		{
			return queryText;
		}
		String whereClause= binder.getAllowMissing("whereClause");
		if(whereClause == null)
			whereClause = "";
		String extraTables = "";
		auxSet.first();
		while(auxSet.isRowPresent())
		{
			String auxTable = auxSet.getStringValueByName("dTable");
                	if(queryText.indexOf(auxTable+"_")>=0)
                	{
				queryText = queryText.replace(auxTable+"_", auxTable+".");
				whereClause += (whereClause.trim().length()>0 ? " AND " : "") + " (" + auxTable + ".dID = <$tableName$>.dID) ";
				extraTables += "," +  auxTable;
			}
			auxSet.next();
		}
		// Both locals are written even when no table matched, which replaces earlier values with
		// an empty list and the unchanged clause.
		binder.putLocal("ExtraSearchTables", extraTables);
		binder.putLocal("whereClause", whereClause);
		return queryText;
	 }

	/**
	 * Rewrites SearchTextRS fields that name auxiliary metadata fields from table_column to
	 * table.column. It tags each such row with its table in an auxMetaTable column and publishes
	 * FROM and WHERE fragments for the tables found. Unlike the other actions, it does not check
	 * the row-builder flags.
	 */
	public void fixAuxMetaSearchQueryFields() throws DataException,ServiceException
	{
		boolean searchTextRsChanged = false;
		HashMap auxMetaTables = new HashMap();
          	DataResultSet auxMetaSet = SharedObjects.getTable("AllAuxiliaryMetadataFields");

		if(auxMetaSet == null)
			return;
                ResultSet rset = m_binder.getResultSet("SearchTextRS");
		boolean checkForDotInFieldName = false;
		MutableResultSet SearchTextRS = new DataResultSet();
		// With no SearchTextRS, field names come from parsing QueryText as SQL; in that case a
		// dotted name like "T.col" is also looked up as "T_col".
		if(rset == null)
		{
			SearchTextRS = CUCommonUtils.parseSQLQueryTextToGetWhereFields(m_binder.getLocal("QueryText"));
			checkForDotInFieldName = true;

		}
		else
		{
			// Rows are edited on a copy, and the binder's set is replaced only at the end if
			// something changed.
			SearchTextRS.copy(rset);
		}

		int auxMetaTableNameFieldIndex = SearchTextRS.getFieldInfoIndex("auxMetaTable");
		if(auxMetaTableNameFieldIndex < 0)
		{
			FieldInfo finfo = new FieldInfo();
			finfo.m_name = "auxMetaTable";
			Vector v = new IdcVector();
			v.add(finfo);
			SearchTextRS.appendFields(v);
			// The new column's index is read back from finfo after appending.
			auxMetaTableNameFieldIndex = finfo.m_index;
       		}

		IdcProperties fieldList = new IdcProperties();
		int searchTextRsFieldIndex = -1; 
		if(SearchTextRS!=null)
			 searchTextRsFieldIndex = SearchTextRS.getFieldInfoIndex("field");
		SearchTextRS.first();
		while(SearchTextRS.isRowPresent())
                 {
                       String field = SearchTextRS.getStringValue(searchTextRsFieldIndex);
			if(field!=null && field.length()>0)
			{
				int dNameIndex = auxMetaSet.getFieldInfoIndex("dName");
				List row = auxMetaSet.findRow(dNameIndex, field, 0, 0); 
				String auxTableName = null; 
				String auxColumnName = null;
				if(row == null && checkForDotInFieldName)
				{
					int indexOfDot = field.indexOf(".");
					if(indexOfDot >= 0)
					{
						auxTableName = field.substring(0, indexOfDot);
						// A trailing dot such as "T." yields no column and no second lookup.
						if(indexOfDot < field.length() -1)
						{
							auxColumnName = field.substring(indexOfDot+1);
							row = auxMetaSet.findRow(dNameIndex, auxTableName+"_"+auxColumnName, 0, 0); 
						}
					}
				}
				if(row != null)
				{
					if(auxTableName == null)
					{
						// "Tbl_my_col" gives table "Tbl" and column "my_col", because parts after
						// the first are rejoined with underscores. A matched name with no
						// underscore leaves the table null, so the row is not rewritten but the
						// name is still recorded.
						String[] auxMetaFieldParts = field.split("_"); 
                                		if(auxMetaFieldParts.length >1)
                                		{
                                        		auxTableName = auxMetaFieldParts[0];
                                        		auxColumnName = auxMetaFieldParts[1];
							for(int k=2; k<auxMetaFieldParts.length; k++)
								auxColumnName += "_" + auxMetaFieldParts[k];
						}
					}
					if(auxTableName != null)
					{
						 SearchTextRS.setCurrentValue(searchTextRsFieldIndex, auxTableName + "." + auxColumnName);
						 fieldList.put(auxTableName + "." + auxColumnName, auxTableName + "." + auxColumnName);
                                 		 SearchTextRS.setCurrentValue(auxMetaTableNameFieldIndex, auxTableName);
						 auxMetaTables.put(auxTableName,auxTableName);
                                		 searchTextRsChanged = true;
					}
					// The original name is recorded as well as the dotted form, so validation
					// later skips either spelling.
					fieldList.put(field, field);
				}
			}
			SearchTextRS.next();
		}

		if(searchTextRsChanged)
		{
			// Keys are table names, so each table appears once; HashMap order is unspecified, so
			// table order in the fragments may vary.
			Iterator auxMetTablesSetItr = auxMetaTables.entrySet().iterator();		
			String[] auxMetaTableRsColumns = {"auxMetaTableName"};
			DataResultSet auxMetaTablesRs = new DataResultSet(auxMetaTableRsColumns);
			boolean hasAuxMetaTables = false;
			String AuxMetaFromTableNames = "";
			String AuxMetaWhereClause = "";
			while(auxMetTablesSetItr.hasNext())
			{
			      Map.Entry entry = (Map.Entry)auxMetTablesSetItr.next();
			      Vector auxMetaTableRow = new Vector();
			      String curAuxTableName = entry.getValue().toString();
			      auxMetaTableRow.add(curAuxTableName);
			      // With tables A and B this gives ",A,B" and " AND A.dID=DocMeta.dID AND
			      // B.dID=DocMeta.dID". Both start with a separator, so they read as continuations
			      // of an existing FROM list and WHERE clause.
			      AuxMetaFromTableNames = AuxMetaFromTableNames +  "," + curAuxTableName;	
			      AuxMetaWhereClause = AuxMetaWhereClause + " AND " + curAuxTableName + ".dID=DocMeta.dID";
			      auxMetaTablesRs.addRow(auxMetaTableRow);
 			      hasAuxMetaTables = true;
			}
			if(hasAuxMetaTables)
			{
				m_binder.addResultSet("AuxMetaSearchTables", auxMetaTablesRs);
				m_binder.putLocal("AuxMetaFromTableNames", AuxMetaFromTableNames);
				m_binder.putLocal("AuxMetaWhereClause", AuxMetaWhereClause);
			}	
			m_binder.addResultSet("SearchTextRS", SearchTextRS);
		}
		// Cached even when empty, so validation always finds a list after this action has run.
		m_service.setCachedObject("AuxMetaFieldsListInQuery", fieldList);
	}

		  
        /**
         * Checks that every non-auxiliary field in SearchTextRS is defined for each source named
         * in the comma-separated dSource. dSource defaults to "CS", and CS is always skipped, so
         * with the default no field is checked.
         */
        public void validateSearchFieldsAcrossSources() throws DataException,ServiceException
        {
		Object auxMetaFieldslistInQuery = m_service.getCachedObject("AuxMetaFieldsListInQuery"); 
		IdcProperties auxMetaFieldslist = null; 
		if(auxMetaFieldslistInQuery!=null)
			auxMetaFieldslist = (IdcProperties)auxMetaFieldslistInQuery;

		boolean isRowBuilderScreening = false;
		String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
		isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false /*defaultValue*/);

		boolean isRowBuilderSearch = false;
		String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
		isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false /*defaultValue*/);

              	if(!isRowBuilderScreening && !isRowBuilderSearch)
                {
                      return;
                }
		if(m_binder.getLocal("dSource")==null)
			m_binder.putLocal("dSource", "CS");

		String[] sources = null;
		sources = m_binder.getLocal("dSource").split(",");
		ArrayList<String> sourceList = StringUtils.convertToList(sources);

		ResultSet rset = m_binder.getResultSet("SearchTextRS");
		MutableResultSet SearchTextRS = new DataResultSet();
		SearchTextRS.copy(rset);
		ArrayList<String> fieldList = new ArrayList<String>();
		SearchTextRS.first();
		while(SearchTextRS.isRowPresent())
		{
		      String field = SearchTextRS.getStringValueByName("field");
		      // Fields recorded by fixAuxMetaSearchQueryFields are excluded from the check.
		      if(field!=null && field.length() > 0 && (auxMetaFieldslist==null || auxMetaFieldslist.getProperty(field)==null))
		          fieldList.add(field);
		      SearchTextRS.next();
		}
		for(String source : sourceList)
		{
			// Entries are trimmed, so "CS, Physical" matches both names.
			source = source.trim();
			if(source.equals("CS"))
				continue;
			DataResultSet validFields = null;
			DataResultSet validFieldsCustom = null;
			int colIndex = 0;
			int validColIndexCustom = 0;
			// For Physical, valid names are the dName values of three shared definition tables,
			// merged on dName into one set.
			if(source.equals("Physical"))
			{
				DataResultSet extItemMetaDefinition = SharedObjects.getTable("ExtItemsMetaDefinition");
				DataResultSet extItemRMMetaDefinition = SharedObjects.getTable("ExtItemsRMMetaDefinition");
				DataResultSet physicalCustomMetaDefinition = SharedObjects.getTable("PhysicalCustomMetaDefinition");
				validFields = new DataResultSet();
				validFields.copy(extItemMetaDefinition);
				validFields.merge("dName", extItemRMMetaDefinition, false);
				validFields.merge("dName", physicalCustomMetaDefinition, false);
				colIndex = validFields.getFieldInfoIndex("dName");
			}
			else
			{
				// Any other source uses the shared external column table plus a table named after
				// the source with "Map" appended. For example, source "Ext1" uses "Ext1Map", whose
				// rmField column lists extra accepted fields.
				validFields = SharedObjects.getTable(m_externalItemsRMTableName);
				if(validFields != null)
					colIndex = validFields.getFieldInfoIndex("dColumnName");
				validFieldsCustom = SharedObjects.getTable(source+"Map");
				if(validFieldsCustom != null)
					validColIndexCustom = validFieldsCustom.getFieldInfoIndex("rmField");
			}
			// If the main definition table is absent for a source, none of its fields are checked.
			if(validFields != null)
			{
				for(String field : fieldList)
				{
					List row = validFields.findRow(colIndex, field, 0, 0);
                            		if(row == null)
					{	
						// The custom table is a fallback, tried only for fields missing from the
						// main table.
						if(validFieldsCustom != null && validColIndexCustom>=0)
						{ 
							row = validFieldsCustom.findRow(validColIndexCustom, field, 0, 0);
						}
						if(row==null)
						{
							// The message names both the missing field and the source being
							// checked.
							IdcMessage msg = new IdcMessage("csFieldNotPresentInAllSources", new Object[] {field, source});
							m_service.createServiceException(msg);
						}
					}
					
				}
			}
		}
	}

        /**
         * Returns a constant release-info string and ignores its argument.
         */
        public static Object idcVersionInfo(Object arg)
        { 
                return "releaseInfo=dev,releaseRevision=$Rev$";
        }
}
