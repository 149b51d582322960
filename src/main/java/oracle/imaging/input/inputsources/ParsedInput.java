/*
 * One record an input source parsed: its index values by input section, and the document file it
 * names.
 */
package oracle.imaging.input.inputsources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

public class ParsedInput
{
  private final Map<String, String> indexValues;
  private final String document;

  public ParsedInput(Map<String, String> indexValues, String document)
  {
    this.indexValues = indexValues;
    this.document = document;
  }

  public Map<String, String> getIndexValues()
  {
    return indexValues;
  }

  /** The path of the document file, or null when the record names none. */
  public String getDocument()
  {
    return document;
  }

  public String getDocumentFileName()
  {
    return document == null ? null : new File(document).getName();
  }

  public FileInputStream getImageStream() throws FileNotFoundException
  {
    return new FileInputStream(document);
  }
}
