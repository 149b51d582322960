/*
 * Stand-in of the host server core: queues edits of a user's personalization topics in the
 * binder's UserTopicEdits result set; the service applies them when its actions are done.
 */
package zendatra.shared;

import java.util.Vector;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class ProfileUtils
{
  public static final String[] EDIT_FIELDS = {"topicName", "topicEditAction", "topicKey", "topicValue"};

  public static void addTopicEdit(String topic, String action, String table, DataBinder values, DataBinder binder)
  {
    DataResultSet edits = (DataResultSet) binder.getResultSet("UserTopicEdits");
    if (edits == null)
    {
      edits = new DataResultSet(EDIT_FIELDS);
      binder.addResultSet("UserTopicEdits", edits);
    }
    Vector row = edits.createEmptyRow();
    row.set(0, topic);
    row.set(1, action);
    row.set(2, table);
    row.set(3, StringUtils.convertToString(values.getLocalData()));
    edits.addRow(row);
  }
}
