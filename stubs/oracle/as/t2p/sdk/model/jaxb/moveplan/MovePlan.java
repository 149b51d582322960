/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the move plan: its top component. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class MovePlan
{
  protected MovableComponent m_movableComponent;

  public MovableComponent getMovableComponent()
  {
    return m_movableComponent;
  }

  public void setMovableComponent(MovableComponent component)
  {
    m_movableComponent = component;
  }
}
