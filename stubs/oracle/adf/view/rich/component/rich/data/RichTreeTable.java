/* Stand-in of the application framework (ADF): the tree table component. */
package oracle.adf.view.rich.component.rich.data;

import org.apache.myfaces.trinidad.model.ModelUtils;
import org.apache.myfaces.trinidad.model.CollectionModel;
import javax.faces.component.UIComponentBase;

public class RichTreeTable extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichTreeTable";
  }

  /** The tree table's rows: its value as a collection model. */
  private CollectionModel getRows()
  {
    Object value = getAttributes().get("value");
    if (rows == null || value != rowsValue)
    {
      rowsValue = value;
      // This stub wraps the value with ModelUtils.toCollectionModel, while Trinidad's tree
      // components, which the library's tree table builds on, convert their value with
      // ModelUtils.toTreeModel.
      rows = ModelUtils.toCollectionModel(value);
    }
    return rows;
  }

  private Object rowsValue;
  private CollectionModel rows;

  public int getRowCount()
  {
    return getRows().getRowCount();
  }

  public Object getRowData(int rowIndex)
  {
    return getRows().getRowData(rowIndex);
  }

  public Object getRowKey()
  {
    return getRows().getRowKey();
  }

  public void setRowKey(Object rowKey)
  {
    getRows().setRowKey(rowKey);
  }

  public Object getValue()
  {
    return getAttributes().get("value");
  }
}
