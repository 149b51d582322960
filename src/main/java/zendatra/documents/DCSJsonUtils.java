/*
 * Turns JSON response bodies from DCS requests into usable data and reads typed values out of the
 * resulting maps. Both parse methods drain the whole stream into a character buffer and parse it
 * with JsonUtils; one merges the result into a DataBinder, the other returns the raw map. The
 * accessor helpers then read single entries from such a map, returning a default or null whenever
 * the entry is absent or of the wrong type.
 */
package zendatra.documents;

import zendatra.common.FileUtils;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataSerializeUtils;
import zendatra.json.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DCSJsonUtils
{
	/**
	 * Copies to binder, json response as idc parameters.
	 * @param is
	 * @param responseBinder
	 * @throws ServiceException 
	 */
	public static void parseIsIdcJsonReponse(InputStream is, DataBinder responseBinder)
			throws ServiceException
	{
		try
		{
			// The response body is decoded as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			IdcCharArrayWriter buffer = new IdcCharArrayWriter();
			FileUtils.copyReaderToWriter(reader, buffer);

			Map jsonBinder = new HashMap();
			// An empty body leaves jsonBinder as an empty map, so the merge below adds nothing and
			// the parser is never called.
			if (buffer.m_length > 0)
			{
				// Only the first m_length characters of the buffer are parsed, starting at offset
				// 0.
				jsonBinder = JsonUtils.createObject(buffer.m_charArray, new int[]{0}, buffer.m_length);
			}

			buffer = buffer.release();

			JsonUtils.mergeIntoDataBinder(jsonBinder, responseBinder);

			DataSerializeUtils.determineParameterizedLocalization(responseBinder, null);
		}
		catch (IOException e)
		{
			// Any read or parse failure becomes a ServiceException with code -5 and the
			// csDCSFailedToParseResponse key carrying the cause text.
			String msg = LocaleUtils.encodeMessage("csDCSFailedToParseResponse", e.getMessage());
			throw new ServiceException(-5, msg);
		}
	}

	public static Map parseRestJsonReponse(InputStream is) throws ServiceException, IOException
	{
		// Stays an empty map for an empty body, so callers never receive null from this method.
		Map jsonResponseMap = new HashMap();		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		IdcCharArrayWriter buffer = new IdcCharArrayWriter();
		FileUtils.copyReaderToWriter(reader, buffer);
		
		int size = buffer.m_length;
		if (size > 0)
		{
			try {
				jsonResponseMap = JsonUtils.createObject(buffer.m_charArray, new int[]{0}, size);
			}
			catch (IOException inputError) {
				StringBuilder tmpBuilder;
				if (null != buffer.m_charArray) {
					tmpBuilder = new StringBuilder();
					// On a parse failure the raw body is traced under hybridecm.client to help
					// diagnose the bad response, then the error is rethrown as a plain IOException
					// with the same message.
					Report.trace("hybridecm.client", "Error while parsing response - Response", null);
					for (int i=0; i < size; i++)  {  tmpBuilder.append(buffer.m_charArray[i]); }
					Report.trace("hybridecm.client", tmpBuilder.toString(), null);
				}
				throw(new IOException(inputError.getMessage()));
			}
		}
		
		buffer = buffer.release();
		
		return jsonResponseMap;
	}
	
	public static String getEntryValueAsString(Map responseMap, String responseKey, String defaultValue)
	{
		Object objValue = responseMap.get(responseKey);
		// A missing key or any value that is not a String yields defaultValue.
		if (objValue instanceof String == false)
		{
			return defaultValue;
		}
		
		return objValue.toString();
	}
	
	public static int getEntryValueAsInteger(Map responseMap, String responseKey, int defaultValue)
	{
		Object objValue = responseMap.get(responseKey);
		if (objValue instanceof String == false)
		{
			return defaultValue;
		}
		
		// For example, an entry "size" mapped to the string "12" returns 12.
		return NumberUtils.parseInteger(objValue.toString(), defaultValue);
	}
	
	public static boolean getEntryValueAsBoolean(Map responseMap, String responseKey, boolean defaultValue)
	{
		Object objValue = responseMap.get(responseKey);
		if (objValue instanceof String == false)
		{
			return defaultValue;
		}
		
		return StringUtils.convertToBool(objValue.toString(), defaultValue);
	} 
	
	public static List getItemsList(Map responseMap, String responseKey)
	{
		Object objValue = responseMap.get(responseKey);
		// Returns null rather than an empty list when the key is missing or holds no List, so
		// callers must null-check.
		if (objValue instanceof List == false)
		{
			return null;
		}
		
		return (ArrayList)objValue;
	}
	
	public static Map getEntryAsMap(Map responseMap, String responseKey)
	{
		Object objValue = responseMap.get(responseKey);
		// Same null contract as getItemsList, applied to nested objects.
		if (objValue instanceof Map == false)
		{
			return null;
		}
		
		return (Map)objValue;
	}
	
	public static void copyToLocalIfNotEmpty(Map responseMap, DataBinder destBinder, String fromKey, String toKey)
	{
		Object obj = responseMap.get(fromKey);
		// Only String values are copied; an empty string is still written, while a missing or
		// non-String entry leaves destBinder untouched.
		if (obj instanceof String == false)
		{
			return;
		}
		
		if (null == toKey || toKey.isEmpty())
		{
			// By default put to local using same name
			toKey = fromKey;
		}
				
		destBinder.putLocal(toKey, (String)obj);
	}
		
	/**
	 * Returns the release and revision info of this class.
	 * 
	 * @param context
	 * @return the version info string
	 */
	public static Object idcVersionInfo(Object context)
	{
		String releaseInfoString = "dev", revisionString = "$Rev: 134422 $";
		return "releaseInfo=" + releaseInfoString + ",releaseRevision="	+ revisionString;
	}	
}
