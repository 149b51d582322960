/*
 * Represents one path in the WebDAV namespace: the request path, its split elements, a prefix put
 * in front by the full-path methods, and flags for whether the target is, or is to become, a file
 * or collection. A DataBinder holds document metadata such as dDocName, DOC_INFO, isLink and
 * linkID, which the filename and document-name methods consult before falling back to the path.
 * With hashed filenames on, the last element carries the content ID between content-ID markers,
 * which the methods strip or rebuild. Lock lookups go through WebdavLocksManager and are cached
 * after the first check.
 */
package zalleria;

import zendatra.common.IdcStringBuilder;
import zendatra.common.PathUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

public class WebdavFileReference
{
  /**
   * The m_is flags mark what the path is meant to be and the m_isExisting flags what was found;
   * isFile and isCollection accept either.
   */
  public boolean m_isFile = false;
  public boolean m_isExistingFile = false;

  public boolean m_isCollection = false;
  public boolean m_isExistingCollection = false;

  public DataBinder m_data = new DataBinder();

  public String m_prePath = null;
  public String m_path = null;
  public String[] m_pathArray = null;

  public WebdavLock m_lock = null;
  /**
   * Set once getLock has queried the lock manager, so later calls reuse m_lock even when it is
   * null.
   */
  public boolean m_didLockCheck = false;
  public boolean m_useHashedFileNames = false;

  public WebdavFileReference(String strReference, String prePath)
  {
    this.m_path = strReference;
    this.m_prePath = prePath;

    this.m_pathArray = PathUtils.makeStringArrayFromPath(strReference);
  }

  /**
   * Joins every element but the last, each followed by a slash, so [a, b, c] gives "/a/b/"; the
   * prefix carries over.
   */
  public WebdavFileReference getParent()
  {
    StringBuffer strParent = new StringBuffer("/");
    for (int i = 0; i < this.m_pathArray.length - 1; ++i)
    {
      strParent.append(this.m_pathArray[i] + "/");
    }
    return new WebdavFileReference(strParent.toString(), this.m_prePath);
  }

  /**
   * Returns null for the root or a one-element path, which have no parent elements.
   */
  public String[] getParentPathArray()
  {
    if ((this.m_pathArray == null) || (this.m_pathArray.length < 2))
    {
      return null;
    }

    String[] path = new String[this.m_pathArray.length - 1];
    for (int i = 0; i < this.m_pathArray.length - 1; ++i)
    {
      path[i] = this.m_pathArray[i];
    }

    return path;
  }

  public String getPath()
  {
    return this.m_path;
  }

  public String getFullPath()
  {
    return this.m_prePath + this.m_path;
  }

  public void setPath(String newPath)
  {
    this.m_path = new String(newPath);
    this.m_pathArray = PathUtils.makeStringArrayFromPath(this.m_path);
  }

  public boolean isFile()
  {
    return (this.m_isFile) || (this.m_isExistingFile);
  }

  public boolean isExistingFile()
  {
    return this.m_isExistingFile;
  }

  public boolean isCollection()
  {
    return (this.m_isCollection) || (this.m_isExistingCollection);
  }

  public boolean isExistingCollection()
  {
    return this.m_isExistingCollection;
  }

  public boolean isRootDirectory()
  {
    return this.m_pathArray.length == 0;
  }

  public String[] getPathArray()
  {
    return this.m_pathArray;
  }

  public String getPathAt(int i)
  {
    return this.m_pathArray[i];
  }

  public String getFinalPathElement() {
    return this.m_pathArray[(this.m_pathArray.length - 1)];
  }

  public boolean doesExist()
  {
    if ((!(isExistingFile())) && (!(isExistingCollection()))) {
      return false;
    }
    return true;
  }

  public String getPrePath()
  {
    return this.m_prePath;
  }

  public int getPathSize()
  {
    return this.m_pathArray.length;
  }

  /**
   * Puts a slash before each element and one at the end, so [a, b, c] gives "/a/b/" and a
   * one-element path gives "/".
   */
  public String getParentPath()
  {
    IdcStringBuilder path = new IdcStringBuilder();
    for (int i = 0; i < this.m_pathArray.length - 1; ++i)
    {
      path.append("/");
      path.append(this.m_pathArray[i]);
    }
    path.append("/");

    return path.toString();
  }

  public String getFullParentPath() {
    return this.m_prePath + getParentPath();
  }

  public String getInternalFilename()
  {
    if (!(isFile()))
    {
      return null;
    }
    // With hashed names, the text from the last PRE_CONTENT_ID_STRING up to the extension is
    // dropped and the extension reattached, recovering the name without its content ID.
    if (this.m_useHashedFileNames)
    {
      String extension = getExtension();
      String fullName = this.m_pathArray[(this.m_pathArray.length - 1)];
      String name = fullName.substring(0, fullName.length() - extension.length() - 1);

      int open = name.lastIndexOf(PathUtils.PRE_CONTENT_ID_STRING);
      if (open != -1)
      {
        return name.substring(0, open) + "." + extension;
      }
    }
    // Otherwise dOriginalName from the first DOC_INFO row wins, and the displayed last path
    // element is the final fallback.
    DataResultSet docinfo = (DataResultSet)this.m_data.getResultSet("DOC_INFO");
    if ((docinfo != null) && (docinfo.first()))
    {
      String dOriginalName = docinfo.getStringValueByName("dOriginalName");
      if (dOriginalName != null)
      {
        return dOriginalName;
      }
    }

    return getFinalPathElement();
  }

  public String getDisplayedFilename()
  {
    if (!(isFile())) {
      return null;
    }
    return getFinalPathElement();
  }

  public String getVaultFilenameWithoutExtension() {
    if (isFile())
    {
      String filename = getInternalFilename();
      // Only the last dot splits off the extension, so "report.v2.doc" becomes "report.v2"; a name
      // with no dot is returned whole.
      int index = filename.lastIndexOf(".");
      if (index != -1)
      {
        filename = filename.substring(0, index);
      }
      return filename;
    }
    return null;
  }

  public String getDocName() throws DataException
  {
    if (isCollection()) {
      return null;
    }
    // A dDocName already in the binder takes precedence over parsing one out of a hashed filename.
    if (this.m_data != null)
    {
      String docName = this.m_data.getAllowMissing("dDocName");
      if (docName != null)
      {
        return docName;
      }

    }

    return getDocNameFromFilename();
  }

  public String getDocNameFromFilename()
    throws DataException
  {
    if ((!(isCollection())) && 
      (this.m_useHashedFileNames))
    {
      String fileID = getFinalPathElement();

      return PathUtils.getDocName(fileID);
    }
    return null;
  }

  public String getExtension() {
    String file = getFinalPathElement();
    // 46 is the character code of '.', so "a.txt" yields "txt" and a name without a dot yields "".
    int index = file.lastIndexOf(46);
    if (index == -1)
    {
      return "";
    }
    return file.substring(index + 1);
  }

  public String generateTitle() {
    String file = getInternalFilename();
    int index = file.lastIndexOf(46);
    // A leading dot is not taken as an extension separator, so ".profile" stays whole instead of
    // becoming an empty title.
    if ((index != -1) && (index != 0))
    {
      return file.substring(0, index);
    }
    return file;
  }

  public String generateHashedFileName()
  {
    // Without a dDocName there is no content ID to embed, so the plain displayed name is returned.
    String docName = this.m_data.getAllowMissing("dDocName");
    if (docName == null)
    {
      return getDisplayedFilename();
    }

    String fileName = getInternalFilename();
    int index = fileName.lastIndexOf(46);
    if (index == -1)
    {
      index = fileName.length();
    }
    // Builds the internal name without extension, then the PRE marker, dDocName, the POST marker,
    // a dot and the extension.
    return fileName.substring(0, index) + PathUtils.PRE_CONTENT_ID_STRING + docName + PathUtils.POST_CONTENT_ID_STRING + "." + getExtension();
  }

  public boolean isLink()
  {
    return StringUtils.convertToBool(this.m_data.getLocal("isLink"), false);
  }

  public String getLinkID()
  {
    return this.m_data.getLocal("linkID");
  }

  /**
   * Counts only folder elements; for a file the last element is the file name, so [a, b, c.txt]
   * gives 2.
   */
  public int getFolderPathSize() {
    if (!(isFile()))
    {
      return this.m_pathArray.length;
    }
    return this.m_pathArray.length - 1;
  }

  public String getFileID()
    throws DataException
  {
    if (isCollection())
    {
      return null;
    }

    String dDocName = getDocName();
    if (dDocName != null)
    {
      return dDocName;
    }
    // A file uses its document name when known and its raw path otherwise; getLock uses this value
    // as its second lookup key.
    return getPath();
  }

  public WebdavLock getLock()
    throws DataException
  {
    if (this.m_didLockCheck)
    {
      return this.m_lock;
    }

    // The path is tried first and the file ID second; whatever is found, including null, is cached
    // for this reference.
    this.m_lock = WebdavLocksManager.getLock(getPath());
    if (this.m_lock == null)
    {
      this.m_lock = WebdavLocksManager.getLock(getFileID());
    }

    this.m_didLockCheck = true;
    return this.m_lock;
  }

  public boolean isRealLocked()
    throws DataException
  {
    WebdavLock lock = getLock();
    return (lock != null) && (!lock.isVirtual());
  }

  public boolean isVirtualLocked() throws DataException
  {
    WebdavLock lock = getLock();
    return (lock != null) && (lock.isVirtual());
  }

  public boolean isLocked() throws DataException
  {
    WebdavLock lock = getLock();
    return lock != null;
  }

  public void setHasSaved()
    throws DataException, ServiceException
  {
    // The lock's ID is used directly, so callers must make sure the reference is locked; hasSaved
    // needs the same.
    WebdavLock lock = getLock();
    WebdavLocksManager.setHasSaved(lock.getId());
  }

  public boolean hasSaved() throws DataException
  {
    WebdavLock lock = getLock();
    return lock.isSaved();
  }

  @Override
  public String toString()
  {
    return this.m_path;
  }

  public static Object idcVersionInfo(Object caller) {
    return "releaseInfo=dev,releaseRevision=$Rev: 95044 $";
  }
}
