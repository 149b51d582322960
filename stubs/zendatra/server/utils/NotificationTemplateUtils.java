/*
 * Stand-in of the host server core: the mail templates chosen for notification scopes, rows
 * (scope, template) of the shared table NotificationTemplates that a component registers.
 */
package zendatra.server.utils;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class NotificationTemplateUtils
{
  /** The template of the first scope that has one, else null. */
  public static String getTemplateName(String[] scopes)
  {
    DataResultSet templates = SharedObjects.getTable("NotificationTemplates");
    for (int i = 0; templates != null && i < scopes.length; i++)
    {
      if (templates.findRow(0, scopes[i]) != null)
      {
        return templates.getStringValue(1);
      }
    }
    return null;
  }
}
