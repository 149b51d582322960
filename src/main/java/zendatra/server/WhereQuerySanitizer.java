package zendatra.server;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhereQuerySanitizer {
  // Basic constants
  private final String TRACE_SECTION = "querysanitizer";

  // SQL stop-words to check for potential injection attempts
  // This set is checked against the non-value portion of each clause.
  private final Set<String> SQL_STOP_WORDS = new HashSet<String>(Arrays.asList(
      "drop", "select", "union", "insert", "update", "if", "delete", "alter",
      "create", "truncate", "exec", "execute", "cast", "declare", "xp_", "--",
      "/*", "*/", ";",
      "waitfor", "delay", "benchmark", "@@", "sysobjects", "information_schema"));

  // SQL stop-words to check for potential injection attempts
  // This set is used when an exception is thrown whenever a
  // stop-word is seen.
  private final Set<String> STRICT_SQL_STOP_WORDS = new HashSet<String>(Arrays.asList(
      "drop", "select", "union", "insert", "update", "if", "delete", "alter",
      "create", "truncate", "exec", "execute", "cast", "declare", "xp_",
      "waitfor", "delay", "benchmark", "from", "join", "group", "having",
      "order", "sysobjects", "information_schema"));

  private final String[] STRICT_DISALLOWED_TOKENS = {
      "<$", "$>", "--", "/*", "*/", ";", "@@"
  };

  private final Pattern STRICT_IDENTIFIER_PATTERN =
      Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

  // SQL operators
  private final String SQL_AND = " and ";
  private final String SQL_OR = " or ";

  // SQL operators
  private final String UQF_AND = " <and> ";
  private final String UQF_OR = " <or> ";

  // SQL operators
  private String m_and = SQL_AND;
  private String m_or = SQL_OR;

  // Allowed comparison operators
  private final Set<String> ALLOWED_OPERATORS = new HashSet<String>(Arrays.asList(
      "=", "!=", "<>", ">", "<", ">=", "<=",
      "like",
      "in",
      "is", // <field> IS NULL / <field> IS NOT NULL
      "between" // <field> BETWEEN { ts 'val1' } AND { ts 'val2' }
      ));

  /**
   * Sanitizes the query text in a specified DataBinder parameter. If the
   * "DisableQuerySanitizer" configuration is set to true, sanitization is
   * skipped. The sanitized query is then updated in the DataBinder.
   *
   * @param binder    The DataBinder containing the query.
   * @param paramName The key in the DataBinder holding the query text.
   * @throws ServiceException If query validation or sanitization fails.
   */
  public void sanitizeQueryText(DataBinder binder, String paramName) throws ServiceException {
    String query = binder.getLocal(paramName);
    if (query == null) {
      // Nothing to sanitize.
      return;
    }
    String sanitized;

    // Sanitize the query.
    sanitized = sanitizeQueryText(query);

    // For visibility, trace both the old and new queries.
    Report.trace(TRACE_SECTION, "Sanitized query [" + paramName + "]: " 
        + query + "  =>  " + sanitized, null);

    // Update the DataBinder with the sanitized query.
    binder.putLocal(paramName, sanitized);
  }

  /**
   * Strictly sanitizes the query text in a specified DataBinder parameter.
   * Unlike {@link #sanitizeQueryText(DataBinder, String)}, this method does not
   * check configuration; it rejects any instance of a SQL stop-word or clause
   * scoping issue (using {@code <$ ... $>}), regardless of sanitizer
   * configuration.
   * <p>
   * <b>Strict rules:</b>
   * </p>
   * <ul>
   *   <li>Any presence of a stop-word (as defined in STRICT_SQL_STOP_WORDS)
   *       will cause a ServiceException with illegal parameter error.</li>
   *   <li>Any occurrence of {@code <$ ... $>} will always raise an exception
   *       because no configuration can override that scoping.</li>
   * </ul>
   *
   * @param binder The DataBinder holding the query text.
   * @param paramName The DataBinder key holding the query text.
   * @throws ServiceException If any stop-word is detected or if a clause uses
   *     {@code <$ ... $>}.
   */
  public void sanitizeQueryTextStrict(DataBinder binder, String paramName) 
      throws ServiceException {
    String query = binder.getLocal(paramName);
    if (query == null) {
      return;
    }

    String sanitized;

    // For strict, we ignore configuration and perform checks directly.
    sanitized = sanitizeQueryTextStrict(query);

    // For visibility, trace both the old and new queries.
    Report.trace(TRACE_SECTION, "Strict sanitized query [" + paramName + "]: " 
        + query + "  =>  " + sanitized, null);

    binder.putLocal(paramName, sanitized);
  }

  /**
   * Sanitizes the query text, fully parenthesizing it and ensuring all
   * parentheses are balanced. If the query uses no parentheses, it is also
   * fully wrapped. If the parentheses are not balanced (e.g., four opening
   * parentheses but only three closing), an exception is thrown.
   *
   * @param query The query to be sanitized.
   * @return The sanitized query, keeping the original logical operators.
   * @throws ServiceException If the query format is invalid or sanitization fails.
   */
  public String sanitizeQueryText(String query) throws ServiceException {
    if (SharedObjects.getEnvValueAsBoolean("DisableQuerySanitizer", false)) {
      if (Report.m_verbose) {
        Report.trace(TRACE_SECTION, "Where clause sanitization is disabled.",
            null);
      }
      return query;
    }

    return sanitizeQueryTextEx(query, false);
  }

  /**
   * Strictly sanitizes the query text and always raises an exception if a SQL
   * stop-word or {@code <$ ... $>} scoping pattern is detected. This method
   * ignores the DisableQuerySanitizer configuration.
   *
   * @param query The query to be sanitized.
   * @return The sanitized query, keeping the original logical operators.
   * @throws ServiceException If any stop-word is detected or if a clause uses
   *     {@code <$ ... $>}.
   */
  public String sanitizeQueryTextStrict(String query) throws ServiceException {
    return sanitizeQueryTextEx(query, true);
  }

  private String sanitizeQueryTextEx(String query, boolean isStrict)
      throws ServiceException {
    if (query == null || query.trim().isEmpty()) {
      return query;
    }

    // Trim and normalize all whitespace to single spaces.
    String original = query.trim().replaceAll("\\s+", " ");
    if (isStrict) {
      validateStrictQueryText(original);
    }

    // Split into top-level clauses (ignoring operators in nested parentheses).
    List<String> clauses = splitClauses(original);
    if (clauses.isEmpty()) {
      throw new ServiceException("!$Invalid query format: No clauses found");
    }

    // Reassemble the query from each clause, preserving any original logical
    // operator used.
    StringBuilder result = new StringBuilder();
    int from = 0;
    for (int i = 0; i < clauses.size(); i++) {
      String clause = clauses.get(i);
      // A group in parentheses is sanitized as a query of its own.
      String sanitizedClause = clause.startsWith("(") && isFullyWrappedByParentheses(clause)
          ? sanitizeQueryTextEx(clause, isStrict) : sanitizeSingleClause(clause, isStrict);

      if (i > 0) {
        // Determine which operator (and/or) was used between clause[i-1]
        // and clause[i], looking from where clause[i-1] stands, after the
        // clause before it (a clause may be repeated).
        // If neither is found, default to "AND".
        from = original.indexOf(clauses.get(i - 1), from);
        String conj = extractConjunction(original.substring(from), clauses.get(i - 1), clause);
        from += clauses.get(i - 1).length();
        result.append(' ').append(conj).append(' ');
      }
      result.append(sanitizedClause);
    }

    // Wrap the entire sanitized query in parentheses.
    return '(' + result.toString() + ')';
  }

  /**
   * Splits the given query into top-level clauses by scanning for logical
   * operators ("AND" or "OR") that occur outside of parentheses and quoted
   * values. Throws a
   * ServiceException if parentheses are unbalanced.
   *
   * @param query The normalized query string.
   * @return A list of top-level clauses.
   * @throws ServiceException If unbalanced parentheses are detected.
   */
  private List<String> splitClauses(String query) throws ServiceException {
    List<String> clauses = new ArrayList<String>();

    if (query.startsWith("(") && query.endsWith(")")) {
      boolean fullyWrapped = isFullyWrappedByParentheses(query);
      if (fullyWrapped) {
        query = query.substring(1, query.length() - 1).trim();
      }
    }

    int depth = 0;
    int start = 0;
    char quote = 0;
    boolean inBetween = false;
    for (int i = 0; i < query.length(); i++) {
      char c = query.charAt(i);
      if (quote != 0) {
        // Inside a quoted value nothing nests or splits; it ends at a quote
        // that the end, a space, a comma, ')' or '}' follows, so that a quote
        // in the value (it's, it''s) stays in it.
        if (c == quote && (i + 1 == query.length()
            || " ,)}".indexOf(query.charAt(i + 1)) >= 0)) {
          quote = 0;
        }
        continue;
      }
      if (c == '\'' || c == '"') {
        quote = c;
      } else if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth < 0) {
          throw new ServiceException("!$Invalid query format: Unbalanced parentheses");
        }
      }
      if (depth == 0) {
        String lower = query.toLowerCase(Locale.ROOT);
        if (lower.startsWith(" between ", i)) {
          inBetween = true;
        }
        // The first "AND" after BETWEEN joins its two bounds: it stays in
        // the clause.
        if (inBetween && lower.startsWith(m_and, i)) {
          inBetween = false;
          i += (m_and.length() - 1);
        }
        // Check if we have an "AND" operator at this point.
        else if (i + m_and.length() <= query.length() && lower.startsWith(m_and, i)) {
          addClause(clauses, query, start, i);
          // Move the "start" index after the " and "
          i += (m_and.length() - 1); // skip the rest of that operator
          start = i + 1;
        }
        // Check if we have an "OR" operator at this point.
        else if (i + m_or.length() <= query.length() && lower.startsWith(m_or, i)) {
          addClause(clauses, query, start, i);
          i += (m_or.length() - 1); // skip the rest of that operator
          start = i + 1;
        }
      }
    }
    // Add any remaining clause.
    addClause(clauses, query, start, query.length());
    if (depth != 0) {
      throw new ServiceException("!$Invalid query format: Unbalanced parentheses");
    }
    if (clauses.isEmpty()) {
      throw new ServiceException("!$Invalid query format: No clauses found");
    }
    return clauses;
  }

  private void addClause(List<String> list, String source, int from, int to) {
    if (from < to) {
      String clause = source.substring(from, to).trim();
      if (!clause.isEmpty()) {
        list.add(clause);
      }
    }
  }

  private boolean isFullyWrappedByParentheses(String s) {
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth == 0 && i != s.length() - 1) {
          return false;  // outer group closes before the end
        }
      }
    }
    return (depth == 0);
  }

  /**
   * Sanitizes a single clause of the query. Checks for stop-words in the
   * non-value portion and rejects the clause if one is found, then escapes
   * the value side.
   *
   * @param clause The clause to sanitize.
   * @param isStrict If true, enables strict parsing; if false,
   *     parsing can be relaxed behind sanitizer configuration.
   * @return The sanitized clause.
   * @throws ServiceException If the clause is malformed or contains illegal
   *                          operators or potential injection.
   */
  private String sanitizeSingleClause(String clause, boolean isStrict)
      throws ServiceException {
    String original = clause.trim();
    String lowerOriginal = original.toLowerCase(Locale.ROOT);

    // Define the non-value portion of clause to do a stop-word check.
    int firstBoundary = lowerOriginal.indexOf(' ');
    if (firstBoundary < 0) {
      firstBoundary = lowerOriginal.length();
    }
    int secondBoundary = lowerOriginal.indexOf(' ', firstBoundary + 1);
    if (secondBoundary < 0) {
      secondBoundary = lowerOriginal.length();
    }
    String nonValuePortion = lowerOriginal.substring(0, secondBoundary);

    // Verify clause against SQL stop-words to determine whether an injection
    // attempt is being made.
    for (String w : SQL_STOP_WORDS) {
      Pattern p = Pattern.compile("\\b" + Pattern.quote(w) + "\\b");
      if (p.matcher(nonValuePortion).find()) {
        // SQL stop-word detected in the non-value portion. Potential SQL
        // injection attempt.
        Report.trace(TRACE_SECTION,
          "SQL stop-word detected in clause: " + clause, null);
        throw new ServiceException("!$Illegal parameters: Potential SQL injection");
      }
    }

    // We expect something like: <field> <operator> <value> 
    // e.g.: dDocName = 'value'
    // The regex tries to capture <field>, <operator>, <value>
    // group(1) => left side  (e.g. dDocName)
    // group(2) => operator   (e.g. =, like, <, >=)
    // group(3) => right side (e.g. 'value', "value", 123)
    String regex = "^\\s*([\\w\\.]+)\\s*([<>=!]+|\\w+)\\s*(.*?)\\s*$";
    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(original);

    if (!m.matches()) {
      // If it doesn't match, it's not a simple <field> <op> <value> clause.
      Report.trace(TRACE_SECTION,
          "Clause does not match expected pattern: " + clause, null);
      throw new ServiceException("!$Invalid clause format: " + clause);
    }

    String column = m.group(1);   // e.g. dDocName or DocMetaDefinition.dCaption
    String operator = m.group(2); // e.g. =, LIKE, IN, <, >
    String value = m.group(3).trim();

    if (isStrict) {
      validateStrictClause(column, value, original);
    }

    // Validate operator
    String lowerOp = operator.toLowerCase(Locale.ROOT);
    if (!ALLOWED_OPERATORS.contains(lowerOp)) {
      throw new ServiceException("!$Unsupported operator: " + operator);
    }

    // Escape/validate the value side
    String safeValue = sanitizeValue(value, lowerOp, isStrict);

    // Rebuild in place: keep group(1) [<field>] and group(2) [<operator>] intact
    int valuePos = original.lastIndexOf(value);
    if (valuePos < 0) {
      // Should never happen as long as regex-group(3) is correct.
      valuePos = original.length();
    }
    return original.substring(0, valuePos) + safeValue
      + original.substring(valuePos + value.length());
  }

  /**
   * Sanitizes a value in an individual clause.
   *
   * @param value The parsed value.
   * @param lowerOperator        The operator used in the clause, in lowercase form.
   * @param isStrict If true, enables strict parsing; if
   *        false, parsing can be relaxed behind sanitizer configuration.
   * @return The sanitized value.
   * @throws ServiceException If the value is malformed or contains illegal
   *                          operators or potential injection.
   */
  private String sanitizeValue(String value, String lowerOperator, boolean isStrict)
      throws ServiceException {

    // Handle IN operator
    if (lowerOperator.equals("in") && value.startsWith("(") && value.endsWith(")")) {
      // e.g.: IN ( 'ABC-101', 'ABC-102', ...)
      // 1) Split them by commas (naive split).
      // 2) Escape each token
      // 3) Rejoin
      String inner = value.substring(1, value.length() - 1).trim();
      // Split by comma. Naive approach: values with embedded commas in quotes
      // are not handled.
      String[] items = inner.split("\\s*,\\s*");
      StringBuilder safeList = new StringBuilder("(");
      for (int j = 0; j < items.length; j++) {
        if (j > 0) {
          safeList.append(", ");
        }
        // sanitize each item individually
        safeList.append(sanitizeValue(items[j], "=", isStrict)); // treat each as equality
      }
      safeList.append(")");
      return safeList.toString();
    }

    // Handle BETWEEN operator
    if (lowerOperator.equals("between")) {
      // e.g.: BETWEEN { ts '2025-01-01' } AND { ts '2025-01-07' }
      // Separate the low and high bounds at the first " and ", then
      // sanitize each side as an equality value.

      int andPos = value.toLowerCase(Locale.ROOT).indexOf(" and ");
      if (andPos < 0) {
        // Not a valid BETWEEN
        throw new ServiceException("!$Invalid BETWEEN format: " + value);
      }
      String low = value.substring(0, andPos).trim();
      String high = value.substring(andPos + 5).trim(); // skip " and "
      return sanitizeValue(low, "=", isStrict) + " AND " + sanitizeValue(high, "=", isStrict);
    }

    // Handle IS NULL / IS NOT NULL
    if (lowerOperator.equals("is")) {
      // If the 'value' is "null" or "not null", we pass it through
      String lowerVal = value.toLowerCase(Locale.ROOT);
      if (lowerVal.equals("null") || lowerVal.equals("not null")) {
        return lowerVal.toUpperCase(Locale.ROOT);
      }
      // else fallthrough
    }

    // Check if it's a date/time, e.g. wrapped in {ts '...'}
    // In strict mode, enforce known-safe date formats.
    if (isDateLike(value, lowerOperator, isStrict)) {
      if (!isStrict && value.startsWith("{ts '") && value.endsWith("'}")) {
        String inner = value.substring("{ts '".length(),
            value.length() - "'}".length());
        return "{ts '" + inner.replace("'", "''") + "'}";
      }
      return value;
    }

    // Strict mode requires a value
    if (isStrict && value.length() == 0) {
      throw new ServiceException("!$Invalid clause format: missing value");
    }

    // If quoted with single quotes
    if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
      String inner = value.substring(1, value.length() - 1);
      return "'" + inner.replace("'", "''") + "'";
    }

    // If quoted with double quotes
    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
      String inner = value.substring(1, value.length() - 1);
      return "\"" + inner.replace("\"", "\"\"") + "\"";
    }

    // If numeric
    if (isNumeric(value)) {
      return value;
    }

    // Otherwise, it's a raw string => wrap in single quotes + escape internal quotes
    return "'" + value.replace("'", "''") + "'";
  }

  /**
   * Checks if a value looks like a date/time for a comparison operator,
   * e.g. "{ts 'yyyy-mm-dd'}", "{ts 'yyyy-mm-dd hh:mm:ss'}" or "m/d/yyyy".
   */
  private boolean isDateLike(String value, String lowerOperator, boolean isStrict) {
    if (!isComparisonOperator(lowerOperator)) {
      return false;
    }
    if (isStrict) {
      return isStrictDateLike(value);
    }
    // Non-strict: keep legacy formatting behavior.
    if (value.startsWith("{ts '") && value.endsWith("'}")) {
      // The internal date is not checked in non-strict mode; its quotes
      // are escaped by the caller.
      return true;
    }
    return value.matches("\\d{1,2}/\\d{1,2}/\\d{2,4}[\\d\\s:./AaPpMm]*");
  }

  private boolean isStrictDateLike(String value) {
    if (value.startsWith("{ts '") && value.endsWith("'}")) {
      String inner = value.substring("{ts '".length(),
          value.length() - "'}".length());
      return inner.matches(
          "\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,9})?)?");
    }
    return value.matches(
        "\\d{1,2}/\\d{1,2}/\\d{2,4}(\\s+\\d{1,2}:\\d{2}(:\\d{2})?(\\s*[AaPp][Mm])?)?");
  }

  private boolean isComparisonOperator(String lowerOperator) {
    return lowerOperator.equals("=") || lowerOperator.equals("!=")
        || lowerOperator.equals("<>") || lowerOperator.equals(">")
        || lowerOperator.equals("<") || lowerOperator.equals(">=")
        || lowerOperator.equals("<=");
  }

  private void validateStrictQueryText(String query) throws ServiceException {
    String lower = query.toLowerCase(Locale.ROOT);
    for (int i = 0; i < STRICT_DISALLOWED_TOKENS.length; i++) {
      String token = STRICT_DISALLOWED_TOKENS[i].toLowerCase(Locale.ROOT);
      if (lower.indexOf(token) >= 0) {
        Report.trace(TRACE_SECTION,
            "Strict SQL token detected in query: " + query, null);
        throw new ServiceException("!$Illegal parameters: Potential SQL injection");
      }
    }
    for (String word : STRICT_SQL_STOP_WORDS) {
      Pattern p = Pattern.compile("\\b" + Pattern.quote(word) + "\\b");
      if (p.matcher(lower).find()) {
        Report.trace(TRACE_SECTION,
            "Strict SQL stop-word detected in query: " + query, null);
        throw new ServiceException("!$Illegal parameters: Potential SQL injection");
      }
    }
  }

  private void validateStrictClause(String column, String value, String clause)
      throws ServiceException {
    if (!STRICT_IDENTIFIER_PATTERN.matcher(column).matches()) {
      Report.trace(TRACE_SECTION,
          "Strict identifier check failed in clause: " + clause, null);
      throw new ServiceException("!$Invalid clause format: " + clause);
    }
    if (isConstantValue(column)) {
      Report.trace(TRACE_SECTION,
          "Constant predicate detected in clause: " + clause, null);
      throw new ServiceException("!$Illegal parameters: Potential SQL injection");
    }
  }

  private boolean isConstantValue(String value) {
    if (value == null) {
      return false;
    }
    String trimmed = value.trim();
    if (trimmed.length() == 0) {
      return false;
    }
    if (isNumeric(trimmed)) {
      return true;
    }
    if ((trimmed.startsWith("'") && trimmed.endsWith("'"))
        || (trimmed.startsWith("\"") && trimmed.endsWith("\""))) {
      return true;
    }
    return false;
  }

  /**
   * Searches for a conjunction (logical "and" or "or") that appears between the
   * end of the "previous" clause and the start of the "next" clause.
   *
   * @param full     The original full query.
   * @param previous The previous clause.
   * @param next     The next clause.
   * @return The conjunction, or "AND" if none is found.
   */
  private String extractConjunction(String full, String previous, String next) {
    // if we can't locate the substring in 'full',
    // we will default to "AND".
    int prevEnd = full.indexOf(previous) + previous.length();
    if (prevEnd < 0) {
      return "AND";
    }
    int nextStart = full.indexOf(next, prevEnd);
    if (nextStart < 0) {
      return "AND";
    }

    // everything between "prevEnd" and "nextStart" should contain either "and" or "or"
    String between = full.substring(prevEnd, nextStart).trim();
    String lower = between.toLowerCase(Locale.ROOT);
    if (lower.equals("and") || lower.equals("or")) {
      // Return the exact text from the original, e.g. "AnD" or "oR"
      return between;
    } else {
      // fallback
      Report.trace(TRACE_SECTION,
        "Unable to detect logical operator between '" + previous + "' and '" + next
            + "'. Defaulting to AND.",
        null);
      return "AND";
    }
  }
  /**
   * Helper method to check if a string is numeric.
   *
   * @param val The string to evaluate.
   * @return true if the string consists solely of digits; false otherwise.
   */
  private boolean isNumeric(String val) {
    if (val == null || val.isEmpty()) {
      return false;
    }
    for (int i = 0; i < val.length(); i++) {
      if (!Character.isDigit(val.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 175342 $";
  }
}
