/* Stand-in of the host server core: a result set still open on the database; the embedded workspace copies rows out instead. */
package zendatra.jdbc;

public class JdbcResultSet
{
}
