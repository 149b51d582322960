/* Stand-in of the host server core: one registered script function and its definition row. */
package zendatra.common;

public class ScriptInfo
{
  public String m_key;
  public Object m_entry;
  public Object m_extension;
}
