/* Stand-in of the host server core: the values of a page template that a page's script reads. */
package zendatra.server;

import java.util.Properties;
import zendatra.data.DataResultSet;

public class PageMergerData
{
  /**
   * Puts the template's values into the local data: TemplateName, and from its row of the
   * IntradocTemplates table, where a component registers one, TemplateClass, TemplateType and
   * TemplateFilePath.
   */
  public static void loadTemplateData(String name, Properties localData)
  {
    localData.put("TemplateName", name);
    DataResultSet templates = zendatra.shared.SharedObjects.getTable("IntradocTemplates");
    if (templates != null && templates.getFieldIndex("name") >= 0 && templates.findRow(templates.getFieldIndex("name"), name) != null)
    {
      String[][] keys = {{"TemplateClass", "class"}, {"TemplateType", "formtype"}, {"TemplateFilePath", "filename"}};
      for (String[] key : keys)
      {
        String value = templates.getStringValueByName(key[1]);
        if (value != null)
        {
          localData.put(key[0], value);
        }
      }
    }
  }
}
