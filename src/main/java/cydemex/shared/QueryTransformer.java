package cydemex.shared;

import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class
QueryTransformer
{
	/**
	 * Parser states for parseWhereClause; they start at 100 so they never collide with the
	 * operator codes below.
	 */
	protected static int NEW_SEGMENT_STATE = 100;
	protected static int OPERATOR_STATE = 101;
	protected static int VALUE_STATE = 102;
	protected static int END_SEGMENT_STATE = 103;
	/**
	 * Operator codes double as indexes into OPERATORS, so the two must stay in the same order.
	 * parseWhereClause stores a code as a decimal string (EQUAL becomes "0"), and normalizeClause
	 * parses it back and maps it to a name.
	 */
	protected static int EQUAL = 0;
	protected static int LIKE = 1;
	protected static int IN = 2;
	protected static int GREATER = 3;
	protected static int GE = 4;
	protected static int LE = 5;
	protected static int LESS = 6;
	protected static int EXIST = 7;
	protected static int IS = 8;
	protected static int NOTEQUAL = 9;
	protected static int NOTIN = 10;
	protected static int NOTEXIST = 11;
	protected static int NOTLIKE = 12;
	protected static int ISNOT = 13;
	protected static int JOIN = 14;
	protected static int GENERIC = 15;
	protected static int RANGE = 16;
	protected static int CONTAINS = 17;
	protected static int NOTCONTAINS = 18;
	/**
	 * Names at the index of each operator code; normalizeClause builds keys from them, so x.id = 5
	 * with alias x for table doc becomes "doc.id:equal".
	 */
	public static String[] OPERATORS = {"equal", "like", "in", "greater", "ge",
		"le", "less", "exist", "is", "notEqual", "notIn", "notExist", "notLike",
		"isNot", "join", "generic", "range", "contains", "notContains"};
	/**
	 * Shared by all methods; stays null if the static initializer fails, and only formatHint
	 * re-creates it when it is missing.
	 */
	public static QueryHintFormattor m_formattor = null;
	/**
	 * When true, normalizeField drops alias-qualified fields for which HintStore reports no hint.
	 */
	protected static boolean m_removeAllNoneIndexField = false;
	/**
	 * Delimiters of an embedded hint; a marker spans from the begin text through the end text
	 * inclusive.
	 */
	protected static String IDC_HINT_BEGIN = "/*$";
	protected static String IDC_HINT_END = "*/";
	/**
	 * Reserved alias-map key whose value is the String[] of aliases in FROM order; normalizeClause
	 * puts that array first in its result and composeCacheKey reads it from there.
	 */
	public static final String TABLE_LIST_KEY = "_Query_Optimizer_Table_Key";

	/**
	 * Runs once at class load; a ServiceException is traced and leaves m_formattor null and
	 * m_removeAllNoneIndexField false.
	 */
	static
	{
		try
		{
			m_formattor = (QueryHintFormattor)ComponentClassFactory.
				createClassInstance("QueryHintFormattor", "cydemex.shared.EOQueryHintFormattor", "!csUnableToFindFormattor");
			m_removeAllNoneIndexField = StringUtils.convertToBool(
				SharedObjects.getEnvironmentValue("QueryTransformerRemoveAllNoneIndexField"), false);
		}
		catch(ServiceException e)
		{
			Report.trace("queryoptimizer", "Unable to initialize  Hint Formattor", e);
		}
	}

	/**
	 * This method modifies a dataSource parameter from a service
	 * definition into if applicable, a hint modified version of the
	 * parameter.
	 * 
	 * @param dataSrc the dataSource parameter
	 * @param whereClause the whereClause parameter
	 * @param orderClause the orderClause parameter
	 * @param isOracle whether the database is Oracle
	 * @return String[], in which [0] is the dataSrc parameter, with hint; [1]
	 *         is the whereClause parameter, with idc hints removed; [2] is the
	 *         orderClause parameter.
	 */
	public static String[] transformDataSource(String dataSrc, String whereClause,
		String orderClause, boolean isOracle)
	{
		Vector parsedClause;
		Vector hints;
		Vector sectionIndexes;
		int[] tableIndexes;
		String tables;
		Vector idcHintIndexes1, idcHintIndexes2;
		char[] tmpChar;
		Vector idcHintList, idcHintList2;
		Hashtable aliasMap;
		int size;

		// Non-Oracle input is returned exactly as given.
		if(isOracle == true)
		{
			try
			{
				// Only dataSrc is checked for a native hint; if one is present, neither dataSrc
				// nor whereClause is modified.
				boolean hasHint = m_formattor.hasNativeHint(dataSrc);
				boolean hasIdcHint = false;

				// check for query hint
				if(hasHint == false)
				{
					// search for idc hint
					idcHintIndexes1 = findIdcHintIndexes(whereClause);
					// Markers may sit in either text; each text is cut at its own index pairs, and
					// the where-clause hints come first in the merged list.
					idcHintIndexes2 = findIdcHintIndexes(dataSrc);
					idcHintList = new Vector();
					idcHintList2 = new Vector();
					if(idcHintIndexes1 != null)
					{
						tmpChar = whereClause.toCharArray();
						idcHintList = retrieveHintList(tmpChar, idcHintIndexes1);
						whereClause = removeIdcHintEx(tmpChar, idcHintIndexes1);
					}
					if(idcHintIndexes2 != null)
					{
						tmpChar = dataSrc.toCharArray();
						idcHintList2 = retrieveHintList(tmpChar, idcHintIndexes2);
						dataSrc = removeIdcHintEx(tmpChar, idcHintIndexes2);
					}
					// idcHintList2 starts as an empty Vector, so the merge loop runs even when
					// dataSrc had no markers.
					size = idcHintList2.size();
					for(int i = 0; i < size; i++)
					{
						idcHintList.addElement(idcHintList2.elementAt(i));
					}
					// A non-null result from the marker hints goes into dataSrc and suppresses
					// automatic hint generation below.
					hints = parseIdcHints(idcHintList);
					if(hints != null)
					{
						dataSrc = addHint(dataSrc, hints);
						hasIdcHint = true;
					}
				}

				// only generates hint if native hint or idc hint does not exist
				if(hasHint == false && hasIdcHint == false)
				{
					// The where clause is parsed on its own because dataSrc holds only the select
					// and from part. Without a " where " in dataSrc, the table list runs to the
					// end of dataSrc.
					parsedClause = parseWhereClause(whereClause);
					sectionIndexes = retrieveQuerySectionIndexes(dataSrc);
					tableIndexes = (int[])sectionIndexes.elementAt(0);
					// Null when dataSrc does not start with select, update or delete, or has no
					// from keyword; then no hint is added.
					if(tableIndexes != null)
					{
						tables = dataSrc.substring(tableIndexes[0], tableIndexes[1]);
						aliasMap = getTableList(tables);
						parsedClause = normalizeClause(aliasMap, parsedClause);
						hints = findHintsForClause(parsedClause);
						dataSrc = addHint(dataSrc, hints);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including a missing formattor, is traced. Values already reassigned
				// are kept, so whereClause may already be stripped of markers while dataSrc is
				// unchanged.
				Report.trace("queryoptimizer", "Unable to transform datasource.", e);
			}
		}

		// orderClause is always passed through untouched.
		String[] results = {dataSrc, whereClause, orderClause};
		return(results);
	}

	/**
	 * Transforms a query into one with a query hint.
	 *
	 * @param query the given query
	 * @param isOracle whether the database is Oracle
	 * @return the query with query hint
	 */
	public static String transformQuery(String query, boolean isOracle)
	{
		if(isOracle == true)
		{
			try
			{
				boolean hasHint = m_formattor.hasNativeHint(query);
				boolean hasIdcHint = false;
				char[] queryChars = query.toCharArray();
				// Marker positions refer to queryChars, which is taken from the query before any
				// change.
				Vector hintIndexes = findIdcHintIndexes(query);
				Vector hintList, hints;

				// hasIdcHint is set to true if we know we must get the hint list
				// from the query.
				hasIdcHint = hintIndexes != null;

				// perform the hint operation if there is no native oracle hint in the
				// query.
				if(hasHint == false && hasIdcHint == false)
				{
					// With neither kind of hint, a hint is derived from the query itself. With
					// only a native hint, nothing happens. When markers exist they are used even
					// if a native hint is also present.
					query = doPlainQueryTransformation(query);
				}
				else if(hasIdcHint == true)
				{
					// if there exist Idc hints, parse the hints, and add them
					// to the query.
					hintList = retrieveHintList(queryChars, hintIndexes);
					hints = parseIdcHints(hintList);
					query = removeIdcHintEx(queryChars, hintIndexes);
					query = addHint(query, hints);
				}
			}
			catch(Exception e)
			{
				// The traced query is whatever has been assigned so far; on failure the caller
				// receives that same value.
				Report.trace("queryoptimizer", "Unable to transform query (" + query + ")", e);
			}
		}

		return(query);
	}

	/**
	 * Finds all indexes of the begin and end of IDC hints and returns it.
	 *
	 * @param query the given query
	 * @return the list of indexes pair, or null if there is none
	 */
	public static Vector findIdcHintIndexes(String query)
	{
		// Returns pairs in ascending, non-overlapping order, which removeIdcHintEx relies on. With
		// no marker it returns null rather than an empty Vector, and callers test for null.
		int index = 0;
		int endIndex;
		int[] indexes;
		Vector hintIndexes = null;

		while((index = query.indexOf(IDC_HINT_BEGIN, index)) >= 0)
		{
			endIndex = query.indexOf(IDC_HINT_END, index);
			if(endIndex > 0)
			{
				indexes = new int[2];
				indexes[0] = index;
				indexes[1] = endIndex + IDC_HINT_END.length();
				if(hintIndexes == null)
				{
					hintIndexes = new Vector();
				}
				hintIndexes.add(indexes);
				// The next begin search resumes at the end text, so a begin text inside an already
				// matched marker is not paired again.
				index = endIndex;
			}
			else
			{
				// we have /*$ without */; continue searching
				index += 1;
			}
		}

		return(hintIndexes);
	}

	/**
	 * Returns a vector listing of all idc hints in the given query using the
	 * indexes.
	 * 
	 * @param query the given query.
	 * @param hintIndexes the list of begin and end indexes pair of all hints in this
	 * query
	 * @return a list of all hints
	 */
	public static Vector retrieveHintList(char[] query, Vector hintIndexes)
	{
		Vector hintList = new Vector();
		int[] indexes;
		String hint;
		int size = hintIndexes.size();

		for(int i = 0; i < size; i++)
		{
			indexes = (int[])hintIndexes.elementAt(i);
			hint = new String(query, indexes[0], indexes[1] - indexes[0]);
			hintList.addElement(hint);
		}

		return(hintList);
	}

	/**
	 * Removes all idc hints in the given query by searching the beginning
	 * hint characters and removing them from the query.
	 *
	 * @param query the given query
	 * @return the query without idc hints
	 */
	public static String removeIdcHint(String query)
	{
		// Trimming happens before the search, so even text without markers comes back trimmed.
		query = query.trim();
		Vector hintIndexes = findIdcHintIndexes(query);
		if(hintIndexes == null)
		{
			return(query);
		}
		return(removeIdcHintEx(query.toCharArray(), hintIndexes));
	}

	/**
	 * Removes all idc hints in the query that starts with /*$ and ends with
	 * *&#47;.
	 *
	 * @param query the given query
	 * @param hintIndexes the begin and end indexes list for all hints
	 * @return the query with IDC hints removed
	 */
	public static String removeIdcHintEx(char[] query, Vector hintIndexes)
	{
		StringBuffer buf = new StringBuffer(query.length);
		int size = hintIndexes.size();
		int lastIndex = 0;
		int[] indexes = null;

		for(int i = 0; i < size; i++)
		{
			indexes = (int[])hintIndexes.elementAt(i);
			buf.append(query, lastIndex, indexes[0] - lastIndex);
			lastIndex = indexes[1];
		}
		// With an empty pair list nothing is appended at all; findIdcHintIndexes never yields an
		// empty list, only null.
		if(indexes != null)
		{
			if(lastIndex < query.length)
			{
				buf.append(query, lastIndex, query.length - lastIndex);
			}
		}

		return(buf.toString());
	}

	/**
	 * Generates hints for a query without any hint, based on its table list
	 * and its where clause, and adds them to the query.
	 *
	 * @param query the query to be transformed
	 */
	public static String doPlainQueryTransformation(String query)
	{
		// The returned query is trimmed even when no hint is added.
		query = query.trim();
		Report.trace("queryoptimizer", "Transforming query: " + query, null);
		Vector sectionIndexes = retrieveQuerySectionIndexes(query);
		int[] tableIndexes = (int[])sectionIndexes.elementAt(0);
		int[] whereClauseIndexes = (int[])sectionIndexes.elementAt(1);
		String tables, whereClause;
		Hashtable aliasMap;
		Vector parsedQuery, hints;

		// A statement needs both a table list and a where clause for a hint; anything else is
		// returned unchanged.
		if(tableIndexes != null && whereClauseIndexes != null)
		{
			// get information about the query
			tables = query.substring(tableIndexes[0], tableIndexes[1]);
			whereClause = query.substring(whereClauseIndexes[0], whereClauseIndexes[1]);

			// parse this query
			aliasMap = getTableList(tables);
			parsedQuery = parseWhereClause(whereClause);
			parsedQuery = normalizeClause(aliasMap, parsedQuery);
			hints = findHintsForClause(parsedQuery);
			query = addHint(query, hints);
		}

		return(query);
	}

	/**
	 * This method retrieves the begin and end indexes of the table list, the
	 * where clause and the order by clause in the query. Each entry of the
	 * returned list is null if the section was not found.
	 *
	 * @param query the query to be parsed
	 */
	public static Vector retrieveQuerySectionIndexes(String query)
	{
		// Searches run on a lower-cased copy, so the indexes apply to the original text. The
		// result always has three entries (tables, where clause, order by), each an exclusive
		// [begin, end] pair or null.
		String tmpQuery = query.toLowerCase();
		char[] queryChars = tmpQuery.toCharArray();
		int fromIndex, setIndex;
		int[] tableIndexes = null;
		int[] whereClauseIndexes = null;
		int[] orderByIndexes = null;

		// chars that marks tables/conditions/orderby clause start and endings.
		char[] setChars = {' ', 's', 'e', 't', ' '};
		char[] fromChars = {' ', 'f', 'r', 'o', 'm', ' '};
		char[] whereChars = {' ', 'w', 'h', 'e', 'r', 'e', ' '};
		char[] groupByChars = {' ', 'g', 'r', 'o', 'u', 'p', ' ', 'b', 'y', ' '};
		char[] orderByChars = {' ', 'o', 'r', 'd', 'e', 'r', ' ', 'b', 'y', ' '};

		// now parse the query...
		if(tmpQuery.startsWith("select"))
		{
			// start searching for the from clause...
			fromIndex = findIndexForChars(queryChars, 6, fromChars);
			// The search starts after the verb, so a match is never at 0. For "select a from t1 x
			// where x.id=1 order by a" the from keyword is found at 8, and the table list starts
			// at 14.
			if(fromIndex > 0)
			{
				tableIndexes = new int[2];
				tableIndexes[0] = fromIndex + fromChars.length;
				// In the same example " where " is at 18, so the table list is [14, 18], which is
				// "t1 x".
				tableIndexes[1] = findIndexForChars(queryChars, fromIndex, whereChars);
				if(tableIndexes[1] > 0)
				{
					// now start searching for the first occurance of group by
					// clause or order by clause
					whereClauseIndexes = new int[2];
					whereClauseIndexes[0] = tableIndexes[1] + whereChars.length;
					whereClauseIndexes[1] = findIndexForChars(queryChars, whereClauseIndexes[0],
						groupByChars);
					// The where clause starts at 25. It ends at the first group by; only when
					// there is none does it end at an order by, here at 31, giving "x.id=1" and an
					// order-by section of [41, 42]. When a group by is found, the order-by entry
					// stays null.
					if(whereClauseIndexes[1] < 0)
					{
						whereClauseIndexes[1] = findIndexForChars(queryChars, whereClauseIndexes[0],
							orderByChars);
						if(whereClauseIndexes[1] < 0)
						{
							whereClauseIndexes[1] = queryChars.length;
						}
						else
						{
							orderByIndexes = new int[2];
							orderByIndexes[0] = whereClauseIndexes[1] + orderByChars.length;
							orderByIndexes[1] = queryChars.length;
						}
					}
				}
				else
				{
					// Without a where keyword the table list runs to the end of the text, and the
					// where entry stays null.
					tableIndexes[1] = queryChars.length;
				}
			}
		}
		else if(tmpQuery.startsWith("update"))
		{
			// start searching for the set clause...
			setIndex = findIndexForChars(queryChars, 6, setChars);
			// For update, the table list is everything between the verb and " set ", leading space
			// included; the where clause runs to the end of the text.
			if(setIndex > 0)
			{
				tableIndexes = new int[2];
				tableIndexes[0] = 6; // strlen("update")
				tableIndexes[1] = setIndex;

				int whereIndex = findIndexForChars(queryChars, setIndex, whereChars);
				if(whereIndex > 0)
				{
					whereClauseIndexes = new int[2];
					whereClauseIndexes[0] = whereIndex + whereChars.length;
					whereClauseIndexes[1] = queryChars.length;
				}
			}
		}
		else if(tmpQuery.startsWith("delete"))
		{
			// start searching for the from clause...
			fromIndex = findIndexForChars(queryChars, 6, fromChars);
			// For delete, a where clause is recorded only when the where keyword exists, and it
			// also runs to the end of the text.
			if(fromIndex > 0)
			{
				tableIndexes = new int[2];
				tableIndexes[0] = fromIndex + fromChars.length;
				tableIndexes[1] = findIndexForChars(queryChars, fromIndex, whereChars);
				if(tableIndexes[1] > 0)
				{
					whereClauseIndexes = new int[2];
					whereClauseIndexes[0] = tableIndexes[1] + whereChars.length;
					whereClauseIndexes[1] = queryChars.length;
				}
			}
		}

		Vector sectionIndexes = new Vector();
		sectionIndexes.addElement(tableIndexes);
		sectionIndexes.addElement(whereClauseIndexes);
		sectionIndexes.addElement(orderByIndexes);

		return(sectionIndexes);
	}

	/**
	 * Returns the first index where the characters in seq appear in the sequence.
	 * This method directly compares characters and does not use pattern recognition
	 * beyond matching strict character matches.
	 *
	 * @param queries the whole sequence
	 * @param start the index in the sequence to start searching
	 * @param seq the sub-seqeunce of characters to search
	 * @return the index in the query where the first index of the sub-sequence of
	 * characters start
	 */
	public static int findIndexForChars(char[] queries, int start, char[] seq)
	{
		int index;
		boolean found;

		// Each character is located with findIndex, so a sequence inside quoted text or
		// parentheses is not matched, and a whitespace element in seq matches any whitespace. A
		// search that starts inside parentheses stops at the first unmatched closing parenthesis.
		if(seq == null || queries == null || start < 0)
		{
			return(-1);
		}

		index = start;
		found = false;
		// Example: searching "a from b" for " from " from 0 finds the space at 1, then checks f,
		// r, o, m and the space at 2 through 6, and returns 1.
		while((index = findIndex(queries, index, seq[0])) >= 0)
		{
			// When fewer characters remain than seq needs, no later match is possible and the
			// search ends with -1.
			if(queries.length >= seq.length + index)
			{
				found = true;
				for(int i = 1; i < seq.length; i++)
				{
					if(findIndex(queries, i + index, seq[i]) != i + index)
					{
						found = false;
						// On a mismatch the scan resumes one past the candidate's first character.
						index += 1;
						break;
					}
				}
				if(found == true)
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
		if(found == false)
		{
			index = -1;
		}

		return(index);
	}

	/**
	 * Parses the where clause into a nested list of conditions. Each
	 * condition is a String[] of {field name, operator code, value}. The
	 * first element of each list holds the metadata of that list; conditions
	 * joined by AND inside parentheses are merged into the enclosing list.
	 *
	 * @param whereClause the where clause of the query to be parsed
	 */
	public static Vector parseWhereClause(String whereClause)
	{
		// Works one character at a time. When a keyword or value is recognized, skipCount moves
		// the cursor past it; a skipCount of -1 re-reads the current character in the next state.
		// Tracing "a.x = 5 and b.y like 'ab%'": "a.x" becomes the field, '=' sets EQUAL, and the
		// value ends at " and", giving the condition {a.x, "0", " 5 "}. The value is not trimmed.
		char[] whereClauseChars = whereClause.toCharArray();
		boolean isInQuote = false;
		boolean isError = false;
		int numOpenParents = 0;
		int parseState = NEW_SEGMENT_STATE;
		int nextState = NEW_SEGMENT_STATE;
		int startIndex = -1;
		int endIndex = -1;
		int skipCount = 0;

		// The first element of every set (aka list) is its metadata: null for
		// the top level list, otherwise {parent, isNegate}. Sets separated by
		// an OR are kept together in an Object[] holder.
		Vector parsedClauses = new Vector();
		// The top-level list has a null metadata slot at 0, so conditions start at index 1 in
		// every list.
		parsedClauses.addElement(null);

		// the set the parsed conditions are currently added to
		Vector currentSet = parsedClauses;
		// Set by "not" and consumed by the next operator, which is then inverted; "not x < 5"
		// yields GE.
		boolean isNegate = false;
		String fieldName = null;
		int operator = -1;
		String fieldValue = null;

		for(int i = 0; i < whereClauseChars.length; i++)
		{
			// States change only here, at the start of the next character, so a case reads the
			// state that was in force when its character arrived.
			parseState = nextState;
			// Only a quote is handled while isInQuote is set; quoted values are mostly skipped
			// whole through findIndex instead.
			if(isInQuote == false || whereClauseChars[i] == '\'')
			{
				switch(whereClauseChars[i])
				{
				case '<':
					// "<=" yields LE and "<>" yields NOTEQUAL; under a preceding "not" these
					// become GREATER and EQUAL. The value starts after the two characters.
					if(parseState == OPERATOR_STATE && i < whereClauseChars.length - 1 &&
						(whereClauseChars[i + 1] == '>' || whereClauseChars[i + 1] == '='))
					{
						if(whereClauseChars[i + 1] == '=')
						{
							operator = (isNegate == true) ? GREATER : LE;
						}
						// then it must be '<>'
						else
						{
							operator = (isNegate == true) ? EQUAL : NOTEQUAL;
						}
						skipCount = 1;
						startIndex = i + 2;
					}
					else if(parseState == OPERATOR_STATE)
					{
						operator = (isNegate == true) ? GE : LESS;
						startIndex = i + 1;
					}
					nextState = VALUE_STATE;
					isNegate = false;
					break;

				case '>':
					// ">=" yields GE and a lone '>' yields GREATER; under "not" they flip to LESS
					// and LE. The value starts right after the operator text.
					if(parseState == OPERATOR_STATE && i < whereClauseChars.length - 1)
					{
						if(whereClauseChars[i + 1] == '=')
						{
							operator = (isNegate == true) ? LESS : GE;
							skipCount = 1;
							startIndex = i + 2;
						}
						else
						{
							operator = (isNegate == true) ? LE : GREATER;
							startIndex = i + 1;
						}
					}
					else if(parseState == OPERATOR_STATE)
					{
						operator = (isNegate == true) ? LE : GREATER;
						startIndex = i + 1;
					}
					else
					{
						isError = true;
					}
					nextState = VALUE_STATE;
					isNegate = false;
					break;

				// "not" counts only as a whole word, and the two letters after 'n' are skipped. In
				// a new segment this also keeps the field-name collector below from treating "not"
				// as a field.
				case 'N':
				case 'n':
					// check for "not"
					if((parseState == NEW_SEGMENT_STATE ||
						parseState == OPERATOR_STATE) &&
						i < whereClauseChars.length - 3 &&
						Character.isLetterOrDigit(whereClauseChars[i + 3]) == false &&
						(whereClauseChars[i + 1] == 'o' ||
						whereClauseChars[i + 1] == 'O') &&
						(whereClauseChars[i + 2] == 't' ||
						whereClauseChars[i + 2] == 'T'))
					{
						isNegate = true;
						skipCount = 2;
					}
					break;

				case 'I':
				case 'i':
					// check for "in"
					if(parseState == OPERATOR_STATE &&
						i < whereClauseChars.length - 1 &&
						Character.isLetterOrDigit(whereClauseChars[i + 2]) == false &&
						(whereClauseChars[i + 1] == 'n' ||
						whereClauseChars[i + 1] == 'N'))
					{
						// "in" takes everything up to its matching closing parenthesis as the
						// value, so "id in (1,(2))" stores " (1,(2))" and completes the segment.
						operator = (isNegate == true) ? NOTIN : IN;
						isNegate = false;
						startIndex = i + 2;
						// findIndex starts at the 'i' and counts the opening parenthesis, so it
						// returns the matching closing one rather than the first.
						endIndex = findIndex(whereClauseChars, i, ')');
						if(endIndex >= 0)
						{
							skipCount = endIndex - i;
							nextState = END_SEGMENT_STATE;
						}
						else
						{
							isError = true;
						}
					}
					// check for "is [not] null"
					else if(parseState == OPERATOR_STATE &&
						i < whereClauseChars.length - 2 &&
						Character.isLetterOrDigit(whereClauseChars[i + 2]) == false &&
						Character.isLetterOrDigit(whereClauseChars[i - 1]) == false &&
						(whereClauseChars[i + 1] == 's' || whereClauseChars[i + 1] == 'S'))
					{
						// "is" scans ahead for "null"; each "not" passed on the way toggles the
						// negation, so "is not null" yields ISNOT, and the stored value is "null".
						int index = i + 2;
						boolean foundValue = false;

						while(index < whereClauseChars.length - 3)
						{
							if((whereClauseChars[index] == 'n' ||
								whereClauseChars[index] == 'N') &&
								(whereClauseChars[index + 1] == 'u' ||
								whereClauseChars[index + 1] == 'U') &&
								(whereClauseChars[index + 2] == 'l' ||
								whereClauseChars[index + 2] == 'L') &&
								(whereClauseChars[index + 3] == 'l' ||
								whereClauseChars[index + 3] == 'L'))
							{
								startIndex = index;
								endIndex = index + 3;
								skipCount = endIndex - i;
								nextState = END_SEGMENT_STATE;
								operator = (isNegate == true) ? ISNOT : IS;
								isNegate = false;
								foundValue = true;
								break;
							}
							else if((whereClauseChars[index] == 'n' ||
								whereClauseChars[index] == 'N') &&
								(whereClauseChars[index + 1] == 'o' ||
								whereClauseChars[index + 1] == 'O') &&
								(whereClauseChars[index + 2] == 't' ||
								whereClauseChars[index + 2] == 'T'))
							{
								// nested negations finally negates
								isNegate = !isNegate;
							}
							index += 1;
						}
						if(foundValue == false)
						{
							isError = true;
						}
					}
					else if(parseState == OPERATOR_STATE)
					{
						isError = true;
					}
					break;

				case 'B':
				case 'b':
					// check for "between"
					if(parseState == OPERATOR_STATE &&
						i < whereClauseChars.length - 7 &&
						Character.isLetterOrDigit(whereClauseChars[i + 7]) == false &&
						(whereClauseChars[i + 1] == 'e' ||
						whereClauseChars[i + 1] == 'E') &&
						(whereClauseChars[i + 2] == 't' ||
						whereClauseChars[i + 2] == 'T') &&
						(whereClauseChars[i + 3] == 'w' ||
						whereClauseChars[i + 3] == 'W') &&
						(whereClauseChars[i + 4] == 'e' ||
						whereClauseChars[i + 4] == 'E') &&
						(whereClauseChars[i + 5] == 'e' ||
						whereClauseChars[i + 5] == 'E') &&
						(whereClauseChars[i + 6] == 'n' ||
						whereClauseChars[i + 6] == 'N'))
					{
						// "between" is split in two. The text up to the first whitespace-bounded
						// "and" becomes a lower-bound entry (GE, or LESS under "not"). The current
						// condition continues as an upper bound (LE, or GREATER) whose value
						// begins after "and".
						endIndex = i + 7;
						startIndex = i + 7;
						do
						{
							// findIndex with a space target matches any whitespace, so the first
							// hit is usually the space right after "between"; each non-"and" hit
							// moves one character on.
							endIndex = findIndex(whereClauseChars, endIndex, ' ');
							if(endIndex != -1)
							{
								if((whereClauseChars[endIndex + 1] == 'a' ||
									whereClauseChars[endIndex + 1] == 'A') &&
									(whereClauseChars[endIndex + 2] == 'n' ||
									whereClauseChars[endIndex + 2] == 'N') &&
									(whereClauseChars[endIndex + 3] == 'd' ||
									whereClauseChars[endIndex + 3] == 'D'))
								{
									if(Character.isWhitespace(whereClauseChars[endIndex + 4]))
									{
										// store the lower bound as its own condition; the
										// upper bound is parsed as the value of the
										// current condition
										operator = (isNegate == true) ? LESS : GE;
										String[] otherSet = {fieldName, operator + "",
											new String(whereClauseChars, startIndex, endIndex - startIndex)};
										currentSet.addElement(otherSet);

										operator = (isNegate == true) ? GREATER : LE;
										startIndex = endIndex + 4;
										nextState = VALUE_STATE;
										isNegate = false;
										// Places the cursor on the 'd' of "and", so the loop's
										// increment lands on the whitespace where the upper value
										// starts.
										skipCount = endIndex - i + 3;
										break;
									}
									else
									{
										endIndex += 1;
									}
								}
								else
								{
									endIndex += 1;
								}
							}
						}
						while(endIndex != -1);
					}
					break;

				case 'L':
				case 'l':
					// check for "like"
					if(parseState == OPERATOR_STATE &&
						i < whereClauseChars.length - 4 &&
						Character.isLetterOrDigit(whereClauseChars[i + 4]) == false &&
						(whereClauseChars[i + 1] == 'i' ||
						whereClauseChars[i + 1] == 'I') &&
						(whereClauseChars[i + 2] == 'k' ||
						whereClauseChars[i + 2] == 'K') &&
						(whereClauseChars[i + 3] == 'e' ||
						whereClauseChars[i + 3] == 'E'))
					{
						// LIKE takes its value from the following quoted literal, which the quote
						// case captures.
						operator = (isNegate == true) ? NOTLIKE : LIKE;
						skipCount = 3;
						nextState = VALUE_STATE;
					}
					else if(parseState == OPERATOR_STATE)
					{
						isError = true;
					}
					isNegate = false;
					break;

				// check for a quoted value
				case '\'':
					// The parser leaves this state through findIndex, which steps over doubled
					// quotes inside the literal.
					if(isInQuote == true)
					{
						if(i < whereClauseChars.length - 1 && whereClauseChars[i + 1] != '\'')
						{
							isInQuote = false;
						}
					}
					else if(parseState == VALUE_STATE)
					{
						// The value keeps its quotes: for 'ab%' the stored value is "'ab%'", and
						// the cursor jumps to the closing quote.
						startIndex = i;
						endIndex = findIndex(whereClauseChars, i, '\'');
						if(endIndex >= 0)
						{
							nextState = END_SEGMENT_STATE;
							skipCount = endIndex - i;
						}
						else
						{
							isError = true;
						}
					}
					break;

				// check for beginning or end of (sub)query
				case '(':
					// Opens a nested list whose metadata is {enclosing list, negation flag};
					// conditions are added to it until the matching ')'.
					if(parseState == NEW_SEGMENT_STATE)
					{
						numOpenParents += 1;

						// update the records - set new active records
						Vector tmpVector = new Vector();
						Object[] meta = new Object[2];

						meta[0] = currentSet;
						meta[1] = new Boolean(isNegate);
						currentSet.addElement(tmpVector);
						tmpVector.addElement(meta);
						currentSet = tmpVector;
					}
					else if(parseState == VALUE_STATE)
					{
						// subquery in subquery is not considered.
						endIndex = findIndex(whereClauseChars, i, ')');
						if(endIndex >= 0)
						{
							skipCount = endIndex - i;
							nextState = END_SEGMENT_STATE;
						}
						else
						{
							isError = true;
						}
					}
					else
					{
						isError = true;
					}
					break;

				case ')':
					// Closes the current list. A count below zero means more closing than opening
					// parentheses, and parsing stops.
					if(parseState == NEW_SEGMENT_STATE)
					{
						numOpenParents--;
						if(numOpenParents < 0)
						{
							isError = true;
						}

						// check the set (aka list) having the form [meta,
						// condition1, condition2, ...]
						int size = currentSet.size();
						Object parentSet =
							((Object[])(currentSet.elementAt(0)))[0];
						Boolean isNegative =
							(Boolean)((Object[])(currentSet.elementAt(0)))[1];

						// A group that is not negated and holds either several entries or one
						// plain condition is flattened. "(a=1 and b=2)" therefore adds both
						// conditions straight to the enclosing list and removes the group.
						if(isNegative == false &&
							(size > 2 || (size == 2 &&
							currentSet.elementAt(1) instanceof String[])) &&
							parentSet != null && parentSet instanceof Vector)
						{
							// remove the parenthesis if it is not directly
							// affected by a "not" by moving its conditions
							// into the parent set.
							for(int j = 1; j < size; j++)
							{
								Object obj = currentSet.elementAt(j);
								if(obj != null)
								{
									((Vector)parentSet).addElement(obj);
								}
							}

							// remove this clause set
							((Vector)parentSet).remove(currentSet);

							// and set current set to parent set
							currentSet = (Vector)parentSet;
						}
						else
						{
							// keep the parenthesis and go back to the
							// enclosing set.
							if(parentSet instanceof Vector)
							{
								// A kept group goes back to its enclosing list. When the group is
								// the last branch of an OR holder, the holder's own metadata names
								// that list.
								currentSet = (Vector)parentSet;
							}
							else if(parentSet instanceof Object[])
							{
								currentSet =
									(Vector)(((Object[])(((Object[])parentSet)[0]))[0]);
							}
						}
					}
					else if(parseState == VALUE_STATE)
					{
						// subquery in subquery is not considered.
						skipCount = -1;
						// Ends the value just before ')', and the -1 skip re-reads the ')' in a
						// new segment so it closes the group.
						endIndex = i - 1;
						nextState = END_SEGMENT_STATE;
					}
					else
					{
						isError = true;
					}
					break;

				case 'O':
				case 'o':
					// check for 'or'
					if((parseState == NEW_SEGMENT_STATE ||
						parseState == VALUE_STATE) &&
						i < whereClauseChars.length - 2 &&
						(i == 0 || Character.isLetterOrDigit(whereClauseChars[i - 1]) == false) &&
						Character.isLetterOrDigit(whereClauseChars[i + 2]) == false &&
						(whereClauseChars[i + 1] == 'r' ||
						whereClauseChars[i + 1] == 'R'))
					{
						// An "or" right after a value first ends the value and is re-read in a new
						// segment.
						if(parseState == VALUE_STATE)
						{
							skipCount = -1;
							endIndex = i - 1;
							nextState = END_SEGMENT_STATE;
						}
						else
						{
							Vector newList;
							Object[] newMeta;
							Object parent = null;
							Boolean negative = new Boolean(false);

							// see whether the current set is already part of a
							// holder created by a previous OR.
							if(currentSet.elementAt(0) != null)
							{
								// A list that is already a branch of an OR holder has the holder
								// as the first element of its metadata.
								parent = ((Object[])(currentSet.elementAt(0)))[0];
								negative = ((Boolean)((Object[])(currentSet.elementAt(0)))[1]);
							}

							// First OR for this list. A holder Object[20] replaces the list in its
							// parent, with slot 0 holding {parent, negation} and slot 1 the
							// existing list. At top level a new parsedClauses [null, holder] is
							// created. For "a=1 or a=2" the result is [null, holder[meta, [m,
							// a=1], [m, a=2], null, ...]].
							if(parent == null || parent instanceof Vector)
							{
								// creates a new Object[] that holds the structure
								// [meta, set1, set2, ...]
								Object[] holder = new Object[20];

								// the holder replaces the current set in its
								// parent; at the top level a new parent list
								// is created.
								if(parent == null)
								{
									parent = new Vector();
									((Vector)parent).addElement(null);
									((Vector)parent).addElement(holder);
									parsedClauses = (Vector)parent;
								}
								else
								{
									((Vector)parent).setElementAt(holder,
										((Vector)parent).indexOf(currentSet));
								}
								holder[0] = new Object[]{parent, negative};
								holder[1] = currentSet;

								// now edit the current set to point to the holder
								newMeta = new Object[2];
								newMeta[0] = holder;
								newMeta[1] = new Boolean(isNegate);
								isNegate = false;
								// The old branch and the new one share the same newMeta, which
								// points at the holder, so a later "or" or ')' in either branch
								// finds it.
								currentSet.setElementAt(newMeta, 0);

								// now create a new record for this new set and
								// save this set to the array space in the holder
								newList = new Vector();
								newList.addElement(newMeta);
								holder[2] = newList;
								currentSet = newList;
							}
							else if(parent instanceof Object[])
							{
								boolean findCurSet = false;
								int j;

								// put a new set into the first free slot of
								// the holder
								for(j = 0; j < ((Object[])parent).length; j++)
								{
									// Later ORs fill the first free slot; AND binds tighter
									// because conditions keep going into the current branch, so
									// "a=1 and b=2 or c=3" makes [a, b] one branch and [c]
									// another.
									if(((Object[])parent)[j] != null)
									{
										continue;
									}
									else
									{
										Object[] meta;

										newList = new Vector();
										meta = new Object[2];
										meta[0] = parent;
										meta[1] = new Boolean(false);
										newList.addElement(meta);
										((Object[])parent)[j] = newList;
										currentSet = newList;
										findCurSet = true;
										break;
									}
								}

								// the holder is full; the last slot is replaced
								if(findCurSet == false)
								{
									newList = new Vector();
									newMeta = new Object[2];
									newMeta[0] = parent;
									newMeta[1] = new Boolean(isNegate);
									isNegate = false;
									newList.addElement(newMeta);
									((Object[])parent)[((Object[])parent).length - 1] =
										newList;
									currentSet = newList;
								}
							}
						}
						// Skips the 'r' of "or" in either case.
						skipCount = 1;
					}
					break;

				case 'e':
				case 'E':
					// check for "exists"
					if(parseState == NEW_SEGMENT_STATE &&
						i < whereClauseChars.length - 6 &&
						(whereClauseChars[i + 1] == 'x' ||
						whereClauseChars[i + 1] == 'X') &&
						(whereClauseChars[i + 2] == 'i' ||
						whereClauseChars[i + 2] == 'I') &&
						(whereClauseChars[i + 3] == 's' ||
						whereClauseChars[i + 3] == 'S') &&
						(whereClauseChars[i + 4] == 't' ||
						whereClauseChars[i + 4] == 'T') &&
						(whereClauseChars[i + 5] == 's' ||
						whereClauseChars[i + 5] == 'S'))
					{
						// "exists" takes everything up to the closing parenthesis of its subquery
						// as the value; the condition normally has no field name, and
						// normalizeClause drops such entries.
						operator = (isNegate == true) ? NOTEXIST : EXIST;
						startIndex = i + 6;
						endIndex = findIndex(whereClauseChars, i, ')');
						if(endIndex >= 0)
						{
							skipCount = endIndex - i;
							nextState = END_SEGMENT_STATE;
							isNegate = false;
						}
						else
						{
							isError = true;
						}
					}
					else if(parseState == OPERATOR_STATE)
					{
						isError = true;
					}
					break;

				case 'c':
				case 'C':
					// check for "contains"
					if(parseState == NEW_SEGMENT_STATE &&
						i < whereClauseChars.length - 7 &&
						(whereClauseChars[i + 1] == 'o' ||
						whereClauseChars[i + 1] == 'O') &&
						(whereClauseChars[i + 2] == 'n' ||
						whereClauseChars[i + 2] == 'N') &&
						(whereClauseChars[i + 3] == 't' ||
						whereClauseChars[i + 3] == 'T') &&
						(whereClauseChars[i + 4] == 'a' ||
						whereClauseChars[i + 4] == 'A') &&
						(whereClauseChars[i + 5] == 'i' ||
						whereClauseChars[i + 5] == 'I') &&
						(whereClauseChars[i + 6] == 'n' ||
						whereClauseChars[i + 6] == 'N'))
					{
						// Expects the form contains(field, value) followed by a '0'. The field is
						// the text between '(' and ',', and the value is the text between ',' and
						// ')'. If any part is missing, isError stays set and parsing stops.
						operator = (isNegate == true) ? NOTCONTAINS : CONTAINS;

						// treat it as an error until a complete CONTAINS
						// clause has been found.
						isError = true;
						startIndex = findIndex(whereClauseChars, i, '(') + 1;
						if(startIndex > 0)
						{
							int index = findIndex(whereClauseChars, startIndex, ',');
							if(index >= 0)
							{
								// skip everything until the next ',', and that
								// is the field name
								fieldName = new String(whereClauseChars, startIndex,
									index - startIndex);
								endIndex = findIndex(whereClauseChars, i, ')');
								if(endIndex >= 0)
								{
									// skip everything until the next ')',
									// and that is the field value.
									fieldValue = new String(whereClauseChars, index + 1,
										endIndex - index - 1);

									// then finds the rank number
									endIndex = findIndex(whereClauseChars,
										endIndex + 1, '0');
									if(endIndex >= 0)
									{
										skipCount = endIndex - i;
										nextState = END_SEGMENT_STATE;
										isNegate = false;
										isError = false;
										// Resetting endIndex keeps the end-of-segment block from
										// overwriting the value captured above.
										endIndex = -1;
									}
								}
							}
						}
					}
					else if(parseState == OPERATOR_STATE)
					{
						isError = true;
					}
					break;

				case '=':
					if(parseState == OPERATOR_STATE)
					{
						// '=' yields EQUAL, or NOTEQUAL after "not", and the value starts at the
						// next character.
						operator = (isNegate == true) ? NOTEQUAL : EQUAL;
						isNegate = false;
						nextState = VALUE_STATE;
						startIndex = i + 1;
					}
					break;

				case '!':
					if(parseState == OPERATOR_STATE &&
						i < whereClauseChars.length - 1 &&
						whereClauseChars[i + 1] == '=')
					{
						// "!=" yields NOTEQUAL, or EQUAL after "not"; the value starts after both
						// characters.
						operator = (isNegate == true) ? EQUAL : NOTEQUAL;
						skipCount = 1;
						startIndex = i + 2;
					}
					else if(parseState == OPERATOR_STATE)
					{
						isError = true;
					}
					nextState = VALUE_STATE;
					isNegate = false;
					break;

				case 'a':
				case 'A':
					// check for "and"; "any" and "all" are accepted without effect
					if((parseState == NEW_SEGMENT_STATE || parseState == VALUE_STATE) &&
							i < whereClauseChars.length - 3 &&
							(Character.isLetterOrDigit(whereClauseChars[i + 3]) == false) &&
							(whereClauseChars[i + 1] == 'n' || whereClauseChars[i + 1] == 'N') &&
							(whereClauseChars[i + 2] == 'd' || whereClauseChars[i + 2] == 'D'))
					{
						// "and" between conditions is skipped. After a value it first ends the
						// value and is re-read in a new segment, as with "or".
						if(parseState == NEW_SEGMENT_STATE)
						{
							skipCount = 2;
						}
						else
						{
							skipCount = -1;
							endIndex = i - 1;
							nextState = END_SEGMENT_STATE;
						}
					}
					else if(parseState == OPERATOR_STATE &&
							i < whereClauseChars.length - 3 &&
							(!Character.isLetterOrDigit(whereClauseChars[i + 3])) &&
							(whereClauseChars[i + 1] == 'N' || whereClauseChars[i + 1] == 'n') &&
							(whereClauseChars[i + 2] == 'Y' || whereClauseChars[i + 2] == 'y'))
					{
					}
					else if(parseState == OPERATOR_STATE &&
							i < whereClauseChars.length - 3 &&
							(!Character.isLetterOrDigit(whereClauseChars[i + 3])) &&
							(whereClauseChars[i + 1] == 'L' || whereClauseChars[i + 1] == 'l') &&
							(whereClauseChars[i + 2] != 'L' && whereClauseChars[i + 2] == 'l'))
					{
					}
					break;
				case '{':
					if(parseState == VALUE_STATE &&
						(i < whereClauseChars.length - 4) &&
						(whereClauseChars[i + 1] == 't') &&
						(whereClauseChars[i + 2] == 's'))
					{
						// An escape value such as {ts '...'} is taken up to its closing brace; the
						// end-of-segment block then moves the cursor onto the '}'.
						startIndex = i;
						endIndex = findIndex(whereClauseChars, i, '}');
						if(endIndex >= 0)
						{
							nextState = END_SEGMENT_STATE;
						}
						else
						{
							isError = true;
						}
					}
					else if(parseState == VALUE_STATE)
					{
						isError = true;
					}
					break;
				}

				// A letter in a new segment that was not consumed as a keyword starts a field
				// name. Letters, digits, '.', '$', '_', '#' and parentheses are accepted, so
				// "upper(x.title)" is taken as one field.
				if(isError == false &&
					Character.isLetter(whereClauseChars[i]) == true &&
					parseState == NEW_SEGMENT_STATE &&
					skipCount == 0)
				{
					// if a new segment begins, collect the field name..
					startIndex = i;
					endIndex = i;
					while(Character.isLetterOrDigit(whereClauseChars[endIndex]) == true ||
						whereClauseChars[endIndex] == '.' ||
						whereClauseChars[endIndex] == '$' ||
						whereClauseChars[endIndex] == '_' ||
						whereClauseChars[endIndex] == '#' ||
						whereClauseChars[endIndex] == '(' ||
						whereClauseChars[endIndex] == ')')
					{
						endIndex += 1;
						if(endIndex >= whereClauseChars.length)
						{
							break;
						}
					}
					// A field name that runs to the end of the text has no operator after it, and
					// parsing stops.
					if(endIndex < whereClauseChars.length)
					{
						fieldName = new String(whereClauseChars, startIndex,
							endIndex - startIndex);
						// Leaves the cursor on the last character of the name; the operator is
						// looked for from the next character on.
						skipCount = endIndex - startIndex - 1;
					}
					else
					{
						isError = true;
					}
					nextState = OPERATOR_STATE;
				}
				if(isError == false)
				{
					// A value that runs to the end of the text is closed at its last character.
					if(parseState == VALUE_STATE && i + 1 == whereClauseChars.length)
					{
						nextState = END_SEGMENT_STATE;
						endIndex = i;
					}
				}

				// when END_SEGMENT_STATE is encountered, store the value for
				// the query value segment.
				if(nextState == END_SEGMENT_STATE && endIndex >= 0)
				{
					// endIndex becomes exclusive here. For the value of "a.x = 5 and" it spans
					// from just after '=' to just before "and", giving " 5 ".
					endIndex += 1;
					if(isError == false)
					{
						fieldValue = new String(whereClauseChars, startIndex,
							endIndex - startIndex);
						// When no keyword set a skip, the cursor moves to the last character of
						// the value.
						if(skipCount == 0)
						{
							skipCount = endIndex - startIndex - 1;
						}
					}
				}
				// On an error the conditions gathered so far are returned as a partial result.
				if(isError == true)
				{
					return(parsedClauses);
				}
				endIndex = -1;

				// if an entire segment of query is parsed ...
				if(nextState == END_SEGMENT_STATE)
				{
					// A completed segment without an operator also stops parsing with what has
					// been gathered.
					if(operator == -1)
					{
						return(parsedClauses);
					}
					String[] newSet = new String[3];

					newSet[0] = fieldName;
					// The operator is stored as its decimal code, e.g. "1" for LIKE, and
					// normalizeClause parses it back.
					newSet[1] = operator + "";
					newSet[2] = fieldValue;
					currentSet.addElement(newSet);
					fieldName = null;
					operator = -1;
					fieldValue = null;
					isNegate = false;
					nextState = NEW_SEGMENT_STATE;
				}
				// A skip of -1 makes the loop's increment revisit the same character.
				if(skipCount != 0)
				{
					i += skipCount;
					skipCount = 0;
				}
			}
		}

		return(parsedClauses);
	}

	/**
	 * Searches for the index in the query where the specified character
	 * would appear, skipping quoted text and parenthesized sub-expressions.
	 * Returns -1 when an unmatched closing parenthesis is reached first.
	 *
	 * @param whereClause query to search for
	 * @param index where to start searching
	 * @param end character to search for
	 */
	public static int findIndex(char[] whereClause, int index, char end)
	{
		// Quote and parenthesis tracking starts at index, so callers start at the opening quote or
		// at a character before the opening parenthesis they want matched.
		if(index >= whereClause.length)
		{
			return(-1);
		}
		boolean isOpenQuote = false;
		int numParen = 0;
		boolean returnValueFound = false;
		int returnValue = -1;
		int maxIndex = whereClause.length - 1;
		// A whitespace target matches any whitespace character, not only a space.
		boolean isSpace = Character.isWhitespace(end);

		for(int i = index; i < whereClause.length; i++)
		{
			switch(whereClause[i])
			{
			case '\'':
				if(isOpenQuote == true)
				{
					// A doubled quote inside a literal is an escaped quote and does not close it.
					if(i < maxIndex && whereClause[i + 1] == '\'')
					{
						i++;
					}
					else
					{
						isOpenQuote = false;
					}
				}
				else
				{
					isOpenQuote = true;
				}
				break;

			case '(':
				if(isOpenQuote == true)
				{
					continue;
				}
				// When the target is '(' itself, parentheses are not counted, so the first one
				// outside quotes is returned.
				if(end != '(')
				{
					numParen++;
				}
				break;

			case ')':
				if(isOpenQuote == true)
				{
					continue;
				}

				// Going below zero means an unmatched ')' was hit before the target, and the
				// method returns -1. Example: from the 'i' of "in (1,(2))", the counter goes 1, 2,
				// 1, 0 and the final ')' at 9 is returned.
				numParen--;
				if(numParen < 0)
				{
					returnValueFound = true;
				}
				break;
			}
			if(returnValueFound == true)
			{
				return(returnValue);
			}

			// the character is found outside of quotes and parenthesis
			if(isOpenQuote == false && numParen == 0 &&
				(whereClause[i] == end ||
				(isSpace == true && Character.isWhitespace(whereClause[i]))))
			{
				// Matches are accepted only outside quotes and at parenthesis depth zero.
				returnValue = i;
				returnValueFound = true;
				return(returnValue);
			}
		}

		return(returnValue);
	}

	/**
	 * Normalizes the parsed where clause according to the table list; the
	 * normalized format of the where clause is more useful for matching query
	 * conditions. This method converts the alias to the full table name and
	 * the function names are returned as they are.
	 *
	 * @param aliasMap the alias to table map
	 * @param parsedClause the parsed where clause
	 * @return the table list followed by the normalized conditions
	 */
	public static Vector normalizeClause(Hashtable aliasMap, Vector parsedClause)
	{
		// Output entries are String[6]: {"table.col:op" key, table.col, operator name, raw value,
		// table, alias}. With alias x for doc, "x.id = 5" gives {"doc.id:equal", "doc.id",
		// "equal", " 5 ", "doc", "x"}.
		Vector normalized = new Vector();
		String fieldName, value;
		String[] parsedQuery, field, newElement;
		Object[] parsedQueryObj;
		Object query;
		Vector v;
		int operator;
		boolean found, allEqualsOrLikes, ret;
		StringBuffer buf;
		String equalStr = EQUAL + "";
		String likeStr = LIKE + "";

		for(int i = 0, size = parsedClause.size(); i < size; i++)
		{
			// Slot 0 of the top-level list is null and matches none of the branches below, so it
			// is skipped.
			query = parsedClause.elementAt(i);

			// descend into nested sets, taking the first entry of each
			while(query instanceof Vector)
			{
				// A kept parenthesized group is represented only by its first entry.
				query = ((Vector)query).elementAt(1);
			}
			if(query instanceof String[])
			{
				parsedQuery = (String[])query;

				operator = -1;
				value = null;
				try
				{
					// Entries whose operator slot is not a number are skipped by the catch.
					operator = Integer.parseInt(parsedQuery[1]);
					value = parsedQuery[2].trim().toLowerCase();
				}
				catch(Exception e)
				{
					// skip the current element and continue to parse the rest.
					continue;
				}

				// if field does not exist or if it is not comparing against
				// a significant value, discard it...
				if(parsedQuery[0] == null || !((operator != EQUAL &&
					operator != NOTEQUAL && operator != GREATER &&
					operator != LESS && operator != GE && operator != LE) ||
					value.indexOf('\'') >= 0 ||
					Character.isDigit(value.charAt(0)) == true ||
					value.charAt(0) == '-' || value.charAt(0) == '?') ||
					(value.indexOf("select") >= 0 && value.indexOf("from") > 0))
				{
					// Skips entries with no field. Comparisons (equal, notEqual, greater, less,
					// ge, le) are kept only when the value contains a quote or starts with a
					// digit, '-' or '?', so a join such as x.id = y.id is dropped. Values
					// containing both select and from are dropped for every operator.
					continue;
				}

				// for the operator LIKE the pattern part can not begin
				// with a '%' or '_' as those conditions can lead to a full index
				// scan.
				if(operator == LIKE)
				{
					// Patterns with a leading wildcard are dropped; see validateLikePattern.
					boolean validPattern = validateLikePattern(value);

					if(!validPattern)
					{
						continue;
					}
				}

				// Fields whose alias is not in the FROM list come back null and are dropped.
				field = normalizeField(aliasMap, parsedQuery[0]);
				if(field != null)
				{
					newElement = new String[6];
					if(operator == JOIN)
					{
						newElement[0] = field[2] + ":" +
							OPERATORS[operator].toLowerCase() + ":" + value;
					}
					else
					{
						newElement[0] = field[2] + ":" +
							OPERATORS[operator].toLowerCase();
					}
					newElement[1] = field[2];
					newElement[2] = OPERATORS[operator];
					newElement[3] = parsedQuery[2];
					newElement[4] = field[0];
					newElement[5] = field[1];
					// For equality and IN operators the entry is passed to
					// HintStore.checkHintWithValue before it is stored.
					if(operator == EQUAL || operator == NOTEQUAL ||
						operator == IN || operator == NOTIN)
					{
						HintStore.checkHintWithValue(newElement);
					}
					normalized.addElement(newElement);
				}
			}
			else if(query instanceof Object[])
			{
				// an OR group: usable only when every member is a single
				// condition on the same field
				parsedQueryObj = (Object[])query;
				// An OR holder becomes one entry only when every branch is exactly one condition
				// on the same field, compared case-insensitively; otherwise it contributes
				// nothing.
				found = true;
				fieldName = null;
				operator = GENERIC;
				allEqualsOrLikes = true;
				equalStr = EQUAL + "";
				likeStr = LIKE + "";
				buf = new StringBuffer(80);

				// Slot 0 of the holder is its metadata, and unused slots are null.
				for(int j = 1; j < parsedQueryObj.length; j++)
				{
					v = (Vector)(parsedQueryObj[j]);
					if(v == null)
					{
						continue;
					}
					else if(v.size() != 2 || (v.elementAt(1) instanceof String[]) == false)
					{
						found = false;
						break;
					}
					else
					{
						parsedQuery = (String[])(v.elementAt(1));
						if(parsedQuery[0] == null)
						{
							found = false;
							break;
						}
						else if(fieldName == null)
						{
							fieldName = parsedQuery[0];
						}
						else if(fieldName.equalsIgnoreCase(parsedQuery[0]) == false)
						{
							found = false;
							break;
						}

						// only checks for all equals
						if(parsedQuery[1].equals(equalStr) == true ||
							parsedQuery[1].equals(likeStr) == true)
						{
						}
						else
						{
							// Any branch other than equal or like leaves the operator GENERIC with
							// a null value.
							allEqualsOrLikes = false;
						}
						value = parsedQuery[2].trim().toLowerCase();

						// check for invalid like pattern
						if(parsedQuery[1].equals(likeStr) == true)
						{
							ret = validateLikePattern(value);
							if(!ret)
							{
								found = false;
								break;
							}
						}

						// encodes the query segment
						if(allEqualsOrLikes == true)
						{
							// Raw values are joined with commas, so "a.s = 'x' or a.s = 'y'" gives
							// "'x','y'".
							if(buf.length() > 0)
							{
								buf.append(',');
							}
							buf.append(parsedQuery[2]);
						}
					}
				}
				if(found == true)
				{
					field = normalizeField(aliasMap, fieldName);
					if(field != null)
					{
						// determine the operator and build the value to store
						value = null;
						if(allEqualsOrLikes == true)
						{
							operator = IN;
							// A holder created under "not" turns IN into NOTIN.
							if(((Boolean)(((Object[])(parsedQueryObj[0]))[1])).booleanValue() == true)
							{
								operator = NOTIN;
							}
							value = buf.toString();
						}

						// construct the entry for the list that can be stored
						newElement = new String[6];
						newElement[0] = field[2] + ":" + OPERATORS[operator].toLowerCase();
						newElement[1] = field[2];
						newElement[2] = OPERATORS[operator];
						newElement[3] = value;
						newElement[4] = field[0];
						newElement[5] = field[1];
						if(allEqualsOrLikes == true &&
							(operator == IN || operator == NOTIN))
						{
							HintStore.checkHintWithValue(newElement);
						}
						normalized.addElement(newElement);
					}
				}
			}
		}

		// now contains the set of significant and indexable things to store in
		// the hint map.
		Sort.sortVector(normalized, new EOComparator());
		// consolidateRangeQuery compares only neighbouring entries, so which bounds get paired
		// depends on the order EOComparator produced just above.
		normalized = consolidateRangeQuery(normalized);

		// insert the table list at the beginning of the normalized list
		String[] tables = (String[])(aliasMap.get(TABLE_LIST_KEY));
		// The table list is prepended only when some condition survives, so an empty result stays
		// empty and findHintsForClause returns null for it.
		if(normalized.size() > 0)
		{
			normalized.add(0, tables);
		}

		return(normalized);
	}

	/**
	 * @param patternInput pattern which need to be checked
	 * @return boolean - true if pattern is valid
	 */
	public static boolean validateLikePattern(String patternInput)
	{
		boolean validPattern = true;
		String charsForPatternCheck = null;
		// The value checked still starts with its opening quote. With the default of 3, the first
		// 4 characters are checked: "'abc%'" passes on "'abc", while "'a%'" fails.
		int minCharsForPatternIndexSearch =
			SharedObjects.getEnvironmentInt("MinCharsForPatternIndexSearch", 3);

		// only the first MinCharsForPatternIndexSearch + 1 characters are
		// checked for wildcards
		if(patternInput.length() >=
			(minCharsForPatternIndexSearch + 1))
		{
			// Only this prefix is searched; wildcards later in the pattern are allowed.
			charsForPatternCheck =
				patternInput.substring(0,
					minCharsForPatternIndexSearch + 1);
		}
		else
		{
			charsForPatternCheck = new String(patternInput);
		}

		int indexOfPercentChar = charsForPatternCheck.indexOf('%');

		if(indexOfPercentChar != -1)
		{
			validPattern = false;
		}

		if(validPattern)
		{
			int indexOfUnderScoreChar = charsForPatternCheck.indexOf('_');
			if(indexOfUnderScoreChar != -1)
			{
				validPattern = false;
			}
		}
		return(validPattern);
	}

	/**
	 * This methods updates normalized to take care of the case where the
	 * condition might be split up into range comparators.
	 */
	public static Vector consolidateRangeQuery(Vector preNorm)
	{
		// Input entries follow normalizeClause's String[6] layout: [1] is table.col, [2] is the
		// operator name, [3] is the value and [5] is the alias.
		Vector normalized = new Vector();
		String[] queryFrag, nextQuery, newQuery;
		String endValue;
		boolean canConvert;

		for(int i = 0, size = preNorm.size(); i < size; i++)
		{
			queryFrag = (String[])preNorm.elementAt(i);
			endValue = null;
			canConvert = false;
			// The last entry has no successor, so it can become a range only through the
			// date-column rule.
			if(i < size - 1)
			{
				// circumstance: query = field >= ? and next-query = field <= ?
				if(queryFrag[2].equals(OPERATORS[GREATER]) ||
					queryFrag[2].equals(OPERATORS[GE]))
				{
					nextQuery = (String[])(preNorm.elementAt(i + 1));
					// A greater or ge entry followed by a le or less entry on the same column and
					// alias becomes one range entry, with the second entry's value as the end.
					if(queryFrag[5].equalsIgnoreCase(nextQuery[5]) &&
						queryFrag[1].equalsIgnoreCase(nextQuery[1]) &&
						(nextQuery[2].equals(OPERATORS[LE]) ||
							nextQuery[2].equals(OPERATORS[LESS])))
					{
						endValue = nextQuery[3];
						canConvert = true;
					}
				}
			}

			// circumstance: query = field >= beginDate and field is a special
			// date column
			if(canConvert == false && HintStore.isSpecialDateColumn(queryFrag[1]) == true)
			{
				// A lone lower bound on a column HintStore treats as a special date column becomes
				// a range with a marker end value.
				if(queryFrag[2].equals(OPERATORS[GREATER]) ||
					queryFrag[2].equals(OPERATORS[GE]))
				{
					endValue = "#$ENDVALUE$#";
					canConvert = true;
				}
			}
			if(canConvert == true)
			{
				// get the value difference
				newQuery = normalizeRangeQuery(queryFrag, queryFrag[3], endValue);
				// When conversion yields null, neither the current entry nor a range is added, and
				// the successor is examined on the next pass.
				if(newQuery != null)
				{
					// The consumed upper-bound entry is skipped.
					i += (endValue.equals("#$ENDVALUE$#") == true) ? 0 : 1;
					normalized.addElement(newQuery);
				}
			}
			else
			{
				normalized.addElement(queryFrag);
			}
		}

		return(normalized);
	}

	/**
	 * Gets the difference of the two values and returns it.
	 * @param beginValue the beginning value
	 * @param endValue the ending value
	 * @return the difference, or NULL if not existent
	 */
	public static String getValueDiff(String beginValue, String endValue)
	{
		// Returns a decimal string; when no positive difference can be computed, it returns the
		// largest long value as text.
		if(beginValue == null || endValue == null)
		{
			return(null);
		}
		String diff = "9223372036854775807";

		try
		{
			long value1, value2;

			// tries to parse the strings as numbers
			try
			{
				value1 = Long.parseLong(beginValue);
				value2 = Long.parseLong(endValue);
				// Numbers: "10" and "25" give "15"; "25" and "10" give the default, because only a
				// positive span is recorded.
				if(value2 > value1)
				{
					diff = "" + (value2 - value1);
				}
			}
			catch(NumberFormatException e)
			{
				// must be a date, then
				Date d1 = LocaleResources.parseDate(beginValue, null);
				Date d2 = LocaleResources.parseDate(endValue, null);
				if(d1.before(d2))
				{
					diff = "" + (d2.getTime() - d1.getTime());
				}
			}
		}
		catch(Exception e1)
		{
			Report.trace("queryoptimizer", "Error getting value diff for " +
				beginValue + " and " + endValue + ".", e1);
		}

		return(diff);
	}

	/**
	 * Normalizes the range query string for the case in which the query
	 * condition is split up into conditions of different operators.
	 *
	 * @param beginValue the beginning value
	 * @param endValue the ending value
	 * @return the normalized query, or null if no range hint exists. The
	 *         operator is "range" and the value is encoded in the format
	 *         &lt;value1&gt;,&lt;value2&gt; where value1 is the beginning
	 *         value and value2 is the difference between the end value and
	 *         the begin value
	 */
	public static String[] normalizeRangeQuery(String[] query, String beginValue,
		String endValue)
	{
		String diff = null;
		String[] result = null;

		// The marker end value is not subtracted; it is kept in front of the begin value,
		// separated by '|'.
		if(endValue.equals("#$ENDVALUE$#") == true)
		{
			diff = endValue + "|" + beginValue;
		}
		else
		{
			diff = getValueDiff(beginValue, endValue);
		}
		if(diff != null)
		{
			// now generates the query
			String[] newQuery = new String[query.length];
			newQuery[0] = query[1] + ":" + OPERATORS[RANGE];
			newQuery[1] = query[1];
			newQuery[2] = OPERATORS[RANGE];
			// For column doc.n with begin "10" and end "25", this yields key "doc.n:range" and
			// value "10,15".
			newQuery[3] = query[3] + "," + diff;

			// checks for validity of the range comparator
			String[] hint = HintStore.findHintWithRange(newQuery);
			// The range entry is kept only when HintStore.findHintWithRange finds a matching hint;
			// otherwise null is returned.
			if(hint != null)
			{
				newQuery[4] = query[4];
				newQuery[5] = query[5];
				result = newQuery;
			}
		}

		return(result);
	}

	/**
	 * Normalizes the field by returning the table and alias name. The alias
	 * definition of the table is first retrieved, then the field name of the
	 * table. For example, for the table definition
	 *
	 *     story     xds
	 *     story_f   xdsTmp
	 *
	 * and the query field
	 *
	 *     xds.id
	 *
	 * we return [story, xds, story.id]
	 * @param aliasMap the alias definition of the table
	 * @param fieldName the field to be normalized
	 * @return a three element array, the first is the table name, the second is
	 *         the alias, the third is the full table name appended to the field
	 *         name.
	 */
	public static String[] normalizeField(Hashtable aliasMap, String fieldName)
	{
		// Returns {table, alias, table.field}, or null when the field cannot be tied to a FROM
		// table.
		int index = fieldName.indexOf('.');
		int aliasBeginIndex;
		String tableName, alias;
		String[] normalizedFieldName = null;

		// no alias (or function name) exists; we would have to check all
		// tables for the field.
		if(index <= 0)
		{
			// An unqualified field is tried against every table until HintStore reports a hint for
			// it. Hashtable enumeration order decides which table wins, and the table name is used
			// as the alias.
			Enumeration enumeration = aliasMap.keys();

			while(enumeration.hasMoreElements() == true)
			{
				alias = (String)enumeration.nextElement();
				if(alias.equalsIgnoreCase(TABLE_LIST_KEY) == true)
				{
					continue;
				}
				tableName = (String)aliasMap.get(alias);
				String tableColumn = tableName + "." + fieldName;
				if(HintStore.containsHint(tableName, fieldName) == true)
				{
					normalizedFieldName = new String[3];
					normalizedFieldName[2] = tableColumn;
					normalizedFieldName[1] = tableName;
					normalizedFieldName[0] = tableName;
					break;
				}
			}
		}
		else
		{
			normalizedFieldName = new String[3];

			// Handles a function around the alias. For "upper(x.title)" the alias runs from after
			// '(' at 6 up to the dot at 7, giving "x".
			aliasBeginIndex = fieldName.indexOf('(') + 1;

			// a left parenthesis after the alias does not start the alias
			if(aliasBeginIndex > index)
			{
				// A '(' after the dot belongs to the column part, so the alias starts at 0.
				aliasBeginIndex = 0;
			}

			alias = fieldName.substring(aliasBeginIndex, index);
			normalizedFieldName[1] = alias;
			// Aliases are looked up in lower case, matching getTableList's keys, while [1] keeps
			// the alias as written.
			tableName =
				(String)aliasMap.get(alias.toLowerCase());
			if(tableName != null)
			{
				// make sure that the field belongs to the table
				if(m_removeAllNoneIndexField == true &&
					HintStore.containsHint(tableName, fieldName) == false)
				{
					normalizedFieldName = null;
				}
				else
				{
					normalizedFieldName[0] = tableName;

					// returns the fully normalized function or table name
					fieldName = tableName + "." + fieldName.substring(0, aliasBeginIndex) +
						fieldName.substring(index + 1);
					// The alias is replaced by the table name and any function prefix is kept:
					// with x mapped to doc, "upper(x.title)" becomes "doc.upper(title)".
					normalizedFieldName[2] = fieldName;
				}
			}
			else
			{
				normalizedFieldName = null;
			}
		}

		return(normalizedFieldName);
	}

	/**
	 * This method calls the hint map to search for the optimal hint for the
	 * given list of normalized conditions, using the hint cache first.
	 *
	 * @param clauses list of normalized conditions, as returned by
	 *        {@link #normalizeClause(Hashtable, Vector) normalizeClause}
	 * @return the hint for the combination of query conditions
	 */
	public static Vector findHintsForClause(Vector clauses)
	{
		// Expects normalizeClause output, with the alias array first.
		if(clauses == null || clauses.size() == 0)
		{
			return(null);
		}

		String key = composeCacheKey(clauses);
		Vector hints = QueryHintCache.checkCache(key);

		// Only non-null results are cached, so a combination without hints goes to HintStore on
		// every call.
		if(hints == null)
		{
			hints = HintStore.findHintsForClause(clauses);
			hints = m_formattor.chooseHints(hints);
			if(hints != null)
			{
				QueryHintCache.updateCache(key, hints);
			}
		}

		return(hints);
	}

	/**
	 * Composes the key to search for the hint store cache. This method
	 * returns
	 *
	 *     TABLE-1|TABLE-2|...|CONDITION-1:ALIAS-1|CONDITION-2:ALIAS-2|...
	 *
	 * where CONDITION is the field:operator key of a normalized condition and
	 * ALIAS is the alias of its table, both in lower case.
	 *
	 * @param clauses the table list followed by the normalized conditions
	 */
	public static String composeCacheKey(Vector clauses)
	{
		// Example: aliases ["x", "y"] and one entry with key "doc.id:equal" and alias "x" give
		// "x|y|doc.id:equal:x". Returns null for an empty list.
		String key = null;

		if(clauses.isEmpty() == false)
		{
			StringBuffer buf = new StringBuffer(400); 
			String[] tables = (String[])(clauses.elementAt(0));
			int size = tables.length;
			boolean isBegin = true;

			for(int i = 0; i < size; i++)
			{
				if(isBegin == true)
				{
					isBegin = false;
				}
				else
				{
					buf.append('|');
				}
				buf.append(tables[i]);
			}
			size = clauses.size();
			String[] clause;

			for(int i = 1; i < size; i += 1)
			{
				clause = (String[])(clauses.elementAt(i));
				buf.append('|');
				// Case is folded on the condition key and the alias, but table aliases from slot 0
				// keep their case.
				buf.append(clause[0].toLowerCase());
				buf.append(':');
				buf.append(clause[5].toLowerCase()); 
			}
			key = buf.toString();
		}
		Report.trace("queryoptimizer", "Generated cache key: " + key, null);

		return(key);
	}

	/**
	 * Interprets IDC style Hints and returns the hints chosen by the
	 * formattor.
	 *
	 * @param hintList hints to parse
	 * @return standard query hint list
	 */
	public static Vector parseIdcHints(Vector hintList)
	{
		// Marker text goes through HintStore first, then the formattor picks from the parsed
		// hints, as with generated hints.
		Vector hints = HintStore.parseIdcHints(hintList);
		hints = m_formattor.chooseHints(hints);

		return(hints);
	}

	/**
	 * Gets the alias/table - key/value pair.
	 *
	 * @param tables list of tables
	 * @return The hashmap will contain the pair KEY (lower case alias) =>
	 *         VALUE (table). Furthermore, the list of all the aliases is
	 *         stored in the hashmap using the TABLE_LIST_KEY reserved keyword
	 *         [_Query_Optimizer_Table_Key].
	 */
	public static Hashtable getTableList(String tables)
	{
		Vector tableList, tableVect = StringUtils.parseArray(tables, ',', ',');
		// The entries are further split only when the list contains '=' or a whitespace-bounded
		// join keyword.
		if(tables.indexOf("=") > 0 || findIndexForChars(tables.toLowerCase().toCharArray(),
			0, new char[] {' ', 'j', 'o' ,'i', 'n', ' '}) > 0)
		{
			// join conditions 'ON' and 'USING'
			char[][] onChars = {{' ', 'o', 'n', ' '}, {' ', 'u', 's', 'i', 'n', 'g', ' '}};

			// join keywords
			char[][] joinChars = {{' ', 'j', 'o', 'i', 'n', ' '},
				{' ', 'l', 'e', 'f', 't', ' '}, {' ', 'r', 'i', 'g', 'h', 't', ' '},
				{' ', 'f', 'u', 'l', 'l', ' '}, {' ', 'i', 'n', 'n', 'e', 'r', ' '}};
			tableList = tableVect;
			tableVect = new Vector();
			tables = tables.trim();
			int size = tableList.size();
			String table, tmpTable;
			char[] tableChars;
			int beginIndex, endIndex, joinIndex;

			// split each entry into the tables joined in it, dropping the
			// join keywords and the join conditions
			for(int i = 0; i < size; i++)
			{
				// Example: "doc d join meta m on d.id = m.id" first yields "doc d", which ends at
				// the earliest join keyword among join, left, right, full and inner.
				table = ((String)(tableList.elementAt(i))).trim();
				tableChars = table.toLowerCase().toCharArray();
				beginIndex = 0;
				endIndex = getEndIndex(tableChars, joinChars, beginIndex);
				joinIndex = -1;
				do
				{
					// After each " join " the next table runs up to the next on or using keyword,
					// or to the end of the entry. In the example that is " meta m", which is
					// trimmed later.
					if(joinIndex > 0)
					{
						beginIndex = joinIndex + joinChars.length;

						// the table ends at the next 'ON' or 'USING'
						endIndex = getEndIndex(tableChars, onChars, joinIndex);
						if(endIndex < 0)
						{
							endIndex = table.length();
						}
					}

					// get the table without the ON and USING
					tmpTable = table.substring(beginIndex, endIndex);
					// The loop stops when no further " join " follows the previous table.
					tableVect.addElement(tmpTable);
				}
				while((joinIndex = findIndexForChars(tableChars, endIndex - 1, joinChars[0])) > 0);
			}
		}
		Hashtable tableHash = new Hashtable();
		int spaceIndex;
		int size = tableVect.size();
		String alias;
		String table;
		String[] aliasList = new String[size];

		for(int i = 0; i < size; i++)
		{
			// An entry is split at its first whitespace outside quotes and parentheses: "doc d"
			// maps alias "d" to "doc". An entry without an alias, such as "meta", maps to itself.
			table = ((String)(tableVect.elementAt(i))).trim();
			spaceIndex = findIndex(table.toCharArray(), 0, ' ');
			alias = table;
			if(spaceIndex > 0)
			{
				alias = table.substring(spaceIndex).trim();
				table = table.substring(0, spaceIndex);
			}
			// The alias list keeps FROM order and original case, and it is what composeCacheKey
			// places first in the cache key.
			aliasList[i] = alias;
			// A repeated alias overwrites the earlier table in the map, but both copies stay in
			// the alias list.
			tableHash.put(alias.toLowerCase(), table);
		}

		// retains the list of tables
		tableHash.put(TABLE_LIST_KEY, aliasList);

		return(tableHash);
	}

	/**
	 * Returns the end index of the table.
	 */
	protected static int getEndIndex(char[] tableChars, char[][] searchChars, int beginIndex)
	{
		// Returns the earliest start of any of the sequences at or after beginIndex, or the full
		// length when none occurs.
		int endIndex = tableChars.length;
		int tmpInt;

		for(int i = 0; i < searchChars.length; i++)
		{
			tmpInt = findIndexForChars(tableChars, beginIndex, searchChars[i]);
			if(tmpInt >= 0 && tmpInt < endIndex)
			{
				endIndex = tmpInt;
			}
		}

		return(endIndex);
	}

	/**
	 * Adds a list of hints to the given query and return the new query.
	 *
	 * @param query the given query
	 * @param hints list of hints
	 * @return the final query
	 */
	public static String addHint(String query, Vector hints)
	{
		// When no formatted hint is available, the query is returned untrimmed and unchanged.
		StringBuffer hintBuf = formatHint(hints);

		if(hintBuf != null)
		{
			// Statements other than select, update, insert and delete are returned trimmed but
			// without a hint.
			query = query.trim();
			String tmpQuery = query.toLowerCase();
			StringBuffer buf = new StringBuffer(query.length() + 100);

			// add the hint right after SELECT, UPDATE, INSERT or DELETE...
			if(tmpQuery.startsWith("select") || tmpQuery.startsWith("update") ||
				tmpQuery.startsWith("insert") || tmpQuery.startsWith("delete"))
			{
				// The hint text goes between the six-letter verb and the rest: "select a from t"
				// becomes "select" + hint + " a from t".
				buf.append(query.substring(0, 6));
				buf.append(hintBuf);
				buf.append(query.substring(6));
				query = buf.toString();
			}
		}

		return(query);
	}

	/**
	 * Formats the hint in oracle syntax.
	 *
	 * @param hints the optimal hints
	 * @return the formatted hint
	 */
	public static StringBuffer formatHint(Vector hints)
	{
		// Only this method re-creates a missing formattor, using
		// cydemex.shared.QueryHintFormattor as the default class instead of the static
		// initializer's default.
		if(m_formattor == null)
		{
			try
			{
				m_formattor = (QueryHintFormattor)ComponentClassFactory.
					createClassInstance("QueryHintFormattor", "cydemex.shared.QueryHintFormattor", "!csUnableToFindFormattor");
			}
			catch(ServiceException e)
			{
				Report.trace("queryoptimizer", "Unable to format hint", e);
				return(null);
			}
		}

		return(m_formattor.formatHint(hints));
	}

	/**
	 * Checks whether the query contains query oracle hint.
	 *
	 * @param query the query to check
	 * @return whether the query contains hint
	 */
	public static boolean containsHint(String query)
	{
		// True when either kind of hint is present; null text yields false.
		return(containsNativeHint(query) || containsIdcHint(query));
	}

	/**
	 * Checks whether the query contains standard query oracle hint.
	 *
	 * @param query the query to check
	 * @return whether the query contains hint
	 */
	public static boolean containsNativeHint(String query)
	{
		if(query == null)
		{
			return(false);
		}

		return(m_formattor.hasNativeHint(query));
	}

	/**
	 * Checks whether the query contains IDC hints.
	 *
	 * @param query the query to check
	 * @return whether the query contains hint
	 */
	public static boolean containsIdcHint(String query)
	{
		if(query == null)
		{
			return(false);
		}
		// Unlike findIdcHintIndexes, which uses plain indexOf, this search goes through
		// findIndexForChars and so ignores begin markers inside quoted text or parentheses.
		int index = findIndexForChars(query.toCharArray(), 0, new char[] {'/', '*', '$'});

		return(index >= 0);
	}

	/**
	 * This method returns the version of this module.
	 */
	public static Object
	idcVersionInfo(Object arg)
	{
		// Returns a fixed string; arg is not used.
		return "releaseInfo=dev,releaseRevision=" + "$" + "Rev: 120925 $";
	}
}
