/*
 * Filters the rows of a schema option list by source. init reads condition variables from the
 * calling Service to choose federated-search or SES filtering, and caches the ExternalSource table
 * with its column indexes. prepareFilterEx then binds the result set and locates the internal
 * column. checkRow is called once per row: it reads that column and passes the value to
 * checkAccess, which decides by testing one bit of the source's numeric capabilities or
 * search-engines value. Failures become dropped rows through handleException. init and
 * prepareFilterEx must run before checkRow, and releaseFilterResultSet and release drop the held
 * references afterwards.
 */
package lorladex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

/**
 * Schema security filter for internal and external sources.
 */
public class InternalExternalSourcesSchFilter implements SchemaSecurityFilter
{
	protected Service m_service;
	protected DataBinder m_binder;
	protected UserData m_userData;
	protected Properties m_userProperties;
	protected ResultSet m_resultSet;
	/**
	 * Set by init from condition variables. When both flags are true, checkAccess only ever tests
	 * the federated-search branch, because that branch comes first.
	 */
	protected boolean isFilterFederatedSearchCapableSources = false;
	protected boolean isFilterSESCapableSources = false;	
	protected SchemaData m_definition;
	protected String m_classifiedMarkingOrder;
	/**
	 * Position of the schInternalColumn field in the row vectors, or -1 when that field is not
	 * configured; checkRow then uses the value passed in.
	 */
	protected int internalColumnIndex=-1;
	/**
	 * Indexes into m_externalSourceRS, or -1 when the column is absent. While a needed index is
	 * negative, checkAccess rejects every source except the fixed names it handles first.
	 */
	protected int m_indexOfSourceName = -1;
	protected int m_indexOfCapabilities = -1;
	protected int m_indexOfSearchEngines = -1;
  /**
   * External source table
   */
	protected DataResultSet m_externalSourceRS;	
  /**
   * The field, if any, that uniquely identifies a row
   */
  protected FieldInfo m_primaryKeyInfo;
  /**
   * For ensuring an error is only logged once.
   */
  protected boolean m_hasReportedError = false;
	
	/**
	 * Must run before the other methods. When ShowUnfilteredOptionsLists is true it returns early
	 * and leaves both filter flags false, so checkRow keeps every row.
	 */
	public void init(ExecutionContext context) throws ServiceException
	{
		if (context instanceof Service)
		{
			m_service = (Service)context;
      if (m_service != null) {
        // Skip filtering when unfiltered option lists are requested
        if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists")) return;
      }
      // Set up resources for source name and capabilities
			if (m_service.isConditionVarTrue("isFilterFederatedSearchCapableSources")){
				isFilterFederatedSearchCapableSources = true;
        m_externalSourceRS = SharedObjects.getTable("ExternalSource");
        if (m_externalSourceRS != null) {
          try {
            // A missing column leaves the index at -1 instead of failing init.
            m_indexOfSourceName = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "sourceName");
          } catch(DataException ex) {
            m_indexOfSourceName = -1;
          }
          try {
            m_indexOfCapabilities = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "agentCapabilities");
          } catch(DataException ex) {
            m_indexOfCapabilities = -1;
          }
        }
			}
      // Set up resources for source name and SES capabilities
			if (m_service.isConditionVarTrue("isFilterSESCapableSources")){
				isFilterSESCapableSources = true;
        m_externalSourceRS = SharedObjects.getTable("ExternalSource");
        if (m_externalSourceRS != null) {
          try {
            m_indexOfSourceName = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "sourceName");
          } catch(DataException ex) {
            m_indexOfSourceName = -1;
          }
          try {
            m_indexOfSearchEngines = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "federatedSearchEngines");
          } catch(DataException ex) {
            m_indexOfSearchEngines = -1;
          }
        }
			}
		}
    // Reached with a null service only when the context was not a Service, so init fails for any
    // other kind of context.
    if (m_service == null) {
      String msg = LocaleUtils.encodeMessage("csDocumentAccessSecurityError", null);
      throw new ServiceException(msg);
    }
	} 

  public void prepareFilter(ResultSet rset, SchemaViewData definition,
			int requestedAuthorization)
  {
		prepareFilterEx(rset, definition, requestedAuthorization);
  }
	
  public void prepareFilterEx(ResultSet rset, SchemaData definition,
			int requestedAuthorization)
	{
		// With a column map, lookups by name go through an AliasingResultSet built over the raw
		// set.
		String map = definition.get("schSecurityImplementorColumnMap");
    if (map != null) {
			AliasingResultSet aliasingSet = new AliasingResultSet();
      aliasingSet.init(rset, map);
			m_resultSet = aliasingSet;
		} else {
			m_resultSet = rset;
		}
		m_binder = new DataBinder();
		m_definition = definition;
		// The key column is resolved on the raw rset, not the aliasing wrapper, so the stored
		// index is the position in the unaliased result set.
		String keyColumn = m_definition.get("schInternalColumn");
    if (keyColumn != null) {
      m_primaryKeyInfo = new FieldInfo();
      rset.getFieldInfo(keyColumn, m_primaryKeyInfo);
    internalColumnIndex = m_primaryKeyInfo.m_index;
    }
	}
	
  /**
   * Returns 1 to keep the row and 0 to drop it. val is the source name unless the row holds a
   * value in the internal column.
   */
  public int checkRow( String val, int curNumRows, Vector row)
	{
		Exception theException = null;
    String internalValue = val;
		// With IsExternalSourcesOnly set, a row whose internal value is cs (in any case) is
		// dropped before any other test, even when no capability filter is active.
		if (m_service != null && m_service.isConditionVarTrue("IsExternalSourcesOnly")){
      if (internalColumnIndex >= 0 && internalColumnIndex < row.size()) {
        internalValue = (String)row.elementAt(internalColumnIndex);
      }
      if (internalValue != null && internalValue.equalsIgnoreCase("cs")) {
        return 0;
      }  
    }
   
	// Without a capability filter every remaining row is kept, so checkAccess only runs when init
	// enabled one of the filters.
	if (!(isFilterFederatedSearchCapableSources || isFilterSESCapableSources))
      return 1;
	
    // Read again here because the earlier read only happens under IsExternalSourcesOnly.
    if(internalColumnIndex >= 0 && internalColumnIndex < row.size()){
      internalValue = (String)row.elementAt(internalColumnIndex);
    }
    try {
      boolean hasAccess = checkAccess(m_service, internalValue);
// the following could produce large amount of tracing data in Option list filter files.
// it is kept turned off except for debugging.
        if (SystemUtils.m_verbose) {
          // Used only for tracing; the placeholder stays when no key column was configured.
          String primaryKeyColumnValue = "unknown";
          if (m_primaryKeyInfo != null) {     
            primaryKeyColumnValue
              = (String)row.elementAt(m_primaryKeyInfo.m_index);
          }
              Report.trace("schemafilter", "object '" + m_definition.m_name 
                + "', row '" + primaryKeyColumnValue + "', access is "
                + hasAccess, null);
        }
      return (hasAccess) ? 1 : 0;
    } catch (DataException e) {
      theException = e;
    } catch (ServiceException e) {
      theException = e;
    }
    // Either checked exception from checkAccess drops the row instead of propagating to the
    // caller.
    if (theException != null)
    {
      return handleException(row, theException);
      }
			return 0;
    }
    
   /**
   * Log an exception with details about the object and row if it has not
   * been logged already.
   *
   * @param row the row being checked
   * @param theException the exception to report
   * @return 0, so the row is ignored
   */
  public int handleException(Vector row, Exception theException)
  {
    String primaryKeyValue = null;
    if (m_primaryKeyInfo != null) {
          primaryKeyValue = (String)row.elementAt(m_primaryKeyInfo.m_index);
        }
    String msg = LocaleUtils.encodeMessage(
          "csSchUnableToComputeAccess", null, m_definition.m_name,
          primaryKeyValue);
    // The flag lasts for the life of the instance, so only the first failure reaches the error
    // log, while every failure is still traced.
    if ( !m_hasReportedError) {
      m_hasReportedError = true;
      SystemUtils.err(theException, msg);
        }
    Report.trace("schemafilter",
        LocaleResources.localizeMessage(msg, null), theException);
    return 0;
    }
    
  // return true if the source passes the filter.

	public boolean checkAccess( Service service, String val
                             ) throws DataException, ServiceException  {

// Skip filtering when unfiltered option lists are requested
        if (m_service.isConditionVarTrue("ShowUnfilteredOptionsLists"))
          return true;

   		// In federated mode the cs and physical sources always pass; any other source needs a
   		// matching row in the table.
   		if (isFilterFederatedSearchCapableSources) {
      if(val.equalsIgnoreCase("cs") || val.equalsIgnoreCase("physical")) return true;
      // Load the external source table if it was not available at init
        if (m_externalSourceRS == null){
              m_externalSourceRS = SharedObjects.getTable("ExternalSource");
              if (m_externalSourceRS != null) {
              m_indexOfSourceName = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "sourceName");
              m_indexOfCapabilities = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "agentCapabilities");
              }
            }
            if (m_externalSourceRS != null && !m_externalSourceRS.isEmpty() && m_indexOfSourceName >= 0 &&
                m_indexOfCapabilities >= 0) {
              String capabilityStr;
              Vector row = m_externalSourceRS.findRow(m_indexOfSourceName, val);
              if (row == null) return false; // Source is not in table
              capabilityStr = (String)row.elementAt(m_indexOfCapabilities);
              // Empty or non-numeric text parses to 0 and fails. Bit 3 (mask 8) must be set, so a
              // value of 12 passes and a value of 4 does not.
              int capability = NumberUtils.parseInteger(capabilityStr, 0);
              if((capability & (1 << 3)) > 0) return true;
              else return false;
            } else return false;
			} else if (isFilterSESCapableSources) {
      // In SES mode the cs and physical sources are excluded outright, the opposite of the
      // federated branch.
      if(val.equalsIgnoreCase("cs") || val.equalsIgnoreCase("physical")) return false;
      // Load the external source table if it was not available at init
         if (m_externalSourceRS == null){
              m_externalSourceRS = SharedObjects.getTable("ExternalSource");
              if (m_externalSourceRS != null) {
              m_indexOfSourceName = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "sourceName");
              m_indexOfSearchEngines = ResultSetUtils.getIndexMustExist(m_externalSourceRS, "federatedSearchEngines");
              }
            }
            if (m_externalSourceRS != null && !m_externalSourceRS.isEmpty() && m_indexOfSourceName >= 0 && m_indexOfSearchEngines >= 0) {
              String searchEngineStr;
              Vector row = m_externalSourceRS.findRow(m_indexOfSourceName, val);
              if (row == null) return false; // Source is not in table
              searchEngineStr = (String)row.elementAt(m_indexOfSearchEngines);
              // The mask is bit 1 (value 2), so an engines value of 3 passes and a value of 5
              // fails.
              int engine = NumberUtils.parseInteger(searchEngineStr, 0);
              if((engine & ( 1 << 1)) > 0) return true;
              else return false;
            } else return false;
			}
		// Reached only when neither flag is set. checkRow returns before calling in that case, so
		// only direct callers get this pass.
		return true;		
	}
	
	/**
	 * Clears the per-pass state only. m_service stays until release, and the cached external table
	 * and its indexes are never cleared.
	 */
	public void releaseFilterResultSet()
	{
    m_resultSet = null;
		m_binder = null;
		m_definition = null;
	}
	
	public void release()
	{
		m_service = null;
	}
	
	/** Return version information for this filter. */
  public Object idcVersionInfo(Object obj)
  {
    // Returns a fixed string and ignores obj.
    return "releaseInfo=dev,releaseRevision=$Rev: 45318 $";
  }

}
