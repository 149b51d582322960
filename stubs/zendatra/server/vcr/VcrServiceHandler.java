/* Stand-in of the host server core: the content repository service's names of content types. */
package zendatra.server.vcr;

public class VcrServiceHandler
{
  public static final String GLOBAL_PROFILE_CONTENT_TYPE = "IDC:GlobalProfile";
  public static final String PROFILE_CONTENT_TYPE_PREFIX = "IDC:Profile:";
}
