/* Stand-in of the identity directory API: options of a search; the results are not paged here. */
package oracle.igf.ids;

public class SearchOptions
{
  private int pageSize;

  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }
}
