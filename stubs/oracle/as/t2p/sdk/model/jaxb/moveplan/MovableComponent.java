/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: a component of a move plan, with its descriptor and child components. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

import java.util.ArrayList;
import java.util.List;

public class MovableComponent
{
  protected String m_componentType;
  protected MoveDescriptor m_moveDescriptor;
  protected List<MovableComponent> m_movableComponent = new ArrayList<>();

  public String getComponentType()
  {
    return m_componentType;
  }

  public void setComponentType(String type)
  {
    m_componentType = type;
  }

  public MoveDescriptor getMoveDescriptor()
  {
    return m_moveDescriptor;
  }

  public void setMoveDescriptor(MoveDescriptor descriptor)
  {
    m_moveDescriptor = descriptor;
  }

  public List<MovableComponent> getMovableComponent()
  {
    return m_movableComponent;
  }
}
