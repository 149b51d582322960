/* Stand-in of the application framework (ADF): an iterator binding over a bean data control: its current row
 * holds the data control's bean. */
package oracle.adf.model.binding;

import oracle.adf.model.bean.DCDataRow;

public abstract class DCIteratorBinding
{
  /** The data control's bean. */
  protected abstract Object getDataProvider();

  /** Reads the rows again; the row of a bean data control is the bean as it is. */
  public void executeQuery()
  {
  }

  public Object getCurrentRow()
  {
    return new DCDataRow(getDataProvider());
  }
}
