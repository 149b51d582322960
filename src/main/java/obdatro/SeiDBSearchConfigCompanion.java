/*
 * Rewrites search terms on tag fields into a SQL subquery on the DocTags table, and merges stored
 * tag values back into document result sets. While a query is parsed, the doCallback methods catch
 * terms whose field is in the cached tag-name set. They append a placeholder (1=1 or 1=2) to the
 * SQL builder and collect caret-separated tag conditions in the binder local
 * SeiInDocTagsQueryParams. postFixUpAndValidateQuery must run after parsing: it groups the
 * conditions by tag name, strips the placeholders, puts the subquery in front of QueryText and
 * clears the locals. The merge methods read a document's DocTags rows and add them, comma-joined
 * per tag, to a DataResultSet as extra columns.
 */
package obdatro;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.search.DBSearchConfigCompanion;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class SeiDBSearchConfigCompanion extends DBSearchConfigCompanion{

	/**
	 * Handles one parsed term. For a tag field it records a condition, appends a placeholder and
	 * returns 0; for any other field it returns 1 and changes nothing. An unknown operator leaves
	 * newOperator empty, so the recorded condition ends in "tagValue " and nothing is appended to
	 * builder.
	 */
	public int doCallback(StringBuffer builder, String operator, String fieldName, String value, DataBinder binder, ExecutionContext context) throws ServiceException
	{
		SystemUtils.trace("siebelint", "In doCallBack non Binder method");
		HashSet docTagSet = getSeiDocTagSet();
		if(docTagSet.contains(fieldName))
		{
			// All tag terms of one query share this single binder string, joined by '^', which
			// postFixUpAndValidateQuery later splits on.
			String docTagParams = binder.getLocal("SeiInDocTagsQueryParams");
			if(docTagParams == null)
			{
				docTagParams = "";
			}
			else
			{
				docTagParams += "^";
			}
			// Holds the builder text as of the previous tag term, so only the text added since
			// then is checked for a NOT.
			String oldBuilderValue = binder.getLocal("SeibelBuilderValue");
			if(oldBuilderValue == null)
			{
				oldBuilderValue = "";
			}
			// escape quotes so the value cannot break out of the SQL literal
			if(value != null)
			{
				value = StringUtils.createQuotableString(value);
			}
			String newOperator="";
			if(operator.equals("beginsWith"))
			{
				newOperator = "LIKE '"+value+"%'";
				// The placeholder keeps the SQL expression well-formed while the real condition
				// goes into the DocTags subquery; postFixUpAndValidateQuery later removes a "1=1"
				// together with its adjoining AND or OR.
				builder.append("1=1");
			}
			else if(operator.equals("endsWith"))
			{
				newOperator = "LIKE '%"+value+"'";
				builder.append("1=1");
			}
			else if(operator.equals("equals"))
			{
				String currentBuilder = builder.toString();
				currentBuilder = currentBuilder.substring(oldBuilderValue.length());
				// A NOT in the new text that no AND or OR follows turns the match into != and
				// appends 1=2. Example: with a previous text of "a=1" and a current text of "a=1
				// AND NOT ", the tail is " AND NOT ", NOT is the last conjunction, and the condition
				// becomes tagValue !='x'.
				if(isNotLastConjunction(currentBuilder))
				{
					newOperator="!='"+value+"'";
					builder.append("1=2");
				}
				else
				{
					newOperator = "= '"+value+"'";
					builder.append("1=1");
				}
			}
			else if(operator.equals("hasAsSubstring"))
			{
				newOperator = "LIKE '%"+value+"%'";
				builder.append("1=1");
			}
			// Example: field xA, operator beginsWith and value foo give "tagName='xA' AND tagValue
			// LIKE 'foo%'".
			docTagParams += "tagName='"+fieldName+"' AND tagValue "+newOperator;
			binder.putLocal("SeiInDocTagsQueryParams",docTagParams);
			// Saving the builder text after the placeholder sets the baseline for the next term's
			// NOT check.
			binder.putLocal("SeibelBuilderValue",builder.toString());
			return 0;			
		}
		return 1;
	}
	
	/**
	 * Returns true only when the last "NOT" comes after both the last "AND" and the last "OR".
	 * Plain substring search is used, so "OR" inside a word also counts. Examples: "x AND NOT "
	 * gives true, "NOT a OR " gives false, and text with no NOT gives false.
	 */
	public boolean isNotLastConjunction(String builder)
	{
		String[] listOfConjunctions = {"AND", "OR", "NOT"};
		int notLastIndex = builder.lastIndexOf("NOT");
		int andLastIndex = builder.lastIndexOf("AND");
		int orLastIndex = builder.lastIndexOf("OR");
		if(notLastIndex != -1)
		{
			if(andLastIndex != -1 && andLastIndex > notLastIndex)
			{
				return false;
			}
			else if(orLastIndex != -1 && orLastIndex > notLastIndex)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * In this varargs form args[0] is the operator, args[1] the field and args[2] the value; with
	 * fewer than three arguments it returns 1 untouched. It also accepts numberEquals, which is
	 * still compared as a quoted string.
	 */
	public int doCallback(IdcStringBuilder builder, DataBinder binder,  ExecutionContext context, String... args)  throws ServiceException
	{
		SystemUtils.trace("siebelint", "In doCallBack Binder method");
		if(args.length < 3)
		{
			return 1;
		}
		HashSet docTagSet = getSeiDocTagSet();
		if(docTagSet.contains(args[1])) // if it is a doctag field
		{	
			String docTagParams = binder.getLocal("SeiInDocTagsQueryParams");
			String oldBuilderValue = binder.getLocal("SeibelBuilderValue");
			if(oldBuilderValue == null)
			{
				oldBuilderValue = "";
			}
			if(docTagParams == null)
			{
				docTagParams = "";
			}
			else
			{
				docTagParams += "^";
			}
			// escape quotes so the value cannot break out of the SQL literal
			String value = (args[2] != null) ? StringUtils.createQuotableString(args[2]) : null;
			String newOperator="";
			if(args[0].equals("beginsWith"))
			{
				newOperator = "LIKE '"+value+"%'";
				builder.append("1=1");
			}
			else if(args[0].equals("endsWith"))
			{
				newOperator = "LIKE '%"+value+"'";
				builder.append("1=1");
			}
			else if(args[0].equals("equals"))
			{
				String currentBuilder = builder.toString();
				// Unlike the other overload, this checks the whole builder: a NOT counts only
				// while no AND or OR follows it.
				boolean NotLastConjunction = isNotLastConjunction(builder.toString());
				currentBuilder = currentBuilder.substring(oldBuilderValue.length());
				if(NotLastConjunction)
				{
					newOperator="!='"+value+"'";
					builder.append("1=2");
				}
				else
				{
					newOperator = "= '"+value+"'";
					builder.append("1=1");
				}
			}
			else if(args[0].equals("hasAsSubstring"))
			{
				newOperator = "LIKE '%"+value+"%'";
				builder.append("1=1");
			}
			else if(args[0].equals("numberEquals"))
			{
				newOperator = "= '"+value+"'";
				builder.append("1=1");
			}
			docTagParams += "tagName='"+args[1]+"' AND tagValue "+newOperator;
			binder.putLocal("SeiInDocTagsQueryParams",docTagParams);
			binder.putLocal("SeibelBuilderValue",builder.toString());
			return 0;
		}
		return 1;
	}
	
	/**
	 * When QueryText is empty or absent and siebelEntityValue is non-empty, builds "field
	 * <matches> `value`", e.g. field xA with value 42 gives "xA <matches> `42`". A field that is
	 * not a tag sets ErrorInParams to "1", but the query is still built.
	 */
	static void fixQueryText(DataBinder binder, ExecutionContext ctxt)
	{
		String queryText = binder.getLocal("QueryText");
		String siebelEntityField = binder.getLocal("siebelEntityField");
		String siebelEntityValue = binder.getLocal("siebelEntityValue");
		
		HashSet docTagSet = getSeiDocTagSet();
		if(!docTagSet.contains(siebelEntityField)) // if it is a non doctag field
		{
			binder.putLocal("ErrorInParams","1");
		}
		
		if((queryText == null || "".equals(queryText)) && siebelEntityValue != null && !"".equals(siebelEntityValue)) 
		{	
			queryText = siebelEntityField + " <matches> `" + siebelEntityValue + "`";
			binder.putLocal("QueryText",queryText);
		}
	}
	
	/**
	 * Does nothing unless both SeiInDocTagsQueryParams and QueryText are present.
	 */
	static void postFixUpAndValidateQuery(DataBinder binder, ExecutionContext ctxt)
	{
		final String baseTableId = "dt";
		final String tv = "tagValue";
		final String tn = "tagName=";
		String docTagParams = binder.getLocal("SeiInDocTagsQueryParams");
		if (docTagParams == null)
		{
			return;
		}
		String queryText = binder.getLocal("QueryText");
		if (queryText == null)
		{
			return;
		}
		// Gives each tag name its own DocTags alias, dt plus the index of its first term; later
		// terms on the same tag join that alias's OR group. Example: terms on A, B, A give dt0
		// with two OR'd A conditions, dt1 for B, and FROM "DocTags dt0, DocTags dt1".
		String[] term = docTagParams.split("\\^");	
		String docTagsTerm = null;
		String docTagsJoinTerm = "";
		String fromClause = null;
		HashMap docsTagTermTable = new HashMap();
		for (int i = 0; i < term.length; i++)
		{
			String tagNameInTerm = getTagNameInTerm(tn, term[i]);
			TagTermDisjunction tagTermDisjunction = 
								(TagTermDisjunction)docsTagTermTable.get(tagNameInTerm);
			if (tagTermDisjunction == null)
			{
				tagTermDisjunction = new TagTermDisjunction(baseTableId + i);
				docsTagTermTable.put(tagNameInTerm, tagTermDisjunction);
				fromClause = (fromClause == null ? "" : (fromClause + ", "));
				fromClause += "DocTags " + tagTermDisjunction.tableId;
			}
			// replaceFirst takes regexes, but "tagName=" and "tagValue" have no metacharacters, so
			// only their first literal occurrence is prefixed with the alias.
			String termWithTableIds = term[i].replaceFirst(tn, tagTermDisjunction.tableId + "." + tn);
			termWithTableIds = termWithTableIds.replaceFirst(tv, tagTermDisjunction.tableId + "." + tv);
			tagTermDisjunction.appendTerm(termWithTableIds);
		}
		String tableIdPrev = null;
		// ANDs the groups together and joins each alias to the one before it on dDocName. HashMap
		// order decides the pairing, but the chain still links every alias.
		for(Iterator j = docsTagTermTable.keySet().iterator(); j.hasNext(); )
		{
			TagTermDisjunction tagTermDisjunction = (TagTermDisjunction)docsTagTermTable.get(j.next());
			if (tableIdPrev != null)
			{
				docTagsJoinTerm += (" AND " + tableIdPrev + ".dDocName" + "=" + 
											tagTermDisjunction.tableId + ".dDocName");
			}
			tableIdPrev = tagTermDisjunction.tableId;
			docTagsTerm = (docTagsTerm == null ? "" : (docTagsTerm + " AND "));
			docTagsTerm += tagTermDisjunction.getTerm(); 
		}
		// Selecting from dt0 always works, because the first term always creates the group at
		// index 0.
		String docTagsSubQuery = "Revisions.dDocName IN (SELECT " + baseTableId + 
				"0" + ".dDocName FROM " + fromClause + " WHERE " + 
				docTagsTerm + docTagsJoinTerm + " )";	
	
		// Removes placeholders together with their adjoining conjunction so the rest stays valid.
		// Example: "1=1 AND a=2" becomes "a=2", giving "Revisions.dDocName IN (...) AND a=2". A
		// lone "1=1" becomes empty and gets no AND prefix. 1=2 placeholders stay in the text.
		queryText = queryText.replaceAll("\\s+AND\\s+1=1", "").replaceAll("1=1\\s+AND\\s+",
															"").trim();
		queryText = queryText.replaceAll("\\s+OR\\s+1=1", "").replaceAll("1=1\\s+OR\\s+", "").trim();
		queryText = (queryText.equals("1=1")? "" : queryText);
		if (queryText.trim().length() > 0)
		{
			queryText = " AND " + queryText;
		}
		queryText = docTagsSubQuery + queryText;
		binder.putLocal("QueryText", queryText);
		// Clearing both locals makes a later query on the same binder start with an empty
		// condition list and a fresh NOT baseline.
		binder.removeLocal("SeiInDocTagsQueryParams");
		binder.removeLocal("SeibelBuilderValue");
	}
	
	/**
	 * Returns the text between "tagName='" and the next "' ". Example: "tagName='xA' AND tagValue
	 * = 'v'": the search from index 9 finds 11, substring(0,11) is "tagName='xA", and substring(9)
	 * is "xA". Returns null when either marker is missing; all such terms then share the null map
	 * key.
	 */
	private static String getTagNameInTerm(String tn, String term)
	{
		final int endOfTerm = term.indexOf("' ", tn.length() + 1);
		if (endOfTerm < tn.length())
		{
			//invalid
			return null;
		}
		String tagName = term.substring(0, endOfTerm);
		int pos = tagName.indexOf(tn);
		if (pos < 0)
			return null;
		tagName = tagName.substring(pos + tn.length() + 1);
		
		return tagName;
	}
	
	/**
	 * Keeps all conditions on one tag name under one DocTags alias, OR'd so that any matching
	 * value row satisfies that tag.
	 */
	private static class TagTermDisjunction
	{
		String tableId;
		private String term = null;
		
		public TagTermDisjunction(String aTableId)
		{
			tableId = aTableId;
		}
		
		public void appendTerm(String subterm)
		{
			term = (term == null ? "" : (term + " OR "));
			term = (term + subterm);			
		}
		
		public String getTerm()
		{
			// Example: subterms a and b give "(a OR b) ".
			return "(" + term + ") ";
		}
		
	}
	
	/**
	 * Returns the tag-name set cached in SharedObjects, building it on first use.
	 */
	protected static HashSet getSeiDocTagSet()
	{
		HashSet docTagSet = (HashSet)SharedObjects.getObject("globalObjects","SeiDocTagSet");		
		if(docTagSet == null)
		{
			docTagSet = initializeSeiDocTagSet();
		}
		return docTagSet;
	}
	
	/**
	 * Adds column 0 of every DocTagDefList row. If the table is missing or empty, an empty set is
	 * cached and later calls reuse it.
	 */
	protected static HashSet initializeSeiDocTagSet()
	{
		HashSet docTagSet = new HashSet();		
		ResultSet rsDocTagList = SharedObjects.getTable("DocTagDefList");	
		if((rsDocTagList != null) && rsDocTagList.first())
		{
			do
			{
				docTagSet.add(rsDocTagList.getStringValue(0));
			}while(rsDocTagList.next());		
		}
		SharedObjects.putObject("globalObjects","SeiDocTagSet",docTagSet);
		return docTagSet;
	}
	
	/**
	 * Walks the display-field rows. From the dDocName row on, it loads that document's tags and,
	 * for every row whose field has a non-empty tag value, overwrites defaultValue and
	 * displayValue. Rows before the dDocName row are left unchanged.
	 */
	public static void mergeDocTagFieldsForDisplayFields(Workspace ws, DataResultSet rsDisplayFieldInfo)
			throws DataException
	{
		DataResultSet docTagFieldsRs = null;
		boolean addMergeFieldToTagList = false;

		rsDisplayFieldInfo.first();
		while(rsDisplayFieldInfo.isRowPresent())
		{
			String fieldName = rsDisplayFieldInfo.getStringValueByName("fieldName");
			if (fieldName.equalsIgnoreCase("dDocName"))
			{				
				docTagFieldsRs = getDocTagFieldsResultSet(ws,
						rsDisplayFieldInfo.getStringValueByName("defaultValue"),
						addMergeFieldToTagList, null, null);	
			}	
			if (docTagFieldsRs != null
				&& docTagFieldsRs.getStringValueByName(fieldName) != null
					&& docTagFieldsRs.getStringValueByName(fieldName).length() > 0)
			{
				rsDisplayFieldInfo.setCurrentValue(
						rsDisplayFieldInfo.getFieldInfoIndex("defaultValue"), 
										docTagFieldsRs.getStringValueByName(fieldName));
				rsDisplayFieldInfo.setCurrentValue(
						rsDisplayFieldInfo.getFieldInfoIndex("displayValue"), 
										docTagFieldsRs.getStringValueByName(fieldName));
			}
			rsDisplayFieldInfo.next();
		}		
	}
	/**
	 * Merges on dDocName when present; otherwise falls back to the dID path.
	 */
	public static void mergeDocTagFields(Workspace ws, DataResultSet rsDocInfo) throws DataException
	{
		String dDocName = rsDocInfo.getStringValueByName("dDocName");		
		boolean checkinInSimilar = false;
		if(dDocName == null || "".equals(dDocName) )		
		{
			mergeDocTagFieldsWithId(ws, rsDocInfo);
			return;
		}
			
		mergeInternal(ws, rsDocInfo, dDocName, "dDocName");
	}
	
	/**
	 * When dDocName is empty, looks it up in Revisions by the row's dID. It returns silently if
	 * dID is missing, not a number, or matches no revision. Parsing dID as a long means only a
	 * number goes into the SQL text.
	 */
	public static void mergeDocTagFieldsWithId(Workspace ws, DataResultSet rsDocInfo) throws DataException
	{
		String dDocName = rsDocInfo.getStringValueByName("dDocName");		
		boolean checkinInSimilar = false;
		if(dDocName == null || "".equals(dDocName) )
		{
			// this is for handling the merge for check in similar
			checkinInSimilar = true;
			long dID;
			try
			{
				dID = Long.parseLong(rsDocInfo.getStringValueByName("dID").trim());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			catch (NullPointerException e)
			{
				return;
			}
			String getDocName = "select dDocName from Revisions where dID="+dID;
			ResultSet rsDocName = ws.createResultSetSQL(getDocName);
			if((rsDocName != null) && rsDocName.first())
			{
				dDocName = rsDocName.getStringValue(0);
			}
			else
			{
				return;
			}
		}
			
		mergeInternal(ws, rsDocInfo, dDocName, "dID");
	}
	
	/**
	 * Builds one row whose columns are tag names and whose values are each tag's values
	 * comma-joined; ORDER BY tagName keeps equal names adjacent. Example: rows (A,1), (A,2), (B,3)
	 * give columns A and B with values "1, 2" and "3". With addMergeFieldToTagList, the merge key
	 * and its rsDocInfo value come first. Returns null when there are no tag rows.
	 */
	static DataResultSet getDocTagFieldsResultSet(Workspace ws, String dDocName,
			boolean addMergeFieldToTagList, DataResultSet rsDocInfo, String mergeFiled) 
																throws DataException
	{				
		dDocName = StringUtils.createQuotableString(dDocName);
		String docTagQuery = "SELECT tagName,tagValue FROM DocTags WHERE dDocName='"+dDocName+"' ORDER BY tagName";
		ResultSet rsNameValueRows = ws.createResultSetSQL(docTagQuery);
		if(rsNameValueRows != null && rsNameValueRows.first())
		{
	
			String currentTagName = "";
			String currentValueList = "";
			ArrayList tagNameList = new ArrayList();
			if (addMergeFieldToTagList)
			{
				tagNameList.add(mergeFiled);
			}
			Vector tagValueVector = new Vector();
			if (addMergeFieldToTagList)
			{
				tagValueVector.add(rsDocInfo.getStringValueByName(mergeFiled));
			}
			do 
			{
				String tagName = rsNameValueRows.getStringValue(0);
				String tagValue = rsNameValueRows.getStringValue(1);
				if(tagName.equals(currentTagName))
				{
					currentValueList = currentValueList +", "+tagValue;
				}
				else
				{
					if(currentValueList.length() > 0)
					{						
						tagNameList.add(currentTagName);
						tagValueVector.add(currentValueList);
					}
					currentTagName = tagName;
					currentValueList = tagValue;
				}			
			}while(rsNameValueRows.next());
			// The last tag group is written after the loop, since no later change of name triggers
			// it.
			tagNameList.add(currentTagName);
			tagValueVector.add(currentValueList);
			DataResultSet rsDocTagFields = new DataResultSet((String[])tagNameList.toArray(new String[tagNameList.size()]));
			rsDocTagFields.addRow(tagValueVector);			
			return rsDocTagFields;
		}
		return null;
	}
	
	/**
	 * Adds the tag columns to rsDocInfo, then copies the values into rows whose mergeFiled value
	 * matches.
	 */
	private static void mergeInternal(Workspace ws, DataResultSet rsDocInfo, String dDocName, 
																String mergeFiled)
															throws DataException
	{
		boolean addMergeFieldToTagList = true;
		DataResultSet rsDocTagFields = getDocTagFieldsResultSet(ws, dDocName,
				addMergeFieldToTagList, rsDocInfo, mergeFiled);
		if(rsDocTagFields == null)
		{
			return;
		}
		rsDocInfo.mergeFields(rsDocTagFields);
		rsDocInfo.merge(mergeFiled, rsDocTagFields, true);
	}
	/**
	 * Removes every known tag name from the binder's local data.
	 */
	public static void removeLocal(DataBinder binder) throws DataException {

		HashSet docTagSet = getSeiDocTagSet();	
			for (Iterator i= docTagSet.iterator();i.hasNext(); )
			{
				binder.removeLocal((String)i.next());
			}	
	
}
	/**
	 * True for any non-null name containing "xsiebel" in any case, e.g. "xSiebelId".
	 */
	public boolean isFieldMonitored(String fieldName)
	{
		if(fieldName == null)
		{
			return false;
		}
		if(fieldName.toLowerCase().indexOf("xsiebel") >=0)
		{
			return true;
		}

		return false;
	}
	/**
	* 
	* @param arg
	* @return object containing release information of the component.
	*/
	public static Object idcVersionInfo(Object arg) {
	// Return release info for this package
	return "releaseInfo=dev,releaseRevision=$Rev: 157825 $";
	}
}
