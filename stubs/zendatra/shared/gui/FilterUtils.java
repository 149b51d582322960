/* Stand-in of the host server core's desktop toolkit: a view's filters as edits of the user's saved settings (topics); the host keeps no user topics, so none are made. */
package zendatra.shared.gui;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class FilterUtils
{
  public static void createTopicEdits(String topicKey, DataBinder binder, DataResultSet defSet)
  {
  }
}
