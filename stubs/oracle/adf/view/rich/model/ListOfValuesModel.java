/* Stand-in of the application framework (ADF): the model of a list-of-values input: its query, the table of
 * candidates and the value a selection gives. */
package oracle.adf.view.rich.model;

import java.util.List;

public abstract class ListOfValuesModel
{
  public abstract QueryDescriptor getQueryDescriptor();

  public abstract QueryModel getQueryModel();

  public abstract TableModel getTableModel();

  public abstract List<? extends Object> getItems();

  public abstract List<? extends Object> getRecentItems();

  public abstract boolean isAutoCompleteEnabled();

  public abstract void performQuery(QueryDescriptor queryDescriptor);

  public abstract List<Object> autoCompleteValue(Object value);

  public abstract void valueSelected(Object value);

  public abstract Object getValueFromSelection(Object selectedRowKey);
}
