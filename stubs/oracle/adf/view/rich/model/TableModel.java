/* Stand-in of the application framework (ADF): the table of a list of values: its rows and columns. */
package oracle.adf.view.rich.model;

import java.util.List;

import org.apache.myfaces.trinidad.model.CollectionModel;

public abstract class TableModel
{
  public abstract CollectionModel getCollectionModel();

  public abstract List<ColumnDescriptor> getColumnDescriptors();
}
