/*
 * Stand-in of the host server core: the driver of the document export engine. It keeps the
 * engine's options (the table EXPORTID_OIExportOptions, oikey and oidefault, then settings named
 * EXPORTID_oikey), writes them as the engine's resource file (key TAB value a line) in the working
 * directory, and runs the export itself, handing on to served code: px (PDF) through OpenPDF from
 * a PDF, an image or text; ix (image) through ImageIO from an image; xx and xmp (XML) as the
 * document's text in XML. Any other input fails with exit value 1 and the reason on stderr.
 */
package zendatra.refinery.convert;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import javax.imageio.ImageIO;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcProperties;
import zendatra.shared.SharedObjects;

public class ExsimpleDriver
{
  protected ExecutionContext m_cxt;
  protected String m_jobId;
  protected String m_traceSection = "refinery";
  protected String m_workingDir;
  protected String m_exportId;
  protected Properties m_props = new Properties();
  protected IdcProperties m_cleanResourceProps;
  protected IdcStringBuilder m_cfgBuf;
  protected String m_exportResourcePath;
  protected String m_processStdErr = "";

  public void setExportId(String id)
  {
    m_exportId = id;
    m_exportResourcePath = (m_workingDir == null ? zendatra.data.DataBinder.getTemporaryDirectory() : m_workingDir) + m_jobId + "." + id;
  }

  /** The engine's options: the defaults of the export's option table, then its settings. */
  public void loadResource() throws IOException
  {
    m_props = new Properties();
    DataResultSet options = SharedObjects.getTable(m_exportId + "_OIExportOptions");
    // the shared table is read by row, leaving its current row to the conversions that run at once
    for (int i = 0; options != null && i < options.getNumRows(); i++)
    {
      String key = (String) options.getRowValues(i).get(options.getFieldIndex("oikey"));
      String dflt = (String) options.getRowValues(i).get(options.getFieldIndex("oidefault"));
      if (key != null && dflt != null && dflt.length() > 0)
      {
        m_props.put(key, dflt);
      }
    }
    String prefix = m_exportId + "_";
    for (String name : SharedObjects.getEnvironment().stringPropertyNames())
    {
      if (name.startsWith(prefix))
      {
        m_props.put(name.substring(prefix.length()), SharedObjects.getEnvironmentValue(name));
      }
    }
  }

  protected void buildPropsResource() throws IOException
  {
    m_cleanResourceProps = new IdcProperties(m_props, null);
  }

  protected void writeResource() throws IOException
  {
    if (m_cleanResourceProps == null)
    {
      buildPropsResource();
    }
    StringBuilder text = new StringBuilder();
    for (String key : m_cleanResourceProps.stringPropertyNames())
    {
      text.append(key).append('\t').append(m_cleanResourceProps.getProperty(key)).append('\n');
    }
    try (Writer w = FileUtils.openDataWriterEx(new FileOutputStream(m_exportResourcePath), "UTF8", 1))
    {
      w.write(text.toString());
    }
  }

  /** An image export of the page: output id from the extension, size limits in pixels ("0" for none). */
  public void writeIXResourceForConversion(String height, String width, String page, String extension) throws IOException
  {
    setExportId("ix");
    loadResource();
    String[][] values = {{"outputid", "FI_" + extension.toUpperCase()}, {"graphicheightlimit", height},
      {"graphicwidthlimit", width}, {"exportstartpage", page}};
    for (String[] v : values)
    {
      if (v[1] != null)
      {
        m_props.put(v[0], v[1]);
      }
    }
    buildPropsResource();
    writeResource();
  }

  public String getProcessStdErr()
  {
    return m_processStdErr;
  }

  /** Exports the source to the target as the resource says; 0 on success. */
  public int executeEngine(String srcFile, String targetFile, String msg, long min, long max, long factor)
    throws ServiceException
  {
    m_processStdErr = "";
    try
    {
      Properties props = new Properties();
      if (m_exportResourcePath != null && new File(m_exportResourcePath).exists())
      {
        for (String line : Files.readAllLines(new File(m_exportResourcePath).toPath(), StandardCharsets.UTF_8))
        {
          int tab = line.indexOf('\t');
          if (tab > 0)
          {
            props.put(line.substring(0, tab), line.substring(tab + 1));
          }
        }
      }
      Report.trace(m_traceSection, "export " + m_exportId + " of " + srcFile + " to " + targetFile, null);
      String ext = FileUtils.getExtension(srcFile).toLowerCase();
      BufferedImage image = ImageIO.read(new File(srcFile));
      if ("ix".equals(m_exportId))
      {
        if (image == null)
        {
          return fail("not an image: " + srcFile);
        }
        String format = FileUtils.getExtension(targetFile).toLowerCase();
        // each image of the file (a multi-page TIFF's pages) is a page: the first the target, the next
        // ones beside it as NAME0001.EXT, NAME0002.EXT, ... (the page's number less one, in hex)
        try (javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(new File(srcFile)))
        {
          javax.imageio.ImageReader reader = ImageIO.getImageReaders(in).next();
          reader.setInput(in);
          int width = (int) zendatra.common.NumberUtils.parseLong(props.getProperty("graphicwidthlimit"), 0);
          int height = (int) zendatra.common.NumberUtils.parseLong(props.getProperty("graphicheightlimit"), 0);
          for (int i = 0, pages = reader.getNumImages(true); i < pages; i++)
          {
            image = scale(reader.read(i), width, height);
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(image, 0, 0, null);
            String page = (i == 0) ? targetFile
              : targetFile.substring(0, targetFile.length() - format.length() - 1) + String.format("%04x.", i) + format;
            if (!ImageIO.write(rgb, format.equals("jpg") ? "jpeg" : format, new File(page)))
            {
              return fail("no image writer for " + format);
            }
          }
        }
        return 0;
      }
      if ("px".equals(m_exportId))
      {
        if (ext.equals("pdf"))
        {
          FileUtils.copyFile(srcFile, targetFile);
          return 0;
        }
        String text = (image == null) ? readText(srcFile) : null;
        if (image == null && text == null)
        {
          return fail("cannot export " + ext + " to PDF: " + srcFile);
        }
        Document doc = new Document();
        try (FileOutputStream out = new FileOutputStream(targetFile))
        {
          PdfWriter.getInstance(doc, out);
          doc.open();
          if (image != null)
          {
            Image img = Image.getInstance(srcFile);
            img.scaleToFit(doc.getPageSize().getWidth() - 72, doc.getPageSize().getHeight() - 72);
            doc.add(img);
          }
          else
          {
            doc.add(new Paragraph(text));
          }
          doc.close();
        }
        return 0;
      }
      String text = readText(srcFile);
      if (text == null)
      {
        return fail("cannot export " + ext + " to XML: " + srcFile);
      }
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document outputid=\"" + props.getProperty("outputid", "")
        + "\"><text>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</text></document>\n";
      Files.write(new File(targetFile).toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return 0;
    }
    catch (Exception e)
    {
      return fail(e.toString());
    }
  }

  protected int fail(String reason)
  {
    m_processStdErr = reason;
    Report.trace(m_traceSection, "export failed: " + reason, null);
    return 1;
  }

  /** The file's text when it reads as UTF-8 text (no control characters but line ends and tabs); else null. */
  static String readText(String path) throws IOException
  {
    String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    return text.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFD) ? null : text;
  }

  static BufferedImage scale(BufferedImage image, int maxWidth, int maxHeight)
  {
    double f = 1;
    if (maxWidth > 0)
    {
      f = Math.min(f, (double) maxWidth / image.getWidth());
    }
    if (maxHeight > 0)
    {
      f = Math.min(f, (double) maxHeight / image.getHeight());
    }
    if (f >= 1)
    {
      return image;
    }
    int w = Math.max(1, (int) (image.getWidth() * f));
    int h = Math.max(1, (int) (image.getHeight() * f));
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    out.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
    return out;
  }

  /** The engine's output of its last launch as a process. */
  protected String m_exportStdErr = "";
  protected String m_exportStdOut = "";

  public ExsimpleHelper getHelper()
  {
    return new ExsimpleHelper();
  }

  public String getProcessStdOut()
  {
    return m_exportStdOut;
  }

  /**
   * The engine as a process: SOURCE TARGET CONFIG [-p]. The configuration's outputid names the
   * export (FI_PDF a PDF, another FI_ an image, else XML); a failure prints "export failed: REASON"
   * on stderr and exits 1.
   */
  public static void main(String[] args) throws Exception
  {
    ExsimpleDriver driver = new ExsimpleDriver();
    driver.m_exportResourcePath = args[2];
    String outputId = "";
    for (String line : Files.readAllLines(new File(args[2]).toPath(), StandardCharsets.UTF_8))
    {
      if (line.startsWith("outputid\t"))
      {
        outputId = line.substring(9).trim();
      }
      if (args.length > 3 && args[3].equals("-p"))
      {
        System.out.println(line);
      }
    }
    driver.m_exportId = outputId.equals("FI_PDF") ? "px" : outputId.startsWith("FI_") ? "ix" : "xx";
    int rc = driver.executeEngine(args[0], args[1], null, 0, 0, 0);
    if (rc != 0)
    {
      System.err.println("export failed: " + driver.m_processStdErr);
    }
    System.exit(rc);
  }

  public ExsimpleDriver()
  {
  }

  public ExsimpleDriver(ExecutionContext cxt)
  {
    m_cxt = cxt;
  }

  /** Sets up the job: its working directory, <temporary directory>/<jobId>/. */
  public void init(String jobId) throws ServiceException
  {
    m_jobId = jobId;
    m_workingDir = FileUtils.directorySlashes(zendatra.data.DataBinder.getTemporaryDirectory() + jobId);
    FileUtils.checkOrCreateDirectory(m_workingDir, 3);
  }

  /** Runs the export with a time limit in seconds. */
  public int executeEngine(String srcFile, String targetFile, long timeout) throws ServiceException
  {
    return executeEngine(srcFile, targetFile, null, timeout, timeout, 1);
  }
}
