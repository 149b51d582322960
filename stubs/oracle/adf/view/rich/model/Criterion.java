/* Stand-in of the application framework (ADF): a criterion of a query. */
package oracle.adf.view.rich.model;

public abstract class Criterion
{
  /** An operator of a criterion (equals, starts with, ...). */
  public abstract static class Operator
  {
  }
}
