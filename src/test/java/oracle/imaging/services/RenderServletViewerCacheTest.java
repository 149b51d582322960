/*
 * Runs the render servlet with the viewer cache switched on and checks that pages come back
 * through it. It deploys each bean listed in VIEWER_CACHE, points the system config at a cache
 * folder under the temp directory, enables precaching and deploys the cache-filling message bean.
 * Only then does it scan a three-page document and start the web server. It polls the page-count
 * endpoint until the document reports IN_CACHE, then reads the page dimensions and two rendered
 * pages through the two cache render paths.
 */
package oracle.imaging.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

import oracle.imaging.Application;
import oracle.imaging.ContentServerRepository;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.viewer.cache.FillCacheMDBBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The render servlet's viewer cache paths, on the application server with the viewer cache deployed. */
class RenderServletViewerCacheTest
{
  @TempDir
  File dir;

  /**
   * The connection is only built here. It sends its request lazily, on the first header or
   * response read, so each call costs one request at that point, with Basic authorization for the
   * server user.
   */
  private static HttpURLConnection call(org.eclipse.jetty.server.Server server, String path) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + path).openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
    return c;
  }

  @Test
  void pagesAreServedFromTheViewerCache() throws Exception
  {
    ContentServerRepository repository = new ContentServerRepository(new File(dir, "host"));
    Application invoices = ImagingServletsTest.invoices(repository);
    for (String bean : weblogic.Server.VIEWER_CACHE)
    {
      weblogic.Server.deploy(Class.forName(bean).getDeclaredConstructor().newInstance());
    }
    File cache = new File(dir, "cache");
    new IpmSystemConfig().setViewerCachePath(cache.getPath());
    new IpmSystemConfig().setViewerCacheEnablePrecache(true);
    weblogic.Server.deployMessageBean(new FillCacheMDBBean());
    String id = ImagingServletsTest.scan(invoices);
    org.eclipse.jetty.server.Server server = ImagingServletsTest.serve();
    try
    {
      HttpURLConnection c = call(server, "/renderimage/isViewerCache");
      assertEquals("true", c.getHeaderField("IsViewerCacheEnabled"));
      String status = "";
      // Polls at most 200 times, 100 ms apart, which is about 20 seconds for precaching. The
      // header reads like "PageCount=3;DocumentStatus=..." and the loop stops once it ends in
      // IN_CACHE. If it never does, the assertion below fails and shows the last status seen.
      for (int i = 0; i < 200 && !status.endsWith("IN_CACHE"); i++)
      {
        Thread.sleep(100);
        status = call(server, "/renderimage/pageCount?documentId=" + id).getHeaderField("Content-Disposition");
      }
      System.out.println("pageCount: " + status);
      assertEquals("PageCount=3;DocumentStatus=IN_CACHE", status);
      c = call(server, "/renderimage/docDimensions?documentId=" + id);
      assertEquals(200, c.getResponseCode());
      // The body is a Java serialization stream, and three objects are read, one per page of the
      // reported count of 3.
      ObjectInputStream pages = new ObjectInputStream(c.getInputStream());
      System.out.println("docDimensions: " + pages.readObject() + ", " + pages.readObject() + ", " + pages.readObject());
      // a page through the cache: the render path when the cache is on, and its page path ps5
      c = call(server, "/renderimage?documentId=" + id + "&page=2&format=png");
      assertEquals(200, c.getResponseCode());
      assertEquals("3", c.getHeaderField("ORACLE.IMAGING.PAGECOUNT"));
      // The image widths tell the pages apart: page 2 is 41 pixels wide and page 3 is 42.
      assertEquals(41, ImageIO.read(c.getInputStream()).getWidth());
      c = call(server, "/renderimage/ps5?documentId=" + id + "&page=3&format=png");
      assertEquals(200, c.getResponseCode());
      assertEquals(42, ImageIO.read(c.getInputStream()).getWidth());
    }
    finally
    {
      server.stop();
      repository.stop();
    }
  }
}
