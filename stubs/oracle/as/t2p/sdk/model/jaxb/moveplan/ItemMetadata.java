/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: how a move-plan property is shown and edited. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class ItemMetadata
{
  protected DataType m_dataType;

  public void setDataType(DataType type)
  {
    m_dataType = type;
  }

  public DataType getDataType()
  {
    return m_dataType;
  }
}
