/*
 * Holds a document's content as a DataHandler, together with its MIME type, its original file name
 * and, optionally, the Document it belongs to. The fields are independent, so setting the content
 * does not change the MIME type and callers must keep the two in agreement. Unlike RenderResult,
 * it has no page list and does not extend RenderOptions.
 */
package oracle.imaging;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The rendition of a document: its content, mime type and original file name.
 */
@XmlRootElement(name = "Rendition")
@XmlAccessorType(XmlAccessType.FIELD)  

public class Rendition {
  private String originalFilename;
  private String mimeType;
  private DataHandler content;
  private Document document;
  
  /**
   * Leaves every field null; JAXB also needs a no-argument constructor when reading the XML form.
   */
  public Rendition() {}
  
  /**
   * Sets the three content fields and leaves the document null until setDocument is called.
   */
  public Rendition(String originalFilename, String mimeType, DataHandler data) {
    this.originalFilename = originalFilename;
    this.mimeType = mimeType;
    content = data;
  }
  /**
   * Set the mime type for this loaded content.
   * 
   * @param mimeType
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * Retrieve the mime type for this content.
   * 
   * @return the mime type
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * The content of the document, as a DataHandler.
   * 
   * @param theContents the DataHandler containing the content's data
   */
  public void setContent(DataHandler theContents) {
    // Stores the DataHandler reference itself, so the caller and this object share the same
    // handler.
    this.content = theContents;
  }

  /**
   * Gets the contents of the document, as a DataHandler.
   * 
   * @return The content's data
   */
  public DataHandler getContent() {
    return content;
  }

  /**
   * Sets the name of the original file being rendered.
   * 
   * @param originalFilename of the document
   */
  public void setOriginalFilename(String originalFilename) {
    this.originalFilename = originalFilename;
  }

  /**
   * Gets the name of the original file being rendered.
   * 
   * @return the filename of the rendered document
   */
  public String getOriginalFilename() {
    return originalFilename;
  }

  /**
   * Sets the document that is associated with this rendition.
   * @param document the associated document
   */
  public void setDocument(Document document) {
    this.document = document;
  }

  /**
   * Returns the document that is associated with this rendition.
   * @return Document
   */
  public Document getDocument() {
    return document;
  }
  
  /**
   * Ignores its argument and returns the fixed release-info string.
   */
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
