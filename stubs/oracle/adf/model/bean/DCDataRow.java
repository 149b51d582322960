/* Stand-in of the application framework (ADF): a row of a bean data control, the bean it shows. */
package oracle.adf.model.bean;

public class DCDataRow
{
  private final Object dataProvider;

  public DCDataRow(Object dataProvider)
  {
    this.dataProvider = dataProvider;
  }

  public Object getDataProvider()
  {
    return dataProvider;
  }
}
