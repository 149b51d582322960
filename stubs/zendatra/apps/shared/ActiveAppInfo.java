/* Stand-in of the host server core's desktop toolkit: the subjects (documents, users, ...) whose changes the application watches. */
package zendatra.apps.shared;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActiveAppInfo
{
  public Set<String> m_monitoredSubjects = new LinkedHashSet<>();

  public void addMonitorObjects(String[] subjects)
  {
    m_monitoredSubjects.addAll(java.util.Arrays.asList(subjects));
  }
}
