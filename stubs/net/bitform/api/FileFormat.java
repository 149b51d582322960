/* Stand-in of the document scrubbing library: a document format, named by its file extension. */
package net.bitform.api;

public class FileFormat extends net.bitform.api.secure.SecureOptions.Format
{
  public static final FileFormat POWERPOINT8 = new FileFormat("PPT");
  public static final FileFormat POWERPOINT12 = new FileFormat("PPTX");

  public FileFormat(String name)
  {
    super(name);
  }

  public boolean is(FileFormat format)
  {
    return m_name.equalsIgnoreCase(format.m_name);
  }
}
