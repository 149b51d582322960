/*
 * The pages of one image document (a multi-page TIFF, or any image ImageIO reads) held in memory
 * for page work: pages are appended, inserted, deleted, moved, rotated and scaled, and the result
 * is written back as a multi-page TIFF, or one page as a file of an output format.
 * Page numbers are 1-based except where a method says otherwise.
 */
package oracle.imaging.render;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.imaging.RenderOptions;
import oracle.imaging.RenderingException;
import oracle.imaging.common.Pair;
import oracle.imaging.common.TempFileManager;

public class OrdImageImpl
{
  private List<BufferedImage> pages = new ArrayList<BufferedImage>();

  public void fromFile(String path) throws RenderingException
  {
    pages = readFile(new File(path));
  }

  public void fromStream(InputStream stream) throws RenderingException, IOException
  {
    pages = read(stream);
  }

  public int getPageCount()
  {
    return pages.size();
  }

  public int getPixWidth()
  {
    return pages.get(0).getWidth();
  }

  public int getPixHeight()
  {
    return pages.get(0).getHeight();
  }

  /** Adds the pages of the file after the last page. */
  public InputStream appendPages(File file) throws RenderingException
  {
    pages.addAll(readFile(file));
    return toTiff();
  }

  /** Puts the pages of the file before the page of that number (one past the last appends). */
  public InputStream insertPages(int pageNumber, File file) throws RenderingException
  {
    if (pageNumber < 1 || pageNumber > pages.size() + 1)
      throw new RenderingException(Locale.getDefault(), "TCM-07028", new Object[] {"insertPages", "pageNumber = " + pageNumber});
    pages.addAll(pageNumber - 1, readFile(file));
    return toTiff();
  }

  /** Deletes the pages, each number counted in the document as it was before the call. */
  public InputStream deletePages(List<Integer> pageNumbers) throws RenderingException
  {
    for (int pageNumber : new TreeSet<Integer>(pageNumbers).descendingSet())
    {
      pages.remove(page(pageNumber));
    }
    return toTiff();
  }

  /** Moves each page in turn from its current number to its new one. */
  public InputStream movePages(List<Pair<Integer, Integer>> moves) throws RenderingException
  {
    for (Pair<Integer, Integer> move : moves)
    {
      int to = page(move.getSecond());
      pages.add(to, pages.remove(page(move.getFirst())));
    }
    return toTiff();
  }

  /** Turns every page clockwise by the stop; PAGE leaves them as they are. */
  public void rotate(RenderOptions.RotationStop rotation, boolean keepAspect)
  {
    int quarters = rotation == RenderOptions.RotationStop.NINETY ? 1
      : rotation == RenderOptions.RotationStop.ONE_EIGHTY ? 2 : rotation == RenderOptions.RotationStop.TWO_SEVENTY ? 3 : 0;
    if (quarters == 0)
      return;
    for (int i = 0; i < pages.size(); i++)
    {
      BufferedImage src = pages.get(i);
      int w = quarters == 2 ? src.getWidth() : src.getHeight();
      int h = quarters == 2 ? src.getHeight() : src.getWidth();
      AffineTransform at = new AffineTransform();
      at.translate(w / 2.0, h / 2.0);
      at.quadrantRotate(quarters);
      at.translate(-src.getWidth() / 2.0, -src.getHeight() / 2.0);
      pages.set(i, draw(src, w, h, at));
    }
  }

  /** Scales every page to the percentage of its size. */
  public void scale(int percent, boolean keepAspect)
  {
    for (int i = 0; i < pages.size(); i++)
    {
      BufferedImage src = pages.get(i);
      double f = percent / 100.0;
      pages.set(i, draw(src, Math.max(1, (int) Math.round(src.getWidth() * f)), Math.max(1, (int) Math.round(src.getHeight() * f)),
                        AffineTransform.getScaleInstance(f, f)));
    }
  }

  /** Cuts every page to the rectangle (within the page); an empty rectangle leaves them whole. */
  public void crop(Rectangle area)
  {
    if (area == null || area.isEmpty())
      return;
    for (int i = 0; i < pages.size(); i++)
    {
      BufferedImage src = pages.get(i);
      Rectangle r = area.intersection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
      if (!r.isEmpty())
        pages.set(i, src.getSubimage(r.x, r.y, r.width, r.height));
    }
  }

  /** Writes the pages of the files, in order, as one multi-page TIFF and returns its path. */
  public String recombine(String[] files) throws RenderingException, IOException
  {
    pages = new ArrayList<BufferedImage>();
    for (String file : files)
    {
      pages.addAll(readFile(new File(file)));
    }
    File out = TempFileManager.createTempFile("IPM", ".tif");
    try (InputStream tiff = toTiff())
    {
      java.nio.file.Files.copy(tiff, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return out.getAbsolutePath();
  }

  /** Turns every page into shades of grey. */
  public void toGray()
  {
    for (int i = 0; i < pages.size(); i++)
    {
      BufferedImage src = pages.get(i);
      BufferedImage gray = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g = gray.createGraphics();
      g.drawImage(src, 0, 0, null);
      g.dispose();
      pages.set(i, gray);
    }
  }

  /** Writes the page (0-based) in the format (NATIVE and TIFF as TIFF) and returns the file's path. */
  public String save(RenderOptions.OutputFormat format, int pageIndex) throws RenderingException
  {
    String formatName = format == RenderOptions.OutputFormat.NATIVE ? "tiff" : format.name().toLowerCase(Locale.ENGLISH);
    try
    {
      File out = TempFileManager.createTempFile("IPM", "." + formatName);
      BufferedImage image = pages.get(pageIndex);
      if (format == RenderOptions.OutputFormat.JPEG && image.getColorModel().hasAlpha())
        image = draw(image, image.getWidth(), image.getHeight(), new AffineTransform());
      if (!ImageIO.write(image, formatName, out))
        throw new RenderingException(Locale.getDefault(), "TCM-92501", new Object[] {formatName});
      return out.getAbsolutePath();
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92501", new Object[] {formatName});
    }
  }

  public void dispose()
  {
    pages = new ArrayList<BufferedImage>();
  }

  private int page(int pageNumber) throws RenderingException
  {
    if (pageNumber < 1 || pageNumber > pages.size())
      throw new RenderingException(Locale.getDefault(), "TCM-07028", new Object[] {"modifyPageOrder", "pageNumber = " + pageNumber});
    return pageNumber - 1;
  }

  private static BufferedImage draw(BufferedImage src, int w, int h, AffineTransform at)
  {
    BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = dst.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, w, h);
    g.drawImage(src, at, null);
    g.dispose();
    return dst;
  }

  private static List<BufferedImage> readFile(File file) throws RenderingException
  {
    try
    {
      return read(file);
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92502", new Object[] {file.getName()});
    }
  }

  private static List<BufferedImage> read(Object input) throws RenderingException, IOException
  {
    List<BufferedImage> images = new ArrayList<BufferedImage>();
    try (ImageInputStream iis = ImageIO.createImageInputStream(input))
    {
      Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
      if (readers == null || !readers.hasNext())
        throw new RenderingException(Locale.getDefault(), "TCM-92502", new Object[] {String.valueOf(input)});
      ImageReader reader = readers.next();
      reader.setInput(iis);
      for (int i = 0, n = reader.getNumImages(true); i < n; i++)
      {
        images.add(reader.read(i));
      }
      reader.dispose();
      return images;
    }
  }

  private InputStream toTiff() throws RenderingException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(bytes))
    {
      writer.setOutput(ios);
      writer.prepareWriteSequence(null);
      for (BufferedImage page : pages)
      {
        writer.writeToSequence(new IIOImage(page, null, null), null);
      }
      writer.endWriteSequence();
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92501", new Object[] {"tiff"});
    }
    finally
    {
      writer.dispose();
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }
}
