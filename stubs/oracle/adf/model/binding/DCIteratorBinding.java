/* Stand-in of the application framework (ADF): an iterator binding of a page; executeQuery reads its rows again. */
package oracle.adf.model.binding;

public abstract class DCIteratorBinding
{
  public abstract void executeQuery();

  /** The row the iterator stands on. */
  public abstract Object getCurrentRow();
}
