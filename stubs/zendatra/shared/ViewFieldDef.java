/* Stand-in of the host server core: a document field as a view lists it: its name, caption and type. */
package zendatra.shared;

public class ViewFieldDef
{
  public String m_name;
  public String m_caption;
  public String m_type;

  public ViewFieldDef(String name, String caption, String type)
  {
    m_name = name;
    m_caption = caption;
    m_type = type;
  }
}
