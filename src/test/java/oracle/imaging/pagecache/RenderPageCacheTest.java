/*
 * Stores a two-page TIFF in a content server on loopback and reads it through RenderPageCache,
 * reached through getInstance, with the cache location pointed at a temporary directory. setUp
 * also builds the Document the cache is asked about, with version 1, a status and full
 * permissions. The tests show that the cache keeps serving a loaded document when the repository
 * is down. They also show that a changed status makes the cache load the document again, which
 * fails once the repository is gone.
 */
package oracle.imaging.pagecache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.CreateDocumentData;
import oracle.imaging.repository.RepositoryManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page cache of a document kept in a content server (the host's listener on loopback). */
class RenderPageCacheTest
{
  /**
   * A new temporary directory for each test, holding both the content server's host directory and
   * the cache.
   */
  @TempDir
  File dir;
  private ContentServerRepository repository;
  private Document document;

  @BeforeEach
  void start() throws Exception
  {
    repository = new ContentServerRepository(new File(dir, "host"));
    // The application's REPOSITORY_APP_ID is 1, and storing its definition gives it the id that
    // documents are created under.
    Application invoices = repository.application("IpmSecurityGroupAppDocuments", "Public", "REPOSITORY_APP_ID", "1");
    invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());

    File cache = new File(dir, "cache");
    cache.mkdirs();
    new IpmSystemConfig().setCacheLocation(cache.getPath());
    // The cache is dropped here and in stop, so each test starts with an empty cache on its own
    // directory.
    RenderPageCache.dropRenderCache();

    // ContentServerRepository.tiff(2) supplies the two-page TIFF that the tests count.
    String id = RepositoryManagerFactory.getInstance(invoices.getContextData()).createDocument(
      new ByteArrayInputStream(ContentServerRepository.tiff(2)), new CreateDocumentData("scan.tif", null, invoices, -1, -1, 0, null),
      invoices.getContextData());
    // The document as the document service reads it: id, version, status, type and the user's rights.
    document = new Document();
    document.setId(id);
    document.setName("scan.tif");
    document.setProperties(new Document.Properties());
    document.getProperties().setVersion(1);
    document.getProperties().setStatus("Released");
    document.getProperties().setMimeType("image/tiff");
    document.setPermissions(new Document.Permissions(true));
  }

  @AfterEach
  void stop()
  {
    repository.stop();
    RenderPageCache.dropRenderCache();
  }

  @Test
  void pagesOfAStoredTiffComeThroughTheCacheAndAreServedFromItOnceLoaded() throws Exception
  {
    RenderPageCache cache = RenderPageCache.getInstance();
    assertEquals(2, cache.getDocumentPageCount(document));
    File source = new File(cache.getDocumentCachePath(document));
    // The cached source file sits directly in the configured cache directory.
    assertEquals(new File(dir, "cache"), source.getParentFile());
    File pages = new File(cache.getTransformedSourcePath(document));
    assertEquals(2, DocumentCacheLoader.countPages(pages));
    // The transformed pages file holds both pages, and the first is 40 pixels wide.
    assertEquals(40, ImageIO.read(pages).getWidth());

    // Without the repository the cached document still answers.
    repository.server.stop(0);
    assertEquals(2, cache.getDocumentPageCount(document));
    assertEquals(pages.getPath(), cache.getTransformedSourcePath(document));
    assertTrue(cache.documentExists(document));
  }

  @Test
  void aDocumentWhoseStatusChangedIsLoadedAgain() throws Exception
  {
    RenderPageCache cache = RenderPageCache.getInstance();
    File source = new File(cache.getDocumentCachePath(document));
    // The cached file is deleted, yet with the document unchanged the cache still returns the same
    // path and does not load it again.
    source.delete();
    assertEquals(source.getPath(), cache.getDocumentCachePath(document));
    assertFalse(source.exists());

    // Changing the status makes the document count as not cached, so the next path request loads
    // it again into the same file.
    document.getProperties().setStatus(document.getProperties().getStatus() + "-changed");
    assertFalse(cache.documentExists(document));
    assertEquals(source.getPath(), cache.getDocumentCachePath(document));
    assertTrue(source.isFile());

    repository.server.stop(0);
    document.getProperties().setStatus(document.getProperties().getStatus() + "-again");
    // With the content server stopped, a second status change forces a reload that cannot reach
    // the repository and fails.
    assertThrows(ImagingException.class, () -> cache.getDocumentCachePath(document));
  }
}
