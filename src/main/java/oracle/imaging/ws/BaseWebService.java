/*
 * The base of the imaging web service endpoints: the container injects the context of the request
 * being served.
 */
package oracle.imaging.ws;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;

public class BaseWebService
{
  @Resource
  protected WebServiceContext wsContext;
}
