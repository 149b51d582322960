/* Stand-in of the host server core: loads the server caches. Document profiles and users' subjects need no loading here. */
package zendatra.server;

public class IdcCacheLoader
{
  public static void loadDocumentProfiles()
  {
  }

  /** Marks the subject as one whose cache depends on the users. */
  public static void addUserFilteredSubject(String subject)
  {
    SubjectManager.notifyChanged(subject);
  }
}
