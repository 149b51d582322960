/*
 * Decides row by row whether the current user may see entries in a schema-driven list, based on
 * each row's classified marking. init reads the user's uClassifiedMarkings and the configured
 * NorraNoClassifiedMarkingOrder to build the set of markings the user may see.
 * prepareFilterEx records the result set and the column that holds each row's marking. checkRow is
 * then called for each row and returns 1 when checkAccess finds that row's marking in the user's
 * set, otherwise 0. When the ShowUnfilteredOptionsLists condition is true, every row is allowed.
 * The release methods clear per-scan and per-request state, so prepareFilterEx and init must run
 * again before the filter is reused.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

/**
 * This class is a SchemaSecurityFilter.
 *
 * This class is used to filter collections based off the classification markings of the collection. Each row of a
 * collection has a classification markings value.  This classification markings value of the row is verified against
 * the user's authorized Classification Markings.  If the row's classification markings are not valid, the row is
 * marked as not able to be accessed by the user.
 */
public class ClassifiedMarkingsSecurityFilter implements SchemaSecurityFilter
{
	protected Service            m_service;
	protected DataBinder         m_binder;
	protected UserData           m_userData;
	protected Properties         m_userProperties;
	protected ResultSet          m_resultSet;
	protected Vector             m_userClassifiedMarkingsVec;
	protected SchemaData         m_definition;
	protected String             m_classifiedMarkingOrder;
	/**
	 * Position in each row of the schInternalColumn, whose value is the marking tested; -1 means
	 * the value passed to checkRow is used instead.
	 */
	protected int                internalColumnIndex = -1;
	protected FieldInfo          m_primaryKeyInfo;
	/**
	 * Limits the system error log to at most one report per filter instance.
	 */
	protected boolean            m_hasReportedError = false;

	/**
	 * Initializes the filter using the given context.
	 *
	 * @param context the ExecutionContext to initialize the filter from
	 * @throws ServiceException to indicate initialize failure
	 */
	@Override
	public void init(ExecutionContext context) throws ServiceException
	{
		// A context that is not a Service leaves m_service null and ends in the ServiceException
		// below.
		if (context instanceof Service )
		{
			m_service = (Service)context;

			//Looking for ShowUnfilteredOptionsLists variable which, when set to true, causes filter to not be used
			if (null != m_service && m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
			{
				// Returning here leaves the user's markings list null; checkAccess still allows
				// every row because it tests the same condition first.
				return;
			}

			m_userData = m_service.getUserData();
			m_userProperties = m_userData.getProperties();

			//Retrieving user's classifications markings
			String userClassifiedMarkings = ", " + (String)m_userProperties.get("uClassifiedMarkings") + ",";

			//Retrieving classification marking order
			m_classifiedMarkingOrder = ", " + SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder") + ",";

			//Checking if the user's classifications markings are in the classification marking order
			//If it is is, we strip out all the markings before the user's level
			if( m_classifiedMarkingOrder != null && m_classifiedMarkingOrder.length() > 0 && userClassifiedMarkings.length() > 3 )
			{
				// Both strings were wrapped as ", value," so that indexOf matches whole entries.
				// With an order of "A, B, C" and a user marking of "B", the search is for ", B,"
				// inside ", A, B, C,". The length check (more than 3) skips an empty marking,
				// which wraps to just ", ,".
				int theindex = m_classifiedMarkingOrder.indexOf(userClassifiedMarkings);
				if( theindex >= 0 )
				{
					// A hit replaces the user's marking with that marking and every marking after
					// it in the order, so "B" becomes ", B, C," and grants both B and C. When
					// there is no hit, only the user's own markings are kept.
					userClassifiedMarkings = m_classifiedMarkingOrder.substring(theindex);
				}
			}

			//Parse the user's classification markings into a list
			if (userClassifiedMarkings != null && userClassifiedMarkings.length() > 0)
			{
				// Splits on ',' with '^' as the escape character; checkAccess searches this
				// vector.
				m_userClassifiedMarkingsVec = StringUtils.parseArrayEx(userClassifiedMarkings, ',', '^', true);
			}
		}

		if (null == m_service)
		{
			String msg = LocaleUtils.encodeMessage("csDocumentAccessSecurityError", null);
			throw new ServiceException(msg);
		}
	}

	/**
	 * Prepares the filter.
	 *
	 * @param rset the ResultSet to scan through
	 * @param definition the definition for the collection
	 * @param requestedAuthorization the type of authorization requested on this object
	 */
	@Override
	public void prepareFilter(ResultSet rset, SchemaViewData definition, int requestedAuthorization)
	{
		prepareFilterEx(rset, definition, requestedAuthorization);
	}


	/**
	 * m_resultSet becomes an aliasing wrapper when schSecurityImplementorColumnMap is set, but the
	 * internal column index is still looked up on rset itself.
	 */
	@Override
	public void prepareFilterEx(ResultSet rset, SchemaData definition, int requestedAuthorization)
	{
		String map = definition.get("schSecurityImplementorColumnMap");
		if (map != null)
		{
			AliasingResultSet aliasingSet = new AliasingResultSet();
			aliasingSet.init(rset, map);
			m_resultSet = aliasingSet;
		}
		else
		{
			m_resultSet = rset;
		}
		m_binder = new DataBinder();
		m_definition = definition;
		String primaryKeyColumn = m_definition.get("schInternalColumn");

		if (primaryKeyColumn != null)
		{
			m_primaryKeyInfo = new FieldInfo();
			rset.getFieldInfo(primaryKeyColumn, m_primaryKeyInfo);
			internalColumnIndex = m_primaryKeyInfo.m_index;
		}
	}

	/**
	 * Checks a row obtained from scanning through the result set.
	 *
	 * @param val the value to check when the internal column is not available
	 * @param curNumRows the current count of rows to be scanned
	 * @param row the current row to be checked for authorization
	 */
	@Override
	public int checkRow(String val, int curNumRows, Vector row)
	{
		// The row's marking comes from the internal column when that index lies inside the row;
		// otherwise val is used.
		Exception theException = null;
		String internalValue = val;
		if (internalColumnIndex >=0 && internalColumnIndex < row.size())
		{
			internalValue = (String)row.elementAt(internalColumnIndex);
		}

		try
		{
			boolean hasAccess = checkAccess(m_service, internalValue);
			if (SystemUtils.m_verbose)
			{
				String primaryKeyColumnValue = "unknown";
				if (null != m_primaryKeyInfo)
				{
					primaryKeyColumnValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
				}
				Report.trace("schemafilter", "object '" + m_definition.m_name +
							 "', row '" + primaryKeyColumnValue + "', access is " + hasAccess, null);
			}
			return hasAccess ? 1 : 0;

		}
		catch (DataException e)
		{
			theException = e;
		}
		catch (ServiceException e)
		{
			theException = e;
		}

		if (null != theException)
		{
			// Any DataException or ServiceException from checkAccess denies the row through
			// handleException.
			return handleException(row, theException);
		}
		return 0;
	}

	/**
	 * Always returns 0, which denies the row; the key column value is included in the message when
	 * it is known.
	 */
	public int handleException(Vector row, Exception theException)
	{
		String primaryKeyValue = null;
		if (null != m_primaryKeyInfo)
		{
			primaryKeyValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
		}
		// get error string
		String msg = LocaleUtils.encodeMessage(
			"csSchUnableToComputeAccess", null, m_definition.m_name, primaryKeyValue);
		// Only the first failure goes to SystemUtils.err, while every failure is traced under
		// "schemafilter".
		if (!m_hasReportedError)
		{
			m_hasReportedError = true;
			SystemUtils.err(theException, msg);
		}
		Report.trace("schemafilter", LocaleResources.localizeMessage(msg, null), theException);
		return 0;
	}

	/**
	 * Checks to see if the given classification marking value
	 * is contained within the list of classification markings authorized for the user.
	 *
	 * @param val		The classification marking value of the row being scanned
	 * @return true     If the designated row has the required authorization to be returned upon scan
	 */
	public boolean checkAccess(Service service, String val) throws DataException, ServiceException
	{

		//Looking for ShowUnfilteredOptionsLists variable which, when set to true, causes filter to not be used
		if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
		{
			// This bypass is checked on every row, not only in init.
			return true;
		}

		//Checks to see if the given row's classification markings is within the user's authorized list
		if (m_userClassifiedMarkingsVec != null && m_userClassifiedMarkingsVec.size() > 0 && m_userClassifiedMarkingsVec.contains(val))
		{
			// The match is an exact equals on the list entries, so a null or differently cased
			// marking is denied, as is every row when the list is null or empty.
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Releases the result set referenced by this filter.
	 */
	@Override
	public void releaseFilterResultSet()
	{
		// After this, prepareFilterEx must run again before any further checkRow call, since
		// checkRow and handleException read m_definition.
		m_resultSet = null;
		m_binder = null;
		m_definition = null;
	}

	/**
	 * Releases this filter.
	 */
	@Override
	public void release()
	{
		// checkAccess reads m_service, so init must run again before the filter is reused.
		m_service = null;
	}

	/** Reports version information */
	public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 45318 $";
  }
}
