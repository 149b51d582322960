/*
 * Drives the export engine for the XML export step: writes the xx resource, naming the XML flavor
 * as the output id and, when a reference definition (DTD or schema) applies, its path and method.
 */
package cymevik.convert.engines;

import cymevik.convert.ExsimpleDriverRefinery;

import zendatra.common.ExecutionContext;

import java.io.IOException;

public class XmlExportDriver extends ExsimpleDriverRefinery
{
  public XmlExportDriver(ExecutionContext cxt)
  {
    super(cxt);
  }

  /**
   * Writes the xx resource file for the conversion.
   *
   * @param outputId the XML flavor's output id, e.g. FI_SEARCHML_LATEST
   * @param referencePath the reference definition's path, or null for none
   * @param method the reference definition method (DTD, XSD, NONE)
   * @throws IOException if the resource cannot be written
   */
  public void writeXXResourceForConversion(String outputId, String referencePath, String method)
      throws IOException
  {
    setExportId("xx");
    loadResource();
    m_props.put("outputid", outputId);
    if (referencePath != null)
    {
      m_props.put("xmldefreference", referencePath);
      m_props.put("xmldefmethod", method);
    }
    buildPropsResource();
    writeResource();
  }
}
