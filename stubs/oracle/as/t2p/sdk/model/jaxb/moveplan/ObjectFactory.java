/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: creates move-plan objects. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class ObjectFactory
{
  public MovableComponent createMovableComponent()
  {
    return new MovableComponent();
  }

  public MoveDescriptor createMoveDescriptor()
  {
    return new MoveDescriptor();
  }

  public ConfigGroup createConfigGroup()
  {
    return new ConfigGroup();
  }

  public ConfigProperty createConfigProperty()
  {
    return new ConfigProperty();
  }

  public ItemMetadata createItemMetadata()
  {
    return new ItemMetadata();
  }
}
