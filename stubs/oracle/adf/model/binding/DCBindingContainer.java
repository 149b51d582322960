/* Stand-in of the application framework (ADF): a page's binding container: its iterator bindings by name. */
package oracle.adf.model.binding;

import java.util.HashMap;

public class DCBindingContainer extends HashMap<String, Object>
{
  public DCIteratorBinding findIteratorBinding(String name)
  {
    return (DCIteratorBinding) get(name);
  }

  /** Reads the bindings' values again; a bean data control's iterator reads its bean as it is. */
  public void refreshControl()
  {
  }
}
