/*
 * Renders a page of a document's version (-1 for its latest) from the viewer cache for a user: the
 * user must be able to read the document; a page not in the cache yet has its document queued to the
 * cache manager and is waited for (at most the conversion timeout). The page image is turned by the
 * rotation, fitted into the bounding rectangle by the fit mode or scaled by the scale factor (which is
 * then set to the scale used), and written in the format asked for (PNG for the native one). No
 * annotations are drawn onto it.
 */
package oracle.imaging.viewer.cache.manager;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;

import oracle.imaging.RenderingException;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;

/**
 * A stateless bean: each call passes in all it needs through its parameters.
 */
@Stateless(name = "ImageManipulation", mappedName = "ejb/oracle.imaging/viewer/ImageManipulation")
public class ImageManipulationBean
{
  /**
   * The injected cache manager, used to queue a document whose pages are not in the cache.
   */
  @EJB
  private ViewerCache viewerCache;

  public InputStream renderImage(Object userToken, String documentId, long version, RenderOptions options)
    throws RenderingException
  {
    CacheRepository repository = RepositoryFactory.loadRepository();
    // Runs for this user and document before any page is read; a RenderingException from it ends
    // the call.
    repository.getAnnotationSecurity(userToken, documentId);
    if (version < 0)
    {
      version = repository.findLatestVersion(documentId);
    }
    CacheStorageInterface storage = StorageAdaptorFactory.loadStorageAdaptor();
    CacheObjectID objectID = new CacheObjectID(documentId, CacheObjectType.DOCUMENT_PAGE, options.getPageNumber(), version);
    // addDocumentToCache sends nothing when the document is already queued or processing. So
    // repeated requests for a page that is still rendering do not pile up messages.
    if (storage.getDocumentState(documentId, version) != CacheObjectStatus.IN_CACHE)
    {
      viewerCache.addDocumentToCache(documentId, version, ViewerCache.CachePriority.CACHE_PRIORITY_MED, 0);
      // The timeout is counted in seconds; for example, a timeout of 30 gives a deadline 30000 ms
      // from now.
      long end = System.currentTimeMillis() + repository.getOITProcessTimeout() * 1000;
      CacheObjectStatus status = storage.getDocumentState(documentId, version);
      // Polls every 100 ms until the document is in the cache, fails, times out, or the deadline
      // passes. On interrupt it sets the flag again and stops waiting.
      while (status != CacheObjectStatus.IN_CACHE && status != CacheObjectStatus.ERROR
        && status != CacheObjectStatus.TIMEOUT && System.currentTimeMillis() < end)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          break;
        }
        status = storage.getDocumentState(documentId, version);
      }
    }
    // Loading runs whatever status the wait ended on. Try-with-resources closes the cached stream
    // before the result is returned.
    try (InputStream in = storage.loadObject(objectID))
    {
      BufferedImage page = ImageIO.read(in);
      // ImageIO.read returns null when no installed reader understands the bytes, and that is
      // reported with the same code as an I/O failure.
      if (page == null)
      {
        throw new RenderingException(Locale.getDefault(), "TCM-92717", new Object[] {documentId});
      }
      // Rotation comes first, so fitting uses the turned size; for example, an 800x1000 page
      // turned 90 degrees is fitted as 1000x800.
      page = scale(rotate(page, options.getRotation()), options);
      String format = options.getFormat() == null || options.getFormat() == RenderOptions.Format.NATIVE
        ? "png" : options.getFormat().name().toLowerCase();
      // Formats other than png and gif are given an opaque RGB copy, with transparent pixels drawn
      // over white.
      if (!format.equals("png") && !format.equals("gif"))
      {
        BufferedImage rgb = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(page, 0, 0, java.awt.Color.WHITE, null);
        page = rgb;
      }
      // The whole encoded image is held in memory and handed back as a byte stream.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(page, format, out);
      return new ByteArrayInputStream(out.toByteArray());
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92717", new Object[] {documentId});
    }
  }

  private static BufferedImage rotate(BufferedImage page, RenderOptions.RotationStop rotation)
  {
    // Maps each rotation stop to clockwise quarter turns; any other value, null included, gives 0
    // and returns the page unchanged.
    int quarters = rotation == RenderOptions.RotationStop.NINETY ? 1 : rotation == RenderOptions.RotationStop.ONE_EIGHTY ? 2
      : rotation == RenderOptions.RotationStop.TWO_SEVENTY ? 3 : 0;
    if (quarters == 0)
    {
      return page;
    }
    // One or three quarter turns swap width and height; for example, 800x1000 becomes 1000x800.
    int w = quarters == 2 ? page.getWidth() : page.getHeight();
    int h = quarters == 2 ? page.getHeight() : page.getWidth();
    BufferedImage turned = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = turned.createGraphics();
    AffineTransform t = new AffineTransform();
    // Read from the last step back: the page centre moves to the origin, turns, and then moves to
    // the centre of the new image, so the turned page fills it exactly.
    t.translate(w / 2.0, h / 2.0);
    t.quadrantRotate(quarters);
    t.translate(-page.getWidth() / 2.0, -page.getHeight() / 2.0);
    g.drawImage(page, t, null);
    g.dispose();
    return turned;
  }

  private static BufferedImage scale(BufferedImage page, RenderOptions options)
  {
    Rectangle bound = options.getBoundRect();
    // The scale factor is a percentage; for example, 150 gives 1.5.
    double scale = options.getScaleFactor() / 100.0;
    // A usable bound overrides the factor unless the mode is FITSCALE. FITWIDTH uses the width
    // ratio, FITHEIGHT the height ratio, and any other mode the smaller ratio. For example, a
    // 1000x800 page in a 500x500 bound gives 0.5 and 0.625; the smaller, 0.5, yields 500x400.
    if (bound != null && bound.width > 0 && bound.height > 0 && options.getFitMode() != RenderOptions.FitMode.FITSCALE)
    {
      double byWidth = bound.width / (double) page.getWidth();
      double byHeight = bound.height / (double) page.getHeight();
      scale = options.getFitMode() == RenderOptions.FitMode.FITWIDTH ? byWidth
        : options.getFitMode() == RenderOptions.FitMode.FITHEIGHT ? byHeight : Math.min(byWidth, byHeight);
    }
    // Writes the scale used back into the options, rounded to a percentage, so 0.5 becomes 50; the
    // caller's options are changed.
    options.setScaleFactor((int) Math.round(scale * 100));
    // A scale of 1, zero or below returns the page unscaled.
    if (scale == 1.0 || scale <= 0)
    {
      return page;
    }
    // Each side is at least 1 pixel, as a very small scale would otherwise round to a zero-size
    // image.
    int w = Math.max(1, (int) Math.round(page.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(page.getHeight() * scale));
    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(page, 0, 0, w, h, null);
    g.dispose();
    return scaled;
  }
}
