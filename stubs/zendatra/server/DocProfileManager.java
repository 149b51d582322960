/* Stand-in of the host server core: the document rules, held in the DocumentRules table. */
package zendatra.server;

import zendatra.data.DataResultSet;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;

public class DocProfileManager
{
  public static DocProfileData getRule(String name)
  {
    DataResultSet rules = SharedObjects.getTable("DocumentRules");
    for (boolean more = rules != null && rules.first(); more; more = rules.next())
    {
      if (name.equals(rules.getStringValueByName("dpRuleName")))
      {
        DocProfileData data = new DocProfileData();
        data.m_name = name;
        return data;
      }
    }
    return null;
  }
}
