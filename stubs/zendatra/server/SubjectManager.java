/* Stand-in of the host server core: the cached subjects that a change marks for reloading. */
package zendatra.server;

import java.util.LinkedHashSet;
import java.util.Set;

public class SubjectManager
{
  public static Set<String> m_changedSubjects = new LinkedHashSet<>();

  public static void notifyChanged(String subject)
  {
    m_changedSubjects.add(subject);
  }
}
