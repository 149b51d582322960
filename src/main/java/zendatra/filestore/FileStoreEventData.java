/*
 * Carries one file-store event: the descriptor it concerns and a map of arguments for the specific
 * action.
 */
package zendatra.filestore;

import java.util.Map;

/**
 * FileStore Event data class is event data to be sent
 * for an event of the file store.
 */
public class FileStoreEventData
{
  /** Descriptor */
  public IdcFileDescriptor m_descriptor = null;
  /** Event arguments, these contain arguments for the specific actions */
  public Map  m_eventArgs = null;

  /**
   * Constructor
   */
  public FileStoreEventData()
  {
  }

  /**
   * Constructor
   */
  public FileStoreEventData( IdcFileDescriptor desc, Map args )
  {
    // Both references are stored as given, without copying; the no-argument constructor leaves
    // both null.
    m_descriptor = desc;
    m_eventArgs = args;
  }

  public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev: 66660 $"; }
}
