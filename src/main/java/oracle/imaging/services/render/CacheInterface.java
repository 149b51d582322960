/*
 * The viewer's access to the renderings of the request's session: a document queued in the viewer
 * cache (where the system keeps one, config.ViewerCachePath), and a document's page count as the
 * session's render cache holds it, else as the viewer cache counted it.
 */
package oracle.imaging.services.render;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.viewer.cache.manager.ViewerCache;

public class CacheInterface
{
  private static final String VIEWER_CACHE = "ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache";

  private final RenderCache renderCache;

  public CacheInterface(HttpServletRequest request)
  {
    renderCache = new RenderCache(request);
  }

  /** Queues the document's version (-1 the latest) in the viewer cache at the priority given. */
  public void beginDocumentCaching(String documentId, Long version, ViewerCache.CachePriority priority) throws Exception
  {
    IpmSystemConfig config = new IpmSystemConfig();
    if (StringHelper.hasContent(config.getViewerCachePath(), true))
    {
      InitialContext ctx = new InitialContext();
      try
      {
        ((ViewerCache) ctx.lookup(VIEWER_CACHE)).addDocumentToCache(documentId,
          (version == null) ? -1 : version, priority, config.getViewerMaxPages());
      }
      finally
      {
        ctx.close();
      }
    }
  }

  public int getDocumentPageCount(String documentId, Long version) throws Exception
  {
    RenderCacheItem item = renderCache.getItem(documentId, version);
    if (item != null && item.getDocPageCount() >= 0)
    {
      return item.getDocPageCount();
    }
    InitialContext ctx = new InitialContext();
    try
    {
      return ((ViewerCache) ctx.lookup(VIEWER_CACHE)).getDocumentPageCount(documentId,
        (version == null) ? -1 : version);
    }
    finally
    {
      ctx.close();
    }
  }
}
