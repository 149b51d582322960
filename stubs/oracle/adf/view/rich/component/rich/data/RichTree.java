/* Stand-in of the application framework (ADF): the tree component, its disclosed rows and the row in focus. */
package oracle.adf.view.rich.component.rich.data;

import javax.faces.component.UIComponentBase;

import org.apache.myfaces.trinidad.model.RowKeySet;

public class RichTree extends UIComponentBase
{
  private RowKeySet disclosedRowKeys;
  private Object focusRowKey;
  private Object value;

  public String getFamily()
  {
    return "oracle.adf.RichTree";
  }

  public RowKeySet getDisclosedRowKeys()
  {
    return disclosedRowKeys;
  }

  public void setDisclosedRowKeys(RowKeySet disclosedRowKeys)
  {
    this.disclosedRowKeys = disclosedRowKeys;
  }

  public Object getFocusRowKey()
  {
    return focusRowKey;
  }

  public void setFocusRowKey(Object focusRowKey)
  {
    this.focusRowKey = focusRowKey;
  }

  /** The tree model shown. */
  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }
}
