/*
 * Converts an XML document to HTML for the Dynamic Converter: the conversion template is an XSL
 * stylesheet applied to the document, and the result is written to the output file.
 */
package pelvetec;

import java.io.File;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

public class DynConverterXml
{
  public static void convertToHtml(String inputFilePath, String templateFilePath, String outputFilePath)
      throws ServiceException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(
          new StreamSource(new File(templateFilePath)));
      transformer.transform(new StreamSource(new File(inputFilePath)),
          new StreamResult(new File(outputFilePath)));
    }
    catch (Exception e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csDynConvXmlConversionFailed", null,
          inputFilePath, templateFilePath));
    }
  }
}
