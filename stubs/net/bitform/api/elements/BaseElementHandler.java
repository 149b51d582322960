/* Stand-in of the document scrubbing library: a receiver of a document's elements (here its custom properties), doing nothing with them until overridden. */
package net.bitform.api.elements;

import java.io.IOException;
import java.nio.CharBuffer;

public class BaseElementHandler
{
  public void startStringProperty(StringPropertyElement element) throws IOException
  {
  }

  public void startTextProperty(TextPropertyElement element) throws IOException
  {
  }

  public void endTextProperty(TextPropertyElement element) throws IOException
  {
  }

  public void text(CharBuffer buff)
  {
  }

  public void startExportDocument(ExportDocumentElement element) throws IOException
  {
  }
}
