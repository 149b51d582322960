/*
 * Moves records of deleted rows through the exported stream. On export, includeDeletedObjects
 * queries deleted rows for each table using the export date and writes them as extra result sets
 * named with a _DELETE_ROWS suffix. On import, deleteRmObjects reads those sets back and runs a
 * delete service once per row with that row's primary key values. Both walk the manifest's
 * DeletePassName list and resolve each entry to a table and set name the same way, so names
 * written on export match the names looked up on import.
 */
package commonutils.importexport;

import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSet;

import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class IEDeleteUtils
{

	public static void includeDeletedObjects(StreamDataBinder exportBinder,
		String exportDate, DataResultSet drset, Vector rsetNameList, Workspace ws,
		Writer writer)
		throws DataException, IOException
	{
		DataBinder deleteBinder = new DataBinder();
		deleteBinder.putLocal("dDeleteDate", exportDate);
		String deleteListStr = IECommonUtils.getResultSetValue(drset, "DeletePassName");
		Vector deleteList = StringUtils.parseArrayEx(
			deleteListStr, ',', '^', true);
		int numDelete = deleteList.size();
		for (int i=0; i<numDelete; i++)
		{
			String deleteTableName = (String)deleteList.elementAt(i);
			// Empty entries are skipped but still use up index i, which keeps the position aligned
			// with rsetNameList.
			if (deleteTableName.length() == 0)
			{
				continue;
			}
			// Sometimes two import/export modules will
			// operate on the same table instance ...
			// in that case, we will use "[tableName]:[setName]" notation,
			// where [setName] is used for the deletion result set name
			String deleteRsetName = null;
			int index = 	deleteTableName.indexOf(":");
			// index > 0 means a colon that is not the first character. "Docs:DocSet" gives table
			// Docs and set DocSet_DELETE_ROWS. An entry without a colon takes its set name from
			// rsetNameList at the same position.
			if (index > 0)
			{
				deleteRsetName = deleteTableName.substring(index+1);
				deleteTableName = deleteTableName.substring(0,index);
			}
			else
			{
				deleteRsetName = (String)rsetNameList.elementAt(i);
			}
			deleteRsetName += "_DELETE_ROWS";
			// The same deleteBinder is reused for every table: only dTable changes between
			// queries, while dDeleteDate stays the export date.
			deleteBinder.putLocal("dTable", deleteTableName);
			ResultSet rset = ws.createResultSet("QdeletedRowsByTable", deleteBinder);
			// Tables with no deleted rows write nothing, so the import side finds no set for them.
			if (rset.isRowPresent())
			{
				exportBinder.writeResultSet(deleteRsetName, rset, writer);
			}
		}
	}

	/**
	 * Each DeletePassName entry is paired by index with a DeleteAction service name, so the action
	 * list needs an entry for every position.
	 */
	public static void deleteRmObjects(StreamDataBinder importBinder,
		DataResultSet manifestSet, Vector rsetNameList, Service service,
		Workspace workspace)
	{
		String deleteActionListStr = IECommonUtils.getResultSetValue(
			manifestSet, "DeleteAction");
		Vector deleteActionList = StringUtils.parseArrayEx(
			deleteActionListStr, ',', '^', true);

		String deleteListStr = IECommonUtils.getResultSetValue(
			manifestSet, "DeletePassName");
		Vector deleteList = StringUtils.parseArrayEx(
			deleteListStr, ',', '^', true);
		int numDelete = deleteList.size();
		for (int i=0; i<numDelete; i++)
		{
			String deleteServiceName = (String)deleteActionList.elementAt(i);
			String deleteTableName = (String)deleteList.elementAt(i);
			if (deleteTableName.length() == 0)
			{
				continue;
			}
			// Sometimes two import/export modules will
			// operate on the same table instance ...
			// in that case, we will use "[tableName]:[setName]" notation,
			// where [setName] is used for the deletion result set name
			String deleteRsetName = null;
			int index = 	deleteTableName.indexOf(":");
			if (index > 0)
			{
				deleteRsetName = deleteTableName.substring(index+1);
				deleteTableName = deleteTableName.substring(0,index);
			}
			else
			{
				deleteRsetName = (String)rsetNameList.elementAt(i);
			}
			deleteRsetName += "_DELETE_ROWS";
			StreamResultSet deleteSet =
				importBinder.getResultSet(deleteRsetName);
			// If the stream has no set under this name, nothing was recorded as deleted for that
			// table.
			if (deleteSet == null)
			{
				continue;
			}
			// Now, for each row of this set, get primary keys and their field names,
			// construct a DataBinder out of them and invoke the specified service
			deleteSet.first();
			while(deleteSet.isRowPresent())
			{
				String primaryKeyListStr = ResultSetUtils.getValue(deleteSet, "dPrimaryKeys");
				Vector primaryKeyList = StringUtils.parseArrayEx(
					primaryKeyListStr, ',', '^', true);
				int numKeys = primaryKeyList.size();
				String primaryColumnListStr = ResultSetUtils.getValue(deleteSet, "dPKColumns");
				Vector primaryColumnList = StringUtils.parseArrayEx(
					primaryColumnListStr, ',', '^', true);
				int numColumns = primaryColumnList.size();
				// Keys and column names are parallel lists. For example, dPKColumns "dID,dName"
				// with dPrimaryKeys "5,abc" puts dID=5 and dName=abc into the binder. Rows whose
				// counts differ are skipped.
				if (numKeys != numColumns) // Invalid data
				{
					deleteSet.next();
					continue;
				}
				DataBinder serviceBinder = new DataBinder();
				for(int j=0; j<numKeys; j++)
				{
					String field = (String)primaryColumnList.elementAt(j);
					String value = (String)primaryKeyList.elementAt(j);
					serviceBinder.putLocal(field,value);
				}
				// Now create and execute the service
				try
				{
					// The sub-service runs in the caller's workspace as the caller's user. A
					// failure on one row is caught, so the remaining rows are still processed.
					UserData userData = service.getUserData();
					ServiceData serviceData =
						ServiceManager.getFullService(deleteServiceName);
					Service svc = ServiceManager.createService(
						serviceData.m_classID, workspace, null, serviceBinder, serviceData);
					svc.setUserData(userData);
					svc.initDelegatedObjects();
					svc.setConditionVar("DoNotAddRmaSecurityToCachedResultSets", true);
					IECommonUtils.executeSubServiceCode(svc);
				}
				catch(Exception ex)
				{
					Report.error("commonutilities.importexport", "Unable to delete row of table "
						+ deleteTableName + " using service " + deleteServiceName, ex);
				}
				deleteSet.next();
			}
		}
	}

    public static Object idcVersionInfo(Object obj)
    {
        String info = "releaseInfo=" + "dev"   + "," +
                "releaseRevision=" + "$Rev: 175322 $";
        return info;
    }
}
