/* Stand-in of the host server core: the names of the database kinds the server runs on. */
package zendatra.data;

public class DatabaseTypes
{
  public static final String ORACLE = "oracle";
  public static final String DB2 = "db2";
  public static final String H2 = "h2";
}
