/*
 * Installs and uninstalls the Taskpanel component as a server filter. doFilter reads the event
 * name from the context's cached "filterParameter" and dispatches to install, uninstall or proxy
 * detection. Install adds a user metadata field through doInstall, which calls
 * addUpdateUserMetaData, which picks a free override bit with calculateOverrideBitFlag; progress
 * is recorded in the loader's DB config values so later starts skip finished steps. Proxy
 * detection stores the found RSS proxy host and port as shared environment values. Uninstall
 * deletes the panes listed in the shared table taskpanel_DefaultPanes, Config rows and the
 * metadata field, while configPanelsForComponents checks those same panes in as documents.
 */
package taskpanel;

import commonutils.util.CUCommonUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.datastoredesign.DataDesignConfigInfo;
import zendatra.server.datastoredesign.DataDesignInstallUtils;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garroria.GarroRiaInstallFilter;

public class TaskPanelInstallFilter implements FilterImplementor
{

	/**
	 * Version key under which doInstall reads and writes the "ComponentUpdate" config value; the
	 * stored value, not this string, tells whether the metadata step has run ("2" once done).
	 */
	String m_strInstallVersion = "11.1.2.0 07/02/08";
	
	/**
	 * Name of the user metadata field that doInstall adds and doUninstall deletes; its caption is
	 * this name prefixed with "ap", and doInstall checks for a Users table column of the same
	 * name.
	 */
	String m_strTaskpanelUserMeta = "uTaskpanelHomePageRemove";
	
	/**
	 * Bounds for override bit flags chosen by calculateOverrideBitFlag: flags run from 16 (1 << 4)
	 * up to 536870912 (1 << 29), each a single power of two.
	 */
	protected static final int m_highBitValue = (1 << 29);
	protected static final int m_lowBitValue = (1 << 4);
	
	/**
	 * Matches a "PROXY host:port" entry in a proxy auto-config script: optional user info ending
	 * in "@", then a dotted IPv4 address or a domain name ending in a 2 to 6 letter top-level
	 * part, then a colon and up to four port digits. Only lowercase letters appear in the
	 * character classes.
	 */
	final static String proxyRegex = "PROXY\\s?"
		      + "(([0-9a-z_!~*'().&=+$%-]+: )?[0-9a-z_!~*'().&=+$%-]+@)?" // user@
		      // host | IP
		      + "(([0-9]{1,3}\\.){3}[0-9]{1,3}" // IP | DOMAIN
		      + "|([0-9a-z_!~*'()-]+\\.)*" // domain name
		      + "([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\." // second level domain
		      + "[a-z]{2,6})" // top level domain
		      + ":([0-9]{1,4})?"; // port
	
	/** Option list key of the user metadata field for removing the taskpanel home page */
	
	String m_strTaskpanelRemoveHomePage = "Users_TaskpanelHomePageRemoveList";
	

	/**
	 * Runs the install and uninstall steps for the filter event passed in "filterParameter".
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException 
	{
		String param = null;
		// The event name arrives as a cached object; a missing or non-String value is not an event
		// this filter handles, so it passes straight through.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj == null || !(paramObj instanceof String))
		{
			return CONTINUE;
		}
		param = (String)paramObj;

		// The start time and startTrace pair with endTrace in the finally block, so every exit
		// from the try below, including the early version return and exceptions, logs the elapsed
		// time.
		long lStartTime = System.currentTimeMillis();
		GarroRiaInstallFilter.startTrace(param,this.getClass(),"doFilter()");
		
		// On a provisional server the install event is skipped entirely.
		boolean isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);

		try
		{
			// Product versions whose major number is 6 or below are ignored; getSignificantVersion
			// turns "11.1.2" into 11.
			if (getSignificantVersion()<= 6)
			{
				return CONTINUE;
			}
			// A loader context supplies the loader directly, and its workspace when none was
			// passed in; a Service context gets a newly created loader from the class factory. Any
			// other context leaves loader null.
			IdcExtendedLoader loader = null;
			if (cxt instanceof IdcExtendedLoader)
			{
				loader = (IdcExtendedLoader)cxt;

				if (ws == null)
				{
					ws = loader.getLoaderWorkspace();
				}
			}
			else if (cxt instanceof Service)
			{
				loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
			}
	

			// The config-init, cache-load and initSubjects events are accepted but need no work
			// here.
			if (param.equals("extraAfterConfigInit") == true ||
					param.equals("extraBeforeCacheLoadInit") == true)
			{
				
			}
			else if (param.equals("extraAfterServicesLoadInit") == true && !isProvisional)
			{	
				// doInstall runs first, then TASKPANEL_OPTION_LISTS_UPDATE with the same binder,
				// then the component check and proxy detection; doInstall catches its own errors,
				// so the later steps still run when it fails.
				doInstall(loader, ws, binder, cxt);
				CompInstallUtils.executeService(ws, "TASKPANEL_OPTION_LISTS_UPDATE",binder);
				
				// "DisabledTaskpanel" is set to "1" when either ContentFolios or Taskpanel is not
				// enabled; nothing here clears it.
				ComponentListEditor cle = new ComponentListEditor();
		    	cle.init(false);
				if(!cle.isComponentEnabled("ContentFolios") || !cle.isComponentEnabled("Taskpanel"))
				{
					SharedObjects.putEnvironmentValue("DisabledTaskpanel", "1");
		    		
				}
				
				getAutoDetectProxyURL(cxt);
			}
			else if (param.equals("initSubjects") == true)
			{
				
			}
			else if (param.equals("TaskpanelComponentUninstallFilter") == true)
			{
				// doUninstall logs its own errors, so this event never throws from the uninstall
				// steps.
				doUninstall(loader, ws, binder, cxt);
			}
			
		}
		finally
		{
			GarroRiaInstallFilter.endTrace(param,this.getClass(),"doFilter()", lStartTime);	
		}

		// Every return in this method is CONTINUE, so the filter never ends the chain by its
		// result.
		return CONTINUE;
	}

	/**
	 * Finds a proxy that can reach the URL in ExternalURLToTestAutoDetectProxy, trying in turn the
	 * proxy already stored in the environment, the JVM's system proxy selection, and a WPAD
	 * script; each stage runs only if the earlier ones did not succeed. Results go into
	 * RssProxyServerAutoDetected and RssProxyPortAutoDetected, and a successful test connection
	 * sets lastRssConnectionSuccessStatus to "autodetect". Nothing happens when the test URL is
	 * unset or empty.
	 */
	public void getAutoDetectProxyURL(ExecutionContext cxt)
    {
    	URL url = null;
    	String proxyHost = "";
    	InetSocketAddress addr = null;
    	boolean proxyFound = false;
    	
		String externalUrlToTest = SharedObjects.getEnvironmentValue("ExternalURLToTestAutoDetectProxy");

		if(externalUrlToTest !=null && externalUrlToTest.length() >0)
		{
	    	String proxyHostSetAtEnv  = SharedObjects.getEnvironmentValue("RssProxyServerAutoDetected");
			// The stored port defaults to 80 when unset; in this method it only feeds the error
			// message.
			int proxyPortSetAtEnv = SharedObjects.getEnvironmentInt("RssProxyPortAutoDetected", 80);

			if(proxyHostSetAtEnv !=null && proxyHostSetAtEnv.length() >0)
			{
				try {
					// Stage one: test the stored proxy by opening and closing an input stream to
					// the test URL; a failure is logged with host, port and URL and falls through
					// to the next stage.
					URLConnection testCon = TaskpanelUtils.getURLConnectionFromEnvProxySettings(externalUrlToTest);
					testCon.getInputStream().close();
					SharedObjects.putEnvironmentValue("lastRssConnectionSuccessStatus", "autodetect");
					proxyFound = true;
				}catch(Exception e)
				{
					Report.error("taskpanel", LocaleResources.getString("csTaskpanelRssProxyConfigurationError", cxt, new Object[] { proxyHostSetAtEnv, proxyPortSetAtEnv, externalUrlToTest }),e);
				}
			}
			
			if(!proxyFound)
			{
				// Stage two: ProxySelector is queried with java.net.useSystemProxies set to
				// "true", and the earlier property value is put back afterwards when there was
				// one.
				String currentSystemProxyProperty = System.getProperty("java.net.useSystemProxies");
				try
				{
					System.setProperty("java.net.useSystemProxies","true");
					List l = ProxySelector.getDefault().select(new URI(externalUrlToTest));
					Iterator iter = l.iterator();
					while (iter.hasNext()) {
						Proxy proxy = (Proxy) iter.next();
						// The first entry that is not a direct connection wins; its host and port
						// are stored before the test, so they stay in the environment even if the
						// test connection fails.
						if (!Proxy.NO_PROXY.equals(proxy)) {
							addr = (InetSocketAddress) proxy.address();
							break;
						}
					}
	
					if (addr != null) {

						proxyHost = addr.getHostName();
						
						int proxyPort = addr.getPort();
						SharedObjects.putEnvironmentValue("RssProxyServerAutoDetected", proxyHost);
						SharedObjects.putEnvironmentValue("RssProxyPortAutoDetected", proxyPort+"");
						
		    			try {
		    				URLConnection testCon = TaskpanelUtils.getURLConnectionFromEnvProxySettings(externalUrlToTest);
		    				testCon.getInputStream().close();
		    				SharedObjects.putEnvironmentValue("lastRssConnectionSuccessStatus", "autodetect");
		    				proxyFound = true;
		    			}catch(Exception e) {}
					}
				}
				catch(Exception e)
				{
				}
				if(currentSystemProxyProperty!=null)
				{
					System.setProperty("java.net.useSystemProxies",currentSystemProxyProperty);
				}
			}
			
			if(!proxyFound)
			{
			
		    	// Stage three: fetch the WPAD script wpad.dat from the host named wpad, and
		    	// proxy.pac from the same host if that first request throws.
		    	try {
		    		url = new URL("http://wpad/wpad.dat");
			    	URLConnection c = null;
			    	InputStream is = null;
			    	try {
			    		c = url.openConnection();
			    		is = c.getInputStream();
			    	}catch(Exception e)
			    	{
				    	url = new URL("http://wpad/proxy.pac");
				    	c = url.openConnection();
				    	is = c.getInputStream();
			    	}
		    		
		    		// The Content-Encoding header is tried as a charset name; a null or unknown
		    		// name makes Charset.forName throw, which leaves cs null and the reader falls
		    		// back to the platform default charset.
		    		String strEncoding = c.getContentEncoding();
					Charset cs = null;
					try {
						cs = Charset.forName(strEncoding);
					} catch (Throwable t) {
						cs = null;
					}
					Reader r;
					if (cs == null) {
						r = new InputStreamReader(is);
					} else {
						r = new InputStreamReader(is, cs);
					}
		    		// Reads the whole script into memory in 255-character chunks; the reader is
		    		// closed even when a read fails.
		    		StringBuffer sb = new StringBuffer();
		            char[] buffer = new char[255];
		            try {
		                int i = r.read(buffer);
		                while (i != -1) {
		                    sb.append(buffer, 0, i);
		                    i = r.read(buffer);
		                }
		            } finally {
		                r.close();
		            }
			        if (sb.length() > 0) {
			        	String oResult = sb.toString();
			
			                Pattern p = Pattern.compile(proxyRegex);
			                Matcher m = p.matcher(oResult);
			
			                // Only the first match is used. After dropping the six-character
			                // "PROXY " prefix the text is split at the last colon: a match ending
			                // in ":8080" gives port "8080" and the text before the colon as host,
			                // while one ending in ":8" or ":" has fewer than two characters after
			                // the colon, so nothing is stored and proxyFound stays false.
			                if (m.find()) {
		                    String proxyHostPortStr = oResult.substring(m.start(), m.end());
		                    proxyHostPortStr = proxyHostPortStr.substring("PROXY ".length());
		                    int portIndex = proxyHostPortStr.lastIndexOf(":");
		                    String proxyPortStr = "80";
		                    String proxyHostStr = proxyHostPortStr;
		                    if (portIndex > 0 && proxyHostPortStr.length() > portIndex + 2) {
		                    	proxyPortStr = proxyHostPortStr.substring(portIndex+1);
		                    	proxyHostStr = proxyHostPortStr.substring(0, portIndex);
		                    	SharedObjects.putEnvironmentValue("RssProxyServerAutoDetected", proxyHostStr);
		            			SharedObjects.putEnvironmentValue("RssProxyPortAutoDetected", proxyPortStr);
		            			// proxyFound is set before the test; when the test through the
		            			// proxy fails, a direct connection to the test URL is tried, and
		            			// the error is reported only if that also fails.
		            			proxyFound = true;
		            			try {
		            				URLConnection testCon = TaskpanelUtils.getURLConnectionFromEnvProxySettings(externalUrlToTest);
		            				testCon.getInputStream().close();
		            				SharedObjects.putEnvironmentValue("lastRssConnectionSuccessStatus", "autodetect");
		            			}catch(Exception e) {
		            				try
		            				{
			            				URL urldirect = new URL(externalUrlToTest);
			            				URLConnection urlCon = urldirect.openConnection();
			            				urlCon.getInputStream().close();
		                  		  }catch(Exception e1)
		                  	      {
		                  		   Report.error("taskpanel", LocaleResources.getString("csTaskpanelRssProxyConfigurationError", cxt, new Object[] { proxyHostStr, proxyPortStr, externalUrlToTest }),e1);
		                  	      }
		            			}
		            				
		                    }
			                  
			                }
			        }
		        } catch (Exception e) {
		        }
		}
    }
	}
	
	protected int getSignificantVersion()
	{
		String strVersion = VersionInfo.getProductVersionInfo();
		int nIndex = strVersion.indexOf(".");
		if (nIndex != -1)
		{
			strVersion = strVersion.substring(0, nIndex);
		}

		return Integer.valueOf(strVersion).intValue();
	}
	
	

	/**
	 * Determines if the user metadata field with the specified name already
	 * exists.
	 * 
	 * @param umdName
	 *            metadata field name
	 * @return true if the metadata field exists
	 * @throws ServiceException
	 */
	protected static boolean hasUserMetaData(String umdName) throws ServiceException
	{
		ResultSet rs = SharedObjects.getTable("UserMetaDefinition");
		if ((rs == null) || (rs.isEmpty()))
		{
			return false;
		}

		// The do-while reads the first row without a presence check, which the empty test above
		// makes valid; names are compared exactly and case-sensitively.
		rs.first();
		do
		{
			String strName = ResultSetUtils.getValue(rs, "umdName");
			if (strName.equals(umdName))
			{
				return true;
			}
		} while (rs.next());
		return false;
	}
	
	/**
	 * Adds the Taskpanel user metadata field once, using two loader config values:
	 * "ComponentInstall", seeded with "0" when absent, and "ComponentUpdate" at
	 * m_strInstallVersion. The field step runs when the update value is null, "0" or "1", and "2"
	 * is written only after this call added the field and it exists both in UserMetaDefinition and
	 * as a Users column, so an incomplete run is repeated on the next start. Errors are logged and
	 * CONTINUE is returned.
	 */
	protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		String compName = "Taskpanel";

		if (binder == null)
		{
			binder = new DataBinder();
		}
		
		try
		{
			String taskpanelInstall = null;
			String taskpanelUpdate = null;

			// The empty default lets a null result show that no value exists yet, in which case
			// one is written with "0".
			taskpanelInstall = loader.getDBConfigValue("ComponentInstall", compName, "");
			if (taskpanelInstall == null )
			{
				taskpanelInstall = loader.getDBConfigValue("ComponentInstall", compName, "0");
				loader.setDBConfigValue("ComponentInstall", compName, "0", "0");
			}
			
			taskpanelUpdate = loader.getDBConfigValue("ComponentUpdate", compName, m_strInstallVersion);
			
			// Any stored update value other than "0" or "1", such as "2", skips the field step.
			if (taskpanelUpdate == null || taskpanelInstall == null || taskpanelUpdate.equals("0") || taskpanelUpdate.equals("1"))
			{
				
				taskpanelUpdate = "2";
				
				if (!hasUserMetaData(m_strTaskpanelUserMeta)) {
					try
					{
						// The field is a strict option-list Text field keyed by
						// m_strTaskpanelRemoveHomePage, not admin-edit, not view-only, with an
						// empty default.
						boolean isAdded = addUpdateUserMetaData(ws, m_strTaskpanelUserMeta, "Text", "ap" + m_strTaskpanelUserMeta, "1", "strict", m_strTaskpanelRemoveHomePage, "0", "0","","ADD");

						
						// Both the definition and the Users column are checked after the add: when
						// the column is missing the definition is deleted, and because "2" is then
						// not written the step runs again on the next start.
						if(isAdded && hasUserMetaData(m_strTaskpanelUserMeta))
						{
							if(CUCommonUtils.isColumnExistsInTable(ws, "Users", m_strTaskpanelUserMeta))
							{
								loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, taskpanelUpdate);
							}
							else
							{
								deleteUserMetaData(ws, m_strTaskpanelUserMeta);
							}
						}
					}
					catch (Exception e)
					{
						Report.warning("Taskpanel", "Installing Taskpanel remove dashboard field", e);
					}
				}
				else 
				{
					// The definition already exists: if its Users column is missing the definition
					// is removed; no update value is written in this branch, so the next start
					// adds the field afresh.
					if(!CUCommonUtils.isColumnExistsInTable(ws, "Users", m_strTaskpanelUserMeta))
					{
						deleteUserMetaData(ws, m_strTaskpanelUserMeta);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
		}

		

		return CONTINUE;
	}

	/**
	 * Returns bit value that does not collide with other bit values in
	 * UserMetaDefinition table.
	 * 
	 * @throws DataException
	 *             if no free bit value is left
	 * @return numeric to be used as bit flag
	 */
	protected static String calculateOverrideBitFlag() throws DataException
	{
		// Returns one power of two above the highest flag in use: existing flags 16, 32 and 128
		// give 256, and with none at or above 16 the result is 16. Values below 16 are recorded as
		// used but never raise the start. If doubling passes 1 << 29, the search restarts at 16
		// and doubles past every used value, so with 16 and 32 taken it returns 64; when all slots
		// up to 1 << 29 are taken it throws.
		DataResultSet data = SharedObjects.getTable("UserMetaDefinition");
		FieldInfo info = new FieldInfo();
		Vector<String> usedBits = new Vector<String>();
		int highBit = 0;
		String value;
		int v;
		int bit = m_lowBitValue;

		if (data.getFieldInfo("umdOverrideBitFlag", info))
		{
			for (data.first(); data.isRowPresent(); data.next())
			{
				value = data.getStringValue(info.m_index);
				if (value != null)
				{
					usedBits.addElement(value);
					v = Integer.parseInt(value);
					if (v > highBit && v >= m_lowBitValue)
					{
						highBit = v;
					}
				}
			}
			if (highBit >= m_lowBitValue)
			{
				bit = highBit * 2;
			}
		}
		if (bit > m_highBitValue)
		{
			bit = m_lowBitValue;
			// Used values are compared as strings, so 64 only matches a stored "64".
			while (usedBits.contains("" + bit))
			{
				bit *= 2;
			}
			if (bit > m_highBitValue)
			{
				throw new DataException("!apUserMetaBitValueHigh");
			}
		}

		return String.valueOf(bit);
	}

	/**
	 * Calls UPDATE_USER_META with action DELETE to delete the specified
	 * user metadata field
	 * 
	 * @param ws
	 *            pointer to workspace
	 * @param umdName
	 *            metadata field name
	 * @throws ServiceException
	 */
	protected void deleteUserMetaData(Workspace ws, String umdName) throws ServiceException
	{
		// Only the name and action are sent; doInstall and addUpdateUserMetaData use this to undo
		// a field whose Users column could not be created.
		DataBinder db = new DataBinder();
		db.putLocal("umdName", umdName);
		db.putLocal("action", "DELETE");
		CompInstallUtils.executeService(ws, "UPDATE_USER_META", db);
	}
	
	/**
	 * Calls the UPDATE_USER_META service using the parameters supplied.
	 * 
	 * @param ws
	 *            pointer to workspace
	 * @param umdName
	 *            metadata field name
	 * @param umdType
	 *            metadata field type
	 * @param umdCaption
	 *            metadata field caption displayed in UI
	 * @param umdIsOptionList
	 *            0 or 1
	 * @param umdOptionListType
	 *            type of option list such as "strict"
	 * @param umdOptionListKey
	 *            name of option list such as "apOptionList"
	 * @param umdIsAdminEdit
	 *            1 if field editable only through admin applets, 0 otherwise
	 * @param umdIsViewOnly
	 *            1 if field is readonly, 0 otherwise
	 * @param umdDefaultValue
	 *            default value such as "Yes"
	 * @param action
	 *            "ADD" or "DELETE"
	 * @return false if the user metadata table could not be updated
	 * @throws ServiceException
	 */
	protected boolean addUpdateUserMetaData(Workspace ws, String umdName, String umdType, String umdCaption, String umdIsOptionList, String umdOptionListType, String umdOptionListKey, String umdIsAdminEdit, String umdIsViewOnly, String umdDefaultValue, String action) throws ServiceException
	{
		boolean success = true;
		DataBinder db;
		String overrideBitFlag = null;

		try
		{
			// The bit is computed before the binder is built, so a full bit range stops the call
			// with a ServiceException carrying the DataException message before any service runs.
			overrideBitFlag = calculateOverrideBitFlag();
		}
		catch (DataException e)
		{
			throw new ServiceException(e.getMessage());
		}
		db = new DataBinder();
		db.putLocal("umdName", umdName);
		db.putLocal("umdType", umdType);
		db.putLocal("umdCaption", umdCaption);
		db.putLocal("umdIsOptionList", umdIsOptionList);
		db.putLocal("umdOptionListType", umdOptionListType);
		db.putLocal("umdOptionListKey", umdOptionListKey);
		db.putLocal("umdIsAdminEdit", umdIsAdminEdit);
		db.putLocal("umdIsViewOnly", umdIsViewOnly);
		db.putLocal("umdOverrideBitFlag", overrideBitFlag);
		db.putLocal("umdDefaultValue", umdDefaultValue);
		db.putLocal("action", action);

		try
		{
			// Definition first, then the table update with the same binder; if the table step
			// fails the definition is deleted and false returned, and if that delete itself fails
			// its ServiceException is caught below and rethrown.
			CompInstallUtils.executeService(ws, "UPDATE_USER_META", db);
			try
			{
				CompInstallUtils.executeService(ws, "UPDATE_USER_META_TABLE", db);
			}
			catch (ServiceException e)
			{
				// Error creating table to support user metadata list
				// field. Undo previous step.
				deleteUserMetaData(ws, umdName);
				success = false;
			}
		}
		catch (Exception e)
		{
			// Could not create user metadata field.
			success = false;
			// Any other failure, including from UPDATE_USER_META, leaves as a ServiceException
			// with the original message only.
			throw new ServiceException(e.getMessage());
		}
		return success;
	}
	
	/**
	 * Removes the panels, then the Config rows for the Taskpanel and default-pane entries, then
	 * the user metadata field; the three share one try block, so a failure skips the remaining
	 * steps and is only logged.
	 */
	protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		String compName = "BelteNia";
		
		try
		{
			uninstallPanels(ws,binder,cxt);
			ws.executeSQL("DELETE FROM Config WHERE  (dName = 'Taskpanel' or dName='Taskpanel:Pane' or dName='NorraNo:DefaultPanes' or dName='Taskpanel:DefaultPanes')");
			DataBinder db = new DataBinder();
			db.putLocal("umdName", m_strTaskpanelUserMeta);
			db.putLocal("action", "DELETE");
			CompInstallUtils.executeService(ws, "UPDATE_USER_META", db);
		} 
		catch (Exception e)
		{
			SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToUninstallComponent", compName));
		}

		return CONTINUE;
	}
	
	/**
	 * Checks each pane in taskpanel_DefaultPanes into the repository, as a new document or as the
	 * next revision of an existing one. An existing pane is replaced only when the binder's
	 * replacePanels flag is set or DataDesignInstallUtils reports a newer component version; once
	 * set by one row the flag stays set for the rows after it. A failing row is logged and the
	 * loop moves on, and the config table is updated at the end only if at least one check-in ran.
	 */
	protected void configPanelsForComponents( Workspace ws, DataBinder binder,ExecutionContext cxtr) throws DataException, ServiceException {
		
		boolean isUpdated = false;
		
		DataResultSet drset = new DataResultSet();
		drset = SharedObjects.getTable("taskpanel_DefaultPanes");
		if (drset == null || 
			drset.getNumRows() == 0)
			{
				return;
			}
		
		
		
		boolean replacePanels = DataBinderUtils.getBoolean(binder, "replacePanels", false);

		DataDesignConfigInfo configInfo = new DataDesignConfigInfo();
		configInfo.setQueryInfo("QonlyComponentVersion", "ComponentDBInstallComponent");

		String paneName = null;
		String paneTitle = null;
		String panePath = null;
		String paneType = null;
		String paneCompName = null;
		String paneVersion =null;
		String paneContentType = null;
		String securityGroup = null;

		ComponentListManager.init();
		ComponentListEditor clEditor = ComponentListManager.getEditor();
		boolean isPCMEnabled = clEditor.isComponentEnabled("EvvoTia");
		
		// Column order fixes the fi indexes used below, from fi[0] for the pane name to fi[7] for
		// the security group.
		String[] keys = { "dPaneName", "dPaneTitle", "dPanePath", "dPaneType", "dPaneContentType", "dPaneCompName", "dPaneVersion", "dPaneSecurityGroup" };
		new ExecutionContextAdaptor();
		
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
	
		// The loop advances with drset.next() at the bottom or before each continue, not in the
		// for header.
		for (drset.first(); drset.isRowPresent();) {
		
			Vector v = drset.getCurrentRowValues();
			paneName = (String)v.elementAt(fi[0].m_index);
			paneTitle = (String)v.elementAt(fi[1].m_index);
			panePath = (String)v.elementAt(fi[2].m_index);
			paneType = (String)v.elementAt(fi[3].m_index);
			paneContentType = (String)v.elementAt(fi[4].m_index);
			paneCompName = (String)v.elementAt(fi[5].m_index);
			paneVersion = (String)v.elementAt(fi[6].m_index);
			securityGroup = (String)v.elementAt(fi[7].m_index);
			
			DataBinder db = new DataBinder();

			String currentDocId  = "";
			boolean dIsCheckedOut = false;
			
			String command = "CHECKIN_NEW";
			try
			{
				boolean isNew = true;
				String dID = "";
				ResultSet docInfo = null;

				if (DataDesignInstallUtils.isNewVersion( ws,paneVersion, paneCompName + ":DefaultPanes",configInfo))
				{
					replacePanels = true;
				}
				
				//Check if the panel already exists
				db.putLocal("dDocName", paneName);
				// QlatestIDByName decides new versus existing: no row or an empty dID means new,
				// while an existing document without replacement skips the row.
				ResultSet rset = ws.createResultSet("QlatestIDByName", db);
				if (rset == null || rset.isEmpty() )
				{
					isNew = true;
				}else
				{
					dID = ResultSetUtils.getValue(rset, "dID");
					if (dID == null ||
						dID.length() == 0)
					{
						 isNew = true;
					}else
					{
						if (replacePanels == false)
						{
							drset.next();
							continue;
						}else
						{
							isNew = false;
						}
					}
				
				}
				dIsCheckedOut = false;
				
				boolean cleanup = false;
				String revLabel = null;
				
				DataResultSet drsetDocInfo = new DataResultSet();
				// For an existing pane its QdocInfo row is added to the caller's binder as
				// DOC_INFO and every listed field is copied into db; the current revision label
				// and checkout state are read from there.
				if ( isNew == false)
				{
					if (dID != null && dID.length() > 0)
					{
						db.putLocal("dID", dID);
			       		docInfo = ws.createResultSet("QdocInfo", db);
					}

					if (docInfo == null || docInfo.isEmpty() )
					{
						cleanup = true;
					}else
					{
						dID = ResultSetUtils.getValue(docInfo, "dID");
						if (dID == null ||
								dID.length() == 0)
						{
							cleanup = true;
						}else
						{
							drsetDocInfo.copy(docInfo);
							binder.addResultSet("DOC_INFO", drsetDocInfo);

							isNew = false;
							
							String[] Fields = null;
							if (drsetDocInfo != null && drsetDocInfo.isRowPresent())
							{
								FieldInfo[] infoList = ResultSetUtils.createInfoList(drsetDocInfo, Fields, true);
									
								for (int i = 0; i < infoList.length; ++i) {
									int index = infoList[i].m_index;
									String value = drsetDocInfo.getStringValue(index);
									db.putLocal(infoList[i].m_name, value);
								}
								revLabel = db.getLocal("dRevLabel");
								dIsCheckedOut = StringUtils.convertToBool(db.getLocal("dIsCheckedOut"), false);
							}
							
						}
					}
					
					// A missing revision label or document info leads to cleanup of leftover
					// records for the name, and the pane is then checked in as new.
					if (revLabel == null || cleanup)
					{
						CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(paneName, ws);
						isNew = true;
						Report.trace("taskpanel", "Now re-installing template " + paneName, null);
					
					}
				}
				
				String compFilePath = ComponentLocationUtils.computeAbsoluteComponentLocation(paneCompName);
				String compDir = FileUtils.getDirectory(compFilePath);
				compDir = FileUtils.directorySlashes(compDir);
				String tempDir = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
				
				// Without the EvvoTia component enabled, admin_taskpanels.xcsr is swapped for
				// admin_taskpanels_rtm.xcsr.
				if(!isPCMEnabled && (panePath.indexOf("admin_taskpanels.xcsr") >= 0))
				{
					panePath = panePath.replaceAll("admin_taskpanels.xcsr", "admin_taskpanels_rtm.xcsr");
				}
				
				String fileName = FileUtils.getName(panePath);
				String dFormat = "";
				
				// xcsr panes are copied to the temp directory with an "orig_" prefix and rewritten
				// by TaskpanelUtils into the plain file name, which needs cxtr to be a Service;
				// other panes are copied directly. The format is text/ or application/ plus the
				// content type, so content type xml on an xcsr pane gives "text/xml".
				if (panePath.endsWith("xcsr"))
				{
					Service s1 = (Service)cxtr;
					FileUtils.copyFile(compDir + panePath, tempDir + "orig_" + fileName);
					TaskpanelUtils.copyTaskpanelFolioFileAsNewNodes(tempDir+"orig_"+fileName, tempDir+fileName, s1, ws);
					
					dFormat = "text/" + paneContentType;
				}else
				{
					FileUtils.copyFile(compDir + panePath, tempDir + fileName);
					dFormat = "application/" + paneContentType;
				}
				
				db.putLocal("xEmailFrom", "sysadmin");
				db.putLocal("dDocTitle", paneTitle);
				db.putLocal("primaryFile", fileName);
				db.putLocal("primaryFile:path" , tempDir + "/" + fileName);
				db.putLocal("dExtension", paneContentType);
				db.putLocal("dFormat", dFormat);
				db.putLocal("primaryFile:format", dFormat);
				db.putLocal("xPaneType", paneType);
				db.putLocal("xPaneContentType", paneContentType);
				db.putLocal("dSecurityGroup", securityGroup);
				
				// Content types ending in "pane" get their trigger and profile fields set to
				// "Pane".
				if ( paneContentType.endsWith("pane"))
				{
					db.putLocal( "xTrigger", "Pane");
					db.putLocal( "xRMProfileTrigger", "Pane" );
					db.putLocal( "xProfileTrigger", "Pane");
					db.putLocal( "dpName", "Pane" );
					db.putLocal( "dpDescription", "Pane" );
					db.putLocal( "xCpdIsLocked", "0" );
					db.putLocal( "dpDisplayLabel", "Pane" );					
				}
				
				db.putLocal("dDocAuthor", "sysadmin");
				String docType = db.getLocal("dDocType");
				if ( docType == null ) 
				{
					db.putLocal("dDocType", "SYSTEM");
				}

				String docAccount = db.getLocal("dDocAccount");
				if ( docAccount == null )
				{
					db.putLocal("dDocAccount", "");
				}
				
				// CHECKIN_NEW for new panes, CHECKIN_SEL for a new revision of the existing dID.
				command = "CHECKIN_NEW";
				if ( isNew == false)
				{
					command = "CHECKIN_SEL";
				}

				if ( isNew == false)
				{
					db.putLocal("CurRevID", dID);
					db.putLocal("latestID", dID);

					// The next label comes from RevisionSpec; when it gives none, the invalid
					// label is used.
					String nextRev = RevisionSpec.getNext(revLabel);
					if (nextRev == null)
					{
						nextRev = RevisionSpec.getInvalidLabel();
					}
					db.putLocal("dRevLabel", nextRev);

					// A pane not yet checked out is checked out first; db's local data is
					// snapshotted and restored around CHECKOUT so the check-in fields set above
					// reach the check-in unchanged, and currentDocId is set only when CHECKOUT
					// succeeds.
					if (! dIsCheckedOut)
					{
						//save the original db binder object to be restored afterwards
						Properties originalProperties = (Properties)db.getLocalData().clone();
						try
						{
							CompInstallUtils.executeService(ws, "CHECKOUT", db);
							currentDocId = dID;
						}
						catch (Exception excp)
						{
						}
						
						//restore the db binder object
						db.setLocalData(originalProperties);
					}
				}
				db.putLocal("dodSkipCatFolderRequirement", "1");
				db.putLocal("skipClassifiedValidation", "1");
				try
				{
					// A new check-in clears any leftover deleted records with the pane's name
					// first; errors there are ignored.
					if (command.equals("CHECKIN_NEW"))
					{
						CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(paneName, ws);
					}
				}catch(Exception e1)
				{}
				CompInstallUtils.executeService(ws, command, db);
				isUpdated = true;
				
			}catch(Exception e)
			{
				// When this row checked the document out and then failed, the checkout is undone
				// if the document still shows as checked out, before the error is reported.
				if (currentDocId != null &&
					currentDocId.length() > 0)
				{
					DataBinder docInfoBinder = new DataBinder();
					docInfoBinder.putLocal("dID", currentDocId);

					ResultSet docInfo = ws.createResultSet("QdocInfo", db);
					if (docInfo == null ||
						docInfo.isEmpty())
					{}else
					{
						dIsCheckedOut = StringUtils.convertToBool(ResultSetUtils.getValue(docInfo, "dIsCheckedOut"), false);
						if (dIsCheckedOut)
						{
							try
							{
								CompInstallUtils.executeService(ws, "UNDO_CHECKOUT", db);
							}catch(Exception e1)
							{}
						}
					}
				}
				
				String errMsg = LocaleUtils.encodeMessage("csErrorWhileInstallingTaskpanels", null);
				Report.error("taskpanel", errMsg, e);
			}
			
			drset.next();
			
		}
		// The values isNewVersion collected in configInfo are written to the config table only
		// after at least one check-in.
		if (isUpdated)
		{	
			List<String> updateComponentList = new ArrayList<String>();
			for (String key : configInfo.m_configTableValues.keySet()) 
			{
				updateComponentList.add(configInfo.m_configTableValues.get(key));
	        }
			DataDesignInstallUtils.updateConfigTable(ws, updateComponentList);
			
		}
	}
		
	/**
	 * Deletes every row QdocName returns for each pane name in taskpanel_DefaultPanes, skipping
	 * names with no latest ID. A failure is logged and the loop continues with the next pane; only
	 * the dPaneName column is read.
	 */
	public void uninstallPanels( Workspace ws, DataBinder binder,ExecutionContext cxtr) throws DataException, ServiceException {

		DataResultSet drset = new DataResultSet();
		drset = SharedObjects.getTable("taskpanel_DefaultPanes");
		if (drset == null || 
			drset.getNumRows() == 0)
			{
				return;
			}
		
		String paneName = null;
		
		String[] keys = { "dPaneName", "dPaneTitle", "dPanePath", "dPaneType", "dPaneContentType", "dPaneCompName", "dPaneVersion" };
		
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
	
		for (drset.first(); drset.isRowPresent();) {
		
			Vector v = drset.getCurrentRowValues();
			paneName = (String)v.elementAt(fi[0].m_index);
			
			try
			{
				//Check if the panel already exists
				DataBinder db = new DataBinder();
				db.putLocal("dDocName", paneName);
				ResultSet rset = ws.createResultSet("QlatestIDByName", db);
				if (rset == null || rset.isEmpty() )
				{
					drset.next();
					continue;
				}
				
				String dID = ResultSetUtils.getValue(rset, "dID");
				if (dID == null ||
					dID.length() == 0)
					{
						drset.next();
						continue;
					}
	
				// QdocName reuses db, which still holds dDocName; each returned dID is put into db
				// and passed to DELETE_DOC.
				rset = ws.createResultSet("QdocName", db);
				rset.first();
				while (rset.isRowPresent())
				{
					dID = ResultSetUtils.getValue(rset, "dID");
					db.putLocal("dID", dID);
					
					CompInstallUtils.executeService(ws, "DELETE_DOC", db);
					rset.next();
				}
				
				
			}catch(Exception e)
			{
				String errMsg = LocaleUtils.encodeMessage("csProblemUninstallTaskpanel", null);
				Report.trace("taskpanel", null, e);
				Report.error(null, errMsg, e);
			}
	
		drset.next();
	
		}
	}
	
	
	/**
	 * Returns a fixed release descriptor string; the argument is ignored.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
