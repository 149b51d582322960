/* Stand-in of the application framework (ADF): the binding context of the thread's request; its current binding
 * container is the page's. */
package oracle.adf.model;

import oracle.adf.model.binding.DCBindingContainer;

public class BindingContext
{
  private static final ThreadLocal<BindingContext> current = ThreadLocal.withInitial(BindingContext::new);
  private final DCBindingContainer bindings = new DCBindingContainer();

  public static BindingContext getCurrent()
  {
    return current.get();
  }

  public Object getCurrentBindingsEntry()
  {
    return bindings;
  }
}
