/*
 * Makes the transformed form of a document version: its cached content translated by the render
 * agent into page images, kept in a file of the cache location with the status the document has
 * now and the number of pages the translation holds.
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.render.RenderAgentFactory;
import oracle.imaging.session.SessionContext;

public class XformedDocCacheLoader
{
  private final String cacheLocation;

  public XformedDocCacheLoader(String cacheLocation)
  {
    this.cacheLocation = cacheLocation;
  }

  public XformedDocCacheEntry loadXFormedDocCache(PageCacheRequest request) throws ImagingException
  {
    Document document = request.getDocument();
    String source = RenderPageCache.getInstance().getDocumentCachePath(document);
    // All pages, colour kept: one transformed document serves every later page request.
    String translated = RenderAgentFactory.getInstance().performTranslation(source, null, true);
    File file = DocumentCacheLoader.cacheFile(cacheLocation, RenderPageCache.constructXformedDocCacheId(document) + ".xformed.tif");
    try
    {
      Files.move(Paths.get(translated), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07024", new String[] {});
    }
    return new XformedDocCacheEntry(document.getProperties().getStatus(), file.getPath(), DocumentCacheLoader.countPages(file));
  }
}
