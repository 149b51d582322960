/*
 * Static helpers used across the refinery. Most are deprecated wrappers that pass straight through
 * to zendatra FileUtils, SharedObjects or StringUtils. The rest cover a quoted-value lookup in a
 * step parameter string, a check of the server's components.hda and a case-insensitive search of a
 * comma-separated list. The methods share no state and can be called in any order.
 */
package cymevik.utils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Common utility methods
 */
public class DRCommonUtils
{
    /**
     * Load a file into a properties object
     * @param configFile Config file to load
     * @return loaded properties, or null if loading failed
     * @deprecated use zendatra.common.FileUtils.loadProperties instead
     */
    @Deprecated
    public static Properties getProps(String configFile)
    {
        // Any failure, such as a missing or unreadable file, is swallowed and seen only as a null
        // return, so callers must check for null.
        try
        {
            Properties props = new Properties();
            FileUtils.loadProperties(props, configFile);
            return props;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Get IDC Name
     * @param aDir unused
     * @return IDC name
     * @deprecated use zendatra.shared.SharedObjects.getEnvironmentValue("IDC_Name") instead
     */
    @Deprecated
    public static String getIDCName(String aDir)
    {
        return SharedObjects.getEnvironmentValue("IDC_Name");
    }

    /**
     * Get the value for a specific key in the drStepParams string
     * @param drStepParams String from which to extract key
     * @param key Key to look up example: $portNumber
     * @return String value between the quotes, if key is found
     * @deprecated
     */
    @Deprecated
    public static String getValueFromdrStepParams(String drStepParams, String key)
    {
        // Takes the text between the first pair of double quotes after the first match of key.
        // Example: for host="a" $portNumber="4444" with key $portNumber, tok is 9, quote is 21 and
        // the value returned is 4444. The match is a plain substring search. Null comes back if
        // the key, the opening quote or the closing quote is missing.
        int tok = drStepParams.indexOf(key);
        if (tok == -1)
            return null;
        else
        {
            int quote = drStepParams.indexOf("\"", tok);
            if (quote == -1)
                return null;
            int start = quote + 1;
            int end = drStepParams.indexOf("\"", start);
            if (end == -1)
                return null;
            return drStepParams.substring(start, end);
        }
    }
    
    /**
     * Convert a java.util.Vector to a String array
     * @param aVector java.util.Vector to convert.
     *        All elements of this vector are assumed to be of type String
     * @return String array equivalent of the aVector
     * @deprecated use zendatra.common.StringUtils.convertListToArray instead
     */
    @Deprecated
    public static String[] stringVectorToArray(Vector aVector)
    {
        return StringUtils.convertListToArray(aVector);
    }
    
    /**
     * No longer supported; always returns null.
     * @param params params
     * @param key Key to look up
     * @return null
     * @deprecated the Content Server logging cannot be maintained without 
     *             significant code changes to accomodate log changes
     */
    @Deprecated
    public static String getValueFromParameters(String params, String key)
    {
    	// Reports the deprecated call every time and ignores both arguments.
    	Report.deprecatedUsage("cymevik.utils.DRCommonUtils.getValueFromParameters(String, String) cannot be maintained due to logging changes");
        return null;
    }
    
    /**
     * Check if a component is listed in the server's components.hda.
     * @param componentName Name of component to check
     * @throws Exception
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public static boolean isComponentServerLoaded(String componentName)
        throws Exception
    {
        String[] COLUMNS =
        {
            "name", "location"
        };
       // Reads components.hda from the ConfigDir environment value. Only the name column of its
       // Components table is compared, ignoring case; location is fetched but not consulted. Read
       // errors propagate to the caller rather than becoming a false result.
       String configDir = SharedObjects.getEnvironmentValue("ConfigDir");
        DataBinder binder = ResourceUtils.readDataBinder(configDir, "components.hda");
        DataResultSet components = (DataResultSet)binder.getResultSet("Components");
        String[][] componentList = ResultSetUtils.createStringTable(components, COLUMNS);
        for(int i = 0; i < componentList.length; i++)
        {
            String name = componentList[i][0];
            if(!name.equalsIgnoreCase(componentName))
                continue;
            return true;
        }

        return false;
    }
    
    /**
     * Utility method to check whether a string is in a comma separated list of strings
     * @param inList Comma separated list to search
     * @param inStr String to search for (trimmed, case-insensitive)
     * @return true  if inStr is found in inList
     *              otherwise, false
     */
    public static boolean isInList(String inList, String inStr)
    {
        // Both inStr and each list entry are trimmed and compared ignoring case. Example: inList
        // pdf, Tiff ,gif with inStr " tiff" matches the second entry and returns true. A null
        // inStr throws NullPointerException once the list has any entries.
        Vector vlist = StringUtils.parseArray(inList, ',', ',');
        String temp = null;
        if (vlist != null)
        {
            int vsize = vlist.size();
            for (int i = 0; i < vsize; i++)
            {
                temp = (String)vlist.elementAt(i);
                if (inStr.trim().equalsIgnoreCase(temp.trim()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static Object idcVersionInfo(Object o)
    {
        return idcVersion;
    }

    private static final String idcVersion = "releaseInfo=dev,releaseRevision=$Rev: 87272 $";
}
