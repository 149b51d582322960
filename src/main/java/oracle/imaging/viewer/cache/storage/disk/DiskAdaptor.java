/*
 * Keeps converted document objects as files under the configured cache root, reports how ready
 * each one is, and can encrypt page images. Paths come from ObjectDiskUtils, per-object status
 * comes from StatusFile, and settings come from a CacheRepository that RepositoryFactory loads on
 * first use. With encryption on, each page PNG is replaced by a sibling .cry file encrypted with
 * an AES key. That key is held in a JCEKS keystore under the cache root, and the keystore password
 * comes from a credential store. loadObject decrypts .cry files back into memory, and on first
 * read it converts files that only the older DESede key can open. runCleanup removes object groups
 * whose object.state file is older than the configured number of days, and it holds a JVM-wide
 * lock while doing so.
 */
package oracle.imaging.viewer.cache.storage.disk;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

import oracle.imaging.RenderingException;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectCacheFilesFilter;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectPageFilter;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.commons.io.IOUtils;

/**
 * Storage Interface for the Disk Cache
 */
public class DiskAdaptor implements CacheStorageInterface 
{
  /**
   * Built once per instance from CacheUtils; every failure that is swallowed below is logged here
   * at FINE.
   */
  private Logger logger = CacheUtils.createLogger();
  /**
   * Loaded lazily by getCachePath and runCleanup. saveTempFilesToCacheStorage and the key loaders
   * read it directly, so one of those two must already have run on this instance.
   */
  private CacheRepository config;
  
  /**
   * Will walk the cache and "clean out" the cached documents that
   * are older than the configured number of cache days.
   */
  public void runCleanup() 
  {
    try 
    {
      // Expired paths are collected first and deleted afterwards, so the tree is not changed while
      // it is being walked.
      List<String> expiredDirectories = new ArrayList<String>();
      if (config == null)
        config = RepositoryFactory.loadRepository();

      // Called only after config has been loaded, because RepositoryFactory supplies it when it is
      // still null.
      long cacheDays = config.getCacheDays();
      // cacheDays is a long, so the product is computed in long arithmetic. For example, 7 days
      // gives 7 × 86,400,000 = 604,800,000 ms.
      long maxAge = cacheDays * 24 * 60 * 60 * 1000;
      String cachePath = config.getCachePath();
      // With no cache root configured there is nothing to scan, so the method returns quietly.
      if (cachePath == null || cachePath.trim().length() == 0)
        return;

      // only 1 cleanup job is ever run at any time
      synchronized(_lock_)
      {
        // The scan and the deletions both run under the static lock. A second cleanup from any
        // instance therefore waits, instead of walking a tree that is being renamed.
        populateExpiredDirectories(cachePath,expiredDirectories,maxAge);
        if (!expiredDirectories.isEmpty()) {
          for (int index = 0; index < expiredDirectories.size(); index++) {
            // Each expired directory is removed, along with any ancestors that become empty, up to
            // the cache root.
            renameAndDeleteDirectory(expiredDirectories.get(index));
          }
        }
      }
    } 
    catch (RenderingException ex) {
      // Configuration and key errors are logged and dropped, so a scheduled caller never receives
      // an exception from cleanup.
      logger.log(Level.FINE,"Error running cache cleanup",ex);
    }
  }
  
  /**
   * Returns the requested CacheObjectID stream for the cache object
   * @param objectID - the object to retrieve
   * @return - an stream of the object
   * @throws RenderingException 
   */
  @Override
  public InputStream loadObject(CacheObjectID objectID) throws RenderingException 
  {
    // This is the plain object path. The encrypted variant is the same path with its extension
    // replaced by .cry.
    File cacheObj = new File(ObjectDiskUtils.getPathForObjectFile(objectID, getCachePath()));
    File cryptoObj = getCryptoFile(cacheObj);
    InputStream cryptoStream = null;
    try
    {
      // The access is recorded before either file is opened, so the timestamp updates even when
      // the open then fails.
      StatusFile.setLastUpdateTime(objectID);
      // The .cry file is used whenever it exists, whatever the current encryption setting is.
      // Objects cached while encryption was on stay readable after it is turned off.
      if (cryptoObj.exists())
      {
        cryptoStream = new BufferedInputStream(new FileInputStream(cryptoObj));
        // Decrypt reads the whole stream into memory and returns a byte-array stream. That is why
        // closing cryptoStream in the finally block does not affect the result.
        return Decrypt(cryptoObj, cryptoStream);
      }
      else
      {
        // The plain stream is returned still open, and the caller must close it.
        return new BufferedInputStream(new FileInputStream(cacheObj));
      }
    }
    catch (FileNotFoundException e)
    {
     // A missing file is reported as TCM-92717 with the plain absolute path. getObjectState turns
     // this code into NOT_CACHED.
     throw new RenderingException(Locale.getDefault(), e, "TCM-92717", new Object[] {cacheObj.getAbsolutePath()});
    }
    finally 
    {
      try
      {
        if (cryptoStream != null)
          cryptoStream.close();
      }
      catch (Exception ex)
      {
        
      }
    }
  }
  
  /**
   * Returns the caching state of the specific cache object  
   * @param objectID - the object to retrieve the caching state
   * @return - the CacheState
   * @throws RenderingException
   */
  @Override
  public CacheObjectStatus getObjectState(CacheObjectID objectID) throws RenderingException
  {
    OperationStopwatch sw = new OperationStopwatch("Determine the cache state of object " + objectID.getDocumentID());
    StatusFile objStatus = null;
    try
    {
      // The status record must be closed on every path out of the method, which the finally block
      // does.
      objStatus = new StatusFile(objectID, false);
      CacheObjectStatus status = objStatus.getCurrentStatus();
      File cacheObj = new File(ObjectDiskUtils.getPathForObjectFile(objectID, getCachePath()));
      // With encryption on, the plain PNG was deleted after it was encrypted, so the check is made
      // on the .cry sibling.
      if (config.getCacheUsingEncryption())
        cacheObj = getCryptoFile(cacheObj);
      
      // When the file exists, a recorded IN_CACHE or ERROR is trusted as it is. Any other recorded
      // status is settled by looking at the file itself.
      if (cacheObj.exists())
      {
        if (status == CacheObjectStatus.IN_CACHE)
        {
          return CacheObjectStatus.IN_CACHE;
        }
        else if (status == CacheObjectStatus.ERROR)
        {
          return CacheObjectStatus.ERROR;
        }
        else
        {
          return determineIfObjectReady(status, objectID, cacheObj);
        }
      }
      else 
      {
        // A missing file contradicts a recorded IN_CACHE, so that pair is reported as ERROR. Other
        // statuses, such as PROCESSING, are returned unchanged.
        if (status == CacheObjectStatus.IN_CACHE)
          status = CacheObjectStatus.ERROR;
        return status;
      }
    }
    catch (RenderingException e)
    {
      // Only the missing-file code means "not cached". Every other rendering error is rethrown to
      // the caller.
      if (e.getExceptionCode().equals("TCM-92717"))
        return CacheObjectStatus.NOT_CACHED;
      else throw e;
    }
    finally
    {
      if (objStatus != null)
        objStatus.close();
      
      sw.stop();
    }
  }
  
  /**
   * Returns the caching state of the specific document version  
   * @param documentID - the document to retrieve the caching state
   * @param version - the document version
   * @return - the CacheState
   * @throws RenderingException
   */
  @Override
  public CacheObjectStatus getDocumentState(String documentID, long version) throws RenderingException
  {
    OperationStopwatch sw = new OperationStopwatch("Determine the cache state of document " + documentID);
    StatusFile objStatus = null;
    try
    {
      // Document-level state is read from the status of page 1 of type DOCUMENT_PAGE, so that ID
      // is built for the requested version.
      CacheObjectID objectID = new CacheObjectID(documentID, CacheObjectType.DOCUMENT_PAGE, 1, version);
      objStatus = new StatusFile(objectID, false);
      return objStatus.getCurrentStatus();
    }
    finally
    {
      if (objStatus != null)
        objStatus.close();
      
      sw.stop();
    }    
  }
  
  /**
   * Runs when the object's file exists but its recorded status is neither IN_CACHE nor ERROR. Only
   * DOCUMENT_PAGE objects are inspected; every other type counts as cached.
   */
  private CacheObjectStatus determineIfObjectReady(CacheObjectStatus currentStatus, CacheObjectID objectID, File cacheObj) throws RenderingException
  {
    if (objectID.getObjectType() == CacheObjectType.DOCUMENT_PAGE)
    {
      InputStream cryptoStream = null;
      try
      {
        if (!config.getCacheUsingEncryption())
        {
          // ImageIO.read returns null when no registered reader recognises the data, which here
          // counts as still processing. An IOException, which the catch block handles, keeps
          // PROCESSING only if that was already the recorded status.
          BufferedImage img = ImageIO.read(cacheObj);
          if (img != null)
            return CacheObjectStatus.IN_CACHE; 
          
          return CacheObjectStatus.PROCESSING;
        }
        else
        {
          // Encrypted pages are not decoded here. Opening the .cry file counts as ready.
          cryptoStream = new BufferedInputStream(new FileInputStream(cacheObj));
          if (cryptoStream != null)
            return CacheObjectStatus.IN_CACHE;
          
          return CacheObjectStatus.PROCESSING;
        }
      }
      catch (IOException e)
      {
        // just means the image isn't complete yet
        if (currentStatus == CacheObjectStatus.PROCESSING)
          return CacheObjectStatus.PROCESSING;
        else	
          return CacheObjectStatus.ERROR;
      }
      finally
      {
        try
        {
          if (cryptoStream != null)
            cryptoStream.close();
        }
        catch (Exception ignore)
        { }
      }
    }
    else
    {
      return CacheObjectStatus.IN_CACHE;
    }
  }

  /**
   * Creates the cache directory for the object if it doesn't exist yet
   * @param objectID - the object to prepare for caching
   */
  @Override
  public void prepForCaching(CacheObjectID objectID) throws RenderingException
	{
		OperationStopwatch sw = new OperationStopwatch("Disk Adaptor prep cache dir");
		try
		{
		  File targetDir = ObjectDiskUtils.getFileForObjectDir(objectID, getCachePath());
			if (!targetDir.exists()) 
			{
				// mkdirs also creates missing parents. If it reports failure, the path is reported
				// as TCM-92707.
				if (!targetDir.mkdirs())
				{
					throw new RenderingException(Locale.getDefault(), "TCM-92707", new Object[] {targetDir.getAbsolutePath()});
				}
				
				// Read and write permission is set for the owner on the leaf directory only, not
				// on parents created along the way.
				targetDir.setReadable(true,true);
				targetDir.setWritable(true,true);
			}
		}
		finally
		{
			sw.stop();
		}
	}
  
  /**
   * The object's own cache directory path doubles as the temporary directory, so converted output
   * lands beside the object's other files.
   */
  public String getTransformTempDirectory(CacheObjectID objectID) throws RenderingException
  {
    return ObjectDiskUtils.getPathStringForObject(objectID, getCachePath());
  }
  
  private File getCryptoFile(File cacheObj)
  {
    if (cacheObj == null)
      return null;
    
    // For example, /cache/a/page1.png becomes /cache/a/page1.cry. A path with no dot, such as
    // /cache/a/page1, just gets .cry appended.
    int index = cacheObj.getAbsolutePath().lastIndexOf(".");
    final String cryptoFilePath = index > 0 ? cacheObj.getAbsolutePath().substring(0, index) + ".cry" : cacheObj.getAbsolutePath() + ".cry"; 
    return new File(cryptoFilePath);
  }

  /**
   * When cache encryption is on, encrypts the converted page images in the
   * temp directory and replaces them with their encrypted files
   * @param tempPath - the location of the converted page images
   * @param objectID - the object ID the page images belong to
   * @throws RenderingException
   */
  public void saveTempFilesToCacheStorage(String tempPath, CacheObjectID objectID) throws RenderingException
  {
    // When encryption is off the method does nothing, and the PNGs stay as plain cache files.
    Boolean useEncryption = config.getCacheUsingEncryption();
    if (useEncryption == true)
    {
      // Fails early with TCM-92732 when no AES key is cached and no credential exists, since the
      // keystore password would be unavailable.
      if (aesSecKey == null && getKeystoreCredential() == null)
        throw new RenderingException(Locale.getDefault(), "TCM-92732", new Object[] {});
      
      File storageDirectory = new File(tempPath);
      if (storageDirectory.exists())
      {
        File[] children = storageDirectory.listFiles();
        // If the directory cannot be listed or is empty, there is nothing to encrypt.
        if (children == null || children.length == 0)
          return;
        
        for (int index = 0; index < children.length; index++)
        {
          // Only regular files ending in .png are encrypted; everything else in the directory is
          // left alone.
          if (children[index].isFile() && children[index].getAbsolutePath().endsWith(".png"))
          {
            File cacheObj = children[index];
            InputStream cryptoStream = null;
            BufferedOutputStream outputStream = null;
            try
            {
              cryptoStream = new BufferedInputStream(new FileInputStream(cacheObj));
              // Encrypt buffers the whole image, so memory use grows with the size of the largest
              // page.
              InputStream cryptedStream = Encrypt(cryptoStream);
              byte[] cryptoData = IOUtils.toByteArray(cryptedStream);
              File cryptoFile = getCryptoFile(cacheObj);
              // The .cry file is written next to the PNG and overwrites any earlier file of the
              // same name.
              outputStream =new BufferedOutputStream(new FileOutputStream(cryptoFile));
              outputStream.write(cryptoData);
              outputStream.flush();
              outputStream.close();
              cryptoStream.close();
              cryptedStream.close();
              // The plain PNG is removed only after the ciphertext is flushed and closed. If
              // deletion fails, it is put off until JVM exit, and readers already prefer the .cry
              // file.
              if (!cacheObj.delete()) 
              { 
                cacheObj.deleteOnExit();
              }
            }
            catch (Exception e)
            {
              // A failure on any one file stops the loop with TCM-92733, and the PNGs not yet
              // reached stay unencrypted.
              throw new RenderingException(Locale.getDefault(), e, "TCM-92733", new Object[] {});
            }
            finally
            {
              // closeQuietly covers both streams already closed on success and streams left open
              // after a failure.
              IOUtils.closeQuietly(outputStream);
              IOUtils.closeQuietly(cryptoStream);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the number of retrievable pages in a document
   * @param id -The cache object ID
   * @return number of pages in the document as stored in the cache
   */
  @Override
  public int getDocumentPageCount(CacheObjectID id) throws RenderingException
	{
	  File objectDir = ObjectDiskUtils.getFileForObjectDir(id,getCachePath());
		// Returns -1 both when the directory is missing and when it holds no page files, so
		// callers cannot tell these apart. The count comes from file names matched by
		// ObjectPageFilter.
		if (!objectDir.exists())
			return -1;
		
		String [] names = objectDir.list(new ObjectPageFilter());
		if (names.length == 0) 
			return -1;
		else 
			return names.length;
	}
	
  /**
   * Returns the cached document page info for the supplied document id
   * @param documentID -The document id
   * @param version -The document version
   * @return List of pageInfo objects for the documentID
   */
  @Override
  public List<PageInfo> getDocumentPageInfo(String documentID, long version) throws RenderingException
  {
    List<PageInfo> docInfo = new ArrayList<PageInfo>();
    ObjectInputStream inStr = null;
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    boolean eof = false;
    try 
    {
      // Each document version has one info file, and its path is resolved from the document ID,
      // version and cache root.
      File infoFile = new File(ObjectDiskUtils.getPathStringForObjectInfo(documentID,version,getCachePath()));
      fis = new FileInputStream(infoFile);
      bis = new BufferedInputStream(fis);
      inStr = new ObjectInputStream(bis);

      // The info file holds PageInfo objects written one after another with no count. Reading
      // stops at EOFException, so a file that holds only the stream header gives an empty list.
      while (!eof) 
      {
        try 
        {
          PageInfo info = (PageInfo)inStr.readObject();
          docInfo.add(info); 
        } 
        catch (EOFException ex) 
        { 
          eof = true; 
        }
      }
      return docInfo;
    } 
    catch (Exception ex) 
    {
      // Any failure is wrapped as TCM-92728 with the document ID, including a missing info file,
      // an unknown class or a corrupt stream.
      throw new RenderingException(Locale.getDefault(), ex, "TCM-92728", new Object[] {documentID});
    }
    finally
    {
      try
      {
        // Closing the ObjectInputStream also closes the streams it wraps, so the later closes do
        // nothing.
        if (inStr != null)
          inStr.close();
        if (bis != null)
          bis.close();
        if (fis != null)
          fis.close();
      }
      catch (IOException ignore)
      {
        //Not an issue if stream cleanup fails
        logger.log(Level.FINE,"Error cleaning up info file stream",ignore);
      }
    }
  }
  
  /**
   * Will locate all files for the supplied object id and 
   * delete them.  This allows the cache to be reset
   * @param objectID
   * @throws RenderingException
   */
  @Override
  public void resetCacheObjectStorage(CacheObjectID objectID) throws RenderingException 
  {
    try
    {
      logger.finer("Deleting all converted objects for cache entry " + objectID.getDocumentID());
      File docDir = ObjectDiskUtils.getFileForObjectDir(objectID, getCachePath());
      // Only files that ObjectCacheFilesFilter accepts are removed. The directory itself and its
      // subdirectories stay.
      File [] objectFiles = docDir.listFiles(new ObjectCacheFilesFilter());
      // listFiles returns null when the directory is missing or cannot be read, and that is
      // treated as nothing to reset.
      if (objectFiles == null)
        return;
      for (File cacheItem : objectFiles)
      {
        // Delete results are ignored, so a file that cannot be removed simply remains.
        cacheItem.delete();
      }
      return;
    }
    catch (RenderingException e)
    {
      // this is typically thrown because the object HAS no cache directory
      // meaning the object is clean.
      logger.log(Level.FINE,"Error encountered while trying to clean up cache entry",e);
    }
  }
	
  /**
   * Configuration is loaded once per instance, and the cache root is then read from it on every
   * call.
   */
  private String getCachePath()  throws RenderingException
  {
    if (config == null)
      config = RepositoryFactory.loadRepository();
    return config.getCachePath();
  }

  /**
   * First renames the directory to a sibling named Renamed. Then it deletes its direct children,
   * except any named imaging.jks in any case, and finally deletes Renamed itself. File.delete
   * fails on a directory that is not empty, so a directory still holding subdirectories or the
   * keystore stays under its new name.
   */
  private void renameAndDeleteDirectory(String directory) throws RenderingException
  {
    File killDirectory = new File(directory);
    File parent = killDirectory.getParentFile();
    File rename = new File(parent.getPath() + File.separator + "Renamed");
    // If the rename fails, nothing inside the original directory is deleted.
    boolean success = killDirectory.renameTo(rename);
    if (success)
    {
      File[] children = rename.listFiles();
      if (children != null)
      {
        for (int index = 0; index < children.length; index++)
        {
          if (!children[index].getName().equalsIgnoreCase("imaging.jks"))
            children[index].delete();
        }
      }
    }
    boolean removed = false;
    if (rename.exists())
      removed = rename.delete();
    
    // The cache root is compared by path string, ignoring case. Any parent below the root that is
    // now empty is removed the same way, so emptied intermediate levels are cleared one by one.
    File cacheMain = new File(config.getCachePath());
    if (!parent.getPath().equalsIgnoreCase(cacheMain.getPath()))
    {
      File[] children = parent.listFiles();
      if (children == null || children.length == 0)
        renameAndDeleteDirectory(parent.getPath());
    }
  }
  
  // find all groups that are expired.  These need to be purged
  private void populateExpiredDirectories(String path, List<String> expiredDirs, long maxAge)
  {
    // A path that no longer exists, or cannot be listed, adds nothing.
    File checkDir = new File(path);
    if (!checkDir.exists())
      return;
    
    File []files = checkDir.listFiles();
    if (files == null)
      return;

    boolean found = false;
    //determine if an expired object.state is in this directory
    for (int index = 0; index < files.length; index++)
    {
      // A directory is expired when it directly holds an object.state file, in any case, older
      // than maxAge. For example, with maxAge at 604,800,000 ms, a state file modified eight days
      // ago is 691,200,000 ms old and qualifies.
      if (files[index].isFile() && files[index].getName().equalsIgnoreCase("object.state"))
      {
        Date now = new Date(); 
        long lastMod = files[index].lastModified();
        long fileAge = now.getTime() - lastMod;
        if (fileAge > maxAge)
        {
          expiredDirs.add(checkDir.getPath());
          found = true;
          break;
        }
      }
    }
    
    // An expired directory is not searched further, since it will be removed as a whole.
    if (found)
      return;
    
    //search the child directories
    for (int index = 0; index < files.length; index++)
    {
      // Every subdirectory is searched depth-first, so expired groups can sit at any depth, even
      // below a directory whose own state file is still fresh.
      if (files[index].isDirectory())
      {
        String childPath = files[index].getPath();
        populateExpiredDirectories(childPath,expiredDirs,maxAge);
      }
    }
  }
  
  // cleanup lock
  private static Object _lock_ = new Object();
  /**
   * Separate locks guard lazy loading of the legacy key and the AES key. Both keys are static, so
   * all instances share them and each is loaded at most once per JVM.
   */
  private static Object _key_lock_ = new Object();
  private static SecretKey secKey = null;
  private static Object aes_key_lock_ = new Object();
  private static SecretKey aesSecKey = null;
  /**
   * Uses CBC with PKCS5 padding, which always adds padding. For example, 1000 bytes of input
   * become 1008 bytes of ciphertext, and 1008 bytes become 1024.
   */
  private final String ENCRYPTION_SCHEME_CIPHER = "AES/CBC/PKCS5Padding";
  private final String ENCRYPTION_SCHEME_KEYGEN = "AES";
  /**
   * The legacy scheme is only used to decrypt files that AES cannot open; nothing is encrypted
   * with it.
   */
  private final String ENCRYPTION_SCHEME_LEGACY = "DESede";
  /**
   * This alias names the single secret-key entry in both keystores.
   */
  private final String KEYSTORE_ITEM   = "cache.key";
  private final String KEYSTORE_FILE = "imaging.jks";
  private final String KEYSTORE_FILE_AES = "imaging_enc.jks";
  /**
   * JCEKS keystores can hold secret-key entries, unlike the plain JKS type.
   */
  private final String KEYSTORE_TYPE = "JCEKS";
  /**
   * This key and the map name below together locate the credential whose password protects both
   * the keystore and its entry.
   */
  private final String CSF_KEY        = "viewer.cache";
  private final String CSF_MAP = "oracle.imaging";
  
  private SecretKey getSecretKeyAES() throws RenderingException
  {
    synchronized(aes_key_lock_)
    {
      if (aesSecKey == null)
      {
        try
        {
          // The keystore lives directly under the cache root, so config must already be loaded.
          File cacheMain = new File(config.getCachePath());
          File keyFile = new File(cacheMain.getPath() + File.separator + KEYSTORE_FILE_AES);
          // The password is fetched before any file is checked, so a missing credential stops the
          // load before anything is read or written.
          char [] keyPassword = getKeystorePassword();
          if (!keyFile.exists())
          {
        	// The relative IPM path is resolved against the process working directory. A keystore
        	// found there is adopted, then copied into the cache root below.
        	File origKeyFile = new File("IPM" + File.separator + KEYSTORE_FILE_AES);
        	if(origKeyFile.exists())
        	{	
        	  aesSecKey = retrieveKey(origKeyFile, keyPassword);
        	}
        	else
        	{
        		// With no keystore in either place, a fresh 128-bit AES key is generated. It is
        		// stored right after, so later runs load it instead of creating another.
        		KeyGenerator generator = KeyGenerator.getInstance(ENCRYPTION_SCHEME_KEYGEN);
        		generator.init(128);
        		aesSecKey = generator.generateKey();
        	}
            keyFile.createNewFile();
            storeKey(aesSecKey, keyFile, keyPassword);
          }
          else
          {
            aesSecKey = retrieveKey(keyFile, keyPassword);
          }
        }
        catch (Exception e)
        {
          // Any failure while loading, generating or storing the key is reported as TCM-92734.
          throw new RenderingException(Locale.getDefault(), e, "TCM-92734", new Object[] {});
        }
      }
    }
    
    return aesSecKey;
  }
  
  /**
   * The legacy key is only ever read, never generated. It comes from imaging.jks under the cache
   * root, or else from IPM/imaging.jks in the working directory, and with neither present the load
   * fails.
   */
  private SecretKey getSecretKeyLegacy() throws RenderingException
  {
    synchronized(_key_lock_)
    {
      if (secKey == null)
      {
        try
        {
          File cacheMain = new File(config.getCachePath());
          File keyFile = new File(cacheMain.getPath() + File.separator + KEYSTORE_FILE);
          char [] keyPassword = getKeystorePassword();
          if (!keyFile.exists())
          {
            File origKeyFile = new File("IPM" + File.separator + KEYSTORE_FILE);
            if (!origKeyFile.exists())
            {
              logger.fine("Original Key file does not exist. Cannot Render this file.");
              throw new RenderingException(Locale.getDefault(), "TCM-92744", new Object[] {});
            }
            else
            {
              secKey = retrieveKey(origKeyFile, keyPassword);
            }
          }
          else
          {
            secKey = retrieveKey(keyFile, keyPassword);
          }
        }
        catch (Exception e)
        {
          throw new RenderingException(Locale.getDefault(), e, "TCM-92734", new Object[] {});
        }
      }
    }    
    
    return secKey;
  }

  private PasswordCredential getKeystoreCredential()
  {
    // May return null. saveTempFilesToCacheStorage treats that as encryption not being configured.
    return CSFManager.getCSFCredential(CSF_KEY,CSF_MAP);
  }
  
  private char [] getKeystorePassword() throws RenderingException
  {
    PasswordCredential credential = getKeystoreCredential();
    // The same password unlocks both the keystore file and its key entry, so a null credential or
    // password makes both unusable.
    if (credential == null || credential.getPassword() == null)
      throw new RenderingException(Locale.getDefault(), "TCM-92732", new Object[] {});
    
    return credential.getPassword();
  }
 
  private SecretKey retrieveKey(File keyFile, char[] keyPassword) throws RenderingException
  {
    FileInputStream keyFileIn = null;
    try
    {
      KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
      keyFileIn = new FileInputStream(keyFile);
      keystore.load(keyFileIn, keyPassword);
      
      // KeyStore.getKey returns null when the alias is absent, so a keystore without cache.key
      // yields a null key.
      SecretKey key = (SecretKey)keystore.getKey(KEYSTORE_ITEM, keyPassword);
      keyFileIn.close();
      return key;
    }
    catch (Exception e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92735", new Object[] {});
    }
    finally
    {
      if (keyFileIn != null)
      {
        try { keyFileIn.close(); } catch (Exception ignore) { }
      }
    }
    
  }
  
  private void storeKey(SecretKey key, File keyFile, char[] keyPassword) throws RenderingException
  {
    FileOutputStream keyFileOut = null;
    try
    {
      KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
      // Loading from null creates an empty keystore, which must happen before entries can be set.
      // The file is then written holding this one entry only.
      keystore.load(null, keyPassword);
      keystore.setKeyEntry(KEYSTORE_ITEM, key, keyPassword, null);
      keyFileOut = new FileOutputStream(keyFile);
      keystore.store(keyFileOut, keyPassword);
    }
    catch (Exception e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92736", new Object[] {});
    }
    finally
    {
      if (keyFileOut != null)
      {
        try { keyFileOut.close(); } catch (Exception ignore) { }
      }
    }
  }

  private Cipher getInitializedCipherLegacy(int mode) throws RenderingException
  {
    try
    {
      // Only the algorithm name is given, so the provider's default mode and padding apply. No IV
      // is passed.
      Cipher legacyCipher = Cipher.getInstance(ENCRYPTION_SCHEME_LEGACY);
      legacyCipher.init(mode, getSecretKeyLegacy());
      return legacyCipher;
    }
    catch (Exception irr)
    {
      throw new RenderingException(Locale.getDefault(), irr, "TCM-92737", new Object[] {});
    }

  }
  
  private Cipher getInitializedCipher(int mode) throws RenderingException
  {
    try
    {
      Cipher theCipher = Cipher.getInstance(ENCRYPTION_SCHEME_CIPHER);
      // Called for its side effect of loading the static aesSecKey, which the init call below
      // reads.
      getSecretKeyAES();
      // The IV is a newly allocated array of block-size length (16 bytes for AES) and is built the
      // same way for both modes. Nothing about the IV has to be stored in the .cry file.
      byte[] iv = new byte[theCipher.getBlockSize()];
      IvParameterSpec ivParams = new IvParameterSpec(iv);
      theCipher.init(mode, aesSecKey, ivParams);
      return theCipher;
    }
    catch (Exception e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92737", new Object[] {});
    }
    
  }
  
  private InputStream Encrypt(InputStream fileStream) throws RenderingException
  {
    if (fileStream != null)
    {
      try
      {
        Cipher theCipher = getInitializedCipher(Cipher.ENCRYPT_MODE);
        // The whole input is read into memory and encrypted in one doFinal. The input stream is
        // not closed here.
        byte[] fileData = IOUtils.toByteArray(fileStream);
        byte[] cipherData = theCipher.doFinal(fileData);
        return new ByteArrayInputStream (cipherData);
      }
      catch (Exception e)
      {
        throw new RenderingException(Locale.getDefault(), e, "TCM-92738", new Object[] {});
      }
    }
    
    // A null input returns null, without touching the key.
    return null;
  }

  /**
   * Tries AES first. On any failure it treats the file as legacy DESede: it decrypts with the
   * legacy key, re-encrypts with AES, overwrites cryptoObj in place, then decrypts the rewritten
   * file through this same method. Each legacy file is therefore converted on its first read.
   */
  private InputStream Decrypt(File cryptoObj, InputStream cryptoStream) throws RenderingException
  {
    if (cryptoStream != null)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        // An IOException while copying is ignored, and only the bytes read so far are decrypted.
        IOUtils.copy(cryptoStream, baos);
      }
      catch (IOException ignore) { }
      byte[] fileData = baos.toByteArray();
          
      try
      {
        Cipher theCipher = getInitializedCipher(Cipher.DECRYPT_MODE);
        byte[] clearData = theCipher.doFinal(fileData);
        return new ByteArrayInputStream (clearData);
      }
      catch (Exception e)
      {
        logger.fine("Exception decrypting with AES Cipher. Check if its an old document");
        byte[] cryptoData = new byte[0];
        InputStream legacyDataStream = null;
        try
        {
          e.printStackTrace(System.out);
          Cipher legacyCipher = getInitializedCipherLegacy(Cipher.DECRYPT_MODE);
          // If the legacy key also fails, TCM-92739 is thrown and the file on disk is left as it
          // was.
          byte[] legacyClearData = legacyCipher.doFinal(fileData);
          legacyDataStream = new ByteArrayInputStream(legacyClearData);
        }
        catch (Exception irr)
        {
          throw new RenderingException(Locale.getDefault(), irr, "TCM-92739", new Object[] {});
        }
        
        BufferedOutputStream outputStream = null;
        try
        {
          InputStream cryptedStream = Encrypt(legacyDataStream);
          cryptoData = IOUtils.toByteArray(cryptedStream);
          // The original .cry file is overwritten with the AES ciphertext.
          outputStream =new BufferedOutputStream(new FileOutputStream(cryptoObj));
          outputStream.write(cryptoData);
          outputStream.flush();
          outputStream.close();
        }
        catch (Exception encre)
        {
          logger.fine("Exception encrypting with new encryption scheme. Erroring out");
          // A failure while re-encrypting or writing is reported as TCM-92733.
          throw new RenderingException(Locale.getDefault(), encre, "TCM-92733", new Object[] {});
        }
        finally
        {
          IOUtils.closeQuietly(outputStream);
        }
        
        InputStream newCryptoStream = null;
        try
        {
          newCryptoStream = new BufferedInputStream(new FileInputStream(cryptoObj));
          // This recursive call now finds AES data, so it normally returns through the first
          // branch.
          return Decrypt(cryptoObj, newCryptoStream);
        }
        catch (Exception decre)
        {
          logger.fine("Exception decrypting with new encryption scheme. Erroring out");
          throw new RenderingException(Locale.getDefault(), decre, "TCM-92739", new Object[] {});
        }
        finally
        {
          // Closes both the reopened stream and the caller's stream, since both are fully consumed
          // by now.
          IOUtils.closeQuietly(newCryptoStream);
          try
          {
            if (cryptoStream != null)
              cryptoStream.close();
          }
          catch (Exception ignore)
          {
            
          }
        }
      }
    }
    
    // A null stream returns null, mirroring Encrypt.
    return null;
  }
}
