/*
 * The render results of an HTTP session, one item a document version: the document's status when it
 * was rendered, when, its page count, rotation and scale, or the error its render gave. Kept in the
 * session (attribute RENDER_CACHE), so the render servlet and the viewer share them.
 */
package oracle.imaging.services.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderResult;

public class RenderCache
{
  public static final String RENDER_CACHE = "oracle.imaging.services.render.RenderCache";

  private final Map<String, RenderCacheItem> items;

  @SuppressWarnings("unchecked")
  public RenderCache(HttpServletRequest request)
  {
    HttpSession session = request.getSession();
    synchronized (session)
    {
      Map<String, RenderCacheItem> kept = (Map<String, RenderCacheItem>) session.getAttribute(RENDER_CACHE);
      if (kept == null)
      {
        kept = new ConcurrentHashMap<String, RenderCacheItem>();
        session.setAttribute(RENDER_CACHE, kept);
      }
      items = kept;
    }
  }

  private static String key(String documentId, Long version)
  {
    return documentId + "/" + (version == null ? -1 : version);
  }

  public RenderCacheItem getItem(String documentId, Long version)
  {
    return items.get(key(documentId, version));
  }

  /** A render's result: its page count, rotation and scale. */
  public void setItem(String documentId, Long version, String documentStatus, RenderResult result)
  {
    items.put(key(documentId, version), new RenderCacheItem(documentStatus, result.getDocPageCount(),
      result.getRotation(), result.getScaleFactor(), null));
  }

  /** A render's failure: its message. */
  public void setItem(String documentId, Long version, String documentStatus, ImagingException failure)
  {
    items.put(key(documentId, version), new RenderCacheItem(documentStatus, -1, null, 0,
      String.valueOf(failure.getLocalizedMessage())));
  }

  /** The options a request renders with, keeping the page count known so far. */
  public void setItem(String documentId, Long version, String documentStatus, RenderRequestInfo requestInfo)
  {
    RenderCacheItem known = getItem(documentId, version);
    items.put(key(documentId, version), new RenderCacheItem(documentStatus, known == null ? -1 : known.getDocPageCount(),
      requestInfo.getRenderOptions().getRotation(), requestInfo.getRenderOptions().getScaleFactor(), null));
  }
}
