/*
 * Stand-in of the document scrubbing library: one scrub of a document. It copies the source to the
 * scrubbed document; from an Office Open XML file (a zip) it leaves out the VBA project when macros
 * and code are to be scrubbed. The format is the file's extension, upper-cased. With PropertiesOnly
 * it reads or changes an Office Open XML document's custom properties.
 */
package net.bitform.api.secure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import net.bitform.api.options.ScrubOption;

public class SecureRequest
{
  protected Map<Object, Object> m_options = new HashMap<>();
  protected SecureResponse m_response;

  public <T> void setOption(SecureOptions.Option<T> option, T value)
  {
    m_options.put(option, value);
  }

  public void setOption(ScrubOption option, ScrubOption.Action action)
  {
    m_options.put(option, action);
  }

  public void execute() throws java.io.IOException
  {
    File src = (File) m_options.get(SecureOptions.SourceDocument);
    File out = (File) m_options.get(SecureOptions.ScrubbedDocument);
    m_response = new SecureResponse();
    String name = src.getName();
    // Here the format comes from the name's extension alone; the scrubbing library identifies a
    // document's format from its content.
    m_response.m_results.put(SecureOptions.SourceFormat,
      new net.bitform.api.FileFormat(name.substring(name.lastIndexOf('.') + 1).toUpperCase()));
    m_response.m_results.put(SecureOptions.MacrosAndCode, ScrubOption.Reaction.DOESNOTEXIST);
    m_response.m_results.put(SecureOptions.WeakProtections, ScrubOption.Reaction.DOESNOTEXIST);
    if (Boolean.TRUE.equals(m_options.get(SecureOptions.JustAssemble)))
    {
      executeAssemble();
      return;
    }
    if (Boolean.TRUE.equals(m_options.get(SecureOptions.PropertiesOnly)))
    {
      executeProperties(src, out);
      return;
    }
    boolean scrubMacros = m_options.get(SecureOptions.MacrosAndCode) == ScrubOption.Action.SCRUB;
    boolean isZip;
    try (FileInputStream in = new FileInputStream(src))
    {
      isZip = in.read() == 'P' && in.read() == 'K';
    }
    // A file that is not a zip, such as a binary Office document, is only copied here, so its
    // macros are neither reported nor removed; the scrubbing library analyzes and scrubs such
    // formats as well.
    if (!isZip || Boolean.TRUE.equals(m_options.get(SecureOptions.JustAnalyze)))
    {
      Files.copy(src.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    else
    {
      try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src));
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out)))
      {
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
        {
          if (e.getName().toLowerCase().contains("vbaproject") || e.getName().toLowerCase().contains("vbadata"))
          {
            m_response.m_results.put(SecureOptions.MacrosAndCode,
              scrubMacros ? ScrubOption.Reaction.SCRUBBED : ScrubOption.Reaction.EXISTS);
            if (scrubMacros)
            {
              continue;
            }
          }
          zout.putNextEntry(new ZipEntry(e.getName()));
          zin.transferTo(zout);
          zout.closeEntry();
        }
      }
    }
    m_response.m_results.put(SecureOptions.WasProcessed, Boolean.TRUE);
  }

  /**
   * Puts the slides of the presentations of AssembleFileList together into the file the element
   * handler's export document names: Office Open XML presentations through Apache POI; a single
   * file of another format is copied, several are not processed.
   */
  void executeAssemble() throws java.io.IOException
  {
    File[] files = (File[]) m_options.get(SecureOptions.AssembleFileList);
    net.bitform.api.elements.ExportDocumentElement element = new net.bitform.api.elements.ExportDocumentElement();
    ((net.bitform.api.elements.BaseElementHandler) m_options.get(SecureOptions.ElementHandler)).startExportDocument(element);
    File out = (File) element.exportOptions.m_options.get(SecureOptions.ExportDocument);
    boolean isZip;
    try (FileInputStream in = new FileInputStream(files[0]))
    {
      isZip = in.read() == 'P' && in.read() == 'K';
    }
    if (isZip)
    {
      try (org.apache.poi.xslf.usermodel.XMLSlideShow show = new org.apache.poi.xslf.usermodel.XMLSlideShow())
      {
        for (File file : files)
        {
          try (org.apache.poi.xslf.usermodel.XMLSlideShow src = new org.apache.poi.xslf.usermodel.XMLSlideShow(new FileInputStream(file)))
          {
            show.setPageSize(src.getPageSize());
            for (org.apache.poi.xslf.usermodel.XSLFSlide slide : src.getSlides())
            {
              show.createSlide().importContent(slide);
            }
          }
        }
        try (FileOutputStream o = new FileOutputStream(out))
        {
          show.write(o);
        }
      }
    }
    else if (files.length == 1)
    {
      Files.copy(files[0].toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    m_response.m_results.put(SecureOptions.WasProcessed, isZip || files.length == 1);
  }

  public SecureResponse getResponse()
  {
    return m_response;
  }

  static final String CUSTOM = "docProps/custom.xml";
  static final java.util.regex.Pattern PROPERTY = java.util.regex.Pattern.compile(
    "<property [^>]*name=\"([^\"]*)\"[^>]*>\\s*<vt:lpwstr>([^<]*)</vt:lpwstr>\\s*</property>");

  /**
   * The custom properties of an Office Open XML document (docProps/custom.xml): handed to the
   * element handler, or removed (Scrub) and set (AddOrReplace) in a copy; other documents are
   * not processed.
   */
  void executeProperties(File src, File out) throws java.io.IOException
  {
    Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
    try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src)))
    {
      for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
      {
        entries.put(e.getName(), zin.readAllBytes());
      }
    }
    if (!entries.containsKey("[Content_Types].xml"))
    {
      m_response.m_results.put(SecureOptions.WasProcessed, Boolean.FALSE);
      return;
    }
    Map<String, String> props = new java.util.LinkedHashMap<>();
    byte[] custom = entries.get(CUSTOM);
    java.util.regex.Matcher m = PROPERTY.matcher(custom == null ? "" : new String(custom, "UTF-8"));
    while (m.find())
    {
      props.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    }
    net.bitform.api.elements.BaseElementHandler handler = (net.bitform.api.elements.BaseElementHandler)
      m_options.get(SecureOptions.ElementHandler);
    if (handler != null)
    {
      for (Map.Entry<String, String> e : props.entrySet())
      {
        handler.startStringProperty(new net.bitform.api.elements.StringPropertyElement(e.getKey(), e.getValue()));
      }
      m_response.m_results.put(SecureOptions.WasProcessed, Boolean.TRUE);
      return;
    }
    Map<String, Object> byName = new HashMap<>();
    for (Map.Entry<Object, Object> e : m_options.entrySet())
    {
      if (e.getKey() instanceof SecureOptions.Option)
      {
        byName.put(((SecureOptions.Option) e.getKey()).m_name, e.getValue());
      }
    }
    for (Map.Entry<String, Object> e : byName.entrySet())
    {
      String name = e.getKey();
      if (name.startsWith("Properties.") && name.endsWith(".action") && name.length() > 18)
      {
        String prop = name.substring(11, name.length() - 7);
        if (e.getValue() == SecureOptions.Properties.Action.Scrub)
        {
          props.remove(prop);
        }
        else if (e.getValue() == SecureOptions.Properties.Action.AddOrReplace)
        {
          props.put(prop, String.valueOf(byName.get("Properties." + prop + ".newValue")));
        }
      }
    }
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<Properties"
      + " xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
      + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
    int pid = 2;
    for (Map.Entry<String, String> e : props.entrySet())
    {
      xml.append("<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"").append(pid++).append("\" name=\"")
        .append(e.getKey()).append("\"><vt:lpwstr>").append(e.getValue().replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;")).append("</vt:lpwstr></property>");
    }
    entries.put(CUSTOM, xml.append("</Properties>").toString().getBytes("UTF-8"));
    if (custom == null)
    {
      // a new part: its content type and its relationship from the package
      String types = new String(entries.get("[Content_Types].xml"), "UTF-8");
      entries.put("[Content_Types].xml", types.replace("</Types>", "<Override PartName=\"/" + CUSTOM + "\" ContentType="
        + "\"application/vnd.openxmlformats-officedocument.custom-properties+xml\"/></Types>").getBytes("UTF-8"));
      byte[] rels = entries.get("_rels/.rels");
      if (rels != null)
      {
        entries.put("_rels/.rels", new String(rels, "UTF-8").replace("</Relationships>", "<Relationship Id=\"rIdCustom\""
          + " Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties\" Target=\""
          + CUSTOM + "\"/></Relationships>").getBytes("UTF-8"));
      }
    }
    try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out)))
    {
      for (Map.Entry<String, byte[]> e : entries.entrySet())
      {
        zout.putNextEntry(new ZipEntry(e.getKey()));
        zout.write(e.getValue());
        zout.closeEntry();
      }
    }
    m_response.m_results.put(SecureOptions.WasProcessed, Boolean.TRUE);
  }
}
