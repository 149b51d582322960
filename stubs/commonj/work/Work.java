/* Stand-in of the application server's work manager API: a unit of work run on a server thread. */
package commonj.work;

public interface Work extends Runnable
{
  boolean isDaemon();

  void release();
}
