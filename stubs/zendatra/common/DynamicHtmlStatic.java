/* Stand-in of the host server core: what all parsed pages share: the parse directives a page starts with. */
package zendatra.common;

public class DynamicHtmlStatic
{
  public static int m_defaultDirectives = 0;
}
