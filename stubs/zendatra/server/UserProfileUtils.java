/*
 * Stand-in of the host server core: the personalization topics of users, one .hda file a topic
 * under <AppDataDir>/users/profiles/<user>/.
 */
package zendatra.server;

import java.util.Properties;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.TopicInfo;

public class UserProfileUtils
{
  static String topicDir(Service service)
  {
    String user = (service.getUserData() == null) ? "anonymous" : service.getUserData().m_name;
    return UserProfileManager.makeUserProfileDirectoryNameEx(user);
  }

  /** The topic of the user cached in the context as UserData (anonymous when none). */
  public static TopicInfo getTopicInfo(zendatra.common.ExecutionContext cxt, String topic) throws ServiceException
  {
    zendatra.shared.UserData user = (zendatra.shared.UserData) cxt.getCachedObject("UserData");
    return new UserProfileEditor(UserProfileManager.makeUserProfileDirectoryNameEx(
      user == null ? "anonymous" : user.m_name)).loadTopicInfo(topic);
  }

  /** The user's topic; its data is empty while the user has none saved. */
  public static TopicInfo getTopicInfo(Service service, String topic)
  {
    DataBinder data = new DataBinder();
    try
    {
      ResourceUtils.serializeDataBinder(topicDir(service), topic + ".hda", data, false, false);
    }
    catch (ServiceException e)
    {
      return null;
    }
    return new TopicInfo(topic, data);
  }

  /**
   * Applies the UserTopicEdits of the binder to the user's topics: addMruRowByKeyMap adds or
   * replaces the row keyed by its first column (columns from "TABLE:columns"), deleteRows removes
   * the row whose key is the value of TABLE.
   */
  public static void applyTopicEdits(Service service) throws ServiceException
  {
    queueTopicStrings(service);
    ResultSet edits = service.getBinder().getResultSet("UserTopicEdits");
    for (boolean more = edits != null && edits.first(); more; more = edits.next())
    {
      String topic = edits.getStringValue(0);
      String action = edits.getStringValue(1);
      String table = edits.getStringValue(2);
      Properties values = new Properties();
      StringUtils.parseProperties(values, edits.getStringValue(3));
      TopicInfo info = getTopicInfo(service, topic);
      DataResultSet rset = (DataResultSet) info.m_data.getResultSet(table);
      for (String key : action.matches("updateKeys|deleteKeys") ? values.stringPropertyNames() : new java.util.HashSet<String>())
      {
        if (action.equals("updateKeys"))
        {
          info.m_data.putLocal(key, values.getProperty(key));
        }
        else
        {
          info.m_data.removeLocal(key);
        }
      }
      if (action.equals("addMruRowByKeyMap"))
      {
        String[] cols = values.getProperty(table + ":columns").split(",");
        if (rset == null)
        {
          rset = new DataResultSet(cols);
          info.m_data.addResultSet(table, rset);
        }
        Vector row = rset.createEmptyRow();
        for (int i = 0; i < cols.length; i++)
        {
          row.set(rset.getFieldIndex(cols[i]), values.getProperty(cols[i], ""));
        }
        if (rset.findRow(0, (String) row.get(0)) != null)
        {
          rset.deleteCurrentRow();
        }
        rset.addRow(row);
      }
      else if (action.equals("deleteRows") && rset != null)
      {
        for (String key : values.getProperty(table, "").split(","))
        {
          if (rset.findRow(0, key.trim()) != null)
          {
            rset.deleteCurrentRow();
          }
        }
      }
      ResourceUtils.serializeDataBinder(topicDir(service), topic + ".hda", info.m_data, true, false);
    }
  }

  /**
   * Fires editTopic for an edit of the topic string's parts (action, topic, table): TopicEditRowProps
   * holds topicName, topicEditAction, topicKey and topicValue, the edit's binder as it is sent.
   */
  static void editTopic(Service service, String[] parts, DataBinder value) throws ServiceException
  {
    Properties props = new Properties();
    java.io.StringWriter text = new java.io.StringWriter();
    try
    {
      value.send(text);
      props.put("topicName", parts[1]);
      props.put("topicEditAction", parts[0]);
      props.put("topicKey", parts[2]);
      props.put("topicValue", text.toString());
      service.setCachedObject("TopicEditRowProps", props);
      service.executeFilter("editTopic");
    }
    catch (java.io.IOException | zendatra.data.DataException e)
    {
      throw new ServiceException(e, "!csUserProfileEditError," + parts[1]);
    }
  }

  /**
   * Queues the request's topic strings (numTopics, topicString1 ...) as edits:
   * deleteRows:TOPIC:TABLE:KEY,KEY and updateRows:TOPIC:TABLE:COLUMN,COLUMN:COUNT, whose rows are
   * the local values COLUMN1, COLUMN2 ...; updateKeys:TOPIC:KEY:VALUE and deleteKeys:TOPIC:KEY
   * set and remove a value of the topic itself; other actions are not kept here. The editTopic
   * filters see each updateRows and deleteRows edit as it is queued.
   */
  static void queueTopicStrings(Service service) throws ServiceException
  {
    DataBinder binder = service.getBinder();
    int count = zendatra.common.NumberUtils.parseInteger(binder.getLocal("numTopics"), 0);
    for (int i = 1; i <= count; i++)
    {
      if (binder.getLocal("topicString" + i) == null)
      {
        // a request may leave a topic string out (topicString2 alone, numTopics=2)
        continue;
      }
      String[] parts = binder.getLocal("topicString" + i).split(":", 5);
      DataBinder values = new DataBinder();
      if (parts[0].matches("updateKeys|deleteKeys") && parts.length > 2)
      {
        // the topic's own value of a key: updateKeys:TOPIC:KEY:VALUE, deleteKeys:TOPIC:KEY
        values.putLocal(parts[2], parts[0].equals("updateKeys") ? binder.getLocal("topicString" + i).split(":", 4)[3] : "");
        zendatra.shared.ProfileUtils.addTopicEdit(parts[1], parts[0], "", values, binder);
      }
      if (parts[0].equals("deleteRows") && parts.length > 3)
      {
        values.putLocal(parts[2], parts[3]);
        zendatra.shared.ProfileUtils.addTopicEdit(parts[1], "deleteRows", parts[2], values, binder);
        editTopic(service, parts, values);
      }
      if (parts[0].equals("updateRows") && parts.length > 4)
      {
        // the rows of an updateRows edit, as its editTopic filters see them (a result set named after the table)
        DataResultSet rows = new DataResultSet(parts[3].split(","));
        DataBinder updated = new DataBinder();
        updated.addResultSet(parts[2], rows);
        for (int row = 1; row <= zendatra.common.NumberUtils.parseInteger(parts[4], 0); row++)
        {
          values = new DataBinder();
          values.putLocal(parts[2] + ":columns", parts[3]);
          Vector cells = new Vector();
          for (String col : parts[3].split(","))
          {
            String value = binder.getLocal(col + row);
            values.putLocal(col, value == null ? "" : value);
            cells.add(value == null ? "" : value);
          }
          zendatra.shared.ProfileUtils.addTopicEdit(parts[1], "addMruRowByKeyMap", parts[2], values, binder);
          rows.addRow(cells);
        }
        editTopic(service, parts, updated);
      }
    }
  }
}
