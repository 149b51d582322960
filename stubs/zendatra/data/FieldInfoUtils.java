/* Stand-in of the host server core: options kept on a column's description. */
package zendatra.data;

public class FieldInfoUtils
{
  public static void setFieldOption(FieldInfo info, String key, String value)
  {
    info.m_additionalOptions.put(key, value);
  }

  public static String getFieldOption(FieldInfo info, String key)
  {
    return (String) info.m_additionalOptions.get(key);
  }
}
