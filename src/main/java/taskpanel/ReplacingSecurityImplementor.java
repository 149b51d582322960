/*
 * Renames columns through a mapping table before handing security checks to the base implementor.
 * Binder values and result-set fields go from source to destination names, while the document
 * access security installed by init maps clause fields from destination back to source. Each
 * lookup moves the table's shared row cursor.
 */
package taskpanel;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.server.ServiceSecurityImplementor;

import java.util.Vector;

/**
 * Security implementor that maps column names between source and destination
 * names (given by a column mapping table) before checking security.
 */
final class ReplacingSecurityImplementor
	extends ServiceSecurityImplementor
{
	final DataResultSet drsColumns;
	final int indexDst;
	final int indexSrc;

	ReplacingSecurityImplementor(DataResultSet drsColumns, int indexDst, int indexSrc)
	{
		super();
		this.drsColumns = drsColumns;
		this.indexDst = indexDst;
		this.indexSrc = indexSrc;
	}

	/**
	 * findRow moves the table to the matching row, which getStringValue then reads. A name with no
	 * row, or a row whose source value is null, comes back unchanged.
	 */
	public String getReplacement(String strSuper)
	{
		String strReplace;
		if (null != drsColumns.findRow(indexDst, strSuper))
		{
			if (null != (strReplace = drsColumns.getStringValue(indexSrc)))
			{
				strSuper = strReplace;
			}
		}
		return strSuper;
	}

	public void init()
		throws ServiceException
	{
		m_docAccessSecurity = new ReplacingDocumentAccessSecurity(this);
		m_docAccessSecurity.m_securityImpl = this;
	}

	/**
	 * Only source columns present in db are copied, under their destination names; a null db
	 * yields an empty binder.
	 */
	public DataBinder getDataBinder(DataBinder db)
	{
		DataBinder dbNew = new DataBinder();
		String strSrc, strDst, strData;
		if (drsColumns.first()) do
		{
			strSrc = drsColumns.getStringValue(indexSrc);
			if (null != (strData = (db != null) ? db.getLocal(strSrc) : null))
			{
				strDst = drsColumns.getStringValue(indexDst);
				dbNew.putLocal(strDst, strData);
			}
		}
		while (drsColumns.next());
		return dbNew;
	}

	public ResultSet getResultSet(ResultSet rs)
	{
		DataResultSet rsNew = new DataResultSet();
		Vector vFields = new Vector();
		Vector vRow = new Vector();
		for (int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			// Fields without a row in the source column are dropped. Kept fields are renamed and
			// take their value from rs's current row, which gives a one-row result.
			if (null != drsColumns.findRow(indexSrc, fi.m_name))
			{
				vFields.add(fi);
				fi.m_name = drsColumns.getStringValue(indexDst);
				vRow.add(rs.getStringValue(i));
			}
		}
		rsNew.mergeFieldsWithFlags(vFields, 0);
		rsNew.addRow(vRow);
		rsNew.first();
		return rsNew;
	}

	public void checkSecurity(Service service, DataBinder db, ResultSet rs)
		throws ServiceException, DataException
	{
		super.checkSecurity(service, getDataBinder(db), getResultSet(rs));
	}

	public boolean checkAccess(
			Service service,
			DataBinder db,
			ResultSet rs,
			int desiredPriv)
		throws DataException, ServiceException
	{
		return super.checkAccess(service, getDataBinder(db), getResultSet(rs), desiredPriv);
	}
}
