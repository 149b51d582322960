/*
 * Turns a simple format pattern into a regular expression string. The letters u, l, b, a and n, in
 * either case, stand for character classes, and a run of the same letter becomes one counted
 * class. Any other character is copied through unchanged. A pattern wrapped in braces is taken to
 * be a regular expression already and is only unwrapped. init must be called before any
 * conversion, because the shared map starts as null.
 */
package commonutils.simpleprofiles;

import java.util.Properties;

public class SPFormatUtils
{
    public static Properties m_patternRegExMap = null;

    public static void init()
    {
        m_patternRegExMap = new Properties();
        m_patternRegExMap.put("u", "A-Z");
        m_patternRegExMap.put("l", "a-z");
        m_patternRegExMap.put("b", "A-Za-z");
        m_patternRegExMap.put("a", "A-Za-z0-9");
        m_patternRegExMap.put("n", "0-9");
    }

    public static boolean isRegularExpression(String formatStr)
    {
        boolean isRegEx = false;

        if(formatStr.startsWith("{") && formatStr.endsWith("}"))
        {
            isRegEx = true;
        }

        return isRegEx;
    }

    /**
     * Example: {[0-9]+} returns [0-9]+, while uu is converted to [A-Z]{2}.
     */
    public static String getRegularExpression(String formatStr)
    {
        String regEx = null;
        if(isRegularExpression(formatStr))
        {
            int len = formatStr.length();
            regEx = formatStr.substring(1, len-1);
        }
        else
        {
            regEx = convertPatternToRegularExpression(formatStr);
        }

        return regEx;
    }

    /**
     * Example: uu-nnn gives [A-Z]{2}-[0-9]{3}. At the hyphen the run of two u's is flushed, then
     * the hyphen is appended, and the final run of three n's is flushed after the loop. Case is
     * ignored, so uU counts as one run of two.
     */
    public static String convertPatternToRegularExpression(String pattern)
    {
        StringBuffer buffer = new StringBuffer();

        String curPattern = "";
        int curPatternLength = 0;
        int length = pattern.length();
        for(int i = 0; i < length; i++)
        {
            String curValue = "" + pattern.charAt(i);
            String curRegExValue = m_patternRegExMap.getProperty(curValue.toLowerCase());
        	if(!curValue.equalsIgnoreCase(curPattern) && (curPatternLength > 0))
        	{
                String regExValue = m_patternRegExMap.getProperty(curPattern);
        	    String regExPart = getRegularExpressionPart(regExValue, curPatternLength);
        	    buffer.append(regExPart);
        	    curPatternLength = 0;
        	}

        	if(curRegExValue == null)
        	{
        	    buffer.append(curValue);
                curPattern = "";
                curPatternLength = 0;
        	}
        	else
            {
        	    curPattern = curValue.toLowerCase();
        	    curPatternLength++;
            }
        }

    	if(curPatternLength > 0)
    	{
            String regExValue = m_patternRegExMap.getProperty(curPattern);
    	    String regExPart = getRegularExpressionPart(regExValue, curPatternLength);
    	    buffer.append(regExPart);
    	}

    	String regEx = buffer.toString();

        return regEx;
    }

    public static String getRegularExpressionPart(String values, int size)
    {
        return "[" + values + "]" + "{" + size + "}";
    }

    public static Object idcVersionInfo(Object m)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 164700 $";
    }
}
