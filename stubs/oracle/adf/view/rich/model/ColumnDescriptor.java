/* Stand-in of the application framework (ADF): a column of a list-of-values table; its cells are read only. */
package oracle.adf.view.rich.model;

public abstract class ColumnDescriptor extends AttributeDescriptor
{
  public abstract String getAlign();

  public abstract int getWidth();

  public boolean isReadOnly()
  {
    return true;
  }
}
