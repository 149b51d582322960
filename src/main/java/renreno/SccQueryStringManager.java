/*
 * Builds and parses tab-separated saved-query strings for a category search. The identifying data
 * sits in the ResultsTitle value as SCC:field:engine:taxonomy:path. Readers find a value by the
 * text that surrounds it and then split the title on colons.
 */
package renreno;

import zendatra.common.StringUtils;

import java.util.Vector;

/**
 * Parses and generates query strings for category searches.
 */
public class SccQueryStringManager {
    /**
     * A title must split into exactly five colon-separated parts, and the indexes below select one
     * of them.
     */
    protected static final int NUM_TOKENS = 5;
    protected static final int PREFIX = 0;
    protected static final int FIELD_NAME = 1;
    protected static final int CAT_ENGINE_NAME = 2;
    protected static final int TAXONOMY_NAME = 3;
    protected static final int CATEGORY_PATH = 4;

    public static String makeQueryString(String fieldName, String catEngineName, String taxonomyName, String catPath, String lastModified) {
        // For example, field xCat, engine E, taxonomy T and path a/b give SCC:xCat:E:T:a/b.
        String resultsTitleValue = "SCC:" + fieldName + ":" + catEngineName + ":" + taxonomyName + ":" + catPath;
        // Readers find ResultsTitle by its trailing " AddToURL" and SccLastModified by the
        // "\tCurrentIndex" that must directly follow it.
        String result = "Standard Query\t" +
            "SortField dDocName AddToURL\t" +
            "SortOrder Asc AddToURL\t" +
            "ResultsTitle " + resultsTitleValue + " AddToURL\t" +
            "ValuePanel  \t" +
            "UseCustomText 0\t" +
            "Text1 <$dDocName$>\t" +
            "Text2 <$dDocTitle$>\t" +
            "SccLastModified " + lastModified + "\t" +
            "CurrentIndex 0\t" +
            "ResultTemplate SccQueryTreeSearchResults\t" +
            "Clauses " + fieldName + ":matches:" + catPath + "\t" +
            "CustomQuery " + fieldName + "%<matches>%`" + catPath + "`\t" +
            "IsCustom 0";
        return result;
    }

    /**
     * A match needs both the fixed prefix and a results title that starts with SCC.
     */
    public static boolean isQueryString(String str) {
        if(!str.startsWith("Standard Query")) {
            return false;
        }
        String resultsTitle = getResultsTitleValue(str);
        return resultsTitle != null && resultsTitle.startsWith("SCC");
    }

    public static String getFieldName(String qstr) {
        return getToken(getResultsTitleValue(qstr), FIELD_NAME);
    }

    public static String getCatEngineName(String qstr) {
        return getToken(getResultsTitleValue(qstr), CAT_ENGINE_NAME);
    }

    public static String getTaxonomyName(String qstr) {
        return getToken(getResultsTitleValue(qstr), TAXONOMY_NAME);
    }

    public static String getCategoryPath(String qstr) {
        return getToken(getResultsTitleValue(qstr), CATEGORY_PATH);
    }

    /**
     * Returns null for a missing title or any title that does not split into exactly five parts.
     */
    protected static String getToken(String str, int offset) {
        if(str == null) {
            return null;
        }
        Vector vec = StringUtils.parseArray(str, ':', ':');
        if(vec == null || vec.size() != NUM_TOKENS) {
            return null;
        }
        return (String) vec.elementAt(offset);
    }

    public static String getResultsTitleValue(String qstr) {
        return getValue(qstr, "ResultsTitle ", " AddToURL");
    }

    public static String getLastModified(String qstr) {
        return getValue(qstr, "SccLastModified ", "\tCurrentIndex");
    }

    /**
     * Returns the text between the first startKey and the next endKey after it. For example,
     * "ResultsTitle SCC:a:b:c:d AddToURL" gives SCC:a:b:c:d. Returns null if either key is
     * missing.
     */
    protected static String getValue(String qstr, String startKey, String endKey) {
        int startIndex = qstr.indexOf(startKey);
        if(startIndex < 0) {
            return null;
        }
        startIndex += startKey.length();
        int endIndex = qstr.indexOf(endKey, startIndex);
        if(endIndex < 0) {
            return null;
        }
        return qstr.substring(startIndex, endIndex);
    }

    public static Object idcVersionInfo(Object param)
    {
        String retval = "";

        retval += "releaseInfo=dev";

        retval += ",releaseRevision=$Rev: 88053 $";

        return retval;
    }

}
