/* Stand-in of the identity directory API: options of a search; the results are not paged here. */
package oracle.igf.ids;

public class SearchOptions extends ReadOptions
{
  private int pageSize;

  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  /** The attributes a search reads; the directory here gives all it keeps. */
  public void setRequestedAttrs(java.util.List<String> attrs)
  {
  }
}
