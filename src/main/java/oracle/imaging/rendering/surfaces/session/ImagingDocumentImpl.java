/*
 * The document of a viewer's session (IMAGINGDOCIMPL of the viewer's launch arguments): its file
 * read from its document provider (a stream from the imaging servlets, their export's zip file
 * holding it, or a local file) as page images with ImageIO, the page STARTPAGE (else the first)
 * current; its annotations read from the provider as a serialized annotation set into the
 * surface's annotations, and saved back the same way. Failures are recorded, not thrown
 * (isExceptionCaught).
 */
package oracle.imaging.rendering.surfaces.session;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;

public class ImagingDocumentImpl implements ImagingDocument
{
  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  private GraphicsSession session;
  private String providerCode;
  private String documentId;
  private DocumentProvider provider;
  private List<Image> pages;
  /**
   * One-based and not checked against the page count; getCurrentPage gives null when it lies past
   * the last page.
   */
  private int currentPage = 1;
  /**
   * The annotations of every page in one list, each tagged with its page number;
   * loadDocumentAnnotations replaces the list.
   */
  private List<Annotation> annotations = new ArrayList<Annotation>();
  /**
   * Set by countPages and loadDocumentAnnotations on failure and never cleared.
   */
  private boolean exceptionCaught;

  public void initializeDocument(GraphicsSession session, String providerCode, String documentId)
  {
    this.session = session;
    this.providerCode = providerCode;
    this.documentId = documentId;
    // The session must be a BaseGraphicsSession or this cast throws; a null provider makes isValid
    // false.
    provider = ((BaseGraphicsSession) session).getProviderImplementor(providerCode, documentId);
  }

  public ImagingDocument clone(GraphicsSession session)
  {
    // The clone starts with no pages, page 1 and no annotations, which it reads again through its
    // own session.
    ImagingDocumentImpl clone = new ImagingDocumentImpl();
    clone.initializeDocument(session, providerCode, documentId);
    return clone;
  }

  public boolean isValid()
  {
    return provider != null;
  }

  public boolean isExceptionCaught()
  {
    return exceptionCaught;
  }

  public String getProviderCode()
  {
    return providerCode;
  }

  public String getDocumentId()
  {
    return documentId;
  }

  public String getUserName()
  {
    return session.getParameter("USERNAME");
  }

  public Class<?> getActiveDocumentProviderType()
  {
    return provider.getClass();
  }

  public DocumentProvider getActiveDocumentProvider()
  {
    return provider;
  }

  /** The pages of the document's file, read once. */
  private List<Image> pages() throws Exception
  {
    // The list is kept only after a full read, so a failed read leaves it null and a later call
    // tries again.
    if (pages == null)
    {
      Object file;
      if (provider instanceof DocumentProviderStream)
      {
        file = ((DocumentProviderStream) provider).getDocument();
        if (".zip".equalsIgnoreCase(((DocumentProviderStream) provider).getExtension()))
        {
          // an export: the document's file, beside its information (NAME.dat)
          ZipInputStream zip = new ZipInputStream((InputStream) file);
          // The loop skips leading entries named .dat and stops on the first other one, leaving
          // the zip stream at that entry's data, which is then read as the image file; if every
          // entry is .dat, no reader is found and the read fails.
          for (ZipEntry entry = zip.getNextEntry(); entry != null && entry.getName().endsWith(".dat"); entry = zip.getNextEntry())
          {
          }
          file = zip;
        }
      }
      else
      {
        // A provider that is neither a stream nor a file provider fails this cast, which callers
        // record as a failure.
        file = new File(((DocumentProviderFile) provider).getDocument());
      }
      List<Image> read = new ArrayList<Image>();
      // ImageIO takes either a File or an InputStream as the source, which is why file is held as
      // an Object.
      try (ImageInputStream in = ImageIO.createImageInputStream(file))
      {
        // The first reader that recognises the format; none found throws NoSuchElementException.
        ImageReader reader = ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        // Passing true makes the reader search the whole input for the count, so every page of a
        // multi-page file is read.
        for (int i = 0; i < reader.getNumImages(true); i++)
        {
          read.add(reader.read(i));
        }
      }
      finally
      {
        // Closing the zip stream also closes the provider's stream it wraps.
        if (file instanceof InputStream)
        {
          ((InputStream) file).close();
        }
      }
      pages = read;
    }
    return pages;
  }

  public int countPages()
  {
    try
    {
      return pages().size();
    }
    catch (Exception e)
    {
      // A failed read is logged at FINE and counts as zero pages.
      logger.log(Level.FINE, "The document's pages could not be read", e);
      exceptionCaught = true;
      return 0;
    }
  }

  public void initializeCurrentPage()
  {
    String startPage = session.getParameter("STARTPAGE");
    // STARTPAGE unset or empty means page 1; a value that is not a number throws
    // NumberFormatException, which is not caught here.
    gotoPage(startPage == null || startPage.isEmpty() ? 1 : Integer.parseInt(startPage));
    // Loads the pages so that getCurrentPage, which reads only the cached list, finds them; the
    // count itself is not used.
    countPages();
  }

  public Page getCurrentPage()
  {
    // Null before the pages are loaded, or when STARTPAGE 5 is asked of a 3-page document.
    if (pages == null || currentPage > pages.size())
    {
      return null;
    }
    // The page reads currentPage and the annotation list on each call, so after gotoPage the same
    // object answers for the new page.
    return new Page()
    {
      public Image getImage()
      {
        return pages.get(currentPage - 1);
      }

      public List<Annotation> getAnnotations()
      {
        List<Annotation> onPage = new ArrayList<Annotation>();
        for (Annotation annotation : annotations)
        {
          if (annotation.getAssignedPageNumber() == currentPage)
          {
            onPage.add(annotation);
          }
        }
        return onPage;
      }

      public List<Annotation> setAnnotations(List<Annotation> newAnnotations)
      {
        // This page's old annotations are removed first, then each new one is tagged with this
        // page and added, so the others keep theirs.
        annotations.removeAll(getAnnotations());
        for (Annotation annotation : newAnnotations)
        {
          annotation.setAssignedPageNumber(currentPage);
          annotations.add(annotation);
        }
        return newAnnotations;
      }
    };
  }

  public void gotoPage(int pageNumber)
  {
    currentPage = pageNumber;
  }

  public void gotoAnnotation(String annotationId)
  {
    // With no match the current page stays; if ids repeat, the last match decides.
    for (Annotation annotation : annotations)
    {
      if (annotation.getId().equals(annotationId))
      {
        gotoPage(annotation.getAssignedPageNumber());
      }
    }
  }

  public void loadDocumentAnnotations()
  {
    // A new list before reading, so a failure leaves no annotations rather than old ones.
    annotations = new ArrayList<Annotation>();
    try
    {
      // A null resource is allowed here and is simply not closed.
      try (InputStream stored = provider.getAnnotations())
      {
        if (stored != null)
        {
          annotations.addAll(AnnotationBase.generateAnnotationsFromManager(session,
            new AnnotSerializer().deserializeBinaryAnnotationStream(stored)));
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.FINE, "The document's annotations could not be read", e);
      exceptionCaught = true;
    }
  }

  public boolean hasAnnotations()
  {
    return !annotations.isEmpty();
  }

  public boolean containsAnnotation(String annotationId)
  {
    for (Annotation annotation : annotations)
    {
      if (annotation.getId().equals(annotationId))
      {
        return true;
      }
    }
    return false;
  }

  /** Saves the annotations, serialized as the provider reads them; false if that fails. */
  public boolean saveAnnotations()
  {
    AnnotationSet set = new AnnotationSet();
    try
    {
      for (Annotation annotation : annotations)
      {
        set.addAnnotation(((AnnotationBase) annotation).getDataClass());
      }
      // Serialized in memory first so the byte length the provider asks for is known.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new AnnotSerializer().serializeBinaryAnnotations(set, out);
      provider.saveAnnotations(new java.io.ByteArrayInputStream(out.toByteArray()), out.size());
      return true;
    }
    catch (Exception e)
    {
      // The failure is shown only by the return value; exceptionCaught stays as it was.
      logger.log(Level.FINE, "The document's annotations could not be saved", e);
      return false;
    }
  }

  public void removeAnnotations()
  {
    // Clears only the list in memory; stored annotations change only through saveAnnotations.
    annotations.clear();
  }
}
