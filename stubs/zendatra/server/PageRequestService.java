/* Stand-in of the host server core: the service class of the page requests. */
package zendatra.server;

public class PageRequestService extends Service
{
}
