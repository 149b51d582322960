/*
 * Registers ten script functions and evaluates them by the id in column 0 of each definition row.
 * Most of them work on a field format string, a small pattern language: letter classes N (digit),
 * U (upper), L (lower), A (letter or digit), B (letter) and ? (any character), quoted literals,
 * bracketed optional parts, starred repeats, and a format wrapped in braces that is already a
 * regex. convertFieldFormatToRegEx swaps literals, optional parts and repeats for one-digit
 * placeholders, then convertStringToRegEx turns the result into an anchored regex, recursing into
 * the swapped-out parts. findFirstSymbolInFormat finds separator characters outside quotes and
 * brackets, and the split-count and symbol-list functions call it repeatedly on the shrinking
 * remainder. The remaining functions copy shared tables and per-field format and caption values
 * into the request binder.
 */
package evvotia;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * Script functions for field formats: converting a field format into a
 * regular expression, locating separator symbols, and loading format and
 * caption data into the binder.
 */
public class PcmScriptExtensions extends ScriptExtensionsAdaptor
{
	public PcmScriptExtensions()
	{
	    // No script variables are declared, only the functions listed below.
	    m_variableTable           = new String[] {};
	    m_variableDefinitionTable = new int[][] {};
		m_functionTable           = new String[] {
			"loadFieldFormatValueForResultSet",
			"findSeparationSymbol",
			"convertFieldFormatToRegEx",
			"loadFormatDefinitionResultSet",
			"fftLoadMetaOptionList",
			"getNumberOfSplitFields",
			"getSymbolsInTheFormat",
			"getFieldMaxLength",
			"fftGetCaptionForField",
			"setExternalItemPhysicalDisplay"
		};

		// Column 0 is the case label in evaluateFunction's switch, so ids must stay aligned with
		// the names above. Column 1 must equal the number of script arguments. An argument type of
		// 0 means it is read as a display string, 1 means it is read as a long, and -1 means it is
		// not read. Column 4 is passed unchanged to computeReturnObject.
		m_functionDefinitionTable = new int [] []
		{
			// id, number of args, arg1 type, arg2 type, return type
			{0, 1,  0, -1, -1},  // loadFieldFormatValueForResultSet
			{1, 1,  0,  0,  2},  // findSeparationSymbol
			{2, 1,  0,  0,  0},  // convertFieldFormatToRegEx
			{3, 1,  0, -1, -1},  // loadFormatDefinitionResultSet
			{4, 1,  0, -1, -1},  // fftLoadMetaOptionList
			{5, 1,  0, -1,  2},  // getNumberOfSplitFields
			{6, 1,  0, -1,  0},  // getSymbolsInTheFormat
			{7, 1,  0, -1,  2},  // getFieldMaxLength
			{8, 1,  0, -1,  0},  // fftGetCaptionForField
			{9, 0, -1, -1, -1},  // setExternalItemPhysicalDisplay
		};
	}

	/**
	 * Checks the argument count, requires a Service context and cached UserData, converts up to
	 * two arguments, then runs the case for the function id. It returns false for an unknown id
	 * and for some lookup failures in case 0; otherwise the computed result is written into the
	 * last slot of args and it returns true.
	 */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
		throws ServiceException
	{
	    int[] functionType = (int[])info.m_entry;
	    String function = info.m_key;

	    // args has one more slot than the script passed; that last slot receives the return value
	    // at the end.
	    int nargs = args.length - 1;
	    int allowedParams = functionType[1];
	    if ((allowedParams >= 0) && (allowedParams != nargs))
	    {
	        String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + allowedParams);
	        throw new IllegalArgumentException(msg);
	    }

	    String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
	    Service service = ScriptExtensionUtils.getService(context, msg);
	    DataBinder binder = service.getBinder();

	    UserData userData = (UserData)context.getCachedObject("UserData");
	    // Only ids 13 and 14 are exempt, so every function registered here (ids 0 to 9) needs a
	    // cached UserData.
	    if (((userData == null) && (functionType[0] != 13)) && (functionType[0] != 14))
	    {
	        msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, function);
	        throw new ServiceException(msg);
	    }

	    String stringArg1 = null;
	    String stringArg2 = null;
	    long longArg1 = 0L;
	    long longArg2 = 0L;
	    if (nargs > 0)
	    {
	        if (functionType[2] == 0)
	        {
	            stringArg1 = ScriptUtils.getDisplayString(args[0],context);
	        }
	        else if (functionType[2] == 1)
	        {
	            longArg1 = ScriptUtils.getLongVal(args[0],context);
	        }
	    }
	    if (nargs > 1)
	    {
	        if (functionType[3] == 0)
	        {
	            stringArg2 = ScriptUtils.getDisplayString(args[1],context);
	        }
	        else if (functionType[3] == 1)
	        {
	            longArg2 = ScriptUtils.getLongVal(args[1],context);
	        }
	    }

	    boolean boolResult = false;
	    int intResult = 0;
	    double doubleResult = 0.0;
	    Object objectResult = null;

	    switch (functionType[0])
	    {
	    case 0:
	    	// When this environment flag is true, case 0 loads nothing and still returns true with
	    	// an empty result.
	    	boolean isDisableClientSideValidation = SharedObjects.getEnvValueAsBoolean("fftDisableClientSideValidation", false);
	    	if(isDisableClientSideValidation)
	    		break;
	    	String formNameList = stringArg1;
			if (formNameList == null || formNameList.length() == 0) {

				try {
					// An explicit argument takes precedence; otherwise the form list comes from
					// the binder, and a failed lookup makes the function return false.
					formNameList = binder.get("fftMetaDefinitionFormName");
				} catch (Exception e) {
					return false;
				}
			}

			// The list is comma separated, with '^' passed to parseArray as the escape character.
			Vector formNameVec = StringUtils.parseArray(formNameList, ',', '^');
			String formName = null;
			String[] columnName = new String[]{"dFFTFieldName", "dFFTFormat", "dFFTSaveSymbol", "dFFTFormatOnUpdate","dFFTFormatOnQuery","dFFTError"};
			DataResultSet fftMetaDefintionResultSet = new DataResultSet(columnName);
			for (int i = 0; i < formNameVec.size(); i++) {
				formName = (String) formNameVec.elementAt(i);
				if (formName != null && formName.length() != 0) {
					ResultSet rset = SharedObjects.getTable("fieldFormat" + formName);
					if (rset == null) {
						try {
							// A form whose table is not shared yet gets one load of
							// fieldFormatMeta.hda and a second lookup; forms still missing after
							// that are skipped.
							PcmCommonHandler.getFieldFormatDataResultSetFromFile("fieldFormatMeta.hda");
						} catch (DataException e) {
							return false;
						}
						rset = SharedObjects.getTable("fieldFormat" + formName);
					}

					if (rset != null) {
						// Rows are read from a local DataResultSet filled by copy, not from the
						// shared table directly.
						DataResultSet drset = new DataResultSet();
						drset.copy(rset);
						drset.first();
						while (drset.isRowPresent()) {
							Vector fieldFormatRow = new Vector();
							String fieldName = ResultSetUtils.getValue(drset, "dFFTFieldName");
							String formatStr = ResultSetUtils.getValue(drset, "dFFTFormat");
							String saveSymbol = ResultSetUtils.getValue(drset, "dFFTSaveSymbol");
							String formatOnUpdate = ResultSetUtils.getValue(drset, "dFFTFormatOnUpdate");
							String formatOnQuery = ResultSetUtils.getValue(drset, "dFFTFormatOnQuery");
							String errorStr = ResultSetUtils.getValue(drset, "dFFTError");

							fieldFormatRow.add(fieldName);
							fieldFormatRow.add(formatStr);
							fieldFormatRow.add(saveSymbol);
							fieldFormatRow.add(formatOnUpdate);
							fieldFormatRow.add(formatOnQuery);
							fieldFormatRow.add(errorStr);

							// Each value is published under "form:field:suffix"; for form Box and
							// field xLoc the format goes to "Box:xLoc:formatValue". The
							// format-on-query column is stored under the suffix
							// formatSplitFieldOnQuery.
							binder.putLocal(formName + ":" + fieldName
									+ ":formatValue", formatStr);
							binder.putLocal(formName + ":" + fieldName
									+ ":saveSymbol", saveSymbol);
							binder.putLocal(formName + ":" + fieldName
									+ ":formatOnUpdate", formatOnUpdate);
							binder.putLocal(formName + ":" + fieldName
									+ ":formatSplitFieldOnQuery", formatOnQuery);
							binder.putLocal(formName + ":" + fieldName
									+ ":errorValue", errorStr);
							fftMetaDefintionResultSet.addRow(fieldFormatRow);
							drset.next();
						}
					}
				}
			}
			// Rows from all listed forms are gathered into one result set, in the same column
			// order as columnName.
			binder.addResultSet("fftMetaDefinitionResultSet", fftMetaDefintionResultSet);
			break;
	    case 1:
	    	// findSeparationSymbol returns the separator position, -1 when there is none, -2 for a
	    	// brace-wrapped regex and -3 when a '*' appears after position 0.
	    	intResult =  findFirstSymbolInFormat(stringArg1);
	    	break;
	    case 2:
	    	objectResult = convertFieldFormatToRegEx(stringArg1);
	    	break;
	    case 3:
	        // When the table is missing, this is traced and the result stays null; when it is
	        // found, the result is an empty string.
	        ResultSet rset = SharedObjects.getTable(stringArg1);
	        if (rset == null)
		    {
		        SystemUtils.trace(null, stringArg1 +" table is not available.");
		        break;
		    }
		    binder.addResultSet(stringArg1, rset);
		    objectResult = "";
	        break;
	    case 4:
	        // Like case 3, but a missing table is skipped silently and no result value is set.
	        rset = SharedObjects.getTable(stringArg1);
	        if (rset != null)
	        {
	            binder.addResultSet(stringArg1, rset);
	        }
	        break;
	    case 5:
	    	intResult =  getNumberOfSplitFields(stringArg1);
	    	break;
	    case 6:
	    	objectResult =  getSymbolsInTheFormat(stringArg1);
	    	break;
	    case 7://getFieldMaxLength
	    	String fieldFormat = stringArg1;
  		    int indexOfQuote = 0;
  		    int startOfQuote = 0;
  		    int endOfQuote = 0;
  		    // Counts the characters a value may hold, starting from the format length. Each quoted
  		    // literal loses its two quote marks, so "-"NNN gives 4. Each triple quote counts as
  		    // one character, so NN"""NN gives 5. Each pair of square brackets loses 2, so NN[-NN]
  		    // gives 5.
  		    int maxFieldLength = fieldFormat.length();

   		    while (indexOfQuote >= 0 && indexOfQuote < stringArg1.length())
  		    {
   		    	// The triple-quote search runs before the plain-quote search, so an escaped quote
   		    	// is never read as the start of a literal.
   		    	int singleQuote = fieldFormat.indexOf("\"\"\"", indexOfQuote);
   		    	indexOfQuote = fieldFormat.indexOf("\"", indexOfQuote);
   		    	String beforeQuote = null;
 		        String afterQuote = null;
 		        if(singleQuote >= 0 && singleQuote == indexOfQuote)
 		        {
 		        	maxFieldLength -= 2;
 		        	indexOfQuote = indexOfQuote + 3;
 		        	continue;
 		        }
 		        else
		        	if(indexOfQuote >= 0)
		        	{
		        		// The quote marks are cut out of fieldFormat; the search offset moves back
		        		// by the two removed marks.
		        		startOfQuote = indexOfQuote;
		                indexOfQuote = indexOfQuote + 1;
		                indexOfQuote = fieldFormat.indexOf("\"", indexOfQuote);
		                endOfQuote = indexOfQuote;
		                indexOfQuote = endOfQuote - 1;
		                beforeQuote = fieldFormat.substring(0, startOfQuote);
		                afterQuote = fieldFormat.substring(endOfQuote+1, fieldFormat.length());
		                fieldFormat = beforeQuote + afterQuote;
		                maxFieldLength -= 2;
		        	}
  		    }

  		    int indexOfSquareBracket = 0;

            // Each pair of square brackets does not count toward the length
            while (indexOfSquareBracket >= 0 && indexOfSquareBracket < stringArg1.length())
            {
                // For NN[-NN], '[' is found at 2 and ']' at 6, so the length drops from 7 to 5.
                indexOfSquareBracket = fieldFormat.indexOf("[", indexOfSquareBracket);
                if(indexOfSquareBracket >= 0)
                {
                	maxFieldLength -= 1;
                	indexOfSquareBracket = indexOfSquareBracket + 1;
	                indexOfSquareBracket = fieldFormat.indexOf("]", indexOfSquareBracket);
	                maxFieldLength -= 1;
	                indexOfSquareBracket = indexOfSquareBracket + 1;
                }
            }
	    	intResult =  maxFieldLength;
	    	break;
	    case 8:
			try {
				// Any failure while resolving the caption falls back to the field name itself.
				objectResult = fftGetCaptionForField(stringArg1, binder, context);
			} catch (Exception e) {
				objectResult = stringArg1;
			}
	    	break;
		case 9:
			try {
				Workspace ws = service.getWorkspace();
				// The handler works directly on the request binder; this function always returns
				// false, and failures are rethrown wrapped in ServiceException.
				EvvoTiaHandler.setExternalItemPhysicalDisplay(null, binder, ws, service);
				boolResult = false;
			} catch (Exception e) {
				throw new ServiceException(e);
			}
			break;
	    default:
	    	return false;
	    }

	    // The scalar and object results are combined according to the return-type column of the
	    // definition row.
	    args[nargs] = ScriptExtensionUtils.computeReturnObject(functionType[4], boolResult, intResult, doubleResult, objectResult);
	    return true;
	}

	/**
	 * Outside a Service, an entry whose type column is 1 evaluates to false or "", and any other
	 * type throws. Inside a Service, the results are never assigned, so string-typed entries give
	 * null (false when conditional) and others give "0" (false when conditional).
	 */
	public boolean evaluateValue(ScriptInfo info, boolean[] booleanValues, String[] stringValues, ExecutionContext context, boolean isConditional)
		throws ServiceException
	{
	    int[] variableType = (int[])info.m_entry;
	    String key = info.m_key;

	    if (!(context instanceof Service))
	    {
	        if (variableType[1] == 1)
	        {
	            booleanValues[0] = false;
	            stringValues[0] = "";
	            return true;
	        }
	        throw new ServiceException("Script variable " + key + " must have be evaluated in context of a Service object.");
	    }

	    UserData userData = (UserData)context.getCachedObject("UserData");
	    if (userData == null)
	    {
	        throw new ServiceException("Script variable " + key + " must have user data context.");
	    }

	    boolean boolResult = false;
	    String stringResult = null;


	    // Type 0 is treated as a string value; any other type is treated as a boolean.
	    if (variableType[1] == 0)
	    {
	        if (isConditional)
	        {
	            booleanValues[0] = ((stringResult != null) && (stringResult.length() > 0));
	        }
	        else
	        {
	           stringValues[0] = stringResult;
	        }
	    }
	    else
	    {
	        if (isConditional)
	        {
	            booleanValues[0] = boolResult;
	        }
	        else
	        {
	           stringValues[0] = (boolResult)?"1":"0";
	        }
	    }
	    return true;
	}

	/**
	 * quoteVec and squareBracketVec hold positions as decimal strings in start/end pairs, so each
	 * loop reads two entries per pass. A position inside any pair, ends included, is not a
	 * separator; this makes the quote and bracket characters themselves non-separators too.
	 */
	public static boolean isSeparator(int index, Vector quoteVec, Vector squareBracketVec)
	{
		for(int i=0;i<quoteVec.size();i++)
		{
			int startOfQuote = NumberUtils.parseInteger((String)quoteVec.elementAt(i), 0);
			i=i+1;
			int endOfQuote = NumberUtils.parseInteger((String)quoteVec.elementAt(i) , 0);
			if(index>=startOfQuote && index<=endOfQuote )
				return false;
		}

		for(int i=0;i<squareBracketVec.size();i++)
		{
			int startOfBracket = NumberUtils.parseInteger((String)squareBracketVec.elementAt(i), 0);
			i=i+1;
			int endOfBracket = NumberUtils.parseInteger((String)squareBracketVec.elementAt(i) , 0);
			if(index>=startOfBracket && index<=endOfBracket )
				return false;
		}
		return true;
	}

	/**
	 * Unlike isSeparator, the bounds here are strict: only a position strictly between a pair of
	 * quote marks counts as literal.
	 */
	public static boolean isLiteral(int indexOfSquareBracket, Vector quoteVec)
	{
			for(int i=0;i<quoteVec.size();i++)
			{
				int startOfQuote = NumberUtils.parseInteger((String)quoteVec.elementAt(i), 0);
				i=i+1;
				int endOfQuote = NumberUtils.parseInteger((String)quoteVec.elementAt(i), 0);
				if(indexOfSquareBracket>startOfQuote && indexOfSquareBracket<endOfQuote )
					return true;
			}
			return false;
	}

	/**
	 * Braces around the whole format mean it is already a regex, so only the braces are removed.
	 * Otherwise three passes replace quoted literals with Qn, bracketed optional parts with On,
	 * and starred repeats with Mn. The stored texts are kept in vectors indexed by n and passed to
	 * convertStringToRegEx.
	 */
	public static String convertFieldFormatToRegEx(String fieldFormat) throws ServiceException
	{
        String formatInRegEx = null;
		if(fieldFormat.indexOf("{") == 0 && fieldFormat.endsWith("}"))
		{
			formatInRegEx = fieldFormat.substring(1, fieldFormat.length()-1);
			return formatInRegEx;
		}
		Vector literalVec = new Vector();
		Vector bracketVec = new Vector();
		Vector squareBracketVec = new Vector();

		int indexOfQuote = 0;
		int startOfQuote = 0;
		int endOfQuote = 0;
		int numberOfLiterals = 0;
		int startOfSquareBracket = 0;
		int endOfSquareBracket = 0;
		int startOfBracket = 0;
		int endOfBracket = 0;

		while (indexOfQuote >= 0 && indexOfQuote < fieldFormat.length())
		{
			// A triple quote becomes a placeholder whose literal is a single quote character. The
			// scan then restarts at 0 because the string has changed.
			int singleQuote = fieldFormat.indexOf("\"\"\"", indexOfQuote);
			indexOfQuote = fieldFormat.indexOf("\"", indexOfQuote);
			String beforeQuote = null;
	        String afterQuote = null;
	        if(singleQuote >= 0)
	        {
	        	beforeQuote = fieldFormat.substring(0,singleQuote);
	        	afterQuote = fieldFormat.substring(singleQuote+3, fieldFormat.length());
	        	fieldFormat = beforeQuote + "Q" + numberOfLiterals + afterQuote;
	        	numberOfLiterals = numberOfLiterals + 1;
	        	indexOfQuote = 0;
	        	String literal = "\"";
	        	literalVec.add(literal);
	        	continue;
	        }
	        else
	        	if(indexOfQuote >= 0 && singleQuote < 0)
	        	{
	        		// For NNN"-"NN, the text between the quotes ("-") is stored and the format
	        		// becomes NNNQ0NN. The literal is later escaped and inserted into the regex.
	        		startOfQuote = indexOfQuote;
	                indexOfQuote = indexOfQuote + 1;
	                indexOfQuote = fieldFormat.indexOf("\"", indexOfQuote);
	                endOfQuote = indexOfQuote;
	                indexOfQuote = indexOfQuote + 1;
	                String literal = fieldFormat.substring(startOfQuote+1, endOfQuote);
	                beforeQuote = fieldFormat.substring(0, startOfQuote);
	                afterQuote = fieldFormat.substring(endOfQuote+1, fieldFormat.length());
	                fieldFormat = beforeQuote + "Q" + numberOfLiterals + afterQuote;
	                numberOfLiterals = numberOfLiterals + 1;
	                literalVec.add(literal);
	                indexOfQuote = 0;
	        	}
		}

		int indexOfSquareBracket = 0;
        int numberOfSquareBrackets = 0;

        // Runs after the quote pass, so an optional part may itself contain Qn placeholders, which
        // resolve against the same literalVec.
        while (indexOfSquareBracket >= 0 && indexOfSquareBracket < fieldFormat.length())
        {
            indexOfSquareBracket = fieldFormat.indexOf("[", indexOfSquareBracket);
            if(indexOfSquareBracket >= 0)
            {
	            startOfSquareBracket = indexOfSquareBracket;
	            String beforeSquareBracket = fieldFormat.substring(0, startOfSquareBracket);
	            indexOfSquareBracket = indexOfSquareBracket + 1;
	            indexOfSquareBracket = fieldFormat.indexOf("]", indexOfSquareBracket);
	            endOfSquareBracket = indexOfSquareBracket;
	            indexOfSquareBracket = indexOfSquareBracket + 1;
	            String afterSquareBracket = fieldFormat.substring(endOfSquareBracket+1, fieldFormat.length());
	            String optional = fieldFormat.substring(startOfSquareBracket+1, endOfSquareBracket);
	            squareBracketVec.add(optional);
	            fieldFormat = beforeSquareBracket + "O" + numberOfSquareBrackets + afterSquareBracket;
	            numberOfSquareBrackets = numberOfSquareBrackets + 1;
	            indexOfSquareBracket = 0;
            }
        }

        int indexOfBracket = 0;
        int numberOfBrackets = 0;
        // The repeat pass runs only when a '*' exists. For "(NA)*" the bracket text is stored and
        // the ")*" is skipped by the +2 at 481, so N(NA)* becomes NM0.
        int indexOfStar = fieldFormat.indexOf("*", indexOfBracket);
        if(indexOfStar >= 0) {
        	while (indexOfBracket >= 0 && indexOfBracket < fieldFormat.length())
            {
                indexOfBracket = fieldFormat.indexOf("(", indexOfBracket);
                indexOfStar = fieldFormat.indexOf("*", indexOfBracket);
                if(indexOfBracket >= 0) {
                	 startOfBracket = indexOfBracket;
                     String beforeBracket = fieldFormat.substring(0, startOfBracket);
                     indexOfBracket = indexOfBracket + 1;
                     indexOfBracket = fieldFormat.indexOf(")", indexOfBracket);
                     endOfBracket = indexOfBracket;
                     indexOfBracket = indexOfBracket + 1;
                     String afterBracket = fieldFormat.substring(endOfBracket+2, fieldFormat.length());
                     String starStr = fieldFormat.substring(startOfBracket+1, endOfBracket);
                     bracketVec.add(starStr);
                     fieldFormat = beforeBracket + "M" + numberOfBrackets + afterBracket;
                     numberOfBrackets = numberOfBrackets + 1;
                     indexOfBracket = 0;
                }
                else
                	if(indexOfStar>0) {
                		String beforeStar = fieldFormat.substring(0, indexOfStar-1);
	                    String afterStar = fieldFormat.substring(indexOfStar + 1, fieldFormat.length());
	                    String starStr = fieldFormat.substring(indexOfStar-1, indexOfStar);
	                    bracketVec.add(starStr);
	                    fieldFormat = beforeStar + "M" + numberOfBrackets + afterStar;
	                    break;
                	}
            }
        }
		// For N(NA)* this yields ^[0-9]{1}([0-9]{1}[a-zA-Z0-9]{1})*$.
		return convertStringToRegEx(fieldFormat, literalVec, squareBracketVec, bracketVec);
	}



	/**
	 * Builds the regex left to right. Consecutive characters of the same class are merged into one
	 * class with a {count} quantifier, tracked by previousChar and counter. A run is closed when a
	 * different class or a placeholder appears, and at the end. For NNNQ0NN with literal "-" the
	 * result is ^[0-9]{3}(-)[0-9]{2}$.
	 */
	protected static String convertStringToRegEx(String fieldFormat, Vector literalVec, Vector squareBracketVec, Vector bracketVec) throws ServiceException
	{
		String regEx = "^";
		String regExEnd = "$";
		int counter = 0;
		String regExEquivalent = null;
		String previousChar = null;

		for( int i=0;i<fieldFormat.length();i++) {
			char character = fieldFormat.charAt(i);
			String tempString = fieldFormat.substring(i, i+1);
			// Characters outside letters, digits, '*' and '?' add nothing to the regex, so an
			// unquoted separator vanishes: NNN-NN gives ^[0-9]{5}$. Letters and digits with no
			// case below throw ServiceException.
			if ( tempString.matches("[a-zA-Z0-9*?]") ) {
				switch ( character ) {
				// '?' becomes a single unquantified '.', after closing any open run.
				case '?':
					regExEquivalent = ".";
					if(previousChar != null)  {
						previousChar = null;
						regEx = regEx + "{" + counter + "}";
						regEx = regEx + regExEquivalent;
						counter = 0;
					} else {
						previousChar = null;
						regEx = regEx + regExEquivalent;
						counter = 0;
					}
					break;
				// The class letters U, N, L, A and B all follow the same pattern: a repeat
				// increments counter, and a change closes the previous run and starts a new one
				// with counter 1.
				case 'U':
				case 'u':
					regExEquivalent = "[A-Z]";
					if(previousChar != null) {
						if(previousChar.equals("u")) {
							counter++;
						} else {
							previousChar = "u";
							regEx = regEx + "{" + counter + "}";
							regEx = regEx + regExEquivalent;
							counter = 1;
						}
					} else
					{
						previousChar = "u";
						regEx = regEx + regExEquivalent;
						counter = 1;
					}
					break;

				case 'N':
				case 'n':
					regExEquivalent = "[0-9]";
					if(previousChar != null) {
						if(previousChar.equals("n")) {
							counter++;
						} else {
							previousChar = "n";
							regEx = regEx + "{" + counter + "}";
							regEx = regEx + regExEquivalent;
							counter = 1;
						}
					} else
					{
						previousChar = "n";
						regEx = regEx + regExEquivalent;
						counter = 1;
					}
					break;

				case 'L':
				case 'l':
					regExEquivalent = "[a-z]";
					if(previousChar != null) {
						if(previousChar.equals("l")) {
							counter++;
						} else {
							previousChar = "l";
							regEx = regEx + "{" + counter + "}";
							regEx = regEx + regExEquivalent;
							counter = 1;
						}
					} else
					{
						previousChar = "l";
						regEx = regEx + regExEquivalent;
						counter = 1;
					}
					break;

				case 'A':
				case 'a':
					regExEquivalent = "[a-zA-Z0-9]";
					if(previousChar != null) {
						if(previousChar.equals("a")) {
							counter++;
						} else {
							previousChar = "a";
							regEx = regEx + "{" + counter + "}";
							regEx = regEx + regExEquivalent;
							counter = 1;
						}
					} else
					{
						previousChar = "a";
						regEx = regEx + regExEquivalent;
						counter = 1;
					}
					break;

			    case 'B':
			    case 'b':
			    	regExEquivalent = "[a-zA-Z]";
					if(previousChar != null) {
						if(previousChar.equals("b")) {
							counter++;
						} else {
							previousChar = "b";
							regEx = regEx + "{" + counter + "}";
							regEx = regEx + regExEquivalent;
							counter = 1;
						}
					} else
					{
						previousChar = "b";
						regEx = regEx + regExEquivalent;
						counter = 1;
					}
					break;

			    case 'Q':
			    case 'q':
			    	// Exactly one character after the marker is read as the index, and an
			    	// unparsable index becomes 0.
			    	i = i+1;
			    	String strIndex = fieldFormat.substring(i,i+1);
			    	int index = NumberUtils.parseInteger(strIndex, 0);
			    	String literalFormat = (String)literalVec.elementAt(index);
			    	if(previousChar != null) {
						previousChar = null;
						regEx = regEx + "{" + counter + "}";
						regEx = regEx + "(" + escapeLiteral(literalFormat) + ")";
						counter = 0;
					} else {
						previousChar = null;
						regEx = regEx + escapeLiteral(literalFormat);
						counter = 0;
					}
			    	break;

				case 'O':
				case 'o':
					i= i+1;
					strIndex = fieldFormat.substring(i,i+1);
					index = NumberUtils.parseInteger(strIndex, 0);
					String optionalFormat = (String)squareBracketVec.elementAt(index);
					// The optional text is converted recursively, then its leading '^' and
					// everything from the first '$' onward are removed before it is wrapped as an
					// optional group. For NN[-NN] this gives ^[0-9]{2}([0-9]{2}){0,1}$.
					String optionalRegEx = convertStringToRegEx(optionalFormat, literalVec, squareBracketVec, bracketVec);
					int extraEnding = optionalRegEx.indexOf(regExEnd,0);
					optionalRegEx = optionalRegEx.substring(1,extraEnding);
					if(previousChar != null) {
						previousChar = null;
						regEx = regEx + "{" + counter + "}";
						regEx = regEx + "(" + optionalRegEx + "){0,1}";
						counter = 0;
					} else {
						previousChar = null;
						regEx = regEx + "(" + optionalRegEx + "){0,1}";
						counter = 0;
					}
					break;

				case 'M':
				case 'm':
					i = i + 1;
					String strIndex1 = fieldFormat.substring(i,i+1);
					int index1 = NumberUtils.parseInteger(strIndex1, 0);
					String starStr = (String)bracketVec.elementAt(index1);
					// The repeat unit is converted and stripped the same way, then wrapped in a
					// group with '*'.
					String starStrEx = convertStringToRegEx(starStr, literalVec, squareBracketVec, bracketVec);
					int extraEnding1 = starStrEx.indexOf(regExEnd,0);
					starStrEx = starStrEx.substring(1,extraEnding1);
					if(previousChar != null) {
						previousChar = null;
						regEx = regEx + "{" + counter + "}";
						regEx = regEx + "(" + starStrEx + ")" + "*";
						counter = 0;
					} else {
						regEx = regEx + "(" + starStrEx + ")" + "*";
						counter = 0;
					}
					break;
				default:
					String msg = "Invalid Character: '" + character + "' in the format " + fieldFormat;
		            throw new ServiceException(msg);
				}
			}
		}
        // Closes the last run of class letters, if one is still open.
        if(previousChar != null) {
        	regEx = regEx + "{" + counter + "}";
        }

        regEx = regEx + regExEnd;
        return regEx;
	}



	/**
	 * Counts fields as separators plus one, cutting after each separator and searching again.
	 * NNN-NN-NNNN gives 3, and an empty string gives 1. A negative code (-2 or -3) also stops the
	 * loop, so regex and star formats count as 1.
	 */
	public static int getNumberOfSplitFields(String formatStr) {

		int numberOfSplitFields = 1;
        int startOfString = 0;

        while(formatStr.length() > 0) {
        	int symbolAt = findFirstSymbolInFormat(formatStr);
        	if(symbolAt < 0) {
        		break;
        	}
        	numberOfSplitFields++;
        	startOfString = symbolAt + 1;
        	formatStr = formatStr.substring(startOfString);
        }
		return numberOfSplitFields;
	}

	/**
	 * Returns the first position that is not a letter, a digit or '?' and lies outside every
	 * quoted literal and square-bracket pair. For NN"-"NN-N, quoteVec holds 2 and 4, so the quotes
	 * and the inner '-' are skipped and 7 is returned.
	 */
	public static int findFirstSymbolInFormat(String formatStr) {

		int indexOfFirstSymbol = 0;
		// These special returns come before any scanning, so callers must treat every negative
		// value as "no separator".
		if(formatStr.indexOf("{")==0 && formatStr.endsWith("}"))
			return -2;
		if(formatStr.indexOf("*")>0)
			return -3;
		Vector quoteVec = new Vector();
		Vector squareBracketVec = new Vector();

		int indexOfQuote = 0;
		int startOfQuote = 0;

		int startOfSquareBracket = 0;
		int endOfSquareBracket = 0;


		// Each plain quote mark's position is recorded on its own, so consecutive marks pair up as
		// start and end in isSeparator. A triple quote records its first and last positions as one
		// pair.
		while (indexOfQuote >= 0 && indexOfQuote < formatStr.length())
		{
			int singleQuote = formatStr.indexOf("\"\"\"", indexOfQuote);
			indexOfQuote = formatStr.indexOf("\"", indexOfQuote);
	        if(singleQuote >= 0 && singleQuote == indexOfQuote)
	        {
	        	indexOfQuote = singleQuote + 3;
	        	quoteVec.add(""+singleQuote);
	        	quoteVec.add(""+(singleQuote+2));
	        	continue;
	        }
	        else
	        	if(indexOfQuote >= 0)
	        	{
	        		startOfQuote = indexOfQuote;
	                quoteVec.add(""+startOfQuote);
	                indexOfQuote = indexOfQuote + 1;
	        	}
		}

		// Bracket pairs are recorded only when the bracket is not inside a quoted literal, as
		// tested by isLiteral.
		int indexOfSquareBracket = 0;
        while (indexOfSquareBracket >= 0 && indexOfSquareBracket < formatStr.length())
        {
            indexOfSquareBracket = formatStr.indexOf("[", indexOfSquareBracket);
            if(indexOfSquareBracket >= 0 && !isLiteral(indexOfSquareBracket, quoteVec))
            {
	            startOfSquareBracket = indexOfSquareBracket;
	            squareBracketVec.add(""+startOfSquareBracket);
	            indexOfSquareBracket = indexOfSquareBracket + 1;
	            indexOfSquareBracket = formatStr.indexOf("]", indexOfSquareBracket);
	            endOfSquareBracket = indexOfSquareBracket;
	            if(!isLiteral(endOfSquareBracket, quoteVec))
	            {
		            squareBracketVec.add(""+endOfSquareBracket);
		            indexOfSquareBracket = indexOfSquareBracket + 1;
	            }
            }
        }

        indexOfFirstSymbol = -1;
        for( int i=0;i<formatStr.length();i++) {
        	String tempString = formatStr.substring(i, i+1);
			if( tempString.matches("[^a-zA-Z0-9\\?]") ) {
        		if(isSeparator(i, quoteVec, squareBracketVec))
					return i;
        	}
        }
        return indexOfFirstSymbol;
	}


	/**
	 * Concatenates the separators in order, using the same repeated search as
	 * getNumberOfSplitFields; NNN-NN/NN gives "-/". Regex and star formats give an empty string.
	 */
	public static String getSymbolsInTheFormat(String formatStr) {

		String symbolsStr = "";
        int startOfString = 0;

        while(formatStr.length() > 0) {
        	int symbolAt = findFirstSymbolInFormat(formatStr);
        	if(symbolAt < 0) {
        		break;
        	}
        	symbolsStr = symbolsStr + formatStr.substring(symbolAt, symbolAt+1);
        	startOfString = symbolAt + 1;
        	formatStr = formatStr.substring(startOfString);
        }
		return symbolsStr;
	}

	/**
	 * Resolves the caption for fieldName. It tries each meta-definition table named for the
	 * current form, falling back to the binder's fftMetaDefinitionName list, and the first table
	 * with a matching dName row wins. Failures in the lookup or the column setup return whatever
	 * caption has been found so far, at first the field name itself.
	 */
	public static String fftGetCaptionForField(String fieldName, DataBinder binder, ExecutionContext context)
			throws ServiceException, DataException {
		String metaDefTableNameList = null;
		String fieldCaption = fieldName;

		try {
			String formName = binder.getLocal("fftMetaDefinitionFormName");
			metaDefTableNameList = PcmCommonHandler.getMetaDefinitionTableNameFromFormName(formName);
		} catch (Exception e) {
			return fieldCaption;
		}

		// This fallback applies only when the form-based lookup returns nothing; an exception in
		// that lookup has already returned.
		if (metaDefTableNameList == null || metaDefTableNameList.length() == 0) {
			metaDefTableNameList = binder.getLocal("fftMetaDefinitionName");
		}

		Vector metaDefTableNameNameVec = StringUtils.parseArray(metaDefTableNameList, ',', '^');
		String metaDefTableName = null;
		for (int i = 0; i < metaDefTableNameNameVec.size(); i++) {
			metaDefTableName = (String) metaDefTableNameNameVec.elementAt(i);
			// Title and content ID are answered before the row search, so DocMetaDefinition rows
			// are never consulted for them.
			DataResultSet drset = SharedObjects.getTable(metaDefTableName);
			// Title and content ID use fixed caption keys
			if (metaDefTableName.equals("DocMetaDefinition")) {
				if (fieldName.equals("dDocTitle")) {
					fieldCaption = fftgetFieldConfigValue(fieldName, "fieldCaption", "wwTitle", binder, context);
					return fieldCaption;
				} else if (fieldName.equals("dDocName")) {
					fieldCaption = fftgetFieldConfigValue(fieldName, "fieldCaption", "wwDocNameTag", binder, context);
					return fieldCaption;
				}
			}
			String[] keys = new String[] { "dName", "dCaption" };
			FieldInfo[] fi = null;
			try {
				fi = ResultSetUtils.createInfoList(drset, keys, false);
			} catch (Exception e) {
				return fieldCaption;
			}
			// m_index is negative when the table has no dName column; such a table is passed over.
			if (fi[0].m_index >= 0) {
				Vector v = drset.findRow(fi[0].m_index, fieldName);
				if (v != null) {
					fieldCaption = (String) v.elementAt(fi[1].m_index);
					// A binder override under "field:fieldCaption" replaces the table caption, and
					// the chosen value then goes through LocaleResources.getString.
					fieldCaption = fftgetFieldConfigValue(fieldName, "fieldCaption", fieldCaption, binder, context);
					if (fieldCaption != null) {
						fieldCaption = LocaleResources.getString(fieldCaption, context);
					}
					return fieldCaption;
				}
			}
		}
		return fieldCaption;
	}

	/**
	 * Looks up the binder local key fieldName + ":" + the second argument. A non-empty value is
	 * localized with LocaleResources.getString; otherwise the third argument is passed through
	 * getDisplayString.
	 */
	public static String fftgetFieldConfigValue(String fieldName, String fieldCaption, String localFieldCaption,
			DataBinder binder, ExecutionContext context) {
		String msg = binder.getLocal(fieldName + ":" + fieldCaption);
		if (msg != null && msg.length() > 0) {
			return LocaleResources.getString(msg, context);
		} else {
			return ScriptUtils.getDisplayString(localFieldCaption, context);
		}
	}
	/**
	 * Prefixes regex metacharacters in a literal with a backslash.
	 */
	private static String escapeLiteral(String literal)
	{
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < literal.length(); i++)
		{
			char c = literal.charAt(i);
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
				escaped.append('\\');
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Returns a constant release descriptor string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
	return "releaseInfo=dev,releaseRevision=$Rev$";
   	}
}
