/*
 * Declares the operations a storage backend performs on files that live outside the local file
 * system, each keyed by an IdcFileDescriptor with a parameter map and, for most, an
 * ExecutionContext. ExternalStorage holds one instance per storage type and calls it by where
 * source and target are stored: moveFileInStore and duplicateFileInStore when both sit on the same
 * side, duplicateToFileSystem when copying out of the store, duplicateFileToStore when copying in,
 * getInputStream for stream copies, and deleteFile to remove an external source after a move. In
 * moves, the map arrives carrying isMove and may also carry isAllowFailure, isDeleteFile or isNew
 * set by that caller. The remaining methods cover descriptor setup, cache updates, writing
 * streams, storing from local files, streams or external objects, event notification, and
 * validation, which returns a List.
 */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * This is the Interface that handles the external storage of files
 */
public interface ExternalStorageImplementor
{
  /**
   * Interface fields are implicitly public, static and final, so this constant is shared by every
   * implementor; none of the methods declared here read it.
   */
  static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 175442 $";

  /**
   * Add descriptor info
   */
  public void addDescriptorInfo( IdcFileDescriptor desc, Parameters args,
      Map params, ExecutionContext cxt ) throws ServiceException, DataException;

  /**
   * Add file system path info
   */
  public void addFilesystemPathInfo( String path, IdcFileDescriptor descriptor,
      Map params, ExecutionContext cxt ) throws DataException, ServiceException;

  /**
   * Update cache data of the descriptor
   */
  public void updateCacheData( IdcFileDescriptor desc, Map params,
      ExecutionContext cxt );
      
  /**
   * Get an output stream for writing
   */
  public OutputStream getOutputStream( IdcFileDescriptor desc, Map params )
    throws DataException, ServiceException, IOException;

  /**
   * Store a file from local filesystem
   */
  public void storeFromLocalFile( IdcFileDescriptor desc, File localFile,
      Map params, ExecutionContext cxt ) throws ServiceException, DataException,
      IOException;

  /**
   * Store a file from an input stream
   */
  public void storeFromInputStream(IdcFileDescriptor source,
      InputStream inputStream, Map params, ExecutionContext cxt)
      throws ServiceException, DataException, IOException;

  /**
   * Store the file externally
   */
  public void storeFromExternalObject(IdcFileDescriptor source, String objID,
      String storageMedium, String objName, Map params, ExecutionContext cxt)
      throws ServiceException, DataException;

  /**
   * Get an input stream for reading
   */
  public InputStream getInputStream( IdcFileDescriptor desc, Map params )
    throws DataException, ServiceException, IOException;

  /**
   * Move the primary file for the rendition from source to target
   * within the store
   */
  public void moveFileInStore( IdcFileDescriptor src, IdcFileDescriptor tar,
      Map params, ExecutionContext cxt ) throws ServiceException, DataException,
      IOException;

  /**
   * Duplicate a file from the external store to the file system
   */
  public void duplicateToFileSystem( IdcFileDescriptor src, 
      IdcFileDescriptor tar, Map params, ExecutionContext cxt, boolean isForce )
      throws ServiceException, DataException, IOException;
 
  /**
   * Duplicate a file from the file system to the external store
   */
  public void duplicateFileToStore( IdcFileDescriptor src, 
      IdcFileDescriptor tar, Map args, ExecutionContext cxt, boolean isForce ) 
      throws ServiceException, DataException, IOException;
  
  /**
   * Duplicate a file within the same external store
   */
  public void duplicateFileInStore( IdcFileDescriptor src, 
      IdcFileDescriptor tar, Map args, ExecutionContext cxt, boolean isForce ) 
      throws ServiceException, DataException, IOException;

  /**
   * Delete the file
   */
  public void deleteFile( IdcFileDescriptor desc, Map params, 
      ExecutionContext cxt ) throws DataException, ServiceException, IOException;

  /**
   * Notify of event
   */
  public void notifyOfEvent( IdcFileDescriptor descriptor, Map params, 
    ExecutionContext cxt ) throws DataException, ServiceException, IOException;

  /**
   * Validate the file of the descriptor
   */
  public List validationCheck( IdcFileDescriptor desc, Map params )
      throws DataException;
}
