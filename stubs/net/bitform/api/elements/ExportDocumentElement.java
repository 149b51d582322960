/* Stand-in of the document scrubbing library: the start of an exported document; its options name the file it goes to. */
package net.bitform.api.elements;

public class ExportDocumentElement
{
  public final net.bitform.api.secure.SecureRequest exportOptions = new net.bitform.api.secure.SecureRequest();
}
