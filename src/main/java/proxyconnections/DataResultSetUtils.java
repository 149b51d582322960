/*
 * Copies a result set while dropping named columns. Every field of drset whose name is not in
 * fields is kept, and an empty fields array keeps them all. The rows are then merged from drset
 * into the copy, which defines only the kept columns.
 */
package proxyconnections;

import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;

import java.util.Vector;

public class DataResultSetUtils
{
	public static DataResultSet cloneAndRemoveFields(DataResultSet drset, String[] fields) throws DataException
	{
		// collect the fields that are not being removed
		Vector newFields = new Vector();
		int ncurFields = drset.getNumFields();
		for (int i=0; i < ncurFields; ++i)
		{
			FieldInfo fi = new FieldInfo();
			drset.getIndexFieldInfo(i, fi);
			if (StringUtils.findStringIndex(fields, fi.m_name) < 0)
			{
				newFields.addElement(fi);
			}
		}
		DataResultSet copy = new DataResultSet();
		copy.appendFields(newFields);
		copy.merge(null, drset, false);
		return copy;
	}

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
