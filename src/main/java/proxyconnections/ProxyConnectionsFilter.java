/*
 * Dispatches on the "filterParameter" cached object to a set of hooks. One hook registers a
 * refresh callback that reloads the connections security data. Others rewrite a user's role and
 * account credentials through a named UserCredentialsMap, and others check and enrich the settings
 * of outgoing providers, including building a hashed password block. Credential mapping runs from
 * mapProxiedCredentials, mapProviderCredentials or updatingUserCache into doCredentialMapping,
 * which feeds each role, each account and the user's own name through evaluateAndAddValues,
 * sharing one Hashtable of mapped keys so repeated results merge. State passes only through
 * ExecutionContext cached objects such as "TargetUserData", "TargetUserProvider",
 * "ProxyAuthParams" and "ProviderData", which must already be set when the matching hook runs.
 */
package proxyconnections;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.provider.UserProvider;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ProviderManagerService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.server.UserStorageImplementor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ProxyConnectionsFilter implements FilterImplementor
{
	/**
	 * Always returns 0, whichever hook ran; a parameter that is not a String or matches no name
	 * does nothing.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		//The ProxyConnectionFilter uses cached objects to determine which filter it is running.
		// The cached objects are in the context.
		Object param = cxt.getCachedObject("filterParameter");
		if( param != null && param instanceof String )
		{
			// check for init
			if( param.equals("initProxyConnections" ) )
			{
				initProxyConnections( binder, cxt );
			}
			else if( param.equals("mapProxiedCredentials"))
			{
				mapProxiedCredentials( binder, cxt );
			}
			else if( param.equals("mapProviderCredentials") )
			{
				mapProviderCredentials( binder, cxt );
			}
			else if(param.equals("providerGetStandardFields"))
			{
				determineProviderStandardFields( binder, cxt );
			}
			else if( param.equals("addAugmentedProviderData") )
			{
				addAugmentedProviderData( binder, cxt );
			}
			else if( param.equals("computeDerivedOutgoingData" ) )
			{
				computeDerivedOutgoingData( binder, cxt );
			}
			else if(param.equals("updatingUserCache") )
			{
				updatingUserCache( binder, cxt );
			}
		}

		return 0;
	}

	/**
	 * Finds the user's default provider through UserStorageImplementor and publishes its
	 * UserProvider as "TargetUserProvider", which mapProviderCredentials reads back from the same
	 * context.
	 */
	private void updatingUserCache(DataBinder binder, ExecutionContext cxt)	throws DataException, ServiceException
	{
		Provider provider = null;
		UserProvider userProvider = null;
		UserStorageImplementor userStorageImplementor = new UserStorageImplementor();

		// The caller's binder is not passed on, so mapping reads its binder values, such as
		// IDC_CACHE_KEY, from this new empty binder instead.
		DataBinder newbinder = new DataBinder();
		UserData userData = (UserData)cxt.getCachedObject("TargetUserData");
		provider = userStorageImplementor.retrieveDefaultProvider(userData);
		if(provider != null)
		{
			userProvider = (UserProvider)provider.getProvider();
			cxt.setCachedObject("TargetUserProvider", userProvider );
			// doCredentialMapping sets credentialsAltered whenever it replaces roles or accounts,
			// so this check stops an already mapped user from being mapped a second time.
			if( !StringUtils.convertToBool(userData.getProperty("credentialsAltered"), false) )
			{
				mapProviderCredentials( newbinder, cxt );
			}
		}
	}


	/**
	 * Initilize the module by registering a subject callback for the user subject
	 */
	public void initProxyConnections( DataBinder binder, ExecutionContext cxt )
		throws DataException, ServiceException
	{

		// Every refresh of the "users" subject reloads the connection data, so the cached data
		// follows user changes.
		SubjectCallbackAdapter usersCallback = new SubjectCallbackAdapter()
		{
			public void refresh( String subject )
				throws DataException, ServiceException
			{
				loadConnectionData();
			}
		};
		SubjectManager.registerCallback( "users", usersCallback );
	}

	public void loadConnectionData()
		throws DataException, ServiceException
	{
		// Reads ConnectionsSecurityData.hda from a "connections" folder under the user cache
		// directory.
		String userDataDir = DirectoryLocator.getUserCacheDir();
		String dir = userDataDir + "connections/";
		// Creates the folder if needed, so the file check and any later write have a directory to
		// work in.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir,0,false);

		String path = dir + "ConnectionsSecurityData.hda";
		DataBinder curData = null;
		// -16 is the status for a file that does not exist
		if( FileUtils.checkFile(path,true,false) != -16 )
		{
			curData = ResourceUtils.readDataBinder(dir, "ConnectionsSecurityData.hda");
		}
		// curData is still null when the file is absent, and it is handed on unchanged.
		ProxyConnectionsUtils.prepareAndCacheConnectionsData(curData);
	}

	/**
	 * Given the mapping information for a given attribute, add the mapped values
	 * to the specified lists.
	 */
	public void evaluateAndAddValues(UserAttribInfo uai, Vector rows,
		Vector newRoleList, Vector newAccountList,
		Hashtable alreadyMapped, UserCredentialsMap map, boolean isAccountIn)
	{
		// newRoleList and newAccountList may be null; new values are then recorded only in
		// alreadyMapped.
		if(uai == null || rows == null || map == null || alreadyMapped == null)
		{
			return;
		}

		String attrib = uai.m_attribName;
		String[] vals = map.getMappedValues(rows);
		if(vals == null || vals.length == 0 || attrib == null || attrib.length() == 0)
		{
			return;
		}
		for(int i = 0;i < vals.length; i++)
		{
			String val = vals[i];
			int vLen = val.length();
			if( vLen > 0 )
			{
				// "%%" in a mapped value stands for the source attribute name.
				int index = val.indexOf("%%");
				if( index >= 0 )
				{
					// For '#' accounts such as "#local", only "@%%" is substituted, giving
					// "@#local". Every other pattern, and any pattern on "#all", becomes "#skip",
					// which the '#' check below discards.
					if( isAccountIn && attrib.charAt(0) == '#' && val.charAt(0) != '#')
					{
						if(val.equals("@%%") && !attrib.equals("#all"))
						{
							val = "@" + attrib;
						}
						else
						{
							//we can't do a township mapping on accounts (this only fixes the #local and #global accounts)
							val = "#skip";	//we need to put something in the position i just don't want it to be the
											//original value so we just dump something that we will ignore later.
						}
					}
					else
					{
						// "%%[n]" inserts the name with its first n characters dropped. With
						// attrib "grpSales" and val "@%%[3]RW", offset 3 gives "Sales" and end
						// moves past ']', so val becomes "@SalesRW". A non-numeric n parses to 0
						// and keeps the whole name.
						int startBracket = index + 2;
						int end = startBracket;
						String name = attrib;
						if(vLen > startBracket)
						{
							char start = val.charAt(startBracket);
							if(start == '[')
							{
								int endBracket = val.indexOf(']', startBracket);
								if(endBracket > 0)
								{
									String numberStr = val.substring(startBracket + 1, endBracket);
									int offset = NumberUtils.parseInteger(numberStr, 0);
									if (offset >= attrib.length())
									{
										name = "";  //don't want to throw a string index out of range error
									}
									else
									{
										name = attrib.substring(offset);
									}
									end = endBracket + 1;
								}
							}
						}
						val = val.substring(0, index) + name + val.substring(end);
					}
				}
			}

			// A value left empty produces nothing.
			if(val.length() == 0)
			{
				continue;
			}
			// if this is an internal symbol such as "#skip" or a group; then ignore it
			char ch = val.charAt(0);
			String key = val;
			// Any value that still starts with '#' never becomes a role or account.
			if(ch == '#')
			{
				continue;
			}
			// A leading '@' marks an account; any other value becomes a role named by the full
			// value.
			boolean isAccount = ch == '@';

			UserAttribInfo newUai = null;
			if(isAccount)
			{
				newUai = new UserAttribInfo();
				String acct = val.substring(1);
				newUai.m_attribType = "account";
				// The name and privilege come from the text after '@', and the privilege defaults
				// to the source attribute's privilege. The key uses the parsed name, so "@Sales"
				// with different flags lands on one entry.
				determineAttribAndPrivilege(acct, uai.m_attribPrivilege, newUai);
				key = "@" + newUai.m_attribName;
			}

			UserAttribInfo curUai = (UserAttribInfo)alreadyMapped.get(key);
			boolean isMapped = (curUai != null);
			if(isAccount)
			{
				if(isMapped)
				{
					// A repeated account ORs its privilege bits into the existing entry instead of
					// adding a second one.
					curUai.m_attribPrivilege |= newUai.m_attribPrivilege;
				}
				else if (newAccountList != null)
				{
					newAccountList.addElement(newUai);
				}
			}
			else if(!isMapped)
			{
				// A repeated role is ignored; a new role always gets privilege 15.
				newUai = new UserAttribInfo();
				newUai.m_attribName = val;
				newUai.m_attribType = "role";
				newUai.m_attribPrivilege = 15;
				if (newRoleList != null)
				{
					newRoleList.addElement(newUai);
				}
			}
			if (!isMapped)
			{
				// The entry is recorded even when its list is null, so later duplicates are still
				// recognised.
				alreadyMapped.put(key, newUai);
			}
		}
		return;
	}

	public void mapProxiedCredentials(DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		Object userObj = cxt.getCachedObject("TargetUserData");
		if( userObj == null || !(userObj instanceof UserData) )
		{
			return;
		}
		UserData user = (UserData)userObj;
		// The "sysadmin" user requesting security info is given the admin role directly.
		boolean isSimpleMapRule = false;
		// Applies only when the context is a Service, the user is "sysadmin" and the service name
		// is REQUEST_SECURITYINFO.
		if (cxt instanceof Service && user.m_name.equals("sysadmin"))
		{
			Service service = (Service)cxt;
			ServiceData serviceData = service.getServiceData();
			if (serviceData != null && serviceData.m_name != null && serviceData.m_name.equals("REQUEST_SECURITYINFO"))
			{
				Vector newRoleList = new Vector();
				UserAttribInfo newUai = new UserAttribInfo();
				newUai.m_attribName = "admin";
				newUai.m_attribType = "role";
				newUai.m_attribPrivilege = 15;
				newRoleList.addElement(newUai);

				// Replaces the whole role list with this single role. Accounts are left untouched
				// and credentialsAltered is not set.
				user.putAttributes("role", newRoleList);
				isSimpleMapRule = true;
			}
		}
		if(!isSimpleMapRule)
		{
			mapProxiedCredentialsUser(user, binder, cxt);
		}
		return;
	}

	/**
	 * Evaluate the credentials map to see what this user maps to.
	 */
	public void mapProxiedCredentialsUser(UserData user, DataBinder binder,
		ExecutionContext cxt)
		throws DataException, ServiceException
	{
		String externalMapPrefix;
		// The external map runs only on a client credentials check with
		// DoExternalCredentialsMapOnCheckRemoteUser enabled, getUserInfo set and attributes not
		// yet loaded.
		boolean isRemoteCredentialsCheck = DataUtils.getLocalBoolean(binder, "isClientCredentialsCheck", false);
		if (isRemoteCredentialsCheck &&
			SharedObjects.getEnvValueAsBoolean("DoExternalCredentialsMapOnCheckRemoteUser", false))
		{
			boolean getUserInfo = DataUtils.getLocalBoolean(binder, "getUserInfo", false);
			boolean loadedUserAttributes = DataUtils.getLocalBoolean(binder, "loadedUserAttributes", false);
			if (getUserInfo && !loadedUserAttributes)
			{
				externalMapPrefix = SharedObjects.getEnvironmentValue("ExternalCredentialsMap");
				if (externalMapPrefix != null && externalMapPrefix.length() > 0)
				{
					doCredentialMapping(user, externalMapPrefix, binder);
				}
			}
		}

		// The proxy map can run after the external map, and it then works on the roles and
		// accounts that the external map produced.
		Object propsObj = cxt.getCachedObject("ProxyAuthParams");
		String mapPrefix;
		if(propsObj == null || !(propsObj instanceof Map))
		{
			return;
		}
		Map proxyProps = (Map)propsObj;
		// Mapping through ProxyAuthParams needs pcUseCredentialsMap to be true.
		boolean useMapPrefix = StringUtils.convertToBool((String)proxyProps.get("pcUseCredentialsMap"), false);
		if(!useMapPrefix)
		{
			return;
		}
		mapPrefix = (String)proxyProps.get("pcCredentialsMapPrefix");
		if( mapPrefix == null )
		{
			// An empty prefix makes doCredentialMapping return without change.
			mapPrefix = "";
		}

		doCredentialMapping(user, mapPrefix.trim(), binder );
		return;
	}

	/**
	 * This method maps credentials for user provider.
	 */
	public void mapProviderCredentials(DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		Object userObj = cxt.getCachedObject("TargetUserData");
		if( userObj == null || !(userObj instanceof UserData) )
		{
			return;
		}
		UserData user = (UserData)userObj;

		Object providerObj = cxt.getCachedObject("TargetUserProvider");
		if(providerObj == null)
		{
			return;
		}
		DataBinder providerData = null;
		// The cached object may be the Provider itself or the UserProvider it wraps.
		if( providerObj instanceof Provider )
		{
			Provider prov = (Provider)providerObj;
			providerData = prov.getProviderData();
		}
		else if( providerObj instanceof UserProvider )
		{
			UserProvider userProvider = (UserProvider)providerObj;
			Vector allProviders = Providers.getAllProviderList();
			for( int i = 0; i < allProviders.size(); i++ )
			{
				Provider provider = (Provider)allProviders.elementAt(i);
				Object newProviderObj = provider.getProvider();
				// Matches on object identity with the wrapped UserProvider, not on equality, and
				// stops at the first match.
				if( newProviderObj instanceof UserProvider && newProviderObj == userProvider )
				{
					providerData = provider.getProviderData();
					//we have found the provider data that contains the provider currently used
					break;
				}
			}
		}
		if( providerData != null )
		{
			String mapName = providerData.getAllowMissing("ProviderCredentialsMap");
			if( mapName != null )
			{
				//we are not going to map the credential values if the provider has set a
				// map with a blank name
				doCredentialMapping(user, mapName, binder );
			}
		}
		return;
	}

	public void doCredentialMapping(UserData user, String mapPrefix,
		DataBinder binder )
		throws DataException, ServiceException
	{
		// A null or empty prefix means no map, and the user is left unchanged.
		if( mapPrefix == null || mapPrefix.length() == 0 )
		{
			return;
		}
		// The result set name is prefix plus "CredentialsMap", so prefix "Ldap" looks up
		// "LdapCredentialsMap".
		String mapName = mapPrefix + "CredentialsMap";
		Object credentialMapDataObj = SharedObjects.getObject( "ProxyAuth", "CredentialsMapData");
		// The map data must be a DataBinder stored in SharedObjects under "ProxyAuth"; without it
		// every mapping attempt fails.
		if (credentialMapDataObj == null || !(credentialMapDataObj instanceof DataBinder) )
		{
			//this means that nothing got through the initial load phase.
			throw new DataException( "!csProxyConnectionFilterMapNotLoaded" );
		}
		DataBinder credentialMapData = (DataBinder)credentialMapDataObj;
		ResultSet rset = credentialMapData.getResultSet(mapName);
		// The named set must exist and be a UserCredentialsMap; otherwise a DataException names
		// the missing map.
		if( rset == null || !(rset instanceof UserCredentialsMap) )
		{
			String msg = LocaleUtils.encodeMessage( "csProxyConnectionFilterMapNameMissing",
				null, mapName);
			throw new DataException(msg);
		}
		UserCredentialsMap map = (UserCredentialsMap)rset;

		Vector newRoleList = new Vector();
		Vector newAccountList = new Vector();
		// One table spans the role, account and user-name passes, so a role produced by several
		// sources appears once and account privileges merge.
		Hashtable alreadyMapped = new Hashtable();

		// Step through the roles and add the attributes
		Vector roleList = user.getAttributes("role");
		boolean hadRoleList = (roleList != null);
		if (hadRoleList)
		{
			for (int i = 0; i < roleList.size(); ++i)
			{
				UserAttribInfo uai = (UserAttribInfo)roleList.elementAt(i);
				// Roles search with false and accounts search with true; that same flag also goes
				// to evaluateAndAddValues as isAccountIn.
				Vector rows = map.findAttribMatchRows(uai.m_attribName, false);
				evaluateAndAddValues( uai, rows,
					newRoleList, newAccountList, alreadyMapped, map, false );
			}
		}

		Vector accountList = user.getAttributes("account");
		boolean hadAccountList = (accountList != null);
		if(hadAccountList)
		{
			for (int i = 0; i < accountList.size(); ++i)
			{
				UserAttribInfo uai = (UserAttribInfo)accountList.elementAt(i);
				Vector rows = map.findAttribMatchRows(uai.m_attribName, true);
				evaluateAndAddValues( uai, rows,
					newRoleList, newAccountList, alreadyMapped, map, true );
			}
		}

		// if this is not a cached user access, then add the "direct-access" user's
		// name to the substitution
		if (binder.getEnvironmentValue("IDC_CACHE_KEY") == null)
		{
			// The user's own name is matched as the simple key "&" plus the name, with privilege
			// 15.
			String userNameKey = "&" + user.m_name;
			Vector rows = map.findSimpleMatchRows(userNameKey);
			UserAttribInfo uai = new UserAttribInfo();
			uai.m_attribName = user.m_name;
			uai.m_attribType = "user";
			uai.m_attribPrivilege = 15;
			evaluateAndAddValues( uai, rows,
				newRoleList, newAccountList, alreadyMapped, map, false );

		}
		// A list is replaced only if the user had it and mapping produced values for it. The new
		// list replaces the old one entirely, so original entries survive only if the map emits
		// them, and results for a list the user lacked are dropped.
		if (hadRoleList && newRoleList.size() > 0)
		{
			user.setProperty("credentialsAltered", "1");
			user.putAttributes("role", newRoleList);
		}
		if (hadAccountList && newAccountList.size() > 0)
		{
			user.setProperty("credentialsAltered", "1");
			user.putAttributes("account", newAccountList);
		}
		return;
	}

	public void determineAttribAndPrivilege(String attribVal, int curPrivilege,
		UserAttribInfo uai)
	{
		// The current privilege goes in as the default flag string; if parsing yields fewer than
		// two parts, uai is left untouched.
		String[] result = SecurityUtils.parseSecurityFlags(attribVal, ""+curPrivilege);
		if(result != null && result.length >= 2 )
		{
			uai.m_attribName = result[0];
			uai.m_attribPrivilege =
					NumberUtils.parseInteger(result[1], curPrivilege);
		}
	}

	public void determineProviderStandardFields(DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// params is the caller's own array, so changing its second element in place is what passes
		// the new type back.
		Object[] params = (Object[]) cxt.getCachedObject("providerGetStandardFields:params");
		String type = (String) params[1];

		if( type != null && type.equals("httpoutgoing") )
		{
			// "httpoutgoing" providers get the standard fields of the "outgoing" type.
			params[1] = "outgoing";
		}
	}

	public void addAugmentedProviderData(DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		if(cxt == null)
		{
			return;
		}
		// Every change below is written into this cached ProviderData binder, not into the request
		// binder.
		Object provDataObj = cxt.getCachedObject("ProviderData");
		if(provDataObj == null || !(provDataObj instanceof DataBinder))
		{
			return;
		}
		DataBinder provData = (DataBinder)provDataObj;

		String type = binder.getLocal("pType");
		// Only provider types whose name contains "outgoing" are handled.
		if(type == null || type.indexOf("outgoing") < 0)
		{
			return;
		}

		if(type.equals("httpoutgoing") )
		{
			addHttpOutgoingFields(binder, provData, cxt);
		}

		// Determine whether the connection password info is being edited
		String useConnectionPassword = binder.getLocal("UseConnectionPassword");
		// Password settings are edited when UseConnectionPassword is sent, or when
		// UseConnectionPassword:isPresent is true even though the value is absent.
		boolean editPasswordInfo = (useConnectionPassword != null);
		if( !editPasswordInfo )
		{
			editPasswordInfo = StringUtils.convertToBool(
				binder.getLocal("UseConnectionPassword:isPresent"), false);
		}

		if ( editPasswordInfo )
		{
			// we will set the value only if this is an id/password scheme
			boolean usePasswordInfo = StringUtils.convertToBool(useConnectionPassword, false);
			String passwordName = binder.getLocal("ConnectionPasswordName");
			String password = binder.getLocal("ConnectionPassword");
			String hostFilter = binder.getLocal("ClientHostIpFilter");

			String origPasswordName = provData.getLocal("ConnectionPasswordName");
			// With no name sent, the stored name is removed and password use is switched off,
			// whatever the request asked.
			if( passwordName != null )
			{
				provData.putLocal("ConnectionPasswordName", passwordName);
			}
			else
			{
				provData.removeLocal("ConnectionPasswordName");
				usePasswordInfo = false;
			}

			boolean hasPassword;
			// A value of exactly "-----" counts as no new password, just like an absent one.
			hasPassword = (password != null && !password.equals("-----") );
			boolean removeAuthInfo = false;
			if( hostFilter != null )
			{
				String origHostFilter = provData.getLocal("ClientHostIpFilter");
				if( origHostFilter == null )
				{
					origHostFilter = "";
				}
				// Password use needs a non-empty host filter.
				if( usePasswordInfo && hostFilter.length() == 0)
				{
					throw new ServiceException("!csProxyConnectionFilterClientIpFilterEmpty");
				}
				// The filter is compared without regard to case. Since the stored hash is salted
				// with the filter below, a changed filter needs a new password while password use
				// is on, and drops the old block when it is off.
				if( !hostFilter.equalsIgnoreCase(origHostFilter) )
				{
					// This means that we need to remove the authinfo or
					// we are going to remove the hostName from the Filter
					// so it isn't needed to be a part of this info
					if( !usePasswordInfo )
					{
						removeAuthInfo = true;
					}
					// This means that we need to have a password as well
					// because one of the important changes has occurred
					else if ( !hasPassword )
					{
						throw new ServiceException("!csProxyConnectionFilterHostFilterChangeRequiresPassword");
					}
				}
			}
			if( passwordName != null )
			{
				if( origPasswordName == null )
				{
					origPasswordName = "";
				}
				if( !(origPasswordName.equals(passwordName)) )
				{
					// This time we actually need to regenerate the password to reflect the
					// correct name/hosts actions
					if (!usePasswordInfo)
					{
						removeAuthInfo = true;
					}
					else if ( !hasPassword )
					{
						throw new ServiceException("!csProxyConnectionFilterNameChangeRequiresPassword");
					}
				}
			}
			// hasAuthInfo stays false when the block is being removed, so the check below then
			// demands a new password.
			boolean hasAuthInfo = false;
			if( removeAuthInfo )
			{
				provData.removeLocal("IdcProxyAuth");
			}
			else
			{
				String curAuth = provData.getLocal("IdcProxyAuth");
				hasAuthInfo = ( curAuth != null && curAuth.length() > 0 );
			}
			// Turning password use on needs either an existing IdcProxyAuth block or a new
			// password.
			if ( usePasswordInfo && !hasAuthInfo && !hasPassword )
			{
				throw new ServiceException("!csProxyConnectionAuthInfoRequiresPassword");
			}
			if (hostFilter != null)
			{
				provData.putLocal("ClientHostIpFilter", hostFilter);
			}
			if( usePasswordInfo  )
			{
				provData.putLocal("UseConnectionPassword", "1");
				if( hasPassword )
				{
					DataBinder proxyAuthData = new DataBinder();
					String enc = null;
					if (password == null)
					{
						throw new DataException("!csProxyConnectionPasswordInfoRequiresPassword");
					}
					// The password is first hashed with no salt, then hashed again with the host
					// filter; "encoding=hosts" records that second step.
					password = CryptoCommonUtils.sha256UuencodeHash(password, null);
					if (hostFilter != null)
					{
						enc = "hosts";
						proxyAuthData.putLocal("hosts", hostFilter);
						password = CryptoCommonUtils.sha256UuencodeHash(password, hostFilter);
					}
					proxyAuthData.putLocal("password", password);
					if (passwordName != null)
					{
						proxyAuthData.putLocal("name", passwordName);
					}
					if (enc != null)
					{
						proxyAuthData.putLocal("encoding", enc);
					}
					// The block is stored as the binder's serialized text.
					StringWriter writer = new StringWriter();
					try
					{
						proxyAuthData.send(writer);
					}
					catch (IOException e)
					{
						throw new DataException(e.getMessage(), e);
					}
					String authDataStr = writer.toString();
					provData.putLocal("IdcProxyAuth", authDataStr);
				}
			}
			else
			{
				// Switching password use off clears the flag but keeps any IdcProxyAuth block that
				// was not removed above.
				provData.putLocal("UseConnectionPassword", "");
			}
		}
		return;
	}

	public void addHttpOutgoingFields(DataBinder binder, DataBinder provData, ExecutionContext cxt)
		throws DataException
	{
		// With no ServerCgiUrl sent, the derived fields are left as they are; an empty value is
		// rejected.
		String cgiUrl = binder.getLocal("ServerCgiUrl");
		if( cgiUrl != null )
		{
			if( cgiUrl.length() == 0 )
			{
				throw new DataException( "!csProxyConnectionHttpCgiUrlRequired" );
			}
			URL url = null;
			try
			{
				url = new URL(cgiUrl);
			}
			catch( MalformedURLException e )
			{
				throw new DataException( "!csProxyConnectionHttpCgiUrlNotParseable", e );
			}

			int port = url.getPort();
			provData.putLocal("ServerPort", ""+port);
			provData.putLocal("ZendatraServerPort", ""+port);
			String hostName = url.getHost();
			provData.putLocal("ZendatraServerHostName", hostName);
			provData.putLocal("HttpServerAddress", hostName);
			provData.putLocal("ServerCgiUrl", cgiUrl );
			String cgiPath = url.getFile();
			provData.putLocal("HttpCgiPath", cgiPath );

			String protocol = url.getProtocol();
			String useSSL = "0";
			if( protocol.equalsIgnoreCase("https") )
			{
				useSSL = "1";
			}

			provData.putLocal("UseSSL", useSSL );

		}
	}

	public void computeDerivedOutgoingData(DataBinder binder, ExecutionContext cxt)
		throws DataException
	{
		// Runs only inside a ProviderManagerService, and only for "httpoutgoing" providers.
		if(cxt == null || !(cxt instanceof ProviderManagerService))
		{
			return;
		}

		ProviderManagerService pmService = (ProviderManagerService) cxt;
		String type = binder.getLocal("ProviderType");
		if(type.equals("httpoutgoing"))
		{
			pmService.retrieveOutgoingProviderInfo();
		}
	}

	/**
	 * Returns version info.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed string and ignores arg.
		return "releaseInfo=dev,releaseRevision=$Rev: 133495 $";
	}
}
