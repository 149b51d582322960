/*
 * Drives the viewer cache from document creation to cleanup over a content-server repository built
 * in a temporary directory. The test stores an application definition and deploys the cache's
 * timer bean and then the cache manager. It sets the cache path and precache, and only then
 * deploys the fill-queue message bean, so documents created after that reach the cache through the
 * queue. It polls the cache manager, looked up by JNDI, until each document is rendered or fails,
 * checks the pages and a written PNG, and then fires the timer with zero cache days to see the
 * cache emptied. The repository field links the test to the @AfterEach stop.
 */
package oracle.imaging.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.naming.InitialContext;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.Document;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.viewer.cache.CacheManagerTimerBean;
import oracle.imaging.viewer.cache.FillCacheMDBBean;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.manager.CacheManagerBean;
import oracle.imaging.viewer.cache.manager.ViewerCache;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer cache as the application server deploys it, over a document kept in a content server. */
class ViewerCacheTest
{
  @TempDir
  File dir;
  private ContentServerRepository repository;

  @AfterEach
  void stop()
  {
    repository.stop();
  }

  @Test
  void aNewDocumentIsRenderedIntoTheCacheAndCleanedOutWhenItExpires() throws Exception
  {
    // The repository keeps its files under dir/host, so each run starts empty.
    repository = new ContentServerRepository(new File(dir, "host"));
    Application invoices = repository.application("IpmSecurityGroupAppDocuments", "Public", "REPOSITORY_APP_ID", "1");
    // storeDefinition returns the stored name and id; copying the id back makes
    // invoices.toNameId() name the stored application in every createDocument call below.
    invoices.setId(new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null).getId());

    weblogic.Server.TimerService timers = weblogic.Server.deploy(new CacheManagerTimerBean());
    // The deployed timer bean's first timer must be due in about a minute, within a tolerance of
    // 1000 ms.
    assertEquals(60000, timers.getTimers().iterator().next().getTimeRemaining(), 1000);
    weblogic.Server.deploy(new CacheManagerBean());
    File cache = new File(dir, "cache");
    // The cache path and precache are set before any document is created, so the creations below
    // see them.
    new IpmSystemConfig().setViewerCachePath(cache.getPath());
    new IpmSystemConfig().setViewerCacheEnablePrecache(true);
    // Created before the fill queue is deployed, a document can't be queued then; it is queued once the queue is there.
    String early = new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(
      new ByteArrayInputStream(ContentServerRepository.tiff(1)), "early.tif", invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
    weblogic.Server.deployMessageBean(new FillCacheMDBBean());

    // A new document is queued to the cache (at low priority) as the document service creates it.
    String id = new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(
      new ByteArrayInputStream(ContentServerRepository.tiff(3)), "scan.tif", invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
    ViewerCache viewerCache = (ViewerCache) new InitialContext().lookup(
      "ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
    // Asks the cache for the early document's version 1 at low priority, because it was created
    // before the fill bean was deployed.
    viewerCache.addDocumentToCache(early, 1, ViewerCache.CachePriority.CACHE_PRIORITY_LOW, 0);
    // Polls every 100 ms for at most 200 rounds, about 20 seconds, and also stops on ERROR so a
    // failed render reaches the assertion at once instead of waiting out the loop.
    for (int i = 0; i < 200 && viewerCache.getDocumentStatus(id, 1) != CacheObjectStatus.IN_CACHE
      && viewerCache.getDocumentStatus(id, 1) != CacheObjectStatus.ERROR; i++)
    {
      Thread.sleep(100);
    }
    assertEquals(CacheObjectStatus.IN_CACHE, viewerCache.getDocumentStatus(id, 1));
    for (int i = 0; i < 200 && viewerCache.getDocumentStatus(early, 1) != CacheObjectStatus.IN_CACHE; i++)
    {
      Thread.sleep(100);
    }
    assertEquals(CacheObjectStatus.IN_CACHE, viewerCache.getDocumentStatus(early, 1));
    assertEquals(3, viewerCache.getDocumentPageCount(id, 1));
    // The page descriptions go through a TreeSet, so the order in which getDocumentPageInfo
    // returns them does not matter; the three pages are 40, 41 and 42 pixels wide.
    assertEquals("[page 1 40x30 at 96x96 dpi, page 2 41x30 at 96x96 dpi, page 3 42x30 at 96x96 dpi]",
      new java.util.TreeSet<String>(viewerCache.getDocumentPageInfo(id, 1L).stream().map(String::valueOf)
        .collect(java.util.stream.Collectors.toList())).toString());
    // Rendered pages are written as cache/<id>/<version>/<id>.p<n>.png, and this image is read
    // back to check its width.
    assertEquals(42, ImageIO.read(new File(cache, id + "/1/" + id + ".p2.png")).getWidth());

    // Kept for the cache days; with none, the timer's cleanup removes it.
    timers.fire();
    // With the default cache days, firing the timer leaves version 1's directory in place.
    assertTrue(new File(cache, id + "/1").isDirectory());
    new IpmSystemConfig().setViewerCacheDays(0);
    // The 5 ms pause lets time pass after the entry was cached, before the cleanup runs with zero
    // days.
    Thread.sleep(5);
    // A newly deployed timer bean is fired to run the cleanup.
    weblogic.Server.deploy(new CacheManagerTimerBean()).fire();
    assertEquals(CacheObjectStatus.NOT_CACHED, viewerCache.getDocumentStatus(id, 1));
    // Once a document is not cached, its page count reads -1.
    assertEquals(-1, viewerCache.getDocumentPageCount(id, 1));

    // A document the transform engine can't translate ends in error, without pages.
    String text = new ServicesFactoryManager().getServicesFactory().getDocumentService().createDocument(
      new ByteArrayInputStream("a note".getBytes()), "note.txt", invoices.toNameId(), new ArrayList<Document.FieldValue>(), false);
    // Only ERROR ends this wait, since a text file is expected never to reach IN_CACHE.
    for (int i = 0; i < 200 && viewerCache.getDocumentStatus(text, 1) != CacheObjectStatus.ERROR; i++)
    {
      Thread.sleep(100);
    }
    assertEquals(CacheObjectStatus.ERROR, viewerCache.getDocumentStatus(text, 1));
    assertEquals(-1, viewerCache.getDocumentPageCount(text, 1));
  }
}
