/*
 * Fetches a document's content for the document service: the stored file as it is from its
 * repository, or through the render chain (the document cached and translated into page images by
 * the render agent, then turned, cut, scaled and converted) a TIFF rendition of its pages (all, or
 * the ones asked for) or one page in an output format. No link of the chain draws annotations onto
 * the pages, as that takes the viewer's renderer, which this server does not have.
 */
package oracle.imaging.document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderPage;
import oracle.imaging.RenderResult;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.render.AbstractChain;
import oracle.imaging.render.RenderPayload;
import oracle.imaging.render.RenderTransformLink;
import oracle.imaging.render.RenderTranslateLink;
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
    if (outputType == RenderOptions.RenditionOutput.ORIGINALORTIFF && !withAnnotations && (pages == null || pages.length == 0))
      return retrieveStoredDocument(document);
    RenderPayload payload = new RenderPayload(document);
    payload.setRequestedPages(pages);
    payload.setRequestPreserveColor(preserveColor);
    payload = render(payload);
    String name = document.getName().replaceAll("\\.[^.]*$", "") + ".tif";
    return result(document, name, "image/tiff", open(payload));
  }

  public RenderResult retrieveDocumentPage(Document document, RenderOptions options) throws ImagingException
  {
    RenderPayload payload = render(new RenderPayload(document, options));
    File page = ((FileDataSource) payload.getResultSources()[0]).getFile();
    RenderResult result = result(document, page.getName(), payload.getOutputMimeType(), open(payload));
    result.setDocPageCount(payload.getDocumentPageCount());
    result.setTotalPageCount(payload.getDocumentPageCount());
    return result;
  }

  /** Runs the render chain: the document translated into page images, then the page work on them. */
  private RenderPayload render(RenderPayload payload) throws ImagingException
  {
    Document document = payload.getDocumentObject();
    if (document.getPermissions() != null && !document.getPermissions().getView())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02030", new String[] {});
    IpmLogger logger = IpmLogger.getServiceLogger(this);
    AbstractChain chain = new RenderTransformLink(logger);
    chain.setLink(new RenderTranslateLink(logger));
    return chain.processAndPassItOn(payload);
  }

  private static InputStream open(RenderPayload payload) throws ImagingException
  {
    try
    {
      return payload.getResultSources()[0].getInputStream();
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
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

  private static RenderResult result(Document document, String fileName, String mimeType, InputStream content)
    throws ImagingException
  {
    try
    {
      RenderPage page = new RenderPage();
      try
      {
        page.setPageData(new DataHandler(new ByteArrayDataSource(content, mimeType)));
      }
      finally
      {
        content.close();
      }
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
