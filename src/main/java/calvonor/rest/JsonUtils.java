/*
 * Converts request/response data to and from JSON text by hand, with Jackson used only for bean
 * conversion. mapToJsonString walks a map and filters its keys against per-operation key sets,
 * widened by "responseIncludes" and narrowed by "responseExcludes". It delegates lists, nested
 * maps and String[][] result sets (header row first) to the sibling writers. Every key and string
 * value passes through escapeCharsForJson, which relies on a static escape table built lazily. The
 * parser half (createObject, createArray, nextValue, nextKey, skipWhitespaceAndComments) shares a
 * one-element int array as a cursor into a char buffer, which each call advances past what it
 * consumed.
 */
package calvonor.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;

import calvonor.common.IdcStringBuilder;
import calvonor.common.ServiceException;
import calvonor.common.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All members are static; the only mutable shared state is the lazily built escape table below,
 * plus the preconfigured Jackson mapper.
 */
public class JsonUtils {

    /**
     * Pairs of {character, replacement}; null until initJsonEscapeMap first runs, after which
     * every escapeCharsForJson call reuses it.
     */
    private static volatile String      m_jsonEscapeMap[][]    = null;

    /**
     * Lazy initialize of json escape map
     */
    public static void initJsonEscapeMap() {
        // Because the field stays non-null once assigned, the table is built at most once per
        // class load on this path and later calls return at once.
        if ( m_jsonEscapeMap == null ) {
            // One row per code point 0x00 through 0x1F, the characters JSON forbids raw inside
            // strings.
            String[][] jsonCtrlCharsEscapeMap = new String[0x20][2];
            String[][] jsonEscapeMap = {
                //WARNING: DO NOT MOVE THIS BACKSLASH, KEEP IT AT 0th INDEX.
                {"\\","\\\\"},
                {"\n", "\\n"},
                {"\t", "\\t"},
                {"\b", "\\b"},
                {"\r", "\\r"},
                {"\f", "\\f"},
                {"\"", "\\\""},
                {"/", "\\/"}
            };
            //Initialize the ctrl-characters to \\uXXXX escape strings
            for ( int i = 0; i < jsonCtrlCharsEscapeMap.length; ++i ) {
                char ch = (char) i;
                String temp = "000" +  Integer.toHexString(ch);
                String escapeStr = "\\u" + temp.substring(temp.length() - 4);
                jsonCtrlCharsEscapeMap[i][0] = "" + ch;
                jsonCtrlCharsEscapeMap[i][1] = escapeStr;
            }
            // The named escapes occupy the first eight slots and the 32 control-character rows
            // follow, so characters such as newline appear in both sections, with the named form
            // earlier.
            String[][] escapeMap = new String[jsonEscapeMap.length + jsonCtrlCharsEscapeMap.length][];
            System.arraycopy(jsonEscapeMap, 0, escapeMap, 0, jsonEscapeMap.length);
            System.arraycopy(jsonCtrlCharsEscapeMap, 0, escapeMap, jsonEscapeMap.length,jsonCtrlCharsEscapeMap.length);
            m_jsonEscapeMap = escapeMap;
        }
    }

    /**
     * Converts map to a JSON String representation. Strips out the keys that are not expected
     * in the output for the operation ("{@code restoperation}"), based on the expected output keys in
     * RestServiceUtils and the custom "{@code responseIncludes}" and "{@code responseExcludes}" keys.
     * Result sets found under "{@code __IDC_RESULT_SETS}" are written as item/items JSON.
     * Escapes illegal characters for JSON from the keys and values.
     * @param map
     * @return String
     * @throws ServiceException
     */
    public static String mapToJsonString ( Map map ) throws ServiceException {

        //Include the expected keys for each map level
        Set<String> genericKeysToInclude = new HashSet<String>(RestServiceUtils.GENERIC_EXPECTED_OUTPUT_KEYS);
        // Copies are taken so the include/exclude edits below only affect this call and leave the
        // shared RestServiceUtils sets untouched.
        Set<String> docInfoKeysToInclude = new HashSet<String>(RestServiceUtils.DOC_INFO_EXPECTED_OUTPUT_KEYS);
        Set<String> revisionHistoryKeysToInclude = new HashSet<String>(RestServiceUtils.REVISION_HISTORY_EXPECTED_OUTPUT_KEYS);
        Set<String> searchResultKeysToInclude = new HashSet<String>(RestServiceUtils.SEARCH_RESULTS_EXPECTED_OUTPUT_KEYS);
        //add fields mentioned by the user for custom response includes
        String customIncludeKeys = "" + map.get("responseIncludes");
        Set<String> customIncludeKeySet = new HashSet<String>();
        // The value is split on commas with surrounding whitespace removed, e.g. "dID , dDocName"
        // yields {"dID","dDocName"}, and each name is added to all four include sets.
        if ( customIncludeKeys != null && !customIncludeKeys.trim().isEmpty() ) {
            //split the custom keys
            Stream.of(customIncludeKeys.trim().split("\\s*,\\s*")).collect(Collectors.toCollection(() -> customIncludeKeySet));
            genericKeysToInclude.addAll(customIncludeKeySet);
            docInfoKeysToInclude.addAll(customIncludeKeySet);
            revisionHistoryKeysToInclude.addAll(customIncludeKeySet);
            searchResultKeysToInclude.addAll(customIncludeKeySet);
        }
        //remove keys mentioned for exclusion as part of custom response includes
        String customExcludeKeys = "" + map.get("responseExcludes");
        Set<String> customExcludeKeySet = new HashSet<String>();
        if ( customExcludeKeys != null && !customExcludeKeys.trim().isEmpty() ) {
            //split the custom keys
            Stream.of(customExcludeKeys.trim().split("\\s*,\\s*")).collect(Collectors.toCollection(() -> customExcludeKeySet));
            // Exclusions are applied after inclusions, so a name given in both responseIncludes
            // and responseExcludes ends up excluded.
            genericKeysToInclude.removeAll(customExcludeKeySet);
            docInfoKeysToInclude.removeAll(customExcludeKeySet);
            revisionHistoryKeysToInclude.removeAll(customExcludeKeySet);
            searchResultKeysToInclude.removeAll(customExcludeKeySet);
        }

        // Counts keys visited so far; comparing it with the map size is how the writer tells
        // whether a comma is needed after the current entry.
        int num = 0;
        // Selects which include set filters this level; a map whose "restoperation" matches none
        // of the branches below keeps every key, which is also what happens to nested maps lacking
        // that key.
        String op = "" + map.get("restoperation");

        //create a copy of keys included in this output map
        Set<Object> keysIncluded = new HashSet<Object>();

        //the JSON as a string
        IdcStringBuilder sb = new IdcStringBuilder();
        sb.append("{\n");

        //now iterate over the map keys
        for ( Object key : map.keySet() ) {
            // Incremented for every key, including skipped ones, so num reaches the map size on
            // the last key whether or not that key is written.
            num++;
            boolean includeKey = true;
            if ( keysIncluded.contains(key) ) {
                includeKey = false;
            }
            else if ( "upload".equals(op) || "upload".equals(op) || "docinfoversions".equals(op) || "delete".equals(op) ) {
                // For upload, docinfoversions and delete, a key survives if it is in either the
                // doc-info set or the generic set.
                if ( !docInfoKeysToInclude.contains(key) && !genericKeysToInclude.contains(key) ) {
                    includeKey = false;
                }
            }
            else if ( "search".equals(op) || "quicksearch".equals(op) ) {
                if ( !searchResultKeysToInclude.contains(key) && !genericKeysToInclude.contains(key)) {
                    includeKey = false;
                }
            }
            else if ( "docinfo".equals(op) ) {
                if ( !genericKeysToInclude.contains(key)) {
                    includeKey = false;
                }
            }
            else if ( "other_services".equals(op) ) {
                if ( !genericKeysToInclude.contains(key)) {
                    includeKey = false;
                }
            }
            // The value is read with the raw key before the key is replaced by its escaped form.
            Object value = map.get(key);
            //might contain special characters, so encode it
            key = escapeCharsForJson((String) key);

            //if __IDC_RESULT_SETS is found, convert into JSON before continuing
            if ( "__IDC_RESULT_SETS".equalsIgnoreCase((String) key) ) {
                // The result-set container is expected to map result-set names to String[][]
                // tables whose row 0 holds field names.
                Map<String, Object> mapRsets = (Map) map.get("__IDC_RESULT_SETS");
                //if docinfo/docinfover result set present, write it as "items/item". ignore any "other" rsets
                Object docInfoRS = mapRsets.get("DOC_INFO"); //result set for docinfo
                Object versionInfoRS = mapRsets.get("REVISION_HISTORY"); //result set for revision history
                Object searchResultsRS = mapRsets.get("SearchResults");  //result set for search
                Object originalDocInfoRS = mapRsets.get("OriginalDocInfo");  //result set with the original doc info
                // Priority is DOC_INFO, then SearchResults, then OriginalDocInfo; only the first
                // one present is written, and any other result sets are ignored.
                if ( docInfoRS != null && docInfoRS instanceof String[][] ) {
                    //write versionInfo first if it is present
                    if ( versionInfoRS != null && versionInfoRS instanceof String[][] ) {
                        // Revision history is emitted as an "items" array ahead of the doc-info
                        // fields, so both end up as siblings in the same enclosing object.
                        sb.append(resultSetToItemsJsonString((String[][]) versionInfoRS, revisionHistoryKeysToInclude));
                        sb.append(',');
                        sb.append('\n');
                    }
                    // Doc-info fields are written as bare "name":value lines directly in this
                    // object rather than wrapped in their own object.
                    sb.append(resultSetToJsonString((String[][]) docInfoRS, docInfoKeysToInclude));
                }
                else if ( searchResultsRS != null && searchResultsRS instanceof String[][] ) {
                    // Search results are filtered with the doc-info key set, not the search-result
                    // set.
                    sb.append(resultSetToItemsJsonString((String[][]) searchResultsRS, docInfoKeysToInclude));
                }
                else if ( originalDocInfoRS != null && originalDocInfoRS instanceof String[][] ) {
                    sb.append(resultSetToItemJsonString((String[][]) originalDocInfoRS, docInfoKeysToInclude, "originalitem"));
                }
                else {
                    // With no recognised result set the key is skipped; if it is the last key,
                    // the previous entry's trailing comma is dropped.
                    if ( num == map.keySet().size() ) {
                        sb.truncate(sb.length() - 2);
                        sb.append('\n');
                    }
                    continue;
                }
                // Adds a separator only if more keys follow in the map, regardless of whether
                // those later keys will be written.
                if ( num != map.keySet().size() ) {
                    sb.append(',');
                }
                sb.append('\n');
                continue;
            }
            else if ( includeKey ) {
                // Records the key so a second entry with the same key is skipped by the check at
                // the top of the loop.
                keysIncluded.add(key);
                sb.append('"');
                // Output names can be renamed through outputParamMapping; otherwise the escaped
                // key is written as is.
                if(RestServiceUtils.outputParamMapping.containsKey("" + key)) {
                    sb.append(RestServiceUtils.outputParamMapping.get("" + key));
                } else {
                    sb.append((String) key);
                }
                sb.append("\":");
                if ( value instanceof String ) {
                    //might contain special characters, escape it based on json rules
                    value = escapeCharsForJson((String) value);
                    // The strings "_null" and "null" are emitted as the JSON literal null rather
                    // than as quoted text.
                    if ("_null".equals(value) || "null".equals(value))
                        sb.append("null");
                    else {
                        sb.append('"');
                        sb.append((String) value);
                        sb.append('"');
                    }
                }
                else if ( value instanceof Boolean || value instanceof Long || value instanceof Integer ) {
                    // Booleans, Longs and Integers are written unquoted using their toString form.
                    sb.append(value + "");
                }
                else if ( value instanceof List ) {
                    //process the list to json string
                    sb.append(listToJsonString((List) value));
                }
                else if ( value instanceof Map ) {
                    // Nested maps recurse, so the nested map's own restoperation, responseIncludes
                    // and responseExcludes entries drive its filtering.
                    sb.append(mapToJsonString((Map) value));
                }
                else if ( value == null ) {
                    sb.append("null");
                }
                else if ( value instanceof Number ) {
                    sb.append(value + "");
                }
                else {
                    sb.append('"');
                    sb.append(escapeCharsForJson(value.toString()));
                    sb.append('"');
                }
            }
            // Every written entry except the map's positional last key ends with ",\n".
            if ( includeKey ) {
                if ( num != map.keySet().size() ) {
                    sb.append(',');
                }
                sb.append('\n');
            }
            else if ( num == map.keySet().size() ) {
                //truncate the last "," and retain the "\n"
                sb.truncate(sb.length() - 2);
                // When the final key is skipped, the ",\n" left by the previous written entry is
                // cut and only the newline restored, e.g. keys a, b, c with c excluded end as
                // "\"b\":\"x\"\n}".
                sb.append('\n');
            }
        }

        sb.append('}');
        return sb.toString();
    }


    /**
     * Converts a List value of a map to a JSON String representation.
     * Maps inside the list are converted with {@link #mapToJsonString(Map)}. Escapes illegal characters for JSON from the values.
     * @param list
     * @return
     * @throws ServiceException 
     */
    public static String listToJsonString ( List list ) throws ServiceException {
        // Builds a JSON array with elements in list order; strings are escaped and quoted, numbers
        // and booleans written bare, maps recursed through mapToJsonString.
        IdcStringBuilder sb = new IdcStringBuilder();
        sb.append('[');
        for ( int i = 0; i < list.size(); i++ ) {
            Object object = list.get(i);
            if ( object instanceof String ) {
                //might contain special characters, so json escape it
                object = escapeCharsForJson((String) object);
                sb.append('"');
                sb.append((String) object);
                sb.append('"');
            }
            else if ( object instanceof Boolean || object instanceof Long || object instanceof Integer ) {
                sb.append(object + "");
            }
            else if ( object instanceof Map ) {
                sb.append(mapToJsonString((Map) object));
            }
            // Commas go between positions by index, so every element except the last is followed
            // by one.
            if ( i != list.size() - 1 ) {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Converts a simple String[][] type result set to a JSON String representation.
     * Strips out the fields that are not in the expected output keys. Escapes illegal characters for JSON from the field and values.
     * @param resultSet
     * @param expectedOutputKeys
     * @return
     * @throws ServiceException 
     */
    public static String resultSetToJsonString ( String[][] resultSet, Set<String> expectedOutputKeys ) throws ServiceException {
        // Produces only "name":value lines with no surrounding braces; the caller supplies the
        // enclosing object.
        IdcStringBuilder sb = new IdcStringBuilder();
        // Row 0 must exist and hold the field names; column j of each data row is named by
        // fields[j], so an empty array fails here with an index exception.
        String[] fields = resultSet[0];

        // Data starts at row 1; a table holding only a header row produces an empty string.
        for ( int i = 1; i < resultSet.length; i++ ) {
            String[] row = resultSet[i];

            //create a copy of keys included in this output map
            Set<Object> fieldsIncluded = new HashSet<Object>();

            // The include set is rebuilt per row, so a field name repeated across columns is
            // written only for its first column in each row.
            for ( int j = 0; j < row.length; j++ ) {
                //determine if this field need to be included
                boolean includefield = true;
                String field = fields[j];
                // A null expectedOutputKeys means no filtering, and every non-duplicate column is
                // written.
                if ( fieldsIncluded.contains(field) ) {
                    includefield = false;
                }
                else if ( expectedOutputKeys != null && !expectedOutputKeys.contains(field) ) {
                    includefield = false;
                }

                if ( includefield ) {
                    fieldsIncluded.add(field);
                    //might contain special characters, so encode it
                    field = escapeCharsForJson(field);
                    sb.append('"');
                    // The rename lookup uses the escaped field name.
                    if(RestServiceUtils.outputParamMapping.containsKey(field)) { 
                        sb.append(RestServiceUtils.outputParamMapping.get(field));
                    } else {
                        sb.append(field);
                    }
                    sb.append("\":");

                    Object value = row[j];
                    if ( value instanceof String ) {
                        //might contain special characters, escape it based on json rules
                        value = escapeCharsForJson((String) value);
                        sb.append('"');
                        sb.append((String) value);
                        sb.append('"');
                    }
                    else if ( value instanceof Boolean || value instanceof Long || value instanceof Integer ) {
                        sb.append(value + "");
                    }
                    // As in mapToJsonString, the comma is decided by column position, and a
                    // trailing excluded column triggers the truncation below.
                    if ( j != row.length - 1 ) {
                        sb.append(',');
                    }
                    sb.append('\n');
                }
                else if ( j == row.length - 1 ) {
                    //truncate the last "," and retain the "\n" if the last field of this row is not included
                    sb.truncate(sb.length() - 2);
                    // Drops the ",\n" written after the last included column and restores the
                    // newline, e.g. columns a, b, c with c excluded end as "\"b\":\"v\"\n".
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * item JSON, representing a single item wrapped in an object named {@code itemname}.
     * @param resultSet
     * @param expectedOutputKeys
     * @param itemname
     * @return
     * @throws ServiceException 
     */
    public static String resultSetToItemJsonString ( String[][] resultSet, Set<String> expectedOutputKeys, String itemname ) throws ServiceException {
        // Same field rules as resultSetToJsonString, but the output is wrapped as "itemname": {
        // ... } so it can sit as one member of the enclosing object.
        IdcStringBuilder sb = new IdcStringBuilder();

        //wrap inside item object
        sb.append("\"" + itemname + "\": {");
        sb.append('\n');

        // Row 0 supplies field names; each data row's fields are written into the same single
        // object.
        String[] fields = resultSet[0];

        for ( int i = 1; i < resultSet.length; i++ ) {

            String[] row = resultSet[i];

            //create a copy of fields included in this output map
            Set<Object> fieldsIncluded = new HashSet<Object>();

            // Per-row duplicate tracking means a repeated field name is written once per row,
            // using its first column.
            for ( int j = 0; j < row.length; j++ ) {
                //determine if this field need to be included
                boolean includefield = true;
                String field = fields[j];
                if ( fieldsIncluded.contains(field) ) {
                    includefield = false;
                }
                else if ( expectedOutputKeys != null && !expectedOutputKeys.contains(field) ) {
                    includefield = false;
                }
                if ( includefield ) {
                    fieldsIncluded.add(field);
                    //might contain special characters, so encode it
                    field = escapeCharsForJson(field);
                    sb.append('"');
                    
                    if(RestServiceUtils.outputParamMapping.containsKey(field)) { 
                        sb.append(RestServiceUtils.outputParamMapping.get(field));
                    } else {
                        sb.append(field);
                    }
                    sb.append("\":");

                    Object value = row[j];
                    if ( value instanceof String ) {
                        //might contain special characters, escape it based on json rules
                        value = escapeCharsForJson((String) value);
                        sb.append('"');
                        sb.append((String) value);
                        sb.append('"');
                    }
                    else if ( value instanceof Boolean || value instanceof Long || value instanceof Integer ) {
                        sb.append((String) value);
                    }
                    if ( j != row.length - 1 ) {
                        sb.append(',');
                    }
                    sb.append('\n');
                }
                else if ( j == row.length - 1 ) {
                    //truncate the last "," and retain the "\n" if the last field of this row is not included
                    sb.truncate(sb.length() - 2);
                    sb.append('\n');
                }
            }
        }
        // Closes the named object; the caller adds any following comma.
        sb.append('}');
        return sb.toString();
    }

    /**
     * items JSON, consisting of an array of items
     * @param itemsResultset
     * @param expectedItemOutputKeys
     * @return
     * @throws ServiceException 
     */
    public static String resultSetToItemsJsonString ( String[][] itemsResultset, Set<String> expectedItemOutputKeys )
            throws ServiceException {
        // Produces "items": [ ... ] with one JSON object per data row, e.g. two data rows become
        // "items": [\n{...},\n{...}\n].
        IdcStringBuilder sb = new IdcStringBuilder();

        //wrap inside items array
        sb.append("\"items\": [");
        sb.append('\n');

        // Row 0 holds the field names for every row object; a header-only table produces "items":
        // [\n].
        String[] versionInfofields = itemsResultset[0];

        for ( int i = 1; i < itemsResultset.length; i++ ) {
            // Each data row gets its own braces, unlike resultSetToJsonString, which writes fields
            // flat.
            sb.append("{\n");
            String[] row = itemsResultset[i];

            //create a copy of fields included in this output map
            Set<Object> fieldsIncluded = new HashSet<Object>();

            for ( int j = 0; j < row.length; j++ ) {
                //determine if this field need to be included
                boolean includefield = true;
                String field = versionInfofields[j];
                if ( fieldsIncluded.contains(field) ) {
                    includefield = false;
                }
                else if ( expectedItemOutputKeys != null && !expectedItemOutputKeys.contains(field) ) {
                    includefield = false;
                }
                if ( includefield ) {
                    fieldsIncluded.add(field);
                    //might contain special characters, json escape it
                    field = escapeCharsForJson(field);
                    sb.append('"');
                    if(RestServiceUtils.outputParamMapping.containsKey(field)) { 
                        sb.append(RestServiceUtils.outputParamMapping.get(field));
                    } else {
                        sb.append(field);
                    }
                    sb.append("\":");

                    Object value = row[j];
                    if ( value instanceof String ) {
                        //might contain special characters, escape it based on json rules
                        value = escapeCharsForJson((String) value);
                        sb.append('"');
                        sb.append((String) value);
                        sb.append('"');
                    }
                    else if ( value instanceof Boolean || value instanceof Long || value instanceof Integer ) {
                        sb.append(value + "");
                    }
                    if ( j != row.length - 1 ) {
                        sb.append(',');
                    }
                    sb.append('\n');
                }
                else if ( j == row.length - 1 ) {
                    //truncate the last "," and retain the "\n" if the last field of this row is not included
                    sb.truncate(sb.length() - 2);
                    sb.append('\n');
                }
            }
            // The row object closes here; a comma follows unless this is the last data row.
            sb.append('}');
            if ( i != itemsResultset.length - 1 ) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * @param str A String that possibly contains characters such as newline, double quote
     * or form feed that needs to be escaped before sending to a JSON parser.
     * @return A JSON escaped String that the JSON parser can handle.
     */

    public static String escapeCharsForJson( String str ) {
        // Ensures the escape table exists before use; str must be non-null because toCharArray is
        // called on it directly.
        initJsonEscapeMap();
        // Replacement of each character is driven entirely by the pairs in m_jsonEscapeMap.
        IdcStringBuilder builder = StringUtils.escapeCharArray(str.toCharArray(), m_jsonEscapeMap);
        return builder.toString();
    }

    /**
     * create an array from the buf at the position specified by the current index.
     * 
     * @param index [0] is the index into buf where the array begins. When this method terminates successfully, index[0] will
     *            point just past the ']' where the array ends.
     * @param end index into buf where the contents of the array ends
     * @return List that was at index[0] in the buf array
     * @throws IOException
     *             if the syntax is not valid json
     */
    public static List createArray( char[] buf, int[] index, int end ) throws IOException
    {
        // Kept as the reference point passed to skipWhitespaceAndComments, which uses it to decide
        // whether a '#' starts a comment.
        int start = index[0]; // for error handling, we might need to know
                            // where the object started.

        List array = new ArrayList();

        // The cursor must already sit on '['; unlike createObject, no leading whitespace or
        // comments are skipped here.
        if ( buf[index[0]] != '[' ) {
            throw new IOException("JSON arrays must begin with a '['.");
        }
        index[0]++; // move past the '['

        skipWhitespaceAndComments(buf, index, start, end);
        if ( index[0] >= end ) {
            throw new IOException("Unexpectedly reached end of JSON array string.");
        }

        // Shortcut for an empty array; the cursor is left just past ']'.
        if ( buf[index[0]] == ']' ) {
            index[0]++;
            return array; // empty list.
        }

        // Each pass reads one element and then either consumes a comma and loops or breaks to
        // check for the closing ']'.
        do {
            skipWhitespaceAndComments(buf, index, start, end);
            if ( index[0] >= end ) {
                throw new IOException("Unexpectedly reached end of JSON array string.");
            }
            // skip empty entries (i.e., a comma by itself)
            if ( buf[index[0]] == ',' ) {
                // A bare comma stands for a missing element, e.g. "[1,,2]" yields [1, null, 2]; a
                // comma directly before ']' instead reaches nextValue with ']' and fails as an
                // empty value.
                array.add(null);
                // yes we are skipping over the ","
                index[0]++;
                continue; // we are done with this iteration
            }
            // now get the element as an object
            Object o = nextValue(buf, index, start, end);
            // nextValue may return null for the literals null/NULL, so nulls also appear for
            // explicit null elements.
            array.add(o);

            // now skip past all whitespace and comments and if we've
            // reached the end of the buf, something is wrong
            skipWhitespaceAndComments(buf, index, start, end);
            // Reaching the end after an element means the closing bracket is missing.
            if ( index[0] >= end ) {
                throw new IOException("Unexpectedly reached end of JSON array string.");
            }
            // if the array value ended with a "," then just skip over it and continue
            if ( buf[index[0]] == ',' ) {
                // Consumes the separator and goes on to the next element; any other character ends
                // the element list.
                index[0]++;
            } else break;
        } while ( true );

        // everything has to end with a "]"

        if ( buf[index[0]] != ']' ) {
            // Anything other than ']' after the last element, such as a second value without a
            // comma, is rejected here.
            throw new IOException("Unexpected character '" + new Character(buf[index[0]])
                    + "' encountered while parsing " + "J+SON array.");
        }
        index[0]++;

        return array;
    }

    /**
     * Get the next quoted string from a json string, starting at index[0], which must point to the opening quote.
     * 
     * @param buf
     */
    private static String nextKey(char[] buf, int[] index, int start, int end)
            throws IOException
    {
        // Used for both object keys and quoted string values; either quote style is allowed, but
        // the closing quote must match the opening one.
        IdcStringBuilder str = new IdcStringBuilder();
        // skip the key starting quote
        char quote = buf[index[0]];
        // The opening character is remembered so that, e.g., a double quote inside a single-quoted
        // string is taken literally.
        if ( quote == '\'' || quote == '"' ) {
            index[0]++;
        }
        else {
            throw new IOException("A JSON key must begin with a single or double quote.");
        }

        // Scans until the matching quote; falling off the end of the buffer is caught after the
        // loop.
        while ( index[0] < end && buf[index[0]] != quote ) {
            // Raw line breaks are not allowed inside a quoted string and fail immediately.
            if ( buf[index[0]] == '\r' || buf[index[0]] == '\n' ) {
                throw new IOException("Error parsing JSON key. '" + str.toString()
                        + "' found without a closing quote.");
            }
            else if ( buf[index[0]] == '\\' ) {
                // A backslash as the last character leaves no escape character to read.
                if ( index[0] + 1 >= end ) {
                    throw new IOException("Error parsing JSON key. '" + str.toString()
                            + "' found without a closing quote.");
                }
                else {
                    // Steps onto the escape character; the shared increment at the bottom of the
                    // loop then moves past it.
                    index[0]++;
                    switch ( buf[index[0]] )
                    {
                    case 't':
                        str.append('\t');
                        break;
                    case 'n':
                        str.append('\n'); // linefeed \x0A
                        break;
                    case 'r':
                        str.append('\r'); // carriage return \x0D
                        break;
                    case 'u':
                        // Requires four hex digits after 'u' plus room for the closing quote; the
                        // cursor ends on the last digit and the loop increment moves past it.
                        if ( index[0] + 4 >= end ) {
                            throw new IOException("Error parsing JSON key. '" + str.toString()
                                    + "' found without a closing quote.");
                        }
                        else {
                            // grab the next 4 hex digits and convert them to a char
                            String byteStr = new String(buf, index[0] + 1, 4);
                            // The four digits are parsed base 16 and appended as a single char.
                            str.append((char) Integer.parseInt(byteStr, 16));
                            index[0] += 4;
                        }
                        break;
                    case 'b':
                        str.append('\b');
                        break;
                    case 'f':
                        str.append('\f');
                        break;
                    case '\'':
                    case '\"':
                    case '\\':
                    case '/':
                        str.append(buf[index[0]]);
                        break;
                    // Only t, n, r, u, b, f and the quote, slash and backslash escapes are
                    // accepted; any other escape letter throws.
                    default:
                        throw new IOException("Error parsing JSON key. '" + str.toString()
                                + "' found without a closing quote.");
                    }
                }
            }
            else {
                str.append(buf[index[0]]);
            }

            // go to next char
            index[0]++;
        }

        // If the loop stopped because the buffer ended, no closing quote was found.
        if ( index[0] == end ) throw new IOException("Unexpectedly reached end of JSON string.");

        // we've got the "name", now set i right after the ending quote
        index[0]++;

        return str.toString();
    }

    /**
     * get the JavaScript-like value at the current location in buf. The currentIndex should be positioned at the beginning of the value
     * (not the white space leading up to the start of the value) When this method finishes successfully, ie, returns the parsed object,
     * currentIndex will point just past the end of the value
     * 
     * @param buf
     *            chars to parse
     * @param currentIndex
     *            [0] where the value starts.
     * @return a List, Map, String, Boolean, Integer, Long, Double or null
     * @throws IOException
     *             if we hit the end of buf while trying to determine the object, ie, we reached an opening "'" but there was no closing
     *             "'", or we hit a { and there was no closing }, etc. Or if the unquoted value is not a valid JSON value
     */
    private static Object nextValue( char[] buf, int[] currentIndex, int start, int end )
            throws IOException
    {
        // Stays null for anything not starting with a quote, '[' or '{', which sends it to the
        // unquoted-token handling below.
        Object o = null;
        // Dispatches on the first character; the cursor must already sit on the value, not on
        // leading whitespace.
        switch ( buf[currentIndex[0]] ){
        case '"':
        case '\'':
            o = nextKey(buf, currentIndex, start, end);
            // already moved our current index just right after the closing
            // quote,
            // we're done
            break;
        case '[':
            o = createArray(buf, currentIndex, end);
            // we already moved our current index to just after ']', we're
            // done
            break;
        case '{':
            o = createObject(buf, currentIndex, end);
            // we already moved our current index to just after '}', we're
            // done
            break;
        default:
            // there's nothing extra to do here
        }

        // Also entered when a quoted value or container legitimately returned null, but the
        // branches above never return null, so this covers unquoted tokens only.
        if ( o == null ) {
            // Collects characters until a control/space character or one of the listed delimiters,
            // so "12}" yields the token "12".
            IdcStringBuilder str = new IdcStringBuilder();

            // Javascript also supports unquoted strings so we are just going
            // to take
            // anything until we hit whitespace or one of the javascript enders
            while ( currentIndex[0] < end
                    && !( buf[currentIndex[0]] <= ' ' ||
                    ",:]}/\\\"[{;=#".indexOf(buf[currentIndex[0]]) >= 0 ) ) {
                str.append(buf[currentIndex[0]]);
                currentIndex[0]++;
            }
            // we may have hit the end of the buf, but we're in theory done
            // val = the unquoted string we just got, so parse it now
            String val = str.toString();
            // Literals are case-sensitive except null, which also accepts NULL; both null forms
            // return null from this method.
            if ( val.equals("true") ) o = Boolean.TRUE;
            else if ( val.equals("false") ) o = Boolean.FALSE;
            else if ( val.equals("null") || val.equals("NULL") ) o = null;
            else {
                try {
                    // A dot or exponent selects Double, otherwise Integer, falling back to Long
                    // outside the int range, so "3.5" and "1e5" become Doubles.
                    if ( val.indexOf('.') >= 0 || val.indexOf('e') >= 0 || val.indexOf('E') >= 0 ) {
                        o = new Double(val);
                    }
                    else {
                        try {
                            o = new Integer(val);
                        }
                        catch (NumberFormatException ex) {
                            o = new Long(val);
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    // do nothing, we will throw our own IOException after this
                    // if/else block
                }
                // An empty token, e.g. when the cursor sits on ']' or ',', also ends up here and
                // is rejected.
                if ( o == null ) { // Parsing failed
                    throw new IOException("'" + val + "' is not a valid JSON value.");
                }
            }
        }

        return o;
    }

    /**
     * creates a Map at the index[0] in buf. If the char at index[0] is not '{', then this method will skip white space and comments to
     * try to find the '{'.
     * 
     * @param index
     *            [0] should be pointing to the '{' at the start of the object, except it may be preceeded by comments and/or white space
     * @return the Map
     * @throws IOException
     *             if the object is not valid
     */
    public static Map<String, Object> createObject( char[] buf, int[] index, int end )
            throws IOException
    {
        // Keys are stored in a HashMap, so key order is not kept and a repeated key keeps its last
        // value.
        Map<String, Object> map = new HashMap<String, Object>();
        // Kept as the reference point for skipWhitespaceAndComments, which treats '#' as a comment
        // only after a line break beyond this position.
        int start = index[0]; // for error message handling, we might need to
                            // know where the object started

        skipWhitespaceAndComments(buf, index, start, end);

        // Leading whitespace and comments are allowed before '{', unlike createArray.
        if ( index[0] < end && buf[index[0]] == '{' ) {
            index[0]++;
        }
        else {
            throw new IOException("JSON strings must begin with a '{'.");
        }

        // Each pass reads one "key": value pair, or finishes on '}'; because '}' is checked at the
        // top, a trailing comma before it is accepted.
        do {
            skipWhitespaceAndComments(buf, index, start, end);
            if ( index[0] >= end ) {
                throw new IOException("Unexpectedly reached end of JSON string.");
            }
            // Returns with the cursor just past the closing brace, which lets callers continue
            // parsing after a nested object.
            if ( buf[index[0]] == '}' ) {
                index[0]++;
                return map;
            }
            // First read the name/value pair
            String key = nextKey(buf, index, start, end);
            skipWhitespaceAndComments(buf, index, start, end);

            // Keys must be quoted (nextKey enforces this) and followed by a colon, possibly after
            // whitespace or comments.
            if ( !( index[0] < end && buf[index[0]] == ':' ) ) {
                throw new IOException("JSON key '" + key + "' must be followed by a ':'");
            }
            // "skip" over the colon
            index[0]++;
            skipWhitespaceAndComments(buf, index, start, end);
            if ( index[0] >= end ) {
                throw new IOException("Unexpectedly reached end of JSON string.");
            }
            // The value may be a nested object or array, which recurses and advances the shared
            // cursor past it.
            Object value = nextValue(buf, index, start, end);
            // A null value from the null literal is stored as a present key mapping to null.
            map.put(key, value);

            // The next characters must be a comma or a closing
            // curly. We allow for loose JavaScript and permit a
            // final ',' before the '}'.
            skipWhitespaceAndComments(buf, index, start, end);
            if ( index[0] >= end ) {
                throw new IOException("Unexpectedly reached end of JSON string.");
            }
            // A comma is consumed if present; the next pass then requires either '}' or another
            // quoted key.
            if ( buf[index[0]] == ',' ) {
                index[0]++;
            }
        } while ( true );

    }

    /**
     * Skips any whitespace and JavaScript comments from the specified offset in chars.
     * 
     * @param index
     *            [0] is where in chars to start, and index[0] will be updated as a return variable to indicate the next non-whitespace,
     *            non- comment char in chars
     */
    private static void skipWhitespaceAndComments( char[] chars, int[] index, int start, int end )
            throws IOException
    {
        // Set when a character that is neither whitespace nor part of a comment is reached, which
        // ends the scan.
        boolean foundIt = false;

        // Works on a local copy and writes back once at the end, so the cursor is updated only on
        // normal return.
        int i = index[0];
        while ( !foundIt && i < end ) {

            switch ( chars[i]
            ) {
            // Only space, tab, LF and CR count as whitespace here; other control characters stop
            // the scan.
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                // still whitespace, so skip
                i++;
                break;
            case '#':
                // '#' starts a line comment only when it follows CR or LF beyond the start
                // position; otherwise it is treated as content, e.g. "#x" right at start stops the
                // scan.
                if ( i > start && ( chars[i - 1] == '\r' || chars[i - 1] == '\n' ) ) {
                    // then # comments to end of line
                    while ( i < end && !( chars[i] == '\r' || chars[i] == '\n' ) ) {
                        i++;
                    }
                }
                else foundIt = true;
                break;
            case '/':
                // Could be "//" or "/**/"
                if ( i < end - 1 && chars[i + 1] == '/' ) {
                    // Steps onto the second '/' and skips to the end of the line; the line break
                    // itself is then consumed as whitespace on the next pass.
                    i++;

                    while ( i < end && !( chars[i] == '\r' || chars[i] == '\n' ) ) {
                        i++;
                    }
                }
                else if ( i < end - 1 && chars[i + 1] == '*' ) {
                    // skip until */
                    i += 3;
                    while ( i < end && !( chars[i] == '/' && chars[i - 1] == '*' )) {
                        i++;
                    }
                    if ( i > end - 1 ) {
                        throw new IOException("Found an unclosed comment in the JSON string.");
                    }
                    // move past the closing '/'
                    i++;
                }
                else {
                    // We've found the next non-whitespace, non-comment char
                    foundIt = true;
                }
                break;
            default:
                // We've found the next non-whitespace, non-comment char
                foundIt = true;
            }
        }
        // Leaves the cursor on the first significant character, or at end if only whitespace and
        // comments remained.
        index[0] = i;
    }
    
    /**
     * Shared Jackson mapper configured so reading ignores properties the target class lacks and
     * writing a bean with no properties does not fail.
     */
    private static ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
	 * Converts the given Bean (POJO) object to JSON String..
	 *
	 * @param bean
	 * @return String JSON representation of the bean.
	 */
    public static String convertBeanToJSON(Object bean) {
		// Stays null when serialization fails, so callers must handle a null result rather than an
		// exception.
		String json = null;
			try {
				// Uses the shared mapper's configuration for all bean serialization.
				json = OBJECT_MAPPER.writeValueAsString(bean);
			} catch (JsonProcessingException e) {
				// The failure is only printed; no exception reaches the caller.
				e.printStackTrace();
			}
		return json;
	}
    
    /**
	 * Takes input JSON string and deserializes it into appropriate Bean
	 * @param objClass the class exptected to be deserailized
	 * @param jsonString
	 * @return Object POJO object of jsonString
	 */
  public static Object parseToBean(Class<?> objClass, String jsonString) {
    // Remains null when reading fails for any reason, including a charset problem in getBytes.
    Object bean = null;
      // The reader is bound to objClass, so the result is an instance of that class when parsing
      // succeeds.
      ObjectReader reader = OBJECT_MAPPER.readerFor(objClass);
      try {
        // The string is encoded as UTF-8 bytes before Jackson reads it.
        bean = reader.readValue(getBytes(jsonString, "UTF-8"));
      } catch (Exception e) {
        // Every exception is caught and printed, so callers see only a null return.
        e.printStackTrace();
      }
    return bean;
  }
  
  /**
   * Encodes str with the named charset, or the platform default charset when encoding is null or
   * empty.
   */
  public static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException {
    byte[] retByte = null;
    // A non-empty but unsupported charset name surfaces as UnsupportedEncodingException from
    // String.getBytes.
    if (encoding != null && encoding.length() > 0) {
      retByte = str.getBytes(encoding);
    } else {
      retByte = str.getBytes();
    }
    return retByte;
  }
  
  /**
   * Returns the version information of this class.
   */
  public static Object idcVersionInfo(Object arg) {
    // Returns a fixed descriptive string; the argument is not used.
    return "releaseInfo=" + "dev" + ",releaseRevision=" + "$Rev: 172420 $";
  }
}
