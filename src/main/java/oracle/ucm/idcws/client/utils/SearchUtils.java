/*
 * Builds the text of a storage query by appending clauses to a builder the caller owns, one clause
 * for each operator that has an option value. The operator is chosen by a suffix on the option
 * keys: a key like size is looked up as size, size<, size> and size!, or with the string suffixes
 * %, !%, ^, $ and :. Values come from ProgramOptionsProcessor.get, which receives the whole
 * suffixed key array, and are then filtered through ClientUtils; a null result skips that clause.
 * Clauses are joined by <AND> only when the builder already holds text, so several calls can build
 * up one query in call order.
 */
package oracle.ucm.idcws.client.utils;

import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Helper utility that turns program options into search query criteria for
 * WebServices clients.
 */
public class SearchUtils {
    /**
     * Returns version information with respect to the current
     * source code branch and its last revision number.
     */
    public static Object idcVersionInfo(Object obj) {
        // The argument is ignored; every call returns the same constant string.
        return IDC_VERSIONINFO;
    }

    /**
     * Constant returned by idcVersionInfo; nothing else in this class reads it.
     */
    private static final String IDC_VERSIONINFO = "releaseInfo=dev,releaseRevision=$Rev: 128395 $";

    /**
     * Appends date or number criteria for the first key to
     * <code>storageCriteriaStringBuilder</code>, joined with &lt;AND&gt;.
     * Option values are looked up under the keys themselves (equals), the
     * keys + '&lt;' (less than or equal), the keys + '&gt;' (greater than or
     * equal) and the keys + '!' (not equal). Values that are empty after
     * trimming are ignored.
     * 
     * @param inputParameters
     *            key value pair input parameters
     * @param storageCriteriaStringBuilder
     *            the storage criteria string builder
     * @param keys
     *            the option keys; the first one is used as the query field
     */
    public static void processDateNumberQueryParam(
        ProgramOptionsProcessor inputParameters,
        StringBuilder storageCriteriaStringBuilder,
        String... keys)
    {

        // Only the first key names the field in each emitted clause; the other keys only serve as
        // alternative option names for the lookup. keys must hold at least one element, or this
        // index throws ArrayIndexOutOfBoundsException.
        final String firstField = keys[0];

        // The four lookup arrays have the same length and order as keys and differ only in the
        // appended suffix, so keys {size, s} yield {size, s}, {size<, s<}, {size>, s>} and {size!,
        // s!}.
        String[] equalsQualifiersWithoutRemainder = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            equalsQualifiersWithoutRemainder[i] = keys[i];
        }

        String[] lessthanequalsQualifiersWithoutRemainder = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            lessthanequalsQualifiersWithoutRemainder[i] = keys[i] + "<";
        }

        String[] greaterthanequalsQualifiersWithoutRemainder = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            greaterthanequalsQualifiersWithoutRemainder[i] = keys[i] + ">";
        }

        String[] notequalsQualifiersWithoutRemainder = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            notequalsQualifiersWithoutRemainder[i] = keys[i] + "!";
        }

        // A null value leaves the builder untouched for this operator; that happens when no key
        // has a value or when the value is empty after trimming.
        String value = ClientUtils.getStringIfPostTrimNonEmpty(inputParameters
            .get(equalsQualifiersWithoutRemainder));

        if (value != null) {
            // The separator is added only when text already comes before this clause, either from
            // an earlier operator in this call or from the caller; the same check guards every
            // clause below.
            if (storageCriteriaStringBuilder.length() > 0) {
                storageCriteriaStringBuilder.append(" <AND> ");
            }
            // Clauses are always emitted in the order equals, <=, >=, not-equal, whatever order
            // the options were given in. Worked example: with an empty builder, size> = 10 and
            // size! = 20 produce size >= `10` <AND> (<NOT> (size = `20`)).
            storageCriteriaStringBuilder.append(firstField).append(" = `").append(value)
                .append("`");
        }

        value = ClientUtils.getStringIfPostTrimNonEmpty(inputParameters
            .get(lessthanequalsQualifiersWithoutRemainder));

        if (value != null) {
            if (storageCriteriaStringBuilder.length() > 0) {
                storageCriteriaStringBuilder.append(" <AND> ");
            }
            storageCriteriaStringBuilder.append(firstField).append(" <= `").append(value)
                .append("`");
        }

        value = ClientUtils.getStringIfPostTrimNonEmpty(inputParameters
            .get(greaterthanequalsQualifiersWithoutRemainder));

        if (value != null) {
            if (storageCriteriaStringBuilder.length() > 0) {
                storageCriteriaStringBuilder.append(" <AND> ");
            }
            storageCriteriaStringBuilder.append(firstField).append(" >= `").append(value)
                .append("`");
        }

        value = ClientUtils.getStringIfPostTrimNonEmpty(inputParameters
            .get(notequalsQualifiersWithoutRemainder));

        if (value != null) {
            if (storageCriteriaStringBuilder.length() > 0) {
                storageCriteriaStringBuilder.append(" <AND> ");
            }
            // Not-equal is written as a negated equality inside parentheses rather than as an
            // operator of its own.
            storageCriteriaStringBuilder.append("(<NOT> (").append(firstField).append(" = `")
                .append(value).append("`))");
        }

    }

    /**
     * Appends string criteria for the given keys, trimming the values and
     * ignoring empty ones.
     * 
     * @param inputParameters
     *            the input parameters
     * @param storageCriteriaStringBuilder
     *            the storage criteria string builder
     * @param keys
     *            the option keys; the first one is used as the query field
     */
    public static void processStringQueryParam(
        ProgramOptionsProcessor inputParameters,
        StringBuilder storageCriteriaStringBuilder,
        String... keys)
    {
        // Delegates with trimming on and empty values not allowed, so a caller that needs a clause
        // for a zero-length value must use the five-argument overload with emptyValid set to true.
        boolean trimValue = true;
        boolean emptyValid = false;
        processStringQueryParam(inputParameters, storageCriteriaStringBuilder, trimValue, emptyValid, keys);
    }

    /**
     * Appends string criteria for the first qualifier to
     * <code>storageCriteria</code>, joined with &lt;AND&gt;.
     * 
     * @param inputParameters
     *            the input parameters
     * @param storageCriteria
     *            the storage criteria string builder
     * @param trimValue
     *            trim the option values
     * @param emptyValid
     *            when true apply search criteria on zero-length strings ("")
     * @param qualifier
     *            the option keys; the first one is used as the query field.
     *            Accepts variations of + '!' (not matches), + '%' (substring),
     *            + '!%' (not substring), + '^' (starts with), + '$' (ends
     *            with) and + ':' (exact equals).
     */
    public static void processStringQueryParam(
        ProgramOptionsProcessor inputParameters,
        StringBuilder storageCriteria,
        boolean trimValue,
        boolean emptyValid,
        String... qualifier)
    {
        // As in processDateNumberQueryParam, the first qualifier names the field in every clause,
        // and an empty qualifier array fails at this index.
        final String firstField = qualifier[0];

        // Seven lookup arrays are built, one for each suffix (none, !, %, !%, ^, $ and :), each
        // with the same length and order as qualifier.
        String[] equalsQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            equalsQualifiersWithoutRemainder[i] = qualifier[i];
        }

        String[] notEqualsQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            notEqualsQualifiersWithoutRemainder[i] = qualifier[i] + "!";
        }

        String[] substringQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            substringQualifiersWithoutRemainder[i] = qualifier[i] + "%";
        }

        String[] notsubstringQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            notsubstringQualifiersWithoutRemainder[i] = qualifier[i] + "!%";
        }

        String[] startsWithQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            startsWithQualifiersWithoutRemainder[i] = qualifier[i] + "^";
        }

        String[] endsWithQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            endsWithQualifiersWithoutRemainder[i] = qualifier[i] + "$";
        }

        String[] exactMatchesQualifiersWithoutRemainder = new String[qualifier.length];
        for (int i = 0; i < qualifier.length; i++) {
            exactMatchesQualifiersWithoutRemainder[i] = qualifier[i] + ":";
        }

        // trimValue and emptyValid go unchanged to ClientUtils.getStringProcessed for all seven
        // operators, so both flags apply to every clause alike; a null return skips the clause.
        String matchIgnoreWhitespace = ClientUtils.getStringProcessed(
            inputParameters.get(equalsQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (matchIgnoreWhitespace != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            // Clauses are appended in a fixed order: matches, not matches, substring, not
            // substring, starts, ends, exact. For example, with an empty builder, name = doc and
            // name% = rep give name <matches> `doc` <AND> name <substring> `rep`.
            storageCriteria.append(firstField)
                .append(" <matches> `")
                .append(matchIgnoreWhitespace)
                .append("`");
        }

        String notMatch = ClientUtils.getStringProcessed(
            inputParameters.get(notEqualsQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (notMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            // A negated operator reuses the positive operator inside (<NOT> ( ... )) instead of
            // having a keyword of its own.
            storageCriteria.append("(<NOT> (")
                .append(firstField)
                .append(" <matches> `")
                .append(notMatch)
                .append("`))");
        }

        String substringMatch = ClientUtils.getStringProcessed(
            inputParameters.get(substringQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (substringMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            storageCriteria.append(firstField)
                .append(" <substring> `")
                .append(substringMatch)
                .append("`");
        }

        String notSubstringMatch = ClientUtils.getStringProcessed(
            inputParameters.get(notsubstringQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (notSubstringMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            storageCriteria.append("(<NOT> (")
                .append(firstField)
                .append(" <substring> `")
                .append(notSubstringMatch)
                .append("`))");
        }

        String startsWithMatch = ClientUtils.getStringProcessed(
            inputParameters.get(startsWithQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (startsWithMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            storageCriteria.append(firstField)
                .append(" <starts> `")
                .append(startsWithMatch)
                .append("`");
        }

        String endsWithMatch = ClientUtils.getStringProcessed(
            inputParameters.get(endsWithQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (endsWithMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            storageCriteria.append(firstField)
                .append(" <ends> `")
                .append(endsWithMatch)
                .append("`");
        }
        
        String exactMatch = ClientUtils.getStringProcessed(
            inputParameters.get(exactMatchesQualifiersWithoutRemainder),
            trimValue,
            emptyValid);
        if (exactMatch != null) {
            if (storageCriteria.length() > 0) {
                storageCriteria.append(" <AND> ");
            }
            // Exact match puts single quotes inside the backticks, so name: = doc produces name =
            // `'doc'`, unlike the <matches> clause written for the bare key.
            storageCriteria.append(firstField)
                .append(" = `'")
                .append(exactMatch)
                .append("'`");
        }        
    }
}
