/* Stand-in of the application framework (ADF): the table component; its sort is shown by the browser's part. */
package oracle.adf.view.rich.component.rich.data;

import java.util.List;

import javax.faces.component.UIComponentBase;

public class RichTable extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichTable";
  }

  public void setSortCriteria(List<?> sortCriteria)
  {
  }
}
