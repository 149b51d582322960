/* Stand-in of the host server core: the table of the server's logs. */
package zendatra.shared;

public class LogInfo extends zendatra.data.DataResultSet
{
  public static final String m_tableName = "LogInfo";

  public void init()
  {
    addField("name");
    addField("directory");
    addField("file");
  }
}
