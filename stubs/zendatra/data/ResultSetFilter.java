/* Stand-in of the host server core: picks the rows a result set copy takes (1 take, 0 skip, -1 stop). */
package zendatra.data;

import java.util.Vector;

public interface ResultSetFilter
{
  int checkRow(String val, int numCopiedRows, Vector row);
}
