/* Stand-in of the process server's management facade: which component instances a query asks for. */
package oracle.soa.management.util;

public class ComponentInstanceFilter
{
  protected String m_compositeInstanceId;
  protected int[] m_states;

  public void setCompositeInstanceId(String id)
  {
    m_compositeInstanceId = id;
  }

  public String getCompositeInstanceId()
  {
    return m_compositeInstanceId;
  }

  public void setStates(int[] states)
  {
    m_states = states;
  }

  public int[] getStates()
  {
    return m_states;
  }
}
