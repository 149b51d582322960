/*
 * Routes file operations to external storage implementors chosen by storage rule. init must run
 * first: it fills a map from each StorageType to the implementor named in its row, and keeps the
 * file store that later calls use for rule lookups, file system paths and stream stores. Lookups
 * resolve a descriptor to a StorageRule from the provider's StorageRules map, then to the
 * implementor registered for that rule's type. Moves and duplicates check whether each side is
 * stored on the file system and pick an in-store operation, a cross-store duplicate or a copy
 * through a stream, deleting an external source afterwards.
 */
package zendatra.filestore;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.shared.PluginFilters;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implement the external storage that deals with extension file system
 */
public class ExternalStorage
{
  /**
   * Set by init from the provider passed there; most methods go through it, so they cannot work
   * before init runs.
   */
  BaseFileStore m_fileStore = null;
  /**
   * Maps each StorageType string to the implementor object found for it; a type with no row has no
   * entry, so lookups for it return null.
   */
  public Map m_typeMap = new HashMap();

  /**
   * Initialization method
   */
  public void init( DataResultSet extStores,
     JaldeTro fs )
  {
    // The cast requires the provider to be a BaseFileStore, whose fields the other methods use.
    m_fileStore = (BaseFileStore)fs;
    // Rows are read from the first onward; an empty set leaves the map unchanged, and a repeated
    // StorageType keeps the implementor of its last row.
    extStores.first();
    while( extStores.isRowPresent() )
    {
      Map mp = extStores.getCurrentRowMap();
      String type = (String)mp.get( "StorageType" );
      String impName = (String)mp.get( "Implementor" );
      Object imp = fs.getImplementor( impName );
      m_typeMap.put( type, imp );

      extStores.next();
    }
  }

  /**
   * Get implementor for this object
   */
  public ExternalStorageImplementor getImplementor(IdcFileDescriptor desc,
      Map args)
  {
    // The rule name comes from the descriptor's own StorageRule property, unlike
    // retrieveImplementorForRule, which computes it from metadata; it must name an entry in
    // StorageRules, because getImplementorForRule reads the rule's type directly.
    String ruleName = desc.getProperty( "StorageRule" );
    Map storeMap = (Map)m_fileStore.m_provider.getProviderObject(
        "StorageRules" );
    StorageRule rule = (StorageRule)storeMap.get( ruleName );

    return getImplementorForRule( rule );
  }

  /**
   * Get implementor for the specified rule
   */
  public ExternalStorageImplementor getImplementorForRule( StorageRule rule )
  {
    // Returns null when no row seen by init registered the rule's type.
    return (ExternalStorageImplementor)m_typeMap.get( rule.m_type );
  }

  /**
   * Retrieve Implementor based on the storage rule and storage class
   */
  public ExternalStorageImplementor retrieveImplementorForRule( 
      IdcFileDescriptor descriptor, Map args, ExecutionContext cxt )
      throws DataException
  {
    ExternalStorageImplementor extStorage = null;
    // A stored StorageClass wins; otherwise the file store derives one from the rendition path.
    String storageClass = descriptor.getProperty( "StorageClass" );
    if( storageClass == null )
    {
      String rendition = descriptor.getProperty( "RenditionId.path" );
      storageClass = m_fileStore.computeStorageClass( rendition );
    }
    Parameters metaData = (Parameters)descriptor.get( "originalData" );
    // The rule is computed from the descriptor's originalData metadata rather than read from its
    // StorageRule property.
    String storageRule = FileSystemUtils.computeStorageRule(
        metaData, cxt, m_fileStore );
    //get actual storage object
    Map storeMap
      = (Map)m_fileStore.m_provider.getProviderObject( "StorageRules" );
    StorageRule rule = (StorageRule)storeMap.get( storageRule );

    //Check if we are storing on extension first, if not, use default
    //set to "FileStorage" for default
    if( rule != null && !rule.m_type.equals( "FileStorage" ) &&
      StringUtils.findStringListIndexEx(
      rule.m_rendList, storageClass, 2 ) < 0 )
    {
      extStorage = getImplementorForRule( rule );
    }
    return extStorage;
  }

  /**
   * Move the file from source descriptor to target descriptor
   */
  public void moveFile( IdcFileDescriptor source, IdcFileDescriptor target,
      Map args, ExecutionContext cxt )
      throws ServiceException, DataException, IOException
  {
    if( SystemUtils.m_verbose )
    {
      Report.trace( "filestore", "JdbcAccessImplementor.moveFile: source = "
          + source.getProperty( "dID" ) + " rendition="
          + source.getProperty( "dRenditionId" ) + "  target=" +
          target.getProperty( "dID" ) + " rendition=" +
          target.getProperty( "dRenditionId" ), null );
    }

    ExternalStorageImplementor srcStore = getImplementor( source, args );
    ExternalStorageImplementor trgStore = getImplementor( target, args );
    BasicIdcFileDescriptor bSource = (BasicIdcFileDescriptor)source;
    BasicIdcFileDescriptor bTarget = (BasicIdcFileDescriptor)target;
    //check return via callback
    Object[] params = new Object[] { source, target };
    // The source and target are cached for the plugin filter, and the return value is cleared
    // first so a value left by an earlier step cannot be read as this filter's answer.
    cxt.setCachedObject( "ExternalStorage.moveFile", params );
    cxt.setReturnValue( null );
    PluginFilters.filter( "ExternalStorage.moveFile", null, null, cxt );
    // With no answer the default is true, so the move stays in one store whenever both descriptors
    // resolve to the same implementor instance; a filter returning false sends it down the
    // cross-store path.
    boolean isSameStore = StringUtils.convertToBool( 
        (String)cxt.getReturnValue(), true ); 
    if( args == null )
    {
      args = new HashMap();
    }
    // A map passed in by the caller is changed in place: isMove, and later isAllowFailure,
    // isDeleteFile or isNew, stay set after the call.
    args.put( "isMove", "1" );
    boolean isDeleteSource = false;
    // The same-store case compares implementor identity, not rule names, and leaves isDeleteSource
    // false, so nothing is deleted afterwards.
    if( srcStore == trgStore && isSameStore )
    {
      srcStore.moveFileInStore( source, target, args, cxt );
    }
    else
    {
      // Depending on the storage rule of the source and 
      // target, we take a different approach for moving
      // a file
      boolean isTargetOnFS = FileStoreUtils.isStoredOnFileSystem( 
          target, m_fileStore );
      boolean isSourceOnFS = FileStoreUtils.isStoredOnFileSystem( 
          source, m_fileStore );
      // Mixed case, for example source external and target on the file system: failure is allowed,
      // the duplicate is forced past the same-rendition check, and the source is later deleted
      // through srcStore.
      if( isTargetOnFS != isSourceOnFS )
      {
        if( isTargetOnFS )
        {
          // Duplicating to the file system from an external
          // store is fragile because the file may be deleted
          // before we are done duplicating. We specifically
          // allow duplicate to fail if that's the case
          args.put( "isAllowFailure", "1" );
        }
        forceDuplicateFile( source, target, args, cxt, true );
        String tPath = FileUtils.fileSlashes( target.getProperty( "path" ) );
        String sPath = FileUtils.fileSlashes( source.getProperty( "path" ) );
        // Both paths go through FileUtils.fileSlashes before comparing, and the result is stored
        // as the string true or false, false when they match.
        args.put( "isDeleteFile", "" + !tPath.equals( sPath ) );
      }
      else
      {
        // If both are on the file system or both are on the
        // external server, store from a stream wrapper
        String orgName = source.getProperty( "dOriginalName" );
        String srcPath = source.getProperty( "path" );
        DataStreamWrapper streamWrapper 
          = new DataStreamWrapper( srcPath, orgName, null );

        InputStream in = srcStore.getInputStream( source, args );
        // The length comes from the source's cached fileSize, defaulting to 0, and is copied onto
        // the target's cache before the store.
        long len = NumberUtils.parseLong(
            bSource.getCacheProperty( "fileSize" ), 0 );
        streamWrapper.initWithInputStream( in, len );
        args.put( "isNew", "1" );
        bTarget.putCacheValue( "fileSize", "" + len );
        m_fileStore.storeFromStreamWrapper( target, streamWrapper, args, cxt );
      }
      // Only an external source is deleted; a source on the file system is left in place by this
      // method.
      isDeleteSource = !isSourceOnFS;
    }

    // We only delete from external server if the move involves 
    // moving from that external server to some other location
    if( isDeleteSource )
    {
      srcStore.deleteFile( source, args, cxt );
    }
  }

  /**
   * Duplicate source file
   */
  public void duplicateFile(IdcFileDescriptor source, 
      IdcFileDescriptor target, Map args, ExecutionContext cxt)
      throws ServiceException, DataException, IOException
  {
    if( SystemUtils.m_verbose )
    {
      Report.trace( "filestore", "ExternalStorage.duplicateFile: source = "
          + source.getProperty( "dID" ) + " rendition="
          + source.getProperty( "dRenditionId" ) + "  target=" +
          target.getProperty( "dID" ) + " rendition=" +
          target.getProperty( "dRenditionId" ), null );
    }
    // Not forced, so a duplicate onto the same dID and rendition path is skipped.
    forceDuplicateFile( source, target, args, cxt, false );
  }

  /**
   * Force the duplication of the file from source to target
   */
  public void forceDuplicateFile( IdcFileDescriptor source,
      IdcFileDescriptor target, Map args, ExecutionContext cxt, boolean isForce )
      throws ServiceException, DataException, IOException
  {
    String sourceId = source.getProperty( "dID" );
    String targetId = target.getProperty( "dID" );
    String sourceRen = source.getProperty( "RenditionId.path" );
    String targetRen = target.getProperty( "RenditionId.path" );

    // The rendition paths are compared only when not forced, so a forced call works without the
    // source's RenditionId.path, while an unforced one needs it present.
    if( !isForce && sourceRen.equals( targetRen ) &&
        sourceId.equals( targetId ) )
    {
      // The same rendition is not valid to be duplicated
      return;
    }

    // The source's implementor serves all three branches, including the copy from the file system
    // into the store.
    ExternalStorageImplementor extStore = getImplementor( source, args );

    boolean isTargetOnFS = FileStoreUtils.isStoredOnFileSystem( 
        target, m_fileStore );
    boolean isSourceOnFS = FileStoreUtils.isStoredOnFileSystem( 
        source, m_fileStore );

    // Both on the file system or both external fall through to the final branch, which duplicates
    // within the store.
    if( !isSourceOnFS && isTargetOnFS )
    {
      // Duplicate from the external storage system to the local file system
      extStore.duplicateToFileSystem( source, target, args, cxt, isForce );
    }
    else if( isSourceOnFS && !isTargetOnFS )
    {
      // Duplicate from the local file system to the external storage system
      duplicateFileToStore( source, target, args, cxt, isForce, extStore );
    }
    else
    {
      // Duplicate within the store
      extStore.duplicateFileInStore( source, target, args, cxt, isForce );
    }
  }

  /**
   * Duplicate source file to external store
   */
  public void duplicateFileToStore( IdcFileDescriptor source,
       IdcFileDescriptor target, Map args, ExecutionContext cxt,
       boolean isForce, ExternalStorageImplementor extStore )
       throws ServiceException, DataException, IOException
  {
    // The implementor's own duplicate runs first when one is given; the path-based store below
    // runs in either case.
    if( extStore != null )
    {
      extStore.duplicateFileToStore( source, target, args, cxt, isForce );
    }
    // Store it from a file path
    String srcPath = m_fileStore.getFilesystemPath( source, cxt );
    // A forced call takes the path from the result slot filled by prepareForDelete, replacing the
    // one computed above.
    if( isForce )
    {
      String result[] = new String[ 1 ];
      m_fileStore.m_fileHelper.prepareForDelete(
          source, null, cxt, true, result );
      srcPath = result[ 0 ];
    }
    // Without a path there is nothing to copy, so the error reports both uniqueIds.
    if( srcPath == null )
    {
      String errMsg = LocaleUtils.encodeMessage( "csFsMoveFileError", null,
          source.getProperty( "uniqueId" ), target.getProperty( "uniqueId" ) );
      throw new ServiceException( errMsg );
    }
    String orgName = source.getProperty( "dOriginalName" );
    DataStreamWrapper streamWrapper 
        = new DataStreamWrapper( srcPath, orgName, null );
    if( args == null )
    {
      args = new HashMap();
    }
    // Marks the target as new for storeFromStreamWrapper; a map passed in by the caller keeps this
    // key.
    args.put( "isNew", "1" );
    m_fileStore.storeFromStreamWrapper( target, streamWrapper, args, cxt );
  }

  /**
   * Returns a fixed release-info string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev: 82883 $"; }
}
