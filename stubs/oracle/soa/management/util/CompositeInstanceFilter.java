/* Stand-in of the process server's management facade: which composite instances a query asks for. */
package oracle.soa.management.util;

public class CompositeInstanceFilter
{
  protected String m_conversationId;

  public void setConversationId(String id)
  {
    m_conversationId = id;
  }

  public String getConversationId()
  {
    return m_conversationId;
  }
}
