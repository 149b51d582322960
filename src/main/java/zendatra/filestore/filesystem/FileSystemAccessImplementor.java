/*
 * Routes file-store operations for one provider either to an external storage implementor or to
 * the local file-system helper m_fileHelper. init must run first, because it fetches the
 * ExternalStorage object from the provider; when that object is null, every operation falls back
 * to the file-system helper. Reads, writes and deletes are routed by whatever implementor
 * retrieveImplementorForRule picks for the descriptor. Moves and duplicates are routed by whether
 * both descriptors are stored on the file system. Linked descriptors cut most operations short,
 * duplicateFile tries a link within one partition before copying content, and fillInputWrapper
 * builds a stream wrapper on top of getInputStream.
 */
package zendatra.filestore.filesystem;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.IdcDescriptorState;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles files stored in the file system and delegates
 * non-filesystem storage to the external storage system.
 */
public class FileSystemAccessImplementor extends BaseAccessImplementor
{
  /**
   * Set by init from the provider object "ExternalStorage"; while it is null, every method here
   * uses only the file-system helper.
   */
  public ExternalStorage m_extStorage = null;

  @Override
  public void init(JaldeTro fs, Provider provider )
  {
    super.init(fs, provider);
    // The superclass init runs first, so the provider, file store and helper it sets are ready
    // before any routing happens.
    m_extStorage = (ExternalStorage)provider.getProviderObject("ExternalStorage");
  }

  /**
   * Returns an writable OutputStream for the target file.
   */
  public OutputStream getOutputStream( IdcFileDescriptor desc, Map args )
    throws DataException, ServiceException, IOException
  {
    if(m_extStorage != null)
    {
      // A null implementor from the rule lookup means no external rule matched this descriptor,
      // and the write goes to the file-system helper.
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(desc, args, null);
      if(extStore != null)
      {
        return extStore.getOutputStream(desc, args);
      }
    }
    return m_fileHelper.getOutputStream(desc, args);
  }

  /**
   * Stores the inputStream into the target file.
   */
  public void storeFromInputStream( IdcFileDescriptor desc, InputStream inputStream, Map args,
                                    ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    if(m_extStorage != null)
    {
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(desc, args, null);
      if(extStore != null)
      {
        extStore.storeFromInputStream(desc, inputStream, args, cxt);
        return;
      }
    }
    m_fileHelper.storeFromInputStream(desc, inputStream, args, cxt);
  }

  /**
   * Stores the contents of a local file into the target file.
   */
  public void storeFromLocalFile( IdcFileDescriptor desc, File file, Map args, ExecutionContext cxt )
    throws ServiceException, DataException, IOException
  {
    // A linked descriptor is returned from at once, so no content is stored for it, neither
    // externally nor on disk.
    if(desc.isLinked())
    {
      return;
    }
    if(m_extStorage != null)
    {
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(desc, args, null);
      if(extStore != null)
      {
        extStore.storeFromLocalFile(desc, file, args, cxt);
        return;
      }
    }
    m_fileHelper.storeFromLocalFile(desc, file, args, cxt);
  }

  /**
   * Stores from some other storage mechanism in this same storage source.
   */
  public void storeFromExternalObject( IdcFileDescriptor desc, String objName, String path,
                                       String passbackInfo, Map args, ExecutionContext cxt )
    throws ServiceException, DataException
  {
    if(m_extStorage != null)
    {
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(desc, args, null);
      if(extStore != null)
      {
        extStore.storeFromExternalObject(desc, objName, path, passbackInfo, args, cxt);
        return;
      }
    }
    m_fileHelper.storeFromExternalObject(desc, objName, path, passbackInfo, args, cxt);
  }

  /**
   * Returns an InputStream for the target file.
   */
  public InputStream getInputStream( IdcFileDescriptor desc, Map args )
    throws DataException, ServiceException, IOException
  {
    if(m_extStorage != null)
    {
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(desc, args, null);
      if(extStore != null)
      {
        return extStore.getInputStream(desc, args);
      }
    }
    return m_fileHelper.getInputStream(desc, args);
  }

  /**
   * Moves the file to the new target location within the store.
   * If the target is a link but the source is not, the source is simply deleted.
   * If the source is a link but the target is not, the move is handed over
   * to the file store's duplicateFile.
   */
  public void moveFile( IdcFileDescriptor srcDesc, IdcFileDescriptor targDesc, Map args, ExecutionContext cxt )
    throws ServiceException, DataException, IOException
  {
    boolean isSrcLinked = srcDesc.isLinked();
    boolean isTargetLinked = targDesc.isLinked();

    // When both descriptors are linked nothing is moved; only the case where neither is linked
    // does real work.
    if(isSrcLinked == isTargetLinked)
    {
      if(!isSrcLinked)
      {
        if( (m_extStorage != null) )
        {
          boolean isTargetOnFS = FileStoreUtils.isStoredOnFileSystem(targDesc, m_fileStore);
          boolean isSourceOnFS = FileStoreUtils.isStoredOnFileSystem(srcDesc, m_fileStore);

          // If either side is off the file system, the whole move is handed to external storage,
          // so the file helper only ever moves files between two file-system locations.
          if(!isTargetOnFS || !isSourceOnFS)
          {
            m_extStorage.moveFile(srcDesc, targDesc, args, cxt);
            return;
          }
        }
        m_fileHelper.moveFile(srcDesc, targDesc, args, cxt);
      }
    }
    else
    {
      if(!isSrcLinked)
      {
        // The target is linked but the source is not: the source is removed through deleteFile,
        // which applies the same external-storage routing as a direct delete.
        deleteFile(srcDesc, args, cxt);
      }
      else
      {
        // The source is linked but the target is not: the call goes through the file store rather
        // than this class, so any store-level handling runs before content is copied.
        m_fileStore.duplicateFile(srcDesc, targDesc, args, cxt);
      }
    }
  }

  /**
   * Duplicates the file to the new target location within the store.
   * When source and target are in the same partition a link is attempted;
   * if no link could be made, the file contents are fully duplicated.
   *<p>
   * The target descriptor will have any appropriate values added to it.
   */
  public void duplicateFile( IdcFileDescriptor srcDesc, IdcFileDescriptor tgtDesc, Map args, ExecutionContext cxt)
     throws ServiceException, IOException, DataException
  {
    // A linked target needs no content. If the source was not linked, the "DescriptorStates"
    // object cached in cxt is moved to webless, so that object must be present in the context.
    if (tgtDesc.isLinked())
    {
      if (!srcDesc.isLinked())
      {
        IdcDescriptorState state = (IdcDescriptorState)cxt.getCachedObject("DescriptorStates");
        state.updateToWebless(cxt);
      }
      return;
    }

    if(m_extStorage != null)
    {
      boolean isTargetOnFS = FileStoreUtils.isStoredOnFileSystem(tgtDesc, m_fileStore);
      boolean isSourceOnFS = FileStoreUtils.isStoredOnFileSystem(srcDesc, m_fileStore);

      // Linking is only tried between two file-system locations; any other pairing goes to
      // external storage.
      if(!isTargetOnFS || !isSourceOnFS)    //won't attempt direct linking
      {
        m_extStorage.duplicateFile(srcDesc, tgtDesc, args, cxt);
        return;
      }
    }

    DataBinder providerData = m_provider.getProviderData();
    String partitionField = FileSystemUtils.getPartitionField(m_fileStore);
    // Provider data can turn off partition matching; it is on unless SkipPartitionChecks is set
    // true.
    boolean skipPartitionChecks = DataBinderUtils.getBoolean(providerData, "SkipPartitionChecks", false);

    // Both values start out equal. When partition checks are skipped or no partition field is
    // configured, the later equality test therefore passes and a link is attempted.
    String srcVal = "";
    String tgtVal = "";

    if( !skipPartitionChecks && partitionField != null)
    {
      srcVal = srcDesc.getProperty(partitionField);
      tgtVal = tgtDesc.getProperty(partitionField);

      // Add the partition to the target if needed
      if(srcVal != null && tgtVal == null)
      {
        tgtVal = srcVal;
        ((BasicIdcFileDescriptor)tgtDesc).put(partitionField, tgtVal);
      }
    }

    // linkability cannot be done, if not in same partition
    boolean didDuplication = false;

    // A source without a partition value, or a target in a different partition, skips linking and
    // goes straight to a full copy.
    if ((srcVal != null) && srcVal.equals(tgtVal))
    {
      List duplMethods = FileSystemUtils.getDuplicationMethods(srcVal, m_fileStore);
      String srcPath = srcDesc.getProperty("path");
      String tgtPath = tgtDesc.getProperty("path");
      // doLink reports whether any of the partition's duplication methods managed to make the
      // link; false leads to the content copy below.
      didDuplication = FileSystemLinkUtils.doLink(srcPath, tgtPath, duplMethods, m_fileStore);
    }

    if (!didDuplication)
    {
      // A fresh map replaces the caller's args, so the copy sees only isNew=1 and the caller's map
      // is left unchanged.
      args = new HashMap();
      args.put("isNew", "1");     // local context override

      // duplicate inputStream
      m_fileStore.m_fileHelper.duplicateFileSimple(srcDesc, tgtDesc, args, cxt);
    }
    else
    {
      // The target's cache data is refreshed only on the link path, because no content copy ran
      // through the helper there.
      m_fileStore.updateCacheData(tgtDesc, null, cxt);
    }
  }

  /**
   * Deletes the file.
   * Note that if the file is a link, nothing is done.
   */
  public void deleteFile( IdcFileDescriptor fileDesc, Map args, ExecutionContext cxt )
    throws DataException, ServiceException, IOException
  {
    if(fileDesc.isLinked())
    {
      return;
    }
    if(m_extStorage != null)
    {
      ExternalStorageImplementor extStore = m_extStorage.retrieveImplementorForRule(fileDesc, args, null);
      if(extStore != null)
      {
        // When isOnlyFileDelete is true, the external implementor is skipped and the file-system
        // helper deletes the file even though a rule matched.
        boolean isOnlyFS = m_fileStore.getConfigBoolean("isOnlyFileDelete", args, false, false);
        if(!isOnlyFS)
        {
          extStore.deleteFile(fileDesc, args, cxt);
          return;
        }
      }
    }
    m_fileHelper.deleteFile(fileDesc, args, cxt);
  }


  /** Opens input stream for that wrapper. */
  public void fillInputWrapper(DataStreamWrapper wrapper, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    // A wrapper whose stream is already open is left as it is, so calling this twice opens nothing
    // new.
    if( wrapper.m_inStreamActive )
    {
      return;
    }
    Map args = wrapper.m_streamArgs;
    boolean isFilePathOnly = false;
    if (args != null)
    {
      // With isFilePathOnly set, only the path and length are filled in and no stream is opened.
      isFilePathOnly = StringUtils.convertToBool((String) args.get("isFilePathOnly"), false);
    }
    BasicIdcFileDescriptor desc = (BasicIdcFileDescriptor)wrapper.m_descriptor;
    // The descriptor's path property serves as both the stream id and the file path.
    wrapper.m_streamId = desc.getProperty("path");
    wrapper.m_filePath = wrapper.m_streamId; // For now return the file path from stream Id.
    wrapper.m_isSimpleFileStream = false; // Not a simple file.
    // The cached fileSize is used, with -1 as the default when no number is found.
    long len = NumberUtils.parseLong(desc.getCacheProperty("fileSize"),-1L);
    if (isFilePathOnly == false)
    {
      if( wrapper.m_isRangeStream )
      {
        // Range values are put on the descriptor cache before opening, so getInputStream and the
        // implementor it chooses can read them.
        desc.putCacheValue("isRangeRequest", "true");
        desc.putCacheValue("rangeStart", Long.toString(wrapper.m_rangeStart));
        desc.putCacheValue("rangeLength", Long.toString(wrapper.m_rangeLength));
      }
      InputStream iStream = getInputStream(desc, args);
      // The size is read again after opening, so any fileSize cached during the open is the length
      // given to the wrapper.
      len = NumberUtils.parseLong(desc.getCacheProperty("fileSize"),-1L);
      wrapper.initWithInputStream(iStream, len);
    } else
    {
      // In path-only mode the length comes only from the earlier cached size, and the wrapper is
      // marked as having no active stream.
      wrapper.m_streamLength = len;
      wrapper.m_inStreamActive = false; // No stream has been opened.
    }
  }

  /**
   * Returns a fixed release-info string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175442 $";
  }

}
