/*
 * Loads a document version's content from its repository into a file of the cache location and
 * makes its cache entry: the status the document has now, the page count of paged image content
 * (0 for other content, which the transformed document then counts) and whether the document is
 * sealed (a sealed-media type).
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

public class DocumentCacheLoader
{
  private static final String SEALED_MIME_PREFIX = "application/vnd.sealed";

  private final String cacheLocation;

  public DocumentCacheLoader(String cacheLocation)
  {
    this.cacheLocation = cacheLocation;
  }

  public DocumentCacheEntry loadDocument(Document document) throws ImagingException
  {
    Document.Properties properties = document.getProperties();
    File file = cacheFile(cacheLocation, RenderPageCache.constructDocumentCacheId(document) + extensionOf(document.getName()));
    InputStream content = RepositoryManagerFactory.getInstance(document.getId())
      .retrieveRawDocument(document.getId(), properties.getVersion());
    try
    {
      Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07024", new String[] {});
    }
    finally
    {
      try { content.close(); } catch (IOException e) { /* read already done */ }
    }
    String mimeType = properties.getMimeType();
    boolean sealed = mimeType != null && mimeType.toLowerCase().startsWith(SEALED_MIME_PREFIX);
    return new DocumentCacheEntry(properties.getStatus(), file.getPath(), countPages(file), sealed);
  }

  /** A file of the cache location (the temp folder when none is configured) named from a cache id. */
  static File cacheFile(String cacheLocation, String name)
  {
    File dir = cacheLocation == null || cacheLocation.trim().isEmpty()
      ? new File(System.getProperty("java.io.tmpdir")) : new File(cacheLocation);
    dir.mkdirs();
    return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
  }

  /** The number of images in a file an image reader takes (a TIFF's pages); 0 for other content. */
  static int countPages(File file)
  {
    try (ImageInputStream in = ImageIO.createImageInputStream(file))
    {
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext())
      {
        return 0;
      }
      ImageReader reader = readers.next();
      try
      {
        reader.setInput(in);
        return reader.getNumImages(true);
      }
      finally
      {
        reader.dispose();
      }
    }
    catch (IOException e)
    {
      return 0;
    }
  }

  private static String extensionOf(String name)
  {
    int dot = name == null ? -1 : name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot);
  }
}
