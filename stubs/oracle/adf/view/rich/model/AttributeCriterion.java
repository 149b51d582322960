/* Stand-in of the application framework (ADF): a criterion on one attribute: its operator and values. */
package oracle.adf.view.rich.model;

import java.util.List;
import java.util.Map;

public abstract class AttributeCriterion extends Criterion
{
  public abstract AttributeDescriptor getAttribute();

  public abstract Operator getOperator();

  public abstract Map<String, Operator> getOperators();

  public abstract List<? extends Object> getValues();

  public abstract boolean isRemovable();

  public abstract void setOperator(Operator operator);
}
