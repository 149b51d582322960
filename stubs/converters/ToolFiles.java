/*
 * Stand-ins of the outside programs the refinery's conversions call (stubs/bin runs them): the
 * files they share. A PDF of lines of text or of images goes through OpenPDF; an exchange file of
 * a step (DocConverter.hda) is read and its results file written as the refinery's binders.
 */
package converters;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ToolFiles
{
  /** A PDF of the lines, a paragraph each. */
  public static void writeTextPdf(List<String> lines, File out) throws IOException
  {
    Document doc = new Document(PageSize.LETTER);
    PdfWriter.getInstance(doc, new FileOutputStream(out));
    doc.open();
    doc.add(new Paragraph(" "));
    for (String line : lines)
    {
      doc.add(new Paragraph(line));
    }
    doc.close();
  }

  /** A PDF of the images, a page each, fitted to the page. */
  public static void writeImagePdf(List<BufferedImage> images, File out) throws IOException
  {
    Document doc = new Document(PageSize.LETTER);
    PdfWriter.getInstance(doc, new FileOutputStream(out));
    doc.open();
    for (BufferedImage image : images)
    {
      Image pdfImage = Image.getInstance(image, null);
      pdfImage.scaleToFit(PageSize.LETTER.getWidth() - 72, PageSize.LETTER.getHeight() - 72);
      doc.newPage();
      doc.add(pdfImage);
    }
    doc.close();
  }

  /** The step's exchange file. */
  public static DataBinder readBinder(String path) throws Exception
  {
    return ResourceUtils.readDataBinderFromPath(path);
  }

  /** Writes the step's results file (outputhdaFile of the exchange file): the result's path and format. */
  public static void writeResults(DataBinder exchange, String resultPath, String format, String error)
    throws IOException
  {
    DataBinder results = new DataBinder();
    results.putLocal("ErrorStatusCode", (error == null) ? "1" : "-1");
    results.putLocal("LastErrorDescription", (error == null) ? "" : error);
    results.putLocal("OutExtension", resultPath.substring(resultPath.lastIndexOf('.') + 1));
    results.putLocal("OutFormat", format);
    results.putLocal("ResultFilePath", resultPath);
    try (FileOutputStream out = new FileOutputStream(exchange.getLocal("outputhdaFile")))
    {
      ResourceUtils.writeDataBinderToStream(out, results, 0);
    }
  }

  /**
   * The text of a document, a line a paragraph: of an office document's XML parts (the text of
   * their w:t, a:t, t and text:p elements), else the file's printable lines.
   */
  public static List<String> documentText(File in) throws IOException
  {
    List<String> lines = new java.util.ArrayList<>();
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(in))
    {
      for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        java.util.zip.ZipEntry entry = e.nextElement();
        if (entry.getName().matches("(word/document|ppt/slides/slide\\d+|xl/sharedStrings|content)\\.xml"))
        {
          java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(w:t|a:t|t|text:p)(?:\\s[^>]*)?>([^<]*)</\\1>")
            .matcher(new String(zip.getInputStream(entry).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
          while (m.find())
          {
            lines.add(m.group(2));
          }
        }
      }
    }
    catch (java.util.zip.ZipException notZipped)
    {
      String text = new String(java.nio.file.Files.readAllBytes(in.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
      for (String line : text.split("[\\r\\n]+"))
      {
        line = line.replaceAll("[^\\p{Print}]", "").trim();
        if (!line.isEmpty())
        {
          lines.add(line);
        }
      }
    }
    return lines;
  }

  /** The path with the extension given in place of its own. */
  public static String changeExtension(String path, String ext)
  {
    int dot = path.lastIndexOf('.');
    return ((dot > path.lastIndexOf('/')) ? path.substring(0, dot) : path) + "." + ext;
  }
}
