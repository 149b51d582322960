/*
 * Filters a service's request or response binder against per-service allow lists loaded from a
 * shared settings table. init reads each table row into a map keyed by service name. In the input
 * and output key columns, every "name(f1|f2)" item is gathered into one map placed at position 0,
 * and the "*" row's lists are cached as common keys. sanitizeInput and sanitizeOutput pick the
 * running service's list, append the common keys and pass it to sanitizeBinder, which evaluates
 * every entry as script through a PageMerger and drops local data keys not found in the result,
 * and result sets the map at position 0 does not name. init must run first, since everything
 * else reads the map it builds.
 */
package zendatra.server.sanitization;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service Sanitizer - Class to perform service inbound and outbound request
 * sanitization of a service request binder based on the white list settings
 * defined in the service sanitization settings table.
 * 
 */
public class ServiceSanitizer
{
	/**
	 * Environment flag read by the filter and by ServiceSanitizerUtils; when true, no sanitizer is
	 * built and the filter does nothing.
	 */
	public static final String F_DISABLE_SANITIZATION_SETTINGS = "DisableServiceSanitization";
	/**
	 * Key under which SharedObjects holds the settings table; a missing or empty table disables
	 * sanitization in init.
	 */
	public static final String TABLE_KEY_SANITIZATION_SETTINGS = "ServiceSanitizationSettings";
	/**
	 * Column naming the service a row applies to; the row whose value is "*" supplies keys common
	 * to all services.
	 */
	public static final String FIELD_SERVICE = "ServiceKey";
	public static final String FIELD_EXPECTED_INPUT_KEYS = "ExpectedInputKeys";
	public static final String FIELD_EXPECTED_OUTPUT_KEYS = "ExpectedOutputKeys";
	/**
	 * Columns stored as plain parsed lists with no result set expression handling.
	 */
	public static final String FILED_EXPECTED_MERGE_LOCALDATA_KEYS = "ExpectedMergeLocalDataKeys";
	public static final String FILED_EXPECTED_MERGE_ITEMSRESULTSETS_KEYS = "ExpectedMergeItemsResultSetsKeys";

	/**
	 * Flag indicating whether the service sanitization is disabled. It is set
	 * when the service sanitization settings table does not exist or is empty
	 */
	public boolean m_isDisableSanitization = false;

	/**
	 * Map of sanitization settings for all services defined in the
	 * ServiceSanitizationSettings table
	 */
	public Map<String, Map<String, List>> m_serviceSanitizationMap;

	/**
	 * Common inbound keys that should be included as allowed keys in
	 * all services. It will be defined in the wildcard service.
	 */
	public List<String> m_commonInputSanitizationKeys;

	/**
	 * Common outbound keys that should be included as allowed keys in
	 * all services. It will be defined in the wildcard service.
	 */
	public List<String> m_commonOutputSanitizationKeys;

	/**
	 * Default constructor
	 */
	public ServiceSanitizer() { }

	/**
	 * Initialized the service sanitizer by loading the service sanitization
	 * settings table.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void init() throws DataException, ServiceException
	{
		DataResultSet sanitizationTable =
				SharedObjects.getTable(TABLE_KEY_SANITIZATION_SETTINGS);
		// Returning here leaves m_serviceSanitizationMap null, so the flag is what keeps later
		// lookups away from it.
		if (sanitizationTable == null || sanitizationTable.isEmpty())
		{
			m_isDisableSanitization = true;
			return;
		}
		
		m_serviceSanitizationMap = new HashMap<String, Map<String, List>>();
		
		// One pass per row; several rows may share a ServiceKey, and their lists are then merged
		// into one settings map.
		for (sanitizationTable.first(); sanitizationTable.isRowPresent();
				sanitizationTable.next())
		{
			String serviceName = sanitizationTable.getStringValueByName(FIELD_SERVICE);
			Map<String, List> serviceSettingsMap = m_serviceSanitizationMap
					.get(serviceName);
			// Reusing an earlier row's map is what lets later rows for the same service add keys
			// instead of replacing them.
			if (serviceSettingsMap == null || serviceSettingsMap.isEmpty())
			{
				serviceSettingsMap = new HashMap<String, List>();
			}

			// Every column, ServiceKey included, is stored under its own field name as a parsed
			// list.
			for (int fieldNo = 0; fieldNo < sanitizationTable.getNumFields(); fieldNo++)
			{
				String fieldName = sanitizationTable.getFieldName(fieldNo);
				String fieldValue = sanitizationTable.getStringValue(fieldNo);
				List parsedFieldValues = StringUtils
						.makeListFromSequenceSimple(fieldValue);

				// Only the input and output key columns get result set expression handling; all
				// other columns keep the parsed list as is.
				if (FIELD_EXPECTED_OUTPUT_KEYS.equals(fieldName)
						|| FIELD_EXPECTED_INPUT_KEYS.equals(fieldName))
				{
					Map resultSetKeys = new HashMap();
					for (Iterator valueIterator = parsedFieldValues.iterator(); 
							valueIterator.hasNext();)
					{
						String parsedFieldValue = (String) valueIterator.next();
						// Example: "SearchResults(dDocName|dTitle)" gives index 13, name
						// "SearchResults" and fields "dDocName|dTitle", split on '|' into
						// [dDocName, dTitle]; index > 0 means an item such as "(a)" with nothing
						// before the parenthesis stays a plain key.
						int index = parsedFieldValue.lastIndexOf("(");
						/* Check for result set(fields) expression  pattern */
						if (index > 0 && parsedFieldValue.endsWith(")"))
						{
							String resultSetName = parsedFieldValue.substring(0,
									index);
							String resultSetFields = parsedFieldValue.substring(
									index + 1, parsedFieldValue.length() - 1);
							List<String> parsedResultSetFields = StringUtils
								.makeListFromSequence(resultSetFields, '|',
										'|', 32);
							
							/*Remove from the list*/
							valueIterator.remove(); 
							// The expression has already been taken out of the flat list, so that
							// list keeps only plain key names for List.contains; a later
							// expression with the same result set name replaces the earlier field
							// list.
							resultSetKeys.put(resultSetName,
									parsedResultSetFields);
						}
					}
					
					/*
					 * Get the existing values from the map and include in the
					 * parsedFieldValues list and also put the resultSetKeys to
					 * the parsedFieldValues list as the first element. If
					 * resultSetKeys list exists and is not empty. Since the
					 * comparision of allowed and actual keys is executed via
					 * List.contains and resultset expression list will be
					 * represented as a a hash map, the order of elements in the case of
					 *  resultSet expression is important 
					 */
					List parsedOldFieldValues = serviceSettingsMap.get(fieldName);
					// When an earlier row's list exists, its map at position 0 is folded into
					// resultSetKeys and dropped from that list, so the merged list ends up with at
					// most one map.
					if (parsedOldFieldValues != null && 
							!parsedOldFieldValues.isEmpty())
					{
						if (parsedOldFieldValues.get(0) instanceof HashMap)
						{
							resultSetKeys.putAll((Map) parsedOldFieldValues.get(0));
							parsedOldFieldValues.remove(0);
						}
						
						parsedFieldValues.addAll(parsedOldFieldValues);
					}
					
					if (resultSetKeys.size() > 0)
					{
						// The map must be first because sanitizeBinder only looks at element 0 for
						// it.
						parsedFieldValues.add(0, resultSetKeys);
					}

					/* Add wildcard as the first element of the list */
					if (parsedFieldValues.indexOf("*") > 0)
					{
						// The callers test only element 0 against "*", so a wildcard found further
						// down is copied to the front; e.g. ["a","*"] becomes ["*","a","*"], while
						// a "*" already at index 0 is left as is.
						parsedFieldValues.add(0, "*");
					}
				}
				
				serviceSettingsMap.put(fieldName, parsedFieldValues);
			}
					
			// Needed for a newly created settings map; for a reused one it just stores the same
			// object again.
			m_serviceSanitizationMap.put(serviceName, serviceSettingsMap);
		}
		
		/*Initialize the common allowed keys*/
		m_commonInputSanitizationKeys = getCommonInputSanitizationKeys();
		// Both common lists come from the "*" row and stay null when the table has no such row.
		m_commonOutputSanitizationKeys = getCommonOutputSanitizationKeys();
	}

	
	/**
	 * Sanitize the inbound binder based on the expected input keys defined in
	 * the service sanitization settings table
	 * 
	 * @param service
	 *            service object
	 * @param binder
	 *            The inbound binder which needs to be sanitized
	 * @throws DataException
	 */
	public void sanitizeInput(Service service, DataBinder binder)
			throws DataException
	{
		// An ordinary service with no row of its own fails the compliance check and passes through
		// unfiltered.
		if (m_isDisableSanitization
				|| !isServiceSanitizationCompliant(service))
		{
			return;
		}

		String serviceName = service.getServiceData().m_name;
		
		// getSanitizationParameter returns a fresh list, so the keys added below do not change the
		// stored settings.
		List sanitizationKeys = getInputSanitizationKeys(serviceName);
		if (sanitizationKeys == null && !skipServiceSanitization(service))
		{
			sanitizationKeys = new ArrayList();
		}
		
		// A null list, or one led by "*", leaves the binder untouched; this is how a service row
		// or the "*" row allows everything.
		if (sanitizationKeys == null
				|| sanitizationKeys.size() > 0
				&& sanitizationKeys.get(0).equals("*"))
		{
			return;
		}
		
		/*Include common (wildcard) allowed list of keys if any */
		if (m_commonInputSanitizationKeys != null)
		{
			// Keys from the "*" row are appended so every filtered service also accepts them.
			sanitizationKeys.addAll(m_commonInputSanitizationKeys);
		}
		
		/*Include persistent binder keys declared via cached object persistent keys*/
		List<String> persistentKeys = 
				(List<String>) service.getCachedObject("PersistentBinderKeys");
		// Keys a service registered under the cached object "PersistentBinderKeys" are also kept
		// on input; output sanitization does not add these.
		if (persistentKeys != null)
		{
			sanitizationKeys.addAll(persistentKeys);
		}
		
		// Sanitize the binder by removing un allowed fields.
		sanitizeBinder(service, binder, sanitizationKeys, true);
	}

	/**
	 * Sanitize the outgoing responce binder based on the expected output keys
	 * defined in the service sanitization settings table
	 * 
	 * @param service
	 *            service object
	 * @param binder
	 *            The out bound binder which needs to be sanitized
	 * @throws DataException
	 */
	public void sanitizeOutput(Service service, DataBinder binder) 
			throws DataException
	{
		// Same gate as sanitizeInput: disabled, or a non-SubService with no row, means the
		// response goes out unchanged.
		if (m_isDisableSanitization
				|| !isServiceSanitizationCompliant(service))
		{
			return;
		}

		String serviceName = service.getServiceData().m_name;
		// A fresh copy of the stored ExpectedOutputKeys list, so appending common keys below is
		// local to this call.
		List sanitizationKeys = getOutputSanitizationKeys(serviceName);
		if (sanitizationKeys == null && !skipServiceSanitization(service))
		{
			sanitizationKeys = new ArrayList();
		}
		
		// As on input, a null list or one led by "*" skips filtering, and no unsanitized copy is
		// cached in that case.
		if (sanitizationKeys == null
				|| sanitizationKeys.size() > 0
				&& sanitizationKeys.get(0).equals("*"))
		{
			return;
		}
		
		/*Include common allowed list of keys if any */
		if (m_commonOutputSanitizationKeys != null)
		{
			// Common output keys from the "*" row are appended; unlike input, persistent binder
			// keys are not added here.
			sanitizationKeys.addAll(m_commonOutputSanitizationKeys);
		}
		
		// Sanitize the binder by removing un allowed fields
		sanitizeBinder(service, binder, sanitizationKeys, false);
	}

	/**
	 * Sanitze the input binder by removing all the disallowed keys based on the
	 * white list defined in the list of expected keys(allowed keys)
	 * 
	 * @param service
	 *            service object
	 * @param binder
	 *            binder data
	 * @param expectedKeys
	 *            white list key settings
	 * @param isInboundRequest
	 *            flag indicating whether it is an inbound or outbound binder
	 *            sanitization request
	 * @throws DataException
	 */
	public void sanitizeBinder(Service service, DataBinder binder,
			List expectedKeys, boolean isInboundRequest) throws DataException
	{		
		// Verbose trace of the binder before any keys are removed, for comparison with the trace
		// at the end.
		if (Report.m_verbose)
		{
			Report.trace("sanitization",
					"Raw service "
							+ (isInboundRequest ? "request" : "response") + " binder for "
							+ service.getServiceData().m_name + ":"
							+ binder.toString()
							+ "\nEnd binder -------------------------------------\n ",
					null);
		}
		
		PageMerger pageMerger = createPageMerger(service, binder);
		// String entries are evaluated as script and each may expand into several keys, while the
		// result set map at index 0 is passed through unchanged.
		expectedKeys = evaluateScript(expectedKeys, pageMerger);
		DataBinder unsanitizedOutBinder = new DataBinder();
		
		// Keys are dropped through the iterator so the collection is not changed behind an active
		// loop.
		for (Iterator localDataIterator = binder.getLocalData().keySet()
				.iterator(); localDataIterator.hasNext();)
		{
			String localDataKey = (String) localDataIterator.next();
			String val;
			// For responses each value is copied before the allow check, so the cached unsanitized
			// binder holds every key, removed ones included.
			if (!isInboundRequest)
			{
				/* Keep a copy of the unsanitized local data for the response */
				val = binder.getLocal(localDataKey);
				unsanitizedOutBinder.putLocal(localDataKey, val);
			}

			boolean isExpected = expectedKeys.contains(localDataKey);
			// The cheaper exact List.contains runs first; StringUtils.containsIgnoreCase is
			// consulted only when it fails.
			isExpected = isExpected ? isExpected : StringUtils.containsIgnoreCase(expectedKeys, localDataKey);
			if (!isExpected)
			{
				localDataIterator.remove();
			}
		}
		
		Map<String, List> resultSetKeys = new HashMap<String, List>();
		// init puts the result set expression map only at index 0; with no map an empty one is
		// kept.
		if (!expectedKeys.isEmpty() && expectedKeys.get(0) instanceof Map) 
		{
			resultSetKeys = (Map<String, List>) expectedKeys.get(0);
		}
		
		// Each result set is viewed as a DataResultSet, copied into a new one when it is of
		// another type; only responses make use of this.
		for (Iterator resultsetIterator = binder.m_resultSets.keySet().iterator(); 
				resultsetIterator.hasNext();)
		{
			String resultSetName = (String) resultsetIterator.next();
			ResultSet resultSet = binder.getResultSet(resultSetName);
			DataResultSet rset = new DataResultSet();
			
			if (resultSet instanceof DataResultSet)
			{
				rset = (DataResultSet) resultSet;
			}
			else
			{
				rset.copy(resultSet);
			}

			// push unsanitized dataresultset value into the outboundbinder.
			if (!isInboundRequest)
			{
				// A separate copy goes into the unsanitized binder so it does not hold the
				// binder's own result set object.
				DataResultSet dset = new DataResultSet();
				dset.copy(rset);
				unsanitizedOutBinder.addResultSet(resultSetName, dset);
			}

			if (!resultSetKeys.containsKey(resultSetName))
			{
				resultsetIterator.remove();
			}
		}

		if (!isInboundRequest)
		{
			// Only responses cache the pre-filter binder on the service, under
			// "OutBoundUnsanitizedBinder".
			service.setCachedObject("OutBoundUnsanitizedBinder",
					unsanitizedOutBinder);
		}
		
		if (Report.m_verbose)
		{
			Report.trace("sanitization",
					"Sanitized service "
							+ (isInboundRequest ? "request" : "response") + " binder for "
							+ service.getServiceData().m_name + ":"
							+ binder.toString()
							+ "\nEnd binder -------------------------------------\n ",
					null);
		}
	}

	/**
	 * Method loops through the list of script/keys. If script exists then
	 * evaluate it
	 * 
	 * @param keys
	 *            list of keys
	 * @param pageMerger
	 *            page merger
	 * @throws DataException
	 */
	public List evaluateScript(List keys, PageMerger pageMerger)
			throws DataException
	{
		// A new list is built, so the caller's list is not modified.
		List evaluatedKeys = new ArrayList();
		try
		{
			// Order is kept, so a map at index 0 stays at index 0 for sanitizeBinder's check.
			for (int index = 0; index < keys.size(); index++)
			{
				Object key = keys.get(index);
				if (key instanceof String)
				{
					String evaluatedKey = pageMerger
							.evaluateScript((String) key);
					List<String> evaluatedChildKeys = StringUtils
							.makeListFromSequenceSimple(evaluatedKey);
					evaluatedKeys.addAll(evaluatedChildKeys);
				}
				else
				{
					evaluatedKeys.add(key);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from script evaluation, is logged and rethrown as
			// DataException, which aborts sanitizing this binder; the merger's temporary resources
			// are released in every case.
			Report.error(null,
					"Service Sanitizer initialization - Error evaluating script",
					e);
			throw new DataException(
					"Service Sanitizer initialization - Error evaluating script",
					e);
		}
		finally
		{
			/*
			 * Release the temporary resources held by the PageMerger
			 */
			pageMerger.releaseAllTemporary();
		}

		return evaluatedKeys;
	}

	/**
	 * Gets the page merger from execution context or creates a new one
	 * 
	 * @param service
	 *            service object
	 * @param binder
	 *            databinder is used to create page merger
	 * @return <code>PageMerger</code>
	 */
	public PageMerger createPageMerger(Service service, DataBinder binder)
	{
		// The service's own merger is preferred, so scripts see its current state.
		PageMerger pageMerger = service.getPageMerger();
		/* Create a new page merger object */
		if (pageMerger == null)
		{
			pageMerger = new PageMerger();
			// A newly built merger is initialised over the binder being sanitized, so scripts read
			// that binder's values.
			pageMerger.initImplement(binder, service);
		}
		
		return pageMerger;
	}

	/**
	 * Check whether the service is sanitization complaint or not. A service is
	 * sanitization complaint if sanitization counter part exists
	 * 
	 * @param service
	 *            service object
	 * @return <code>true</code> is sanitization counter parter exists else
	 *         <code>false</code>
	 */
	public boolean isServiceSanitizationCompliant(Service service)
	{
		// While sanitization is disabled every service counts as compliant.
		if (!m_isDisableSanitization)
		{
			/*Internal/SubService sanitization complaince is not verified*/
			if (skipServiceSanitization(service))
			{
				// SubServices count as compliant even without a row of their own.
				return true;
			}
			
			String serviceName = service.getServiceData().m_name;
			Map<String, List> serviceSanitizationSettings = getSanitizationSettings(serviceName);
			if (serviceSanitizationSettings == null)
			{
				// False here makes sanitizeInput and sanitizeOutput return without filtering.
				return false;
			}
		}

		return true;
	}

	/**
	 * Check whether the service should be skipped or not during service
	 * sanitization
	 * 
	 * @param service
	 * @return
	 */
	public boolean skipServiceSanitization(Service service)
	{
		String serviceType = service.getServiceData().m_serviceType;
		/*
		 * All sub/internal services are assumed to be sanitization
		 * compliant.
		 */
		if (serviceType != null && serviceType.equalsIgnoreCase("SubService"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get sanitization settings parameter list
	 * @param serviceName service name
	 * @param parameter parameter name
	 * @return parameter value list
	 */
	private List getSanitizationParameter(String serviceName, String parameter)
	{
		Map<String, List> serviceSanitizationSettings = getSanitizationSettings(serviceName);
		if (serviceSanitizationSettings == null)
		{
			// Null when the service has no row; the callers treat null as "no list".
			return null;
		}

		List mergeItemsResultSetsKeys = serviceSanitizationSettings.get(parameter);
		// A shallow copy: callers may add keys freely, but any map element is still the one held
		// in the stored settings.
		return new ArrayList(mergeItemsResultSetsKeys);
	}
	
	/**
	 * Gets the service sanitization counter parts
	 * 
	 * @param serviceName
	 *            service name
	 * @return
	 */
	private Map<String, List> getSanitizationSettings(String serviceName)
	{
		// Exact-case lookup by service name; the map is null while sanitization is disabled, so
		// callers check the flag first.
		return m_serviceSanitizationMap.get(serviceName);
	}

	/**
	 * Gets the list of common inbound allowed keys
	 * 
	 * @return
	 */
	public List<String> getCommonInputSanitizationKeys()
	{
		// Input keys from the "*" row, merged into every service's input list.
		return getInputSanitizationKeys("*");
	}

	/**
	 * Gets the list of common outbound allowed keys
	 * 
	 * @return
	 */
	public List<String> getCommonOutputSanitizationKeys()
	{
		// Output keys from the "*" row, merged into every service's output list.
		return getOutputSanitizationKeys("*");
	}
	
	/**
	 * Gets the list of keys that are allowed to pass through the service which
	 * is being sanitized.
	 * 
	 * @param serviceName
	 *            service name
	 * 
	 * @return list of allowed keys
	 */
	public List getInputSanitizationKeys(String serviceName)
	{
		return getSanitizationParameter(serviceName, FIELD_EXPECTED_INPUT_KEYS);
	}

	/**
	 * Gets the list of keys that are allowed to pass through the service which
	 * is being sanitized
	 * 
	 * @param serviceName
	 *            service name
	 * 
	 * @return list of allowed keys
	 */
	public List getOutputSanitizationKeys(String serviceName)
	{
		return getSanitizationParameter(serviceName, FIELD_EXPECTED_OUTPUT_KEYS);
	}

	/**
	 * Gets the list of keys that are allowed to pass through the service which
	 * is being sanitized
	 * 
	 * @param serviceName
	 *            service name
	 * 
	 * @return list of allowed keys
	 */
	public List getMergeLocalDataKeys(String serviceName)
	{
		return getSanitizationParameter(serviceName, FILED_EXPECTED_MERGE_LOCALDATA_KEYS);
	}

	/**
	 * Gets the list of keys that are allowed to pass through the service which
	 * is being sanitized
	 * 
	 * @param serviceName
	 *            service name
	 * 
	 * @return list of allowed keys
	 */
	public List getMergeItemsResultSetsKeys(String serviceName)
	{
		return getSanitizationParameter(serviceName, FILED_EXPECTED_MERGE_ITEMSRESULTSETS_KEYS);
	}
	
	/**
	 * Ignores its argument and always returns the same constant string.
	 */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152752 $";
	}
}
