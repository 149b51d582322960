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

  /** The profiles of the kind ("Document": the shared table DocumentProfiles), with dpStorageName. */
  public static DataResultSet getListingSet(String type, Service service)
  {
    String storage = type + "Profiles";
    DataResultSet profiles = SharedObjects.getTable(storage);
    DataResultSet listing = new DataResultSet(new String[] {"dpName", "dpStorageName"});
    if (profiles != null)
    {
      listing.mergeFields(profiles);
      listing.copy(profiles);
    }
    for (int i = 0; i < listing.getNumRows(); i++)
    {
      listing.getRowValues(i).set(1, storage);
    }
    listing.first();
    return listing;
  }

  /** The listing with the key of each profile, dpStorageName:dpName, as its first column profileKey. */
  public static DataResultSet getListingSetWithKey(String type, Service service)
  {
    DataResultSet listing = getListingSet(type, service);
    DataResultSet keyed = new DataResultSet(new String[] {"profileKey"});
    keyed.mergeFields(listing);
    keyed.copy(listing);
    for (int i = 0; i < keyed.getNumRows(); i++)
    {
      java.util.Vector row = keyed.getRowValues(i);
      row.set(0, row.get(keyed.getFieldIndex("dpStorageName")) + ":" + row.get(keyed.getFieldIndex("dpName")));
    }
    keyed.first();
    return keyed;
  }
}
