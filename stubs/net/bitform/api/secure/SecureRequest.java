/*
 * Stand-in of the document scrubbing library: one scrub of a document. It copies the source to the
 * scrubbed document; from an Office Open XML file (a zip) it leaves out the VBA project when macros
 * and code are to be scrubbed. The format is the file's extension, upper-cased.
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
    m_response.m_results.put(SecureOptions.SourceFormat,
      new SecureOptions.Format(name.substring(name.lastIndexOf('.') + 1).toUpperCase()));
    m_response.m_results.put(SecureOptions.MacrosAndCode, ScrubOption.Reaction.DOESNOTEXIST);
    m_response.m_results.put(SecureOptions.WeakProtections, ScrubOption.Reaction.DOESNOTEXIST);
    boolean scrubMacros = m_options.get(SecureOptions.MacrosAndCode) == ScrubOption.Action.SCRUB;
    boolean isZip;
    try (FileInputStream in = new FileInputStream(src))
    {
      isZip = in.read() == 'P' && in.read() == 'K';
    }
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

  public SecureResponse getResponse()
  {
    return m_response;
  }
}
