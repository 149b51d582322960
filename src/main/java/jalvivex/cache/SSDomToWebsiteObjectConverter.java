/*
 * Turns the parsed XML of a website object into the object the website object cache keeps.
 */
package jalvivex.cache;

import zendatra.common.ServiceException;

import org.w3c.dom.Document;

public interface SSDomToWebsiteObjectConverter
{
  public Object convertFromDocument(Document doc) throws ServiceException;
}
