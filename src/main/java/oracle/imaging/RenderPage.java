/*
 * Carries one rendered page as inline data in a DataHandler, as a URL to fetch it from, or both.
 * The two fields are set independently, either may stay null, and both are bound to XML by field.
 */
package oracle.imaging;

import java.net.URL;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A single page of an image that has been rendered, held as page data and/or a resource URL.
 */
@XmlRootElement(name = "RenderPage")
@XmlAccessorType(XmlAccessType.FIELD)

public class RenderPage {
  private DataHandler pageData;
  private URL resourceUrl;

  /**
   * Sets the image data for the page.
   * 
   * @param pageData the image data of the page
   */
  public void setPageData(DataHandler pageData) {
    // Setting the data leaves the resource URL unchanged, and setResourceUrl likewise leaves the
    // data alone.
    this.pageData = pageData;
  }

  /**
   * Gets the image data for the page.
   * 
   * @return the image data of the page
   */
  public DataHandler getPageData() {
    return pageData;
  }

  /**
   * Sets the resource URL for the page.
   * 
   * @param resourceUrl the resource URL where the data for the page can be retrieved
   */
  public void setResourceUrl(URL resourceUrl) {
    this.resourceUrl = resourceUrl;
  }

  /**
   * Gets the resource URL for the page.
   * 
   * @return the resource URL where the data for the page is
   */
  public URL getResourceUrl() {
    return resourceUrl;
  }
  
  /**
   * Ignores its argument and returns the fixed release-info string.
   */
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
