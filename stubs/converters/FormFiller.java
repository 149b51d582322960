/*
 * Stand-in of the forms program of the refinery's SubmitForm step (stubs/bin/formfiller EXCHANGE):
 * it reads the forms data file (InPath of the step's exchange file) and writes a PDF beside the web
 * file (OutPath): the form's template (/F) with its fields filled, or without the template a page
 * of the fields, "name: value" a line; the results file names it.
 */
package converters;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import zendatra.data.DataBinder;
import zendatra.fdf.Fdf;

public class FormFiller
{
  public static void main(String[] args) throws Exception
  {
    DataBinder exchange = ToolFiles.readBinder(args[0]);
    String pdf = ToolFiles.changeExtension(exchange.getLocal("OutPath"), "pdf");
    Properties fdf = null;
    try (FileReader r = new FileReader(exchange.getLocal("InPath")))
    {
      for (Object o : Fdf.read(r))
      {
        if (o instanceof Properties && ((Properties) o).get("/FDF") != null)
        {
          fdf = (Properties) ((Properties) o).get("/FDF");
        }
      }
    }
    if (fdf == null)
    {
      ToolFiles.writeResults(exchange, pdf, "application/pdf", "no /FDF dictionary");
      return;
    }
    String template = unquote(fdf.getProperty("/F", "()")).replace('\\', '/');
    Vector fields = (Vector) fdf.get("/Fields");
    if (new File(template).isFile())
    {
      PdfStamper stamper = new PdfStamper(new PdfReader(template), new FileOutputStream(pdf));
      AcroFields form = stamper.getAcroFields();
      for (Object o : fields)
      {
        Properties field = (Properties) o;
        form.setField(unquote(field.getProperty("/T")), unquote(field.getProperty("/V", "()")));
      }
      stamper.close();
    }
    else
    {
      List<String> lines = new ArrayList<>();
      for (Object o : fields)
      {
        Properties field = (Properties) o;
        lines.add(unquote(field.getProperty("/T")) + ": " + unquote(field.getProperty("/V", "()")));
      }
      ToolFiles.writeTextPdf(lines, new File(pdf));
    }
    ToolFiles.writeResults(exchange, pdf, "application/pdf", null);
  }

  /** A PDF string (text) as its text. */
  static String unquote(String value)
  {
    return (value.startsWith("(") && value.endsWith(")")) ? value.substring(1, value.length() - 1) : value;
  }
}
