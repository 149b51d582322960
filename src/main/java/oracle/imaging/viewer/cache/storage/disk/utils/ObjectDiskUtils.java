/*
 * Where a cached object lies on disk: each document version has its directory
 * CACHE/DOCUMENTID/VERSION/, holding its pages DOCUMENTID.pN.png (N the page's number less one, in
 * hexadecimal), its page information DOCUMENTID.info and its status file object.state.
 */
package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;

/**
 * Every path here goes through getPathStringForDocument, so its checks on the cache path and
 * document ID apply to each public method.
 */
public class ObjectDiskUtils
{
  /**
   * Matches neither ObjectPageFilter's page pattern nor the ".info" ending, so
   * ObjectCacheFilesFilter never counts the status file among a rendering's files.
   */
  public static final String STATUS_FILE = "object.state";

  public static String getPathStringForObject(CacheObjectID objectID, String cachePath) throws RenderingException
  {
    return getPathStringForDocument(objectID.getDocumentID(), objectID.getVersion(), cachePath);
  }

  public static File getFileForObjectDir(CacheObjectID objectID, String cachePath) throws RenderingException
  {
    return new File(getPathStringForObject(objectID, cachePath));
  }

  public static String getPathForObjectFile(CacheObjectID objectID, String cachePath) throws RenderingException
  {
    // Page numbers are one-based and the file suffix is zero-based hexadecimal: page 1 gives
    // ".p0.png" and page 17 gives ".p10.png", which ObjectPageFilter's [0-9a-f]+ matches.
    return getPathStringForObject(objectID, cachePath) + objectID.getDocumentID() + ".p"
      + Integer.toHexString(objectID.getPageNumber() - 1) + ".png";
  }

  public static String getPathStringForObjectInfo(String documentID, long version, String cachePath)
    throws RenderingException
  {
    return getPathStringForDocument(documentID, version, cachePath) + documentID + ".info";
  }

  private static String getPathStringForDocument(String documentID, long version, String cachePath)
    throws RenderingException
  {
    // A blank cache path is refused, and so is a document ID that is null, contains the separator
    // or starts with a dot. This keeps every document directory exactly one level below the cache
    // path.
    if (cachePath == null || cachePath.trim().length() == 0 || documentID == null
      || documentID.contains(File.separator) || documentID.startsWith("."))
    {
      throw new RenderingException(Locale.getDefault(), "TCM-92717", new Object[] {documentID});
    }
    // Always ends with a separator so callers can append file names. For example, cache "/c", ID
    // "D1" and version 3 give "/c/D1/3/".
    return new File(cachePath, documentID + File.separator + version).getPath() + File.separator;
  }
}
