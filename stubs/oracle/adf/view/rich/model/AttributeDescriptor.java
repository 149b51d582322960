/* Stand-in of the application framework (ADF): an attribute a query or table shows. */
package oracle.adf.view.rich.model;

import java.util.Set;

public abstract class AttributeDescriptor
{
  public enum ComponentType { inputText, inputDate, inputNumberSpinbox, selectOneChoice }

  /** An operator of a criterion (equals, starts with, ...). */
  public abstract static class Operator
  {
  }

  public abstract ComponentType getComponentType();

  public abstract String getDescription();

  public abstract String getFormat();

  public abstract String getLabel();

  public abstract int getLength();

  public abstract int getMaximumLength();

  public abstract Object getModel();

  public abstract String getName();

  public abstract Set<Operator> getSupportedOperators();

  public abstract Class getType();

  public abstract boolean isReadOnly();

  public abstract boolean isRequired();
}
