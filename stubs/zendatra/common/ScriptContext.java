/* Stand-in of the host server core: the script functions known to the page merger; the page merger stand-in holds its own. */
package zendatra.common;

public class ScriptContext
{
  /** The extensions registered, then those of the contexts added. */
  public java.util.List<ScriptExtensions> m_extensions = new java.util.ArrayList<>();

  public void registerExtension(ScriptExtensions extension)
  {
    m_extensions.add(extension);
  }

  public void addContext(ScriptContext context)
  {
    if (context != null)
    {
      m_extensions.addAll(context.m_extensions);
    }
  }
}
