/*
 * Stand-in of the host server core: the table of additional renditions, a row a rendition:
 * renFlag (the letter of the rendition), renExtension, renLabel, renProductionStep.
 */
package zendatra.shared;

import java.util.Vector;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class AdditionalRenditions extends DataResultSet
{
  /** The rows of the result set; without one, those of the server's own table (AdditionalRenditions). */
  public void loadEx(ResultSet rset, Object options)
  {
    rset = (rset != null) ? rset : SharedObjects.getTable("AdditionalRenditions");
    if (rset != null)
    {
      copy(rset);
    }
  }

  protected String lookup(String keyField, String key, String field)
  {
    int k = getFieldIndex(keyField);
    int f = getFieldIndex(field);
    if (k < 0 || f < 0 || key == null)
    {
      return null;
    }
    Vector row = findRow(k, key, 0, 2);
    return (row == null) ? null : (String) row.get(f);
  }

  public String getExtensionByLabel(String label) throws zendatra.data.DataException
  {
    return lookup("renLabel", label, "renExtension");
  }

  public String getExtensionFromProductionStepName(String step) throws zendatra.data.DataException
  {
    return lookup("renProductionStep", step, "renExtension");
  }

  public String getFlag(String extension) throws zendatra.data.DataException
  {
    return lookup("renExtension", extension, "renFlag");
  }

  public String getProductionStepName(String extension) throws zendatra.data.DataException
  {
    return lookup("renExtension", extension, "renProductionStep");
  }

  /** The most additional renditions a revision has. */
  public static int m_maxNum = 2;

  /** The extension of the rendition whose letter (renFlag) is given. */
  public String getExtension(String flag) throws zendatra.data.DataException
  {
    return lookup("renFlag", flag, "renExtension");
  }
}
