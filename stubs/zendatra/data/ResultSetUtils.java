/* Stand-in of the host server core: helpers over result sets. */
package zendatra.data;

public class ResultSetUtils
{
  public static int getIndexMustExist(ResultSet rset, String name) throws DataException
  {
    FieldInfo fi = new FieldInfo();
    if (!rset.getFieldInfo(name, fi))
    {
      throw new DataException("!csRsetMissingField," + name);
    }
    return fi.m_index;
  }

  public static String getValue(ResultSet rset, String name)
  {
    return (rset == null) ? null : rset.getStringValueByName(name);
  }

  public static FieldInfo[] createInfoList(ResultSet rset, String[] names, boolean mustExist)
    throws DataException
  {
    FieldInfo[] infos = new FieldInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      infos[i] = new FieldInfo();
      if (!rset.getFieldInfo(names[i], infos[i]) && mustExist)
      {
        throw new DataException("!csRsetMissingField," + names[i]);
      }
    }
    return infos;
  }
}
