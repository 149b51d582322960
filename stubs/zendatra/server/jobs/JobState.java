/* Stand-in of the host server core: a scheduled job being worked on, its data and progress. */
package zendatra.server.jobs;

import zendatra.data.DataBinder;
import zendatra.shared.ProgressState;

public class JobState
{
  public DataBinder m_data;
  public ProgressState m_progress;

  public JobState(ProgressState progress)
  {
    m_progress = progress;
  }

  public JobState()
  {
  }
}
