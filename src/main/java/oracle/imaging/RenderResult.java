/*
 * Describes a finished rendition: its MIME type, file names, rendered pages, associated document
 * and page counts. It extends RenderOptions, so it also carries format, scale, rotation and the
 * other rendering settings, and setting the MIME type keeps the inherited format in step. All
 * counts and names are plain fields except totalPageCount, which rejects negative values.
 */
package oracle.imaging;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A rendition of an image with a description of the result.
 * 
 * The image rendition is sent as a collection of RenderPage objects. Each page represents a single
 * image, which may be accessed through the resourceUrl, or the page's data may be retrieved with
 * the getPageData function.
 */
@XmlRootElement(name = "RenderResult")
@XmlAccessorType(XmlAccessType.FIELD)  

public class RenderResult extends RenderOptions {
  private String mimeType;
  private String fileName;
  private String originalFilename;
  /**
   * Null until setPages is called; the array is stored by reference, so later changes the caller
   * makes to its elements show up here.
   */
  private RenderPage[] pages;
  private Document document;
  /**
   * Whole-document page count, set without any check; totalPageCount below holds the pages
   * requested for viewing and starts at 0.
   */
  private int docPageCount;
  private int totalPageCount = 0;
  
  /**
   * Sets the pages collection.
   * 
   * @param pages the collection of pages
   */
  public void setPages(RenderPage[] pages) {
    this.pages = pages;
  }

  /**
   * Gets the pages collection
   * 
   * @return the pages collections
   */
  public RenderPage[] getPages() {
    return pages;
  }

  /**
   * Sets the MIME type.
   * 
   * @param mimeType mime description of the image being rendered
   */
  public void setMimeType(String mimeType) {
    // Also updates the inherited format through RenderOptions.setFormat(String): image/png gives
    // PNG, image/tiff gives TIFF, and any unlisted or null type gives NATIVE, so getFormat follows
    // the MIME type.
    this.mimeType = mimeType;
    /* also set the format member */
    super.setFormat(mimeType);
  }

  /**
   * Gets the MIME type
   * 
   * @return the MIME type, e.g. image/tiff or image/png
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * The file name to use in storing the rendition.
   * 
   * @param filename
   */
  public void setFilename(String filename) {
    // The field is named fileName while the accessors use Filename; the name of the source file is
    // kept separately in originalFilename.
    this.fileName = filename;
  }

  /**
   * Gets the file name of the rendition.
   * 
   * @return the name of the file being rendered
   */
  public String getFilename() {
    return fileName;
  }

  /**
   * The file name of the original file that has been rendered.
   * 
   * @param originalFilename Name of the file to render
   */
  public void setOriginalFilename(String originalFilename) {
    this.originalFilename = originalFilename;
  }

  /**
   * Gets the file name of the original file that has been rendered.
   * 
   * @return the name of the file being rendered
   */
  public String getOriginalFilename() {
    return originalFilename;
  }

  /**
   * Sets the number of pages in the document or image object.
   * 
   * @param docPageCount Number of pages in the document
   */
  public void setDocPageCount(int docPageCount) {
    // Accepts any value, unlike setTotalPageCount.
    this.docPageCount = docPageCount;
  }

  /**
   * The number of pages in the document or image object.
   * 
   * @return the number of pages in the document being listed
   */
  public int getDocPageCount() {
    return docPageCount;
  }

  /**
   * Sets the total number of pages requested for viewing.
   * 
   * @param totalPageCount Number of total pages
   * @throws ImagingException
   */
  public void setTotalPageCount(int totalPageCount) throws ImagingException  {
    // A negative count throws with the same message key used for a negative page number and leaves
    // the old count in place; zero is accepted.
    if (0 > totalPageCount)
      throw new ImagingException(Locale.getDefault(), "TCM-07025");
    this.totalPageCount = totalPageCount;
  }
  
  /**
   * The total number of pages requested for viewing.
   * 
   * @return the total number of pages requested for viewing.
   */
  public int getTotalPageCount() {
    return totalPageCount;
  }
  
  
  /**
   * Sets the document that is associated with this rendition.
   * 
   * @param document the associated document
   */
  public void setDocument(Document document) {
    this.document = document;
  }

  /**
   * Returns the document that is associated with this rendition.
   * 
   * @return Document
   */
  public Document getDocument() {
    return document;
  }
  
  /**
   * Returns a constant string whatever argument is passed.
   */
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
