/*
 * Declares the per-provider handle to a content server file, which filter code reads by key, as
 * markFileWORM does with "path" and "StorageRule" through get. Values come back as a String from
 * getProperty or as a raw Object from get. A linked flag records whether the file is linked
 * instead of checked in.
 */
package zendatra.filestore;

/**
 * An IdcFileDescriptor describes a file in content server.
 * The descriptor identifies a file on a per JaldeTro basis.
 *
 * @see JaldeTro
 */
public interface IdcFileDescriptor
{
  /** Version info for this file */
  static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 66660 $";

  /**
   * Returns a descriptor of the same interface type; what it shares with the original is up to the
   * implementation.
   */
  public IdcFileDescriptor createClone();

  /**
   * Returns the property with information about this file.
   *
   * @param propertyName name of the property associated with this file
   * @return property information about this file
   */
  public String getProperty(String propertyName);

  /**
   * Returns the fileInfo object associated with this file.
   *
   * @param fileInfo name of the file info object associated with this file
   * @return information about this file
   */
  public Object get(String fileInfo);

  /**
   * Sets whether this descriptor indicates the file is linked
   * (as opposed to checked into the server).
   *
   * @param isLinked if this descriptor indicates the file is linked
   */
  public void setIsLinked(boolean isLinked);

  /**
   * @return <code>true</code> if this descriptor indicates linking the file
   *   (as opposed to checking the file into content server).
   */
  public boolean isLinked();
}
