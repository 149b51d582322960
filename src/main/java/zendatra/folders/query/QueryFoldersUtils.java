/*
 * Checks and rewrites the text of query folder queries, made of clauses of a field, an operator
 * and a backquoted value, joined by <AND>, <OR> or <NOT>, plus <qsch>, <isch>, <usch> and <ftx>
 * search blocks. validateQueryTextFormat tests the whole text against one regular expression built
 * from pieces. validateAndConvertQueryTextDate scans the text one character at a time. It gathers
 * a field, an operator and a value per clause, and appends a normalised copy of the text to a
 * builder the caller passes in. On the way it converts date values between the user's and the
 * system date format, in a direction chosen by a binder flag. No state is kept between calls;
 * every member is static.
 */
package zendatra.folders.query;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.Service;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Utility holder of operator codes and static query-text helpers; it is never instantiated by the
 * shown code.
 */
public class QueryFoldersUtils
{

    /**
     * Operator codes: each value equals the index of its key in OPERATORKEYS, so DATEGE (7) names
     * "dateGE" and NUMBERGE (12) names "numberGE", 12 - 5 = 7.
     */
    public static final int EQUALS = 0;
    public static final int HASASSUBSTRING = 1;
    public static final int BEGINSWITH = 2;
    public static final int ENDSWITH = 3;
    public static final int HASASWORD = 4;
    public static final int FULLTEXT = 5;
    public static final int DATEGREATER = 6;
    public static final int DATEGE = 7;
    public static final int DATEEQUALS = 8;
    public static final int DATELE = 9;
    public static final int DATELESS = 10;
    public static final int NUMBERGREATER = 11;
    public static final int NUMBERGE = 12;
    public static final int NUMBEREQUALS = 13;
    public static final int NUMBERLE = 14;
    public static final int NUMBERLESS = 15;
    /**
     * Conjunction codes share the same numbering, so "and", "or" and "not" sit at indexes 16, 17
     * and 18 of OPERATORKEYS.
     */
    public static final int AND = 16;
    public static final int OR = 17;
    public static final int NOT = 18;
    
    /**
     * Search-block codes, set well outside the 0 to 18 range of OPERATORKEYS so they cannot be
     * mistaken for a clause operator.
     */
    public static final int QSCH = 200;
    public static final int ISCH = 201;
    public static final int FTX = 202;
    public static final int USCH = 203;
    /**
     * Marks "no operator" or "no conjunction"; the scanner writes NONE + 1 where it means zero.
     */
    public static final int NONE = -1;
    
    /**
     * Keys indexed by the operator codes above; order must stay in step with those constants.
     */
    public static final String[] OPERATORKEYS =
    { "equals", "hasAsSubstring", "beginsWith", "endsWith", "hasAsWord",
        "fullText", "dateGreater", "dateGE", "dateEquals", "dateLE", "dateLess", "numberGreater",
        "numberGE", "numberEquals", "numberLE", "numberLess", "and", "or", "not" };
    // distance between the number and the date operators in OPERATORKEYS
    public static final int NUMBERDATEOPDIFF = 5;
    
    /**
     * Returns true only when the entire text matches the grammar built below; it checks shape only
     * and never converts values.
     */
    public static boolean validateQueryTextFormat(String query)
    {
        // Traces the raw query text under the frameworkfolders section before matching.
        Report.trace("frameworkfolders", "validating QueryFolder's QuertText : "+query, null);
        
        // A field name is one or more letters, digits or underscores, matched case-insensitively,
        // with trailing spaces allowed.
        String fieldNameRegEx = "(?i)[a-z0-9_]+\\s*";
        // Named operators accepted in an ordinary clause, in any letter case.
        String operatorRegEx = "(?i)<(substring|contains|matches|starts|ends)>\\s*";
        // A value is any text between backquotes, followed by optional spaces.
        String fieldValueRegEx = "`.*`\\s*";
        // Only <and> and <or> can join two clauses; spaces may surround them.
        String conjunctionRegEx = "(?i)\\s*<(and|or)>\\s*";
        // <not> never joins clauses; it may only open a clause.
        String notConjunctionRegEx = "(?i)<not>\\s*";
        // <not> accepts a narrower operator set than a plain clause: <contains> and the
        // comparators are left out.
        String notOperatorsRegEx = "(?i)<(substring|matches|starts|ends)>\\s*";
        // Comparators for numeric and date clauses; backtracking lets ">=" and "<=" match even
        // though the single-character forms are tried first.
        String comparatorRegEx = "(>|>=|<|<=)\\s*";
        // Opening tag of a search block; the closing tag is matched separately, so an opening
        // <qsch> may close with a different tag name.
        String searchBeginRegex = "(?i)<(qsch|isch|ftx|usch)>\\s*";
        String searchEndRegex = "(?i)<\\/(qsch|isch|ftx|usch)>\\s*";
        // Any text, including backquotes and tags, may sit inside a search block.
        String searchFieldValueRegEx = ".*\\s*";
        
        // Parentheses are only allowed to surround a clause; their count is not balanced by this
        // expression.
        String regularOperatorsClauseRegEx = "\\(*" + fieldNameRegEx + "(" + operatorRegEx + "|"
            + comparatorRegEx + ")" + fieldValueRegEx + "\\)*";
        //NOT operator takes a special form: <NOT>(fieldName operator value) or
        //<NOT>fieldName operator value
        String notOperatorsClauseRegEx = "\\(*" + notConjunctionRegEx + "\\)*" + "\\(*"
            + fieldNameRegEx + notOperatorsRegEx + fieldValueRegEx + "\\)*";
        // A whole search block, opening tag through closing tag, counts as one clause.
        String fullTextSearchClauseRegEx = "\\(*" + searchBeginRegex + searchFieldValueRegEx
            + searchEndRegex + "\\)*";
        // The <not> form is listed first so "<not>" is not read as part of an ordinary clause.
        String clauseRegEx = "(" + notOperatorsClauseRegEx + "|" + regularOperatorsClauseRegEx
            + "|" + fullTextSearchClauseRegEx + ")";
        // One clause followed by any number of conjunction-and-clause pairs; e.g. "title
        // <substring> `a` <and> <not>type <matches> `b`" matches as a plain clause, then <and>,
        // then a <not> clause.
        String queryRegEx = clauseRegEx + "(" + conjunctionRegEx + clauseRegEx + ")*";
                
        // Pattern.matches needs the whole string to match, not just a prefix.
        return Pattern.matches(queryRegEx, query);
    }

    
    /**
     * Validates the query text and converts (more like strict validation) the date values present in query text.
     * 
     * @param newQryText - receives the query text with its converted dates.
     * @param qryText - original query text.
     * @param binder - will be used to get the user's date format
     * @param ctx - needed to get the user's date format.
     * @throws ServiceException
     * @throws DataException
     */
    public static void validateAndConvertQueryTextDate(IdcStringBuilder newQryText, String qryText, DataBinder binder, ExecutionContext ctx) throws ServiceException, DataException
    {
        // Null or blank text returns at once and leaves the builder unchanged.
        if(qryText == null || qryText.trim().isEmpty())
        {
            return;
        }
        
        // Scanner state: fieldStartIndex and fieldLen locate the current field name in qryTextArr;
        // skipCharCount is how many characters the current token uses; lastIndex marks where the
        // unconsumed text began; followingCharCopyCount and initialSkipCharCount say how many raw
        // characters to copy verbatim after a clause is written.
        int conjunction, operator, followingCharCopyCount, fieldLen, fieldStartIndex,
            skipCharCount, openParens, lastIndex, valueLen, initialSkipCharCount;
        // Normalised operator text for the pending clause, such as " <matches> ".
        String appendOperator = null;
        // Normalised conjunction text, such as " <AND> ", written after the pending clause.
        String appendCondition = null;
        
        // isNewFrag means the current token ends a clause, so any pending field, operator and
        // value must be written first; isOpenBackQuote tracks an unclosed value.
        boolean isOpFound, isError, isNewFrag, isOpenBackQuote;
        
        // Works on a char array so each token can be checked by position and copied by range into
        // the builder.
        char []qryTextArr = qryText.toCharArray();
        // Holds the current value without its backquotes; sized to the whole text because no value
        // can be longer than that.
        char []valueBuf = new char[qryTextArr.length];
        
            // Fresh per-call state: no pending clause, no open parentheses, no token being
            // skipped.
            isOpenBackQuote = false;
            isNewFrag = true;
            isOpFound = false;
            isError = false;
            lastIndex = 0;
            operator = conjunction = fieldStartIndex = NONE;
            fieldLen = valueLen = openParens = skipCharCount = initialSkipCharCount = followingCharCopyCount = 0;
            
            // Each pass reads the token starting at i, sets skipCharCount to its length, and the
            // tail of the loop jumps i past the token.
            for(int i=0; i<qryTextArr.length; i++)
            {
                // Alias of the shared value buffer; values are copied into it and read back when
                // the clause is written.
                char valueChars[] = valueBuf;
                // Dispatches on the first character of the token.
                switch(qryTextArr[i]) 
                {
                    
                // A '<' opens either a named tag or a comparator; tags are tried first, longest to
                // shortest.
                case '<':
                    // Characters left from i, capped at 11, the length of "<substring>", so no tag
                    // test reads past the end of the array.
                    int remainLen = qryTextArr.length - i;
                    // E.g. with only 4 characters left, the switch enters at case 4 and only <or>
                    // is tested.
                    remainLen = remainLen > 11? 11: remainLen;
                    // Label lets a matched tag leave every nested test at once.
                    OPERATOR:
                    {
                        // Cases fall through on purpose: when a longer tag fails to match, the
                        // test for the next shorter tag runs.
                        switch(remainLen)
                        {
                            case 11:
                                // Tests the closing '>' at offset 10 first, then each letter in
                                // either case; any mismatch exits this if and falls through to the
                                // 10-character test.
                                SUBSTRING:
                                if(qryTextArr[i + 10] == '>')
                                {
                                    int j = i;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'u' && qryTextArr[j] != 'U'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'b' && qryTextArr[j] != 'B'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 't' && qryTextArr[j] != 'T'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'r' && qryTextArr[j] != 'R'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'i' && qryTextArr[j] != 'I'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'n' && qryTextArr[j] != 'N'))
                                        break SUBSTRING;
                                    if((qryTextArr[++j] != 'g' && qryTextArr[j] != 'G'))
                                        break SUBSTRING;
                                    // <substring> maps to HASASSUBSTRING and is written back in
                                    // lower case with one space on each side.
                                    operator = HASASSUBSTRING;
                                    appendOperator = " <substring> ";
                                    // Consumes all 11 characters of the tag.
                                    skipCharCount = 11;
                                    isOpFound = true;
                                    // An operator stays inside the current clause; its value is
                                    // still to come, so the clause is not written yet.
                                    isNewFrag = false;
                                    break OPERATOR;
                                }
                            // 10 characters: <contains>, mapped to HASASWORD.
                            case 10:
                                CONTAINS:
                                if(qryTextArr[i + 9] == '>')
                                {
                                    int j = i;
                                    if((qryTextArr[++j] != 'c' && qryTextArr[j] != 'C'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 'o' && qryTextArr[j] != 'O'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 'n' && qryTextArr[j] != 'N'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 't' && qryTextArr[j] != 'T'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 'a' && qryTextArr[j] != 'A'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 'i' && qryTextArr[j] != 'I'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 'n' && qryTextArr[j] != 'N'))
                                        break CONTAINS;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break CONTAINS;
                                    operator = HASASWORD;
                                    appendOperator = " <contains> ";
                                    skipCharCount = 10;
                                    isOpFound = true;
                                    isNewFrag = false;
                                    break OPERATOR;
                                }
                            // 9 characters: <matches>, mapped to EQUALS.
                            case 9:
                                MATCHES:
                                if(qryTextArr[i + 8] == '>')
                                {
                                    int j = i;
                                    if((qryTextArr[++j] != 'm' && qryTextArr[j] != 'M'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 'a' && qryTextArr[j] != 'A'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 't' && qryTextArr[j] != 'T'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 'c' && qryTextArr[j] != 'C'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 'h' && qryTextArr[j] != 'H'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 'e' && qryTextArr[j] != 'E'))
                                        break MATCHES;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break MATCHES;
                                    operator = EQUALS;
                                    appendOperator = " <matches> ";
                                    skipCharCount = 9;
                                    isOpFound = true;
                                    isNewFrag = false;
                                    break OPERATOR;
                                }
                            // 8 characters: <starts>, mapped to BEGINSWITH.
                            case 8:
                                STARTS:
                                if(qryTextArr[i + 7] == '>')
                                {
                                    int j = i;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break STARTS;
                                    if((qryTextArr[++j] != 't' && qryTextArr[j] != 'T'))
                                        break STARTS;
                                    if((qryTextArr[++j] != 'a' && qryTextArr[j] != 'A'))
                                        break STARTS;
                                    if((qryTextArr[++j] != 'r' && qryTextArr[j] != 'R'))
                                        break STARTS;
                                    if((qryTextArr[++j] != 't' && qryTextArr[j] != 'T'))
                                        break STARTS;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break STARTS;
                                    operator = BEGINSWITH;
                                    appendOperator = " <starts> ";
                                    skipCharCount = 8;
                                    isOpFound = true;
                                    isNewFrag = false;
                                    break OPERATOR;
                                }
                            // Both 7 and 6 remaining characters test the 6-character tags, since
                            // no tag is 7 characters long.
                            case 7:
                            case 6:
                                ENDS:
                                if(qryTextArr[i + 5] == '>')
                                {
                                    int j = i;
                                    if((qryTextArr[++j] != 'e' && qryTextArr[j] != 'E'))
                                        break ENDS;
                                    if((qryTextArr[++j] != 'n' && qryTextArr[j] != 'N'))
                                        break ENDS;
                                    if((qryTextArr[++j] != 'd' && qryTextArr[j] != 'D'))
                                        break ENDS;
                                    if((qryTextArr[++j] != 's' && qryTextArr[j] != 'S'))
                                        break ENDS;
                                    operator = ENDSWITH;
                                    appendOperator = " <ends> ";
                                    // Consumes the 6 characters of "<ends>".
                                    skipCharCount = 6;
                                    isOpFound = true;
                                    isNewFrag = false;
                                    break OPERATOR;
                                }
                                {
                                    // Same 6-character length, now testing the search tags <qsch>,
                                    // <usch> and <isch>: first letter q, u or i, then "sch".
                                    int j = i;
                                    if(qryTextArr[j + 5] == '>')
                                    {
                                        j++;
                                        if(qryTextArr[j] == 'q' || qryTextArr[j] == 'Q' || 
                                                qryTextArr[j] == 'u' ||qryTextArr[j] == 'U' ||
                                                qryTextArr[j] == 'i' ||qryTextArr[j] == 'I')
                                        {
                                            j++;
                                            if(qryTextArr[j] == 's' || qryTextArr[j] == 'S')
                                            {
                                                j++;
                                                if(qryTextArr[j] == 'c' || qryTextArr[j] == 'C')
                                                {
                                                    j++;
                                                    if(qryTextArr[j] == 'h' || qryTextArr[j] == 'H')
                                                    {
                                                        //look for the matching </qsch>, </isch> or </usch>
                                                        int k = j+2;
                                                        // Set only when a matching closing tag is found
                                                        // after the opening tag.
                                                        boolean isInternetSearch = false;
                                                        // Looks for "</" followed by the same four letters
                                                        // as the opening tag, compared character for
                                                        // character, so the letter case must match too; k +
                                                        // 6 keeps the 7-character closing tag inside the
                                                        // array.
                                                        for(; k + 6 < qryTextArr.length; k++)
                                                        {
                                                            if(qryTextArr[k] == '<' && qryTextArr[k+1] == '/' &&
                                                                qryTextArr[k + 2] == qryTextArr[j - 3] &&
                                                                qryTextArr[k + 3] == qryTextArr[j - 2] &&
                                                                qryTextArr[k + 4] == qryTextArr[j - 1] &&
                                                                qryTextArr[k + 5] == qryTextArr[j] &&
                                                                qryTextArr[k + 6] == '>')
                                                            {
                                                                isInternetSearch = true;
                                                                break;
                                                            }
                                                        }
                                                        // Without a closing tag, nothing is recorded for
                                                        // this block.
                                                        if(isInternetSearch)
                                                        {
                                                            conjunction = NONE;
                                                            // The first letter picks the code: u gives USCH, i
                                                            // gives ISCH, otherwise QSCH.
                                                            operator = QSCH;
                                                            if(qryTextArr[j-3] == 'u' || qryTextArr[j-3] == 'U')
                                                                operator = USCH;
                                                            else if(qryTextArr[j-3] == 'i' || qryTextArr[j-3] == 'I')
                                                                operator = ISCH;
                                                            // Span from '<' through the closing '>'; e.g.
                                                            // "<qsch>abc</qsch>" at i = 0 closes at k = 9,
                                                            // giving 9 - 0 + 7 = 16, the whole block.
                                                            skipCharCount = k - i + 7;
                                                            // The whole block is marked to be copied unchanged,
                                                            // from offset 0, once the pending clause is written.
                                                            followingCharCopyCount = skipCharCount;
                                                            initialSkipCharCount = NONE + 1;//initialSkipCharCount = 0
                                                            // A search block ends any clause before it.
                                                            isNewFrag = true;
                                                            isOpFound = true;
                                                        }
                                                        break OPERATOR;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            // 5 characters: <and>, <not> and <ftx>, each tested in turn from the
                            // same start.
                            case 5:
                                {
                                    int j = i;
                                    if(qryTextArr[j + 4] == '>')
                                    {
                                        j++;
                                        if(qryTextArr[j] == 'a' || qryTextArr[j] == 'A')
                                        {
                                            j++;
                                            if(qryTextArr[j] == 'n' || qryTextArr[j] == 'N')
                                            {
                                                j++;
                                                if(qryTextArr[j] == 'd' || qryTextArr[j] == 'D')
                                                {
                                                    // <AND> is a conjunction, not an operator, and is
                                                    // written back in upper case after the clause it
                                                    // ends.
                                                    conjunction = AND;
                                                    appendCondition = " <AND> ";
                                                    skipCharCount = 5;
                                                    isOpFound = true;
                                                    // A conjunction ends the current clause, so the
                                                    // pending clause is written before it.
                                                    isNewFrag = true;
                                                    break OPERATOR;
                                                }
                                            }
                                        }
                                    }
                                    j = i;
                                    if(qryTextArr[j + 4] == '>')
                                    {
                                        j++;
                                        if(qryTextArr[j] == 'n' || qryTextArr[j] == 'N')
                                        {
                                            j++;
                                            if(qryTextArr[j] == 'o' || qryTextArr[j] == 'O')
                                            {
                                                j++;
                                                if(qryTextArr[j] == 't' || qryTextArr[j] == 'T')
                                                {
                                                    // <NOT> is recorded as a conjunction and written
                                                    // back as " <NOT> ".
                                                    conjunction = NOT;
                                                    appendCondition = " <NOT> ";
                                                    skipCharCount = 5;
                                                    isOpFound = true;
                                                    isNewFrag = true;
                                                    break OPERATOR;
                                                }
                                            }
                                        }
                                    }
                                    // <ftx> search block, handled like <qsch> but with a 3-letter
                                    // tag.
                                    j = i;
                                    if(qryTextArr[j + 4] == '>')
                                    {
                                        j++;
                                        if(qryTextArr[j] == 'f' || qryTextArr[j] == 'F')
                                        {
                                            j++;
                                            if(qryTextArr[j] == 't' || qryTextArr[j] == 'T')
                                            {
                                                j++;
                                                if(qryTextArr[j] == 'x' || qryTextArr[j] == 'X')
                                                {
                                                    //look for the matching </ftx>
                                                    int k = j;
                                                    // Set only when a matching "</ftx>" in the same
                                                    // letter case is found.
                                                    boolean isInternetSearch = false;
                                                    // k + 5 keeps the 6-character closing tag inside the
                                                    // array.
                                                    for(; k + 5 < qryTextArr.length;k++)
                                                    {
                                                        if(qryTextArr[k] == '<' && qryTextArr[k+1] == '/' &&
                                                            qryTextArr[k + 2] == qryTextArr[j - 2] &&
                                                            qryTextArr[k + 3] == qryTextArr[j - 1] &&
                                                            qryTextArr[k + 4] == qryTextArr[j] &&
                                                            qryTextArr[k + 5] == '>')
                                                        {
                                                            isInternetSearch = true;
                                                            break;
                                                        }
                                                    }
                                                    if(isInternetSearch)
                                                    {
                                                        conjunction = NONE;
                                                        operator = FTX;
                                                        // E.g. "<ftx>a</ftx>" at i = 0 closes at k = 6,
                                                        // giving 6 - 0 + 6 = 12, the whole block.
                                                        skipCharCount = k - i + 6;
                                                        followingCharCopyCount = skipCharCount;
                                                        initialSkipCharCount = NONE + 1;//initialSkipCharCount = 0
                                                        isNewFrag = true;
                                                        isOpFound = true;
                                                    }
                                                    break OPERATOR;
                                                }
                                            }
                                        }
                                    }
                                }
                            // 4 characters: <or>, the shortest tag.
                            case 4:
                                {
                                    int j = i;
                                    if(qryTextArr[j + 3] == '>')
                                    {
                                        j++;
                                        if(qryTextArr[j] == 'o' || qryTextArr[j] == 'O')
                                        {
                                            j++;
                                            if(qryTextArr[j] == 'r' || qryTextArr[j] == 'R')
                                            {
                                                // <OR> is written back in upper case.
                                                conjunction = OR;
                                                appendCondition = " <OR> ";
                                                skipCharCount = 4;
                                                isOpFound = true;
                                                isNewFrag = true;
                                            }
                                        }
                                    }
                                }
                        }
                    }
                    // A matched tag leaves the outer switch here; a '<' that began no tag
                    // carries on into the comparator code below.
                    if(isOpFound)
                    {
                        isOpFound = false;
                        break;
                    }
                // Comparator handling for '=', '>' and an unmatched '<'.
                case '=':
                case '>':
                    // A clause holds one operator, so a second one before the clause is written is
                    // an error.
                    if(operator != NONE)
                        isError = true;
                    else if (i == 0 || i == (qryTextArr.length - 1))
                        isError = true;
                    else
                    {
                        switch(qryTextArr[i])
                        {
                        case '=':
                            // '=' always becomes NUMBEREQUALS; whether the value is a date is
                            // decided later from the field, not the operator.
                            operator = NUMBEREQUALS;
                            appendOperator = " = ";
                            skipCharCount = 1;
                            break;
                        case '<':
                            // "<=" uses two characters and becomes NUMBERLE; a bare '<' uses one
                            // and becomes NUMBERLESS.
                            if(qryTextArr[i+1] == '=')
                            {
                                operator = NUMBERLE;
                                appendOperator = " <= ";
                                skipCharCount = 2;
                            }
                            else
                            {
                                operator = NUMBERLESS;
                                appendOperator = " < ";
                                skipCharCount = 1;
                            }
                            break;
                        case '>':
                            // ">=" uses two characters and becomes NUMBERGE; a bare '>' becomes
                            // NUMBERGREATER.
                            if(qryTextArr[i+1] == '=')
                            {
                                operator = NUMBERGE;
                                appendOperator = " >= ";
                                skipCharCount = 2;
                            }
                            else
                            {
                                operator = NUMBERGREATER;
                                appendOperator = " > ";
                                skipCharCount = 1;
                            }
                            break;
                        }
                        // A comparator stays inside the current clause.
                        isNewFrag = false;
                    }
                    break;
                case '(':
                case ')':
                    // Tracks nesting depth; a ')' with no open '(' is an error.
                    if(qryTextArr[i] == '(')
                    {
                        openParens++;
                    }
                    else
                    {
                        if(openParens< 1)
                            isError = true;
                        openParens--;
                    }
                    // A parenthesis ends any pending clause and is then copied through as one raw
                    // character; e.g. in "(a <matches> `x`)" the ')' writes the clause and then
                    // appends ")".
                    isNewFrag = true;
                    followingCharCopyCount = 1;
                    skipCharCount = 1;
                    break;
                // A backquote starts the clause's value.
                case '`':
                    
                    // A clause takes one value, so a second value before the clause is written is
                    // an error.
                    if(valueLen != 0)
                        isError = true;
                    else
                    {
                        isOpenBackQuote = true;
                        int j = 0;
                        // Copies characters into the value buffer until the closing backquote; j++
                        // steps past that quote so the token covers both quotes.
                        for(j = i+1; j < qryTextArr.length; j++)
                        {
                            char tmpChar = qryTextArr[j];
                            if(tmpChar == '`')
                            {
                                isOpenBackQuote = false;
                                j++;
                                break;
                            }
                            valueChars[valueLen++] = tmpChar;
                        }
                        // E.g. "`ab`" at i leaves j at i + 4, so all 4 characters are consumed.
                        skipCharCount = j - i;
                        // Reaching the end with no closing backquote is an error.
                        if(isOpenBackQuote)
                        {
                            if (!isError)
                            {
                                isError = true;
                            }
                        }
                        if(!isError)
                            isNewFrag = false;
                    }
                    
                    break;
                default:
                    // Letters, digits and underscore start a field name.
                    if(Character.isLetterOrDigit(qryTextArr[i]) || qryTextArr[i] == '_')
                    {
                        // A clause takes one field, so a second name before the clause is written
                        // is an error.
                        if(fieldLen == 0)
                            fieldStartIndex = i ;
                        else
                            isError = true;
                        int endIndex = qryTextArr.length;
                        // Finds the first character that cannot be part of a name, or the end of
                        // the text.
                        for(int j=i; j<qryTextArr.length; j++)
                        {
                            if(!Character.isLetterOrDigit(qryTextArr[j]) && qryTextArr[j] != '_')
                            {
                                endIndex = j;
                                break;
                            }
                        }
                        // E.g. "dDocTitle <matches>" gives fieldLen 9, and the space after it is
                        // read as the next token.
                        fieldLen = endIndex - i;
                        skipCharCount = fieldLen;
                        
                    }
                    else if(Validation.isSpace(qryTextArr[i]))
                        skipCharCount = 1;
                    else
                        isError = true;
                    // Names, spaces and other characters never end a clause on their own.
                    isNewFrag = false;
                    break;
                }
                
                // Nothing is written once an error has been found.
                if(!isError)
                {
                    
                    // A clause is written when the current token ends one, or when this token
                    // reaches the end of the text, as a final value does.
                    if(isNewFrag || (i + skipCharCount) == qryTextArr.length)
                    {
                        //can form a fragment
                        if(operator == NONE || fieldLen == 0)
                        {
                            //couldnt form either field, operator. These could be blank query text search fields. Presently, allowing them by just appending them as is in buffer buff
                            newQryText.append(qryTextArr, lastIndex, i-lastIndex);
                        }
                        else
                        {
                            // Rebuilds the field name from its place in the text and the value
                            // from the buffer.
                            if(operator != NONE && fieldLen != 0)
                            {
                                String fieldName = new String(qryTextArr, fieldStartIndex, fieldLen);
                                String value = new String(valueChars, 0, valueLen);
                                // Only fields that DataBinderUtils.isDateField reports as dates
                                // for this binder have their values converted.
                                boolean isDateField = DataBinderUtils.isDateField(fieldName, binder);
                                if(isDateField)
                                {
                                    Workspace ws = null;
                                    Service service = null;
                                    // The workspace is taken only when the context is a Service;
                                    // otherwise null is passed on.
                                    if(ctx instanceof Service)
                                    {
                                        service = (Service)ctx;
                                        ws = service.getWorkspace();
                                    }
                                    // System and user formats are both needed; the direction of
                                    // conversion picks which one parses and which one formats.
                                    IdcDateFormat sysDateFormat = LocaleResources.getSystemDateFormat();
                                    IdcDateFormat userDateFormat = getUserDateFormat(binder, ctx);
                                    // A stand-alone service object serves only to carry the client
                                    // date format that parseDateDataEntry reads.
                                    Service dummyService = FoldersServiceUtils.createDummyService(null, ws);
                                    // When the binder flag is true, the value is read in the
                                    // user's format and stored in system format; otherwise stored
                                    // text is read in system format and shown in the user's.
                                    boolean isCreateUpdate = DataBinderUtils.getBoolean(binder, "isCreateUpdateQryFld", false);
                                    if(isCreateUpdate)
                                    {
                                        dummyService.setClientDateFormat(userDateFormat);
                                        Date dt = null;
                                        try
                                        {
                                            //string validation happens in here
                                            dt = LocaleResources.parseDateDataEntry(value, dummyService, "searchQueryParser");
                                            value = sysDateFormat.format(dt, 0);
                                        }
                                        catch(ServiceException se)
                                        {
                                            // Any parse failure is rethrown as
                                            // csFldInvalidQueryText carrying the whole query text,
                                            // not just the failing value.
                                            String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText", null, qryText);
                                            throw new ServiceException(msg);
                                        }
                                    }
                                    else
                                    {
                                        dummyService.setClientDateFormat(sysDateFormat);
                                        Date dt = null;
                                        try
                                        {
                                            //string validation happens in here
                                            dt = LocaleResources.parseDateDataEntry(value, dummyService, "searchQueryParser");
                                            value = userDateFormat.format(dt, 0);
                                        }
                                        catch(ServiceException se)
                                        {
                                            // A value that fails the system format is given one
                                            // more try, but only if it has the ISO 8601
                                            // date-and-time shape.
                                            if (!isQryTextDateIso8601Format(value))
                                            {
                                                String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText", null, qryText);
                                                throw new ServiceException(msg);
                                            }
                                            try
                                            {
                                                // Reparses with the ISO 8601 format and still
                                                // outputs the user's format.
                                                dummyService.setClientDateFormat(LocaleResources.m_iso8601Format);
                                                dt = LocaleResources.parseDateDataEntry(value, dummyService, "searchQueryParser");
                                                value = userDateFormat.format(dt, 0);
                                            }
                                            catch(ServiceException ex)
                                            {
                                                String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText", null, qryText);
                                                throw new ServiceException(msg);
                                            }
                                        }
                                    }
                                    
                                }
                                // Writes the clause in normal form: field, spaced operator, value
                                // in backquotes; e.g. "a<MATCHES>`x`" becomes "a <matches> `x`".
                                newQryText.append(fieldName);
                                newQryText.append(appendOperator);
                                newQryText.append("`");
                                newQryText.append(value);
                                newQryText.append("`");
                            }
                        }
                        
                        // A conjunction that ended the clause is written after it.
                        if(conjunction != NONE)
                            newQryText.append(appendCondition);
                        // Copies raw text that belongs after the clause, such as a parenthesis or
                        // a whole search block, then clears the counters.
                        if(followingCharCopyCount > 0)
                        {
                            newQryText.append(qryTextArr, i+initialSkipCharCount, followingCharCopyCount);
                            followingCharCopyCount = initialSkipCharCount = NONE + 1;//initialSkipCharCount = 0
                        }
                        // Clears the per-clause state so the next clause starts empty.
                        operator = NONE;
                        appendOperator = null;
                        appendCondition = null;
                        valueLen = fieldLen = 0;
                        conjunction = NONE ;
                    }
                }
                // Moves lastIndex past the token just read.
                lastIndex = i;
                if(skipCharCount != NONE + 1)//skipCharCount != 0
                {
                    lastIndex += skipCharCount ;
                    // The loop's own i++ adds the last step; e.g. an 11-character tag at i = 5
                    // sets i to 15, so the next pass reads index 16.
                    i = i + skipCharCount - 1 ;
                    skipCharCount = NONE + 1 ;//skipCharCount = 0
                }
                // Scanning stops at the first error.
                if(isError)
                    break;
            } //end of for loop
            if ((!isError && openParens > NONE + 1/*openParens>0*/ ) || isError)
            {
                String msg = LocaleUtils.encodeMessage("csFldInvalidQueryText", null, qryText);
                throw new ServiceException(msg);
            }
    }
    
    /**
     * Picks the user's date format for conversion.
     */
    private static IdcDateFormat getUserDateFormat(DataBinder binder, ExecutionContext ctx)
    {
        // A local binder value of "iso8601", in any letter case, picks the ISO 8601 format;
        // anything else, or no value, defers to LocaleResources.getUserDateFormat for the context.
        String userDateFormatStr = binder.getLocal("UserDateFormat");
        if(userDateFormatStr != null && !userDateFormatStr.trim().isEmpty() && userDateFormatStr.equalsIgnoreCase("iso8601"))
        {
            return LocaleResources.m_iso8601Format;
        }
        return LocaleResources.getUserDateFormat(ctx);
    }
    
    /**
     * Checks whether the value looks like an iso8601 date followed by a time.
     */
    private static boolean isQryTextDateIso8601Format(String value)
    {
        
        // Year 1000 to 2999 only.
        String isoDate = "([12]\\d{3})";
        // Hours 00 to 23, minutes and seconds 00 to 59; the colons are optional, so six digits in
        // a row also match.
        String isoTime = "(2[0-3]|[01][0-9]):?([0-5][0-9]):?([0-5][0-9])";
        String sep = "-";
        
        // Month 1 to 12 and day 1 to 31, each with an optional leading zero; the day is not
        // checked against the month's length.
        String iso8601DatePatternRegEx = "(("+isoDate+")"+sep+"(0?[1-9]|1[012])"+sep+"(0?[1-9]|[12][0-9]|3[01]))";
        String iso8601TimePatternRegEx = "((" + isoTime + "))";
        
        // Date and time are both required and may be separated only by optional whitespace; a date
        // alone does not match.
        String iso8601DateFieldValueRegEx = "\\s*" + iso8601DatePatternRegEx + "\\s*" + iso8601TimePatternRegEx + "\\s*";
        
        // Pattern.matches needs the whole value to match, leading and trailing spaces included.
        if (Pattern.matches(iso8601DateFieldValueRegEx, value))
        {
            return true;
        }
        return false;
    }
    
    /* IDC_VERSIONINFO */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed comma-separated key=value string and ignores its argument.
        return "releaseInfo=" + "dev" + "," + "releaseRevision=" + "$Rev: 169799 $";
    }
}
