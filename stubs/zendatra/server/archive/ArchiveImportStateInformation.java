/* Stand-in of the host server core: the state of an archive import: the batch being read and its last file's rows. */
package zendatra.server.archive;

import zendatra.data.DataResultSet;

public class ArchiveImportStateInformation
{
  public Object m_propsWrapper;
  public DataResultSet m_lastFileSet;
  /** How many revisions the import still counts as imported. */
  public int m_importCount;
}
