/* Stand-in of the host server core: a result set whose binary (BLOB) columns can be read as streams. */
package zendatra.data;

import java.io.InputStream;

public interface DataStreamValue
{
  InputStream getDataStream(String field) throws DataException;

  void updateBlob(String field, InputStream in) throws DataException;
}
