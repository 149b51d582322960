/*
 * Decides whether the current user may reach one content item at the requested privilege, and
 * leaves the verdict as cached objects on the calling Service. checkSecurity drives the sequence.
 * It reads the Service, user and the cached profile binder or result set, then chooses read, write
 * or delete settings from the privilege bits. It tidies and, if needed, re-queries the document
 * row, then runs a chain of gates in isUseNTKSecurity. Only when every gate passes does it build a
 * disclosure binder, run the configured script through PageMerger, and read the authorization flag
 * the script set. All state lives in public fields of one short-lived instance.
 */
package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
* This class contains all the ElroNex content security checking code.
*/
public class NTKDocAccess
{

	/** The ElroNex configuration data. */
	public NTKConfigData m_configData;

	/** Use ElroNex security at all? */
	public boolean m_isUseSecurity;

	/** Do a limited version of checking? */
	public boolean m_isSecurityLimit;

	/** The ElroNex security checking script. */
	public String m_securityScript;

	/** The field that will get the authorization flag. */
	public String m_securityScriptFlag;

	/** Provide extra debug info? */
	public boolean m_isDebug;

	/** The Service object that this code is being called under. */
	public Service m_service;

	/** The user data for the request. */
	public UserData m_userData;

	/** Our workspace object. */
	public Workspace m_workspace;

	/** Is this a security testing mode? */
	public boolean m_isTestSecurity;

	/** The cached data binder that holds the content in question. */
	public DataBinder m_profileData;

	/** The docInfo result set for the content in question. */
	public DataResultSet m_profileSet;

	/** The desired privilege for accessing the content. */
	public int m_desiredPrivilege;

	/** The desired privilege in String form. */
	public String m_desiredPrivStr;

	/** The DataBinder used as an environment for running the
	security check script. */
	public DataBinder m_disclosureData;

	/** A copy of the original contents of the DataBinder used as an
		execution environment. */
	public DataBinder m_preDisclosureData;

	/** Is the user a CS Admin? */
	public boolean m_isAdminUser;

	/** Is this content using NTKSecurity? */
	public boolean m_isUseNTKSecurity;

	/** A String stating why NTKSecurity isn't in use. */
	public String m_isNotNTKReason;

	/** Is the user authorized for this content? */
	public boolean m_isAuthorized;

	/** A saved copy of the dataresultset's values, in case a script
		overwrites them in the env data binder and they've been converted
		to localized values. */
	public Vector m_oldRowValues;

	/**
	* Is there a getUseOdbcFormat method in the Service class.
	*/
	public boolean m_isGetUseOdbcFormatFunctionDefined;

	/**
	* Constructs an initialized instance of the class.
	*/
	public NTKDocAccess()
	{
		m_configData = null;
		m_isUseSecurity = false;
		m_isSecurityLimit = false;
		m_securityScript = null;
		m_securityScriptFlag = null;
		m_isDebug = false;
		m_service = null;
		m_userData = null;
		m_workspace = null;
		m_isTestSecurity = false;
		m_profileData = null;
		m_profileSet = null;
		// -1 is a placeholder that setProfileData replaces with 1 (read) when no positive
		// privilege was cached.
		m_desiredPrivilege = -1;
		m_desiredPrivStr = null;
		m_disclosureData = null;
		m_preDisclosureData = null;
		m_isAdminUser = false;
		m_isUseNTKSecurity = false;
		m_isNotNTKReason = null;
		m_isAuthorized = false;
		m_oldRowValues = null;
		m_isGetUseOdbcFormatFunctionDefined = false;
	}

	/**
	 * The function that does the real access checking. The result is stored
	 * as cached objects on the service.
	 *
	 * @param ctxt the service context associated with this request
	 * @exception DataException
	 * @exception ServiceException
	 */
	public void checkSecurity( ExecutionContext ctxt ) throws DataException,
		ServiceException
	{
		// Order matters: later steps use m_service from setServiceData, setConfigData picks its
		// branch from the privilege that setProfileData loads, and the '@' stripping must precede
		// the completeness re-query, which searches by that dDocName.
		setServiceData( ctxt );
		setProfileData();
		setConfigData();
		doThumbnailFix();
		setFullContentInfo();

		// Check if used for security
		m_isUseNTKSecurity = false;
		if( isUseNTKSecurity() == true )
		{
			// The script runs only when every gate passed; on the standard-access path
			// isUseNTKSecurity has already cached a true securityResult, and on the other
			// rejecting paths nothing is cached here.
			setDisclosureData();
			m_isAuthorized = evaluateSecurityScript();

			setAuthorizedFlag( m_isAuthorized );
			m_isUseNTKSecurity = true;
		}

		// Admins never get debug info because isUseNTKSecurity sets m_isAdminUser before returning
		// false for them.
		if( m_isDebug && !m_isAdminUser )
		{
			addDebugInfo();
		}
	}

	/**
	* Get the service execution context and pull some data out of it.
	*
	* @param ctxt the service execution context
	* @exception ServiceException
	*/
	public void setServiceData( ExecutionContext ctxt ) throws ServiceException
	{
		if( !(ctxt instanceof Service) )
		{
			throw new ServiceException( "ElroNex:  The security filter was called outside the context of a service." );
		}
		m_service = (Service)ctxt;

		m_userData = m_service.getUserData();
		if( m_userData == null )
		{
			throw new ServiceException( "ElroNex:  The user data is missing." );
		}
		m_workspace = m_service.getWorkspace();

		// Any cached Boolean turns test mode on, even Boolean.FALSE, because only the type is
		// checked.
		Object testObj = m_service.getCachedObject( "isNTKSecurityTest" );
		if( testObj != null && (testObj instanceof Boolean) )
		{
			m_isTestSecurity = true;
		}

		// Reflection records whether the Service class has getUseOdbcFormat; updateDateValues
		// calls it only when this flag is set.
		Class serviceClass = m_service.getClass();
		try
		{
			serviceClass.getMethod( "getUseOdbcFormat", new Class[] {  } );
			m_isGetUseOdbcFormatFunctionDefined = true;
		}
		catch( Exception ignore )
		{
			m_isGetUseOdbcFormatFunctionDefined = false;
		}
	}

	/**
	* Pull in the cached DataBinder and ResultSet that ElroNex has
	* put into the Service context before it ever calls the service
	* filters.
	*/
	public void setProfileData() 
	{
		Object obj = m_service.getCachedObject( "securityProfileData" );
		if( obj != null && (obj instanceof DataBinder) )
		{
			m_profileData = (DataBinder)obj;
		}
		else
		{
			// With no cached binder an empty one is used, so getDocValue returns null for every
			// key when no result set exists either.
			m_profileData = new DataBinder();
		}

		obj = m_service.getCachedObject( "securityProfileResultSet" );
		// If no result set is cached, m_profileSet stays null and later steps fall back to the
		// profile binder's local data.
		if( obj != null && (obj instanceof ResultSet) )
		{
			if( obj instanceof DataResultSet )
			{
				m_profileSet = (DataResultSet)obj;
			}
			else
			{
				// A plain ResultSet is copied into a DataResultSet, because the later steps need
				// to set values in the current row.
				ResultSet rset = (ResultSet)obj;
				m_profileSet = new DataResultSet();
				m_profileSet.copy( rset , 1 );
				m_profileSet.closeInternals();
			}
		}

		obj = m_service.getCachedObject( "desiredPrivilege" );
		if( (obj != null) && (obj instanceof Integer) )
		{
			Integer privInt = (Integer)obj;
			m_desiredPrivilege = privInt.intValue();
		}
		// For example, a missing object or a cached 0 both become 1, so the read settings are
		// chosen in setConfigData.
		if( m_desiredPrivilege <= 0 )
		{
			// Just default to read for security checking later on. Since we
			// can't figure out what kind of access was really requested.
			m_desiredPrivilege = 1;
		}
	}

	/**
	* Gets a reference to the NTK configuration data.
	* @exception ServiceException
	*/
	public void setConfigData() throws ServiceException
	{
		m_configData = NTKConfigDataUtils.getConfigData();

		// Determine which set of security checking parameters to use.
		if( (m_desiredPrivilege & 1) > 0 )
		{
			m_isUseSecurity = m_configData.m_isReadSecurity;
			m_isSecurityLimit = m_configData.m_isReadSecurityLimit;
			m_securityScript = m_configData.m_readSecurityScript;
			m_securityScriptFlag = "isNTKReadAccess";
			m_desiredPrivStr = "(R)";
		}
		else if( (m_desiredPrivilege & 2) > 0 )
		{
			m_isUseSecurity = m_configData.m_isWriteSecurity;
			m_isSecurityLimit = m_configData.m_isWriteSecurityLimit;
			m_securityScript = m_configData.m_writeSecurityScript;
			m_securityScriptFlag = "isNTKWriteAccess";
			m_desiredPrivStr = "(RW)";
		}
		else if( (m_desiredPrivilege & 4) > 0 )
		{
			m_isUseSecurity = m_configData.m_isDeleteSecurity;
			m_isSecurityLimit = m_configData.m_isDeleteSecurityLimit;
			m_securityScript = m_configData.m_deleteSecurityScript;
			m_securityScriptFlag = "isNTKDeleteAccess";
			m_desiredPrivStr = "(RWD)";
		}
		// Debug is taken from config whichever branch ran.
		m_isDebug = m_configData.m_isSecurityDebug;
	}

	/**
	* Fixes the problem with thumbnail images.
	*/
	public void doThumbnailFix() throws DataException
	{
		if( m_profileSet == null )
		{
			return;
		}

		// The value is read from the result set's current row.
		String docName = ResultSetUtils.getValue( m_profileSet, "dDocName" );
		if( docName == null )
		{
			return;
		}

		// Strip anything from the '@' on off the content ID.
		int index = docName.indexOf( "@" );
		// For example, "ABC@thumb" becomes "ABC". An '@' at position 0 leaves the name unchanged,
		// because index must be above 0.
		if( index > 0 )
		{
			docName = docName.substring( 0, index );
			int nameIndex = ResultSetUtils.getIndexMustExist( m_profileSet, "dDocName" );
			m_profileSet.setCurrentValue( nameIndex, docName );
		}
	}

	/**
	* Determines if the doc info in the ResultSet is valid.
	*/
	public void setFullContentInfo() throws DataException
	{
		if( m_profileSet == null )
		{
			return;
		}

		String docName = ResultSetUtils.getValue( m_profileSet, "dDocName" );
		if( docName == null )
		{
			if( SystemUtils.m_verbose )
			{
				Report.trace( "elronex", "NTKDocAccess: In FullContentInfo, dDocName itself is not present. Returning.", null );	
			}
			return;
		}

		boolean isFullDocInfo = true;
		// The row counts as complete only if dDocTitle is present and the current row of
		// DocMetaDefinition names a field that is also present. Only that single metadata field is
		// tested.
		String docTitle = ResultSetUtils.getValue( m_profileSet, "dDocTitle" );
		if( docTitle == null )
		{
			isFullDocInfo = false;
		}
		else
		{
			DataResultSet metaSet = SharedObjects.getTable( "DocMetaDefinition" );
			if( metaSet != null && metaSet.isRowPresent() )
			{
				String metaField = ResultSetUtils.getValue( metaSet, "dName" );
				String metaValue = ResultSetUtils.getValue( m_profileSet, metaField );
				if( metaValue == null )
				{
					isFullDocInfo = false;
				}
			}
		}
		if( isFullDocInfo )
		{
			return;
		}

		// Need to re-execute the query to fill in all of the missing info.
		String query = null;
		// The query is picked by whether a revision label is present: the current indexed revision
		// without one, the labelled revision with one.
		String revLabel = ResultSetUtils.getValue( m_profileSet, "dRevLabel" );
		if( revLabel == null )
		{
			query = "QdocInfoCurrentIndexed";
		}
		else
		{
			query = "QdocInfoByRevLabel";
		}
		// RevLabel may have a conversion number, which we need to strip off before using
		if( revLabel != null)
		{
			// For example, "3-2" becomes "3". A label starting with '-' is kept whole, since
			// dashIndex must be above 0.
			int dashIndex = revLabel.indexOf( "-" );
			if(dashIndex > 0)
			{
				revLabel = revLabel.substring( 0, dashIndex );
			}
		}		

		Properties props = new Properties();
		PropParameters args = new PropParameters( props );
		// The content ID is upper-cased before being passed as the query parameter.
		props.put( "dDocName", docName.toUpperCase() );
		if( revLabel != null )
		{
			props.put( "dRevLabel", revLabel );
		}

		// The re-queried row replaces m_profileSet and the cached object, so later filters on this
		// Service see the completed data.
		ResultSet rset = m_workspace.createResultSet( query, args );
		m_profileSet = new DataResultSet();
		m_profileSet.copy( rset , 1 );
		m_profileSet.closeInternals();
		m_service.setCachedObject( "securityProfileResultSet", m_profileSet );
	}

	/**
	* Checks to see if the content object is associated with a security group
	* that has been enabled in the ElroNex configuration.
	*
	* @return true if the content has a valid security group.
	* @exception DataException
	* @exception ServiceException
	*/
	public boolean isUseNTKSecurity() throws DataException, ServiceException
	{
		// If user has administrative role, this user can access
		// the content.
		if( SecurityUtils.isUserOfRole( m_userData, "admin" ) )
		{
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"User has the admin role." );
			}
			// Admins bypass every other gate. The flag also suppresses debug output in
			// checkSecurity.
			m_isAdminUser = true;
			return false;
		}

		// If no content info, than can't use ElroNex.
		if( (m_profileSet != null) && !m_profileSet.isRowPresent() )
		{
			// This rejects only a result set with no current row. A null set falls through to the
			// binder values through getDocValue.
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"No content information exists." );
			}
			if( m_isDebug )
			{
				m_isNotNTKReason = "No content information exists.";
			}
			return false;
		}

		// If no content ID than can't use ElroNex.
		String docName = getDocValue( "dDocName" );
		// A missing content ID ends the check; the reason is cached in test mode and kept in
		// m_isNotNTKReason in debug mode.
		if( docName == null )
		{
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"The content ID is missing." );
			}
			if( m_isDebug )
			{
				m_isNotNTKReason = "The content ID is missing.";
			}
			return false;
		}

		// If no security group field than can't use ElroNex.
		String securityGroup = getDocValue( "dSecurityGroup" );
		// An empty security group is treated the same as a missing one.
		if( (securityGroup == null) || securityGroup.equals("") )
		{
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"The security group is missing." );
			}
			if( m_isDebug )
			{
				m_isNotNTKReason = "The security group is missing.";
			}
			return false;
		}

		// If it is a valid ElroNex security group than perform security
		// checking. The ElroNex security group can be restricted to a
		// particular set of groups if desired, otherwise it is allowed to
		// check any group.
		boolean isAuthGroup = false;
		Vector groupList = null;
		// An empty configured list lets every group pass this first gate. A non-empty list must
		// contain the group, compared without regard to case.
		if( m_configData.m_securityGroupList.size() > 0 )
		{
			groupList = m_configData.m_securityGroupList;
			for( int i = 0, numGroups = groupList.size(); i < numGroups; i++ )
			{
				String authGroup = (String)groupList.elementAt( i );
				if( securityGroup.equalsIgnoreCase( authGroup ) )
				{
					isAuthGroup = true;
					break;
				}
			}
			if( !isAuthGroup )
			{
				if( m_isTestSecurity )
				{
					m_service.setCachedObject( "notNTKSecurityReason",
						"The security group '" + securityGroup + "' is not a NTK securiy group." );
				}
				if( m_isDebug )
				{
					m_isNotNTKReason = "The security group '" + securityGroup + "' is not a NTK security group.";
				}
				return false;
			}
		}

		isAuthGroup = false;
		// The second list is the static one that NTKFilter's init branch fills. The group must
		// appear here too, also compared without regard to case, so init has to have run before
		// any document check.
		groupList = NTKConfigDataUtils.m_authGroupList;
		for( int i = 0, numGroups = groupList.size(); i < numGroups; i++ )
		{
			String authGroup = (String)groupList.elementAt( i );
			if( securityGroup.equalsIgnoreCase( authGroup ) )
			{
				isAuthGroup = true;
				break;
			}
		}
		if( !isAuthGroup )
		{
			if( SystemUtils.m_verbose )
			{
				Report.trace( "elronex", "Security Group " + securityGroup + " Not a NTK auth group $$$$ ", null );
			}
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"The security group '" + securityGroup + "' is not a special auth group." );
			}
			if( m_isDebug )
			{
				m_isNotNTKReason = "The security group '" + securityGroup + "' is not a NTK security group.";
			}
			return false;
		}

		if( SystemUtils.m_verbose )
		{
			Report.trace( "elronex", "Security group in NTK is " + securityGroup, null );
		}
		
		// Check if NTK security applies to the requested access level
		if( !m_isUseSecurity )
		{
			// m_isUseSecurity came from the privilege branch in setConfigData. For example, with
			// read security off in config, a read request is never checked by script.
			if( SystemUtils.m_verbose )
			{
				Report.trace( "elronex", "NTK Security doesn't apply to this access level " + m_desiredPrivStr, null );
			}
			if( m_isTestSecurity )
			{
				m_service.setCachedObject( "notNTKSecurityReason",
					"NTK security is not set for this access level." );
			}
			if( m_isDebug )
			{
				m_isNotNTKReason = "NTK security is not set for this access level.";
			}
			return false;
		}

		// Check if User has standard access to security group
		if( !m_isSecurityLimit )
		{
			// When security is not limited, standard access is enough. When it is limited, this
			// test is skipped, so the script decides even for users who already have standard
			// access.
			SecurityImplementor securityImpl = m_service.getSecurityImplementor();
			if( securityImpl.checkAccess( m_service, m_profileData,
				m_profileSet, m_desiredPrivilege ) )
			{
				if( m_isTestSecurity )
				{
					m_service.setCachedObject( "notNTKSecurityReason",
						"The user has standard access to the content and security is not being limited." );
				}
				if( m_isDebug )
				{
					m_isNotNTKReason = "The user has standard access to the content and security is not being limited.";
				}

				// The positive result is cached here because checkSecurity will not call
				// setAuthorizedFlag after a false return.
				setAuthorizedFlag( true );
				
				// Standard access is enough, so the security script is not run.
				return false;
			}
		}

		if( SystemUtils.m_verbose )
		{
			Report.trace( "elronex", "Going to be using NTKSecurity", null );
		}

		// Reaching here means all gates passed, and the cached flag tells other code that the
		// script will decide.
		m_service.setCachedObject( "isUseNTKSecurity", new Boolean( true ) );
		return true;
	}

	/**
	* Initializes the data binder to be used for running the ElroNex
	* security check script and for returning the results of that script.
	* @exception DataException
	* @exception ServiceException
	*/
	public void setDisclosureData() throws DataException, ServiceException
	{
		// The script's binder gets the Service's environment, but its local data and result sets
		// are built separately below.
		m_disclosureData = new DataBinder();
		DataBinder serviceBinder = m_service.getBinder();
		Properties envProps = serviceBinder.getEnvironment();
		m_disclosureData.setEnvironment(envProps);

		if( m_profileSet == null )
		{
			// With no result set, the profile binder's local data becomes the script's local data,
			// and isMetaChange is "1".
			Properties profileProps = m_profileData.getLocalData();
			m_disclosureData.setLocalData( profileProps );
			m_disclosureData.putLocal( "isMetaChange", "1" );
		}
		else
		{
			// Localization settings and date conversion must be applied before the set is added.
			// updateDateValues also saves the row that evaluateSecurityScript restores.
			m_disclosureData.m_localeDateFormat = m_service.getClientDateFormat();
			m_disclosureData.m_checkResultSetLocalization = true;
			updateDateValues();

			m_disclosureData.addResultSet( "__TempSecuritySet", m_profileSet );
			m_disclosureData.putLocal( "isMetaChange", "" );
		}

		// Use user metafield values as local data in binder
		DataResultSet metaSet = SharedObjects.getTable( "UserMetaDefinition" );
		if (metaSet != null)
		{
		    int nameIndex = ResultSetUtils.getIndexMustExist( metaSet, "umdName" );
		    for( metaSet.first(); metaSet.isRowPresent(); metaSet.next() )
		    {
			    String metaField = metaSet.getStringValue( nameIndex );
			    String metaValue = m_userData.getProperty( metaField );
			    // User metadata fields with no value on the user become "" so the script always
			    // finds every defined field.
			    if( metaValue == null )
			    {
				    metaValue = "";
			    }				
			    m_disclosureData.putLocal( metaField, metaValue );
		    }
		}

		// append the roles to the disclosure data
		String delimitedRoles = SecurityUtils.getRolePackagedList( m_userData, true);
		// The roles are added as one packaged string under uRoles.
		m_disclosureData.putLocal( "uRoles", delimitedRoles);

		// Keep a copy of the local data in its current condition
		// so that it can be compared with later instances.
		Properties localData = (Properties)m_disclosureData.m_localData.clone();
		// The snapshot is taken after all inputs are added and before the script runs, so later
		// code can compare it with the binder afterwards.
		m_preDisclosureData = new DataBinder();
		m_preDisclosureData.setLocalData( localData );

		// Check to see if we are in locked mode and if we are, add a flag to
		// indicate whether we return the actual changed values or not.
		boolean isLimitGroupUpdate = SharedObjects.getEnvValueAsBoolean( "IsNTKLimitSecurityGroupUpdate", false );
		// This extra step runs only for requests with the write bit set while
		// IsNTKLimitSecurityGroupUpdate is true in the environment.
		if( isLimitGroupUpdate && 
			(m_desiredPrivilege & 2) != 0 )
		{
			SecurityImplementor securityImpl = m_service.getSecurityImplementor();
			// If user doesn't have high enough access, we will set the variable that
			// indicates that we should only return the displayed security group
			if( !securityImpl.checkAccess( m_service, m_profileData,
				m_profileSet, m_desiredPrivilege ) )
			{
				// A user without standard write access is marked to get only the displayed
				// security group information.
				m_service.setCachedObject( "isSecurityGroupInfoOnly", "1" );
			}
		}
	}

	/**
	* Converts the date values in the ResultSet to the same format as
	* what is on the Service object. This keeps the views consistent.
	*/
	public void updateDateValues() throws DataException
	{
		// Save a copy of the rows because we may change the values in place
		// if the service is using a different date format than the ResultSet
		// is in.
		m_oldRowValues = (Vector)m_profileSet.getCurrentRowValues().clone();

		// The saved row is cloned before any conversion, so evaluateSecurityScript can put back
		// the original text values.
		DataBinder binder = m_service.getBinder();
		IdcDateFormat serviceDateFormat = m_service.getClientDateFormat();
		// ODBC format overrides the client format only when the Service has the method and it
		// reports true.
		if( m_isGetUseOdbcFormatFunctionDefined && m_service.getUseOdbcFormat() )
		{
			serviceDateFormat = LocaleResources.m_odbcFormat;
		}			

		IdcDateFormat rsetDateFormat = m_profileSet.getDateFormat();
		// Nothing is converted when either format is unknown or both are equal.
		if( (rsetDateFormat == null) || (serviceDateFormat == null) ||
			rsetDateFormat.equals( serviceDateFormat ) )
		{
			return;
		}

		// Go through each column, fetch the value, parse it, and then reformat
		// it so that it is in the same format as what the Service expects.
		for( int i = 0, numFields = m_profileSet.getNumFields(); i < numFields; i++ )
		{
			String fieldName = m_profileSet.getFieldName( i );
			// Only columns typed "date" in the Service binder's field types are reformatted.
			String blType = (String)binder.m_blFieldTypes.get( fieldName );
			if( (blType != null) && blType.equalsIgnoreCase( "date" ) )
			{
				String dateStr = m_profileSet.getStringValue( i );
				if( !dateStr.equals( "" ) && (dateStr != null) )
				{
					try
					{
						// Each date is parsed in the result set's format and written back in the
						// Service's format in the current row. A value that fails to parse keeps
						// its original text.
						Date dte = rsetDateFormat.parseDate( dateStr, null, null );
						String newDateStr = serviceDateFormat.format( dte, null );
						m_profileSet.setCurrentValue( i, newDateStr );
					}
					catch( Exception ignore )
					{
						// Leave the value unchanged if it can't be converted.
					}
				}
			}
		}
	}

	/**
	* Run the ElroNex security checking script and see if the user passes
	* or not.
	*
	* @return true if the user is authorized.
	* @exception ServiceException
	*/
	public boolean evaluateSecurityScript() throws ServiceException
	{
		// Both objects are cached before the script runs, so script code run on this Service can
		// reach them.
		m_service.setCachedObject( "DisclosureData", m_disclosureData );
		m_service.setCachedObject( "NTKConfigData", m_configData );
		// The environment is set again from the Service binder just before evaluation.
		Properties env = m_service.getBinder().getEnvironment();
		m_disclosureData.setEnvironment(env);

		try
		{
			PageMerger pageMerger = new PageMerger();
			pageMerger.initImplementProtectContext( m_disclosureData, m_service );
			pageMerger.evaluateScript( m_securityScript );
		}
		catch( Exception e )
		{
			// Any evaluation failure is logged in localized form, then reported as one generic
			// ServiceException, and the caller gets no result.
			String errorMsg = LocaleResources.localizeMessage( e.getMessage(), m_service );
			SystemUtils.info( errorMsg );
			throw new ServiceException( "The NTK security script is invalid." );
		}

		// Restore the old ResultSet row (in case the security script has made
		// changes to it, ie.. a SecurityGroup change policy).
		if( (m_profileSet != null) && (m_oldRowValues != null) )
		{
			// The saved values overwrite the current row, undoing script edits and date
			// conversion. When no conversion ran, m_oldRowValues is null and the row is left as
			// the script left it.
			int currentRow = m_profileSet.getCurrentRow();
			m_profileSet.setRowValues( m_oldRowValues, currentRow );
		}

		// The script grants access only by setting the flag field in local data to a true value. A
		// missing or unreadable value means false.
		boolean isAuthorized = StringUtils.convertToBool( 
			m_disclosureData.getLocal( m_securityScriptFlag ),
			false );

		return isAuthorized;
	}

	/**
	* Sets the flag that determines if the user is authorized for accessing
	* the content in question.
	*/
	public void setAuthorizedFlag( boolean isAuthorized )
	{
		// securityResult is always cached; a message is added only on denial.
		m_service.setCachedObject( "securityResult", new Boolean( isAuthorized ) );
		if( !isAuthorized )
		{
			String errorMsg = null;
			// The localized message is used only when the user has a non-empty name.
			if( (m_userData.m_name != null) && !(m_userData.m_name.equals("")) )
			{
				errorMsg = LocaleResources.getString( "csUserInsufficientAccess", m_service,
					m_userData.m_name );
			}
			else
			{
				errorMsg = "No user data loaded for this service.";
			}

			m_service.setCachedObject( "securityResultMsg", errorMsg );
		}

		if( m_isDebug )
		{
			printDebug( "Is Authorized="+isAuthorized );
		}
	}

	/** 
	* Return additional debugging information for the Administration page when
	* debug for the ElroNex filter security checking is turned on.
	* @exception DataException
	* @exception ServiceException
	*/
	public void addDebugInfo() throws DataException, ServiceException
	{
		NTKSecurityDebugUtils.debugSecurityInfo( this );
	}

	/**
	* Gets a value from either the ResultSet or the DataBinder depending on
	* what is available.
	*
	* @param key the field or key that is desired.
	* @return the field or key value.
	*/
	public String getDocValue( String key )
	{
		// The result set, when present, is the only source; the binder is read only when there is
		// no set.
		String value = null;

		if( m_profileSet == null )
		{
			value = m_profileData.getLocal( key );
		}
		else
		{
			value = ResultSetUtils.getValue( m_profileSet, key );
		}
		return value;
	}

	/** 
	* Debug output hook; currently does nothing.
	*
	* @param str The debugging string.
	*/
	public void printDebug( String str )
	{
	}

	public static Object idcVersionInfo( Object info )
	{
		// Returns a fixed string of comma-separated key=value release fields; the argument is
		// ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 170236 $";
	}
}
