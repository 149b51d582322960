/*
 * Fetches a document's content from its repository for the document service: the stored file as
 * it is, a TIFF rendition of its pages (all, or the ones asked for), or one page rendered in an
 * output format, turned and scaled as the render options say. Page work is plain raster work on
 * the images (OrdImageImpl); annotations are not drawn onto the pages, as that takes the viewer's
 * renderer, which this server does not have.
 */
package oracle.imaging.document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderPage;
import oracle.imaging.RenderResult;
import oracle.imaging.render.OrdImageImpl;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.session.SessionContext;

public class RetrieveDocumentImpl
{
  private final RepositoryManager repository;

  public RetrieveDocumentImpl(RepositoryManager repository)
  {
    this.repository = repository;
  }

  public RenderResult retrieveStoredDocument(Document document) throws ImagingException
  {
    return result(document, document.getName(), mimeType(document), load(document));
  }

  /** TIFF, or with ORIGINALORTIFF the stored file when neither annotations nor pages are asked for. */
  public RenderResult retrieveDocumentRendition(Document document, boolean withAnnotations, boolean preserveColor,
                                                RenderOptions.RenditionOutput outputType, int[] pages) throws ImagingException
  {
    boolean allPages = pages == null || pages.length == 0;
    if (outputType == RenderOptions.RenditionOutput.ORIGINALORTIFF && !withAnnotations && allPages)
      return retrieveStoredDocument(document);
    OrdImageImpl image = open(document);
    try
    {
      List<Integer> others = new ArrayList<Integer>();
      for (int p = 1; p <= image.getPageCount(); p++)
      {
        if (!allPages && !contains(pages, p))
          others.add(p);
      }
      String name = document.getName().replaceAll("\\.[^.]*$", "") + ".tif";
      return result(document, name, "image/tiff", image.deletePages(others));
    }
    finally
    {
      image.dispose();
    }
  }

  public RenderResult retrieveDocumentPage(Document document, RenderOptions options) throws ImagingException
  {
    OrdImageImpl image = open(document);
    try
    {
      int pageCount = image.getPageCount();
      if (options.getPageNumber() < 1 || options.getPageNumber() > pageCount)
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                                   new String[] {"retrievePage", "pageNumber = " + options.getPageNumber()});
      image.rotate(options.getRotation(), true);
      if (options.getScaleFactor() != 100)
        image.scale(options.getScaleFactor(), true);
      File page = new File(image.save(options.getFormat(), options.getPageNumber() - 1));
      String format = options.getFormat() == RenderOptions.OutputFormat.NATIVE ? "tiff" : options.getFormat().name().toLowerCase();
      RenderResult result = result(document, page.getName(), "image/" + format, new FileInputStream(page));
      page.delete();
      result.setDocPageCount(pageCount);
      result.setTotalPageCount(pageCount);
      return result;
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      image.dispose();
    }
  }

  private OrdImageImpl open(Document document) throws ImagingException
  {
    OrdImageImpl image = new OrdImageImpl();
    try
    {
      image.fromStream(load(document));
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    return image;
  }

  /** The stored content of the document's version, once its user may view it. */
  private InputStream load(Document document) throws ImagingException
  {
    if (document.getPermissions() != null && !document.getPermissions().getView())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02030", new String[] {});
    long version = document.getProperties() == null ? -1L : document.getProperties().getVersion();
    InputStream stream = repository.retrieveRawDocument(document.getId(), version);
    if (stream == null)
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[] {document.getId()});
    return stream;
  }

  private static String mimeType(Document document)
  {
    String mime = document.getProperties() == null ? null : document.getProperties().getMimeType();
    return mime == null ? "application/octet-stream" : mime;
  }

  private static boolean contains(int[] pages, int page)
  {
    for (int p : pages)
    {
      if (p == page)
        return true;
    }
    return false;
  }

  private static RenderResult result(Document document, String fileName, String mimeType, InputStream content)
    throws ImagingException
  {
    try
    {
      RenderPage page = new RenderPage();
      page.setPageData(new DataHandler(new ByteArrayDataSource(content, mimeType)));
      content.close();
      RenderResult result = new RenderResult();
      result.setPages(new RenderPage[] {page});
      result.setFilename(fileName);
      result.setOriginalFilename(document.getName());
      result.setMimeType(mimeType);
      result.setDocument(document);
      return result;
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }
}
