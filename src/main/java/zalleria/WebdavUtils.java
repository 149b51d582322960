/*
 * Reads WebDAV request details from a DataBinder's environment values (ORIGINALURL, WEBDAVURL,
 * SERVER_PORT, CONTENT_LENGTH, HTTP_COOKIE, DESTINATION) and derives paths from them. URLs have
 * their query strings stripped first. getPrePath is the original URL minus its trailing WEBDAVURL
 * part, and getPath and getDestRef cut that prefix off to get a server-relative resource path. The
 * class also has small array and vector helpers, a GMT shift for dates, and send, which writes an
 * XML Document as UTF-8 bytes into the service's response. All methods are static and keep no
 * state; they only read or write the binder passed in.
 */
package zalleria;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataSerializeUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Helper functions for webdav
 *
 */
public class WebdavUtils
{

	/**
	 * Calculates the WebDAV namespace.
	 * @return namespace or null if none found
	 */
	public static String getNamespace(DataBinder data)
	{
		// Stays null only when data is null.
		String namespace = null;
		if(data != null)
		{
			// explodePath drops one leading and one trailing separator, so a WEBDAVURL of
			// "/content/a/b" gives ["content","a","b"] and the namespace "content".
			String[] path = explodePath(getWebdavUrl(data));
			// An empty or "/" URL explodes to the single element [""], which is treated as the
			// root "/"; a missing WEBDAVURL also ends up as "/".
			if(path != null && (!path[0].equals("") || path.length != 1))
			{
				namespace = path[0];
			}
			else
			{
				namespace = "/";
			}

		}
		return namespace;
	}

	/**
	 * Returns the pre path including the namespace.
	 * @return String the pre path with namespace information
	 */
	public static String getPrePath(DataBinder data)
	{
		String requestUrl = data.getEnvironmentValue("ORIGINALURL");
		requestUrl = WebdavUtils.getQueryStrippedUrl(requestUrl);
		String webdavUrl = getWebdavUrl(data);
		String retVal = null;
		if(requestUrl != null && webdavUrl != null)
		{
			// Assumes WEBDAVURL is the tail of the original URL. Example:
			// "/x/webdav/content/a.doc?q=1" is stripped to 23 chars, WEBDAVURL "/content/a.doc"
			// has 14, so the first 9 chars "/x/webdav" are the pre path.
			int length = requestUrl.length() - webdavUrl.length();
			retVal = requestUrl.substring(0, length);
		}
		else if(requestUrl != null && requestUrl.indexOf("/webdav") > -1)
		{
			// The 7 is the length of "/webdav", so the result runs up to and including the last
			// "/webdav", e.g. "/x/webdav/a" gives "/x/webdav".
			retVal = requestUrl.substring(0, requestUrl.lastIndexOf("/webdav") + 7);
		}
		// Null when ORIGINALURL is missing, or when WEBDAVURL is missing and the URL holds no
		// "/webdav".
		return retVal;
	}

	/**
	 * Returns the webdav URL.
	 * @return String the webdav URL
	 */
	public static String getWebdavUrl(DataBinder data)
	{
		String webdavUrl = data.getEnvironmentValue("WEBDAVURL");
		// Stripped so that its length lines up with the stripped ORIGINALURL in getPrePath.
		webdavUrl = WebdavUtils.getQueryStrippedUrl(webdavUrl);
		return webdavUrl;
	}

	/**
	 * Returns the part of <code>url</code> before the query string.
	 *
	 * @param url the URL to parse
	 * @return the URL up to the query string, or null if <code>url</code> is null
	 */
	public static String getQueryStrippedUrl (String url){
		if (url == null) {
			return url;
		}
		int endIndex = url.indexOf('?');
		// Without a '?', the whole string is kept; "a/b?c=1" gives "a/b".
		endIndex = endIndex < 0 ? url.length() : endIndex;
		return url.substring (0,endIndex);
	}

	/**
	 * Returns the server port for this request
	 */
	public static int getServerPort(DataBinder data)
	{
		String port = data.getEnvironmentValue("SERVER_PORT");
		if(port != null)
		{
			// Surrounding whitespace is tolerated; a value that cannot be parsed gives -1, the
			// same as a missing header.
			return NumberUtils.parseInteger(port.trim(), -1);
		}
		return -1;
	}

	/**
	 * Returns the length of the posted data.
	 * @param data the request binder
	 * @return length of data
	 */
	public static long getContentLength(DataBinder data)
	{
		if(data == null)
		{
			return 0L;
		}	
		String contentLengthString = data.getEnvironmentValue("CONTENT_LENGTH");
		if(contentLengthString != null)
		{
			contentLengthString = contentLengthString.trim();
		}
		// A missing or unparsable value parses to 0, and the check below also turns negative
		// lengths into 0.
		long contentLength = NumberUtils.parseLong(contentLengthString, 0L);
		if(contentLength > 0L)
		{
			return contentLength;
		}
		return 0L;
	}

	/**
	 * Returns the <code>InputStream</code> of the request.
	 *
	 * @param data the request binder holding the request body
	 * @return An <code>InputStream</code> that can be used to read the request
	 *         contents.
	 * @exception IOException if an input or output error occurs
	 */
	public static InputStream getInputStream(DataBinder data)
		throws IOException
	{
		long contentLength = getContentLength(data);
		byte[] requestBody = null;
		if(contentLength > 0)
		{
			// The body is read from the local value REQUEST_DAV_BODY and re-encoded as UTF-8; it
			// is only consulted when CONTENT_LENGTH is positive.
			String requestBodyStr = data.getLocal("REQUEST_DAV_BODY");
			requestBody = StringUtils.getBytes(requestBodyStr, "UTF8");
		}

		if(requestBody == null)
		{
			// Callers must handle null, which is returned when there is no positive content length
			// or no body bytes.
			return null;
		}

		return new ByteArrayInputStream(requestBody);
	}

	/**
	 * Get cookie value from the cookie header.
	 *
	 * @param data contains header info
	 * @param name of cookie
	 * @return the value of cookie
	 */
	public static String getCookie(DataBinder data, String name) 
	{
		String cookie = data.getEnvironmentValue("HTTP_COOKIE");
		if(cookie != null)
		{
			return DataSerializeUtils.parseCookie(cookie, name);
		}
		return null;
	}

	/**
	 * Set cookie in the cookie header to the specified request.
	 *
	 * @param data Stores HTTP header information
	 * @param name cookie name
	 * @param value cookie value
	 */
	public static void setCookie(DataBinder data, String name, String value) 
	{
		// Only the binder's HTTP_COOKIE value changes, so later getCookie calls on the same binder
		// see the new value. An existing cookie with the same value is left alone.
		String cookieHeader = data.getEnvironmentValue("HTTP_COOKIE");
		if(cookieHeader != null)
		{
			String cookieValue = DataSerializeUtils.parseCookie(cookieHeader, name);
			if(cookieValue != null)
			{
				if(!cookieValue.equals(value))
				{
					//Cookie already exists. Need to replace it.
					int start = findCookieName(cookieHeader, name);
					if(start < 0)
					{
						start = cookieHeader.length();
					}
					String prefix = cookieHeader.substring(0, start);
					String postfix = cookieHeader.substring(start);
					// The old value runs up to the next ';'. Example: replacing a in "a=1;b=2"
					// with 3 gives prefix "", postfix ";b=2", and the header "a=3;b=2".
					start = postfix.indexOf(";");
					if(start < 0)
					{
						start = postfix.length();
					}
					postfix = postfix.substring(start);
					String newCookieHeader = prefix + name + "=" + value + postfix;
					data.setEnvironmentValue("HTTP_COOKIE", newCookieHeader);
				}
			}
			else
			{
				//Just append the new cookie name and value to the existing cookie header.
				String newCookie = cookieHeader + ";" + name + "=" + value;  
				data.setEnvironmentValue("HTTP_COOKIE", newCookie);
			}
		}
		else
		{
			// With no header yet, the header becomes just this one pair.
			data.setEnvironmentValue("HTTP_COOKIE", name + "=" + value);
		}
	}

	private static int findCookieName(String header, String name)
	{
		for(int i = header.indexOf(name); i >= 0 && i < header.length(); i = header.indexOf(name, i + 1))
		{
			String before = header.substring(0, i).trim();
			String after = header.substring(i + name.length()).trim();
			if((before.length() == 0 || before.endsWith(";")) && after.startsWith("="))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Determines if user is logged on via HTTP request.
	 * Note that this may not be enough if Single Sign On is on. 
	 * @param data the request binder
	 * @return if true then user is logged on.
	 */
	public static boolean isLoggedOn(DataBinder data)
	{
		// Any value counts, even an empty string; only a missing header means not logged on.
		String user = data.getEnvironmentValue("HTTP_INTERNETUSER");
		if(user != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Break apart the contents of a URI into different parts, using '/' or '\' as 
	 * a delimiter.
	 *
	 *@param path the path to be broken apart
	 *@return an array with all the parts or null if path is null.
	 */
	public static String[] explodePath(String path)
	{
		if(path == null)
		{
			return null;
		}
		// Only one separator is trimmed at each end, so "//a" yields ["","a"], while "/a\\b/"
		// yields ["a","b"].
		String tempPath = new String(path);
		if(tempPath.startsWith("/") || tempPath.startsWith("\\"))
		{
			tempPath = tempPath.substring(1);
		}
		if(tempPath.endsWith("/") || tempPath.endsWith("\\"))
		{
			tempPath = tempPath.substring(0, tempPath.length() - 1);
		}
		// The regex is a character class holding '/' and '\'.
		return tempPath.split("[/\\\\]");
	}

	/**
	 * Converts a date to GMT date.
	 *
	 * @param date Date that needs to be converted
	 * @return converted Date
	 */
	public static Date getGMTDate(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		// The offset comes from the default time zone at the current instant, and its sign is
		// negated. For a zone of +1h without DST the offset is -3600000 ms, so the date moves back
		// one hour.
		int offset = -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
		return new Date(date.getTime() + offset);
	}

	/**
	 * Converts vector to String array
	 *
	 * @param v Vector of strings
	 * @return String array
	 */
	public static String[] toStringArray(Vector v)
	{
		String[] str = new String[v.size()];
		for(int i = 0; i < v.size(); i++)
		{
			// Every element must be a String or the cast throws ClassCastException.
			str[i] = (String) v.elementAt(i);
		}
		return str;
	}



	/**
	 * Get path of url. This path does not contain domain information
	 * and does not contain pre path
	 * e.g. webdav/content/archives/xyz/abc/def.xyz then this function will return 
	 * content/archives/xyz/abc/def.xyz
	 * @param data the databinder
	 */
	public static String getPath(DataBinder data) 
	{
		// Example: ORIGINALURL "/x/webdav/content/a.doc" with pre path "/x/webdav" gives
		// "/content/a.doc".
		String ref = data.getEnvironmentValue("ORIGINALURL");
		ref = WebdavUtils.getQueryStrippedUrl(ref);
		String pre = getPrePath(data);
		if(ref != null && pre != null)
		{
			ref = ref.substring(pre.length());
		}
		if(ref == null)
		{
			// PATH_INFO is used only when ORIGINALURL is absent.
			ref = data.getEnvironmentValue("PATH_INFO");	
		}
		if(ref == null)
		{
			ref = "/";
		}

		return ref;
	}

	/**
	 * Method returns the destination of move and copy requests
	 */
	public static String getDestRef(DataBinder data) throws ServiceException
	{
		// DESTINATION must be an absolute URL; if it is missing or malformed, the result is "/".
		String dest = data.getEnvironmentValue("DESTINATION");
		if(dest == null)
		{
			dest = "/";
		}

		URL url = null;
		try
		{
			url = new URL(dest);
		} catch(MalformedURLException me)
		{
			dest = "/";
		}
		if(url != null)
		{
		// Check that destination port is same as our source port
		// We ignore this check if no port in dest. (which is illegal behavior)
		if(!SharedObjects.getEnvValueAsBoolean("WebdavSkipMoveCopyPortCheck",true))
		{
			if(url.getPort() != -1 && 
				url.getPort() != DataBinderUtils.getInteger(data,"SERVER_PORT",-1))
			{
				String msg = LocaleUtils.encodeMessage(
							"csCannotMoveCopyToPort", null, Integer.toString(url.getPort()));
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = HttpURLConnection.HTTP_BAD_REQUEST;
				se.m_errorCode = -64;
				throw se;
			}
		}

			// Parse destination for our server refs			
			dest = url.toString();
			String prePath = getPrePath(data);
			// Drop the _dav realm prefix when the destination URL
			// does not use it.
			if(prePath != null && prePath.startsWith("/_dav") &&
				!url.getFile().contains("/_dav"))
			{
				// Five characters is the length of "/_dav", so "/_dav/x/webdav" becomes
				// "/x/webdav".
				prePath = prePath.substring(5);
			}
		int index = prePath == null ? -1 : dest.indexOf(prePath);
			dest = index < 0 ? url.getPath() : dest.substring(index + prePath.length());
			if(dest == null || dest.length() == 0)
			{
				// A destination equal to the pre path itself maps to the root.
				dest = "/";
			}
			else
			{
				//TODO: remove malformed encodings
				if((dest.charAt(0) != '/') && (dest.charAt(0) != '\\'))
				{
					dest = "/" + dest;
				}
			}		
		}
		return dest;
	}

	/**
	 * Checks if a string array contains a string.
	 * @param strarray the string array
	 * @param object compared string
	 * @return true if object is in the array
	 */
	public static boolean exists(String[] strarray, String object)
	{
		// Linear, case-sensitive scan using equals.
		for(int i = 0; i < strarray.length; i++)
		{
			if(strarray[i].equals(object))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends v2 vector to v1
	 * @param v1 modified vector
	 * @param v2 appended vector
	 */
	public static void appendVector(Vector v1, Vector v2)
	{
		// Appends in order to v1 in place and leaves v2 unchanged.
		for(int i = 0; i < v2.size(); i++)
		{
			v1.addElement(v2.elementAt(i));
		}
	}

	/**
	 * Converts the document to stream and sends it to client.
	 * @param xml document to be converted
	 * @param binder the response binder
	 * @param service the service that is used to send response to the client 
	 */
	public static void send(Document xml, DataBinder binder, Service service)
		throws ServiceException
	{
		String type = "text/xml" + "; charset=UTF-8";
		// The content type is set on the binder before the body, so it holds even when
		// serialization fails.
		binder.m_contentType = type;
		try
		{
			ByteArrayOutputStream webdavOutStream = new ByteArrayOutputStream();
			WebdavXMLUtils.writeXMLToStream(xml, webdavOutStream);
			// The whole document is buffered in memory and handed over as a byte array.
			service.setHtmlPageAsBytes(webdavOutStream.toByteArray());	
		} catch(Exception me)
		{
			String msg = LocaleUtils.encodeMessage("csCouldNotSendWebdavXMLToClient", null);
			Report.error("webdav", msg, me);
			ServiceException se = new ServiceException(msg, me);
			se.m_protocolCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			throw se;
		}
	}

	/**
	 * Returns a fixed info string and ignores arg.
	 */
	public static Object idcVersionInfo(Object arg)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 159351 $";
	}
}
