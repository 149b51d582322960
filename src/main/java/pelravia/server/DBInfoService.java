/*
 * Runs the SQL text in the binder local "sqlstmt" and replaces the binder result set "Rows" with a
 * copy that has a DocUrl column first. sctGetURL must call doQuery first, because doQuery stores
 * the query result under "Rows" and the rest of sctGetURL reads it from there. Each row's URL
 * comes from DocCommonHandler.getURLAbsolute, and is then read back from the binder local
 * "DocUrl". Any failure along the way is logged and rethrown as a ServiceException, so no partial
 * "Rows" replacement happens.
 */
package pelravia.server;

import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DocCommonHandler;
import zendatra.server.Service;

import java.util.Vector;

/**
 * Service that runs a query and adds a document URL column to each returned row.
 */
public class DBInfoService extends Service
{

	public void sctGetURL() throws ServiceException
	{

		trace(false, "sctGetURL", "Function Entry");

		m_binder.getLocal("dids");
		m_binder.getLocal("sqlstmt");

		try
		{
			doQuery();
		}
		catch (Exception e)
		{
			String msg = "SCT - DBInfoService.sctGetURL( ) - doQuery( ) failed >> "
					+ e.getMessage();
			Log.error(msg);
			String errMsg = LocaleUtils.encodeMessage(
					"@csSctErrUnexInternal", null, e.getMessage());
			throw new ServiceException(errMsg);
		}

		// The cast relies on doQuery having stored a DataResultSet under "Rows", which it does
		// even when the query returned nothing.
		DataResultSet rs = (DataResultSet) m_binder.getResultSet("Rows");
		String newCols[] = 
		{ "DocUrl" };
		// DocUrl is declared first and the query's fields are merged after it, so column 0 is the
		// URL and the original columns keep their order; for query columns dID, dDocName the new
		// set is DocUrl, dID, dDocName.
		DataResultSet rsNew = new DataResultSet(newCols);
		int colCount = rs.getNumFields();
		Vector addOnFields = new Vector();

		for (int i = 0; i < colCount; i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			addOnFields.addElement(fi);
		}
		rsNew.mergeFieldsWithFlags(addOnFields, 0);
		// Iterate over rows appending the url column,
		// starting at the first row
		for (boolean iterateRows = rs.first(); iterateRows; iterateRows = rs
				.next())
		{
			try
			{
				// Runs once per row, after the cursor moves and before the URL is built; a failure
				// on any row aborts the whole request instead of skipping that row.
				this.mapNamedResultSetValues();
			}
			catch (Exception e)
			{
				String msg = "SCT - DBInfoService.sctGetURL( ) - mapNamedResultSetValues( ) failed >> "
						+ e.getMessage();
				Log.error(msg);
				String errMsg = LocaleUtils.encodeMessage(
						"csSctErrUnexInternal", null, e.getMessage());
				throw new ServiceException(errMsg);
			}
			// Build the URL
			DocCommonHandler dch = new DocCommonHandler();
			try
			{
				dch.init(this);
				dch.getURLAbsolute();
			}
			catch (Exception e)
			{
				String msg = "SCT - DBInfoService.sctGetURL( ) - DocCommonHandler.getURLAbsolute( ) failed >> "
						+ e.getMessage();
				Log.error(msg);
				String errMsg = LocaleUtils.encodeMessage(
						"csSctErrUnexInternal", null, e.getMessage());
				throw new ServiceException(errMsg);
			}
			// begin building a new column value vector
			Vector vals = rs.getCurrentRowValues();
			Vector newVals = new Vector(vals.size() + 1);
			// The URL is taken from the binder local "DocUrl" as it stands after getURLAbsolute,
			// and it goes first so values line up with the field order set up above.
			newVals.addElement(m_binder.getLocal("DocUrl"));
			for (int x = 0; x < vals.size(); x++)
			{
				// Each existing value is cast to String, so a non-String cell would end the
				// request with a ClassCastException.
				newVals.addElement((String) vals.elementAt(x));
			}
			rsNew.addRow(newVals);
		}
		// place the new result set back in the binder
		m_binder.removeResultSet("Rows");
		// Removing first and then adding under the same name means later readers of "Rows" see
		// only the widened set.
		m_binder.addResultSet("Rows", rsNew);
	}

	/**
	 * Needs the "SystemDatabase" provider and a "sqlstmt" local; the connection is released both
	 * when the query fails and after the rows are copied, and a null result still yields an empty
	 * "Rows" set.
	 */
	public void doQuery() throws DataException, ServiceException
	{
		// get workspace
		Provider p = Providers.getProvider("SystemDatabase");
		Workspace w = null;
		ResultSet r = null;
		if (p != null)
		{
			w = (Workspace) p.getProvider();
			// get ResultSet
			try
			{
				String sqlstmt = m_binder.getLocal("sqlstmt");
				r = w.createResultSetSQL(sqlstmt);
			}
			catch (Exception e)
			{
				String msg = "SCT - DBInfoService.sctGetURL( ) - Workspace.createResultSetSQL( ) failed >> "
						+ e.getMessage();
				Log.error(msg);
				String errMsg = LocaleUtils.encodeMessage(
						"@csSctErrUnexInternal", null, e.getMessage());
				w.releaseConnection();
				throw new ServiceException(errMsg);
			}
			// put results into DataResultSet
			DataResultSet rs = new DataResultSet();
			try
			{
				if (r != null)
				{
					rs.copy(r);
				}
			}
			finally
			{
				// release connection
				w.releaseConnection();
			}
			// append to binder
			m_binder.addResultSet("Rows", rs);
		}
		else
		{
			throw new ServiceException("!csSctErrNoProvider");
		}
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}

	/**
	 * Writes to the "pelravia" trace section; with force set, it also prints the same text to
	 * standard output.
	 */
	protected void trace( boolean force, String caller, String msg) {

		String origin = this.getClass( ).getName( )+ "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
			
		Report.trace("pelravia", fullMsg, null);

		if ( force ) {
			System.out.println(fullMsg);
		}
	}

} // DBInfoService
