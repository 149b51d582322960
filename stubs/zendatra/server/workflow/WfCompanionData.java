/* Stand-in of the host server core: the values a workflow keeps beside a document in it. */
package zendatra.server.workflow;

import zendatra.data.DataBinder;

public class WfCompanionData
{
  public DataBinder m_data = new DataBinder();
}
