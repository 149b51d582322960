/* Stand-in of the host server core: the user service handler; updating the cache marks the users changed. */
package zendatra.server;

public class UserServiceHandler extends ServiceHandler
{
  public void updateCache()
  {
    SubjectManager.notifyChanged("users");
  }
}
