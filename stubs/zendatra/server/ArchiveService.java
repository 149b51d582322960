/* Stand-in of the host server core: the service class of the archiver's services. */
package zendatra.server;

public class ArchiveService extends Service
{
}
