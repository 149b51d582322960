/*
 * The transform engine of the server: it exports a source document's pages as page images. Image
 * documents (TIFF, PNG, JPEG, GIF, BMP) are read page by page with ImageIO and written in the output
 * format, at most the output's maximum pages; the document filters that translate other formats
 * are not here, and such a document is refused with TCM-92502.
 */
package oracle.imaging.rendering;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.imaging.RenderingException;

public class OPTransformEngine extends TransformEngineBase
{
  public OPTransformEngine(String installLocation)
  {
    super(installLocation);
  }

  @Override
  public void setSourceDocument(String fileName) throws RenderingException
  {
    currentDocumentFile = fileName;
  }

  @Override
  public void setOutputFormat(OutputFormatSpec opt)
  {
    currentOutputOptions = opt;
  }

  @Override
  public void cleanup()
  {
    currentDocumentFile = null;
  }

  /** Writes every page: the first to the path given, whose ".p0." is ".pN." for page N+1 (N hexadecimal). */
  @Override
  public void exportDocument(String destPath) throws RenderingException
  {
    List<BufferedImage> pages = readPages();
    for (int i = 0; i < pages.size(); i++)
    {
      write(pages.get(i), destPath.replace(".p0.", ".p" + Integer.toHexString(i) + "."));
    }
  }

  @Override
  public boolean exportPage(String destPath, int pageNum, long flags) throws RenderingException
  {
    List<BufferedImage> pages = readPages();
    if (pageNum < 1 || pageNum > pages.size())
    {
      return false;
    }
    write(pages.get(pageNum - 1), destPath);
    return true;
  }

  /** Writes the selected pages (the page set with setPage, else all), the first to the path given. */
  @Override
  public void exportSelectedPages(String destPath) throws RenderingException
  {
    List<BufferedImage> pages = readPages();
    int written = 0;
    for (int i = 1; i <= pages.size(); i++)
    {
      if ((selectedPages == null && (pageSelection < 0 || pageSelection == i)) || (selectedPages != null && selectedPages.contains(i)))
      {
        write(pages.get(i - 1), destPath.replace(".p0.", ".p" + Integer.toHexString(written++) + "."));
      }
    }
  }

  @Override
  protected void exportToPageMLFormat(String dest) throws RenderingException
  {
    throw new RenderingException(Locale.getDefault(), "TCM-92502", new Object[] {"PageML"});
  }

  /** Writes the pages as one TIFF file, whose pages the base class counts. */
  @Override
  protected void exportForPageCounting(String dest) throws RenderingException
  {
    List<BufferedImage> pages = readPages();
    javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    try (javax.imageio.stream.ImageOutputStream out = ImageIO.createImageOutputStream(new File(dest)))
    {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      for (BufferedImage page : pages)
      {
        writer.writeToSequence(new javax.imageio.IIOImage(page, null, null), null);
      }
      writer.endWriteSequence();
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e);
    }
    finally
    {
      writer.dispose();
    }
  }

  private List<BufferedImage> readPages() throws RenderingException
  {
    List<BufferedImage> pages = new ArrayList<BufferedImage>();
    try (ImageInputStream in = ImageIO.createImageInputStream(new File(currentDocumentFile)))
    {
      java.util.Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext())
      {
        throw new RenderingException(Locale.getDefault(), "TCM-92502", new Object[] {currentDocumentFile});
      }
      ImageReader reader = readers.next();
      try
      {
        reader.setInput(in);
        int count = reader.getNumImages(true);
        int max = currentOutputOptions == null ? 0 : currentOutputOptions.getMaxPages();
        for (int i = 0; i < count && (max <= 0 || i < max); i++)
        {
          pages.add(reader.read(i));
        }
      }
      finally
      {
        reader.dispose();
      }
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e);
    }
    return pages;
  }

  private void write(BufferedImage page, String destPath) throws RenderingException
  {
    String format = currentOutputOptions == null || currentOutputOptions.getFormat() == null
      ? "png" : currentOutputOptions.getFormat().name().toLowerCase();
    if (format.equals("native"))
    {
      format = "png";
    }
    BufferedImage image = page;
    if (format.equals("jpeg") && page.getColorModel().hasAlpha())
    {
      image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
      image.createGraphics().drawImage(page, 0, 0, java.awt.Color.WHITE, null);
    }
    try
    {
      if (!ImageIO.write(image, format, new File(destPath)))
      {
        throw new RenderingException(Locale.getDefault(), "TCM-92502", new Object[] {format});
      }
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e);
    }
  }
}
