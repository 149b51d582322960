/*
 * Stages uploaded content on disk in two directories under the configured temporary directory. A
 * file takes data in the "in" directory while the client is still sending, then is renamed into
 * the "out" directory, where a server-side consumer reads it. Callers work by token: createNewFile
 * issues a random UUID token, append adds data, completeUpload moves the file, getInputStream and
 * getUploadedFileLength read it, and delete removes it. Each file name is the hex-encoded name of
 * the current user, a dash and the token, so a token resolves only to files of the user in the
 * current ADF security context. One shared instance serializes the limit check and file creation
 * on m_Synchronizer, and an occasional sweep run from createNewFile purges files that have not
 * been touched for a while.
 */
package oracle.wcc.adf.vc.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.wcc.adf.model.WccConfiguration;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.util.StringUtils;

import org.apache.myfaces.trinidad.model.UploadedFile;

/**
 * This helper class provides support for processing temporary uploaded files.  It manages
 * file system locations where uploaded files can be staged.
 */
public class UploadHelper
{
  private static final WccLogger s_Logger = WccLogger.getLogger();
  private static final int DEFAULT_BUFFER_SIZE = 8192;
  private static final String SUBDIRECTORY_NAME = "WccAdfTempContentUpload";
  private static final String IN_DIRECTORY_NAME = "FromClient";
  private static final String OUT_DIRECTORY_NAME = "ToServer";
  /**
   * Compared against the time since m_LastTimeAbandonedCheck, so the sweep runs at most once every
   * 180000 ms, and only when createNewFile is called.
   */
  private static final long ABANDONED_FILE_CHECK_INTERVAL = 3 * 60 * 1000; // 3 minutes
  /**
   * An incomplete upload untouched for more than 600000 ms is deleted; append, keepAlive and
   * completeUpload reset its modification time.
   */
  private static final long IN_ABANDONED_FILE_AGE = 10 * 60 * 1000; // 10 minutes
  /**
   * Completed files get a longer grace period of 3600000 ms, because they may wait for the server
   * consumer; getInputStream, getUploadedFileLength and keepAlive refresh it.
   */
  private static final long OUT_ABANDONED_FILE_AGE = 60 * 60 * 1000; // 60 minutes
  
  private static final String TEMP_UPLOAD_FILE_LIMIT_ERROR = "The maximum number of temporary upload files has been reached. Retry the upload after existing upload files are processed or removed.";

  /**
   * Created eagerly at class initialization, so directory creation and, on an unclustered node,
   * the start-up wipe of staged files happen on first use of the class; an exception from the
   * constructor surfaces as a class initialization error.
   */
  private static final UploadHelper s_Instance = new UploadHelper();

  /**
   * Guards m_LastTimeAbandonedCheck and the sequence of limit check plus file creation in
   * createNewFile.
   */
  private final Object m_Synchronizer = new Object();
  private final File m_InDirectory;   // where files are being uploaded from a client
  private final File m_OutDirectory;  // where files are waiting for a server thread to read their contents

  /**
   * Milliseconds of the last sweep; starting at zero means the first createNewFile always sweeps.
   */
  private long m_LastTimeAbandonedCheck;


  /**
   * Gets the singleton instance of this class
   */
  public static UploadHelper getInstance()
  {
    return s_Instance;
  }

  /**
   * Creates an instance of UploadHelper using a subdirectory of the configured
   * temporary directory.
   */
  private UploadHelper()
  {
    // Written under the same lock that deleteAbandonedFiles uses to read and update it.
    synchronized (m_Synchronizer)
    {
      m_LastTimeAbandonedCheck = 0;
    }

    // The subdirectory must exist before its children are made, and both fields must be assigned
    // before initializeInOutDirectories, which may list them through deleteAllFiles.
    File subDir = initializeSubDirectory(); // create the subdirectory
    m_InDirectory = new File(subDir, IN_DIRECTORY_NAME);
    m_OutDirectory = new File(subDir, OUT_DIRECTORY_NAME);
    initializeInOutDirectories();
  }

  /**
   * Gets the maximum allowable size of a file a user attempts to upload.
   * 
   * @return the configured maximum allowed size, in bytes, 0 to disallow all, or negative for unlimited.
   */
  public long getMaximumAllowedFileSize()
  {
    // In append, a positive value caps the total file length, zero rejects any data read, and a
    // negative value disables the check.
    return WccContext.getWccConfiguration().getMaximumUploadedFileSize();
  }
  
  /**
   * Gets the maximum number of temporary upload files per user. These files include both files
   * that are incomplete (awaiting all data from the client to be received by the server) and files
   * that are pending processing by the server data consumer.
   * 
   * @return a negative value if there is no limit imposed, or equal to or greater than zero to 
   *    indicate the maximum allowed number of files allowed to exist.
   */
  public int getMaximumTemporaryUploadFilesPerUser()
  {
    return WccContext.getWccConfiguration().getMaximumTemporaryUploadFilesPerUser();
  }

  /**
   * Gets the maximum number of temporary upload files regardless of user. These files include both
   * files that are incomplete (awaiting all data from the client to be received by the server) and 
   * files that are pending processing by the server data consumer.
   * 
   * @return a negative value if there is no limit imposed, or equal to or greater than zero to 
   *    indicate the maximum allowed number of files allowed to exist.
   */
  public int getMaximumTemporaryUploadFiles()
  {
    return WccContext.getWccConfiguration().getMaximumTemporaryUploadFiles();
  }
  
  /**
   * Creates a new file for uploading.  The file is then ready to have data appended to it.
   * 
   * @return a String token used to identify the file that was created.
   */
  public String createNewFile()
  {
    // Recreates the directories if they were removed from outside, so the create below has
    // somewhere to put the file.
    ensureDirectoryStructureExists();

    // Do occasional cleanup of everything that was abandoned
    deleteAbandonedFiles();

    String token;
    // Serializes the limit check and the creation of the file.
    synchronized (m_Synchronizer)
    {
      // Done inside the same lock as the creation, so concurrent callers in this process cannot
      // both see room for one last file; throws TemporaryUploadFileLimitExceededException when
      // full.
      checkTemporaryUploadFileLimit();

      // Repeats until a token yields a newly created file that has no twin already waiting in the
      // out directory.
      for (;;)
      {
        token = UUID.randomUUID().toString();
        
        String filename = getFilename(token);
        File file = new File(m_InDirectory, filename);
        
        boolean ok;
        try
        {
          // Returns false when a file of that name already exists, in which case the loop simply
          // tries another UUID.
          ok = file.createNewFile();
        }
        catch (IOException ioe)
        {
          // Best-effort removal of anything left half-created before the failure is reported with
          // the path.
          delete(file, false);
          throw WccException.getException(
            "11800", 
            ioe, 
            // {0}  the absolute path of the temporary file on which IO failed
            file.getPath()
          );
        }
        
        if (ok)
        {
          //   A file with the same name already waiting in the out
          // directory would collide with this one, so the new file
          // is deleted and another token is tried.
          File outFile = new File(m_OutDirectory, file.getName());
          if (outFile.exists())
          {
            // Throws if the fresh file cannot be removed, rather than leaving a stray empty file
            // behind.
            delete(file, true);
            continue;
          }

          // Restricts the new file to owner read and write.
          setPermissions(file);
          
          break;
        }
      }
    }
    
    // The token carries no user prefix; every later call rebuilds the file name from the current
    // user, so only the same user can reach this file.
    return token;
  }

  /**
   * Appends data to an uploaded file
   * @param token the String token used to identify the file, typically obtained from createNewFile()
   * @param inputStream is to read the data to append
   * @return the number of bytes that were appended or less than zero if the operation failed
   */
  public long append(String token, InputStream inputStream)
  {
    // Every token-based method rejects null or empty tokens before building a file name.
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }
    if (inputStream == null)
    {
      throw new NullPointerException("inputStream");
    }
    
    // Only the in directory is checked, so appending after completeUpload finds no file and
    // returns -1.
    String filename = getFilename(token);
    File file = new File(m_InDirectory, filename);

    OutputStream os = null;
    if (file.exists())
    {
      // Refreshing the timestamp before writing keeps the sweep from treating an active upload as
      // abandoned.
      touch(file);
      try
      {
        // Opened in append mode, so each call adds to the data written by earlier calls.
        os = new FileOutputStream(file, true);
      }
      catch (FileNotFoundException fnfe)
      {
        s_Logger.log(Level.FINE, "Cannot find file ", fnfe, file.getPath());
      }
    }
    else
    {
      s_Logger.log(Level.FINE, "Cannot find file ", file.getPath());
    }

    // Set only when the loop finishes without error; it decides whether a failure to close in
    // finally is reported.
    boolean success = false;

    // Result codes: -1 when the file is missing or cannot be opened, -2 when the size limit was
    // hit, otherwise the number of bytes appended by this call only.
    long totalBytes;
    // if no output stream could be created
    if (os == null)
    {
      // signal error
      totalBytes = -1;
    }
    else
    {
      totalBytes = 0;

      // catch IOException
      try
      {
        // create a bytes buffer
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        final long maximumSize = getMaximumAllowedFileSize();
        // Starting from the existing length makes the limit apply to the whole file across calls.
        // With a maximum of 10000, a file already at 9000 and a read of 8192 bytes, currentSize
        // becomes 17192, so -2 is returned and the file is deleted.
        long currentSize = file.length(); // retrieve current size of the file

        int len;
        // read bytes from the input stream into the buffer
        while ((len = inputStream.read(buffer)) >= 0)
        {
          currentSize += len;

          // Evaluates as (maximum > 0 and too large) or maximum == 0; a negative maximum never
          // triggers. With an empty stream the loop body never runs, so even a zero maximum
          // returns 0.
          if ((maximumSize > 0) && (currentSize > maximumSize) || (maximumSize == 0)) // if too many bytes have been read
          {
            s_Logger.log(Level.FINE, "Maximum file size exceeded for token: ", token);
            totalBytes = -2; // signal the size error
            
            // os stays non-null, so finally closes it again; closing a FileOutputStream a second
            // time has no effect.
            os.close(); // close the output stream
            // The whole file goes, including data from earlier appends, so the token can no longer
            // be used.
            delete(file, false); // and delete the file

            break;
          }

          // write the bytes read to the output stream
          os.write(buffer, 0, len);
          // Counted only after a successful write, so the total reflects bytes actually written.
          totalBytes += len; // update total count of bytes
        }

        // test whether everything has been read and processed
        success = (totalBytes >= 0);
      }
      catch (IOException ioe)
      {
        // on a read or write failure
        try
        {
          os.close(); // close the output stream
          // Cleared so the finally block does not close the stream a second time.
          os = null; // and discard it
        }
        catch (IOException ioe_)
        {
          // ignore failure in best-effort attempt to close the stream
        }

        // and delete the file
        delete(file, false);
        
        // The file is already deleted at this point; the caller gets a WccException carrying the
        // path.
        throw WccException.getException(
          "11800", 
          ioe, 
          // {0}  the absolute path of the temporary file on which IO failed
          file.getPath()
        );
      }
      finally
      {
        if (os != null)
        {
          // close the output stream
          try
          {
            os.close();
          }
          catch (IOException ioe)
          {
            // A close failure is raised only if the data was fully written; after a size error the
            // file is already gone and the failure is ignored.
            if (success)
            {
              throw WccException.getException(
                "11800", 
                ioe, 
                // {0}  the absolute path of the temporary file on which IO failed
                file.getPath()
              );
            }
          }
        }
      }
    }

    return totalBytes;
  }
  
  /**
   * Completes the upload and makes the file ready for reading
   * @param token the String token used to identify the file, typically obtained from createNewFile()
   * @return whether the operation was successful
   */
  public boolean completeUpload(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }
    String filename = getFilename(token);
    // Returns null, and thus false here, when no in-directory file exists for this user and token,
    // for example when the upload was already completed or deleted.
    File file = moveFromInToOutDirectory(filename);
    return file != null;
  }
  
  /**
   * Prevents a newly uploaded file from being deleted by refreshing its timestamp.
   * <p>
   * In order to avoid filling the disk with files that are no longer needed, the 
   * upload helper performs cleanups as a part of normal upload processing, deleting 
   * files that are no longer being used.  This method enables a caller to refresh 
   * the timestamp on a file, avoiding deletion of the file as an abandoned file.
   * 
   * @param token identifier of the file to prevent from being deleted
   */
  public void keepAlive(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }

    String filename = getFilename(token);
    
    // the completed file waiting for server processing is touched first,
    //   otherwise the file that is still being uploaded
    File file = new File(m_OutDirectory, filename);
    // touch returns false when the file does not exist, which is how the code tells whether the
    // upload is completed or still in progress.
    if ( ! touch(file) )
    {
      file = new File(m_InDirectory, filename);
      touch(file);
    }
  }
  
  /**
   * Returns the InputStream that can be used to read the file to be used by server
   * @param token the String token used to identify the file, typically obtained from createNewFile()
   * @return the InputStream the file is waiting for a server thread to read
   */
  public InputStream getInputStream(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }
    
    // determine the filename for the specified token
    String filename = getFilename(token);
    // Only completed uploads are readable; a file still in the in directory is reported as not
    // found.
    File file = new File(m_OutDirectory, filename);

    InputStream is = null;
    if (file.exists())
    {
      // Refreshing the timestamp keeps the sweep from deleting the file while the server reads it.
      touch(file);
      try
      {
        is = new FileInputStream(file);
      }
      catch (FileNotFoundException fnfe)
      {
        s_Logger.log(Level.FINE, "Cannot find file ", fnfe, file.getPath());
        throw WccException.getException(
          "11807",
          fnfe
        );
      }
    }
    else
    {
      s_Logger.log(Level.FINE, "Cannot find file ", file.getPath());
      throw WccException.getException(
        "11807"
      );
    }

    // The caller owns the returned stream and must close it.
    return is;
  }
  
  /**
   * Gets the current length of the uploaded file.
   * @param token identifier of the uploaded file
   */
  public long getUploadedFileLength(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }

    // determine the filename for the specified token
    String filename = getFilename(token);
    // Reports only completed files; an upload still in progress is treated as missing.
    File file = new File(m_OutDirectory, filename);
    if (file.exists())
    {
      touch(file);
      final long length = file.length();  // return the length
      return length;
    }
    else
    {
      s_Logger.log(Level.FINE, "Cannot find file ", file.getPath());
      throw WccException.getException(
        "11807"
      );
    }
  }
  
  /**
   * Removes the file to be used by this server.
   * @param token the String token used to identify the file, typically obtained from createNewFile()
   */
  public void delete(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      throw new IllegalArgumentException("null or empty token");
    }
    
    // determine the filename for the specified token
    String filename = getFilename(token);
    File file = new File(m_OutDirectory, filename);
    // A missing file is skipped silently; an existing file that cannot be deleted raises an
    // exception.
    delete(file, true);
    
    // In unusual situations the file could be in either place.
    file = new File(m_InDirectory, filename);
    // Checked as well because a file that was never completed still sits in the in directory.
    delete(file, true);
  }

  /**
   * Deletes all files from the file system on an unclustered node.  Nothing is deleted
   * on a clustered node.
   */
  public void deleteAllFiles()
  {
    // Get configuration object
    WccConfiguration wccConfig = WccContext.getWccConfiguration();
    
    // On a cluster-compatible configuration this method does nothing.
    if ( ! wccConfig.isClusterCompatible() )
    {
      // scoop up all the files from the in directory and delete them
      s_Logger.log(Level.FINE, "Cleaning up all incoming files");
      // listFiles returns null when the directory is absent, so both directories must exist when
      // this runs.
      for (File f : m_InDirectory.listFiles() )
      {
        try
        {
          // Failures are logged rather than thrown, and the catch also absorbs runtime errors, so
          // one bad file does not stop the rest.
          delete(f, false);
        }
        catch (Exception e)
        {
          s_Logger.log(Level.FINE, "Failed to clean up file ", e, f.getPath());
        }
      }

      // scoop up all the files from the out directory and delete them
      s_Logger.log(Level.FINE, "Cleaning up all outgoing files");
      for (File f : m_OutDirectory.listFiles() )
      {
        try
        {
          delete(f, false);
        }
        catch (Exception e)
        {
          s_Logger.log(Level.FINE, "Failed to clean up file ", e, f.getPath());
        }
      }
    }
  }
  
  /**
   * Processes an UploadedFile from a file input component to provide information
   * about an uploaded file.
   * 
   * @param uploadedFile the UploadedFile data collected by a file input component
   * 
   * @return a String token that can be used to access the completed temporary uploaded file  
   * 
   * @throws IllegalArgumentException if the input does not indicate a valid (possibly empty)
   *   file has been completely uploaded
   */
  public String processUploadedFile(UploadedFile uploadedFile)
  {
    // Each check overwrites rte, so the last failing check decides the message; length -1 together
    // with non-String opaque data reports the opaque data.
    String token = null;
    RuntimeException rte = null;
    
    final long length = uploadedFile.getLength();
    
    if (length < 0)
    {
      rte = new IllegalArgumentException(
        "uploadedFile is invalid, it has length: " + 
        length
      );
    }
    
    // The opaque data is expected to be the token string of a completed upload.
    final Object opaqueData = uploadedFile.getOpaqueData();
    
    if (opaqueData instanceof String)
    {
      token = (String)opaqueData;
      // Valid only if a completed file exists in the out directory under the current user's
      // prefix.
      if ( ! validateCompletedToken(token) )
      {
        rte = new IllegalArgumentException(
          "uploadedFile has an invalid token: " + 
          token
        );
        token = null;
      }
    }
    else
    {
      rte = new IllegalArgumentException(
        "uploadedFile has invalid opaqueData: " + 
        opaqueData
      );
    }
    
    if (rte != null)
    {
      // Logged before it is thrown, so the failure is recorded even if the caller swallows it.
      s_Logger.log("10000", rte);

      throw rte;
    }
    
    return token;
  }

  /**
   * Gets the filename by adding the current username as a prefix to the token
   */
  private String getFilename(String token)
  {
    // Callers have already rejected null or empty tokens, so this only restates that precondition.
    assert(token != null && token.length() > 0);
    final SecurityContext sc = ADFContext.getCurrent().getSecurityContext();
    final String username = sc.getUserName();
    // Hex-encoding the user name keeps its characters out of the file name and gives each user a
    // distinct prefix.
    final String prefix = StringUtils.encodeToHexString(username, "UTF-8") + "-";
    final String filename = prefix + token;
    
    // Rejects any name with a dot, colon or path separator, so a token such as "../x" cannot point
    // outside the upload directories.
    if (   (filename.indexOf('.') > -1)
        || (filename.indexOf(':') > -1)
        || (filename.indexOf('/') > -1)
        || (filename.indexOf('\\') > -1)
        || (filename.indexOf(File.separatorChar) > -1)
       )
    {
      throw WccException.getException(
        "10002", 
        filename
      );
    }

    return filename;
  }
  
  /**
   * Checks whether the configured limits on the number of temporary upload files, 
   * regardless of owner or per user, have been reached in the upload in and out directories.
   * 
   * @throws TemporaryUploadFileLimitExceededException if a maximum has been reached
   */
  private void checkTemporaryUploadFileLimit()
  {
    final int maximumFilesPerUser = getMaximumTemporaryUploadFilesPerUser();
    final int maximumFiles = getMaximumTemporaryUploadFiles();
    
    // With both limits negative, nothing needs counting and the directories are never listed.
    if (   maximumFilesPerUser < 0
        && maximumFiles < 0
       )
    {
      return;
    }
    
    final SecurityContext sc = ADFContext.getCurrent().getSecurityContext();
    final String username = sc.getUserName();
    
    // Built the same way as in getFilename, so prefix matching finds exactly this user's files.
    final String currentUserPrefix = StringUtils.encodeToHexString(username, "UTF-8") + "-";
    
    int userFileCount = 0;
    int fileCount = 0;
    
    int[] counts;
    
    // count files in the in directory
    counts = 
      countTemporaryUploadFiles(
        m_InDirectory, 
        currentUserPrefix, 
        maximumFilesPerUser, 
        maximumFiles
      );
    fileCount += counts[0];
    userFileCount += counts[1];
    
    // Checked after the in directory alone so that, once a limit is reached, the out directory
    // need not be listed.
    if (isTemporaryUploadFileLimitExceeded(maximumFilesPerUser, userFileCount, maximumFiles, fileCount))
    {
      throw new TemporaryUploadFileLimitExceededException(TEMP_UPLOAD_FILE_LIMIT_ERROR);
    }
    
    // add the files in the out directory
    counts = 
      countTemporaryUploadFiles(
        m_OutDirectory, 
        currentUserPrefix, 
        maximumFilesPerUser, 
        maximumFiles
      );
    fileCount += counts[0];
    userFileCount += counts[1];

    // Uses the combined totals. With a per-user maximum of 5, 3 files in the in directory and 2 in
    // the out directory give a user count of 5, which is at least 5, so no new file is allowed.
    if (isTemporaryUploadFileLimitExceeded(maximumFilesPerUser, userFileCount, maximumFiles, fileCount))
    {
      throw new TemporaryUploadFileLimitExceededException(TEMP_UPLOAD_FILE_LIMIT_ERROR);
    }
  }
  
  /*
   * An exception for reporting that too many temporary upload files are occupying
   * resources in the system
   */
  public static class TemporaryUploadFileLimitExceededException
    extends RuntimeException
  {
    /**
     * Fixed serial version for this Serializable exception type.
     */
    private static final long serialVersionUID = 1L;
    
    public TemporaryUploadFileLimitExceededException(String message)
    {
      super(message);
    }
  }

  /**
   * Checks whether the maximum number of temporary upload files per user or for all users has been reached
   * 
   * @param maximumFilesPerUser the number of files per user allowed
   * @param userFileCount the number of files found for the current user
   * @param maximumFiles the total number of files allowed, regardless of user
   * @param fileCount the number of files found regardless of user
   * 
   * @return true if either of the maximum file limits has been reached
   */
  private boolean isTemporaryUploadFileLimitExceeded(
    final int maximumFilesPerUser, 
    final int userFileCount, 
    final int maximumFiles,
    final int fileCount
   )
  {
    // Uses >= because the count is taken before a new file is added, so reaching the maximum
    // already blocks one more; a negative maximum disables its own test.
    return 
      (
         ( maximumFilesPerUser >= 0 )
          &&
         ( userFileCount >= maximumFilesPerUser )
       )
      ||
       ( 
         ( maximumFiles >= 0 )
         &&
         ( fileCount >= maximumFiles )
       );
  }
  
  /**
   * Counts the number of files both for the current user and for all users
   * in a specified directory.
   * 
   * @param directory the directory at which files will be counted
   * @param currentUserPrefix the current user's prefix for identifying user files
   * @param maximumFilesPerUser the configured maximum number of files per user
   * @param maximumFiles the configured maximum number of files for all users
   * @return the count of all files followed by the count of the current user's files
   */
  private int [] countTemporaryUploadFiles(
    final File directory,
    final String currentUserPrefix, 
    final int maximumFilesPerUser,
    final int maximumFiles
  )
  {
    // listFiles returns null when the path is not a readable directory, which yields counts of
    // zero.
    final File[] files = directory.listFiles();
    int userFileCount = 0;
    int fileCount = 0;
    
    if (files != null)
    {
      for (File file : files)
      {
        // Subdirectories are not counted.
        if (file.isFile())
        {
          ++fileCount;
          
          if (file.getName().startsWith(currentUserPrefix))
          {
            ++userFileCount;
          }
          
          // Stops early once a limit is reached; the counts are then partial but still large
          // enough to trip the caller's check.
          if (isTemporaryUploadFileLimitExceeded(maximumFilesPerUser, userFileCount, maximumFiles, fileCount))
          {
            break;
          }
        }
      }
    }
    
    // Order matters: the caller reads index 0 as the total and index 1 as the current user's
    // count.
    return new int[] {fileCount, userFileCount};
  }
  
  /**
   * Validates a token that is supposed to have completed upload
   * @param token to validate
   * @return true if valid
   */
  private boolean validateCompletedToken(String token)
  {
    assert(token != null);

    // determine the filename for the specified token
    String filename = getFilename(token);
    File file = new File(m_OutDirectory, filename);
    
    // False both for a missing file and for a directory of that name.
    return file.isFile();
  }
  
  /**
   * Create a subdirectory to store the uploaded files of this application.
   */
  private File initializeSubDirectory()
  {
    // Get configuration object
    WccConfiguration wccConfig = WccContext.getWccConfiguration();
    // Indicates whether the directory should be deleted on exit of this node
    final boolean isDirCleanupEnabled = ! wccConfig.isClusterCompatible();

    // The configured base directory must already exist; this code never creates it.
    String tmpBaseDir = wccConfig.getTemporaryDirectory();
    assert(tmpBaseDir != null);
    File tmpBase = new File(tmpBaseDir);
    if ( ! tmpBase.isDirectory() )
    {
      throw WccException.getException(
        "10701",
        tmpBaseDir
      );
    }

    try
    {
      // Canonicalizing resolves relative paths and links, so all later paths and log messages use
      // one stable location.
      tmpBase = tmpBase.getCanonicalFile();
      s_Logger.log(
        Level.FINE,
        // {0} the path to the temporary (temp) folder used for storing uploaded files
        "Using temporary upload directory: ",
        tmpBase.getCanonicalPath()
      );
    }
    catch (IOException ioe)
    {
      throw WccException.getException(
        "11800", 
        ioe, 
        // {0}  the absolute path of the temporary file on which IO failed
        tmpBaseDir
      );
    }

    File subDir = new File(tmpBase, SUBDIRECTORY_NAME);
    // Touches the directory if it already exists, and throws if it cannot be created.
    mkdir(subDir);
    if(isDirCleanupEnabled)
    {
      // deleteOnExit removes only empty directories, and registered paths are removed in reverse
      // order, so the in and out directories registered later go first.
      subDir.deleteOnExit();
    }
    // Owner-only access, including execute so the directory can be traversed.
    setPermissions(subDir);
    
    return subDir;
  }
  
  /**
   * Initializes the in and out directories
   */
  private void initializeInOutDirectories()
  {
    assert(m_InDirectory != null);
    assert(m_OutDirectory != null);
    
    // Each directory is created if missing and then limited to its owner.
    mkdir(m_InDirectory);
    setPermissions(m_InDirectory);
    mkdir(m_OutDirectory);
    setPermissions(m_OutDirectory);
    
    // Get configuration object
    WccConfiguration wccConfig = WccContext.getWccConfiguration();

    // Check if we need to delete any directories at start-up or not
    final boolean isCleanupEnabled = ! wccConfig.isClusterCompatible();

    // As in deleteAllFiles, cleanup is skipped when the node is configured as cluster-compatible.
    if ( isCleanupEnabled )
    {
      // if JVM shutsdown gracefully, we clean up for ourselves
      m_InDirectory.deleteOnExit();
      m_OutDirectory.deleteOnExit();
      
      // clean up actual files at start-up
      deleteAllFiles();
    }
  }
  
  /**
   * Ensures the directory structure exists to support upload
   */
  private void ensureDirectoryStructureExists()
  {
    assert(m_InDirectory != null);
    assert(m_OutDirectory != null);
    
    if (   ! m_InDirectory.exists()
        || ! m_InDirectory.isDirectory()
        || ! m_OutDirectory.exists()
        || ! m_OutDirectory.isDirectory()
       )
    {
      // Logs the parent of the in directory, which is the subdirectory expected to contain both
      // folders.
      s_Logger.log(
        // {0}  the file system path that should exist 
        //      but has not been found
        "11808", 
        m_InDirectory.getParent()
      );

      // reinitialize to ensure the files exist
      initializeSubDirectory();
      // The fields are final, so the rebuild recreates the same paths; the subdirectory's return
      // value is not needed.
      initializeInOutDirectories();
    }
  }
  
  /**
   * Move the specified file from the in to the out directory
   * @param filename the name of the file to move
   * @return the file in its new location, or null if the file does not exist
   */
  private File moveFromInToOutDirectory(String filename)
  {
    File file = new File(m_InDirectory, filename);
    File movedFile;
    if (file.exists())
    {
      // Touched before the rename so that the out-directory grace period counts from completion.
      touch(file);
      File _movedFile = new File(m_OutDirectory, filename);
      // A failed rename throws with both paths instead of returning null, so null means only that
      // the source was absent.
      if (!file.renameTo(_movedFile))
      {
        throw WccException.getException(
          "11803", 
          // {0}  the absolute path of the file that was to be renamed but 
          //        could not be renamed
          file.getPath(), 
          // {1}  the absolute path to which renaming of the file was to 
          //        be attempted
          _movedFile.getPath()
        );
      }
      movedFile = _movedFile;
    }
    else
    {
      movedFile = null;
    }
    return movedFile;
  }
  
  /**
   * Cleans up abandoned files - dips into each directory and deletes
   * files that have not been touched in a long period of time.
   */
  private void deleteAbandonedFiles()
  {
    final long currentTime = System.currentTimeMillis();
    
    // Our policy is to do an abandoned file check every ABANDONED_FILE_CHECK_INTERVAL ms.
    boolean check;
    synchronized (m_Synchronizer)
    {
      // With m_LastTimeAbandonedCheck at 0 and a current time of 200000, the difference 200000
      // exceeds 180000, so a sweep runs.
      check = (currentTime - m_LastTimeAbandonedCheck) > ABANDONED_FILE_CHECK_INTERVAL;
      if (check)
      {
        // Claiming the interval under the lock means only one thread sweeps per interval; the
        // sweep itself runs unlocked.
        m_LastTimeAbandonedCheck = currentTime;
      }
    }
  
    if (check)
    {
      s_Logger.log(Level.FINE, "Checking for abandoned files");
      

      // Simple recovery in case someone deleted our directory structure
      ensureDirectoryStructureExists();

      touch(m_InDirectory);
      touch(m_OutDirectory);
      
      // check the In directory first
      for (File f : m_InDirectory.listFiles())
      {
        // A file last modified 11 minutes ago gives 660000 > 600000 and is deleted.
        if (currentTime - f.lastModified() > IN_ABANDONED_FILE_AGE)
        {
          // actually cleanup the abandoned file
          s_Logger.log(Level.FINE, "Deleting abandoned file: ", f.getPath());
          // Failures are only logged, so an undeletable file does not break createNewFile.
          delete(f, false);
        }
      }

      // then check the Out directory
      for (File f : m_OutDirectory.listFiles())
      {
        // Same rule with the 60-minute age, which applies to completed files awaiting the server.
        if (currentTime - f.lastModified() > OUT_ABANDONED_FILE_AGE)
        {
          // actually cleanup the abandoned file
          s_Logger.log(Level.FINE, "Deleting abandoned file: ", f.getPath());
          delete(f, false);
        }
      }
    }
  }

  /**
   *  Deletes the specified file, recursing into directories, and optionally causes
   *  an exception if this fails.
   *  
   *  @param file to delete
   *  @param failOnError whether a failed deletion throws an exception rather than being logged
   */
  private static void delete(File file, boolean failOnError)
  {
    assert(file != null);
    
    if (file.exists())
    {
      // Contents must go first because File.delete does not remove a non-empty directory.
      if (file.isDirectory())
      {
        // delete the contents needs to be done here because the delete() operation
        //   will silently fail to delete a non-empty directory.
        
        for (File f : file.listFiles())
        {
          // recurse on contents of a directory
          delete(f, failOnError);
        }
      }

      // A false result counts as failure only if the file still exists, so a file removed
      // concurrently is not an error.
      if ( ! file.delete() )
      {
        if ( file.exists() )
        {
          if (failOnError)
          {
            throw WccException.getException(
              "11801",
              file.getPath()
            );
          }
          else
          {
            // only log the failure instead of throwing
            s_Logger.log(
              "11801",
              file.getPath()
            );
          }
        }
      }
    }
  }
  
  /**
   * Makes a directory at the specified file if the directory does not exist or touches it
   * @param file if the specified file is a directory, it is touched, otherwise a directory is created at the specified location
   */
  private static void mkdir(File file)
  {
    // An existing directory is only touched; an existing regular file falls through and fails in
    // mkdir.
    if (   file.exists()
        && file.isDirectory()
       )
    {
      touch(file);
      
      return;
    }

    // Creates a single level only, so the parent must already exist.
    if (!file.mkdir())
    {
      throw WccException.getException(
        "11802",
        file.getPath()
      );
    }
  }
  
  /**
   * Sets read and write permission on an upload area
   * @param file the file or directory whose permissions are set
   */
  private static void setPermissions(File file)
  {
    // first remove existing permissions
    file.setReadable(false, false);
    // Clearing for everyone first, then granting to the owner only, leaves no access for group or
    // others where the file system supports it.
    file.setWritable(false, false);
    file.setExecutable(false, false);

    // then assign specific permissions
    file.setReadable(true, true);
    file.setWritable(true, true);
    // Execute is granted only to directories, where it allows entering them.
    if (file.isDirectory())
    {
      file.setExecutable(true, true);
    }
  }
  
  /*
   *  Sets the last modified time of the file to the current time.
   *  Returns whether this succeeded.
   */
  private static boolean touch(
    final File file
  )
  {
    assert(file != null);

    // setLastModified returns false for a missing file, which keepAlive relies on to choose a
    // directory.
    return file.setLastModified(System.currentTimeMillis());
  }
}
