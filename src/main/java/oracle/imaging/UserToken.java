/*
 * The credentials a caller logs in to the imaging services with (ServicesFactory.login): the user
 * the services then run as.
 */
package oracle.imaging;

public interface UserToken
{
  /** The user's name. */
  String getUserName();
}
