/*
 * Turns a saved search plus the caller's arguments into one repository service request whose query
 * text, returned fields and type hints are built from the search tree. compileSearchExpressions
 * drives the work: it indexes parameter definitions and arguments by lower-case name, resolves the
 * repository app, and ANDs a fixed app filter with the compiled condition tree. Each condition is
 * compiled by picking the value and operator allowed by its parameter rules, filling a
 * MessageFormat pattern, and turning date values into ranges of timestamps. The two column-name
 * maps are filled by init in the constructor and read by every later compile. Nothing is cached
 * between calls, so one instance can compile many searches in turn.
 */
package oracle.imaging.repository.ucm;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchValue;
import oracle.imaging.TypedValue;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.search.SearchBuilder;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.search.data.SearchCompiler;
import oracle.imaging.session.SessionContext;

/**
 * Compiles searches into Content Manager (UCM) queries.
 */
public class UcmSearchCompiler extends SearchCompiler {

    /**
     * Logger from the repository logger factory; only the FINEST trace of the query text uses it
     * here.
     */
    private IpmLogger logger;
    private String serviceName;
    /**
     * Maps a selected result-column property to the repository column returned for it; it is per
     * instance because some values come from repositoryDetail through init.
     */
    private Map<Search.SelectedField.DocumentProperty, String> SYSTEM_FIELDS_TRANSLATOR =
            new HashMap<Search.SelectedField.DocumentProperty, String>();
    /**
     * Maps a condition property to the repository column it is compared against; DOCUMENT_CONTENT
     * maps to null because full text conditions name no column.
     */
    private Map<Search.Condition.Property, String> UCM_COLUMN_NAMES_BY_PROPERTY = new HashMap<Search.Condition.Property, String>();
    /**
     * Patterns for MessageFormat where {0} is a column or left subexpression and {1} is a value or
     * right subexpression; comparison values sit between backquotes, which is why backquotes are
     * rejected inside values.
     */
    private static final Map<Search.Operator, String> OPERATOR_FORMATS_BY_OPERATOR =
            new HashMap<Search.Operator, String>();
    /**
     * Always the base of every query: drops documents whose dFormat matches form/hcsp and keeps
     * those whose app ID column ({0}) matches the repository app ID ({1}).
     */
    private static final String OPERATOR_FORMAT_DEFAULT_SEARCH =
            "((<NOT> (dFormat <matches> `form/hcsp`)) <AND> ({0} <matches> `{1}`))";
    /**
     * Used in place of the EQUAL pattern for text values, so text equality uses matches rather
     * than =.
     */
    private static final String OPERATOR_FORMAT_TEXT_EQUALS = "({0} <matches> `{1}`)";
    /**
     * Text inequality also keeps rows whose column is empty, mirroring the NOT_EQUAL_TEXT pattern
     * in the static map.
     */
    private static final String OPERATOR_FORMAT_TEXT_NOT_EQUALS = "(<NOT> ({0} <matches> `{1}`) <OR> ({0} <matches> ``)) ";
    /**
     * Full text pattern uses only {1}; the column argument passed to MessageFormat is ignored.
     */
    private static final String OPERATOR_FORMAT_FULL_TEXT_SEARCH = "(<ftx>{1}</ftx>)";
    /**
     * Tokens that would end a backquoted value early if a user value contained them.
     */
    private static final String[] QUERY_TEXT_VALUE_DELIMITERS = { "`" };
    /**
     * Token that would close the full text element early; it is matched case-insensitively by
     * validateSearchValue.
     */
    private static final String[] FULL_TEXT_VALUE_DELIMITERS = { "</ftx" };

    /**
     * Connection data passed to every UcmRequest and UcmCompiledSearch built by this compiler.
     */
    private Connection.Details connectionDetails;
    /**
     * Source of repository-specific column names through getRepositoryField and of the repository
     * type checked for begins/ends-with quoting.
     */
    private RepositoryDetail repositoryDetail;

    static {
        // AND and OR join two already compiled subexpressions; the others compare a column with a
        // backquoted value.
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.AND, "({0} <AND> {1})");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.BEGINS_WITH, "({0} <starts> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.CONTAINS, "({0} <substring> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.ENDS_WITH, "({0} <ends> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.EQUAL, "({0} = `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.EQUAL_TEXT, "({0} <matches> `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.GREATER_THAN, "({0} > `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.GREATER_THAN_OR_EQUAL, "({0} >= `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.LESS_THAN, "({0} < `{1}`)");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.LESS_THAN_OR_EQUAL, "({0} <= `{1}`)");
        // Both NOT_EQUAL patterns also accept rows where the column is empty, so documents with no
        // value are not lost by an inequality.
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.NOT_EQUAL, "(<NOT> ({0} = `{1}`) <OR> ({0} = ``))");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.NOT_EQUAL_TEXT, "(<NOT> ({0} <matches> `{1}`) <OR> ({0} <matches> ``))");
        OPERATOR_FORMATS_BY_OPERATOR.put(Search.Operator.OR, "({0} <OR> {1})");
    }

    UcmSearchCompiler(Connection.Details connectionDetails, RepositoryDetail repositoryDetail) {
        this.connectionDetails = connectionDetails;
        this.repositoryDetail = repositoryDetail;

        this.serviceName = this.getClass().getSimpleName();
        this.logger = IpmLogger.getRepositoryLogger();
        // init must run after repositoryDetail is assigned, because the column names it stores are
        // read from that detail.
        init();
    }

    @Override
    public CompiledSearch compileSearchExpressions(PersistedSearch search, List<SearchArgument> searchArguments, Application app,
                                                   Search.ApplicationExpression applicationTree)
            throws ImagingException {
        // Build Content Manager query string

        // *********************
        // Build query string
        // *********************
        // Create maps for quick access to data.
        Map<String, Search.ParameterDefinition> definitionMap = new HashMap<String, Search.ParameterDefinition>();
        // Definitions are keyed by lower-case name so arguments match them regardless of case; a
        // definition with a null name is stored under a null key.
        for (Search.ParameterDefinition definition : search.getParameterDefinitions()) {
            String nextParameterName = definition.getName();
            if (nextParameterName != null) {
                nextParameterName = nextParameterName.toLowerCase();
            }
            definitionMap.put(nextParameterName, definition);
        }
        // Arguments use the same lower-case keys, so an argument named "Amount" finds a definition
        // named "amount"; if two arguments differ only in case, the later one wins.
        Map<String, SearchArgument> argumentMap = new HashMap<String, SearchArgument>();
        for (SearchArgument argument : searchArguments) {
            String nextParameterName = argument.getParameterName();
            if (nextParameterName == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-05013", new String[] { nextParameterName });
            }
            // Lower-casing here is what lets condition parameter names, also lower-cased later,
            // find their argument.
            argumentMap.put(nextParameterName.toLowerCase(), argument);
        }
        PersistedSearch.RepositoryApplicationMap appMap = search.getRepositoryApplicationMap();
        NameId appNameId = applicationTree.getApplicationId();
        long appId = appNameId.getId();

        // An ID of 0 means the app is known only by name, so the map is looked up by name;
        // otherwise the numeric ID as text is the key, for example "42".
        String appIdKey = (appId != 0) ? Long.toString(appId) : appNameId.getName();
        // The repository source ID is the value the default search compares with the app ID
        // column.
        NameId repoAppNameId = appMap.getApplicationIdMap().get(appIdKey).getRepositorySourceId();

        // Create the default search expression (value of some system metadata field == appId)
        Object searchExpression = compileDefaultSearch(repoAppNameId);

        // Now build the rest of the query, if necessary
        HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap = appMap.getFieldMap(appId);
        // A null result means no condition produced an expression, and the query stays just the
        // default search.
        Object compiledSearchTree = compileSearchTree(applicationTree.getSearchTree(), definitionMap, argumentMap, appNameId, fieldMap);
        // join with a null side would also return the default search, but the check keeps the null
        // case visible for the compiled search flag below.
        if (compiledSearchTree != null) {
            searchExpression = join(searchExpression, Search.Operator.AND, compiledSearchTree);
        }
        // MessageFormat in the logger call puts the full query text in place of {0}.
        logger.log(Level.FINEST, "This is the UCM query string being executed: {0}", searchExpression);

        // *********************
        // Build IPM fields string
        // *********************
        HashSet<String> ucmFieldSet = new HashSet<String>();
        // These system columns are always requested, whatever result columns the search has.
        ucmFieldSet.add(getRepositoryField("system.appId"));
        ucmFieldSet.add(getRepositoryField("system.batchId"));
        ucmFieldSet.add(getRepositoryField("system.createDate"));
        ucmFieldSet.add(getRepositoryField("system.createBy"));
        ucmFieldSet.add(getRepositoryField("system.supportkey"));
        // The query report's result columns match up with the app, not what is in IPM Fields.  Create parallel array
        // where there is an element by each column and that contains the UCM field or null
        List<String> repoColumnsForReport = new ArrayList<String>();
        // repoColumnsForReport gets exactly one entry per result column, in order, so index i of
        // the report matches result column i.
        for (Search.ResultColumn resultColumn : search.getResultColumns()) {
            // Find the one selected field for this result column that matches up with the app we're querying
            Search.SelectedField selectedField = null;
            // Only the first selected field whose app matches the queried app is used; others
            // belong to other apps.
            for (Search.SelectedField nextField : resultColumn.getSelectedFields()) {
                if (SearchBuilder.compareIds(nextField.getApplicationId(), appNameId)) {
                    selectedField = nextField;
                    break;
                }
            }
            // See if we were able to match a field up with the app
            if (selectedField == null) {
                // A null entry keeps the list parallel when the column has no field for this app.
                repoColumnsForReport.add(null);
                continue;
            }
            // See if it is a "system" field (vs. a user field)
            String repositoryFieldId = SYSTEM_FIELDS_TRANSLATOR.get(selectedField.getProperty());
            if (repositoryFieldId == null) {
                // Not a system field, so look it up based on its field definition ID
                NameId fieldId = selectedField.getFieldId();
                // Field IDs are matched as decimal text because the app field map is keyed that
                // way.
                if (fieldId != null) {
                    PersistedSearch.RepositoryApplicationItem appItem =
                            fieldMap.get(Long.toString(fieldId.getId()));
                    if (appItem != null) {
                        repositoryFieldId = appItem.getRepositoryFieldId();
                    }
                }
            }
            // See if we were able to match a field up with the app
            if (repositoryFieldId == null) {
                // Column kept as null when neither a system property nor an app field maps to it.
                repoColumnsForReport.add(null);
                continue;
            }
            // The set removes duplicates, so a column shown twice, or one that is also a system
            // column, is requested once.
            ucmFieldSet.add(repositoryFieldId);
            repoColumnsForReport.add(repositoryFieldId);
        }
        // Collapse the set of fields into a comma-delimited string for the service call, including only the fields
        // whose names start with an "x".
        StringBuffer ucmFieldsString = new StringBuffer();
        // HashSet order is not fixed, so the order of names in the field list can differ between
        // calls.
        for (String nextUcmField : ucmFieldSet) {
            // Add it to the string if it starts with an "x".
            // This excludes IPMV_xxx fields that we created for the "other" cases.  OK, so fragile...
            if (nextUcmField.startsWith("x")) {
                if (ucmFieldsString.length() > 0) {
                    ucmFieldsString.append(",");
                }
                ucmFieldsString.append(nextUcmField);
            }
        }

        // *********************
        // Build parameters for the service call
        // *********************
        Map<String, String> parameters = UcmRequest.createServiceParams();
        // Set the query string
        parameters.put("QueryText", (String) searchExpression);
        // Set the max rows 
        int maxRows = search.getProperties().getMaxRows();
        // A maxRows of zero or less sets no ResultCount, leaving the row limit to the service.
        if (maxRows > 0) {
            parameters.put("ResultCount", Integer.toString(maxRows));
        }
        // Additionally, since we may not be returning all columns on UCM side, need a comma-delimited list of
        // the UCM fields to return
        parameters.put("IpmFields", ucmFieldsString.toString());
        // Turns off the service's search cache for this request.
        parameters.put("UseSearchCache", "0");
        // Use the metadata search engine unless full text search is enabled for the app
        if (!app.getProperties().isFullTextSearch()) {
            // The metadata engine is forced only when full text search is off; otherwise the
            // service picks its own engine, which the ftx syntax needs.
            parameters.put("SearchEngineName", "Database.Metadata");
        }
        //if this is set to 1, then the Pseudo Column are returned
        parameters.put("ClientControlled", "1");
        // Get attribute type mappings, eliminating fields not in the app
        String attrTypes = compileAttributeTypes(applicationTree.getSearchTree(), definitionMap, argumentMap, appNameId, fieldMap);
        // The type list is sent only when at least one condition maps to an app field.
        if (attrTypes != null) {
            parameters.put("blFieldTypes", attrTypes);
        }
        // Tells the service how date strings it returns are formatted.
        parameters.put("blDateFormat", "yyyy-MM-dd HH:mm:ss z");

        String userName = SessionContext.getUser().getName();
        String userTenant = SessionContext.getUser().getTenantName();
        // The request is built under the session user's name and tenant, read from SessionContext
        // at compile time.
        UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, "GET_SEARCH_RESULTS", parameters);

        // The first argument is true when the query holds only the default app filter.
        return new UcmCompiledSearch(compiledSearchTree == null, request, appId, repoColumnsForReport, connectionDetails, repositoryDetail);
    }

    /**
     * Builds the comma-delimited list of "column type" pairs for the conditions of the search tree that map to a
     * field of the app.
     *
     * @param searchNode Node of the search tree to process
     * @param parameterDefMap Parameter definitions keyed by lower-case parameter name
     * @param argumentMap Search arguments keyed by lower-case parameter name
     * @param repoAppId App being queried
     * @param fieldMap Fields of the app keyed by field definition ID
     *
     * @return Attribute type list, or null if no condition contributes one
     */
    private String compileAttributeTypes(Search.Node searchNode,
                                         Map<String, Search.ParameterDefinition> parameterDefMap,
                                         Map<String, SearchArgument> argumentMap, NameId repoAppId,
                                         HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap)
            throws ImagingException {
        // A missing operand adds nothing to the type list.
        if (searchNode == null) {
            return null;
        }
        StringBuffer attributeTypes = null;
        // Leaves are conditions; inner nodes only combine the lists of their two operands.
        if (searchNode.isLeaf()) {
            Search.Condition condition = (Search.Condition) (Object) searchNode;
            // Full text conditions have no corresponding UCM column
            if (condition.getProperty() == Search.Condition.Property.DOCUMENT_CONTENT) {
                // Returning null for full text conditions keeps their null column name out of the
                // list.
                return null;
            }
            NameId fieldDefId = condition.getFieldDefinition();
            // Conditions without a field definition, or whose field is not in the queried app, add
            // no entry.
            if (fieldDefId == null) {
                return null;
            }
            PersistedSearch.RepositoryApplicationItem repAppItem = fieldMap.get(Long.toString(fieldDefId.getId()));
            if (repAppItem == null) {
                return null;
            }
            if (attributeTypes == null) {
                attributeTypes = new StringBuffer();
            } else {
                attributeTypes.append(",");
            }
            String parameterName = condition.getParameterName();
            Search.ParameterDefinition parameterDef = null;
            SearchArgument argument = null;
            // Parameter names are lower-cased to match the keys built in compileSearchExpressions.
            if (parameterName != null) {
                parameterName = parameterName.toLowerCase();
                parameterDef = parameterDefMap.get(parameterName);
                argument = argumentMap.get(parameterName);
            }
            String ucmColumnName;
            // Property conditions use the fixed column map; field conditions use the column the
            // app field maps to.
            if (condition.isProperty()) {
                Search.Condition.Property property = condition.getProperty();
                ucmColumnName = UCM_COLUMN_NAMES_BY_PROPERTY.get(property);
            } else {
                ucmColumnName = repAppItem.getRepositoryFieldId();
            }
            attributeTypes.append(ucmColumnName);
            attributeTypes.append(" ");
            // With a parameter, the type comes from its default value, so an argument of another
            // type does not change the hint.
            SearchValue.Type searchValueType = (parameterDef != null)
                    ? parameterDef.getDefaultValue().getSearchValueType()
                    : condition.getSearchValue().getSearchValueType();
            // Relative types are reported as date; CURRENTUSER is reported as text because it is
            // resolved to a user name.
            switch (searchValueType) {
                case CURRENTUSER:
                case TEXT:
                    attributeTypes.append("text");
                    break;
                case RELATIVEDATE:
                case DATE:
                case DATETIME:
                case RELATIVEDATETIME:
                    attributeTypes.append("date");
                    break;
                case DECIMAL:
                    attributeTypes.append("decimal");
                    break;
                case NUMBER:
                    attributeTypes.append("int");
                    break;
                // Any other type appends no type name, leaving the entry as the column name
                // followed by a space.
                default:
                    break;
            }
            return attributeTypes.toString();
        }
        // Each side is compiled on its own, so a subtree with no usable conditions just drops out.
        String left = compileAttributeTypes(searchNode.getLeftOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        String right = compileAttributeTypes(searchNode.getRightOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        // Nulls are skipped so no empty entries or stray commas appear; "xA text" and null give
        // "xA text", while "xA text" and "xB int" give "xA text,xB int".
        if (left == null && right == null) {
            return null;
        } else if (left == null) {
            return right;
        } else if (right == null) {
            return left;
        }
        // Operator nodes add no entry of their own; both AND and OR trees give a flat list.
        return left + "," + right;
    }

    /**
     * Creates a query expression that excludes form/hcsp documents and matches the given repository app ID.
     *
     * @param repoAppNameId repository app to match
     * @return default search expression
     */
    protected Object compileDefaultSearch(NameId repoAppNameId) {
        // The app ID is written as its decimal number, so a source ID of 7 gives a matches clause
        // with `7` on the app ID column.
        return MessageFormat.format(OPERATOR_FORMAT_DEFAULT_SEARCH, getRepositoryField("system.appId"), Long.toString(repoAppNameId.getId()));
    }


    /**
     * Generates the UCM query expression for a given condition in a search node.
     *
     * @param condition Search condition for which an expression will be generated
     * @param parameterDef Parameter definition of the parameter, if any, associated with the condition
     * @param argument Argument providing any override to the operator and/or value of the condition
     * @param repoAppId App to be queried for query expression
     * @param repAppItem Field in the app that is being operated on
     *
     * @return Generated query expression
     */
    protected Object compileCondition(Search.Condition condition, Search.ParameterDefinition parameterDef,
                                    SearchArgument argument, NameId repoAppId, PersistedSearch.RepositoryApplicationItem repAppItem)
            throws ImagingException {
        // The value is the one left after argument, read-only and required rules, with relative
        // dates already made absolute.
        SearchValue searchValue = getSearchValue(condition, parameterDef, argument);
        // A condition with no usable value yields null, which join then drops from its parent
        // expression.
        if (!SearchBuilder.isValueValid(searchValue)) {
            return null;
        }
        String ucmColumnName;
        // Same column choice as in compileAttributeTypes, so the type hints and the query name the
        // same columns.
        if (condition.isProperty()) {
            Search.Condition.Property property = condition.getProperty();
            ucmColumnName = UCM_COLUMN_NAMES_BY_PROPERTY.get(property);
        } else {
            ucmColumnName = repAppItem.getRepositoryFieldId();
        }

        // Dates, and date times coming from a relative date time parameter, are compiled as date conditions
        if (searchValue.getSearchValueType() != SearchValue.Type.DATE
                        && (searchValue.getSearchValueType() != SearchValue.Type.DATETIME
                        || (parameterDef == null || !parameterDef.getDefaultValue().getSearchValueType().equals(
                        SearchValue.Type.RELATIVEDATETIME)))) {
            // Only DATE values, and DATETIME values whose parameter default is RELATIVEDATETIME,
            // go to the date branch; any other DATETIME is compared as its string value here.
            String searchStringValue = searchValue.getStringValue();
            String repoOperator;
            String[] disallowedTokens;
            // Full text conditions ignore the operator and use the ftx pattern with its own
            // forbidden token.
            if (condition.getProperty() == Search.Condition.Property.DOCUMENT_CONTENT) {
                repoOperator = OPERATOR_FORMAT_FULL_TEXT_SEARCH;
                disallowedTokens = FULL_TEXT_VALUE_DELIMITERS;
            } else {
                // The operator can come from the argument, the parameter default or the condition,
                // in that order.
                Search.Operator operator = getSearchOperator(condition, parameterDef, argument);
                repoOperator = OPERATOR_FORMATS_BY_OPERATOR.get(operator);
                // For text values, EQUAL and NOT_EQUAL are swapped for matches-based patterns;
                // other operators keep their map pattern.
                if (TypedValue.typeOfValue(searchValue.getValue()) == FieldType.TEXT) {
                    if (operator == Search.Operator.EQUAL) {
                        repoOperator = OPERATOR_FORMAT_TEXT_EQUALS;
                    } else if (operator == Search.Operator.NOT_EQUAL) {
                        repoOperator = OPERATOR_FORMAT_TEXT_NOT_EQUALS;
                    } else if (operator == Search.Operator.BEGINS_WITH || operator == Search.Operator.ENDS_WITH) {
                        // Only repositories of type UCM10G get the value wrapped in double quotes,
                        // for example abc becomes "abc" inside the backquotes.
                        if (repositoryDetail.getRepositoryType() == RepositoryDetail.TYPE.UCM10G) {
                            // On UCM 10g, quote begins/ends-with values
                            searchStringValue = "\"" + searchStringValue + "\"";
                        }
                    }
                }
                // Values placed in backquotes may not contain a backquote.
                disallowedTokens = QUERY_TEXT_VALUE_DELIMITERS;
            }
            // Checking before formatting stops a value such as a`b from ending the backquoted
            // value and adding its own clause.
            validateSearchValue(searchStringValue, disallowedTokens);
            // For EQUAL on a text column xName with value Smith, this gives (xName <matches>
            // `Smith`).
            return MessageFormat.format(repoOperator, ucmColumnName, searchStringValue);
        } else {
            // Date values become ranges or shifted bounds instead of one equality on a timestamp.
            return compileDateCondition(ucmColumnName, getSearchOperator(condition, parameterDef, argument),
                    (Date) searchValue.getValue(), searchValue.getSearchValueType(), parameterDef, condition);
        }
    }

    /**
     * Validates that the given search value does not contain a token that would end the value inside the UCM query
     * expression.
     *
     * @param searchStringValue item to search for inclusion of illegal values
     *
     * @param disallowedTokens Array of strings to locate as endpoints of a search value
     */
    private void validateSearchValue(String searchStringValue, String[] disallowedTokens) throws ImagingException {
        // A null value has nothing to check and is let through.
        if (searchStringValue == null) {
            return;
        }
        Locale userLocale = SessionContext.getUserLocale();
        // Both value and token are lower-cased in the user's locale, so "</FTX" is caught as well
        // as "</ftx".
        String lowerSearchStringValue = searchStringValue.toLowerCase(userLocale);
        for (String disallowedToken : disallowedTokens) {
            // Any occurrence of the token rejects the whole search with an exception rather than
            // escaping the value.
            if (lowerSearchStringValue.indexOf(disallowedToken.toLowerCase(userLocale)) >= 0) {
                throw new ImagingException(userLocale, "TCM-05016", new String[0]);
            }
        }
    }

    /**
     * Generates a query expression comparing a field with a date.
     *
     * @param fieldText The UCM column to compare
     * @param operator the comparison operator
     * @param dateValue the date value used in the query
     * @param type type of the search value (date or date time)
     * @param parameterDef parameter definition associated with the condition, if any
     * @param condition the search condition
     * @return The String representation of the query expression.
     */
    protected Object compileDateCondition(String fieldText, Search.Operator operator, Date dateValue,
                                        SearchValue.Type type, Search.ParameterDefinition parameterDef, Search.Condition condition) {
        // Dates are a bit tricky when all we have for comparison and storage is dates and times. A date is the range
        // of times from midnight of one day to before midnight the next day.  So if we're doing a date
        // comparison, we need to have at least two comparisons.
        Calendar calendar = Calendar.getInstance(SessionContext.getUserLocale());
        // The calendar uses the default time zone, so DATETIME values are split into days in that
        // zone.
        calendar.setTime(dateValue);
        // Formatted strings carry a numeric offset from the Z pattern, so the service can place
        // each bound in time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", SessionContext.getUserLocale());

        // If no datetime type to deal with, just consider the date.  The times must all be set to the same thing,
        // i.e. midnight, and the date is taken as midnight GMT.
        if (type == SearchValue.Type.DATE) {
            // For DATE the year, month and day are copied into a GMT calendar at midnight, so the
            // day is a GMT day whatever the server's zone.
            Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), SessionContext.getUserLocale());
            // Milliseconds are not set by this call; the formatter below does not print them.
            gmtCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            calendar = gmtCalendar;
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // Set to midnight
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // With day D, startDate is D at 00:00:00, tomorrowDate is D+1 at 00:00:00 and endStartDate
        // is D at 23:59:59.
        String startDate = dateFormat.format(calendar.getTime());
        // DAY_OF_YEAR addition rolls over month and year ends, so the last day of a year gives the
        // first day of the next.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrowDate = dateFormat.format(calendar.getTime());
        // Going back one second from the next midnight gives the last whole second of the original
        // day.
        calendar.add(Calendar.SECOND, -1);
        String endStartDate = dateFormat.format(calendar.getTime());

        // For comparisons with a date, if we want to "include" the end points, then envelop ourselves accordingly.
        switch (operator) {
            // Equality on a day means any time from its first to its last second, both included.
            case EQUAL:
                return createInclusiveClause(fieldText, startDate, endStartDate);
            // Inequality is the negation of that day range, also keeping rows whose column is
            // empty.
            case NOT_EQUAL:
                return "(<NOT> (" + createInclusiveClause(fieldText, startDate, endStartDate) + ") <OR> " + fieldText
                        + " = ``)";
            // Greater than a day means from the next midnight on, so no time on the given day
            // matches.
            case GREATER_THAN:
                return join(fieldText, Search.Operator.GREATER_THAN_OR_EQUAL, tomorrowDate);
            // Less than or equal to a day takes its last second as the bound, so the whole day is
            // included.
            case LESS_THAN_OR_EQUAL:
                return join(fieldText, Search.Operator.LESS_THAN_OR_EQUAL, endStartDate);
            // GREATER_THAN_OR_EQUAL and LESS_THAN compare with the day's midnight, which already
            // includes or excludes the whole day.
            default:
                return join(fieldText, operator, startDate);
        }
    }

    /**
     * Builds (field >= start AND field <= end), with both bounds in backquotes through the
     * comparison patterns.
     */
    private String createInclusiveClause(String fieldText, String startDate, String endDate) {
        return (String) join(join(fieldText, Search.Operator.GREATER_THAN_OR_EQUAL, startDate), Search.Operator.AND,
                join(fieldText, Search.Operator.LESS_THAN_OR_EQUAL, endDate));
    }


    /**
     * Generates an expression by joining two subexpressions according to the given operator.
     *
     * @param leftExpression one expression
     * @param operator operation to be performed on the two expressions
     * @param rightExpression the other expression
     *
     * @return Concatenated expression if both sub-expressions are non-null; otherwise, the non-null sub-expression
     *         or null.
     */
    protected Object join(Object leftExpression, Search.Operator operator, Object rightExpression) {
        // A null side returns the other side as is, which is how missing conditions drop out of
        // larger trees.
        if (leftExpression == null) {
            return rightExpression;
        } else if (rightExpression == null) {
            return leftExpression;
        }
        // The operator must have an entry in the static pattern map; the two sides fill {0} and
        // {1}.
        return MessageFormat.format(OPERATOR_FORMATS_BY_OPERATOR.get(operator), leftExpression, rightExpression);
    }

    /**
     * Implements the business rules governing coordination of search condition operators and parameterized search
     * arguments representing those operators.
     *
     * @param parameterDef If not null, there is a parameterized search for this condition.
     * @param argument If not null, there is an argument from a user search request.  An operator given in the
     *     argument must be the default operator or one of the possible operators of the parameter definition, and
     *     may not be given for a read-only parameter with at most one possible operator; otherwise, an exception is
     *     thrown.
     *
     * @return The operator to use in the search condition conforming with the required business rules and
     *     requirements; otherwise, an exception is thrown to indicate the search is invalid.
     *
     * @throws ImagingException If search arguments violate business rules
     */
    private Search.Operator getSearchOperator(Search.Condition condition, Search.ParameterDefinition parameterDef,
                                              SearchArgument argument) throws ImagingException {
        // If there is no parameter definition, whatever is in the search condition is what we need to use.
        if (parameterDef == null) {
            // Without a parameter the condition's own operator is used and any argument operator
            // is ignored.
            return condition.getSearchOperator();
        }
        Search.Operator operator = null;
        // If there is a argument defined, there may be an operator specified for use in the argument.
        if (argument != null) {
            // A null operator in the argument means the caller left it to the defaults below.
            operator = argument.getOperatorValue();
            if (operator != null) {
                // A read-only parameter with zero or one allowed operator rejects any operator
                // from the caller, even one equal to its default.
                if (parameterDef.isReadOnly() && parameterDef.getPossibleOperators().size() <= 1) {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05014", new String[0]);
                }
                // An operator must be the default or in the possible operators list; for example
                // LESS_THAN is rejected when only EQUAL is default and the list is empty.
                if (operator != parameterDef.getDefaultOperator() && !parameterDef.getPossibleOperators().contains(operator)) {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05012", new String[] { operator.name() });
                }
            }
        }
        // So if the argument doesn't exist or it doesn't care, then use the parameter definition's default operator.
        if (operator == null) {
            // Used when there is no argument or it gave no operator.
            operator = parameterDef.getDefaultOperator();
            if (operator == null) {
                // No default operator on the parameter definition, so fall back to the condition's operator.
                operator = condition.getSearchOperator();
            }
        }
        return operator;
    }

    /**
     * Implements the business rules governing coordination of search condition values and the parameterized search
     * arguments representing those values.
     *
     * @param parameterDef If not null, there is a parameterized search for this condition.  A required parameter
     *     must end up with a valid value.
     * @param argument If not null, there is an argument from a user search request.  A read-only parameter may not
     *     be given a value other than its default value; otherwise, an exception is thrown.
     *
     * @return The search value to use in the search condition; otherwise, an exception is thrown to indicate the
     *     search is invalid.
     *
     * @throws ImagingException If search arguments violate business rules
     */
    private SearchValue getSearchValue(Search.Condition condition, Search.ParameterDefinition parameterDef,
                                       SearchArgument argument) throws ImagingException {
        // The value starts as null so that, with no parameter or no argument, the condition's
        // value is the fallback.
        SearchValue searchValue = null;
        if (parameterDef != null) {
            // An argument's value is checked only when valid, so an empty argument never trips the
            // read-only rule.
            if (argument != null) {
                searchValue = argument.getParameterValue();
                // A read-only parameter may receive only its own default value; any other valid
                // value throws.
                if (SearchBuilder.isValueValid(searchValue) && parameterDef.isReadOnly() && !searchValue.equals(
                        parameterDef.getDefaultValue())) {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-05014", new String[0]);
                }
            }
            // Read-only parameters always use their default, whatever the argument held.
            if (parameterDef.isReadOnly()) {
                searchValue = parameterDef.getDefaultValue();
            }
            // A required parameter with no valid value from argument or default fails before
            // falling back to the condition's value.
            if (!SearchBuilder.isValueValid(searchValue) && parameterDef.isRequired()) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-05009", new String[] { parameterDef.getName() });
            }
        }
        // Optional parameters without a valid value, and conditions without a parameter, use the
        // value stored in the condition.
        if (!SearchBuilder.isValueValid(searchValue)) {
            searchValue = condition.getSearchValue();
        }
        // Conversions run only on a valid value; an invalid one is returned as is and
        // compileCondition then skips the condition.
        if (SearchBuilder.isValueValid(searchValue)) {
            // An empty CURRENTUSER value becomes a TEXT value with the session user's name; a
            // non-empty one is left unchanged.
            if (searchValue.getSearchValueType() == SearchValue.Type.CURRENTUSER && (searchValue.getValue() == null || searchValue.getStringValue()
                    .isEmpty())) {
                searchValue = new SearchValue(SearchValue.Type.TEXT, SessionContext.getUser().getName());
            } else if (searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATE) {
                // A relative value is an integer day offset from now; RELATIVEDATE becomes DATE
                // and RELATIVEDATETIME becomes DATETIME.
                Date absoluteDate = getAbsoluteDate((Integer) searchValue.getValue());
                searchValue = new SearchValue(SearchValue.Type.DATE, absoluteDate);
            } else if (searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATETIME) {
                Date absoluteDate = getAbsoluteDate((Integer) searchValue.getValue());
                searchValue = new SearchValue(SearchValue.Type.DATETIME, absoluteDate);
            }
        }
        return searchValue;
    }

    /**
     * Adds the offset in days to the current moment, keeping the time of day, so -7 gives the same
     * time seven days earlier.
     */
    private Date getAbsoluteDate(Integer dateOffset) throws ImagingException {
        Calendar calendar = Calendar.getInstance(SessionContext.getUserLocale());
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, dateOffset);
        Date absoluteDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // The year test runs on the day after the result, so a result on the last day of 9999 is
        // rejected too.
        if (calendar.get(Calendar.YEAR) <= 0 || calendar.get(Calendar.YEAR) > 9999) {
            // The offset date is outside years 1 to 9999
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-70021", new String[] { dateOffset.toString() });
        }
        return absoluteDate;
    }


    /**
     * Called once from the constructor; getRepositoryField needs repositoryDetail to be set.
     */
    private void init() {
        // Hard-coded search by these system columns
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Search.Condition.Property.CREATE_DATE, getRepositoryField("system.createDate"));
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Search.Condition.Property.CREATED_BY_NAME, getRepositoryField("system.createBy"));
        // Document ID conditions compare with dDocName directly rather than a repository property.
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Search.Condition.Property.UCMDOCUMENTID, "dDocName");
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Search.Condition.Property.BATCHID, getRepositoryField("system.batchId"));
        // Null because there is no corresponding UCM field.  Full text search will be used to "invent" this property.
        UCM_COLUMN_NAMES_BY_PROPERTY.put(Search.Condition.Property.DOCUMENT_CONTENT, null);

        // system property mapping
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.DOCUMENT_ID, "dDocName");
        // Some selected properties use fixed column names, while create date, creator and batch
        // use names from the repository properties.
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.UCMDOCUMENTID, "UCM_dDocName");
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.CREATE_DATE, getRepositoryField("system.createDate"));
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.CREATED_BY_NAME, getRepositoryField("system.createBy"));
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.SIZE, "VaultFileSize");
        SYSTEM_FIELDS_TRANSLATOR.put(Search.SelectedField.DocumentProperty.BATCHID, getRepositoryField("system.batchId"));
    }

    /**
     * Reads the column name stored under the key for this repository from UcmDocUtils.
     */
    private String getRepositoryField(String key) {
        return UcmDocUtils.getRepositoryProp(repositoryDetail, key);
    }
}
