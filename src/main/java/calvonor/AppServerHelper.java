/*
 * Declares the single app-server-specific operation, logging out a wrapped request's user;
 * CalvoNorRequest.logout calls it through the helper held in ServletUtils.m_helper.
 */
package calvonor;

/**
 * This class is used to provide dynamic subclassing for
 * app server specific functions.
 */
public interface AppServerHelper
{

  /**
   * Logs the currently logged in user out.
   *
   * @param request The current request that has a user logged in.
   * @return a <code>boolean</code> value indicating whether the 
   *   user was logged out.
   */
  public boolean logout(CalvoNorRequest request);


  static final String IDC_VERSION_INFO =
    "releaseInfo=dev,releaseRevision=$Rev: 75871 $";

}
