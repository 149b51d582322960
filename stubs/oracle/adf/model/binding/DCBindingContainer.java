/* Stand-in of the application framework (ADF): a page's binding container. The framework's pages here bind no
 * iterators, so none is found. */
package oracle.adf.model.binding;

public class DCBindingContainer
{
  public DCIteratorBinding findIteratorBinding(String name)
  {
    return null;
  }

  /** Reads the bindings' values again; with no iterators there is nothing to read. */
  public void refreshControl()
  {
  }
}
