/* Stand-in of the host server core: the limits of a batch of queries. */
package zendatra.jdbc;

public class QueryBatchData
{
  public static final int BATCH_SIZE_MAX = 1000;
}
