/* Stand-in of the application framework (ADF): the table component: its rows (its value), the rows selected
 * in it; its sort is shown by the browser's part. */
package oracle.adf.view.rich.component.rich.data;

import org.apache.myfaces.trinidad.model.ModelUtils;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponentBase;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

public class RichTable extends UIComponentBase
{
  private final RowKeySet selectedRowKeys = new RowKeySetImpl();

  public String getFamily()
  {
    return "oracle.adf.RichTable";
  }

  public void setSortCriteria(List<?> sortCriteria)
  {
  }

  public RowKeySet getSelectedRowKeys()
  {
    return selectedRowKeys;
  }

  public void setSelectedRowKeys(RowKeySet keys)
  {
    if (keys != selectedRowKeys)
    {
      selectedRowKeys.clear();
      selectedRowKeys.addAll(keys);
    }
  }

  /** The row of the first selected key in the table's rows (its value), null without one. */
  public Object getSelectedRowData()
  {
    Iterator<Object> keys = selectedRowKeys.iterator();
    Object value = getAttributes().get("value");
    if (!keys.hasNext() || !(value instanceof CollectionModel))
    {
      return null;
    }
    CollectionModel rows = (CollectionModel) value;
    rows.setRowKey(keys.next());
    return rows.getRowData();
  }

  /** The table's rows: its value as a collection model. */
  private CollectionModel getRows()
  {
    Object value = getAttributes().get("value");
    if (rows == null || value != rowsValue)
    {
      rowsValue = value;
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
}
