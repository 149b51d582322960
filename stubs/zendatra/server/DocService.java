/* Stand-in of the host server core: the service class of the content item services (DOC_INFO, ...). */
package zendatra.server;

public class DocService extends Service
{
}
