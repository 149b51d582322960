/*
 * Stand-in of the host server core: path variables. $(NAME) in a path is replaced by the value of
 * NAME in the properties, else by the script lookup's value; an unknown name is left as it is.
 */
package zendatra.common;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import zendatra.shared.PathVariableLookupForScript;

public class PathUtils
{
  /** Look in the script lookup before the properties. */
  public static final int F_SEARCH_PROPS_LAST = 1;

  public static String substitutePathVariables(String path, Properties props, PathVariableLookupForScript lookup,
    int flags, ExecutionContext cxt) throws ServiceException
  {
    Matcher m = Pattern.compile("\\$\\(([^)]+)\\)").matcher(path);
    StringBuffer out = new StringBuffer();
    while (m.find())
    {
      String name = m.group(1);
      String fromProps = (props == null) ? null : props.getProperty(name);
      String fromScript = (lookup == null) ? null : lookup.lookup(name);
      String value = ((flags & F_SEARCH_PROPS_LAST) != 0) ? (fromScript != null ? fromScript : fromProps)
        : (fromProps != null ? fromProps : fromScript);
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(out);
    return out.toString();
  }

  /** A file name may carry its content ID between these: "name[ID].ext". */
  public static final String PRE_CONTENT_ID_STRING = "[";
  public static final String POST_CONTENT_ID_STRING = "]";

  /** The segments of a folder path ("/a/b/c"), without empty ones. */
  public static java.util.List<String> makeListFromPath(String path)
  {
    java.util.List<String> list = new java.util.ArrayList<>();
    for (String segment : (path == null ? "" : path).split("/"))
    {
      if (!segment.isEmpty())
      {
        list.add(segment);
      }
    }
    return list;
  }

  public static String[] makeStringArrayFromPath(String path)
  {
    return makeListFromPath(path).toArray(new String[0]);
  }

  public static String makePathFromArray(String[] segments)
  {
    return makePathFromArrayOfLength(segments, segments.length);
  }

  public static String makePathFromArrayOfLength(String[] segments, int length)
  {
    StringBuilder path = new StringBuilder();
    for (int i = 0; i < length; i++)
    {
      path.append('/').append(segments[i]);
    }
    return (path.length() == 0) ? "/" : path.toString();
  }

  public static String getParentPathFromPath(String path)
  {
    java.util.List<String> list = makeListFromPath(path);
    return list.isEmpty() ? null : makePathFromArrayOfLength(list.toArray(new String[0]), list.size() - 1);
  }

  /** The last segment of a file path, without its directories. */
  public static String getFileName(String path, zendatra.data.Workspace ws)
  {
    return getFileName(path, false, ws);
  }

  /** The last segment of a file path; its content ID ("name[ID].ext") is dropped unless kept. */
  public static String getFileName(String path, boolean keepContentId, zendatra.data.Workspace ws)
  {
    String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    int open = name.lastIndexOf(PRE_CONTENT_ID_STRING);
    int close = name.lastIndexOf(POST_CONTENT_ID_STRING);
    return (keepContentId || open < 0 || close < open) ? name : name.substring(0, open) + name.substring(close + 1);
  }

  /** The content ID a file name carries ("name[ID].ext"), else null. */
  public static String getDocName(String path)
  {
    String name = getFileName(path, true, null);
    int open = name.lastIndexOf(PRE_CONTENT_ID_STRING);
    int close = name.lastIndexOf(POST_CONTENT_ID_STRING);
    return (open < 0 || close < open) ? null : name.substring(open + 1, close);
  }

  /** A folder or file name may not be empty, be . or .., or hold a slash, backslash or control character. */
  public static void validatePathSegmentIsLegal(String segment) throws ServiceException
  {
    if (segment == null || segment.trim().isEmpty() || segment.equals(".") || segment.equals("..")
      || segment.matches(".*[/\\\\\\p{Cntrl}].*"))
    {
      throw new ServiceException("!csFldInvalidName," + segment);
    }
  }

  /** Refuses a path that climbs out of its directories (a ".." segment) or holds a NUL. */
  public static void validatePathIsLegal(String path) throws zendatra.common.ServiceException
  {
    for (String segment : path.replace('\\', '/').split("/"))
    {
      if (segment.equals("..") || segment.indexOf('\0') >= 0)
      {
        throw new zendatra.common.ServiceException("!csIllegalPath," + path);
      }
    }
  }

  /** Keeps a $(name) that no value is found for as it is (what substitutePathVariables does). */
  public static final int F_KEEP_UNKNOWN_VARS = 2;
}
